package com.nordelia.analysis;

/* Defines the time axis. */


abstract public class TimeAxis extends AbstractSource {

    /** Returns the number of points in range. */
    public int getCount() {
        // endIndex is one past the last point, so the difference is the count.
        return (int) (endIndex - startIndex);
    }

    /** Time of the first point in range. */
    public double getStartTime() {
        return startIndex * step;
    }

    /** Time after the last point in range. */
    public double getEndTime() {
        return endIndex * step;
    }

    ////////////////////

    /** Sets the time step between points. */
    protected void setStep(double step) {
        this.step = step;
    }

    ///////////////

    /** Converts time to sample index, rounding. */
    public long toIndexRounded(double time) {
        return (long) (time / step + 0.5);
    }

    /* Converts time to sample index, rounding down. */
    public long toIndexFloor(double time) {
        // Adding 0.00001 keeps a quotient like 2.9999999 from flooring to 2.
        return (long) Math.floor(time / step + 0.00001);
        // a small arbitrary correction shifts rounding up to rounding down
    }

    public long getStartIndex() {
        return startIndex;
    }

    /**
     * Returns endIndex, the index after the last stored point, not the count in range.
     */
    public long getLength() {
        return endIndex;
    }

    //////////////

    /** First index in range, and the index after the last one. */
    protected long startIndex = 0;
    protected long endIndex = 0;
}
