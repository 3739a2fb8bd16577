package com.nordelia.analysis;

import java.util.ArrayList;

/* A note with its frequency, prominence level and optional name. */

public class Note {
    // Frequency in Hz, prominence level, and name or null.
    public Note(double frequency, int level, String name) {
        this.frequency = frequency;
        this.level = level;
        this.name = name;
    }

    public double frequency;
    public int level;
    public String name;

    /**
     * Gets notes between passed note ids that are of a prominence level.
     */
    public static ArrayList<Note> listNotes(NoteList nl, int first, int last) {
        // A one-entry static cache keyed on range, lowest level and key; callers share the
        // returned list.
        if (sCacheNotes != null
                && first == sFirstNote && last == sLastNote
                && nl.getLowestLevel() == sLowestLevel
                && nl.getKey().equals(sKey)) {
            return sCacheNotes;
        }

        int lowLevel = nl.getLowestLevel();
        ArrayList<Note> notes = new ArrayList<>();
        int levels[] = nl.getLevels();
        int octaveStart = nl.getOctaveStart(first);
        // Walks whole octaves from first's octave start, filtering notes outside first..last.
        while (octaveStart <= last) {
            for (int k = 0; k < OCTAVE; ++k) {
                // Get general note style (for every octave of it)
                int notePos = octaveStart + k;
                int rank = levels[k];
                // Higher rank numbers are less prominent; ranks above lowLevel are skipped.
                if (notePos < first || notePos > last || rank > lowLevel) {
                    continue;
                }
                // Only the more prominent notes get a name
                double hertz = nl.noteToHertz(notePos);
                // Only ranks 0 to 3 are named.
                int subscriptLevel = 3;
                Note info = new Note(hertz, rank, rank <= subscriptLevel ? nl.getNoteName(k) : null);
                notes.add(info);
            }
            octaveStart += OCTAVE;
        }

        // Save defaults for the next query
        sFirstNote = first;
        sLastNote = last;
        sLowestLevel = lowLevel;
        sKey = nl.getKey();
        sCacheNotes = notes;

        return notes;
    }

    //////////////////////////

    private static final int OCTAVE = 12;
    private static int sFirstNote = 0;
    private static int sLastNote = 0;
    private static int sLowestLevel = 0;
    private static String sKey = null;
    private static ArrayList<Note> sCacheNotes = null;
}
