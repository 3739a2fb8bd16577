/*
 * Works out the window length and hop of a half-overlapping analysis from the input step, and
 * stores results in the inherited ring buffer, whose step becomes one hop. configure must run
 * before the index conversions, because they divide by that step.
 */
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
    protected int windowStep = 0;

    /**
     * Doubles the window, starting from 1, until it covers maxRatio periods of the lowest note.
     * For example, a 50 Hz lowest note at a step of 1/44100 s gives a ratio of 3528, so decimation
     * becomes 4096 and windowStep 2048.
     */
    protected void configure(double step)
    {
        double ratio =
                maxRatio / Pitch.midiToHertz(FrequencyRange.getMinNote()) / step;
        decimation = 1;
        while (ratio > 1.0)
        {
            ratio /= 2.0;
            decimation *= 2;
        }
        windowStep = (int) (decimation * (1.0 - overlapFraction));
        setStep(windowStep * step);
    }

    public int getWindowLength()
    {
        return decimation;
    }

    @Override
    public long toIndexRounded(double time)
    {
        return (long) (time / step - overlapFraction);
    }

    public double toFractionalIndex(double time)
    {
        return time / step - overlapFraction;
    }

    public long toIndexCeil(double time) {
        // 1/(1-0.5) is 2, so this shifts back by two hops before the cast truncates toward zero.
        return (long) (time / step - 1.0 / (1.0 - overlapFraction));
    }
}
