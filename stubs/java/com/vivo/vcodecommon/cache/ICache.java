package com.vivo.vcodecommon.cache;

/**
 * Stand-in for the shared helper library's ICache (outside code, not in this repo): one object
 * kept on disk.
 */
public interface ICache<T> {

    /**
     * The stored object, or null when none is stored or it can't be read.
     */
    T read();

    void write(T data);
}
