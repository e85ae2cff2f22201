/*
 * Builds a dialog holding a date picker and a 24-hour time picker, preset from a date-time string,
 * that writes the chosen moment back into a TextView when confirmed. The constructor picks the
 * format from the string's length and parses it into the shared calendar. dateTimePicKDialog reads
 * that calendar to preset the pickers, and the confirm handler overwrites it before formatting
 * with the same pattern.
 */
package com.belrador.shiyouhui.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A dialog with a date and a time picker that writes the chosen time into a TextView. It starts
 * at initDateTime and writes in the same form: "yyyy-MM-dd HH:mm:ss" (seconds 00) when initDateTime
 * has seconds, "yyyy-MM-dd HH:mm" when it has none.
 */
public class DateTimePickDialogUtil {

	private Activity activity;

	private String pattern;

	private Calendar calendar = Calendar.getInstance();

	public DateTimePickDialogUtil(Activity activity, String initDateTime) {
		this.activity = activity;
		// "yyyy-MM-dd HH:mm" text is 16 characters, so any longer string is read as having
		// seconds; the chosen pattern is also used for the output.
		pattern = initDateTime != null && initDateTime.length() > 16 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm";
		if (initDateTime != null) {
			try {
				calendar.setTime(new SimpleDateFormat(pattern, Locale.CHINA).parse(initDateTime));
			} catch (ParseException e) {
				// A null or unreadable string leaves the calendar at the current time, so the
				// pickers open at now.
				e.printStackTrace();
			}
		}
	}

	public AlertDialog dateTimePicKDialog(final TextView inputDate) {
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		final DatePicker datePicker = new DatePicker(activity);
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), null);
		final TimePicker timePicker = new TimePicker(activity);
		// In 24-hour view HOUR_OF_DAY (0 to 23) maps straight onto the picker's hour.
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		layout.addView(datePicker);
		layout.addView(timePicker);

		// show() has already been called, so the returned dialog is visible; the cancel button
		// only dismisses it.
		return new AlertDialog.Builder(activity).setTitle("请选择时间").setView(layout)
				.setPositiveButton("设置", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The pickers have no seconds field, so seconds are set to 0; the month
						// stays 0-based on both sides.
						calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
								timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
						inputDate.setText(new SimpleDateFormat(pattern, Locale.CHINA).format(calendar.getTime()));
					}
				}).setNegativeButton("取消", null).show();
	}
}
