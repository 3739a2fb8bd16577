package com.nordelia.analysis;

/* Lower and upper bound of a series' values. */


public abstract class Bounds {
    /** Sets the range of values to include. */
    protected void setRange(double lo, double hi) {
        // No ordering check; callers pass lo not above hi.
        low = lo;
        high = hi;
    }
        /** Returns the upper bound of the range. */ public double getHigh() { return high;}
        /** Returns the lower bound of the range. */ public double getLow() { return low;}
        /** Smallest magnitude that can be displayed (the bottom of the range). */
        protected double low = 0.0;
        /** Largest magnitude that can be displayed (the top of the range). */
        protected double high = 0.0;

}
