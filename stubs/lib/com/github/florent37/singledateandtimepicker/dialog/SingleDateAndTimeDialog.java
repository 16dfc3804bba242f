/*
 * Stand-in for the dialog of the date/time picker library
 * com.github.florent37:singledateandtimepicker, which no package registry reachable here serves.
 * Written from the calls the app makes (class and member names as its code uses them): the builder
 * shows a SingleDateAndTimePicker in an AlertDialog and hands the chosen Date to the listener when
 * the user confirms.
 */
package com.github.florent37.singledateandtimepicker.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;

import java.util.Date;

public class SingleDateAndTimeDialog {

    public interface Listener {
        void onDateSelected(Date date);
    }

    public interface DisplayListener {
        void onDisplayed(SingleDateAndTimePicker picker);
    }

    public static class Builder {
        private final Context context;
        private int minutesStep = 1;
        private boolean displayDays = true;
        private boolean bottomSheet;
        private boolean curved;
        private Date defaultDate;
        private String title;
        private Listener listener;
        private DisplayListener displayListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder minutesStep(int minutesStep) {
            this.minutesStep = minutesStep;
            return this;
        }

        public Builder displayDays(boolean displayDays) {
            this.displayDays = displayDays;
            return this;
        }

        /**
         * Shows the dialog at the bottom of the screen, across its whole width.
         */
        public Builder bottomSheet() {
            this.bottomSheet = true;
            return this;
        }

        public Builder curved() {
            this.curved = true;
            return this;
        }

        public Builder defaultDate(Date defaultDate) {
            this.defaultDate = defaultDate;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder listener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public Builder displayListener(DisplayListener displayListener) {
            this.displayListener = displayListener;
            return this;
        }

        public void display() {
            final SingleDateAndTimePicker picker = new SingleDateAndTimePicker(context);
            picker.setStepMinutes(minutesStep);
            picker.setDefaultDate(defaultDate != null ? defaultDate : new Date());
            picker.setDisplayDays(displayDays);
            picker.setCurved(curved);

            // The library lays out its own dialog, and its own sheet for a bottom sheet; here a
            // platform AlertDialog is used, whose OK button passes getDate to the listener and
            // whose Cancel button only closes it.
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setView(picker)
                    .setPositiveButton(android.R.string.ok, (d, which) -> {
                        if (listener != null)
                            listener.onDateSelected(picker.getDate());
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();

            if (bottomSheet) {
                Window window = dialog.getWindow();
                window.setGravity(Gravity.BOTTOM);
                dialog.setOnShowListener(d -> window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            dialog.show();

            if (displayListener != null)
                displayListener.onDisplayed(picker);
        }
    }
}
