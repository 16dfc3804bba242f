/*
 * Horizontal calendar row of nine children: a back arrow, seven equal-weight day cells for Monday
 * to Sunday, and a forward arrow. A tap on a cell posts a DateClickEvent on the shared Otto bus;
 * every attached WeekCalendar receives it, and only the one named as source updates its selection
 * and calls its listener. firstDayOfWeek is the week on show and selectedDate the chosen day; the
 * arrows move the first without touching the second.
 */
package com.drarimex.contact.ui.weekcalendar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarimex.contact.ui.weekcalendar.eventbus.BusProvider;
import com.drarimex.contact.ui.weekcalendar.listener.OnDateClickListener;
import com.squareup.otto.Subscribe;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * One week, Monday to Sunday, in a row between a previous-week and a next-week arrow. A tap on a
 * day selects it and goes through the bus to the date click listener.
 */
public class WeekCalendar extends LinearLayout {

    /**
     * Posted on the bus when a day of a calendar is tapped.
     */
    public static class DateClickEvent {
        public final WeekCalendar source;
        public final DateTime dateTime;

        public DateClickEvent(WeekCalendar source, DateTime dateTime) {
            this.source = source;
            this.dateTime = dateTime;
        }
    }

    private static final int SELECTED_BACKGROUND = Color.parseColor("#1E88E5");
    private static final DateTimeFormatter DAY_NAME = DateTimeFormat.forPattern("EEE");

    /**
     * Index 0 to 6 is Monday to Sunday, matching the offset each click adds to firstDayOfWeek.
     */
    private final TextView[] dayViews = new TextView[7];
    private DateTime firstDayOfWeek;
    private DateTime selectedDate;
    private OnDateClickListener onDateClickListener;

    public WeekCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        addView(createArrow("\u2039", false));
        for (int i = 0; i < 7; i++) {
            final int index = i;
            TextView day = new TextView(context);
            day.setGravity(Gravity.CENTER);
            day.setPadding(0, 12, 0, 12);
            day.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The day is worked out at click time from the current firstDayOfWeek, so
                    // after paging with the arrows a tap still picks the day shown in that cell.
                    BusProvider.getInstance().post(new DateClickEvent(WeekCalendar.this, firstDayOfWeek.plusDays(index)));
                }
            });
            dayViews[i] = day;
            addView(day, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        addView(createArrow("\u203A", true));

        // Called last because showWeek writes into all seven day views, which exist only after the
        // loop.
        setSelectedDate(new DateTime());
    }

    private TextView createArrow(String text, final boolean forward) {
        TextView arrow = new TextView(getContext());
        arrow.setText(text);
        arrow.setTextSize(24);
        arrow.setPadding(16, 0, 16, 0);
        arrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showWeek(firstDayOfWeek.plusWeeks(forward ? 1 : -1));
            }
        });
        return arrow;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration follows attachment to the window, so each register has a matching
        // unregister; Otto rejects an unbalanced unregister.
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        BusProvider.getInstance().unregister(this);
        super.onDetachedFromWindow();
    }

    @Subscribe
    public void onDateClick(DateClickEvent event) {
        // Every registered calendar gets every event, so without this check two calendars on one
        // screen would react to each other's taps.
        if (event.source != this)
            return;
        setSelectedDate(event.dateTime);
        // The listener gets the normalized selectedDate, the start of the day in the device zone,
        // not the event's raw time.
        if (onDateClickListener != null)
            onDateClickListener.onDateClick(selectedDate);
    }

    public void setOnDateClickListener(OnDateClickListener listener) {
        onDateClickListener = listener;
    }

    /**
     * Selects the day of the given time, in the device zone, and shows its week.
     */
    public void setSelectedDate(DateTime dateTime) {
        // Converting to the device zone before taking the start of day picks the local calendar
        // day; Joda's withTimeAtStartOfDay takes the first valid instant when midnight falls in a
        // daylight-saving gap.
        selectedDate = dateTime.toDateTime(DateTimeZone.getDefault()).withTimeAtStartOfDay();
        // withDayOfWeek stays in the same Monday-based week, so a Sunday maps to the Monday six
        // days earlier.
        showWeek(selectedDate.withDayOfWeek(DateTimeConstants.MONDAY));
    }

    private void showWeek(DateTime monday) {
        firstDayOfWeek = monday.withTimeAtStartOfDay();
        for (int i = 0; i < 7; i++) {
            DateTime day = firstDayOfWeek.plusDays(i);
            // Compared as LocalDate, so only the day matters; after paging to another week no cell
            // matches and none is highlighted.
            boolean selected = day.toLocalDate().equals(selectedDate.toLocalDate());
            dayViews[i].setText(DAY_NAME.print(day) + "\n" + day.getDayOfMonth());
            dayViews[i].setBackgroundColor(selected ? SELECTED_BACKGROUND : Color.TRANSPARENT);
            dayViews[i].setTextColor(selected ? Color.WHITE : Color.BLACK);
            dayViews[i].setSelected(selected);
        }
    }
}
