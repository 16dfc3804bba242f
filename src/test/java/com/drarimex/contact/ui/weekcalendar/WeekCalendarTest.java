/*
 * Checks WeekCalendar's row of day views and its arrows. It selects a date, taps a day and reads
 * the date passed to the click listener. It then moves to the next week and taps its first day.
 * Child 0 and child 8 sit around seven day children that start on Monday. After selecting
 * Wednesday 8 May 2030, child 5 is Friday the 10th, and after the next-week arrow, child 1 is
 * Monday the 13th.
 */
package com.drarimex.contact.ui.weekcalendar;

import com.drarimex.contact.AppTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The week row the request screen uses. */
@RunWith(RobolectricTestRunner.class)
public class WeekCalendarTest extends AppTest {

    @Test
    public void tappingADayReportsItAndArrowsChangeTheWeek() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        WeekCalendar calendar = new WeekCalendar(activity, null);
        activity.setContentView(calendar);
        final DateTime[] clicked = new DateTime[1];
        calendar.setOnDateClickListener(dateTime -> clicked[0] = dateTime);
        calendar.setSelectedDate(new DateTime(2030, 5, 8, 15, 0)); // a Wednesday

        TextView friday = (TextView) calendar.getChildAt(1 + 4);
        // A day's text ends with a line break and its day of month, so Friday reads "…\n10".
        assertTrue(friday.getText().toString().endsWith("\n10"));
        friday.performClick();
        assertEquals("2030-05-10", clicked[0].toLocalDate().toString());
        // The tapped day also becomes the selected view, not just the date reported to the
        // listener.
        assertTrue(friday.isSelected());

        calendar.getChildAt(8).performClick(); // next week
        ((TextView) calendar.getChildAt(1)).performClick();
        assertEquals("2030-05-13", clicked[0].toLocalDate().toString());
    }
}
