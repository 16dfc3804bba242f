/*
 * Builds each row of a history list from a History record, styling it with colours held on
 * App.instance. getView reuses a recycled row when given one, so each call resets what an earlier
 * row may have set: the status icon, the left icon, the visibility of the callback time block and
 * all texts. The status picks a coloured icon, and the action type picks the left icon. For
 * callback and techbar entries, it also shows the request date and time split into two parts. The
 * bottom date prefers the device time and falls back to the request time.
 */
package com.drarimex.contact.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.drarimex.contact.App;
import com.drarimex.contact.R;
import com.drarimex.contact.models.History;
import com.drarimex.contact.utils.TimeHelper;
import com.drarimex.contact.utils.Utils;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.ArrayList;
import java.util.List;

public class HistoryListAdapter extends BaseAdapter implements ListAdapter {

    private List<History> histories = new ArrayList<>();
    private Context context;

    public HistoryListAdapter(List<History> histories, Context context) {
        this.histories = histories;
        this.context = context;
    }

    @Override
    public int getCount() {
        return histories.size();
    }

    @Override
    public Object getItem(int pos) {
        return histories.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // Every row reports id 0; rows are identified by position alone.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.history_row, parent, false);
        }

        view.findViewById(R.id.container).setBackgroundColor(App.instance.historyContentBackgroundColor);

        IconTextView histRight = view.findViewById(R.id.history_right);
        histRight.setBackgroundColor(App.instance.historyActionButtonBackgroundColor);
        histRight.setTextColor(App.instance.historyActionButtonColor);

        IconTextView histStatus = view.findViewById(R.id.status);

        String icon;
        // Only SUCCESS gets the success colour; CANCELLED and any other status, including an
        // unknown one, share the error colour and differ only by icon.
        if (histories.get(position).getStatus().contentEquals("SUCCESS")) {
            histStatus.setTextColor(App.instance.successColor);
            icon = "{fa-check-circle}";
        } else if (histories.get(position).getStatus().contentEquals("CANCELLED")) {
            histStatus.setTextColor(App.instance.errorColor);
            icon = "{fa-minus-circle}";
        } else {
            histStatus.setTextColor(App.instance.errorColor);
            icon = "{fa-times-circle}";
        }
        histStatus.setText(icon);

        IconTextView histLeft = view.findViewById(R.id.history_icon);
        // The cast assumes the history_icon background in the layout is a GradientDrawable;
        // setColor recolours that drawable in place, so its shape is kept.
        GradientDrawable histLeftsShape =  (GradientDrawable) histLeft.getBackground();
        histLeftsShape.setColor(App.instance.historyIconBackgroundColor);
        histLeft.setTextColor(App.instance.historyIconTextColor);

        String actionType = histories.get(position).getActionType();

        // hide the callback time section by default
        view.findViewById(R.id.history_callback_time).setVisibility(View.GONE);

        SharedPreferences sp = App.instance.getPreferences();

        // An unknown action type shows no icon rather than a recycled row's.
        histLeft.setText("");
        if (actionType.contentEquals("email")) {
            histLeft.setText("{fa-envelope}");
            icon = "Mail";
            Utils.translate(icon, sp);
        } else if (actionType.contentEquals("chat")) {
            histLeft.setText("{fa-comment}");
            icon = "Chat";
            Utils.translate(icon, sp);
        } else if (actionType.contentEquals("talk")) {
            histLeft.setText("{fa-phone}");
            icon = "Callout";
            Utils.translate(icon, sp);
        } else if (actionType.equalsIgnoreCase("callback") || actionType.contentEquals("techbar")) {
            // callback is matched case-insensitively while techbar must match exactly, so an entry
            // typed Callback also takes this branch and the inner check below.
            view.findViewById(R.id.history_callback_time).setVisibility(View.VISIBLE);

            // callback time section, used for callback or techbar
            String requestDateTime = TimeHelper.convertDateLocal(histories.get(position).getRequestDateTime(), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss");
            // Both cuts assume the converted string follows the yyyy-MM-dd HH:mm:ss pattern passed
            // in: characters 0 to 9 are the date, and the part from index 11 to three before the
            // end is HH:mm, with the trailing :ss dropped.
            String cal = requestDateTime.substring(0, 10);
            String time = requestDateTime.substring(11, requestDateTime.length() - 3);

            TextView textCal = view.findViewById(R.id.history_cal);
            textCal.setTextColor(App.instance.historyContentTextColor);
            textCal.setText(cal);

            TextView textTime = view.findViewById(R.id.history_time);
            textTime.setTextColor(App.instance.historyContentTextColor);
            textTime.setText(time);

            IconTextView icontTextCal = view.findViewById(R.id.history_cal_icon);
            icontTextCal.setTextColor(App.instance.historyContentTextColor);
            IconTextView iconTextTime = view.findViewById(R.id.history_time_icon);
            iconTextTime.setTextColor(App.instance.historyContentTextColor);

            // Repeats the outer test to tell the two kinds apart: callback shows a calendar icon
            // and techbar a stethoscope.
            if (actionType.equalsIgnoreCase("callback")) {
                icon = "{fa-calendar-check-o}";
                histLeft.setText(icon);
            } else if (actionType.contentEquals("techbar")) {
                icon = "{fa-stethoscope}";
                histLeft.setText(icon);
            }
        }

        // subject message
        String mess = histories.get(position).getSubject();
        TextView textMess = view.findViewById(R.id.history_message);
        textMess.setTextColor(App.instance.historyContentTextColor);
        textMess.setText(mess);

        // device date time, or request date time when missing
        TextView textDate = view.findViewById(R.id.history_date);
        textDate.setTextColor(App.instance.historyContentTextColor);

        // An empty device time falls back to the request time; the device value must not be null,
        // since isEmpty is called on it.
        String dateTimeToConvert =
                !histories.get(position).getDeviceDatetime().isEmpty() ? histories.get(position).getDeviceDatetime() : histories.get(position).getRequestDateTime();
        String date = TimeHelper.convertDateLocal(dateTimeToConvert, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss");

        // Dropping the last three characters removes the :ss seconds, leaving yyyy-MM-dd HH:mm for
        // a 19-character string.
        textDate.setText(date.substring(0, date.length() - 3));

        return view;
    }

}
