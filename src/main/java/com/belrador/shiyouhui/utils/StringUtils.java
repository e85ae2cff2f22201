package com.belrador.shiyouhui.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Date strings as the backend and the pickers write them ("yyyy-MM-dd HH:mm:ss", also with "T"
 * between date and time or without seconds), durations, and input checks.
 */
public class StringUtils {

	private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

	private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");

	private static final Pattern EMAIL = Pattern
			.compile("^[\\w.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

	private static final Pattern ID_18 = Pattern.compile("^\\d{17}[\\dXx]$");

	private static final Pattern ID_15 = Pattern.compile("^\\d{15}$");

	public static boolean isEmpty(String input) {
		return input == null || input.trim().length() == 0;
	}

	/**
	 * The current time as "yyyy-MM-dd HH:mm:ss".
	 */
	public static String getCurTimeStr() {
		return new SimpleDateFormat(DATE_TIME, Locale.CHINA).format(new Date());
	}

	/**
	 * Tomorrow's date as "yyyy-MM-dd".
	 */
	public static String getTomorowData() {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(calendar.getTime());
	}

	/**
	 * The default deadline of a preparation: now plus the given days, as "yyyy-MM-dd HH:mm:ss".
	 */
	public static String getPreDefaultEndTimeStr(int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return new SimpleDateFormat(DATE_TIME, Locale.CHINA).format(calendar.getTime());
	}

	/**
	 * Milliseconds from start to end: negative when end lies before start. A time that cannot be
	 * read gives -1, so it fails the callers' "not before" checks.
	 */
	public static long calDateDifferent(String start, String end) {
		Date startDate = parse(start);
		Date endDate = parse(end);
		if (startDate == null || endDate == null) {
			return -1;
		}
		return endDate.getTime() - startDate.getTime();
	}

	/**
	 * The time in milliseconds, 0 when it cannot be read.
	 */
	public static long getTimeLong(String time) {
		Date date = parse(time);
		return date == null ? 0 : date.getTime();
	}

	/**
	 * A play position or length in milliseconds as "mm:ss", or "HH:mm:ss" from one hour on.
	 */
	public static String generateTime(long time) {
		long totalSeconds = time / 1000;
		long seconds = totalSeconds % 60;
		long minutes = (totalSeconds / 60) % 60;
		long hours = totalSeconds / 3600;
		if (hours > 0) {
			return String.format(Locale.CHINA, "%02d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.CHINA, "%02d:%02d", minutes, seconds);
	}

	/** True when the text reads as a number (empty text and a lone "." do not). */
	public static boolean isNumber(String text) {
		try {
			Double.valueOf(text);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static boolean isPhone(String phone) {
		return phone != null && PHONE.matcher(phone).matches();
	}

	public static boolean isEmail(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}

	/**
	 * A resident identity card number: 15 digits, or 18 characters whose last one is the check
	 * digit (ISO 7064 MOD 11-2, "X" for 10).
	 */
	public static boolean isIDNo(String no) {
		if (no == null) {
			return false;
		}
		if (ID_15.matcher(no).matches()) {
			return true;
		}
		if (!ID_18.matcher(no).matches()) {
			return false;
		}
		int[] weights = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
		String checks = "10X98765432";
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (no.charAt(i) - '0') * weights[i];
		}
		return checks.charAt(sum % 11) == Character.toUpperCase(no.charAt(17));
	}

	/**
	 * A bank card number whose last digit is its Luhn check digit.
	 */
	public static boolean checkBankCard(String card) {
		if (card == null || !card.matches("\\d+")) {
			return false;
		}
		int sum = 0;
		boolean twice = false;
		for (int i = card.length() - 1; i >= 0; i--) {
			int digit = card.charAt(i) - '0';
			if (twice) {
				digit *= 2;
				if (digit > 9) {
					digit -= 9;
				}
			}
			sum += digit;
			twice = !twice;
		}
		return sum % 10 == 0;
	}

	private static Date parse(String time) {
		if (time == null) {
			return null;
		}
		time = time.trim().replace("T", " ");
		String pattern;
		if (time.length() > 16) {
			pattern = DATE_TIME;
		} else if (time.length() > 10) {
			pattern = "yyyy-MM-dd HH:mm";
		} else {
			pattern = "yyyy-MM-dd";
		}
		try {
			return new SimpleDateFormat(pattern, Locale.CHINA).parse(time);
		} catch (ParseException e) {
			return null;
		}
	}
}
