/*
 * Shows a dialog that asks for a star rating and an optional comment on a chat or a call, then
 * posts them to the backend. onCreate fills in the translated labels and enables Send only when
 * the rating is at least 1. Send posts an AddSurvey request with the stored token, email and
 * organization, the type chat or talk, the subject, the whole-number rating, the trimmed comment
 * and a GMT timestamp. Success thanks the user and closes the dialog; failure re-enables Send and
 * shows a connectivity or generic error toast.
 */
package com.drarimex.contact.models;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.drarimex.contact.App;
import com.drarimex.contact.R;
import com.drarimex.contact.rest.RestClient;
import com.drarimex.contact.ui.widget.ToastCV;
import com.drarimex.contact.utils.TimeHelper;
import com.drarimex.contact.utils.Utils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Asks the user to rate the chat or call that just ended and sends the rating to the backend.
 */
public class RateDialogFragment extends AppCompatDialog {

    private final Activity activity;
    /**
     * Chooses both the title text and the type ("chat" or "talk") sent with the survey.
     */
    private final boolean isChat;
    private final String subject;

    public RateDialogFragment(Activity activity, boolean isChat, String subject) {
        super(activity);
        this.activity = activity;
        this.isChat = isChat;
        this.subject = subject;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_rate);
        final SharedPreferences preferences = App.instance.getPreferences();

        ((TextView) findViewById(R.id.rateTitle)).setText(Utils.translate(isChat ? "Rateyourchat" : "Rateyourcall", preferences));
        ((TextView) findViewById(R.id.rateSubject)).setText(subject);
        final RatingBar ratingBar = findViewById(R.id.rateBar);
        final EditText commentEdit = findViewById(R.id.rateComment);
        commentEdit.setHint(Utils.translate("Addacomment", preferences));
        final Button sendButton = findViewById(R.id.rateSend);
        sendButton.setText(Utils.translate("Send", preferences));
        Button cancelButton = findViewById(R.id.rateCancel);
        cancelButton.setText(Utils.translate("Cancel", preferences));

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
                // Keeps Send off below one star, e.g. a rating of 0.5 leaves it disabled.
                sendButton.setEnabled(rating >= 1);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before the request, so a second tap cannot post the rating twice while
                // the first request is pending.
                sendButton.setEnabled(false);
                // The rating is cast to int, which drops any fraction, e.g. 3.5 stars is sent as
                // "3".
                new RestClient().getApiService().addSurvey("AddSurvey", preferences.getString("token", ""),
                        preferences.getString("email", ""), preferences.getString("organization", ""),
                        isChat ? "chat" : "talk", subject, String.valueOf((int) ratingBar.getRating()),
                        commentEdit.getText().toString().trim(), TimeHelper.currentGmtTimestamp(), new Callback<Response>() {
                            @Override
                            public void success(Response body, Response response) {
                                // The toast goes through the activity, which stays in place after
                                // the dialog is dismissed.
                                ToastCV.show(activity, Utils.translate("Thankyouforyourfeedback", preferences));
                                dismiss();
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                // Re-enabled so the user can retry. The device's connection state,
                                // not the error kind, decides which toast appears.
                                sendButton.setEnabled(true);
                                if (!Utils.isNetworkConnected(activity))
                                    Utils.showPoorConnectivityToast(activity);
                                else
                                    Utils.showErrorToast(activity);
                            }
                        });
            }
        });
    }
}
