/*
 * Draws a scrolling pitch display on a SurfaceView, with time running left to right and pitch
 * bottom to top, along with a time grid, note lines and a playhead. Gesture listeners on the event
 * thread do not move the view directly: they write pending offset, span and center values, which
 * drawFrame applies at the start of the next frame before it clamps the view, follows the playhead
 * and paints. Static request flags and pending zooms let other code ask for a reset, stop, close
 * or zoom change, and each takes effect on the next frame that gets a canvas. PitchRunnable runs
 * as the ProcessQueue idle task and fills in missing pitch samples one at a time, visible columns
 * first. saveState and restoreState carry the zoom and position through a Bundle.
 */
package com.nordelia.dandy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

import com.nordelia.analysis.FrequencyRange;
import com.nordelia.analysis.Note;
import com.nordelia.analysis.NoteList;
import com.nordelia.analysis.Pitch;
import com.nordelia.analysis.ProcessQueue;
import com.nordelia.analysis.Stoppable;
import com.nordelia.analysis.Tracker;

/*
 *  The view that shows the spectrogram.
 */
@SuppressLint("DefaultLocale")
public class DisplayView extends SurfaceView implements SurfaceHolder.Callback {

    private SurfaceHolder holder = null; // defined in construct, can't be null thereafter
    private GestureDetector gestureDetector = null;
    private ScaleGestureDetector scaleDetector = null;
    private PlaybackStream track = null;
    private ColumnGroup spectrogram = null;

    // Used by the touch event and draw threads.
    private int canvasWidth = 720; // pixels
    private float timeOffset = 0.0F; // seconds
    private float playheadTime = 0.0F; // seconds
    private float touchFraction = -1.0F; // from event thread
    /**
     * Seconds shown across the canvas width. It stays at -1 only until the constructor's first
     * updateTimeScale call.
     */
    private float visibleSpan = -1.0F;
    /**
     * Derived once per frame as visibleSpan / canvasWidth. The gesture listeners also read it
     * between frames to turn pixel distances into seconds.
     */
    private float secondsPerPixel = 0.0F;
    /**
     * Square root of the canvas width in inches over 3.5. A wider screen therefore shows more
     * seconds, but less than in proportion: four times the width gives twice the span.
     */
    private float sizeFactor = 1.0F;
    /**
     * Divides the base span of sizeFactor * 5 seconds, so a larger value shows fewer seconds.
     */
    private float rangeZoom = 1.0F; // from event thread
    /**
     * A negative value means no pan is pending. drawFrame copies it into timeOffset only when it
     * is at least 0.
     */
    private float pendingOffset = -1.0F; // from event thread
    /**
     * Applied by drawFrame only when it is positive.
     */
    private float pendingSpan = -1.0F; // from event thread
    private int canvasHeight = 1280; // pixels
    private float noteHeight = 20.0F; // pixels
    private float heightFactor = 1.0F;
    private float pitchZoom = 1.0F; // from event thread
    private float pitchSpan = 24.0F; // semitones
    /**
     * Pitch at the vertical middle of the canvas, in the same units Pitch.toMidi returns.
     */
    private float centerNote = 0.0F;
    // Set in event thread, cleared in draw thread.
    private float pendingPitchSpan = -1.0F;
    private float pendingCenter = -1.0F; // semitones
    // Touch event thread.
    private float flingVelocityX = 0.0F;
    private float flingDecelX = 0.0F;
    /**
     * Vertical fling speed in semitones per second. The deceleration set in onFling brings it to
     * zero after 0.4 seconds.
     */
    private float flingVelocityY = 0.0F;
    private float flingDecelY = 0.0F;

    /**
     * Pitches that automatic vertical scrolling moves toward, chosen by setScrollTargets. A
     * negative value means there is no target.
     */
    private float targetUp = -1.0F;
    private float targetDown = -1.0F;
    /**
     * Number of consecutive pitch samples in each window that setScrollTargets tests for a steady
     * pitch.
     */
    private int windowSize = 7;
    /**
     * Largest sample value reported by the wav stream. It scales the length of waveform bars.
     */
    private float volumeScale = 32768.0F;

    private DisplayMetrics displayMetrics = null;
    /**
     * Reusable read buffer for setScrollTargets. It grows when a longer window is needed and never
     * shrinks.
     */
    private double[] pitches = new double[128];
    private double lastSpan = 0.0D;

    private float averageVolume = 0.0F;
    /**
     * Six gray paints indexed by a note's level, built on the first drawTimeAxis call.
     */
    private Paint[] levelPaints = null;

    // Initialized at first draw call.
    private float textSize = 18.0F;
    private Paint gridPaint = null;
    private Paint noteMarkerPaint = null;
    private Paint playheadPaint = null;

    // Nice time steps, in seconds or minutes.
    private static float[] niceSteps = new float[]{2.0F, 5.0F, 10.0F, 15.0F, 30.0F};

    /**
     * Set by the static request methods from any thread, and consumed by the next drawFrame that
     * obtains a canvas.
     */
    private static volatile boolean resetRequested = false;
    private static volatile boolean stopRequested = false;
    private static volatile boolean closeRequested = false;
    /**
     * Zero means no zoom change is pending. drawFrame applies positive values, then clears both
     * zooms every frame.
     */
    private static float pendingRangeZoom = 0.0F;
    private static float pendingPitchZoom = 0.0F;

    /**
     * The detectors receive every touch event through onTouchEvent. The scale computations here
     * run with the default 720 x 1280 canvas and a density of 1, because no metrics are set yet.
     */
    public DisplayView(Context c, AttributeSet atts) {
        super(c, atts);
        holder = getHolder();
        holder.addCallback(this);
        gestureDetector = new GestureDetector(c, new DisplayView.GestureListener());
        scaleDetector = new ScaleGestureDetector(c, new DisplayView.ScaleListener());
        ProcessQueue.setIdleTask(new DisplayView.PitchRunnable());
        updateTimeScale();
        updatePitchScale();
    }

