package com.nordelia.analysis;

/* A PeakSeries samples a spectrum at notes uniformly spaced in a log scale.
   Tracks the highest value and the frequency where it occurs.
 */

public class PeakSeries extends ArraySeries {
    /** Notes are every 1/4. */
    private static double spacing = 4 / 16.0;

    ////////////////////////

    /** Create a note series. */
    private PeakSeries(int count) {
        allocate(count);
    }

    /**
     * Creates a new instance or reuses the one given as input
     * if the parameters are identical to those previously used.
     */
    public static PeakSeries getOrCreate(PeakSeries previous) {
        double midiStart = FrequencyRange.getMinNote() - FrequencyRange.getMargin();
        double midiStop = FrequencyRange.getMaxNote() + FrequencyRange.getMargin();
        // With defaults, (93-53)/0.25 = 160 points.
        int count = (int) Math.ceil((midiStop - midiStart) / spacing);

        // a new set of defaults for this configuration
        if (previous == null || count != previous.size() || midiStart != previous.getStartPosition()) {
            // A new series is made when the count or the start changes.
            previous = new PeakSeries(count);

            previous.setGrid(spacing, midiStart);
            previous.setRange(0.0, 1000.0); // a large enough level
        }
        return previous;
    }

    ///////////////////////

    /** Samples evenly in Note scaling. */
    public void sample(SpectrumAnalyzer analyzer) {
        double my[] = getValues();
        double note = getStartPosition();
        if (analyzer!=null){
            peak = -Double.MAX_VALUE;
            for (int x = 0; x < size(); x++) {
                double frequency = Pitch.midiToHertz(note); // uses current reference
                double gain = analyzer.evaluate(frequency);
                my[x] = gain;
                // The peak is reset on each sample call, so it holds this spectrum's maximum.
                if (gain>peak){
                    peak=gain;
                    peakPosition=frequency;
                }
                note+=spacing;
            }
        }
    }
public double getPeakPosition(){
        return peakPosition;
};

    private double peak= -Double.MAX_VALUE;
    private double peakPosition=0;
}
