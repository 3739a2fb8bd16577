package com.nordelia.analysis;

/* Conversion and display of frequencies in an audible range.
   Uses MIDI note numbers [0, 127].
   The conversion between Hz and numbers depends on a reference frequency for the note A, default 440 Hz.
*/


public class Pitch {
    private static double referenceHz = 440.0;
    private static final double SEMITONE_LOG = Math.log(2.0) / 12.0;

    /**
     * Converts from frequency to note number in the scale [0, 128).
     */
    public static double toMidi(double frequency) {
        // Values up to 1.0 are taken as periods
        if (frequency <= 0.0) {
            // Zero and negative inputs map to -1, below every MIDI note.
            return -1.0;  // value should be clamped by the caller
        } else if (frequency <= 1.0) {
            // Values in (0, 1] are treated as periods in seconds, e.g. 0.01 means 100 Hz.
            return hertzToMidi(1.0 / frequency);
        }
        return hertzToMidi(frequency);
    }

    /**
     * Returns the base reference frequency used for conversions.
     */
    public static double getReferenceHz() {
        return referenceHz;
    }

    /**
     * Sets the base reference Hz, typically interesting in the 400-450 range.
     */
    public static boolean setReferenceHz(double newValue) {
        // Accepts 400 to 800 Hz inclusive and leaves the reference unchanged otherwise.
        if (newValue < 400.0 || newValue > 800.0) {
            return false;
        }
        referenceHz = newValue;
        return true;
    }

    /**
     * Converts Hz to general note position.
     */
    private static double hertzToMidi(double frequency) {
        // equal temperament, scale is an octave, 12 notes.
        return MIDI_NOTE_A_440 + Math.log(frequency / referenceHz) / SEMITONE_LOG;
    }

    /**
     * Returns the frequency at the given note number.
     */
    public static double midiToHertz(double MIDINumber) {
        // The inverse of hertzToMidi; note 69 returns referenceHz.
        return referenceHz * Math.exp(SEMITONE_LOG * (MIDINumber - MIDI_NOTE_A_440));
    }

    /**
     * Gets the name of the note.
     */
    public static String noteName(int nn) {
        return NoteList.noteName(nn, 0);
    }

    /**
     * Returns true for the five sharp notes within an octave (notes C=0 to B=11).
     */
    public static boolean isSharp(int note) {
        // For a negative note the remainder is negative and never matches.
        int pitchClass = note % OCTAVE;
        return pitchClass == 1 || pitchClass == 3 || pitchClass == 6 || pitchClass == 8 || pitchClass == 10 ;
    }

    //////////////////////

    /**
     * A linear note position in a log scale has these many notes to each octave.
     */
    private static final int OCTAVE = 12;
    /**
     * MIDI note number of the reference note A.
     */
    private static final double MIDI_NOTE_A_440 = 9 + OCTAVE * 5; //69
}