    /**
     * Nothing happens here. drawFrame simply gets a null canvas from lockCanvas while no surface
     * exists.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Both scales are recomputed for the new size, and that also drops any pending gesture
        // values.
        canvasWidth = width;
        canvasHeight = height;
        updateTimeScale();
        updatePitchScale();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Recomputes the visible span from the screen width and rangeZoom, then moves timeOffset so
     * the view does not jump. If the needle was inside the old view, it keeps the same fraction of
     * the width. Otherwise, if the old offset was positive, the old center time is kept. For
     * example, 720 pixels at density 2 is 2.25 inches, so sizeFactor = sqrt(2.25 / 3.5) ≈ 0.80 and
     * the span is about 4.0 seconds at zoom 1.
     */
    public void updateTimeScale() {
        float widthInches = canvasWidth / getPixelsPerInch();
        float previousSpan = visibleSpan;
        float previousOffset = timeOffset;
        sizeFactor = (float) Math.sqrt(widthInches / 3.5F);
        if (rangeZoom <= 0.0F) {
            rangeZoom = 1.0F;
        }

        // Base span is 5 seconds for a 3.5 inch wide canvas, divided by the zoom.
        visibleSpan = sizeFactor * 5.0F / rangeZoom;
        float playheadFraction;
        if (visibleSpan != previousSpan) {
            // Fraction of the old width at which the needle sat. For example, a needle at 12 s
            // with offset 10 and old span 5 gives 0.4.
            playheadFraction = (AppState.getNeedlePosition() - timeOffset) / previousSpan;
            if (playheadFraction >= 0.0F && playheadFraction < 1.0F) {
                timeOffset = AppState.getNeedlePosition() - playheadFraction * visibleSpan;
            } else if (previousOffset > 0.0F) {
                timeOffset = previousOffset + previousSpan / 2.0F - visibleSpan / 2.0F;
            }
        }

        // Pending gesture values were computed against the old scale, so they are discarded.
        pendingSpan = -1.0F;
        pendingOffset = -1.0F;
    }

    /**
     * Vertical counterpart of updateTimeScale. 24 semitones fit 3.5 inches at pitchZoom 1, and note
     * bars are 20 pixels scaled the same way.
     */
    public void updatePitchScale() {
        // For example, 1280 pixels at density 2 is 4 inches, so heightFactor = sqrt(4 / 3.5) ≈
        // 1.07. That gives a pitchSpan of about 25.7 semitones at zoom 1 and note bars about 21.4
        // pixels tall.
        heightFactor = (float) Math.sqrt((canvasHeight / getPixelsPerInch()) / 3.5F);
        pitchSpan = heightFactor * 24.0F / pitchZoom;
        // Only reachable with a non-positive pitchZoom. The reset takes effect the next time
        // pitchSpan is recomputed, not on this call.
        if (pitchSpan <= 0.0F) {
            pitchZoom = 1.0F;
            heightFactor = 1.0F;
        }

        noteHeight = heightFactor * 20.0F;
        pendingPitchSpan = -1.0F;
        pendingCenter = -1.0F;
        // Scroll targets were chosen against the old span, so automatic scrolling stops until new
        // targets are picked.
        targetUp = targetDown = -1.0F;
    }

    /**
     * Both scales are recomputed with the real density in place of the default of 1.
     */
    public void setMetrics(DisplayMetrics dm) {
        displayMetrics = dm;
        updatePitchScale();
        updateTimeScale();
    }

    /**
     * 160 pixels per inch is Android's baseline density. displayMetrics.density scales it, for
     * example to 320 at density 2.
     */
    private float getPixelsPerInch() {
        return 160.0F * (displayMetrics == null ? 1.0F : displayMetrics.density);
    }

    /**
     * scaledDensity also includes the user's font size setting, so it is used only for label text.
     */
    private float getScaledDensity() {
        return displayMetrics == null ? 1.0F : displayMetrics.scaledDensity;
    }


