/*
 * Stand-in for the picker view of the date/time picker library
 * com.github.florent37:singledateandtimepicker, which no package registry reachable here serves.
 * Written from what the app's callers use: wheels for the day (optional), the hour and the minute
 * (in steps), built from the platform NumberPicker, and the chosen Date.
 */
package com.github.florent37.singledateandtimepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The wheels here are three platform NumberPicker views in a row, where the library draws its own
 * wheel views.
 */
public class SingleDateAndTimePicker extends LinearLayout {

    private static final int DAYS_SHOWN = 31;

    private final NumberPicker dayPicker;
    private final NumberPicker hourPicker;
    private final NumberPicker minutePicker;
    private Calendar firstDay;
    private int stepMinutes = 1;
    private Date defaultDate = new Date();

    public SingleDateAndTimePicker(Context context) {
        this(context, null);
    }

    public SingleDateAndTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        dayPicker = new NumberPicker(context);
        hourPicker = new NumberPicker(context);
        minutePicker = new NumberPicker(context);
        addView(dayPicker);
        addView(hourPicker);
        addView(minutePicker);

        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        hourPicker.setFormatter(value -> String.format(Locale.getDefault(), "%02d", value));
        setDefaultDate(defaultDate);
    }

    public void setDisplayDays(boolean displayDays) {
        dayPicker.setVisibility(displayDays ? VISIBLE : GONE);
    }

    public void setStepMinutes(int stepMinutes) {
        this.stepMinutes = Math.max(1, Math.min(60, stepMinutes));
        setDefaultDate(defaultDate);
    }

    /**
     * A curved picker's wheels run round: past the last value comes the first again.
     */
    public void setCurved(boolean curved) {
        // Curved here only lets the hour and minute wheels wrap, and the day wheel never wraps; in
        // the library, curved changes how the wheels are drawn, and wrapping is set by setCyclic.
        dayPicker.setWrapSelectorWheel(false);
        hourPicker.setWrapSelectorWheel(curved);
        minutePicker.setWrapSelectorWheel(curved);
    }

    public void setDefaultDate(Date date) {
        defaultDate = date;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // The day wheel starts today, or on the default day when that is earlier.
        firstDay = Calendar.getInstance();
        if (calendar.before(firstDay))
            firstDay.setTime(date);
        clearTime(firstDay);
        String[] days = new String[DAYS_SHOWN];
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEE d MMM", Locale.getDefault());
        Calendar day = (Calendar) firstDay.clone();
        for (int i = 0; i < DAYS_SHOWN; i++) {
            days[i] = dayFormat.format(day.getTime());
            day.add(Calendar.DATE, 1);
        }
        dayPicker.setDisplayedValues(null);
        dayPicker.setMinValue(0);
        dayPicker.setMaxValue(DAYS_SHOWN - 1);
        dayPicker.setDisplayedValues(days);
        Calendar dateDay = (Calendar) calendar.clone();
        clearTime(dateDay);
        long dayIndex = Math.round((dateDay.getTimeInMillis() - firstDay.getTimeInMillis()) / 86400000d);
        dayPicker.setValue((int) Math.min(DAYS_SHOWN - 1, dayIndex));

        int steps = (60 + stepMinutes - 1) / stepMinutes;
        String[] minutes = new String[steps];
        for (int i = 0; i < steps; i++)
            minutes[i] = String.format(Locale.getDefault(), "%02d", i * stepMinutes);
        minutePicker.setDisplayedValues(null);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(steps - 1);
        minutePicker.setDisplayedValues(minutes);

        hourPicker.setValue(calendar.get(Calendar.HOUR_OF_DAY));
        minutePicker.setValue(calendar.get(Calendar.MINUTE) / stepMinutes);
    }

    /**
     * The date shown by the wheels: the default date's day unless the day wheel is shown, with the
     * chosen hour and minute and no seconds.
     */
    public Date getDate() {
        Calendar calendar = Calendar.getInstance();
        if (dayPicker.getVisibility() == VISIBLE) {
            calendar.setTime(firstDay.getTime());
            calendar.add(Calendar.DATE, dayPicker.getValue());
        } else {
            calendar.setTime(defaultDate);
        }
        calendar.set(Calendar.HOUR_OF_DAY, hourPicker.getValue());
        calendar.set(Calendar.MINUTE, minutePicker.getValue() * stepMinutes);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private static void clearTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
