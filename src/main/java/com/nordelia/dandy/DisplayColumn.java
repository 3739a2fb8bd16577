/*
 * Models one display column tied to an integer time index. updateForTime turns the index into a
 * time slice and a nearest tracker sample. fetchValue reads the pitch there, or searches nearby
 * samples when none is found. updateDisplay posts the column to the GUI process queue, and run
 * then computes the RMS level of the slice. colorFor turns the pitch's scale deviation into a
 * cached red or blue tint, darkened by alpha. resetCache, invalidate and the pending flag decide
 * when each of these is redone.
 */
package com.nordelia.dandy;

import android.graphics.Color;

import com.nordelia.analysis.NoteList;
import com.nordelia.analysis.ProcessQueue;
import com.nordelia.analysis.SeriesView;
import com.nordelia.analysis.Tracker;

public class DisplayColumn implements Runnable {

    private ColumnGroup group = null;
    private PlaybackStream source = null;
    private WavStream stream = null;
    private Tracker tracker = null;
    private SeriesView mapper = null;
    /**
     * -1 means no request; clearRequest restores it so the next setRequestedTime recomputes even
     * for the same index.
     */
    private long requestedTime = -1;
    long sampleIndex = -1;
    /**
     * -1 when the value came from sampleIndex itself, otherwise the neighbour index it was
     * borrowed from; a borrowed value makes fetchValue retry the exact sample on every call.
     */
    private long matchIndex = -1;
    private double startTime = 0;
    private double centerTime = 0;
    private double endTime = 0;
    private boolean searchHigherFirst = false;
    private double value = 0;
    private boolean dirty = false;
    private double alpha = 0;
    private double displayLevel = -1;
    private boolean pending = false;
    private boolean forceRefresh = false;
    /**
     * -99 marks the scale as not computed, and a cachedColor of 0 marks the color as not computed.
     */
    private double cachedScale = -99;
    private int cachedColor = 0;

    private static boolean searchEnabled = true;

    /**
     * The group's host must already be set, because the streams are read from it here.
     */
    DisplayColumn(ColumnGroup parent) {
        group = parent;
        source = this.group.getHost();
        stream = source.getWavStream();
        tracker = source.getPitchStream();
        mapper = source.getSeriesView();
    }

    /**
     * When times is false, this column keeps its own centerTime; ColumnGroup relies on this to
     * copy old pitch and level data into a column already moved to a new time.
     */
    void copyFrom(DisplayColumn other, boolean times) {
        this.sampleIndex = other.sampleIndex;
        this.matchIndex = other.matchIndex;
        this.value = other.value;
        this.alpha = other.alpha;
        this.displayLevel = other.displayLevel;
        if (times) {
            this.centerTime = other.centerTime;
        }
    }

    void invalidate() {
        this.forceRefresh = true;
        this.dirty = true;
    }

    public void setRequestedTime(long requested) {
        if (requested != this.requestedTime) {
            updateForTime(requested);
        }
    }

    /**
     * For example, index 10 with a step of 0.02 gives start 0.2, center 0.21 and end 0.22.
     */
    void updateForTime(long requestedTime) {

        this.requestedTime = requestedTime;
        this.value = 0;
        this.displayLevel = -1;

        double step = this.group.getStep();

        // get the boundaries of the sample represented by this column
        this.startTime = this.requestedTime * step;
        this.centerTime = this.startTime + step / 2.0;
        this.endTime = this.startTime + step;

        // find the center of the column
        this.sampleIndex = this.tracker.toIndexRounded(this.centerTime);
        this.matchIndex = -1;

        // if the fractional index lies past the midpoint, search the higher neighbor first
        double fractionalIndex = this.tracker.toFractionalIndex(this.centerTime);
        // This decides which side fetchValue's neighbour search tries first at each depth.
        this.searchHigherFirst = (fractionalIndex - this.sampleIndex) > 0.5;

        // The color and scale depend on the value, which was just reset to 0, so both caches must
        // be recomputed.
        resetCache();
    }

    double getCenterTime()
    {
        return this.centerTime;
    }

    void resetCache()
    {
        this.cachedColor = 0;
        this.cachedScale = -99;
    }

    public void clearRequest()
    {
        this.requestedTime = -1;
    }

    double getValue()
    {
        return value;
    }

