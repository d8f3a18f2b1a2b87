package com.ralvavex.j2me.library;

import unnamed.LocaleStrings;

/**
 * Utility class to convert a duration into a human-readable text.
 * <p>Those human-readable units are translated in the language of the user's choice.</p>
 */
public final class DurationFormatter {

	/**
	 * Duration is in seconds. Seconds are rounded to a step that grows with the duration, e.g. 100
	 * gives step 15: 40 s rounds to 45, giving "1 <minutes> 45".
	 */
	public static String format(int duration) {
		String kindOfDuration;

		// 1. Split the duration in units of 60
		int minutes = duration / 60;
		int seconds = duration - (minutes * 60);

		// 2. For large values, compute the biggest unit
		int hours = 0;
		if (minutes > 72) {
			hours = minutes / 60;
		}

		// 3. Determine loss of precision for seconds
		int sec_aprox = 1;

		if (duration > 300) {
			sec_aprox = 60;
		} else if (duration > 120) {
			sec_aprox = 30;
		} else if (duration > 60) {
			sec_aprox = 15;
		} else if (duration > 40) {
			sec_aprox = 10;
		} else if (duration > 14) {
			sec_aprox = 5;
		} else if (duration > 8) {
			sec_aprox = 2;
		}

		// 4. Compute rounding of seconds
		int seconds_modulo = seconds % sec_aprox;
		// Half the step, rounded up: a step of 15 gives 8, so a remainder of 8 or more rounds up.
		boolean round_update = seconds_modulo >= ((sec_aprox + 1) >> 1) ? true
				: false;

		if (round_update) {
			seconds = seconds + sec_aprox - seconds_modulo;
		} else {
			seconds = seconds - seconds_modulo;
		}

		// Rounding up can reach 60 and is carried into minutes, e.g. 298 s becomes 4 min 60 s,
		// then 5 min.
		if (seconds >= 60) {
			seconds = 0;
			minutes++;
		}

		// 5. Compose final string
		if (hours > 0) {
			// hours
			kindOfDuration = new StringBuffer().append(hours).append(" ").append(
					LocaleStrings.getString(152)).toString();

		} else if (minutes >= 5) {
			// minutes
			kindOfDuration = new StringBuffer().append(minutes).append(" ").append(
					LocaleStrings.getString(153)).toString();
		} else if (minutes >= 1) {
			// minutes and sec
			kindOfDuration = new StringBuffer().append(minutes).append(" ").append(
					LocaleStrings.getString(155)).toString();
			// Zero seconds are left out after the minutes.
			if (seconds > 0) {
				kindOfDuration = new StringBuffer().append(kindOfDuration)
						.append(" ").append(seconds).toString();
			}
		} else {
			// seconds
			kindOfDuration = new StringBuffer().append(seconds).append(" ").append(
					LocaleStrings.getString(154)).toString();
		}

		return kindOfDuration;
	}
  
}
