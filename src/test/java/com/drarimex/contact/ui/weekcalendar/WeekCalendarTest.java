package com.drarimex.contact.ui.weekcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.github.florent37.singledateandtimepicker.dialog.SingleDateAndTimeDialog;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Date;

/** The week row and the date/time picker stand-in the request screen uses. */
@RunWith(RobolectricTestRunner.class)
public class WeekCalendarTest {

    @Test
    public void tappingADayReportsItAndArrowsChangeTheWeek() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        WeekCalendar calendar = new WeekCalendar(activity);
        activity.setContentView(calendar);
        final DateTime[] clicked = new DateTime[1];
        calendar.setOnDateClickListener(dateTime -> clicked[0] = dateTime);
        calendar.setSelectedDate(new DateTime(2030, 5, 8, 15, 0)); // a Wednesday

        TextView friday = (TextView) calendar.getChildAt(1 + 4);
        assertTrue(friday.getText().toString().endsWith("\n10"));
        friday.performClick();
        assertEquals("2030-05-10", clicked[0].toLocalDate().toString());
        assertTrue(friday.isSelected());

        calendar.getChildAt(8).performClick(); // next week
        ((TextView) calendar.getChildAt(1)).performClick();
        assertEquals("2030-05-13", clicked[0].toLocalDate().toString());
    }

    @Test
    public void timeDialogHandsTheChosenTimeToTheListener() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        final Date[] chosen = new Date[1];
        final SingleDateAndTimePicker[] shown = new SingleDateAndTimePicker[1];
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 10);
        start.set(Calendar.MINUTE, 40);

        new SingleDateAndTimeDialog.Builder(activity)
                .minutesStep(30)
                .displayDays(false)
                .bottomSheet()
                .curved()
                .defaultDate(start.getTime())
                .title("Select time")
                .displayListener(picker -> shown[0] = picker)
                .listener(date -> chosen[0] = date)
                .display();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker hours = (NumberPicker) shown[0].getChildAt(1);
        NumberPicker minutes = (NumberPicker) shown[0].getChildAt(2);
        assertEquals(10, hours.getValue());
        assertEquals(2, minutes.getMaxValue() + 1);
        assertEquals(1, minutes.getValue());
        hours.setValue(14);
        minutes.setValue(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(14, chosen[0].getHours());
        assertEquals(0, chosen[0].getMinutes());
    }
}