    /**
     * Returns true only when a frame was drawn and posted. The work runs in this order: consume
     * the requests and pending gesture values, clamp time and pitch to what the stream and
     * frequency range allow, steer the pitch view toward steady pitches, keep the playhead in view
     * while active, and then paint the background, grid, notes and playhead, so each later item
     * lies on top.
     */
    public boolean drawFrame() {
        // Any exception abandons the frame.
        Canvas canvas = null;
        try {

            canvas = holder.lockCanvas();
            if (canvas != null) {

                // The reset, stop and close flags are static and set from other threads. They are
                // read and cleared here only while a canvas is held, so a request made without a
                // surface waits for the next frame. Each is cleared before it is applied, so a
                // request made meanwhile is kept for the next frame.
                if (resetRequested) {
                    resetRequested = false;
                    pendingOffset = -1.0F;
                    timeOffset = 0.0F;
                    spectrogram = null;
                }

                if (stopRequested) {
                    stopRequested = false;
                    if (spectrogram != null) spectrogram.clearRequests();
                }

                if (closeRequested) {
                    closeRequested = false;
                    if (spectrogram != null) spectrogram.resetCaches();
                }
                // A pending zoom is applied before the gesture values below, so in the same frame
                // a pinch's pendingSpan overrides the span derived from the zoom.
                if (pendingRangeZoom > 0.0F) {
                    rangeZoom = pendingRangeZoom;
                    visibleSpan = sizeFactor * 5.0F / rangeZoom;
                }
                if (pendingPitchZoom > 0.0F) {
                    pitchZoom = pendingPitchZoom;
                    pitchSpan = heightFactor * 24.0F / pitchZoom;
                }
                // Both zooms are cleared even when only one, or neither, was applied.
                pendingPitchZoom = pendingRangeZoom = 0.0F;
                if (pendingOffset >= 0.0F) {
                    timeOffset = pendingOffset;
                }
                if (pendingSpan > 0.0F) {
                    visibleSpan = pendingSpan;
                }
                if (pendingCenter > 0.0F) {
                    centerNote = pendingCenter;
                }
                if (pendingPitchSpan > 0.0F) {
                    pitchSpan = pendingPitchSpan;
                }
                pendingPitchSpan = -1.0F;
                pendingCenter = -1.0F;
                pendingSpan = -1.0F;
                pendingOffset = -1.0F;
                // The needle position and stream are read once, so the whole frame uses one
                // snapshot.
                playheadTime = AppState.getNeedlePosition();
                track = AppState.getStream();
                if (track != null) {
                    // The offset may not exceed current seconds minus 0.6 of the span, so the
                    // latest audio sits at least 60% of the way across. The minimum is applied
                    // last, so the track start wins when the two conflict.
                    timeOffset = Math.min(timeOffset, maxOffsetLoose());
                    timeOffset = Math.max(timeOffset, minOffset());
                } else {
                    timeOffset = 0.0F;
                }

                float maxRange;
                if (track != null) {
                    maxRange = (float) track.getFileSeconds();
                    volumeScale = (float) track.getWavStream().getMaxValue();
                } else {
                    maxRange = (float) PlaybackStream.getMaxSeconds();
                }

                // The span never exceeds the file length, and rangeZoom is back-computed to match.
                // For example, sizeFactor 1 with a 2 second file gives a span of 2 and a rangeZoom
                // of 2.5. The exception below is caught at the end, and the frame is abandoned.
                if (visibleSpan > maxRange) {
                    visibleSpan = maxRange;
                    if (visibleSpan <= 0.0F) {
                        throw new RuntimeException("draw: maxRange <= 0");
                    }

                    rangeZoom = sizeFactor * 5.0F / visibleSpan;
                }

                if (visibleSpan != lastSpan) {
                    lastSpan = visibleSpan;
                }

                // The reachable pitch range is the tracked frequency range plus 2 semitones of
                // margin on each side.
                float pitchLowest = (float) FrequencyRange.getMinNote() - 2.0F;
                float pitchHighest = (float) FrequencyRange.getMaxNote() + 2.0F;
                float previousPitchSpan = pitchSpan;
                float pitchRangeSpan = pitchHighest - pitchLowest;
                // If the view is taller than the whole range, it shrinks to fit and pitchZoom is
                // back-computed from the new span.
                if (previousPitchSpan > pitchRangeSpan) {
                    pitchSpan = pitchRangeSpan;
                    pitchZoom = heightFactor * 24.0F / pitchSpan;
                    if (pitchZoom <= 0.0F) {
                        pitchZoom = 1.0F;
                    }
                }

                if (pitchSpan <= 0.0F) {
                    throw new RuntimeException("draw: highest < lowest");
                }

                float pitchPerPixel;
                pitchPerPixel = pitchSpan / canvasHeight;
                // A center outside the range, such as the initial 0 when the range starts higher,
                // is replaced by the middle of the range.
                if (centerNote < pitchLowest || centerNote > pitchHighest) {
                    centerNote = (pitchLowest + pitchHighest) / 2.0F;
                }

                // Two tenths of an inch, scaled by heightFactor, converted to semitones. For
                // example, a span of 24 over 560 pixels at 160 pixels per inch gives 24 / 560 *
                // 160 * 0.2 ≈ 1.37 semitones.
                float scrollThreshold = heightFactor * 0.2F * pitchPerPixel * getPixelsPerInch();
                // pitchRangeSpan is reused as the scroll margin: half the span minus the
                // threshold. With a span of 24 and a threshold of 1.37, only steady pitches more
                // than 10.63 semitones from center become targets.
                pitchRangeSpan = pitchSpan / 2.0F - scrollThreshold;
                if (AppState.isActive()) {
                    setScrollTargets(pitchRangeSpan);
                }

                // Each frame moves the center a tenth of the way toward putting the target just
                // inside the top margin. For example, center 60, margin 10 and target 75 give a
                // gap of 5, so the center moves by 0.5. The target is dropped once the gap falls
                // below a quarter of the threshold, and AppState.markUpdate is called while
                // movement remains.
                if (targetUp > 0.0F) {
                    float heightAboveThreshold = targetUp - (centerNote + pitchRangeSpan);
                    centerNote += heightAboveThreshold * 0.1F;
                    if (heightAboveThreshold < scrollThreshold / 4.0F) {
                        targetUp = -1.0F;
                    } else {
                        AppState.markUpdate();
                    }
                }

                // Mirror of the upward case, using the gap between the bottom margin and a lower
                // target.
                if (targetDown > 0.0F) {
                    float heightBelowThreshold = centerNote - pitchRangeSpan - targetDown;
                    centerNote -= heightBelowThreshold * 0.1F;
                    if (heightBelowThreshold < scrollThreshold / 4.0F) {
                        targetDown = -1.0F;
                    } else {
                        AppState.markUpdate();
                    }
                }

                // Final clamp so the visible pitch band stays inside the reachable range.
                centerNote = Math.max(centerNote, pitchLowest + pitchSpan / 2.0F);
                centerNote = Math.min(centerNote, pitchHighest - pitchSpan / 2.0F);
                if (AppState.isActive()) {
                    float playheadFraction;

                    // The playhead is placed 87.5% of the way across while recording and 60% of
                    // the way across during playback, unless a scroll during this session set
                    // touchFraction.
                    if (AppState.isRecording())
                        playheadFraction = 0.875F;
                    else
                        playheadFraction = 0.6F;

                    if (touchFraction >= 0.0F) {
                        playheadFraction = touchFraction;
                    }

                    // With no touch fraction and the playhead visible, the offset only moves
                    // forward, so the playhead drifts left of its resting fraction but is never
                    // pushed right. For example, span 4, fraction 0.6, playhead 10 s and offset 7
                    // give max(7, 7.6) = 7.6. Otherwise the view jumps so the playhead sits
                    // exactly at the fraction.
                    if (!(touchFraction >= 0.0F) && !(playheadTime < timeOffset) && !(playheadTime > timeOffset + visibleSpan)) {
                        timeOffset = Math.max(timeOffset, playheadTime - visibleSpan * playheadFraction);
                    } else {
                        timeOffset = playheadTime - visibleSpan * playheadFraction;
                    }

                    // During playback the right edge may not pass the audio's current seconds.
                    // This is stricter than the loose limit used earlier in the frame.
                    if (AppState.isPlaying()) {
                        timeOffset = Math.min(timeOffset, maxOffset());
                    }
                    timeOffset = Math.max(timeOffset, minOffset());
                }

                // Computed only after every change to the span has been made for this frame,
                // because the drawing helpers below convert with it.
                secondsPerPixel = visibleSpan / canvasWidth;
                canvas.drawColor(Color.BLACK);
                NoteList nl = AppState.getNoteList();
                drawTimeAxis(canvas, nl);
                if (track != null) {
                    drawNotes(canvas, track, nl);
                    drawPlayhead(canvas, playheadTime);
                }
                holder.unlockCanvasAndPost(canvas);
                return true;
            } else
                return false; // Abandoned.
        } catch (Exception e) {
            if (canvas != null) {
                try {
                    holder.unlockCanvasAndPost(canvas);
                } catch (Exception ee) {

                }
            }
            return false; // Abandoned
        }

    }

