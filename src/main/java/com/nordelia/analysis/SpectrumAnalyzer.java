/*
 * Analyzes a series in two stages. analyze raises a peak-detection threshold until the peaks imply
 * a fundamental above the low frequency bound, then refines each peak by parabolic interpolation
 * and ranks the highest. evaluate scores a candidate fundamental by how closely the stored peaks
 * fall on its harmonics, multiplying a weighted sum over all peaks by a sum that keeps only the
 * best peak per harmonic. analyze must run before evaluate, which reads the peaks it left.
 */
package com.nordelia.analysis;

/*
 *  Finds the peaks of a spectrum and scores candidate fundamental
 *  frequencies by how well their harmonics line up with those peaks
 */

public class SpectrumAnalyzer {

    private static int defaultPeakCount = 2;

    /**
     * Factor by which the detection threshold grows on each retry.
     */
    private static double sqrtTwo = Math.sqrt(2.0);

    private static double initialStep = 0.5;
    private static boolean additiveStep = false;
    private static double bandwidth = 0.5;
    /**
     * Passed as the weighting selector r. At 0.0 it matches neither 1.0 nor 0.5, so peak values
     * are used unweighted.
     */
    private static double offset = 0.0;

    private ArraySeries series = null;
    /**
     * findPeaks needs a rise and a fall per peak, so a series of length samples yields at most
     * (length-1)/2 peaks, which fits these arrays.
     */
    private int[] peakIndices = null;
    private double[] peakPositions = null;
    private double[] peakValues = null;
    private int peakCount = 0;
    private int length = 0;

    private int peakCapacity = 0;
    private double[] topPositions = null;
    private double[] topValues = null;

    private SpectrumAnalyzer(int length)
    {
        this.length = length;
        peakIndices = new int[length / 2 + 1];
        peakPositions = new double[length / 2 + 1];
        peakValues = new double[length / 2 + 1];
        peakCount = 0;
        // Only the peakCapacity highest refined peaks are ranked in topPositions and
        // topValues; with the default that is the two highest.
        peakCapacity = defaultPeakCount;
        topPositions = new double[peakCapacity];
        topValues = new double[peakCapacity];
        for (int i = 0; i < peakCapacity; i++)
        {
            topPositions[i] = topValues[i] = 0.0;
        }
    }

    public int getPeakCapacity()
    {
        return peakCapacity;
    }

    /**
     * An existing instance at least as large is reused; otherwise a new one is built.
     */
    public static SpectrumAnalyzer obtain(int length, SpectrumAnalyzer old)
    {
        if (old == null || old.length < length)
        {
            old = new SpectrumAnalyzer(length);
        }
        return old;
    }

    public void analyze(ArraySeries series)
    {
        this.series = series;
        double minFreq = FrequencyRange.getLowHz();
        double low = 0.0;
        double step = initialStep;
        double lastStep = -1.0;
        int count;
        // Starting at 0.5, each retry multiplies the threshold by √2, which thins out the smaller
        // peaks.
        while (true) {
            count = findPeaks(step);
            if (sqrtTwo <= 0.0) {
                break;
            } else if (count < 2) {
// Two or more peaks are needed to measure a frequency:
                if (lastStep > 0.0) findPeaks(lastStep);
                break;
            } else {
                // The last peak's position divided by the number of gaps estimates the
                // fundamental; five peaks ending at 400 Hz give 100.
                double freq = series.indexToPosition(peakIndices[peakCount - 1]) / (count - 1);
                if (freq > minFreq) {
// Measured frequency has exceeded the low frequency bound:
                    if (lastStep > 0.0 && freq - minFreq > minFreq - low) {
// Use the last set
                        findPeaks(lastStep);
                    }
                    break;
                } else {
// Increase the threshold and try again:
                    lastStep = step;
                    step = additiveStep ? step + sqrtTwo : step * sqrtTwo;
                    low = freq;
                }
            }
        }
        refinePeaks();
    }

