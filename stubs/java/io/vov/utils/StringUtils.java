/*
 * Stand-in for io.vov.utils.StringUtils of Vitamio, which can't be had here.
 * generateTime does the real work: a duration in milliseconds as "mm:ss", or "HH:mm:ss" from one
 * hour on.
 */
package io.vov.utils;

import java.util.Locale;

public class StringUtils {

	public static String generateTime(long time) {
		long totalSeconds = time / 1000;
		long seconds = totalSeconds % 60;
		long minutes = (totalSeconds / 60) % 60;
		long hours = totalSeconds / 3600;
		if (hours > 0) {
			return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%02d:%02d", minutes, seconds);
	}
}