    /**
     * Reads the pitch samples that cover the visible time window and picks the pitch to scroll
     * toward. Windows of windowSize samples are scanned from the newest back. A window counts when
     * more than half of its samples are positive and every positive sample lies within 0.5 of
     * their average. Above the margin it keeps the highest such average, and below the margin the
     * lowest. The first direction found wins: a window in the other direction ends the scan. It
     * expects track to be non-null.
     */
    private void setScrollTargets(float margin) {
        Tracker tracker = track.getPitchStream();
        long firstIndex = tracker.toIndexFloor(timeOffset);
        // The end index is inclusive, hence the +1. For example, indices 100 through 180 make 81
        // samples.
        int sampleCount = (int) (tracker.toIndexFloor(timeOffset + visibleSpan) - firstIndex + 1L);
        if (pitches.length < sampleCount) {
            pitches = new double[sampleCount];
        }

        // Only the first count entries are valid. With fewer than windowSize samples, the scan
        // below does not run and no targets are set.
        int count = tracker.read(pitches, firstIndex, sampleCount);
        targetDown = -1.0F;
        targetUp = -1.0F;

        // Scan windows from the newest samples back for a steady pitch outside the margin.
        for (int start = count - windowSize; start >= 0; --start) {
            double sum = 0.0D;
            int positiveCount = 0;
            for (int i = start; i < start + windowSize; ++i) {
                if (pitches[i] > 0) {
                    sum += pitches[i];
                    ++positiveCount;
                }
            }
            if (positiveCount > windowSize / 2) {
                double average = sum / positiveCount;
                boolean steady = true;
                for (int i = start; i < start + windowSize; ++i) {
                    if (pitches[i] > 0.0 && Math.abs(pitches[i] - average) > 0.5) {
                        steady = false;
                        break;
                    }
                }
                if (steady) {
                    if (average > centerNote + margin) {
                        if (targetDown > 0)
                            return;
                        if (targetUp < 0 || average > targetUp) {
                            targetUp = (float) average;
                        }
                    } else if (average < centerNote - margin) {
                        if (targetUp > 0)
                            return;
                        if (targetDown < 0 || average < targetDown) {
                            targetDown = (float) average;
                        }
                    }
                }
            }
        }
    }

    /**
     * Earliest allowed offset: the stream's start, or 0 when there is no stream.
     */
    private float minOffset() {
        return track == null ? 0.0F : (float) track.getStart();
    }

    /**
     * Allows the view to run past the current audio until 40% of the span is beyond it. For
     * example, span 5 and current time 20 give 17, while maxOffset gives 15.
     */
    private float maxOffsetLoose() {
        return track == null ? 0.0F : (float) track.getCurrentSeconds() - visibleSpan * 0.6F;
    }

    private float maxOffset() {
        return track == null ? 0.0F : (float) track.getCurrentSeconds() - visibleSpan;
    }

    /**
     * These only set flags. The work happens in the next drawFrame that obtains a canvas.
     */
    public static void requestReset() {
        resetRequested = true;
    }

    public static void requestStop() {
        stopRequested = true;
    }

    public static void requestClose() {
        closeRequested = true;
    }

    /**
     * Sets timeOffset directly rather than going through pendingOffset.
     */
    public void scrollToStart() {
        if (track != null) {
            timeOffset = minOffset();
        }
    }

    /**
     * These use the secondsPerPixel and timeOffset from the last frame, so they are exact inverses
     * of each other.
     */
    private float timeToX(float time) {
        return (time - timeOffset) / secondsPerPixel;
    }

    private float xToTime(float x) {
        return secondsPerPixel * x + timeOffset;
    }

    /**
     * y = 0 is the top, at centerNote + pitchSpan / 2. For example, center 60, span 24 and height
     * 1200 give y = 300 → 72 - 6 = 66.
     */
    private float yToPitch(float y) {
        return centerNote + pitchSpan / 2.0F - y * pitchSpan / canvasHeight;
    }


