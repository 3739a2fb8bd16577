package com.nordelia.analysis;

/* A PeakSeries samples a spectrum at notes uniformly spaced in a log scale.
   Tracks the highest value and the frequency where it occurs.
 */

public class PeakSeries extends ArraySeries {
    /** Notes are every 1/4. */
    private static double spacing = 4 / 16.0;

    ////////////////////////

    /** Create a note series. */
    private PeakSeries(int times) {
        allocate(times);
    }

    /**
     * Creates a new instance or reuses the one given as input
     * if the parameters are identical to those previously used.
     */
    public static PeakSeries getOrCreate(PeakSeries all) {
        double midiStart = FrequencyRange.getMinNote() - FrequencyRange.getMargin();
        double midiStop = FrequencyRange.getMaxNote() + FrequencyRange.getMargin();
        // With defaults, (93-53)/0.25 = 160 points.
        int nTimes = (int) Math.ceil((midiStop - midiStart) / spacing);

        // a new set of defaults for this configuration
        if (all == null || nTimes != all.size() || midiStart != all.getStart2()) {
            // A new series is made when the count or the start changes.
            all = new PeakSeries(nTimes);

            all.setGrid(spacing, midiStart);
            all.setRange(0.0, 1000.0); // a large enough level
        }
        return all;
    }

    ///////////////////////

    /** Samples evenly in Note scaling. */
    public void sample(SpectrumAnalyzer win) {
        double my[] = getValues();
        double where = getStart2();
        if (win!=null){
            peak = -Double.MAX_VALUE;
            for (int x = 0; x < size(); x++) {
                double frequency = Pitch.midiToHertz(where); // uses current reference
                double gain = win.evaluate(frequency);
                my[x] = gain;
                // The peak is reset on each sample call, so it holds this spectrum's maximum.
                if (gain>peak){
                    peak=gain;
                    peakPosition=frequency;
                }
                where+=spacing;
            }
        }
    }
public double getPeakPosition(){
        return peakPosition;
};

    private double peak= -Double.MAX_VALUE;
    private double peakPosition=0;
}
