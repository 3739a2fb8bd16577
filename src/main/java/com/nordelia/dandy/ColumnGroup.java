package com.nordelia.dandy;

import java.util.Arrays;

import com.nordelia.analysis.TimeAxis;

/**
 * A ring of display columns indexed by time modulo count, so scrolling reuses columns instead of
 * reallocating them.
 */
public class ColumnGroup extends TimeAxis {

    private int count = 0;
    private double windowWidth = 0;
    private PlaybackStream host = null;
    DisplayColumn[] columns = null;
    private DisplayColumn[] previousColumns = null;
    private WeightedValue[] scratch = null;

    ColumnGroup(PlaybackStream p, int count, double windowWidth) {
        this.host = p;
        this.count = count;
        this.columns = new DisplayColumn[this.count];
        for (int i = 0; i < this.count; i++) {
            this.columns[i] = new DisplayColumn(this);
        }
        // This repeats the host assignment made above; the columns' constructors have already read
        // the host.
        this.host = p;
        this.windowWidth = windowWidth;
        setStep(this.windowWidth / this.count);
    }

    @Override
    public int getCount() {
        return this.count;
    }

    double getWindowWidth() {
        return windowWidth;
    }

    PlaybackStream getHost() {
        return host;
    }

    /**
     * A snapshot of the old columns is taken first, so that every new column can borrow a value
     * from the nearest old center before any column is overwritten.
     */
    void updateColumns(double windowWidth, long targetRadix)
    {
        this.windowWidth = windowWidth;
        setStep(this.windowWidth / this.count);

        if (this.previousColumns == null) {
            this.previousColumns = new DisplayColumn[count];
            for (int i = 0; i < count; i++) {
                this.previousColumns[i] = new DisplayColumn(this);
            }
        }

        for (int i = 0; i < count; i++) {
            this.previousColumns[i].copyFrom(this.columns[i], true);
        }

        // using the new starting radix, lookup the requested column in the current set
        long radix = targetRadix;

        // update each column of the new range
        while (radix < targetRadix + count) {

            // calculate the frame buffer index for this column based on the radix modulo the count
            int x = (int)(radix % count);
            if (x < 0) {
                x += count;
            }

            DisplayColumn column = this.columns[x];
            column.updateForTime(radix);

            // see if this column is between two at the old scale, so it can be interpolated from one of them
            double columnCenter = column.getCenterTime();
            int left = -1;
            int right = -1;
            for (int i = 0; i < count - 1; i++) {
                if (this.previousColumns[i].getCenterTime() < columnCenter && this.previousColumns[i + 1].getCenterTime() >= columnCenter) {
                    left = i;
                    right = i + 1;
                    break;
                }
            }

            // since elements are not sorted, also check wraparound case
            if (left < 0 && this.previousColumns[count - 1].getCenterTime() < columnCenter && this.previousColumns[0].getCenterTime() >= columnCenter) {
                left = count - 1;
                right = 0;
            }

            // interpolate if possible
            if (left >= 0) {
                double distanceToRight = this.previousColumns[right].getCenterTime() - columnCenter;
                double distanceToLeft = columnCenter - this.previousColumns[left].getCenterTime();
                // The nearer old center is used, with ties going to the left column; invalidate
                // then forces both pitch and level to be fetched again.
                int source = (distanceToLeft <= distanceToRight) ? left : right;
                column.copyFrom(this.previousColumns[source], false);
                column.invalidate();
            }

            // move on to the next column
            radix++;
        }
    }

    DisplayColumn columnAt(long targetRadix) {
        // calculate the frame buffer index for this column based on the radix modulo the count
        int x = (int)(targetRadix % count);
        if (x < 0) {
            x += count;
        }
        DisplayColumn column = this.columns[x];
        column.setRequestedTime(targetRadix);
        return column;
    }

    void clearRequests() {
        for (int i = 0; i < count; i++) {
            this.columns[i].clearRequest();
        }
    }

    void resetCaches() {
        for (int i = 0; i < count; i++) {
            this.columns[i].resetCache();
        }
    }

    /**
     * Returns the level below which the top 10% of pitched weight lies, or 0 when no column has
     * both a pitch and a non-zero alpha.
     */
    double getLowPercentile() {

        // fetch values
        if (this.scratch == null || this.scratch.length != count) {
            this.scratch = new WeightedValue[count];
            for (int i = 0; i < count; i++) {
                this.scratch[i] = new WeightedValue();
            }
        }

        // copy the level of each column, weighted by its alpha where it has a pitch value (else weight 0)
        double totalWeight = 0;
        for (int i = 0; i < count; i++) {
            this.scratch[i].value = this.columns[i].getDisplayLevel();
            double weight = this.columns[i].getAlpha();
            double pitch = this.columns[i].getValue();
            if (pitch <= 0) {
                weight = 0.0;
            }
            this.scratch[i].weight = weight;
            totalWeight += weight;
        }

        if (totalWeight == 0.0) {
            return 0;
        }

        // sort copied values by density (low to high, handled by compareTo)
        Arrays.sort(this.scratch);

        // determine the ordinal value corresponding to N percent of total alpha
        double fraction = 0.10;
        double totalFraction = totalWeight * fraction;
        double testSum = totalFraction;
        int ordinal = count;

        // Walks down from the highest level. Example: with a total weight of 1000, the loop stops
        // after the top columns whose weights add up to at least 100.
        while (testSum > 0 && ordinal > 0) {
            ordinal--;
            testSum -= this.scratch[ordinal].weight;
        }

        // calculate low percentile
        return this.scratch[ordinal].value;
    }

/**
 * A value with a weight and comparable by the value, used to sort in ascending order.
 */
        private class WeightedValue implements Comparable {
            double value = 0;
            double weight = 0;

            public int compareTo(Object other) {
                WeightedValue o = (WeightedValue)other;
                return compareByValue(o);
            }

            public int compareByValue(WeightedValue other) {
                return Double.compare(value, other.value);
            }
        }
}
