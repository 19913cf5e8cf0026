package com.vivo.vcodeimpl.database.common;

import com.vivo.vcodeimpl.db.base.DbEntity;

/**
 * Told by the upload managers when an upload of a module's stored events failed, so the store
 * can trim its table. Each store overrides the call for its own event type.
 */
public interface EntityUploadListener<T extends DbEntity> {

    /**
     * Empty by default, so a store overrides only the kind of upload it keeps.
     */
    default void onUploadSingleFail(String moduleId) {
    }

    default void onUploadTraceFail(String moduleId) {
    }
}
