package com.nordelia.analysis;

/* The notes of a key, each pitch class with a prominence level:
   0 tonic, 1 fifth, 2 third, 3 other notes of the major scale, 4 chromatic.
 */

public class NoteList {
    private static final String[] NAMES = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
    /** Levels of the twelve pitch classes counted up from the tonic. */
    private static final int[] MAJOR_LEVELS = {0, 4, 3, 4, 2, 3, 4, 1, 4, 3, 4, 3};
    private static final int LOWEST_LEVEL = 4;

    private String key;
    private int tonic;

    public NoteList(String key) {
        this.key = key;
        this.tonic = indexOf(key);
    }

    private static int indexOf(String name) {
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(name)) return i;
        }
        throw new IllegalArgumentException("Unknown key " + name);
    }

    public String getKey() {
        return key;
    }

    /** The least prominent level listed. */
    public int getLowestLevel() {
        return LOWEST_LEVEL;
    }

    /** Levels of the notes of one octave, starting at the tonic. */
    public int[] getLevels() {
        return MAJOR_LEVELS;
    }

    /** The note number of the tonic at or below the given note. */
    public int getOctaveStart(int note) {
        return note - Math.floorMod(note - tonic, 12);
    }

    /** Name of the note k semitones above the tonic. */
    public String getNoteName(int k) {
        return noteName(k, tonic);
    }

    public double noteToHertz(int note) {
        return Pitch.midiToHertz(note);
    }

    /** Signed distance in semitones from a note number to the nearest note. */
    public double scaleOf(double note) {
        return note - Math.rint(note);
    }

    /** Name of the note number nn shifted by offset semitones. */
    public static String noteName(int nn, int offset) {
        return NAMES[Math.floorMod(nn + offset, 12)];
    }
}