    /**
     * Draws one vertical bar per canvas pixel column. The ColumnGroup is rebuilt when the width or
     * stream changes, and only updated when just the span changed. Columns are addressed by
     * absolute pixel position along the time axis: offset 10 s at 0.01 s per pixel reads columns
     * 1000 up to 1000 + width - 1.
     */
    private void drawNotes(Canvas canvas, PlaybackStream stream, NoteList nl) {
        // A null pointer abandons drawing the rest of the notes.
        try {
            long firstSampleIndex = (long) (timeOffset / secondsPerPixel);
            if (spectrogram == null || spectrogram.getCount() != canvasWidth || spectrogram.getHost() != stream) {
                spectrogram = new ColumnGroup(stream, canvasWidth, visibleSpan);
            } else if (spectrogram.getWindowWidth() != visibleSpan) {
                spectrogram.updateColumns(visibleSpan, firstSampleIndex);
            }

            Paint pitchPaint = new Paint();
            pitchPaint.setStrokeWidth(0.0F);

            // Bars are scaled by this low percentile of strength, so a column at that strength
            // draws a bar exactly noteHeight tall.
            averageVolume = (float) spectrogram.getLowPercentile();
            // In waveform mode every bar is white. In pitch mode the color is set per column
            // below.
            if (RecordingStore.isWaveformMode()) {
                pitchPaint.setColor(Color.WHITE);
            }

            for (int x = 0; x < canvasWidth; ++x) {
                DisplayColumn col = spectrogram.columnAt(x + firstSampleIndex);
                float strength = (float) col.updateDisplay();
                if (strength > 0.0F) {
                    float centerY;
                    if (RecordingStore.isWaveformMode()) {
                        centerY = canvasHeight / 2.0F;
                        // Half length is strength as a fraction of volumeScale times half the
                        // canvas height, so a full-scale sample spans the whole height.
                        float delta = strength / volumeScale * canvasHeight / 2.0F;
                        canvas.drawLine(x, centerY - delta, x, centerY + delta, pitchPaint);
                    } else {
                        float pitch = (float) col.fetchValue();
                        if (pitch > 0.0F) {
                            // Same mapping as yToPitch, inverted. Bars whose center falls outside
                            // the canvas are skipped.
                            centerY = centerNote + pitchSpan / 2.0F - pitch;
                            centerY = centerY / pitchSpan * canvasHeight;
                            if (centerY >= 0.0F && centerY < canvasHeight) {
                                // For example, strength twice averageVolume with noteHeight 20
                                // draws a bar 40 pixels tall.
                                float halfHeight = strength / averageVolume * noteHeight / 2.0F;
                                pitchPaint.setColor(col.colorFor(nl));
                                canvas.drawLine(x, centerY - halfHeight, x, centerY + halfHeight, pitchPaint);
                            }
                        }
                    }
                }
            }
        } catch (NullPointerException e) {
        }
    }

    /**
     * Draws vertical grid lines with time labels, then either a center line in waveform mode or
     * horizontal note lines with names and a marker circle. Paints are created on first use, after
     * display metrics are likely to be set, because the text size depends on scaledDensity.
     */
    private void drawTimeAxis(Canvas c, NoteList nl) {
        if (gridPaint == null) {
            gridPaint = new Paint();
            gridPaint.setColor(-8355712);
            textSize = 18.0F * getScaledDensity();
            gridPaint.setTextSize(textSize);
            noteMarkerPaint = new Paint();
            noteMarkerPaint.setColor(-16744448);
        }

        // Minimum grid spacing is half an inch scaled by sizeFactor, converted to seconds. For
        // example, 0.005 s per pixel, sizeFactor 1 and 160 pixels per inch give 0.4 s, which
        // niceStep rounds to 0.5 s.
        float minStep = secondsPerPixel * sizeFactor * 0.5F * getPixelsPerInch();
        float step = niceStep(minStep);
        float scaledStep = step;
        int fractionUnit = 1;
        int decimals = 0;

        // Counts the decimals the labels need. A 0.5 s step gives one decimal with fractionUnit
        // 10, and a 0.05 s step gives two decimals with fractionUnit 100.
        for (; scaledStep < 0.9; decimals++) {
            fractionUnit *= 10;
            scaledStep *= 10.0F;
        }

        Rect bounds = new Rect();
        // First multiple of the step at or after the left edge.
        float firstMark = step * (float) Math.ceil(timeOffset / step);
        // Labels alternate between two rows so neighbors do not overlap. The row depends on the
        // mark's index, not its position on screen, so a label keeps its row while the view
        // scrolls.
        boolean lowerRow = (((int) (firstMark / step) & 1) == 0);
        float rightEdgeX = timeToX(timeOffset + visibleSpan);
        float ascent = -1.0F;

        for (float t = firstMark; t <= timeOffset + visibleSpan; t += step) {
            String timecodeString = "";
            float x = timeToX(t);
            c.drawLine(x, 0.0F, x, canvasHeight, gridPaint);
            // Time is rounded once to whole fraction units and then split. For example, t = 75.5
            // with fractionUnit 10 gives 755, so minutes is 1, seconds is 15 and the fraction is
            // 5, which prints as 1:15.5.
            int fractionalSeconds = Math.round(fractionUnit * t);
            int hours = fractionalSeconds / (fractionUnit * 3600);
            fractionalSeconds -= hours * fractionUnit * 3600;
            int minutes = fractionalSeconds / (fractionUnit * 60);
            fractionalSeconds -= minutes * fractionUnit * 60;
            int seconds = fractionalSeconds / fractionUnit;
            fractionalSeconds -= seconds * fractionUnit;
            if (decimals > 0) {
                String formatStr;
                if (hours > 0) {
                    // The format is built in two steps. The first call turns "%%" into "%" and
                    // inserts the digit count, so 2 decimals gives "%d:%02d:%02d.%02d".
                    formatStr = "%%d:%%02d:%%02d.%%0%dd";
                    String outputFormat = String.format(formatStr, decimals);
                    timecodeString = String.format(outputFormat, hours, minutes, seconds, fractionalSeconds);
                } else {
                    formatStr = "%%d:%%02d.%%0%dd";
                    String outputFormat = String.format(formatStr, decimals);
                    timecodeString = String.format(outputFormat, minutes, seconds, fractionalSeconds);
                }
            } else if (hours > 0)
                timecodeString = String.format("%d:%02d:%02d", hours, minutes, seconds);
            else
                timecodeString = String.format("%d:%02d", minutes, seconds);

            gridPaint.getTextBounds(timecodeString, 0, timecodeString.length(), bounds);
            float textWidth = bounds.right - bounds.left;

            // The height of the first label is used as the text height for all of them.
            if (ascent < 0.0F) {
                ascent = bounds.bottom - bounds.top;
            }

            float leftBound = x - textWidth / 2.0F;
            // The upper row's baseline is at 1.5 text heights and the lower row's is one height
            // further down.
            float yLevel = 3.0F * ascent / 2.0F;
            if (lowerRow) {
                yLevel += ascent;
            }

            // Grid lines are always drawn, but labels only when their center is strictly inside
            // the visible width.
            if (x > 0.0F && x < rightEdgeX) {
                c.drawText(timecodeString, leftBound, yLevel, gridPaint);
            }
            lowerRow = !lowerRow;
        }

        if (levelPaints == null) {
            levelPaints = new Paint[6];

            for (int i = 0; i <= 5; i++) {
                levelPaints[i] = new Paint();
                // Brightness falls from 192 at level 0 to 64 at level 5, in steps of 25 or 26
                // because of the int cast. Level 1, for example, is 167.
                int brightness = 192 - (int) (i * 128 * 0.2D);
                levelPaints[i].setARGB(255, brightness, brightness, brightness);
            }
        }

        if (RecordingStore.isWaveformMode()) {
            float horizontalLineY = canvasHeight / 2.0F;
            c.drawLine(0.0F, horizontalLineY, canvasWidth, horizontalLineY, levelPaints[0]);
        } else {
            // The circle is drawn only when pitch 69 lies within half the visible span of the
            // center. Its y uses the same mapping as drawNotes.
            float diff = Math.abs(centerNote - 69.0F);
            if (diff < pitchSpan / 2.0F) {
                float markerY = centerNote + pitchSpan / 2.0F - 69.0F;
                markerY = markerY / pitchSpan * canvasHeight;
                c.drawCircle(5.0F * textSize / 6.0F, markerY, textSize / 2.0F, noteMarkerPaint);
            }

            // Asks for the notes between the whole semitones bracketing the visible band. Each
            // note's level must index levelPaints, so it must be 0 to 5.
            ArrayList<Note> notes = Note.listNotes(nl, (int) Math.floor(centerNote - pitchSpan / 2.0F), (int) Math.ceil(centerNote + pitchSpan / 2.0F));
            int noteCount = notes.size();

            for (int index = 0; index < noteCount; ++index) {
                Note note = notes.get(index);
                float noteY = centerNote + pitchSpan / 2.0F - (float) Pitch.toMidi(note.frequency);
                noteY = noteY / pitchSpan * canvasHeight;
                c.drawLine(0.0F, noteY, canvasWidth, noteY, levelPaints[note.level]);
                float xleft = textSize / 2.0F;
                if (note.name != null) {
                    // The name is drawn near the left edge, shifted down half the text height so
                    // it is centered on its line.
                    c.drawText(note.name, xleft, noteY + ascent / 2.0F, gridPaint);
                }
            }
        }

    }

