/*
 * Callbacks from Tracker: one after each processed block's spectrum, and one with the peak series
 * after each estimate.
 */
package com.nordelia.analysis;

public interface Listener
{
    void onModelUpdate(Spectrum model);

    void onResultUpdate(PeakSeries result);
}
