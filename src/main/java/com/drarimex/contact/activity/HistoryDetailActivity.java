/*
 * Shows one saved contact-history record (email, chat, talk, callback or techbar) and, for planned
 * callbacks and techbar visits, lets the user edit or cancel it. The record arrives as a
 * Serializable intent extra, and onCreate and onResume both redraw it through updateHistoryView.
 * For planned types, that method calls setupRequestButtons to fill the request card and wire the
 * buttons. The cancel button asks for confirmation and then takes one of two paths chosen by the
 * "nice" preference: cancelRequest calls a URL built from the record and then reports the new
 * status, while cancelNiceCallback sends the record's fields to a configured endpoint. Both paths
 * share one progress dialog and the same error handling, built on refusalMessage.
 */
package com.drarimex.contact.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarimex.contact.App;
import com.drarimex.contact.R;
import com.drarimex.contact.baseactivities.ActionBarActivity;
import com.drarimex.contact.data.api.pojo.CallbackException;
import com.drarimex.contact.models.CallbackCancelNice;
import com.drarimex.contact.models.History;
import com.drarimex.contact.rest.RestClient;
import com.drarimex.contact.ui.widget.ToastCV;
import com.drarimex.contact.utils.StringUtils;
import com.drarimex.contact.utils.TimeHelper;
import com.drarimex.contact.utils.Utils;
import com.joanzapata.iconify.widget.IconTextView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class HistoryDetailActivity extends ActionBarActivity {
    /**
     * The record on screen. It is replaced in onResume and changed by cancelRequest, so the click
     * listeners read whatever value it holds when clicked.
     */
    private History history;
    SharedPreferences preferences;
    /**
     * Shared by both cancel paths: it is shown before the network call and dismissed in every
     * callback branch.
     */
    private ProgressDialog progressDialog;
    private LinearLayout leftButton;
    private LinearLayout middleButton;
    private Context context;
    /**
     * Holds only the result of the last connectivity check made after a failed call.
     */
    private boolean connected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_history_detail);
        context = this;
        preferences = App.instance.getPreferences();
        Bundle extras = getIntent().getExtras();
        // The launching Intent must carry the History under the "history" key, because every later
        // step reads this field.
        history = (History) extras.getSerializable("history");

        // Drawn here and again in onResume, so the first launch draws twice; updateHistoryView
        // resets visibility each time, which keeps the second draw harmless.
        updateHistoryView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A record left in App.instance.updatedHistory replaces the shown one, and the field is
        // cleared so each update is taken only once.
        if (App.instance.updatedHistory != null) {
            history = App.instance.updatedHistory;
            App.instance.updatedHistory = null;
        }
        updateHistoryView();
    }

    /**
     * Cancels by calling a URL built from the record itself. On success it keeps the screen open,
     * hides the buttons and reports the new status to the server.
     */
    final void cancelRequest() {
        progressDialog = ProgressDialog.show(HistoryDetailActivity.this, "", "", true);
        // The message content serves as the base URL here, with the request id appended after a
        // slash.
        String cancelRequestUrl = history.getMsgContent() + "/" + history.getGenesysRequestID();
        RestClient client = new RestClient(cancelRequestUrl);
        client.getApiService().cancelRequest(new Callback<Response>() {
            @Override
            public void success(Response result, Response response) {
                // Only techbar and callback records get a success toast; other types are cancelled
                // without one.
                if (history.getActionType().toLowerCase().equals("techbar"))
                    ToastCV.show(HistoryDetailActivity.this, Utils.translate("YourAppointmentNowCancelled", preferences));
                else if (history.getActionType().toLowerCase().equals("callback"))
                    ToastCV.show(HistoryDetailActivity.this, Utils.translate("Yourservicerequestisnowcancelled", preferences));

                progressDialog.dismiss();
                RestClient clientServer = new RestClient();
                // The buttons are hidden and the status is set to CANCELLED locally before the
                // update is sent, so the screen shows the cancellation whatever that second call
                // returns.
                findViewById(R.id.reqButtonsContainer).setVisibility(View.GONE);
                history.setStatus("CANCELLED");
                // Sends the stored token, organization, phone and email with the record id and the
                // current GMT time in ISO form. Both callbacks are empty, so a failed update shows
                // nothing on screen.
                clientServer.getApiService().updateHistoryOneContact("UpdateHistoryOneContact", preferences.getString("token", ""), preferences.getString("organization", ""), preferences.getString("phoneNumber", ""), preferences.getString("email", ""), history.getId(), "CANCELLED", history.getRequestDateTime(), history.getLocation(), TimeHelper.formatCurrentGmt("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"), new Callback<Response>() {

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
                // A response means the server answered, and its body decides between the specific
                // and the generic message. No response means the call never completed, and a
                // network check then picks between a connectivity message and a generic error.
                if (error.getResponse() != null) {
                    String message = refusalMessage(error);

                    if (message.equals("Request cannot be cancelled or completed")) {
                        ToastCV.show(HistoryDetailActivity.this, Utils.translate("RequestCannotBeCancelled", preferences));
                    } else
                        ToastCV.show(HistoryDetailActivity.this, Utils.translate("Anerroroccurredpleasetryagainlater", preferences));
                } else {
                    connected = Utils.isNetworkConnected(context);
                    if (!connected) {
                        showConnectivityError();
                    } else {
                        Utils.showErrorToast(context);
                    }
                }

                // Dismissed after either branch, so the dialog closes on every failure.
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Cancels through the nice endpoint; used instead of cancelRequest when the "nice" preference
     * is set.
     */
    final void cancelNiceCallback() {
        // Collects the fields the cancel endpoint expects, taken from the record and the stored
        // token.
        String email = history.getEmail();
        String msisdn = history.getTarget();
        String customer = history.getCustomer();
        String token = preferences.getString("token", "");
        String language = history.getR_Language();
        String location = history.getLocation();
        String interactionId = history.getSubject();
        String historyId = history.getId();
        String deviceDate = TimeHelper.currentGmtTimestamp();

        String genesysRequestId = history.getGenesysRequestID();
        String eServiceId = history.getGenesysRequestID();
        String interactionServerId = history.getGenesysRequestID();
        String requestDateTime = history.getRequestDateTime();

        // For example "a-b-c" gives three parts, which become the request, eService and
        // interaction-server ids. "abc" gives one part, so all three stay the whole id, and any
        // parts past the third are dropped.
        String[] requestIdParts = history.getGenesysRequestID().split("-");

        // the request id is made of three dash-separated parts; otherwise the whole id is used
        if (requestIdParts.length > 2) {
            genesysRequestId = requestIdParts[0];
            eServiceId = requestIdParts[1];
            interactionServerId = requestIdParts[2];
        }

        // Three values held on App.instance are passed on unchanged.
        String niceFirstSetting = App.instance.niceFirstSetting;
        String niceSecondSetting = App.instance.niceSecondSetting;
        String niceThirdSetting = App.instance.niceThirdSetting;

        progressDialog = ProgressDialog.show(HistoryDetailActivity.this, "", "", true);

        // The endpoint comes from the app settings, not from the record as in cancelRequest.
        String url = App.instance.setting(R.string.nice_cancel_url);
        RestClient restClient = new RestClient(url);

        restClient.getApiService().cancelCallbackNice(email, token, msisdn, customer, niceFirstSetting, niceSecondSetting, niceThirdSetting, interactionId, language, location,
                deviceDate, eServiceId, interactionServerId, requestDateTime, genesysRequestId, historyId,
                new Callback<CallbackCancelNice>() {
                    @Override
                    public void success(CallbackCancelNice cancelNice, Response response) {
                        // Success needs a body with a payload whose msg is null. Any message in
                        // the payload counts as a failure even though the call itself succeeded.
                        if (cancelNice != null) {
                            if (cancelNice.getPayload() != null) {
                                if (cancelNice.getPayload().getMsg() == null) {
                                    if (history.getActionType().toLowerCase().equals("techbar"))
                                        ToastCV.show(HistoryDetailActivity.this, Utils.translate("YourAppointmentNowCancelled", preferences));
                                    else if (history.getActionType().toLowerCase().equals("callback"))
                                        ToastCV.show(HistoryDetailActivity.this, Utils.translate("Yourservicerequestisnowcancelled", preferences));

                                    // Unlike cancelRequest, this path closes the screen instead of
                                    // updating it.
                                    finish();
                                } else
                                    ToastCV.show(HistoryDetailActivity.this, Utils.translate("Anerroroccurredpleasetryagainlater", preferences));
                            } else
                                ToastCV.show(HistoryDetailActivity.this, Utils.translate("Anerroroccurredpleasetryagainlater", preferences));
                        } else
                            ToastCV.show(HistoryDetailActivity.this, Utils.translate("Anerroroccurredpleasetryagainlater", preferences));

                        // Reached after every branch above, so the dialog is dismissed whether or
                        // not the cancel succeeded.
                        progressDialog.dismiss();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (error.getResponse() != null) {
                            String message = refusalMessage(error);
                            if (message.equals("Request cannot be cancelled or completed")) {
                                ToastCV.show(HistoryDetailActivity.this, Utils.translate("RequestCannotBeCancelled", preferences));
                            } else
                                ToastCV.show(HistoryDetailActivity.this, Utils.translate("Anerroroccurredpleasetryagainlater", preferences));
                        } else {
                            connected = Utils.isNetworkConnected(context);
                            if (!connected) {
                                showConnectivityError();
                            } else {
                                Utils.showErrorToast(context);
                            }
                        }
                        progressDialog.dismiss();
                    }
                });
    }

    /**
     * The message of a refused request's CallbackException body, up to its first colon, so that
     * "Request cannot be cancelled or completed: <detail>" still matches. A body that is not the
     * expected JSON gives "", and so the generic error.
     */
    private static String refusalMessage(RetrofitError error) {
        try {
            CallbackException exception = (CallbackException) error.getBodyAs(CallbackException.class);
            // String.valueOf turns a null message into "null", which matches no expected text. For
            // "Request cannot be cancelled or completed: x", the split keeps the part before the
            // colon and trims it.
            return exception == null ? "" : String.valueOf(exception.getMessage()).split(":")[0].trim();
        } catch (RuntimeException notJson) {
            return "";
        }
    }

    private void showConnectivityError() {
        ToastCV.showMessage(context, R.string.error_poor_connectivity_cancel_request);
    }

    /**
     * Fills the request card with the planned date, time slot and target number, and colours the
     * edit and cancel buttons. It then hides the buttons when the request can no longer change and
     * wires their clicks.
     */
    private void setupRequestButtons() {
        IconTextView requestCalIcon = findViewById(R.id.requestCalIcon);
        IconTextView requestTimeIcon = findViewById(R.id.requestTimeIcon);
        IconTextView requestPhoneIcon = findViewById(R.id.requestPhoneIcon);
        IconTextView reqEditIcon, reqCancelIcon;
        TextView reqEditLabel, requestCal, requestTime, requestPhone;

        requestCal = findViewById(R.id.requestCal);
        requestTime = findViewById(R.id.requestTime);
        requestPhone = findViewById(R.id.requestPhone);
        leftButton = findViewById(R.id.requestLeftButton);
        middleButton = findViewById(R.id.requestMiddleButton);
        reqEditIcon = findViewById(R.id.reqEditIcon);
        reqEditLabel = findViewById(R.id.reqEditLabel);
        reqCancelIcon = findViewById(R.id.reqCancelIcon);

        leftButton.setBackgroundColor(App.instance.editButtonColor);
        reqEditIcon.setTextColor(App.instance.editButtonTextColor);
        reqEditLabel.setTextColor(App.instance.editButtonTextColor);

        middleButton.setBackgroundColor(App.instance.cancelButtonColor);

        String historyDateTime, datePart, timePart;

        // Converts the stored request time to local time in the same pattern, so a 19-character
        // value comes back.
        historyDateTime = TimeHelper.convertDateLocal(history.getRequestDateTime(), "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd HH:mm:ss");

        // In a 19-character value, indices 0 to 9 hold the date and 11 to 15 hold hours and
        // minutes. Length minus 3 is 16, which drops the seconds.
        datePart = historyDateTime.substring(0, 10);

        timePart = historyDateTime.substring(11, historyDateTime.length() - 3);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Parses in the default zone because the string was already converted to local time above.
        sdf.setTimeZone(TimeZone.getDefault());
        try {
            Date date = sdf.parse(historyDateTime);
            // show the end of the slot: 30 minutes for techbar, 15 otherwise
            if (!preferences.getBoolean("nice", false)) {
                int minutesToAdd;
                String type = history.getActionType();
                if (type.toLowerCase().equals("techbar"))
                    minutesToAdd = 30;
                else
                    minutesToAdd = 15;
                // For a techbar starting at 14:00, 30 times 60000 adds 1,800,000 ms, and the label
                // becomes "14:00 - 14:30".
                date.setTime(date.getTime() + minutesToAdd * 60000);
                // The formatted value has the same 19-character layout, so the same substring
                // bounds give its hours and minutes.
                timePart += " - " + sdf.format(date).substring(11, historyDateTime.length() - 3);
            }
        } catch (ParseException e) {
            // If parsing fails, the label keeps only the start time.
            e.printStackTrace();
        }
        requestCal.setText(datePart);
        requestTime.setText(timePart);
        requestPhone.setText("+" + history.getTarget());

        String requestDateTime = history.getRequestDateTime();
        String currentDate = TimeHelper.currentGmtTimestamp();
        // The strings are compared character by character, which orders them by time only when
        // both share one fixed-width layout. An equal value counts as past.
        boolean requestIsPast = requestDateTime.compareTo(currentDate) <= 0;

        // The buttons stay only for a record whose status is exactly "SUCCESS" and whose time is
        // still ahead.
        if (!history.getStatus().contentEquals("SUCCESS") || requestIsPast) {
            findViewById(R.id.reqButtonsContainer).setVisibility(View.GONE);
        }

        // Edit opens RequestCallActivity with the current record under the same "history" key this
        // screen reads.
        leftButton.setOnClickListener((View v) -> {
            Intent i = new Intent(HistoryDetailActivity.this, RequestCallActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("history", history);
            i.putExtras(bundle);

            startActivity(i);
        });

        middleButton.setOnClickListener((View v) -> {
            // Types other than callback and techbar get an empty dialog message.
            String dialogText = "";
            String type = history.getActionType();

            if (type.toLowerCase().equals("callback")) {
                dialogText = Utils.translate("Doyoureallywanttocancelthecall", preferences);
            } else if (type.toLowerCase().equals("techbar")) {
                dialogText = Utils.translate("DoYouReallyWantToCancelTheAppointment", preferences);
            }

            // "Yes" sits on the negative button and triggers the cancel. "No" sits on the positive
            // button and only closes the dialog, since its listener is null.
            new AlertDialog.Builder(HistoryDetailActivity.this).setTitle("Alert").setMessage(dialogText).setIcon(android.R.drawable.ic_dialog_alert)
                    .setNegativeButton(
                            StringUtils.formatLabel(Utils.translate("Yes", preferences)),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    //cancel the request
                                    if (preferences.getBoolean("nice", false)) {
                                        cancelNiceCallback();
                                    } else {
                                        cancelRequest();
                                    }
                                }
                            }).setPositiveButton(StringUtils.formatLabel(Utils.translate("No", preferences)), null).show();
        });
    }

    /**
     * Redraws the whole record. Colours and labels come first, then a branch on the action type
     * sets the icon, caption and content, and finally the location and subject are filled in.
     */
    private void updateHistoryView() {
        TextView historyDetailIconTop = findViewById(R.id.historyDetailIconTop);
        TextView historyDetailTextTop = findViewById(R.id.historyDetailTextTop);
        TextView historyDetailIconBottom = findViewById(R.id.historyDetailIconBottom);
        TextView historyDetailTextBottom = findViewById(R.id.historyDetailTextBottom);
        TextView historyLocationIconBottom = findViewById(R.id.historyLocationIconBottom);
        TextView historyLocationTextBottom = findViewById(R.id.historyLocationTextBottom);

        historyDetailIconTop.setBackgroundColor(App.instance.iconBackgroundColor);
        historyDetailIconTop.setTextColor(App.instance.iconTextColor);
        historyDetailTextTop.setTextColor(App.instance.detailTextColor);
        historyDetailTextTop.setText(Utils.translate("Ichattedabout", preferences));
        historyDetailIconBottom.setBackgroundColor(App.instance.iconBackgroundColor);
        historyDetailIconBottom.setTextColor(App.instance.iconTextColor);
        historyDetailTextBottom.setTextColor(App.instance.detailTextColor);
        historyLocationIconBottom.setBackgroundColor(App.instance.iconBackgroundColor);
        historyLocationIconBottom.setTextColor(App.instance.iconTextColor);
        historyLocationTextBottom.setTextColor(App.instance.detailTextColor);
        findViewById(R.id.historyDetailTopBar).setBackgroundColor(App.instance.topBarColor);

        TextView reqEditLabel = findViewById(R.id.reqEditLabel);
        TextView reqCancelLabel = findViewById(R.id.textView6);
        reqEditLabel.setText(Utils.translate("Edit", preferences));
        reqCancelLabel.setText(Utils.translate("Cancel", preferences));

        TextView topBarLabel = getSupportActionBar().getCustomView().findViewById(R.id.labelTopBar);
        topBarLabel.setText(Utils.translate("Viewhistory", preferences));

        // The device timestamp is preferred; if it is empty, the request time is used instead.
        String dateTime = history.getDeviceDatetime().isEmpty() ? history.getRequestDateTime() : history.getDeviceDatetime(),
                datePart, timePart;

        dateTime = TimeHelper.convertDateLocal(dateTime, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss");

        datePart = dateTime.substring(0, 10);
        // Uses the same slicing as setupRequestButtons: the date from the first ten characters,
        // and hours and minutes from index 11 up to length minus 3.
        timePart = dateTime.substring(11, dateTime.length() - 3);


        TextView history_cal = findViewById(R.id.history_cal);
        TextView history_time = findViewById(R.id.history_time);
        TextView dateLabel = findViewById (R.id.dateLabel);
        history_cal.setText(datePart);
        history_time.setText(timePart);
        historyDetailTextBottom.setText(Utils.translate("Ichattedabout", preferences));

        final String type = history.getActionType();
        String historyDetailText = "";
        View line = findViewById(R.id.historyDetailContent);
        View requestCard = findViewById(R.id.historyRequestContent);
        View reqButtonsContainer = findViewById(R.id.reqButtonsContainer);
        // Both request views are hidden first, so a redraw after a type change or a cancel starts
        // clean. Only the callback and techbar branch shows them again.
        requestCard.setVisibility(View.GONE);
        reqButtonsContainer.setVisibility(View.GONE);
        LinearLayout locationLayout = findViewById(R.id.ll_location);
        TextView contentTextView = findViewById(R.id.contentTextView);
        contentTextView.setMovementMethod(new ScrollingMovementMethod());
        // Types are matched exactly and case-sensitively here, whereas the button code lowercases
        // them first. An unmatched type leaves the icon as it was and the caption empty.
        if (type.contentEquals("email")) {
            historyDetailIconTop.setText("{fa-envelope}");
            historyDetailText = Utils.translate("IWroteAbout", preferences) + "...";
            dateLabel.setText(Utils.translate("Senton", preferences));
            try {
                // The content is URL-decoded. If decoding throws, the text and the content line
                // are left as they were.
                contentTextView.setText(URLDecoder.decode(history.getMsgContent(), "UTF-8"));
                line.setVisibility(View.VISIBLE);
            } catch (Exception ignore) {
            }
        }// chat
        else if (type.contentEquals("chat")) {
            historyDetailIconTop.setText("{fa-comment}");
            historyDetailText = Utils.translate("Ichattedabout", preferences);
            dateLabel.setText(Utils.translate("Startedon", preferences));
            try {
                // An empty chat message leaves the content line as it was instead of showing a
                // blank.
                if (!history.getMsgContent().isEmpty()) {
                    contentTextView.setText(URLDecoder.decode(history.getMsgContent(), "UTF-8"));
                    line.setVisibility(View.VISIBLE);
                }
            } catch (Exception ignore) {
            }
        }
        // talk
        else if (type.contentEquals("talk")) {
            historyDetailIconTop.setText("{fa-phone}");
            historyDetailText = Utils.translate("Italkedabout", preferences);
            dateLabel.setText(Utils.translate("Startedon", preferences));
            line.setVisibility(View.GONE);
        }// callback and techbar
        else if (type.contentEquals("callback")
                || type.contentEquals("techbar")) {
            if (type.contentEquals("callback")) {
                historyDetailIconTop.setText("{fa-calendar-check-o}");
                historyDetailText = Utils.translate("Iplannedtotalkabout", preferences);
            } else if (type.contentEquals("techbar")) {
                historyDetailIconTop.setText("{fa-stethoscope}");
                historyDetailText = Utils.translate("Iplannedtotalkabout", preferences);
            }

            dateLabel.setText(Utils.translate("Requestedon", preferences));
            line.setVisibility(View.GONE);

            requestCard.setVisibility(View.VISIBLE);
            reqButtonsContainer.setVisibility(View.VISIBLE);
            // Called after the card is made visible, so its own checks can hide the buttons again.
            setupRequestButtons();
        }

        // The location is URL-decoded when present; an empty one hides the whole location row.
        if (!history.getLocation().isEmpty()) {
            locationLayout.setVisibility(View.VISIBLE);
            try {
                historyLocationTextBottom.setText(URLDecoder.decode(history.getLocation(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else
            locationLayout.setVisibility(View.GONE);
        // Set last, replacing the caption written near the top of this method. The bottom text
        // likewise ends as the subject.
        historyDetailTextTop.setText(historyDetailText);
        historyDetailTextBottom.setText(history.getSubject());


    }
}