    /**
     * The playhead paint is created on first use.
     */
    private void drawPlayhead(Canvas c, float playheadPos) {
        if (playheadPaint == null) {
            playheadPaint = new Paint();
            playheadPaint.setColor(Color.RED);
        }

        float x = timeToX(playheadPos);
        // x equal to canvasWidth would fall one pixel past the last column, so the line is pulled
        // one pixel left to stay visible at the right edge.
        if (x == canvasWidth) {
            --x;
        }

        c.drawLine(x, 0.0F, x, canvasHeight, playheadPaint);
    }

    /**
     * Rounds a minimum step in seconds up to a readable step. Up to 1 s, roundToNice picks from 1,
     * 2 and 5 times a power of ten. From 3600 s it does the same in hours. Between those it picks
     * from niceSteps in seconds, or in minutes above 60 s, and falls back to 60 units. For
     * example, 1.5 gives 2 s, 45 gives 60 s, and 90 (1.5 minutes) gives 120 s.
     */
    private float niceStep(float min) {
        if (min <= 1.0F) {
            return roundToNice(min);
        } else {
            float timeUnitMultiplier = 1.0F;
            if (min >= 3600.0F) {
                return roundToNice(min / 3600.0F) * 3600.0F;
            } else {
                if (min > 60.0F) {
                    min /= 60.0F;
                    timeUnitMultiplier = 60.0F;
                }

                float[] steps = niceSteps;
                int stepCount = steps.length;

                for (int index = 0; index < stepCount; ++index) {
                    float candidate = steps[index];
                    if (min <= candidate) {
                        return timeUnitMultiplier * candidate;
                    }
                }

                return timeUnitMultiplier * 60.0F;
            }
        }
    }

    /**
     * Scales x into the range (1, 10], then rounds up to 2, 5 or 10 times the matching power of
     * ten. For example, 0.4 becomes 4 with multiplier 0.1, which gives 0.5, and 0.03 gives 0.05. x
     * must be positive, since the second loop ends only once the value exceeds 1.
     */
    private float roundToNice(float x) {
        float multFactor = 1.0F;
        float roughResult;
        for (roughResult = x; roughResult > 10.0F; roughResult /= 10.0F) {
            multFactor *= 10.0F;
        }

        while (roughResult <= 1.0F) {
            roughResult *= 10.0F;
            multFactor /= 10.0F;
        }

        multFactor = roughResult <= 2.0F ? 2.0F * multFactor : (roughResult <= 5.0F ? 5.0F * multFactor : 10.0F * multFactor);
        return multFactor;
    }

