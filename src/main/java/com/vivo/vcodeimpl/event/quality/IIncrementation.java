package com.vivo.vcodeimpl.event.quality;

/**
 * A set of quality counters addressed by number.
 */
public interface IIncrementation {

    /**
     * Adds the value to the counter the id names.
     *
     * @return false when the id names no counter; nothing is then changed
     */
    boolean increment(int incrementationId, long incrementationValue);
}
