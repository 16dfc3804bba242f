/*
 * Runs the screen where a user picks a day, a time window, a phone number and a subject, then
 * fetches free slots and books one or reschedules an existing entry. onCreate binds the views,
 * reads the service type and an optional History, and sets default date and time fields. okClicked
 * validates the input, turns the local window into UTC strings and asks one of two slot sources.
 * The answers fill the parallel slot lists and a pick dialog. A pick calls bookSlot, which posts
 * the booking or reschedule, logs the outcome and closes the screen. The callbacks share
 * progressDialog and the selected-time fields with the UI handlers.
 */
package com.drarimex.contact.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.drarimex.contact.App;
import com.drarimex.contact.R;
import com.drarimex.contact.baseactivities.ActionBarActivity;
import com.drarimex.contact.models.CallbackRequestCallNice;
import com.drarimex.contact.models.CallbackSlotsNice;
import com.drarimex.contact.models.History;
import com.drarimex.contact.models.RequestCallback;
import com.drarimex.contact.models.ServiceDefinition;
import com.drarimex.contact.models.ServicesTable;
import com.drarimex.contact.rest.RestClient;
import com.drarimex.contact.ui.weekcalendar.WeekCalendar;
import com.drarimex.contact.ui.weekcalendar.listener.OnDateClickListener;
import com.drarimex.contact.ui.widget.NoDefaultSpinner;
import com.drarimex.contact.ui.widget.ToastCV;
import com.drarimex.contact.utils.StringUtils;
import com.drarimex.contact.utils.TimeHelper;
import com.drarimex.contact.utils.Utils;
import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.github.florent37.singledateandtimepicker.dialog.SingleDateAndTimeDialog;
import com.hbb20.CountryCodePicker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.ResponseCallback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Reads the optional extras "history" and "serviceType". A new booking returns RESULT_OK with
 * "requestCallId" and "reqDate". A reschedule instead stores the changed History in
 * App.instance.updatedHistory before finishing.
 */
public class RequestCallActivity extends ActionBarActivity {

    /**
     * Each date tap on this calendar overwrites selectedYear, selectedMonth and selectedDay, which
     * okClicked reads when it builds the requested range.
     */
    private WeekCalendar weekCalendar;
    /**
     * timeFromView and timeToView show the from and to fields as HH:mm, and dateView shows the
     * picked day as dd-MMM-yyyy; the pickers and the defaults in onCreate keep these texts and the
     * int fields in step.
     */
    private TextView timeFromView, timeToView, dateView;
    /**
     * When radioOther is checked, bookSlot takes the number from countryCodePicker; otherwise it
     * sends the phoneNumber saved in preferences.
     */
    private RadioButton radioOther, radioDefault;
    private CountryCodePicker countryCodePicker;
    /**
     * Shared by every request path: each path assigns a new dialog to this field and its callbacks
     * dismiss whatever the field holds at that moment, so a later assignment replaces the
     * reference the earlier callbacks will dismiss.
     */
    private ProgressDialog progressDialog;
    private Context context;
    /**
     * Refreshed from Utils.isNetworkConnected right before each decision that reads it, both in
     * okClicked and in the booking failure callbacks.
     */
    private boolean networkAvailable;
    /**
     * selectedMonth is zero-based like Calendar.MONTH. adjustedDay is the day used for the end of
     * the range and is one more than selectedDay when the end time falls before the start time.
     */
    private int selectedDay, selectedYear, selectedMonth, adjustedDay;
    /**
     * Hours are on the 24-hour clock (0 to 23) and are combined with the selected day in
     * okClicked.
     */
    private int fromHour, fromMinute, toHour, toMinute;

    /**
     * Parallel to serviceDefinitions: the spinner position picks the display name here and the
     * ServiceDefinition at the same index in bookSlot and okClicked.
     */
    List<String> subjectNames;
    List<ServiceDefinition> serviceDefinitions;
    private NoDefaultSpinner subjectSpinner;

    /**
     * The four slot lists are index-aligned with the items of the pick dialog; slotStarts holds
     * the raw start string sent when booking, while slotIds is filled only by the listing whose
     * R_Customer is "nice" and read only by the booking branch with the same test.
     */
    private ArrayList<Integer> slotIds;
    private ArrayList<String> slotStarts;
    private ArrayList<String> slotLabels;
    private ArrayList<String> slotSubtitles;

    /**
     * A non-null history puts the screen in reschedule mode: bookSlot reschedules this entry
     * instead of creating a new booking, and onCreate hides the subject and number sections.
     */
    private History history;
    /**
     * Set by applyTexts and shown in the top bar; it stays null when serviceType matches neither
     * handled value.
     */
    private String title;

    private EditText otherNumberEdit;

    /**
     * Set in okClicked to the end of the requested range in UTC; toDate is three days later. Both
     * are read only by the second timetable request made when the first one finds no slot.
     */
    String fromDate;
    String toDate;

    private TextView requestMobileLabel;
    /**
     * Holds the subtitle of the picked slot, such as "09:00 - 09:15 on Monday Jan 5", and is
     * returned to the caller as "reqDate" after a new booking.
     */
    private String requestDate;

    /**
     * Empty when no extras arrive, otherwise the "serviceType" extra, and upper-cased from the
     * History action type when a History is passed; comparisons use "CALLBACK" and "TECHBAR"
     * exactly in some places and lower-cased values in others.
     */
    private String serviceType;

    /*
     * Titles of various views
     */
    private TextView labelCallMeOn, labelBetween, labelAnd, labelAbout, buttonOk, buttonCancel, labelCallMeAt;

    /**
     * hide keyboard on touch
     */
    private void hideKeyboard() {
        // Needs otherNumberEdit already bound in onCreate; clearing focus as well keeps the field
        // from taking the keyboard back after it is hidden.
        Utils.hideKeyboard(this.context, otherNumberEdit);
        otherNumberEdit.clearFocus();
    }

    /**
     * Converts a UTC millis date to local date
     * @param utcDate
     * @return String
     */
    private String convertUtcMillisToLocal(String utcDate) {
        // Returned when parsing fails. It does not match the millisecond pattern, so a caller that
        // parses the result again throws ParseException and ends up in its own catch.
        String res = "00-00-0000 00:00";

        String UTC = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

        try {
            // The 'Z' is a quoted literal, so the zone comes from setTimeZone and not from the
            // text: the string is read as a UTC wall time.
            SimpleDateFormat utcFormat = new SimpleDateFormat(UTC);
            utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = utcFormat.parse(utcDate);

            // Formats the same instant with the same pattern in the device zone, so the output
            // keeps a literal Z while holding local time. For example, 14:00:00.000Z on a UTC+2
            // device becomes 16:00:00.000Z, and callers parse it back with a default-zone
            // formatter to get the right instant.
            SimpleDateFormat localFormat = new SimpleDateFormat(UTC);
            localFormat.setTimeZone(TimeZone.getDefault());
            res = localFormat.format(date);
        } catch (Exception exception) {
        }

        return res;
    }

    /**
     * Converts a UTC date to local date
     * @param utcDate
     * @return String
     */
    private String convertUtcToLocal(String utcDate) {
        // Same fallback as the millisecond variant. Any parse error is swallowed and this
        // placeholder comes back.
        String res = "00-00-0000 00:00";

        String UTC = "yyyy-MM-dd'T'HH:mm:ss";

        try {
            // This variant takes the pattern without milliseconds and is used for slot start and
            // end strings from the "nice" slot listing.
            SimpleDateFormat utcFormat = new SimpleDateFormat(UTC);
            utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = utcFormat.parse(utcDate);

            SimpleDateFormat localFormat = new SimpleDateFormat(UTC);
            localFormat.setTimeZone(TimeZone.getDefault());
            res = localFormat.format(date);
        } catch (Exception exception) {
        }

        return res;
    }

