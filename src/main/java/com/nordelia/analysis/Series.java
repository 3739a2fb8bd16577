package com.nordelia.analysis;

/* A time series. */

public interface Series {
    /**
     * Returns number of valid points stored in the series.
     */
    public long getLength();

    /**
     * Spacing between consecutive points, in the series' x units.
     */
    public double getStep();

    /**
     *
     * @param y  store in this array
     * @param index start looking here
     * @param count  number of points wanted
     * @return the length of data returned (may be less than number requested)
     */
    public int read(double y[], long index, int count);

    /** Returns the upper bound of the series' range. */
    public double getHigh();
}
