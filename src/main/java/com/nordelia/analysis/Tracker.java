/*
 * Turns a sample series into a pitch track, one entry per hop, in the inherited ring buffer, and
 * writes a matching score track to the monitor. estimateAt reads decimation samples at windowStep
 * times the index, windows them, builds the spectrum, runs the pitch search and stores the pitch,
 * or -1 when none is found. The spectrum, analyzer and peak series are kept and reused between
 * calls. estimate must run on the process queue thread, and setMonitor must be called before
 * estimateAt, tryResize or setWindow.
 */
package com.nordelia.analysis;

public class Tracker extends AbstractSampler
{
    private static WindowFunction filter = new WindowFunction();

    /**
     * The loops below are do-while with <=, so 0 runs each stage once and n runs it n+1 times.
     */
    static int innerRepeats = 0;
    static int outerRepeats = 0;
    private static int sessionRounds = 0;

    private SeriesView monitor = null;
    private Series input = null;
    private Listener listener = null;

    private Spectrum model = null;
    private SpectrumAnalyzer analyzer = null;
    private PeakSeries peaks = null;

    public Tracker(Series input, Listener listener)
    {
        this.input = input;
        this.listener = listener;
        configure(input.getStep());
    }

    public void setMonitor(SeriesView monitor)
    {
        this.monitor = monitor;
    }

    private PeakSearcher estimate(Series source, long offset)
    {
        ProcessQueue.checkThread();
        model = Spectrum.getOrCreate(this, source, model);
        analyzer = SpectrumAnalyzer.obtain(model.size(), analyzer);
        peaks = PeakSeries.getOrCreate(peaks);
        PeakSearcher result;
        int round = 0;
        do
        {
            int inner = 0;
            do
            {
                if (!processBlock(source, offset, decimation, model))
                {
                    // A short read leaves both tracks untouched, and estimateAt returns 0.0.
                    return null;
                }
                inner++;
            } while (inner <= innerRepeats);
            int outer = 0;
            do
            {
                result = new PeakSearcher(model, analyzer, peaks);
                outer++;
            } while (outer <= outerRepeats);
            round++;
        } while (round <= sessionRounds);
        if (listener != null) listener.onResultUpdate(peaks);
        return result;
    }

    public double estimateAt(long index)
    {
        // With a hop of 2048, index 3 starts at sample 6144.
        long offset = windowStep * index;
        if (offset >= input.getLength()) return 0.0;
        PeakSearcher result = estimate(input, offset);
        if (result == null) return 0.0;
        double pitch = result.getPitch();
        if (pitch <= 0.0)
        {
            // -1 marks a window with no pitch in both tracks.
            put(index, -1.0);
            monitor.put(index, -1.0);
            return -1.0;
        } else
        {
            put(index, pitch);
            double signal = result.getScore();
            monitor.put(index, signal);
            return pitch;
        }
    }

    /**
     * Shared by every Tracker and reallocated only when the block length changes.
     */
    private static double[] scratch = null;

    private boolean processBlock(Series source, long offset, int count, Spectrum spectrum)
    {
        if (scratch == null || scratch.length != count) scratch = new double[count];
        if (source.read(scratch, offset, count) != count) return false;
        filter.apply(scratch);
        spectrum.analyze(scratch, source.getHigh(), true, offset);
        if (listener != null) listener.onModelUpdate(spectrum);
        return true;
    }

    @Override
    public int getWindowLength()
    {
        return decimation;
    }

    public int getSampleCount()
    {
        return windowStep;
    }

    @Override
    public double getHigh()
    {
        // Bounds in note units, widened by the margin on each side.
        return FrequencyRange.getMaxNote() + FrequencyRange.getMargin();
    }

    @Override
    public double getLow()
    {
        return FrequencyRange.getMinNote() - FrequencyRange.getMargin();
    }

    public boolean tryResize(double required)
    {
        // A 10 s span at a step of 2048/44100 s, about 0.0464 s, needs 216 entries.
        int size = (int) Math.ceil(required / getStep());
        try
        {
            ensureCapacity(size);
            monitor.ensureCapacity(size);
            return true;
        } catch (OutOfMemoryError oom)
        {
            return false;
        }
    }

    public void setWindow(double start)
    {
        // The monitor gets the same index range so both tracks stay aligned.
        startIndex = toIndexFloor(start);
        endIndex = startIndex + capacity;
        monitor.startIndex = startIndex;
        monitor.endIndex = endIndex;
    }
}
