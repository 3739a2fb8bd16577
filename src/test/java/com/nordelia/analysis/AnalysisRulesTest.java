package com.nordelia.analysis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;

/** The rules under recording with live pitch: conversions, range limits, note lists, ring buffers. */
public class AnalysisRulesTest {

    @Test
    public void pitchConversionsAndRangeRefusals() {
        assertEquals(69.0, Pitch.toMidi(440.0), 1e-9);
        assertEquals(60.0, Pitch.toMidi(261.6255653), 1e-6);
        assertEquals("a value up to 1 is a period in seconds", 57.0, Pitch.toMidi(1.0 / 220.0), 1e-9);
        assertEquals(-1.0, Pitch.toMidi(0.0), 0.0);
        assertEquals(261.6255653, Pitch.midiToHertz(60.0), 1e-6);
        try {
            assertFalse(Pitch.setReferenceHz(399.9));
            assertFalse(FrequencyRange.setReferenceHz(800.1));
            assertEquals(440.0, Pitch.getReferenceHz(), 0.0);
            assertEquals(Pitch.midiToHertz(53.0), FrequencyRange.getLowHz(), 1e-6);
            assertEquals(1760.0, FrequencyRange.getHighHz(), 1e-6);
            assertTrue(FrequencyRange.setReferenceHz(442.0));
            assertEquals(69.0, Pitch.toMidi(442.0), 1e-9);
            assertEquals(442.0 * Math.pow(2, 24 / 12.0), FrequencyRange.getHighHz(), 1e-6);

            // The lowest note stays below the highest, and both within 0..127.
            assertFalse(FrequencyRange.setMinNote(91.0));
            assertFalse(FrequencyRange.setMinNote(-0.5));
            assertFalse(FrequencyRange.setMaxNote(55.0));
            assertFalse(FrequencyRange.setMaxNote(127.5));
            assertEquals(55.0, FrequencyRange.getMinNote(), 0.0);
            assertEquals(91.0, FrequencyRange.getMaxNote(), 0.0);
            assertTrue(FrequencyRange.setMinNote(40.0));
            assertTrue(FrequencyRange.setMaxNote(100.0));
            assertEquals(Pitch.midiToHertz(38.0), FrequencyRange.getLowHz(), 1e-9);
            assertEquals(Pitch.midiToHertz(102.0), FrequencyRange.getHighHz(), 1e-9);
        } finally {
            FrequencyRange.setReferenceHz(440.0);
            FrequencyRange.setMinNote(55.0);
            FrequencyRange.setMaxNote(91.0);
        }
    }

    @Test
    public void noteListsAndRingBufferWrap() {
        // Levels: 0 tonic, 1 fifth, 2 third, 3 other scale notes (named), 4 chromatic (no name).
        ArrayList<Note> inC = Note.listNotes(new NoteList("C"), 59, 72);
        assertNotes(inC, new int[]{3, 0, 4, 3, 4, 2, 3, 4, 1, 4, 3, 4, 3, 0},
                "B", "C", null, "D", null, "E", "F", null, "G", null, "A", null, "B", "C");
        assertEquals(261.6255653, inC.get(1).frequency, 1e-6);
        // The same range in G is not served from the cached C list.
        assertNotes(Note.listNotes(new NoteList("G"), 59, 72), new int[]{2, 3, 4, 1, 4, 3, 4, 3, 0, 4, 3, 4, 2, 3},
                "B", "C", null, "D", null, "E", null, "F#", "G", null, "A", null, "B", "C");

        ArraySeries audio = new ArraySeries();
        audio.setGrid(1.0 / 44100, 0);
        SeriesView ring = new SeriesView(audio, null);
        ring.ensureCapacity(4);
        for (int i = 0; i < 6; i++)
            ring.put(i, 10 + i);
        assertEquals("overwritten", -1.0, ring.valueAt(1), 0.0);
        assertEquals(13.0, ring.valueAt(3), 0.0);
        double[] y = new double[8];
        assertEquals(4, ring.read(y, 0, 8));
        assertArrayEquals(new double[]{12, 13, 14, 15, 0, 0, 0, 0}, y, 0.0);
        // A jump ahead zeroes the skipped slots, so older values do not show through.
        ring.put(9, 19);
        assertEquals(0.0, ring.valueAt(6), 0.0);
        assertEquals(0.0, ring.valueAt(8), 0.0);
        assertEquals(19.0, ring.valueAt(9), 0.0);
        assertEquals(-1.0, ring.valueAt(5), 0.0);
    }

    @Test
    public void peakSeriesFollowsTheRangeAndEachSpectrum() {
        PeakSeries peaks = PeakSeries.getOrCreate(null);
        try {
            // The same count of points over a shifted range starts at the new lowest note.
            assertTrue(FrequencyRange.setMaxNote(93.0));
            assertTrue(FrequencyRange.setMinNote(57.0));
            PeakSeries shifted = PeakSeries.getOrCreate(peaks);
            assertEquals(peaks.size(), shifted.size());
            assertEquals(57.0 - FrequencyRange.getMargin(), shifted.getStartPosition(), 1e-9);
        } finally {
            FrequencyRange.setMinNote(55.0);
            FrequencyRange.setMaxNote(91.0);
        }

        // A quieter spectrum after a louder one reports its own peak.
        SpectrumAnalyzer analyzer = SpectrumAnalyzer.obtain(512, null);
        analyzer.analyze(harmonics(220.0, 10.0));
        peaks.sample(analyzer);
        assertEquals(220.0, peaks.getPeakPosition(), 220.0 * 0.03);
        analyzer.analyze(harmonics(330.0, 1.0));
        peaks.sample(analyzer);
        assertEquals(330.0, peaks.getPeakPosition(), 330.0 * 0.03);
    }

    /** A spectrum every 10 Hz with narrow peaks of the given height at each harmonic of f. */
    private static ArraySeries harmonics(double f, double height) {
        ArraySeries spectrum = new ArraySeries();
        spectrum.setGrid(10.0, 0.0);
        double[] values = spectrum.allocate(512);
        for (int i = 0; i < values.length; i++) {
            double x = i * 10.0 / f;
            double d = (x - Math.rint(x)) * f / 10.0;
            values[i] = x < 0.5 ? 0.0 : height * Math.exp(-d * d);
        }
        return spectrum;
    }

    private static void assertNotes(ArrayList<Note> notes, int[] levels, String... names) {
        assertEquals(levels.length, notes.size());
        for (int i = 0; i < levels.length; i++) {
            assertEquals("level " + i, levels[i], notes.get(i).level);
            assertEquals("name " + i, names[i], notes.get(i).name);
        }
    }
}