    /**
     * Each event goes to both detectors, so a pinch and a scroll can both act. Any touch cancels
     * automatic pitch scrolling and calls AppState.markUpdate. Returning true keeps the rest of
     * the gesture coming to this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        targetDown = targetUp = -1.0F;
        AppState.markUpdate();
        return true;
    }

    /**
     * Advances a fling by deltaS seconds through the pending values, which drawFrame applies.
     * Horizontally, the offset is clamped between the stream start and the loose maximum, and the
     * fling stops at either bound. Speed otherwise decays linearly and becomes zero when it would
     * change sign. For example, speed 2 with deceleration -2 goes to 0.8 after 0.6 s, then to
     * -0.4, which is zeroed.
     */
    public void advanceFling(float deltaS) {
        // The stream is read again here so the offset bounds below use the current stream.
        track = AppState.getStream();
        if (flingVelocityX != 0.0F || flingVelocityY != 0.0F) {
            if (pendingOffset < 0.0F) {
                pendingOffset = timeOffset;
            }

            pendingOffset += flingVelocityX * deltaS;
            if (pendingOffset < minOffset()) {
                pendingOffset = minOffset();
                flingVelocityX = 0.0F;
            } else if (pendingOffset > maxOffsetLoose()) {
                pendingOffset = maxOffsetLoose();
                flingVelocityX = 0.0F;
            } else {
                float originalFlingVelocity = flingVelocityX;
                flingVelocityX += flingDecelX * deltaS;
                if (originalFlingVelocity * flingVelocityX <= 0.0F) {
                    flingVelocityX = 0.0F;
                }
            }

            if (pendingCenter < 0.0F) {
                pendingCenter = centerNote;
            }

            pendingCenter += flingVelocityY * deltaS;
            // These bounds are drawFrame's pitch limits, narrowed by half the visible span.
            float minCenter = (float) FrequencyRange.getMinNote() - 2.0F + pitchSpan / 2.0F;
            float maxCenter = (float) FrequencyRange.getMaxNote() + 2.0F - pitchSpan / 2.0F;
            float originalFlingVelocityY;
            if (centerNote < minCenter) {
                centerNote = minCenter;
                flingVelocityY = 0.0F;
            } else if (centerNote > maxCenter) {
                centerNote = maxCenter;
                flingVelocityY = 0.0F;
            } else {
                originalFlingVelocityY = flingVelocityY;
                flingVelocityY += flingDecelY * deltaS;
                if (originalFlingVelocityY * flingVelocityY <= 0.0F) {
                    flingVelocityY = 0.0F;
                }
            }

            AppState.markUpdate();
        }
    }

    /**
     * Returns the playhead to its default fraction of the width during active playback or
     * recording.
     */
    public void resetTouchFraction() {
        touchFraction = -1.0F;
    }

    /**
     * Stores rangeZoom, the playhead's fraction of the width, the center time, pitchZoom and
     * centerNote under the keys restoreState reads. The two zooms are also passed to
     * RecordingStore.saveZoom.
     */
    public Bundle saveState() {
        Bundle b = new Bundle();
        float playheadFraction = (playheadTime - timeOffset) / visibleSpan;
        b.putFloat("vc", rangeZoom);
        b.putFloat("va", playheadFraction);
        b.putFloat("vb", timeOffset + visibleSpan / 2.0F);
        b.putFloat("vd", pitchZoom);
        b.putFloat("ve", centerNote);
        RecordingStore.saveZoom(rangeZoom, pitchZoom);
        return b;
    }

    /**
     * Restores the zooms and position saved by saveState. A missing key reads as 0, so a missing
     * time zoom falls back to 1, and a missing fraction places the needle at the left edge.
     */
    public void restoreState(Bundle b) {
        float playheadFraction = b.getFloat("va");
        rangeZoom = b.getFloat("vc");
        if (rangeZoom <= 0.0F || sizeFactor <= 0.0F) {
            // Called while rangeZoom is still not positive, so updateTimeScale resets it to 1 and
            // recomputes sizeFactor, which the span below needs.
            updateTimeScale();
            rangeZoom = 1.0F;
        }

        visibleSpan = sizeFactor * 5.0F / rangeZoom;
        // The needle goes back to its saved fraction of the width when it was on screen. Otherwise
        // the saved center time is centered again.
        if (playheadFraction >= 0.0F && playheadFraction < 1.0F) {
            timeOffset = AppState.getNeedlePosition() - playheadFraction * visibleSpan;
        } else {
            timeOffset = b.getFloat("vb") - visibleSpan / 2.0F;
        }

        pitchZoom = b.getFloat("vd");
        if (pitchZoom <= 0.0F) {
            pitchZoom = 1.0F;
        }

        centerNote = b.getFloat("ve");
    }

    /**
     * Values that are not positive leave that axis unchanged, because drawFrame applies only
     * positive values.
     */
    public static void setPendingZoom(float rangeZoom, float pitchZoom) {
        pendingRangeZoom = rangeZoom;
        pendingPitchZoom = pitchZoom;
    }

    /**
     * Formats metrics, offset, spans, canvas size and average volume as multi-line text.
     */
    public String getStatus() {
        return String.format("%s\nleft time %f\nTime width %f\nCenter note %f\nScreen height %f\nCanvas w x h %d x %d\nAverage volume %f\n", displayMetrics != null ? displayMetrics.toString() : "null metrics", timeOffset, visibleSpan, centerNote, pitchSpan, canvasWidth, canvasHeight, averageVolume);
    }

