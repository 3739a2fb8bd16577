package com.nordelia.analysis;

/* Something that can be stopped. */

public interface Stoppable {
    /** Runs one step; returns true if more work may follow. */
    boolean runStep();
}
