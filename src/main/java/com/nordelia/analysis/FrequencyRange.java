package com.nordelia.analysis;

/* Defines the range of interest for note detection. */

public class FrequencyRange {
	// Lowest level, in decibels
	protected static double floorDb = -20 * Math.log10(131072.0);

    public static double getFloorDb()
    {
        return floorDb;
    }
	/////////////////////////

	/**
	 * Returns the lowest note of the range of interest.
	 */
	public static double getMinNote() {
		return minNote;
	}

	/**
	 * Sets the lowest note of the piano range of interest.
	 */
	public static boolean setMinNote(double newValue) {
		// The minimum must stay below the maximum, so raising both means setting the maximum
		// first.
		if (newValue < 0.0 || newValue > 127.0 || newValue >= maxNote) {
			return false;
		}
		minNote = newValue;
		recalculate();

		return true;
	}

	public static double getMaxNote() {
		return maxNote;
	}

	/**
	 * Sets the highest note of the piano range of interest.
	 */
	public static boolean setMaxNote(double newValue) {
		if (newValue < 0.0 || newValue > 127.0 || newValue <= minNote) {
			return false;
		}
		maxNote = newValue;
		recalculate();
		return true;
	}

	/**
	 * Sets the base frequency used for conversions, typically interesting in the 400-450 range.
	 */
	public static boolean setReferenceHz(double newValue) {
		// Derived bounds change only when the reference was accepted.
		if (!Pitch.setReferenceHz(newValue)) {
			return false;
		}
		recalculate();
		return true;
	}

    /**
     * Returns the frequency of the lowest note, in Hertz
     */
    public static double getLowHz() {
        return lowHz;
    }

    /**
     * Returns the frequency of the highest note, in Hertz
     */
    public static double getHighHz() {
        return highHz;
    }

	public static double getMargin() {
		return margin;
	}

	//////////////////////////////

	private static void recalculate() {
		// The margin widens both ends; with defaults notes 53 and 93 give about 174.6 Hz and 1760
		// Hz.
		lowHz = Pitch.midiToHertz(minNote - margin);
		highHz = Pitch.midiToHertz(maxNote + margin);
	}

	private static double minNote = 55.0;
	private static double maxNote = 91.0;


	/**
	 * These start values match recalculate for the defaults and must be kept in step with them.
	 */
	private static double lowHz = 174.614116;
	private static double highHz = 1760.0;

	/**
	 * A comfortable distance in notes from the lowest & highest notes of interest.
	 */
	private static double margin = 2.0;
}