    /*
     * Collects the maxima that stand out by more than the threshold
     * from the neighbouring minima
     */
    private int findPeaks(double threshold)
    {
        // Hysteresis detector: a maximum counts only once the values fall more than the threshold
        // below it. With threshold 0.5 and values 0, 1, 0.8, 0.2, the peak at index 1 is recorded
        // when 0.2 arrives. A final maximum with no such fall is never recorded.
        double[] values = series.getValues();
        int length = values.length;
        double extreme = values[0];
        peakCount = 0;
        int direction = 0; // 0 = undecided, 1 = rising, -1 = falling
        int extremeIndex = 0;
        for (int i = 1; i < length; i++)
        {
            double v = values[i];
            if (direction == 0)
            {
                if (v > extreme + threshold)
                {
                    extremeIndex = i;
                    extreme = v;
                    direction = 1;
                } else if (v < extreme - threshold)
                {
                    extremeIndex = i;
                    extreme = v;
                    direction = -1;
                }
            } else if (direction == 1)
            {
                if (v > extreme)
                {
// New maximum:
                    extremeIndex = i;
                    extreme = v;
                } else if (v < extreme - threshold)
                { // peak at extremeIndex
                    peakIndices[peakCount] = extremeIndex;
                    peakValues[peakCount] = values[extremeIndex];
                    peakCount++;
                    extremeIndex = i;
                    extreme = v;
                    direction = -1;
                }
            } else
            {
                if (v > extreme + threshold)
                {
                    extremeIndex = i;
                    extreme = v;
                    direction = 1;
                } else if (v < extreme)
                {
// New minimum:
                    extremeIndex = i;
                    extreme = v;
                }
            }
        }
        return peakCount;
    }

    /*
     * Interpolates each peak with a parabola and keeps the highest ones
     */
    private void refinePeaks()
    {
        double stepSize = series.getStep();
        double lowValue = series.getLow();
        double[] values = series.getValues();
        // Negative infinity marks a ranking slot as empty; getTopPosition returns 0.0 for such
        // slots.
        for (int i=0; i<peakCapacity; i++) topValues[i] = Double.NEGATIVE_INFINITY;
        for (int i=0; i<peakCount; i++)
        {
            int index = peakIndices[i];
            double position;
            double value;
            if (index != 0 && index != values.length - 1)
            {
                double a = values[index - 1];
                double b = values[index];
                double c = values[index + 1];
                // w is half the curvature and x the vertex offset in samples. For a=1, b=3, c=2, w
                // is 1.5 and x is 1/6, so the refined value is about 3.042.
                double w = (b - a + b - c) / 2.0;
                double x = (c - a) / (4.0 * w);
                position = series.indexToPosition(index) + x * stepSize;
                value = b + w * x * x;
            } else
            {
                position = series.indexToPosition(index);
                value = peakValues[i];
            }
            peakPositions[i] = position;
            // Stored values are measured from the series floor.
            peakValues[i] = (value -= lowValue);
            // Insertion into a list ranked high to low; a new entry pushes the lowest one off the
            // end.
            for (int j = 0; j < peakCapacity; j++)
            {
                if (value > topValues[j])
                {
// found a new candidate, move the lower ones down:
                    for (int k = peakCapacity - 1; k > j; k--)
                    {
                        topPositions[k] = topPositions[k - 1];
                        topValues[k] = topValues[k - 1];
                    }
                    topPositions[j] = position;
                    topValues[j] = value;
                    break;
                }
            }
        }
    }

    public double getTopPosition(int i)
    {
        // Empty slots read as 0.0, which the pitch search skips as a non-positive position.
        return (topValues[i] > Double.NEGATIVE_INFINITY ? topPositions[i] : 0.0);
    }

    public static Peak findMaxInRange(ArraySeries series, double low, double high)
    {
        double[] r = series.getValues();
        // Indices are clamped to the array and the end is exclusive. If the range is empty, the
        // Peak holds start's position with a value of negative infinity minus the floor.
        int start = series.positionToIndex(low);
        start = Math.max(start, 0);
        int end = series.positionToIndex(high);
        end = Math.min(end, r.length);
        double maxValue = Double.NEGATIVE_INFINITY;

        int maxIndex = start;
        for (int i = start; i < end; i++)
        {
            if (r[i] > maxValue)
            {
                maxValue = r[i];
                maxIndex = i;
            }
        }
        return new Peak(series.indexToPosition(maxIndex), maxValue - series.getLow());
    }