    public double fetchValue()
    {
        // if there is no value, or an imperfect match, or the column was marked dirty, fetch again
        if (this.value <= 0 || this.matchIndex >= 0 || this.dirty) {
            // A zero reading leaves value, alpha and matchIndex as they were; a nonzero one
            // replaces all of them and clears dirty.
            double value = this.tracker.valueAt(this.sampleIndex);
            if (value != 0) {
                this.value = value;
                this.dirty = false;
                this.alpha = this.mapper.valueAt(this.sampleIndex);
                resetCache();
                this.matchIndex = -1;
            }
        }

        if (searchEnabled) {
            if (this.value == 0 || this.matchIndex >= 0) {

                // if the sample index has no value, search outward for the nearest neighbor with one
                int maximumDepth = 8;
                int firstSide = this.searchHigherFirst ? 1 : -1;

                // search outward from this bar on left and right
                boolean found = false;
                // Samples are probed in alternating order at growing distance; with
                // searchHigherFirst set the order is +1, -1, +2, -2, and so on up to ±8. The first
                // positive value found wins.
                for (int depth = 1; depth <= maximumDepth; depth++) {

                    // check both directions
                    for (int direction = 0; direction < 2; direction++) {
                        int side = (direction == 0) ? firstSide : -firstSide;
                        long index = this.sampleIndex + side * depth;
                        double neighbor = this.tracker.valueAt(index);
                        if (neighbor > 0) {
                            this.value = neighbor;
                            this.alpha = this.mapper.valueAt(index);
                            resetCache();
                            // Storing the neighbour index keeps the match marked as imperfect, so
                            // later calls try the exact sample again.
                            this.matchIndex = index;
                            found = true;
                            break;
                        }
                    }

                    if (found)
                        break;
                }
            }
        }

        return this.value;
    }

    double updateDisplay()
    {
        // schedule a level computation once the audio of this time slice is loaded,
        // unless one is already pending for this column
        if ((this.displayLevel < 0 || this.forceRefresh) && stream.getStartTime() <= this.startTime
                && stream.getEndTime() >= this.endTime && !this.pending) {
            // The pending flag stops the same column from being queued twice before run clears it.
            this.pending = true;
            ProcessQueue.postGui(this);
        }

        return displayLevel;
    }

    double getDisplayLevel()
    {
        return this.displayLevel;
    }

    double getAlpha()
    {
        return this.alpha;
    }

    /**
     * This runs from the GUI queue. It clears pending first so a later forceRefresh can post the
     * column again.
     */
    public void run()
    {
        // read the level of this time slice from the loaded audio
        this.pending = false;
        this.displayLevel = this.stream.getRms(startTime, endTime);
        this.forceRefresh = false;
        AppState.markUpdate();
    }

    public String toString()
    {
        return "DisplayColumn " + this.requestedTime;
    }

    private double scaleFor(NoteList notes) {
        // The scale is computed only once per cache reset, and only when the value is positive;
        // otherwise the -99 marker is returned.
        if (this.cachedScale == -99 && this.value > 0)
            this.cachedScale = notes.scaleOf(this.value);

        return this.cachedScale;
    }

    int colorFor(NoteList notes) {

        if (this.cachedColor == 0) {
            double deviation = scaleFor(notes);
            // if the recording is amplified, exaggerate the deviation
            if (RecordingStore.isAmplified()) {
                deviation = deviation * 5.0;
            }
            double intensity;
            // A positive scale tints toward red, anything else toward blue. For example, a
            // deviation of 0.25 gives intensity 0.5 and a red-white blend of (255, 127, 127).
            if (this.cachedScale > 0) {
                intensity = deviation * 2.0;
                this.cachedColor = blendColor(0xFFFF0000, 0xFFFFFFFF, intensity);
            }
            else {
                intensity = -deviation * 2.0;
                this.cachedColor = blendColor(0xFF0000FF, 0xFFFFFFFF, intensity);
            }

            if (this.alpha < 100.0) {
                // For example, alpha 40 keeps 40% of the tint and 60% black.
                this.cachedColor = blendColor(this.cachedColor, 0xFF000000, this.alpha / 100.0);
            }
        }

        return this.cachedColor;
    }

    /**
     * amount is color1's weight, clamped to [0, 1]; each channel mixes linearly and truncates
     * toward zero.
     */
    private static int blendColor(int color1, int color2, double amount) {
        //Chooses the mix of color1 [0.0-1.0] color2
        if (amount >= 1.0) {
            return color1;
        }
        if (amount <= 0.0) {
            return color2;
        }

        final double amount2 = 1.0 - amount;
        // Blend colors using linear interpolation
        int alpha = (int) (Color.alpha(color1) * amount + Color.alpha(color2) * amount2);
        int red = (int) (Color.red(color1) * amount + Color.red(color2) * amount2);
        int green = (int) (Color.green(color1) * amount + Color.green(color2) * amount2);
        int blue = (int) (Color.blue(color1) * amount + Color.blue(color2) * amount2);

        return Color.argb(alpha, red, green, blue);
    }

}