    /**
     * Given a date in string format it formats it as the translated day of the week followed by the time,
     * e.g. "Monday 2:10PM"
     * @param date
     * @return String
     */
    private String formatSlotDayAndTime(String date) {
        String res = "";

        try {
            // Only accepts the millisecond UTC pattern; strings in other shapes fall back to the
            // placeholder and fail the parse below.
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            SimpleDateFormat outputFormat = new SimpleDateFormat("h:mm aa");
            // The local string is parsed back in the device zone, so convertedDate is the original
            // instant and the default-zone outputs show local time.
            Date convertedDate = inputFormat.parse(convertUtcMillisToLocal(date));
            Calendar c = Calendar.getInstance();
            c.setTime(convertedDate);

            // The English weekday array is indexed by DAY_OF_WEEK, which runs from 1 for Sunday,
            // so index 0 is an empty entry that is never read.
            String[] strDays = DateFormatSymbols.getInstance(Locale.ENGLISH).getWeekdays();

            res = strDays[c.get(Calendar.DAY_OF_WEEK)];
            // Removes whitespace from the time, so "2:10 PM" becomes "2:10PM".
            String output = outputFormat.format(convertedDate).replaceAll("\\s+", "");
            // The English weekday name serves as the translation key, and the result reads like
            // "Monday 2:10PM" in the chosen language.
            res = Utils.translate(res, App.instance.getPreferences()) + " " + output;
        } catch (ParseException e) {
            // On a parse failure the method returns an empty string, so the caller's toast ends
            // with no day or time.
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Reads an input stream and returns input data
     * @param in
     * @return String
     */
    private String readStream(InputStream in) {
        // Lines are appended without separators, which is fine for the JSON bodies parsed from it.
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));

        String nextLine = "";

        try {
            while ((nextLine = reader.readLine()) != null) {
                sb.append(nextLine);
            }
        } catch (IOException e) {
            // An IOException ends the loop, and whatever was read so far is returned.
            e.printStackTrace();
        }

        return sb.toString();
    }

    /**
     * Must run after initComponents has bound the labels and after serviceType is final. Any value
     * other than "CALLBACK" or "TECHBAR" leaves the layout texts in place and title unchanged.
     */
    private void applyTexts(final SharedPreferences prefs) {
        if ("CALLBACK".equals(serviceType)) {
            title = Utils.translate("Requestacall", prefs);

            labelCallMeOn.setText(Utils.translate("callmebackon", prefs));

            labelBetween.setText(Utils.translate("Callmebackbetween", prefs));

            labelAnd.setText(Utils.translate("and", prefs));

            labelAbout.setText(Utils.translate("Callmeabout", prefs));

            buttonOk.setText(Utils.translate("Ok", prefs));

            buttonCancel.setText(Utils.translate("Cancel", prefs));
            labelCallMeAt.setText(Utils.translate("Callmebackat", prefs));
        } else if ("TECHBAR".equals(serviceType)) {
            // This title is a fixed English string, unlike the translated one in the CALLBACK
            // branch.
            title = "Schedule with Techbar";
            labelCallMeAt.setText(Utils.translate("ContactInformation", prefs));
            labelCallMeOn.setText(Utils.translate("ScheduleApointmentOn", prefs));
            labelBetween.setText(Utils.translate("ScheduleApointmentBetween", prefs));
            labelAnd.setText(Utils.translate("and", prefs));
            labelAbout.setText(Utils.translate("TalkAbout", prefs));
            buttonOk.setText(Utils.translate("Ok", prefs));
            buttonCancel.setText(Utils.translate("Cancel", prefs));
        }
    }

    /**
     * This method is called when user clicks one of the alert buttons and actually books the slot
     * @param which
     */
    private void bookSlot(final int which) {
        // Called from the pick dialog with which as the index of the chosen item in the slot
        // lists; user name, email and saved phone come from preferences, with "" when absent.
        final SharedPreferences prefs = App.instance.getPreferences();
        String userFirstName = prefs.getString("firstName", "");
        String userLastName = prefs.getString("lastName", "");
        String userEmail = prefs.getString("email", "");
        String phoneNumber = prefs.getString("phoneNumber", "");

        // okClicked has already rejected INVALID_POSITION before the dialog opened, so this index
        // points into serviceDefinitions.
        final ServiceDefinition serviceDefinition = serviceDefinitions.get(subjectSpinner.getSelectedItemPosition());

        // The other number is the full international number from the picker; the default is the
        // saved phone, sent as stored.
        final String _phoneNumber = radioOther.isChecked()?countryCodePicker.getFullNumber():phoneNumber;
        // Raw start string of the picked slot, exactly as the slot source returned it.
        final String _slotStart = slotStarts.get(which);

        // The try only covers building and queuing the requests; the callbacks run later and are
        // outside it.
        try {
            // Used only by the new-booking path for services whose R_Customer is not "nice".
            retrofit.Callback<RequestCallback> bookingCallback = new retrofit.Callback<RequestCallback>() {
                @Override
                public void success(RequestCallback requestCallback, Response response) {
                    progressDialog.dismiss();
                    // Chooses the toast by the lower-cased serviceType: techbar shows the slot's
                    // day and time, callback shows a generic message, and any other value shows
                    // none.
                    if (serviceType.toLowerCase().equals("techbar")) {
                        String slotFormattedDateTime = formatSlotDayAndTime(_slotStart);
                        ToastCV.show(RequestCallActivity.this, Utils.translate("YourAppointmentIsScheduledFor", prefs) + " " + slotFormattedDateTime);
                    } else if (serviceType.toLowerCase().equals("callback")) {
                        ToastCV.show(RequestCallActivity.this, Utils.translate("Youwillreceiveacallfromtheagent", prefs));
                    }

                    // Schedules a second finish after 3400 ms even though finish is also called at
                    // the end of this method.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            finish();
                        }
                    }, 3400L);

                    // Logs a successful booking with status "1", the returned id, the service URL
                    // and the slot start; the result of this call is ignored.
                    RestClient restClient = new RestClient();
                    SharedPreferences prefs = App.instance.getPreferences();
                    restClient.getApiService().addHistoryOneContact("AddHistoryOneContact", prefs.getString("token", ""),
                            requestCallback.get_id(), "1", prefs.getString("organization", ""), serviceDefinition.getR_Language(),
                            prefs.getString("phoneNumber", ""), prefs.getString("email", ""), serviceType.toLowerCase(),
                            serviceDefinition.getDisplayName(), _phoneNumber, serviceDefinition.getRoot() + ":" + serviceDefinition.getPort()
                                    + serviceDefinition.getPath(), _slotStart, prefs.getString("location", "").toString(), TimeHelper.formatCurrentGmt("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"),
                            new Callback<Response>() {
                                @Override
                                public void success(Response result, Response response) {
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                }
                            });

                    // setResult must come before finish so the caller receives the booking id and
                    // the picked slot subtitle.
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("requestCallId", requestCallback.get_id());
                    resultIntent.putExtra("reqDate", requestDate);
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                }

