package com.nordelia.analysis;

/* Spectrum is a view of actual data.
   Frequency x axis, magnitude y axis.
 */

public class Spectrum extends ArraySeries {
    /** Sets period and number of lines to draw. */
    public Spectrum(int times, double maxFreq) {
        size = times;
        sampleRate = maxFreq;
        // With 1024 points at step 1/44100, len is about 0.023, giving 43 Hz bins.
        double len = times * sampleRate;
        setGrid(1.0 / len, 0.0); // full spectrum
        // A dB scale: the floor to 0 dB.
        setRange(floorDb,0);
        // A real input of times points yields times/2+1 magnitude bins.
        allocate(times / 2 + 1);
    }

    /**
     * Creates a new Spectrum instance or reuses the one given as input
     * if the parameters are identical to those previously used.
     */
    public static Spectrum getOrCreate(AbstractSampler win, Series sig, Spectrum all) {
        // a new set of defaults for this window configuration
        if (all == null || all.size != win.countPositives() || all.sampleRate != sig.getStep()) {
            all = new Spectrum(win.countPositives(), sig.getStep());
        }
        return all;
    }

    /**
     * Computes the spectrum of the given samples, in decibels if voiceMode is set.
     */
    public void analyze(double flt[], double runTrackatHeight, boolean voiceMode, long limit) {
        frameIndex = limit;
        double data[] = getValues();
        // flt.length is passed as the value count, read as flt.length/2 complex pairs.
        Fft.transform(flt.length, flt, data);
        if (voiceMode) {
        	// Convert magnitudes to decibels
        	double adjust = flt.length;
        	for (int j = 0; j < data.length; ++j) {
        		if (data[j] <= 0.0) {
        			data[j] = floorDb;
        		} else {
        			// Normalizes by the input length and reference height so full scale gives 0
        			// dB.
        			double c=adjust*runTrackatHeight;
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
    private double sampleRate = 0.0;
    private long frameIndex = 0;
}
