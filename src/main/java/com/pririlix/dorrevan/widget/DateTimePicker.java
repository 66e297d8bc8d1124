/*
 * A date and time picker combined in one view, with a ViewSwitcher that shows either a DatePicker
 * page or a TimePicker page and two buttons to flip between them. A Calendar holds the current
 * selection: the constructor sets it to now, the change listeners and the public setters keep it
 * in step with the pickers, and getCalendarField reads it back. The constructor attaches the shell
 * layout to this view, then inflates the two picker pages detached and adds them to the switcher
 * with the date page first, so showNext leads to the time page and showPrevious returns to the
 * date page.
 */
package com.pririlix.dorrevan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TimePicker;
import android.widget.ViewSwitcher;

import com.pririlix.dorrevan.R;

import java.util.Calendar;

public class DateTimePicker extends RelativeLayout implements
		View.OnClickListener,
		DatePicker.OnDateChangedListener,
		TimePicker.OnTimeChangedListener {
	
	private DatePicker datePicker;
	private TimePicker timePicker;

	/**
	 * Calendar.set with five arguments leaves seconds and milliseconds alone, so these keep the
	 * values from the constructor's Calendar.getInstance call.
	 */
	private Calendar calendar;
	
	private ViewSwitcher viewSwitcher;

	public DateTimePicker(Context context) {
		this(context, null);
	}
	
	public DateTimePicker(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public DateTimePicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		String inflater = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li = (LayoutInflater) context.getSystemService(inflater);
		LinearLayout datePickerLayout;
		
		// Attaching to this view is what lets the findViewById calls below find the switcher and
		// both buttons, so this inflate has to run before them.
		li.inflate(R.layout.datetimepicker, this, true);
		
		// These pages are inflated without a parent so they can be handed to the switcher
		// afterwards.
		datePickerLayout = (LinearLayout) li.inflate(R.layout.datepicker, null);
		LinearLayout timePickerLayout = (LinearLayout) li.inflate(R.layout.timepicker, null);

		calendar = Calendar.getInstance();
		viewSwitcher = (ViewSwitcher) findViewById(R.id.DateTimePickerVS);
		
		datePicker = (DatePicker) datePickerLayout.findViewById(R.id.DatePicker);
		// init seeds the picker with the calendar's date and registers this view, so user edits
		// reach onDateChanged.
		datePicker.init(
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH),
				this);
		
		timePicker = (TimePicker) timePickerLayout.findViewById(R.id.TimePicker);
		timePicker.setOnTimeChangedListener(this);
		
		// Both buttons share onClick, which tells them apart by view id.
		Button toDateBtn = (Button) findViewById(R.id.SwitchToTime);
		toDateBtn.setOnClickListener(this);
		toDateBtn = (Button) findViewById(R.id.SwitchToDate);
		toDateBtn.setOnClickListener(this);
		
		// The order of addView sets the child index: date is 0 and is shown first, time is 1.
		viewSwitcher.addView(datePickerLayout);
		viewSwitcher.addView(timePickerLayout);
	}
	
	/**
	 * month is zero-based, as in Calendar and DatePicker, so January is 0; the stored hour and
	 * minute are kept.
	 */
	public final void setDate(int year, int month, int day) {
		datePicker.updateDate(year, month, day);
		calendar.set(
				year, 
				month, 
				day,
				calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE));
	}
	
	/**
	 * hour is 0 to 23 even when the picker shows a 12-hour clock, and the stored date is kept.
	 */
	public final void setHourMinute(int hour, int minute) {
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);
		
		calendar.set(
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH),
				hour,
				minute);
	}
	
	public final void set24HourView(boolean is24HourView) {
		timePicker.setIs24HourView(is24HourView);
	}
	
	public final void applyPickerValues() {
		// Clearing focus commits a value still being typed into a picker field before the getters
		// read it.
		datePicker.clearFocus();
		timePicker.clearFocus();
		
		calendar.set(
				datePicker.getYear(),
				datePicker.getMonth(),
				datePicker.getDayOfMonth(),
				timePicker.getCurrentHour(),
				timePicker.getCurrentMinute()
				);
	}
	
	/**
	 * field is a Calendar constant; for example, Calendar.MONTH returns 0 to 11.
	 */
	public final int getCalendarField(int field) {
		return calendar.get(field);
	}

	/**
	 * The two setters already write the current time into calendar, and the final set then writes
	 * the same five values again.
	 */
	private void resetToNow() {
		Calendar c = Calendar.getInstance();
		
		setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		setHourMinute(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
		
		calendar.set(
				c.get(Calendar.YEAR),
				c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.HOUR_OF_DAY),
				c.get(Calendar.MINUTE)
				);
	}

	private long getTimeInMillis() {
		return calendar.getTimeInMillis();
	}
	
	private boolean is24HourView(){
		return timePicker.is24HourView();
	}
	
	@Override
	public void onClick(View v) {
		
		switch(v.getId()) {
		case R.id.SwitchToDate:
			// Only the button for the hidden page stays enabled, and with two children
			// showPrevious and showNext toggle between the pages.
			v.setEnabled(false);
			findViewById(R.id.SwitchToTime).setEnabled(true);
			viewSwitcher.showPrevious();
			break;
		case R.id.SwitchToTime:
			v.setEnabled(false);
			findViewById(R.id.SwitchToDate).setEnabled(true);
			viewSwitcher.showNext();
			break;
		}
		
	}

	@Override
	public void onDateChanged(DatePicker v, int year, int monthOfYear, int dayOfMonth) {
		// A date change keeps the stored hour and minute.
		calendar.set(
				year,
				monthOfYear,
				dayOfMonth,
				calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE)
				);
	}

	@Override
	public void onTimeChanged(TimePicker v, int hour, int minute) {
		// A time change keeps the stored year, month and day.
		calendar.set(
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH),
				hour,
				minute
				);
	}
}
