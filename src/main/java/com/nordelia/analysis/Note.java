package com.nordelia.analysis;

import java.util.ArrayList;

/* A note with its frequency, prominence level and optional name. */

public class Note {
    // Frequency in Hz, prominence level, and name or null.
    public Note(double Hz, int rank, String string) {
        frequency = Hz;
        level = rank;
        name = string;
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
        ArrayList<Note> tags = new ArrayList<>();
        int list[] = nl.getLevels();
        int list$ = nl.getOctaveStart(first);
        // Walks whole octaves from first's octave start, filtering notes outside first..last.
        while (list$ <= last) {
            for (int k = 0; k < OCTAVE; ++k) {
                // Get general note style (for every octave of it)
                int notePos = list$ + k;
                int rank = list[k];
                // Higher rank numbers are less prominent; ranks above lowLevel are skipped.
                if (notePos < first || notePos > last || rank > lowLevel) {
                    continue;
                }
                // Only the more prominent notes get a name
                double temp = nl.noteToHertz(notePos);
                int listLevel = rank;
                // Only ranks 0 to 3 are named.
                int subscriptLevel = 3;
                Note info = new Note(temp, listLevel, listLevel <= subscriptLevel ? nl.getNoteName(k) : null);
                tags.add(info);
            }
            list$ += OCTAVE;
        }

        // Save defaults for the next query
        sFirstNote = first;
        sLastNote = last;
        sLowestLevel = lowLevel;
        sKey = nl.getKey();
        sCacheNotes = tags;

        return tags;
    }

    //////////////////////////

    private static final int OCTAVE = 12;
    private static int sFirstNote = 0;
    private static int sLastNote = 0;
    private static int sLowestLevel = 0;
    private static String sKey = null;
    private static ArrayList<Note> sCacheNotes = null;
}
