package com.nordelia.analysis;

/* Applies a windowing function to smooth out the spectrum. */

public class WindowFunction extends Selectable {
    private static String[] names = { "Hamming", "Hanning", "Triangular", "Rectangular" };

    /** Amount of decrease in magnitude caused by each window function. */
    private double gains[] = { 1.0, 0.5, 0.5, 0.54 };

    @Override
    public String[] getNames() { return names; }

    /** Name of the currently selected window function. */
    @Override
    public String toString() { return names[type]; }

    /** Applies the currently selected window function to the supplied data array. */
    public void apply(double[] data) {
        // The last name is the rectangular window, so this test depends on it staying last in
        // names.
        if (type == names.length - 1) {
            // rectangular window is a no-op
            return;
        }

        int n = data.length;
        // Integer division: for odd n the centre falls half a sample left, e.g. n=5 gives 2.
        double middle = n / 2;
        double denominator = n - 1;
        // One full cosine period across n-1 steps, so j=0 and j=n-1 sit at the window edges.
        double slope = 2.0 * Math.PI / denominator;

        for (int j = 0; j < n; j++) {
            double ratio = 1.01; // impossible value

            if (type == 2) {
                // Triangular window
                ratio = 1.0 - 2.0 * Math.abs((j - middle) / n);
            } else if (type == 1) {
                // Hanning
                ratio = 0.5 - 0.5 * Math.cos(slope * j);
            } else if (type == 0) {
                // Hamming
                ratio = 0.54 - 0.46 * Math.cos(slope * j);
            }
            // Each selected window's value is divided by its entry in gains, matched by the same
            // index as names.
            data[j] *= (ratio / gains[type]);
        }
    }
}
