package com.nordelia.analysis;

/* Base class for a selection among named choices.
   The default selection is index 0.
   Set the index to change selection in a subclass.
*/


public abstract class Selectable {
    /** Names of the choices, one per index. */
    abstract String[] getNames();

    //////////////////////

    /** Allocates and records the names of the choices. */
    public Selectable() {
        // Calls the overridden getNames before subclass field initializers run.
        type = 0;
        names = getNames();
    }

    /**
     * Zero-based index of the currently selected one. Used as internal id.
     */
    protected int type = 0;
    /**
     * Copies whatever getNames returns at construction; later changes are not seen.
     */
    private String names[] = null;
}
