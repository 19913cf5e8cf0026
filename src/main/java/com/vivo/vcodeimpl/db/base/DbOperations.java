package com.vivo.vcodeimpl.db.base;

import java.util.List;

/**
 * <p>Basic database operations.</p>
 */
public interface DbOperations<T extends DbEntity> {

    /**
     * Init operations may be performed during DB init.
     *
     * @param dbPath path of the database file
     */
    void init(String dbPath);

    /**
     * Insert database entity.
     *
     * @param entity the database entity
     */
    void insert(T entity);

    /**
     * Update database entity
     *
     * @param entity database entity instance which is ready to be updated
     */
    void update(T entity);

    /**
     * Delete database entity
     *
     * @param entity database entity instance ready to be deleted
     */
    void delete(T entity);

    /**
     * Delete database entities by module id.
     *
     * @param moduleId module id
     */
    void deleteByModule(String moduleId);

    /**
     * Query all entity of the given module.
     *
     * @param moduleId module id
     * @return List<T>
     */
    List<T> queryByModule(String moduleId);

    /**
     * Insert all entities ready to be saved in the database into the given module table
     *
     * @param moduleId module id
     * @param entities entities which are ready to be inserted into the database
     */
    void insertAll(String moduleId, List<T> entities);

    /**
     * Check and count the number.
     *
     * @param module module id
     * @return count int
     */
    int countByModule(String module);
}