    /*
     * r selects the weighting of peak values: 1.0 divides by the position,
     * 0.5 by its square root; u, if positive, is the highest position used
     */
    private Accumulator accumulateWeighted(Accumulator acc, double x, double b, double r, double u)
    {
        acc.reset();
        double delta = series.getStep();
        b *= b;
        // z sets the width of the weight 1/(1+d²/z), which is 1 on a harmonic and falls with the
        // distance d from it.
        double z = b * x * delta;
        double y = 2.0 * Math.sqrt(z) / x;
        // y·atan(1/y) is the mean of that weight across one harmonic spacing. Subtracting it makes
        // a peak placed at random contribute zero on average.
        acc.peakRatio = y * Math.atan(1.0 / y);
        for (int i = 0; i < peakCount; i++)
        {
            double p = peakPositions[i];
            // Positions rise with index, so the first peak beyond u ends the scan.
            if (u > 0.0 && p > u) break;
            // Nearest harmonic number. For x=100 and p=310, h is 3 and the miss is 10. Peaks below
            // x/2 get h=0 and are skipped.
            double h = Math.floor(p / x + 0.5);
            if (h > 0.0)
            {
                double y1 = p - h * x;
                double w = 1.0 / (1.0 + y1 * y1 / z);
                double v = peakValues[i];
                if (r == 1.0)
                {
                    v /= p;
                } else if (r == 0.5)
                {
                    v /= Math.sqrt(p);
                }
                acc.total += (w - acc.peakRatio) * v;
            }
        }
        return acc;
    }

    private Accumulator accumulateSimple(Accumulator acc, double x, double b, double r)
    {
        acc.reset();
        double delta = series.getStep();
        b *= b;
        double z = b * x * delta;
        double y = 2.0 * Math.sqrt(z) / x;
        acc.peakRatio = y * Math.atan(1.0 / y);

        // Peaks sharing a harmonic number are adjacent because positions rise. A group is added to
        // the total only when the harmonic number changes.
        double lastH = 0.0;
        double bestScore = Double.NEGATIVE_INFINITY;
        double bestValue = 0.0;
        double bestWeight = 0.0;
        // The extra pass with h=0 flushes the last group.
        for (int i = 0; i < peakCount + 1; i++)
        {
            double h;
            double beat;
            double p;
            if (i < peakCount)
            {
                p = peakPositions[i];
                h = Math.floor(p / x + 0.5);
                beat = peakValues[i];
                if (r == 1.0)
                {
                    beat /= p;
                } else if (r == 0.5)
                {
                    beat /= Math.sqrt(p);
                }
                if (beat > acc.maxValue) acc.maxValue = beat;
                // These sums give the value-weighted mean peak position that evaluate uses.
                acc.weightedSum += p * beat;
                acc.weightSum += beat;
            } else
            {
                beat = 0.0;
                h = 0.0;
                p = 0.0;
            }
// Only the best peak of each harmonic counts:
            if (h != lastH)
            {
                if (lastH != 0.0) acc.total += bestValue * (bestWeight - acc.peakRatio);
                lastH = h;
                bestScore = -Double.MAX_VALUE;
            }
            if (h > 0.0)
            {
                p -= h * x;
                double w = 1.0 / (1.0 + p * p / z);
                double score = (w - acc.peakRatio) * beat;
                if (score > bestScore) {
                    bestScore = score;
                    bestValue = beat;
                    bestWeight = w;
                }
            }
        }
        return acc;
    }

    private Accumulator primary = new Accumulator();
    private Accumulator secondary = new Accumulator();

    public double evaluate(double x)
    {
        // Non-positive candidates and series with no peak weight score zero.
        if (x <= 0.0) return 0.0;
        accumulateWeighted(primary, x, bandwidth, offset, 0.0);
        accumulateSimple(secondary, x, bandwidth, offset);
        if (secondary.weightSum == 0.0) return 0.0;
        // Dividing by 1 minus the mean weight makes a peak exactly on a harmonic count as its full
        // value.
        double triangle = primary.total / (1.0 - primary.peakRatio);
        // Normalizes by the mean peak position in harmonics of x times the largest peak value.
        double ramp = 2.0 * secondary.weightedSum / secondary.weightSum / x * secondary.maxValue;
        ramp = secondary.total / ramp / (1.0 - secondary.peakRatio);
        return triangle * ramp;
    }

    /**
     * Running sums for one scoring pass; evaluate reuses the two instances on every call.
     */
    private class Accumulator {

        double total = 0.0;
        double weightedSum = 0.0;
        double weightSum = 0.0;
        double peakRatio = 0.0;
        double maxValue = Double.NEGATIVE_INFINITY;

        public void reset()
        {
            peakRatio = total = weightedSum = weightSum = 0.0;
            maxValue = Double.NEGATIVE_INFINITY;
        }
    }
}
