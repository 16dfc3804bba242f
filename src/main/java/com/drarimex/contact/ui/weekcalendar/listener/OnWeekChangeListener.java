/*
 * Callback given the first day of the new week and whether the change moved forward.
 */
package com.drarimex.contact.ui.weekcalendar.listener;

import org.joda.time.DateTime;

/**
 * Week change listener.
 */
public interface OnWeekChangeListener {

    void onWeekChange(DateTime firstDayOfTheWeek, boolean forward);
}
