package com.nordelia.analysis;

/*
 *  Subclass implements the preparation of the time series.
 *  Base class contains the RingBuffer that holds the results
 */

public abstract class AbstractSampler extends RingBuffer
{
    private static double maxRatio = 4.0;
    private static double overlapFraction = 0.5;

    protected int decimation = 0;
    protected int windowSize = 0;

    protected void configure(double step)
    {
        // Samples needed to span maxRatio periods of the lowest note; decimation is that rounded
        // up to a power of two.
        double ratio =
                maxRatio / Pitch.midiToHertz(FrequencyRange.getMinNote()) / step;
        decimation = 1;
        while (ratio > 1.0)
        {
            ratio /= 2.0;
            decimation *= 2;
        }
        // Windows overlap by half, so each advance is half the decimation; for decimation 4096 the
        // window step is 2048.
        windowSize = (int) ((double) decimation * (1.0 - overlapFraction));
        setStep(windowSize * step);
    }

    public int countPositives()
    {
        return decimation;
    }

    @Override
    public long toIndexRounded(double value)
    {
        // Subtracts the overlap fraction in index units before truncation toward zero.
        return (long) (value / this.value - overlapFraction);
    }

    public double toFractionalIndex(double value)
    {
        return value / this.value - overlapFraction;
    }

    public long toIndexCeil(double value) {
        return (long) (value / this.value - 1.0 / (1.0 - overlapFraction));
    }
}
