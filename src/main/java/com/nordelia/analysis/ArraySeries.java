package com.nordelia.analysis;

/* A series based on an array of evenly spaced values. */

public class ArraySeries extends AbstractSource implements Series {

    /**
     * Returns the point (in x) corresponding to the array index.
     */
    public double indexToPosition(int index) {
        // With step 0.25 and start 53, index 4 maps to 54.0.
        return index * step + start;
    }

    /**
     * Returns the array index corresponding to the given point (in x).
     */
    public int positionToIndex(double x) {
        // Rounds to the nearest index for x at or above start; the cast truncates toward zero
        // below it.
        return (int) ((x - start) / step + 0.5);
    }

    /**
     * Returns the starting point, in x.
     */
    public double getStartPosition() {
        return start;
    }

    ////////////////////////////

    /**
     * Sets the step and the starting point, in x.
     */
    protected void setGrid(double xScale, double xOffset) {
        // step is inherited from AbstractSource; it must be non-zero for
        // positionToIndex.
        step = xScale;
        start = xOffset;
    }

    /**
     * Allocates storage for the series.
     */
    protected double[] allocate(int size) {
        // Replaces any earlier array, so references from getValues become stale.
        values = new double[size];
        return values;
    }

    public double[] getValues() {
        return values;
    }

    /**
     * Returns the number of values.
     */
    public int size() {
        return values.length;
    }

    /**
     * Returns data,
     *
     * @param y        Where to store the result
     * @param index    Where to start looking
     * @param count Number of consecutive points wanted.
     *                 Because of limited space, this may not be fulfilled.
     * @return Number of items actually read (0 through n)
     */
    public int copyRange(double y[], int index, int count) {
        // The count is clipped to what remains after index, so a request past the end returns
        // fewer points.
        int n = Math.min(count, values.length - index);
        // A negative index or an output array too short for n throws instead of copying partially.
        if (index < 0 || index + n > values.length || n > y.length) {
            throw new RuntimeException("GetYs: index out of bounds");
        }

        System.arraycopy(values, index, y, 0, n);
        return n;
    }

    /**
     * Sets the range to the smallest and largest finite values.
     */
    protected void computeExtremes() {
        low = Double.MAX_VALUE;
        high = -Double.MAX_VALUE;
        // Infinite and NaN entries are skipped so they do not stretch the range.
        for (double aFltData : values) {
            if (!Double.isInfinite(aFltData) && !Double.isNaN(aFltData)) {
                low = Math.min(low, aFltData);
                high = Math.max(high, aFltData);
            }
        }
        // No finite values, including an empty array, leaves low above high; the range collapses
        // to 0..0.
        if (high < low) {
            low = 0;
            high = 0;
        }
    }

    ////////////////////////

    // Interface Series

    @Override
    public long getLength() {
        return size();
    }

    @Override
    public int read(double[] array, long index, int size) {
        // The long index is cast to int, so indexes past the int range wrap.
        return copyRange(array, (int) index, size);
    }

    ///////////////////////

    protected double[] values = null;
    protected double start = 0;

}