                @Override
                public void failure(RetrofitError error) {
                    progressDialog.dismiss();
                    // The connectivity check decides the message. Only when the device is online
                    // is the failure logged, with status "0", an empty id and an empty URL.
                    networkAvailable = Utils.isNetworkConnected(context);
                    if (!networkAvailable) {
                        Utils.showPoorConnectivityToast(context);
                    } else {
                        Utils.showErrorToast(context);

                        RestClient restClient = new RestClient();
                        SharedPreferences prefs = App.instance.getPreferences();

                        /**
                         * The booking request failed, so a failed service request
                         * is added to the history
                         */
                        restClient.getApiService().addHistoryOneContact("AddHistoryOneContact", prefs.getString("token", ""),
                                "", "0", prefs.getString("organization", ""), serviceDefinition.getR_Language(),
                                prefs.getString("phoneNumber", ""), prefs.getString("email", ""), serviceType.toLowerCase(),
                                serviceDefinition.getDisplayName(), _phoneNumber, "", _slotStart, prefs.getString("location", "").toString(), TimeHelper.formatCurrentGmt("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"),
                                new Callback<Response>() {
                                    @Override
                                    public void success(Response result, Response response) {
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                    }
                                });
                    }
                }
            };

            // No History means a new booking, and the R_Customer of the selected subject picks the
            // endpoint. Otherwise the existing entry is rescheduled.
            if (history == null) {

                String token = prefs.getString("token", "");
                String organization = prefs.getString("organization", "");
                String lang = prefs.getString("lang", "");
                String loc = prefs.getString("location", "");
                String subject = serviceDefinition.getDisplayName();

                // Case-insensitive test identical to the one okClicked used to fetch slots, so
                // slotIds was filled from the same listing and which indexes it.
                if (serviceDefinition.getR_Customer().equalsIgnoreCase("nice")) {

                    //convert from application local time to UTC time
                    String requestTime = TimeHelper.convertDateUtc(_slotStart, "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

                    // Base URL is root plus path with no port, unlike the non-"nice" endpoints,
                    // which insert ":" and the port.
                    RestClient restClient = new RestClient(serviceDefinition.getRoot() + serviceDefinition.getPath());

                    // The slot id sent is the slotIds entry at the same index as the picked label.
                    restClient.getApiService().requestACallNice(userEmail,
                            token, _phoneNumber,
                            organization, requestTime,
                            subject,
                            App.instance.deviceModel,
                            App.instance.osVersion,
                            App.instance.appVersion,
                            serviceDefinition.getGMS_Resource_Group(),
                            lang,
                            loc, TimeHelper.currentGmtTimestamp(),
                            serviceDefinition.getObjectId_trafficlight(),
                            String.valueOf(slotIds.get(which)),
                            new Callback<CallbackRequestCallNice>() {
                                @Override
                                public void success(CallbackRequestCallNice requestCall, Response response) {
                                    // A null body only dismisses the dialog. A non-null payload
                                    // msg means the server refused: code 410 shows the no-slots
                                    // message and any other code a generic error.
                                    if (requestCall != null) {
                                        if (requestCall.getPayload().getMsg() != null) {

                                            progressDialog.dismiss();

                                            if (requestCall.getPayload().getCode() == 410)
                                                ToastCV.show(RequestCallActivity.this, Utils.translate("Sorrytherearecurrentlynoavailabletimeslots", prefs));
                                            else
                                                Utils.showErrorToast(RequestCallActivity.this);
                                        } else {
                                            progressDialog.dismiss();

                                            ToastCV.show(RequestCallActivity.this, Utils.translate("Youwillreceiveacallfromtheagent", prefs));

                                            // Same 3400 ms delayed finish as the other success
                                            // path, followed by an immediate setResult and finish.
                                            new Handler().postDelayed(new Runnable() {
                                                public void run() {
                                                    finish();
                                                }
                                            }, 3400L);

                                            Intent resultIntent = new Intent();
                                            resultIntent.putExtra("requestCallId", requestCall.getPayload().getCallbackId());
                                            resultIntent.putExtra("reqDate", requestDate);
                                            setResult(Activity.RESULT_OK, resultIntent);
                                            finish();
                                        }
                                    } else
                                        progressDialog.dismiss();

                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    progressDialog.dismiss();
                                    // This local variable shadows the field, so the field keeps
                                    // its earlier value.
                                    boolean networkAvailable = Utils.isNetworkConnected(RequestCallActivity.this);

                                    if (!networkAvailable) {
                                        Utils.showPoorConnectivityToast(RequestCallActivity.this);
                                    } else
                                        Utils.showErrorToast(RequestCallActivity.this);
                                }
                            });
                } else {
                    // Same root:port+path base that okClicked used for getTimetables, so booking
                    // and slot listing hit the same service.
                    RestClient restClient = new RestClient(serviceDefinition.getRoot() + ":" + serviceDefinition.getPort() + serviceDefinition.getPath());

                    restClient.getApiService().scheduleCallback(
                            serviceDefinition.getR_Customer(),
                            serviceDefinition.getR_ServiceFamily(),
                            serviceDefinition.getR_service(),
                            serviceDefinition.getR_Language(),
                            App.instance.deviceId,
                            App.instance.deviceModel,
                            App.instance.osVersion,
                            App.instance.appVersion,
                            "00" + _phoneNumber,
                            userEmail,
                            serviceDefinition.getGVP_ROUTINGPREFIX(),
                            _phoneNumber,
                            _slotStart,
                            userFirstName + " " + userLastName + " (" + serviceDefinition.getR_Language() + "), " + userEmail + ", " + subject + ", " + _phoneNumber,
                            subject,
                            serviceDefinition.getGMS_Resource_Group(),
                            bookingCallback);
                }

            } else {

                // The picked start is kept unchanged for the non-"nice" reschedule and for
                // updating the History locally.
                final String fRequestTime = _slotStart;

                // In reschedule mode the route is chosen by the "nice" preference flag, not by the
                // selected ServiceDefinition.
                if (prefs.getBoolean("nice", false)) {

                    //convert from application local time to UTC time
                    final String requestTime = TimeHelper.convertDateUtc(fRequestTime, "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

                    String token = prefs.getString("token", "");
                    String subject = history.getSubject();

                    // An id "a-b-c" gives source a, destination b and resource group c. With fewer
                    // than three parts all three get the whole id, and parts after the third are
                    // ignored.
                    String data[] = history.getGenesysRequestID().split("-");

                    String source = history.getGenesysRequestID();
                    String destination = history.getGenesysRequestID();
                    String resourceGroup = history.getGenesysRequestID();

                    if (data.length > 2) {
                        source = data[0];
                        destination = data[1];
                        resourceGroup = data[2];
                    }

                    String reschedualCallbackID = history.getId();

                    // Fixed reschedule path appended to the service root; the old callback id goes
                    // in as the last field.
                    RestClient restClient = new RestClient(serviceDefinition.getRoot() + "/api/nice/rescheduleCallback");

                    restClient.getApiService().rescheduleCallbackNice(history.getEmail(),
                            token, history.getTarget(),
                            history.getCustomer(), requestTime,
                            subject,
                            App.instance.deviceModel,
                            App.instance.osVersion,
                            App.instance.appVersion,
                            history.getMsgContent(),
                            history.getR_Language(),
                            history.getLocation(), TimeHelper.currentGmtTimestamp(),
                            destination,
                            source,
                            resourceGroup,
                            reschedualCallbackID, new Callback<CallbackRequestCallNice>() {
                                @Override
                                public void success(CallbackRequestCallNice requestCall, Response response) {
                                    // Success requires a payload with no msg. Anything else,
                                    // including a null body, shows a generic error.
                                    if (requestCall != null && requestCall.getPayload() != null && requestCall.getPayload().getMsg() == null) {
                                        if (serviceType != null) {
                                            if (serviceType.toLowerCase().equals("techbar")) {
                                                String slotFormattedDateTime = formatSlotDayAndTime(requestTime);
                                                ToastCV.show(RequestCallActivity.this, Utils.translate("YourAppointmentIsScheduledFor", prefs) + " " + slotFormattedDateTime);
                                            } else if (serviceType.toLowerCase().equals("callback")) {
                                                ToastCV.show(RequestCallActivity.this, Utils.translate("Youwillreceiveacallfromtheagent", prefs));
                                            }
                                        }

                                        // After 3400 ms the History gets the new time as
                                        // "yyyy-MM-dd HH:mm:ss" and is published through
                                        // App.instance.updatedHistory before finishing; this path
                                        // sets no activity result.
                                        new Handler().postDelayed(() -> {
                                            history.setRequestDateTime(TimeHelper.convertDateUtc(fRequestTime, "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss"));
                                            App.instance.updatedHistory = history;
                                            finish();
                                        }, 3400L);
                                    } else {
                                        Utils.showErrorToast(RequestCallActivity.this.context);
                                    }
                                    // Dismissed after either branch, once the toast or error has
                                    // been queued.
                                    progressDialog.dismiss();
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    progressDialog.dismiss();
                                    networkAvailable = Utils.isNetworkConnected(RequestCallActivity.this.context);
                                    if (!networkAvailable) {
                                        Utils.showPoorConnectivityToast(RequestCallActivity.this.context);
                                    } else {
                                        Utils.showErrorToast(RequestCallActivity.this.context);
                                    }
                                }
                            });
                } else {
                    // The base URL is built from the History's msgContent and request id, and the
                    // new start time is the only field sent.
                    RestClient restClient = new RestClient(history.getMsgContent() + "/" + history.getGenesysRequestID());
                    restClient.getApiService().rescheduleCallbackRequest(fRequestTime, new ResponseCallback() {
                        @Override
                        public void success(Response response) {
                            progressDialog.dismiss();

                            if (serviceType != null) {

                                if (serviceType.toLowerCase().equals("techbar")) {
                                    String slotFormattedDateTime = formatSlotDayAndTime(fRequestTime);
                                    ToastCV.show(RequestCallActivity.this, Utils.translate("YourAppointmentIsScheduledFor", prefs) + " " + slotFormattedDateTime);
                                } else if (serviceType.toLowerCase().equals("callback")) {
                                    ToastCV.show(RequestCallActivity.this, Utils.translate("Youwillreceiveacallfromtheagent", prefs));
                                }
                            }

                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    // Reads the start with the millisecond pattern, while the
                                    // "nice" branch reads it without milliseconds.
                                    history.setRequestDateTime(TimeHelper.convertDateUtc(fRequestTime, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd HH:mm:ss"));
                                    App.instance.updatedHistory = history;
                                    finish();
                                }
                            }, 3400L);

                            RestClient restClient = new RestClient();
                            SharedPreferences prefs = App.instance.getPreferences();
                            // Marks the History entry "SUCCESS" with the new start time; the
                            // result of this call is ignored.
                            restClient.getApiService().updateHistoryOneContact("UpdateHistoryOneContact", prefs.getString("token", ""),
                                    prefs.getString("organization", ""), prefs.getString("phoneNumber", ""), prefs.getString("email", "")
                                    , history.getId(), "SUCCESS", fRequestTime, history.getLocation(), TimeHelper.formatCurrentGmt("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"),
                                    new Callback<Response>() {
                                        @Override
                                        public void success(Response result, Response response) {
                                        }

                                        @Override
                                        public void failure(RetrofitError error) {
                                        }
                                    });
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            progressDialog.dismiss();
                            networkAvailable = Utils.isNetworkConnected(context);
                            if (!networkAvailable) {
                                Utils.showPoorConnectivityToast(context);
                            } else {
                                Utils.showErrorToast(context);
                            }
                        }
                    });
                }
            }
        } catch (Exception ex) {
            // Exceptions raised while building or queuing a request are only printed.
            ex.printStackTrace();
        }
    }

    /**
     * initialize components
     */
    private void initComponents() {
        // Binds the labels that applyTexts writes and the week calendar that onCreate wires, so it
        // has to run before both.
        labelCallMeOn = findViewById(R.id.callMeAgain);
        labelBetween = findViewById(R.id.callMeBackIn);
        labelAnd = findViewById(R.id.and);
        labelAbout = findViewById(R.id.callMeAbout);
        buttonOk = findViewById(R.id.buttonOk);
        buttonCancel = findViewById(R.id.buttonCancel);
        labelCallMeAt = findViewById(R.id.callMeBackAt);
        weekCalendar = findViewById(R.id.weekCalendar);
    }

    /**
     * cancel screen on click
     * @param v
     */
    public void cancelClicked(View v) {
        // The public (View) signature is what a layout onClick attribute needs. No result is set,
        // so the caller sees RESULT_CANCELED.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so the menu has no entries.
        return true;
    }

    /**
     * On OK click, fetches the available slots for the selected time range and lets the user pick one to book
     * @param v
     */
    public void okClicked(View v) {

        // Without a connection nothing is validated or requested and only the poor-connectivity
        // toast shows.
        networkAvailable = Utils.isNetworkConnected(context);
        if (networkAvailable) {
            SharedPreferences prefs = App.instance.getPreferences();
            String msg = "";
            boolean ok = true;

            // Only the other number is validated, by the picker and by
            // PhoneNumberUtils.isGlobalPhoneNumber; the saved mobile number is sent unchecked.
            if (radioOther.isChecked() && (!countryCodePicker.isValidFullNumber() || !PhoneNumberUtils.isGlobalPhoneNumber(countryCodePicker.getFullNumber()))) {
                msg = "Pleaseenteravalidphonenumber";
                ok = false;
            }

            if (ok) {
                // Rejects the case where no subject is selected, since the position indexes
                // serviceDefinitions below and in bookSlot.
                if (subjectSpinner.getSelectedItemPosition() == AdapterView.INVALID_POSITION) {
                    ToastCV.show(this, Utils.translate("Pleaseselectasubject", prefs));
                    return;
                }

                final ServiceDefinition serviceDefinition = serviceDefinitions.get(subjectSpinner.getSelectedItemPosition());

                // s formats in the device zone and sgmt in UTC, with the same pattern, so a local
                // string can be re-read and re-emitted as UTC.
                SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

                SimpleDateFormat sgmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                SimpleDateFormat sLocal = new SimpleDateFormat("MM-dd-yyyy");
                sgmt.setTimeZone(TimeZone.getTimeZone("UTC"));

                // Seconds and milliseconds are zeroed so that equal times give identical strings
                // for the checks below.
                Calendar startDate = Calendar.getInstance();
                startDate.set(Calendar.YEAR, selectedYear);
                startDate.set(Calendar.MONTH, selectedMonth);
                startDate.set(Calendar.DATE, selectedDay);
                startDate.set(Calendar.HOUR_OF_DAY, fromHour);
                startDate.set(Calendar.MINUTE, fromMinute);
                startDate.set(Calendar.SECOND, 0);
                startDate.set(Calendar.MILLISECOND, 0);

                String requestDateFrom = s.format(startDate.getTime());

                // Reset on every click so a day added by an earlier click does not carry over.
                adjustedDay = selectedDay;

                Calendar endDate = Calendar.getInstance();
                endDate.set(Calendar.YEAR, selectedYear);
                endDate.set(Calendar.MONTH, selectedMonth);
                endDate.set(Calendar.DATE, adjustedDay);
                endDate.set(Calendar.HOUR_OF_DAY, toHour);
                endDate.set(Calendar.MINUTE, toMinute);
                endDate.set(Calendar.SECOND, 0);
                endDate.set(Calendar.MILLISECOND, 0);

                Log.e("DATECHECK", "end-check1: " + endDate.compareTo(startDate));

                // compareTo returns -1 when the end is earlier, e.g. 22:00 to 01:00, and the end
                // moves to the next day. The lenient Calendar rolls day 31 + 1 into the next
                // month.
                if (endDate.compareTo(startDate) == -1)//end time before start time: move it to the next day
                    endDate.set(Calendar.DATE, ++adjustedDay);

                // Copy of the end moved three days ahead; the original end stays the end of the
                // requested range.
                Calendar tempEndDate = (Calendar) endDate.clone();
                tempEndDate.add(Calendar.DATE, 3);

                String requestDateTo = s.format(endDate.getTime());

                // fromDate and toDate span the end of the requested range plus three days and feed
                // the second timetable request.
                fromDate = s.format(endDate.getTime());
                toDate = s.format(tempEndDate.getTime());

                //convert from local time to UTC
                try {
                    // Each local string is parsed in the device zone and written in UTC: on a
                    // UTC+2 device 10:30 local becomes 08:30:00.000Z. A parse failure leaves the
                    // strings local.
                    requestDateFrom = sgmt.format(s.parse(requestDateFrom));
                    requestDateTo = sgmt.format(s.parse(requestDateTo));
                    fromDate = sgmt.format(s.parse(fromDate));
                    toDate = sgmt.format(s.parse(toDate));
                } catch (Exception ex) {

                }

                // Same fixed-width pattern as the request strings, so comparing strings orders
                // them in time.
                String timestamp = TimeHelper.formatCurrentGmt("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

                // A start earlier than the current UTC time is refused before any request.
                if (requestDateFrom.compareTo(timestamp) < 0) {
                    ToastCV.show(this, Utils.translate("Selectedtimecannotbebeforenow", prefs));
                    return;
                }

                // Only an exactly equal start and end can reach here as a bad range, since an
                // earlier end was moved a day ahead.
                if (requestDateFrom.compareTo(requestDateTo) == 0) {
                    ToastCV.show(this, Utils.translate("Starttimemustbebeforeendtime", prefs));
                    return;
                }

                // Fallback handler: only the keys of the returned JSON object are read, and the
                // first one in the object's own order is shown as "dd MMM HH:mm" in local time.
                retrofit.Callback<Response> firstSlotCallback = new retrofit.Callback<Response>() {
                    @Override
                    public void success(Response responseTable, Response response) {
                        try {
                            String responseStr = readStream(responseTable.getBody().in());

                            JSONObject json = new JSONObject(responseStr);

                            Iterator<String> iterator = json.keys();

                            boolean found = false;

                            SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                            SimpleDateFormat sout = new SimpleDateFormat("dd MMM HH:mm");

                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                Object value = json.get(key);

                                // The key is read as a UTC millisecond string and shown in local
                                // time.
                                Date convertedDate = s.parse(convertUtcMillisToLocal(key));
                                String slotFormattedDate = sout.format(convertedDate);
                                found = true;

                                ToastCV.show(RequestCallActivity.this, Utils.translate("Sorrytherearecurrentlynoavailabletimeslots", prefs) + ", " + Utils.translate("thefirstavailableslotis", prefs) + slotFormattedDate);

                                break;
                            }

                            // An empty object gives the plain no-slots message.
                            if (!found) {
                                ToastCV.show(RequestCallActivity.this, Utils.translate("Sorrytherearecurrentlynoavailabletimeslots", prefs));
                            }

                            progressDialog.dismiss();
                        } catch (Exception ex) {
                            // Any JSON or date error ends in a generic error toast, and the dialog
                            // is still dismissed.
                            ToastCV.show(RequestCallActivity.this, Utils.translate("Anerroroccurredpleasetryagainlater", prefs));

                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.e("failure", "retrofit error " + error);
                        boolean networkAvailable = Utils.isNetworkConnected(context);

                        if (!networkAvailable) {
                            Utils.showPoorConnectivityToast(context);
                        } else {
                            Utils.showErrorToast(context);

                        }
                        progressDialog.dismiss();
                    }
                };

                // Parses a JSON object whose keys are slot starts. Sorting the keys as strings
                // puts them in time order because they share the fixed-width UTC pattern.
                final retrofit.Callback<Response> slotsCallback = new retrofit.Callback<Response>() {

                    @Override
                    public void success(Response responseTable, Response response) {
                        try {

                            String responseStr = readStream(responseTable.getBody().in());

                            JSONObject json = new JSONObject(responseStr);

                            List<String> keys = new ArrayList<>();
                            json.keys().forEachRemaining(keys::add);
                            Collections.sort(keys);
                            Iterator<String> iterator = keys.iterator();

                            // Cleared so repeated OK clicks do not stack old slots; slotIds is
                            // left alone because this listing never uses it.
                            slotStarts.clear();
                            slotLabels.clear();
                            slotSubtitles.clear();

                            SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                            SimpleDateFormat sTime = new SimpleDateFormat("HH:mm");
                            SimpleDateFormat sOut = new SimpleDateFormat("EEEE MMM d");
                            // The abbreviated day is capitalized and then used as a translation
                            // key.
                            SimpleDateFormat sOutDay = new SimpleDateFormat("EEE", new Locale("en_EN"));

                            SimpleDateFormat dayOfMonthFormat = new SimpleDateFormat("dd");
                            SimpleDateFormat monthFormat = new SimpleDateFormat("MMM");

                            int count = 0;

                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                Object value = json.get(key);

                                Date convertedDate = s.parse(convertUtcMillisToLocal(key));

                                Calendar c = Calendar.getInstance();
                                c.setTime(convertedDate);

                                SharedPreferences prefs = App.instance.getPreferences();
                                String slotFormattedDay = Utils.translate(StringUtils.capitalize(sOutDay.format(convertedDate)), prefs);
                                String slotDayOfMonth = dayOfMonthFormat.format(convertedDate);
                                String slotMonth = StringUtils.capitalize(monthFormat.format(convertedDate));

                                // CALLBACK lists every key as a 15-minute slot, e.g. a local start
                                // of 09:00 shows "(09:00 - 09:15)" after the day, day of month and
                                // month.
                                boolean isCallback = "CALLBACK".equals(serviceType);
                                if (isCallback) {
                                    c.add(Calendar.MINUTE, 15);
                                    slotLabels.add(slotFormattedDay + ", " + slotDayOfMonth + " " + slotMonth + ":  (" + sTime.format(convertedDate)
                                            + " - " + sTime.format(c.getTime()) + ")");

                                    slotSubtitles.add(sTime.format(convertedDate) + " - " + sTime.format(c.getTime()) + " on " + sOut.format(convertedDate));

                                    slotStarts.add(key);
                                } else if ("TECHBAR".equals(serviceType)) {
                                    // TECHBAR shows 30-minute spans and keeps only even positions:
                                    // keys 09:00, 09:15, 09:30 and 09:45 yield 09:00 and 09:30.
                                    c.add(Calendar.MINUTE, 30);

                                    if (count % 2 == 0) {
                                        slotLabels.add(slotFormattedDay + ", " + slotDayOfMonth + " " + slotMonth + ":  (" + sTime.format(convertedDate)
                                                + " - " + sTime.format(c.getTime()) + ")");

                                        slotSubtitles.add(sTime.format(convertedDate) + " - " + sTime.format(c.getTime()) + " on " + sOut.format(convertedDate));
                                        slotStarts.add(key);
                                    }
                                }

                                // count advances for every key, whatever the service type, so the
                                // even-position rule counts all keys.
                                count++;
                            }

                            // When no slot falls in the requested range, a second timetable
                            // request is made with firstSlotCallback. It covers the end of the range plus three
                            // days and reports the first slot found.
                            if (slotStarts.size() <= 0) {

                                // The device zone ID goes with the fallback request, to the same
                                // root:port+path service.
                                String timeZone = TimeZone.getDefault().getID();
                                RestClient restClient = new RestClient(serviceDefinition.getRoot() + ":" + serviceDefinition.getPort() + serviceDefinition.getPath());
                                restClient.getApiService().getTimetables(fromDate, toDate, timeZone, firstSlotCallback);

                            } else {
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(RequestCallActivity.this, R.style.DialogTheme);

                                // The array is sized by slotStarts, which always has the same
                                // length as slotLabels, so every label is copied.
                                String[] slotItems = slotLabels.toArray(new String[slotStarts.size()]);
                                LayoutInflater inflater = LayoutInflater.from(RequestCallActivity.this);
                                // The dialog uses a custom title with the app's title colors and
                                // its logo view hidden.
                                final View alertTitleView = inflater.inflate(R.layout.custom_alert_title, null);

                                LinearLayout llAlertTitle = alertTitleView.findViewById(R.id.ll_alert_title);
                                llAlertTitle.setBackgroundColor(App.instance.titleBackgroundColor);

                                TextView tvAlertDialogTitle = alertTitleView.findViewById(R.id.tv_alert_title);
                                tvAlertDialogTitle.setText(Utils.translate("Selectatimeslotwhenyouwanttobecalled", prefs));
                                tvAlertDialogTitle.setTextColor(App.instance.titleTextColor);

                                ImageView atosLogo = alertTitleView.findViewById(R.id.atosLogo);
                                atosLogo.setVisibility(View.GONE);

                                alertDialog.setCustomTitle(alertTitleView);

                                // requestDate is set before bookSlot so its success callbacks can
                                // return it. The new progress dialog is assigned after bookSlot
                                // returns, and its callbacks, which run later, dismiss that one.
                                alertDialog.setItems(slotItems, (dialog, which) -> {
                                    // The 'which' argument contains the index position of the selected item
                                    requestDate = slotSubtitles.get(which);
                                    bookSlot(which);
                                    progressDialog = ProgressDialog.show(RequestCallActivity.this, "", "", true);
                                });

                                AlertDialog dialog = alertDialog.create();

                                ListView listView = dialog.getListView();
                                // Light gray 2-pixel dividers between slot items.
                                listView.setDivider(new ColorDrawable(Color.LTGRAY)); //set color
                                listView.setDividerHeight(2);

                                dialog.show();

                                // Closes the loading dialog from the slot request once the pick
                                // dialog is on screen.
                                progressDialog.dismiss();
                            }
                        } catch (Exception ex) {
                            // JSON or date errors here end in a generic error toast, and the
                            // loading dialog is dismissed.
                            ToastCV.show(RequestCallActivity.this, Utils.translate("Anerroroccurredpleasetryagainlater", prefs));

                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.e("failure", "retrofit error " + error);
                        boolean networkAvailable = Utils.isNetworkConnected(context);

                        if (!networkAvailable) {
                            Utils.showPoorConnectivityToast(context);
                        } else {
                            Utils.showErrorToast(context);

                        }
                        progressDialog.dismiss();
                    }
                };

                // Uses the same R_Customer test as bookSlot, so the slot source and the booking
                // endpoint match.
                if (serviceDefinition.getR_Customer().equalsIgnoreCase("nice")) {
                    // Shown before the request is queued so the callbacks always have a dialog to
                    // dismiss.
                    progressDialog = ProgressDialog.show(RequestCallActivity.this, "", "", true);

                    RestClient rest = new RestClient();
                    // Sends the action name, token and email with the UTC start and end of the
                    // requested range.
                    rest.getApiService().getSlotsNice("getCallBackAgentAvailability", prefs.getString("token", ""),
                            prefs.getString("email", ""), requestDateFrom, requestDateTo,
                            new Callback<List<CallbackSlotsNice>>() {
                                @Override
                                public void success(List<CallbackSlotsNice> slots, Response response) {
                                    // A null or empty list shows the generic error message, not
                                    // the no-slots message.
                                    if (slots != null && !slots.isEmpty()) {
                                        try {
                                            slotStarts.clear();
                                            slotLabels.clear();
                                            slotSubtitles.clear();
                                            slotIds.clear();

                                            SimpleDateFormat sgmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                                            SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                            SimpleDateFormat sTime = new SimpleDateFormat("HH:mm");
                                            SimpleDateFormat sOut = new SimpleDateFormat("EEEE MMM d");
                                            SimpleDateFormat sOutDay = new SimpleDateFormat("EEE", new Locale("en_EN"));
                                            SimpleDateFormat dayOfMonthFormat = new SimpleDateFormat("dd");
                                            SimpleDateFormat monthFormat = new SimpleDateFormat("MMM");
                                            int count = 0;

                                            // Starts are compared as strings, which puts them in
                                            // time order when they share one fixed format.
                                            Collections.sort(slots, (a, b) -> a.getStart().compareTo(b.getStart()));
                                            for (CallbackSlotsNice slot : slots) {
                                                // Both start and end are shown in local time, and
                                                // the end shown comes from the server instead of a
                                                // fixed duration.
                                                Date convertedDate = s.parse(convertUtcToLocal(slot.getStart()));
                                                Date endDateTime = s.parse(convertUtcToLocal(slot.getEnd()));
                                                // Slots with no remaining capacity are skipped.
                                                // count also advances for skipped slots.
                                                if (slot.getCount() > 0) {
                                                    Calendar c = Calendar.getInstance();
                                                    c.setTime(endDateTime);

                                                    SharedPreferences prefs = App.instance.getPreferences();
                                                    String slotFormattedDay = Utils.translate(StringUtils.capitalize(sOutDay.format(convertedDate)), prefs);
                                                    String slotDayOfMonth = dayOfMonthFormat.format(convertedDate);
                                                    String slotMonth = StringUtils.capitalize(monthFormat.format(convertedDate));

                                                    if ("CALLBACK".equals(serviceType)) {
                                                        slotLabels.add(slotFormattedDay + ", " + slotDayOfMonth + " " + slotMonth + ":  (" + sTime.format(convertedDate)
                                                                + " - " + sTime.format(c.getTime()) + ")");
                                                        slotSubtitles.add(sTime.format(convertedDate) + " - " + sTime.format(c.getTime()) + " on "
                                                                + sOut.format(convertedDate));

                                                        // Keeps the raw UTC start for booking. A non-numeric
                                                        // slot number makes Integer.valueOf throw, which is
                                                        // caught below.
                                                        slotStarts.add(slot.getStart());
                                                        slotIds.add(Integer.valueOf(slot.getSlot()));
                                                    } else if ("TECHBAR".equals(serviceType)) {
                                                        if (count % 2 == 0) {
                                                            slotLabels.add(slotFormattedDay + ", " + slotDayOfMonth + " " + slotMonth + ":  (" + sTime.format(convertedDate)
                                                                    + " - " + sTime.format(c.getTime()) + ")");

                                                            slotSubtitles.add(sTime.format(convertedDate) + " - " + sTime.format(c.getTime()) + " on " + sOut.format(convertedDate));
                                                            slotStarts.add(slot.getStart());
                                                            slotIds.add(Integer.valueOf(slot.getSlot()));
                                                        }
                                                    }
                                                }
                                                count++;
                                            }
                                            // When every slot had a zero count the lists stay
                                            // empty and the no-slots message shows.
                                            if (!slotStarts.isEmpty()) {
                                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(RequestCallActivity.this, R.style.DialogTheme);

                                                String[] slotItems = slotLabels.toArray(new String[slotStarts.size()]);
                                                LayoutInflater inflater = LayoutInflater.from(RequestCallActivity.this);
                                                final View alertTitleView = inflater.inflate(R.layout.custom_alert_title, null);

                                                LinearLayout llAlertTitle = alertTitleView.findViewById(R.id.ll_alert_title);
                                                llAlertTitle.setBackgroundColor(App.instance.titleBackgroundColor);

                                                TextView tvAlertDialogTitle = alertTitleView.findViewById(R.id.tv_alert_title);
                                                tvAlertDialogTitle.setText(Utils.translate("Selectatimeslotwhenyouwanttobecalled", prefs));
                                                tvAlertDialogTitle.setTextColor(App.instance.titleTextColor);

                                                ImageView atosLogo = alertTitleView.findViewById(R.id.atosLogo);
                                                atosLogo.setVisibility(View.GONE);

                                                alertDialog.setCustomTitle(alertTitleView);

                                                alertDialog.setItems(slotItems, (dialog, which) -> {
                                                    // The 'which' argument contains the index position of the selected item
                                                    requestDate = slotSubtitles.get(which);
                                                    bookSlot(which);
                                                    progressDialog = ProgressDialog.show(RequestCallActivity.this, "", "", true);
                                                });

                                                AlertDialog dialog = alertDialog.create();

                                                ListView listView = dialog.getListView();
                                                listView.setDivider(new ColorDrawable(Color.LTGRAY)); //set color
                                                listView.setDividerHeight(2);
                                                dialog.show();
                                            } else {
                                                ToastCV.show(RequestCallActivity.this, Utils.translate("Sorrytherearecurrentlynoavailabletimeslots", prefs));
                                            }
                                            // Dismissed after the pick dialog or the no-slots
                                            // toast, in both outcomes.
                                            progressDialog.dismiss();
                                        } catch (Exception ex) {
                                            ToastCV.show(RequestCallActivity.this, Utils.translate("Anerroroccurredpleasetryagainlater", prefs));
                                            progressDialog.dismiss();
                                        }
                                    } else {
                                        ToastCV.show(RequestCallActivity.this, Utils.translate("Anerroroccurredpleasetryagainlater", prefs));
                                        progressDialog.dismiss();
                                    }
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    // Failure only shows a message; the lists keep their previous
                                    // contents.
                                    boolean networkAvailable = Utils.isNetworkConnected(RequestCallActivity.this.context);
                                    if (!networkAvailable) {
                                        Utils.showPoorConnectivityToast(RequestCallActivity.this.context);
                                    } else {
                                        Utils.showErrorToast(RequestCallActivity.this.context);
                                    }
                                    progressDialog.dismiss();
                                }
                            });
                } else {
                    // The device zone ID is sent with the UTC range, and the progress dialog is
                    // assigned right after the call is queued.
                    String timeZone = TimeZone.getDefault().getID();
                    RestClient restClient = new RestClient(serviceDefinition.getRoot() + ":" + serviceDefinition.getPort() + serviceDefinition.getPath());
                    restClient.getApiService().getTimetables(requestDateFrom, requestDateTo, timeZone, slotsCallback);
                    progressDialog = ProgressDialog.show(RequestCallActivity.this, "", "", true);
                }
            } else {
                ToastCV.show(this, Utils.translate(msg, prefs));
            }
        } else {
            Utils.showPoorConnectivityToast(this.context);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Stored for the helpers and callbacks that take a Context.
        context = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            // Lets the window draw its own status bar background, on API 21 and above only.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        final SharedPreferences prefs = App.instance.getPreferences();
        setContentView(R.layout.activity_request_call);

        // Runs before applyTexts, which writes the labels bound here.
        initComponents();

        Bundle bundle = getIntent().getExtras();
        // Starts as "" but getString can still set it to null when the bundle lacks the key.
        serviceType = "";

        if (bundle != null) {
            history = (History) bundle.getSerializable("history");
            serviceType = bundle.getString("serviceType");
        }

        if (history != null) {
            // A passed History decides the service type, overriding the extra.
            serviceType = history.getActionType().toUpperCase();
        }

        applyTexts(prefs);

        // Created before any button or callback can use them, and reused by every OK click.
        slotStarts = new ArrayList<String>();
        slotLabels = new ArrayList<String>();
        slotSubtitles = new ArrayList<String>();
        slotIds = new ArrayList<Integer>();

        TextView labelTopBar = getSupportActionBar().getCustomView().findViewById(R.id.labelTopBar);
        // title is null here when serviceType matched neither value in applyTexts.
        labelTopBar.setText(title);

        radioDefault = findViewById(R.id.radioDefaultButton);
        requestMobileLabel = findViewById(R.id.request_mobile);
        radioOther = findViewById(R.id.radioOtherButton);
        countryCodePicker = findViewById(R.id.ccp);
        otherNumberEdit = findViewById(R.id.otherNumber);


        // A new country clears the typed number and, after 50 ms, shows the keyboard on the number
        // field.
        countryCodePicker.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected() {
                otherNumberEdit.setText("");
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        Utils.showKeyboard(context, otherNumberEdit);
                    }
                }, 50);
            }
        });

        otherNumberEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        // Uses the saved country code when present, otherwise the device locale's country.
        String countryCode = prefs.getString("countryCode", "");

        if (countryCode != null && !countryCode.isEmpty())
            countryCodePicker.setCountryForNameCode(countryCode);
        else
            countryCodePicker.setCountryForNameCode(getResources().getConfiguration().locale.getCountry());
        // Links the edit text to the picker so isValidFullNumber and getFullNumber read the typed
        // digits with the country code.
        countryCodePicker.registerCarrierNumberEditText(otherNumberEdit);

        radioDefault.setText(Utils.translate("Mobile", prefs));
        // Each radio listener forces the other radio to the opposite state. When that state
        // changes the other listener runs first, and the outer listener's later styling lines then
        // overwrite it, so the final look matches the radio that changed first.
        radioDefault.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                radioOther.setChecked(!isChecked);
                radioDefault.setChecked(isChecked);

                radioDefault.setTextColor(Color.parseColor("#000000"));
                radioOther.setTextColor(Color.parseColor("#9D9D9D"));
                otherNumberEdit.clearFocus();
                otherNumberEdit.setEnabled(false);
                countryCodePicker.setCcpClickable(Boolean.FALSE);
                Utils.hideKeyboard(context, otherNumberEdit);
            }
        });
        // radioOther's listener is not attached yet, so only this listener runs and the screen
        // starts in mobile mode with the number field disabled.
        radioDefault.setChecked(true);

        requestMobileLabel.setText(Utils.translate("phoneNumber", prefs));

        radioOther.setText(Utils.translate("Other", prefs));
        // Enables the number field and picker, moves the caret to the end and shows the keyboard;
        // radioDefault's listener undoes these when it changes the state.
        radioOther.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                radioOther.setChecked(isChecked);
                radioDefault.setChecked(!isChecked);

                radioDefault.setTextColor(Color.parseColor("#9D9D9D"));
                radioOther.setTextColor(Color.parseColor("#000000"));
                otherNumberEdit.requestFocus();
                otherNumberEdit.setSelection(otherNumberEdit.getText().length());
                otherNumberEdit.setEnabled(true);
                countryCodePicker.setCcpClickable(Boolean.TRUE);
                Utils.showKeyboard(context, otherNumberEdit);
            }
        });

        // Without a services table the screen sends the user to login instead of building the
        // form.
        ServicesTable servicesTable = App.instance.servicesTable;

        if (servicesTable != null) {

            // Subjects are filtered by serviceType, and the names list keeps the definitions'
            // order so positions match.
            serviceDefinitions = servicesTable.getSubjects(serviceType);
            subjectNames = ServicesTable.toSubjectsTxt(serviceDefinitions, serviceType);

            subjectSpinner = findViewById(R.id.subject);

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, subjectNames) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    // With a single subject the spinner is disabled below, and this keeps its text
                    // black.
                    if (subjectNames.size() == 1) {
                        ((TextView) v).setTextColor(getResources().getColorStateList(R.color.black));
                    }
                    return v;
                }
            };

            adapter.setDropDownViewResource(R.layout.spinner_item);

            subjectSpinner.setAdapter(adapter);
            subjectSpinner.setPrompt(Utils.translate("Chooseasubject", prefs));

            subjectSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard();
                    // Returning false lets the spinner still open after the keyboard is hidden.
                    return false;
                }
            });

            // if have only one option, set it and disable the selection.
            if (subjectNames.size() == 1) {
                subjectSpinner.setSelection(0);
                subjectSpinner.setEnabled(false);
                subjectSpinner.setBackgroundColor(getResources().getColor(R.color.white));
            }

            timeFromView = findViewById(R.id.request_time_from);
            timeToView = findViewById(R.id.request_time_to);
            dateView = findViewById(R.id.request_date);

            // This calendar holds the current time; the date picker and the default times below
            // read it.
            Calendar calendar = Calendar.getInstance();
            final SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
            String currentDate = sdf.format(new Date());
            dateView.setText(currentDate);

            selectedYear = calendar.get(Calendar.YEAR);
            selectedMonth = calendar.get(Calendar.MONTH);
            selectedDay = calendar.get(Calendar.DAY_OF_MONTH);

            // The month arrives zero-based and is stored as given, matching Calendar.MONTH.
            final DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    Calendar c = Calendar.getInstance();
                    c.set(year, monthOfYear, dayOfMonth);

                    String selectedDate = sdf.format(c.getTime());

                    dateView.setText(selectedDate);

                    selectedYear = year;
                    selectedMonth = monthOfYear;
                    selectedDay = dayOfMonth;
                }
            };

            dateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens on the date in calendar, not on the date last picked.
                    DatePickerDialog dpd = new DatePickerDialog(RequestCallActivity.this, datePickerListener,
                            calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

                    dpd.setTitle(Utils.translate("Selectdate", prefs));

                    // The earliest pickable moment is 10 seconds before now, so today stays
                    // selectable.
                    dpd.getDatePicker().setMinDate(new Date().getTime() - 10000);


                    Calendar nextWeek = Calendar.getInstance();

                    // Adding 7 to the day of month relies on the lenient Calendar: day 28 + 7 = 35
                    // rolls into the next month.
                    nextWeek.set(Calendar.DAY_OF_MONTH, nextWeek.get(Calendar.DAY_OF_MONTH) + 7);

                    dpd.getDatePicker().setMaxDate(nextWeek.getTimeInMillis());

                    dpd.show();
                }
            });

            // Joda months run 1 to 12, so subtracting 1 gives the zero-based month Calendar uses.
            weekCalendar.setOnDateClickListener(new OnDateClickListener() {

                @Override
                public void onDateClick(DateTime dateTime) {
                    selectedYear = dateTime.getYear();
                    selectedMonth = dateTime.getMonthOfYear() - 1;
                    selectedDay = dateTime.getDayOfMonth();
                    hideKeyboard();
                }
            });

            weekCalendar.setSelectedDate(new DateTime());

            // When rescheduling, the subject and number come from the History, so their sections
            // are hidden.
            if (history != null) {
                findViewById(R.id.frameSubject).setVisibility(View.GONE);
                findViewById(R.id.layoutNumber).setVisibility(View.GONE);

                // If the History target differs from the saved phone, the mobile option is
                // disabled and the target is prefilled as "+target".
                if (!history.getTarget().contentEquals(prefs.getString("phoneNumber", ""))) {
                    radioDefault.setEnabled(false);
                    otherNumberEdit.setText("+" + history.getTarget());
                }

                try {
                    SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    // The stored request time uses "yyyy-MM-dd HH:mm:ss", and TimeHelper converts
                    // it for the date label.
                    String selectedDate = TimeHelper.convertDateLocal(history.getRequestDateTime(), "yyyy-MM-dd HH:mm:ss", "dd-MMM-yyyy");
                    dateView.setText(selectedDate);
                    // The week calendar gets the time parsed as UTC.
                    DateTime dateTimeHistory = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withZoneUTC().parseDateTime(history.getRequestDateTime());

                    weekCalendar.setSelectedDate(dateTimeHistory);

                    Date convertedDate = simpledateformat.parse(TimeHelper.convertDateLocal(history.getRequestDateTime(), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss"));

                    Calendar c = Calendar.getInstance();
                    c.setTime(convertedDate);

                    selectedYear = c.get(Calendar.YEAR);
                    selectedMonth = c.get(Calendar.MONTH);
                    selectedDay = c.get(Calendar.DAY_OF_MONTH);

                    fromHour = c.get(Calendar.HOUR_OF_DAY);
                    fromMinute = c.get(Calendar.MINUTE);

                    // These end values are placeholders; the rounding below replaces them.
                    c.add(Calendar.MINUTE, 15);

                    toHour = c.get(Calendar.HOUR_OF_DAY);
                    toMinute = c.get(Calendar.MINUTE);

                    // Round the start to the half hour: minutes 1 to 30 become :30, minutes 31 to
                    // 59 move to the next hour at :00, and :00 stays. The end is one hour after
                    // the rounded start: a 10:10 request gives 10:30 to 11:30, and a 10:40 or
                    // 10:50 request gives 11:00 to 12:00.
                    if (fromMinute > 0 && fromMinute <= 30) {
                        fromMinute = 30;
                        toMinute = 30;
                    } else {
                        if (fromMinute != 0)
                            fromHour++;
                        fromMinute = 0;
                        toMinute = 0;
                    }

                    toHour = fromHour + 1;

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // The loop does not stop at a match, so if several names match the last one stays
                // selected.
                int position = 0;
                for (String subject : subjectNames) {
                    if (subject.contentEquals(history.getSubject()))
                        subjectSpinner.setSelection(position);
                    position++;
                }
            } else {
                // A new request starts from the current hour, rounded by the same half-hour rule
                // as the History path.
                fromHour = calendar.get(Calendar.HOUR_OF_DAY);

                if (calendar.get(Calendar.MINUTE) > 0 && calendar.get(Calendar.MINUTE) <= 30) {
                    fromMinute = 30;
                    toMinute = 30;
                } else {
                    if (calendar.get(Calendar.MINUTE) != 0)
                        fromHour++;
                    fromMinute = 0;
                    toMinute = 0;
                }

                // Adding 1:30 to now gives an end one hour after the rounded start: 10:10 gives
                // 11:40, so the end is 11:30; 10:40 gives 12:10, so the end is 12:00. After 22:30
                // this moves calendar into the next day, which the date picker then opens on.
                calendar.add(Calendar.HOUR_OF_DAY, 1);
                calendar.add(Calendar.MINUTE, 30);
                toHour = calendar.get(Calendar.HOUR_OF_DAY);
            }

            // Zero-padded 24-hour text, e.g. 9 and 0 become "09:00".
            timeFromView.setText(String.format("%02d" + ":" + "%02d", fromHour, fromMinute));
            timeToView.setText(String.format("%02d" + ":" + "%02d", toHour, toMinute));

            timeFromView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The date is today with the current from time set through the deprecated
                    // local-time setters, and it is the picker's starting value.
                    Date date = new Date();
                    date.setHours(fromHour);
                    date.setMinutes(fromMinute);
                    hideKeyboard();

                    // Offers times in 30-minute steps and hides the day column, so only the hour
                    // and minute fields are used.
                    SingleDateAndTimeDialog.Builder builder = new SingleDateAndTimeDialog.Builder(RequestCallActivity.this)
                            .minutesStep(30)
                            .displayDays(false)
                            .displayListener(new SingleDateAndTimeDialog.DisplayListener() {
                                @Override
                                public void onDisplayed(SingleDateAndTimePicker singleDateAndTimePicker) {

                                }
                            })
                            .bottomSheet()
                            .curved()
                            .defaultDate(date)
                            .title(Utils.translate("Selecttime", prefs))
                            .listener(new SingleDateAndTimeDialog.Listener() {
                                @Override
                                public void onDateSelected(Date date) {
                                    int hour = date.getHours();
                                    int minutes = date.getMinutes();

                                    timeFromView.setText(String.format("%02d", hour) + ":" + String.format("%02d", minutes));

                                    fromHour = hour;
                                    fromMinute = minutes;

                                    // Same hour with a later start pushes the end one hour on and
                                    // keeps its minute: start 10:30 against end 10:00 gives an end
                                    // of 11:00.
                                    if (fromHour == toHour && fromMinute > toMinute) {
                                        toHour = fromHour + 1;
                                        timeToView.setText(String.format("%02d", toHour) + ":" + String.format("%02d", toMinute));
                                    } else if (fromHour > toHour || fromHour == toHour && fromMinute == toMinute) {
                                        toHour = fromHour + 1;
                                        toMinute = fromMinute;

                                        if (toHour >= 23) {
                                            toHour = 23;
                                            toMinute = 59;
                                        }

                                        timeToView.setText(String.format("%02d", toHour) + ":" + String.format("%02d", toMinute));
                                    }
                                }
                            });
                    builder.display();
                }
            });

            timeToView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The end picker starts from today with the current end time.
                    Date date = new Date();
                    date.setHours(toHour);
                    date.setMinutes(toMinute);
                    hideKeyboard();

                    SingleDateAndTimeDialog.Builder builder = new SingleDateAndTimeDialog.Builder(RequestCallActivity.this)
                            .minutesStep(30)
                            .bottomSheet()
                            .curved()
                            .displayDays(false)
                            .defaultDate(date)
                            .displayListener(new SingleDateAndTimeDialog.DisplayListener() {
                                @Override
                                public void onDisplayed(SingleDateAndTimePicker singleDateAndTimePicker) {

                                }
                            })
                            .title(Utils.translate("Selecttime", prefs))
                            .listener(new SingleDateAndTimeDialog.Listener() {
                                @Override
                                public void onDateSelected(Date date) {
                                    int hour = date.getHours();
                                    int minutes = date.getMinutes();

                                    toHour = hour;
                                    toMinute = minutes;

                                    timeToView.setText(String.format("%02d", toHour) + ":" + String.format("%02d", toMinute));

                                    // The start time is kept before the end, mirroring the
                                    // start-time picker. An end of 10:15 against a start of 10:30
                                    // makes the start 09:30. In both branches the start is not
                                    // allowed below 00:00.
                                    if (toHour == fromHour && toMinute < fromMinute) {
                                        fromHour = toHour - 1;

                                        if (fromHour < 0) {
                                            fromHour = 0;
                                            fromMinute = 0;
                                        }

                                        timeFromView.setText(String.format("%02d", fromHour) + ":" + String.format("%02d", fromMinute));
                                    } else if (toHour < fromHour || toHour == fromHour && toMinute == fromMinute) {
                                        // An earlier end hour or an equal time puts the start one
                                        // hour before the end with the same minute: end 09:00
                                        // against start 10:00 gives 08:00; end 00:30 against start
                                        // 01:00 gives 00:00.
                                        fromHour = toHour - 1;
                                        fromMinute = toMinute;

                                        if (fromHour <= 0) {
                                            fromHour = 0;
                                            fromMinute = 0;
                                        }

                                        timeFromView.setText(String.format("%02d", fromHour) + ":" + String.format("%02d", fromMinute));
                                    }
                                }
                            });
                    builder.display();
                }
            });

        } else {
            // Runs when App.instance.servicesTable is null, in place of building the form.
            Utils.redirectToLogin(this);
        }
    }
}
