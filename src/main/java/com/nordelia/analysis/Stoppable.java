package com.nordelia.analysis;

/* Something that can be stopped. */

public interface Stoppable {
    /** Returns true if stopped. */
    boolean isStopped();
}
