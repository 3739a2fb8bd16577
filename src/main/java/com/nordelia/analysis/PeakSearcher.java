/*
 * Runs the whole pitch search in its constructor and keeps only the winning pitch and its score.
 * The static mode picks the strategy. Mode 0 samples the peak series and refines its peak. Mode 1
 * tries whole-number divisions of each ranked spectral peak that land in the frequency range. Mode
 * 2 takes the highest bin in range. refine brackets a local maximum of SpectrumAnalyzer.evaluate,
 * narrows it by golden-section search and finishes with a parabola.
 */
package com.nordelia.analysis;

/*
 *  Finds the most likely pitch (in MIDI notes) for a spectrum,
 *  searching between the lowest and highest acceptable frequency
 */

public class PeakSearcher
{

    /**
     * A candidate is refined only if its raw score beats 0.9 of the best so far. While the best is
     * still negative infinity, any finite score passes.
     */
    private static double ratioCutoff = 0.9;

    /**
     * About 0.618; 1 plus it, about 1.618, is the factor by which the bracket grows.
     */
    private static double goldenConjugate = (Math.sqrt(5.0) - 1.0) / 2.0;

    /**
     * About 0.00289, one twentieth of a semitone as a relative step; at 440 Hz the step is about
     * 1.27 Hz.
     */
    private static double stepFactor = Math.pow(2.0, 1.0 / 240.0) - 1.0;

    private static final String[] modeNames =
            {"Exhaustive", "Inclusive", "Peak", "None"};
    /**
     * Any value outside 0 to 2 runs no search and leaves pitch at -1.
     */
    private static int mode = 1;

    private double pitch = -1.0;
    private double score = Double.NEGATIVE_INFINITY;
    private SpectrumAnalyzer spectrum = null;

    public PeakSearcher(ArraySeries series, SpectrumAnalyzer spectrum,
                        PeakSeries peaks)
    {
        this.spectrum = spectrum;
        double f = 0.0;
        if (mode == 0)
        {
            this.spectrum.analyze(series);
            peaks.sample(this.spectrum);
            f = peaks.getPeakPosition();
            if (f > 0.0)
            {
                f = refine(f);
                score = this.spectrum.evaluate(f);
            }
        } else if (mode == 1)
        {
            this.spectrum.analyze(series);
            double minHz = FrequencyRange.getLowHz();
            double maxHz = FrequencyRange.getHighHz();
            // Each ranked peak might be the j-th harmonic. For example, with a peak at 600 Hz and
            // a range of 80 to 500 Hz, j=1 is skipped, then 300, 200, 150, 120, 100 and 85.7 are
            // tried, and j=8 (75 Hz) stops the loop.
            for (int i = 0; i < spectrum.getPeakCapacity(); i++)
            {
                double position = spectrum.getTopPosition(i);
                if (position > 0.0)
                {
                    for (int j = 1; ; j++)
                    {
                        double proposal = position / j;
                        // Proposals only shrink as j grows, so once below the range none can come
                        // back into it.
                        if (proposal < minHz) break;
                        if (proposal > maxHz) continue;
                        if (spectrum.evaluate(proposal) > score * ratioCutoff)
                        {
                            proposal = refine(proposal);
                            // Refinement can walk out of the range, so the bound is checked again.
                            if (proposal >= minHz && proposal < maxHz)
                            {
                                double evaluation = spectrum.evaluate(proposal);
                                if (evaluation > score)
                                {
                                    score = evaluation;
                                    f = proposal;
                                }
                            }
                        }
                    }
                }
            }
        } else if (mode == 2)
        {
// Peak finder mode:
            Peak peak = SpectrumAnalyzer.findMaxInRange(series,
                    FrequencyRange.getLowHz(),
                    FrequencyRange.getHighHz());
            if (peak != null)
            {
                f = peak.getPosition();
                score = peak.getValue() * 10.0;
            }
        }
        // pitch stays -1.0 when no mode found a positive frequency.
        if (f > 0.0) pitch = Pitch.toMidi(f);
    }

    /*
     * Refine the frequency to find the local maximum
     */
    private double refine(double f)
    {
        // Non-positive frequencies are returned unchanged.
        if (f <= 0.0) return f;
        double f0eval = spectrum.evaluate(f);
        double step = stepFactor * f;
        double f1 = f + step;
        double f1eval = spectrum.evaluate(f1);
        // A flat first step gives no direction, so the midpoint of the step is returned.
        if (f1eval == f0eval) return f + step / 2.0;
        double f0, f2, f3, f2eval, f3eval;
        double d = step;
        if (f1eval > f0eval)
        {
// expand upwards while the value keeps rising
            f0 = f;
            while (true)
            {
                // Each pass grows the gap by about 1.618 and shifts the bracket upward. Growth
                // stops at the first drop or once the gap reaches 0.618 of f.
                d *= goldenConjugate + 1.0;
                f3 = f1 + d;
                f3eval = spectrum.evaluate(f3);
                if (f3eval <= f1eval || d >= goldenConjugate * f) break;
                f0 = f1;
                f0eval = f1eval;
                f1 = f3;
                f1eval = f3eval;
            }
            // Adds the inner point so that f0 < f1 < f2 < f3 with golden spacing.
            f2 = f3 - goldenConjugate * d;
            f2eval = spectrum.evaluate(f2);
        } else
        {
// expand downwards while the value keeps rising
            f3 = f1;
            f3eval = f1eval;
            f2 = f;
            f2eval = f0eval;
            while (true)
            {
                // Mirrors the upward case, shifting the bracket down.
                d *= goldenConjugate + 1.0;
                f0 = f2 - d;
                f0eval = spectrum.evaluate(f0);
                if (f0eval <= f2eval || d >= goldenConjugate * f) break;
                f3 = f2;
                f3eval = f2eval;
                f2 = f0;
                f2eval = f0eval;
            }
            f1 = f0 + goldenConjugate * d;
            f1eval = spectrum.evaluate(f1);
        }
// Golden section search within f0 .. f3
        while (true)
        {
            // The gap shrinks by 0.618 each pass, and the search ends once it is no wider than the
            // first step.
            d *= goldenConjugate;
            // On equal inner values, the higher outer end decides which side is dropped.
            if (f1eval > f2eval || (f1eval == f2eval && f0eval > f3eval))
            {
// maximum lies in f0 .. f2, drop f3
                if (d <= step)
                {
                    // Shifts so that f1, f2 and f3 are three neighbouring points with the larger
                    // inner value in the middle, ready for the parabola.
                    f3 = f2;
                    f3eval = f2eval;
                    f2 = f1;
                    f2eval = f1eval;
                    f1 = f0;
                    f1eval = f0eval;
                    break;
                }
                f3 = f2;
                f3eval = f2eval;
                f2 = f1;
                f2eval = f1eval;
                f1 = f3 - d;
                f1eval = spectrum.evaluate(f1);
            } else
            {
// maximum lies in f1 .. f3, drop f0
                if (d <= step) break;
                f0 = f1;
                f0eval = f1eval;
                f1 = f2;
                f1eval = f2eval;
                f2 = f0 + d;
                f2eval = spectrum.evaluate(f2);
            }
        }
// Parabola through f1, f2 and f3
        double lowGap = f1 - f2;
        double lowRise = f1eval - f2eval;
        double highGap = f3 - f2;
        double highRise = f3eval - f2eval;
        return f2 - (lowGap * lowGap * highRise - highGap * highGap * lowRise) /
                (highGap * lowRise - lowGap * highRise);
    }

    public double getPitch()
    {
        return pitch;
    }

    public double getScore()
    {
        return score;
    }

}
