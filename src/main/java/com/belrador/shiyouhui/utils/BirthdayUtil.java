package com.belrador.shiyouhui.utils;

import java.util.Calendar;

/**
 * The choices of the birthday spinners: years from 1940 to this year, months "01" to "12", and the
 * days of each month, days1 for a common year and days2 for a leap year (February 29 days).
 */
public class BirthdayUtil {

	private static final int FIRST_YEAR = 1940;

	private static final int[] DAYS_IN_MONTH = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

	private static BirthdayUtil instance;

	public String[] years;

	public String[] months;

	public String[][] days1;

	public String[][] days2;

	private BirthdayUtil() {
		int thisYear = Calendar.getInstance().get(Calendar.YEAR);
		years = new String[thisYear - FIRST_YEAR + 1];
		for (int i = 0; i < years.length; i++) {
			years[i] = String.valueOf(FIRST_YEAR + i);
		}
		months = new String[12];
		days1 = new String[12][];
		days2 = new String[12][];
		for (int m = 0; m < 12; m++) {
			months[m] = twoDigits(m + 1);
			days1[m] = days(DAYS_IN_MONTH[m]);
			days2[m] = days(m == 1 ? 29 : DAYS_IN_MONTH[m]);
		}
	}

	public static BirthdayUtil getInstance() {
		if (instance == null) {
			instance = new BirthdayUtil();
		}
		return instance;
	}

	private static String[] days(int count) {
		String[] days = new String[count];
		for (int d = 0; d < count; d++) {
			days[d] = twoDigits(d + 1);
		}
		return days;
	}

	private static String twoDigits(int value) {
		return value < 10 ? "0" + value : String.valueOf(value);
	}
}
