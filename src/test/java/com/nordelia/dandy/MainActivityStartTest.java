/*
 * Renders MainActivity's display with native graphics and checks the drawn note lines. It also
 * checks that the process queue runs posted work, and that zoom and view state survive activity
 * recreation. The first test pauses the activity, draws one frame into a 400×600 bitmap, and reads
 * Center note and Screen height from the view's status text to locate each note's row. The second
 * test rewrites three values in the view's saved bundle, restores it, recreates the activity, and
 * compares the status text with the zoom values in RecordingStore.
 */
package com.nordelia.dandy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.nordelia.analysis.ProcessQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityStartTest {

    @Test
    public void startShowsGridAndNoteLinesAndRunsTheQueue() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        DisplayView view = activity.findViewById(R.id.display);
        assertNotNull(view);
        // The activity layout must not contain a view with the id root.
        assertNull("the activity layout must not hold the dialogs' root", activity.findViewById(R.id.root));

        // Paused so the frame is drawn only by the explicit drawFrame call below.
        controller.pause();
        Bitmap bitmap = TestSupport.attachBitmap(view, 400, 600);
        assertTrue(view.drawFrame());

        // Note lines: the default range shows notes 53..93 over 24 semitones centred in it.
        String status = view.getStatus();
        // Takes the text after the label up to the next newline, e.g. "Center note 73.0\n" gives
        // 73.0.
        float center = Float.parseFloat(status.split("Center note ")[1].split("\n")[0]);
        float span = Float.parseFloat(status.split("Screen height ")[1].split("\n")[0]);
        int x = 200;
        int gray = 0;
        // One note is skipped at each edge. With center 73 and span 24 the screen covers 61 to 85,
        // so the loop checks notes 62 to 83, which is 22 lines.
        for (int note = (int) Math.ceil(center - span / 2) + 1; note < center + span / 2 - 1; note++) {
            // Row from the top edge: note 62 gives (85 − 62) / 24 × 600 = 575.
            int y = Math.round((center + span / 2 - note) / span * 600);
            // Gray lines, brightest for the tonic C (level 0) and dimmest for chromatic notes.
            int red = redAround(bitmap, x, y);
            // Red is summed over three rows: at least 170 for notes that are multiples of 12, and
            // 80 for the rest.
            assertTrue("note line at note " + note, red >= (note % 12 == 0 ? 170 : 80));
            gray++;
        }
        assertTrue(gray > 10);
        // Between two note lines the background stays black.
        int between = Math.round((center + span / 2 - (float) Math.floor(center) - 0.5F) / span * 600);
        assertEquals(Color.BLACK, bitmap.getPixel(x, between));

        // The process queue runs requests.
        CountDownLatch ran = new CountDownLatch(1);
        // The queue must run a posted runnable within 10 s.
        ProcessQueue.postProcess(ran::countDown);
        assertTrue(ran.await(10, TimeUnit.SECONDS));
    }

    /** Red summed over y and its neighbours, as a line between two rows is anti-aliased. */
    static int redAround(Bitmap bitmap, int x, int y) {
        int sum = 0;
        for (int dy = -1; dy <= 1; dy++) {
            int p = bitmap.getPixel(x, y + dy);
            assertEquals("gray", Color.red(p), Color.blue(p));
            sum += Color.red(p);
        }
        return sum;
    }

    @Test
    public void recreationKeepsZoomAndViewCentre() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        DisplayView view = controller.get().findViewById(R.id.display);
        // The assertions below show that vc and vd come back as RecordingStore's range zoom and
        // pitch zoom.
        Bundle zoomed = view.saveState();
        zoomed.putFloat("vc", 2.0F);
        zoomed.putFloat("vd", 1.5F);
        zoomed.putFloat("ve", 70.0F);
        view.restoreState(zoomed);
        String before = view.getStatus();

        controller.recreate();
        DisplayView restored = controller.get().findViewById(R.id.display);
        // The recreated view's status must match the status taken before recreation exactly.
        assertEquals(before, restored.getStatus());
        assertEquals(2.0F, RecordingStore.getRangeZoom(), 0.0F);
        assertEquals(1.5F, RecordingStore.getPitchZoom(), 0.0F);
    }
}
