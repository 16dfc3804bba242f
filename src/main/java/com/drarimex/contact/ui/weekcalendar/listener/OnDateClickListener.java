/*
 * Callback that receives the DateTime of the date the user clicked.
 */
package com.drarimex.contact.ui.weekcalendar.listener;

import org.joda.time.DateTime;

/**
 * Date click listener.
 */
public interface OnDateClickListener {

    void onDateClick(DateTime dateTime);
}