    /**
     * Turns a pinch into a zoom on one axis, chosen by whichever finger span changed more. The
     * data value under the gesture focus stays fixed on screen.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector gd) {
            // Returning true lets the detector go on to deliver onScale events.
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector gd) {
            float spanXBefore = Math.abs(gd.getPreviousSpanX());
            float spanXAfter = Math.abs(gd.getCurrentSpanX());
            float deltaX = spanXAfter - spanXBefore;
            float spanYBefore = Math.abs(gd.getPreviousSpanY());
            float spanYAfter = Math.abs(gd.getCurrentSpanY());
            float deltaY = spanYAfter - spanYBefore;
            float pixelDistance = (float) Math.sqrt(spanXAfter * spanXAfter + spanYAfter * spanYAfter);
            float scale;
            float fixedValue;
            float focus;
            if (Math.abs(deltaX) > Math.abs(deltaY)) {
                focus = gd.getFocusX();
                fixedValue = xToTime(focus);
                // For example, horizontal spans going from 300 to 330 with no vertical span give
                // distance 330, so scale ≈ 1.09 and rangeZoom grows by about 9%.
                scale = deltaX / pixelDistance + 1.0F;
                // The zoom is updated at once on the event thread, while the span reaches the view
                // through pendingSpan.
                rangeZoom *= scale;
                if (rangeZoom <= 0.0F) {
                    rangeZoom = 1.0F;
                }

                pendingSpan = sizeFactor * 5.0F / rangeZoom;
                if (pendingOffset < 0.0F) {
                    pendingOffset = timeOffset;
                }

                // Keeps the focus time fixed. For example, focus time 10 s, offset 8 and scale 2
                // give a new offset of 9.
                pendingOffset = fixedValue - (fixedValue - pendingOffset) / scale;
            } else {
                focus = gd.getFocusY();
                fixedValue = yToPitch(focus);
                scale = deltaY / pixelDistance + 1.0F;
                pitchZoom *= scale;
                if (pitchZoom <= 0.0F) {
                    pitchZoom = 1.0F;
                }

                pendingPitchSpan = heightFactor * 24.0F / pitchZoom;
                if (pendingCenter < 0.0F) {
                    pendingCenter = centerNote;
                }

                // Same rule for pitch: the pitch under the focus stays at the same height.
                pendingCenter = fixedValue - (fixedValue - pendingCenter) / scale;
            }

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector gd) {
        }
    }   // end ScaleListener

    /**
     * Maps taps, drags and flings to needle seeks, pending pans and fling speeds.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // A new touch stops any fling in progress. Returning true is needed for the detector
            // to report the scroll, tap or fling that follows.
            flingVelocityX = flingVelocityY = 0.0F;
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Seeking by tap happens only while neither playing nor recording.
            if (!AppState.isActive()) {
                double seconds = xToTime(e.getX());
                AppState.setNeedlePositionSeconds(seconds);
                AudioPlayer.seek(seconds);
            }

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceX is the previous x minus the current x, so dragging left gives a positive
            // value and shows later times.
            float timeAdvance = distanceX * secondsPerPixel;
            if (AppState.isActive()) {
                // While active, a drag slides the playhead across the screen, clamped to 10%–90%
                // of the width, rather than panning time.
                if (touchFraction < 0.0F) {
                    touchFraction = (playheadTime - timeOffset) / visibleSpan;
                }

                touchFraction -= timeAdvance / visibleSpan;
                touchFraction = Math.max(0.1F, Math.min(0.9F, touchFraction));
            } else {
                touchFraction = -1.0F;
                if (pendingOffset < 0.0F) {
                    pendingOffset = timeOffset;
                }

                pendingOffset += timeAdvance;
            }

            // Dragging up gives a positive distanceY, which lowers the center, so the content
            // follows the finger.
            float pitchAdvance = distanceY * pitchSpan / canvasHeight;
            if (pendingCenter < 0.0F) {
                pendingCenter = centerNote;
            }

            pendingCenter -= pitchAdvance;
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (!AppState.isActive()) {
                // Pixels per second become seconds per second, negated because a rightward fling
                // shows earlier times. There is no horizontal fling while active.
                flingVelocityX = -velocityX * secondsPerPixel;
                flingDecelX = -flingVelocityX / 1.0F;
                touchFraction = -1.0F;
            }

            // The vertical fling always runs, and a downward fling raises the center.
            flingVelocityY = velocityY * pitchSpan / canvasHeight;
            flingDecelY = -flingVelocityY / 0.4F;
            return true;
        }
    }

    // Idle task that finds pitch samples still in need of estimating.
    private class PitchRunnable implements Stoppable {
        /**
         * Cursors kept between calls, so each step resumes the scan where the last one stopped.
         */
        private int columnIndex = 0;
        private int columnPhase = 0;
        private long position = 0L;
        private long phase = 0L;
        private int retryCount = 0;

        @Override
        public boolean runStep() {
            PlaybackStream stream = AppState.getStream();
            // Returns false with no stream, or after the stream has been marked changed.
            if (stream == null || stream.changed) {
                return false;
            }

            Tracker tracker = stream.getPitchStream();
            WavStream samples = stream.getWavStream();
            long index = tracker.toIndexCeil(stream.getCurrentSeconds());
            // True when not recording, or when the sample at the current time already has a
            // positive value.
            if (!AppState.isRecording() || !(tracker.valueAt(index) <= 0.0D)) {
                ColumnGroup group = DisplayView.this.spectrogram;
                int maxIndex;
                if (group != null) {
                    maxIndex = group.getCount();

                    // Nine passes over the visible columns, so all eight phases are tried before
                    // the track-wide scan begins.
                    for (int pass = 0; pass <= 8; ++pass) {
                        while (columnIndex < maxIndex) {
                            long sampleNumber = group.columns[columnIndex].sampleIndex;
                            // Only a value of exactly 0 counts as not yet estimated. If the
                            // estimate still gives 0, the scan moves on.
                            if (tracker.valueAt(sampleNumber) == 0.0D) {
                                tracker.estimateAt(sampleNumber);
                                if (tracker.valueAt(sampleNumber) != 0.0D) {
                                    AppState.markUpdate();
                                    retryCount = 0;
                                    return true;
                                }
                            }

                            columnIndex += 8;
                        }

                        columnPhase = (3 + columnPhase) % 8;
                        columnIndex = columnPhase;
                    }
                }

                long first = tracker.getStartIndex();
                // The track-wide scan stops at the tracker's length or at the audio frame count
                // divided by tracker.getSampleCount(), whichever is smaller.
                long limit = Math.min(tracker.getLength(), samples.getFrameCount() / (long) tracker.getSampleCount());

                while (position < limit) {
                    if (position >= first && tracker.valueAt(position) == 0.0D) {
                        tracker.estimateAt(position);
                        if (tracker.valueAt(position) != 0.0D) {
                            AppState.markUpdate();
                            retryCount = 0;
                            return true;
                        }
                    }

                    position += 8L;
                }

                phase = (3L + phase) % 8L;
                // The position restarts from the first index rounded down to a multiple of 8, plus
                // the new phase. Indices below the first are skipped by the check in the loop.
                position = first / 8L * 8L + phase;
                ++retryCount;
                // After nine full sweeps in a row with no new value, the stream is marked changed
                // and the task reports that it is done.
                if (retryCount < 9) {
                    return true;
                } else {
                    stream.changed = true;
                    retryCount = 0;
                    return false;
                }
            } else {
                tracker.estimateAt(index);
                AppState.markUpdate();
                retryCount = 0;
                return true;
            }
        }

        @Override
        public String toString() {
            return "PitchRunnable";
        }
    }
}
