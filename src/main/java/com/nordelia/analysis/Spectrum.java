package com.nordelia.analysis;

/* Spectrum is a view of actual data.
   Frequency x axis, magnitude y axis.
 */

public class Spectrum extends ArraySeries {
    /** Sets period and number of lines to draw. */
    public Spectrum(int count, double sampleStep) {
        size = count;
        this.sampleStep = sampleStep;
        // With 1024 points at step 1/44100, len is about 0.023, giving 43 Hz bins.
        double len = count * sampleStep;
        setGrid(1.0 / len, 0.0); // full spectrum
        // A dB scale: the floor to 0 dB.
        setRange(floorDb,0);
        // A real input of count points yields count/2+1 magnitude bins.
        allocate(count / 2 + 1);
    }

    /**
     * Creates a new Spectrum instance or reuses the one given as input
     * if the parameters are identical to those previously used.
     */
    public static Spectrum getOrCreate(AbstractSampler sampler, Series signal, Spectrum previous) {
        // a new set of defaults for this window configuration
        if (previous == null || previous.size != sampler.getWindowLength() || previous.sampleStep != signal.getStep()) {
            previous = new Spectrum(sampler.getWindowLength(), signal.getStep());
        }
        return previous;
    }

    /**
     * Computes the spectrum of the given samples, in decibels if decibels is set.
     */
    public void analyze(double samples[], double fullScale, boolean decibels, long offset) {
        frameIndex = offset;
        double data[] = getValues();
        // samples.length is passed as the value count, read as samples.length/2 complex pairs.
        Fft.transform(samples.length, samples, data);
        if (decibels) {
        	// Convert magnitudes to decibels
        	double adjust = samples.length;
        	for (int j = 0; j < data.length; ++j) {
        		if (data[j] <= 0.0) {
        			data[j] = floorDb;
        		} else {
        			// Normalizes by the input length and reference height so full scale gives 0
        			// dB.
        			double c=adjust*fullScale;
        			// Values below the floor, and zero magnitudes, are clamped to floorDb.
        			data[j] = Math.max(Math.log10(data[j] / c) * 20.0, floorDb);
        		}
        	}
        	setRange(floorDb, 0);
        } else {
        	computeExtremes();
        }
    }

    ////////////////////////

    private double floorDb = FrequencyRange.getFloorDb();
    /** A parameter set up during allocation. */
    private int size = 0;
    private double sampleStep = 0.0;
    private long frameIndex = 0;
}
