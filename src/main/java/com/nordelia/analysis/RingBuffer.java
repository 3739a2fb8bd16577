package com.nordelia.analysis;

import android.annotation.SuppressLint;

import java.util.Arrays;

/* Stores consecutive values in a ring buffer. */

public abstract class RingBuffer extends TimeAxis implements Series {
    protected RingBuffer() {
        endIndex = 0;
        startIndex = 0;
    }

    /** Sets all stored values to zero. */
    public void clear() { Arrays.fill( data, 0 ); };

    /**
     * Adjusts to have room for at least the given number of fields.
     *
     * @param newLength must be greater than zero
     */
    public void ensureCapacity(int newLength) {
        // Resizing must not interleave with put or read, which lock the same object.
        synchronized (this) {
            if (data == null) {
                // create first allocation
                capacity = newLength;
                data = new double[capacity];
            } else if (newLength > capacity) {
                // Double until we have enough
                int n = capacity;
                while (n < newLength && n > 0) n *= 2;
                if (n <= 0) throw new OutOfMemoryError();

                double temp[] = new double[n];
                Arrays.fill(temp, 0);

                // Move the old range to the new array
                int a = (int) (startIndex % capacity);
                int b = (int) (startIndex % n);
                // o counts the slots from a to the end of the old array.
                int o = capacity - a; // offset
                System.arraycopy(data, a, temp, b, o);

                // Wrap around the rest of the data
                int c = (int) ((startIndex + o) % n);
                // Slots before a come after the wrap point in index order.
                System.arraycopy(data, 0, temp, c, a);
                capacity = n;
                data = temp;
            }
            // The range grows to newLength points from startIndex, even without reallocation.
            endIndex = startIndex + newLength;
        }
    }

    /** Returns the value at x in the series. */
    public synchronized double valueAt(long x) {
        // -1 marks both out-of-range sides, so a stored -1 cannot be told apart from missing data.
        if (x < startIndex) {
            return -1;
        }
        if (x >= endIndex) {
            // indicates no data
            return -1;
        }
        return data[(int) (x % capacity)];
    }

    /** Sets the value at x. */
    public void put(long x, double value) {
        synchronized (this) {
            if (x >= endIndex) {
                // Gaps skipped by a forward jump are zeroed so stale ring values do not reappear.
                for (long a = endIndex; a < x; a++) {
                    data[(int) (a % capacity)] = 0;
                }
                endIndex = x + 1;
                // Only the last capacity indexes stay readable once the ring has wrapped.
                startIndex = Math.max(endIndex - capacity, 0);
            }
            data[(int) (x % capacity)] = value;
        }
    }


    /**
     * Returns copies of values in an output array
     */
    @Override
    public synchronized int read(double[] y, long index, int count) {
        // Do not start before the oldest stored point
        long offset = Math.max(index, startIndex);

        // Clipped to the data after offset; output starts at y[0] even when index was before
        // startIndex.
        int n = Math.min(count, (int) (endIndex - offset));
        if (n <= 0) {
            return 0;
        }
        int first = (int) (offset % capacity);

        // Move recent points to the given array
        if ((first + n) <= capacity) {
            System.arraycopy(data,first, y, 0, n);
        } else {
            int tailLength = capacity - first;
            System.arraycopy(data, first, y, 0, tailLength);
            System.arraycopy(data, 0, y, tailLength, n - tailLength);
        }
        return n;
    }

    private int countPositives() {
        int count = 0; long begin = startIndex; long end=endIndex; double[] series = data;
        // Counts stored values strictly above zero within the range.
        while (begin<end) { if (series[((int) (begin % capacity))] > 0) { count++; }
            begin=begin+1;
        }
        return count;
    }

    @SuppressLint("DefaultLocale")
    public String describe() {
        // len reports the capacity, not the number of stored points.
        return String.format("min %d max %d len %d positives %d\n",
                startIndex, endIndex, capacity, countPositives());
    }

    ///////////////////////

    protected int capacity = 0;
    private double[] data = null; // points within range


}
