/*
 * Lets the user pick a chat subject and then starts a chat for it. onCreate fills the spinner from
 * the CHAT services in App.instance.servicesTable, or redirects to login when that table is null.
 * okClicked picks services by spinner position, so services and subjectTexts are used as parallel
 * lists. A service whose customer is "nice" opens WebViewActivity on a built link; any other
 * service first requests a callback chat over REST and, on success, opens GenesysChatActivity.
 * Both chats start with chatRequestCode, and their result can show a rating dialog.
 */
package com.drarimex.contact.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarimex.contact.App;
import com.drarimex.contact.R;
import com.drarimex.contact.baseactivities.BaseChat;
import com.drarimex.contact.data.api.pojo.CallbackDialog;
import com.drarimex.contact.models.RateDialogFragment;
import com.drarimex.contact.models.ServiceDefinition;
import com.drarimex.contact.models.ServicesTable;
import com.drarimex.contact.rest.ApiService;
import com.drarimex.contact.rest.RestClient;
import com.drarimex.contact.ui.widget.NoDefaultSpinner;
import com.drarimex.contact.ui.widget.ToastCV;
import com.drarimex.contact.utils.TimeHelper;
import com.drarimex.contact.utils.Utils;

import java.util.HashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@SuppressWarnings("deprecation")
public class PreChatActivity extends BaseChat {

    private NoDefaultSpinner subjectSpinner;
    /**
     * Request code for both chat launches, matched in onActivityResult.
     */
    public static int chatRequestCode = 101;
    /**
     * Display texts and service definitions, looked up with the same spinner index.
     */
    List<String> subjectTexts;
    List<ServiceDefinition> services;
    private ProgressDialog progressDialog;
    private boolean networkAvailable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = App.instance.getPreferences();
        setContentView(R.layout.activity_pre_chat);
        TextView title_bar = getSupportActionBar().getCustomView().findViewById(R.id.labelTopBar);

        // When the table is null, the spinner and lists stay unset and the activity redirects to
        // login instead.
        if (App.instance.servicesTable != null) {

            services = App.instance.servicesTable.getSubjects("CHAT");
            subjectTexts = ServicesTable.toSubjectsTxt(services, "CHAT");
            subjectSpinner = findViewById(R.id.spinner);
            ArrayAdapter adapter = new ArrayAdapter<String>(this,
                    R.layout.spinner_item, subjectTexts);
            adapter.setDropDownViewResource(R.layout.spinner_item);
            subjectSpinner.setAdapter(adapter);
            subjectSpinner.setPrompt(Utils.translate("Chooseasubject", preferences));
            // A single subject is selected and locked. With more subjects nothing is preselected
            // here, so okClicked relies on the user's choice.
            if (subjectTexts.size() == 1) {
                subjectSpinner.setSelection(0);
                subjectSpinner.setEnabled(false);
                subjectSpinner.setBackgroundColor( getResources().getColor(R.color.white));
            }
            title_bar.setText(Utils.translate("Chatwithanagent", preferences));
            TextView talk = findViewById(R.id.talkTitle);
            talk.setText(Utils.translate("Iwanttotalkabout", preferences));
            Button okButton=findViewById(R.id.buttonOk);
            okButton.setText(Utils.translate("Ok", preferences));
            Button cancelButton = findViewById(R.id.buttonCancel);
            cancelButton.setText(Utils.translate("Cancel", preferences));
        } else {
            Utils.redirectToLogin(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((ImageView)findViewById(R.id.trafficLight)).setImageResource(R.drawable.clock_red);
    }

    public void cancelClicked(View v) {
        finish();
    }

    public void okClicked(View v) {

        SharedPreferences preferences = App.instance.getPreferences();
        // INVALID_POSITION means no subject is chosen; that path only shows a toast.
        if (subjectSpinner.getSelectedItemPosition() != AdapterView.INVALID_POSITION) {
            networkAvailable = Utils.isNetworkConnected(this);
            if (!networkAvailable) {
                Utils.showPoorConnectivityToast(this);
            } else {
                // The chosen service is captured by the callback and the link builder below.
                ServiceDefinition service = services.get(subjectSpinner.getSelectedItemPosition());
                // The dialog is shown before the branch. The "nice" path dismisses it at once, and
                // the REST path dismisses it in either callback.
                progressDialog = ProgressDialog.show(PreChatActivity.this, "", "", true);
                Callback<CallbackDialog> callback = new Callback<CallbackDialog>() {

                    @Override
                    public void failure(RetrofitError error) {
                        Log.d("Retrofit", String.valueOf(error.getMessage()));
                        progressDialog.dismiss();
                        Utils.showErrorToast(PreChatActivity.this);
                    }

                    @Override
                    public void success(CallbackDialog dialog, Response response) {
                        Intent intent = new Intent(PreChatActivity.this, GenesysChatActivity.class);
                        intent.setAction("com.genesys.gms.mobile.callback.demo.legacy.action.GENESYS_START_CHAT");
                        // The comet address is root, colon, port, then "/genesys/cometd". For
                        // example, root R and port 8080 give R + ":8080/genesys/cometd".
                        intent.putExtra("com.genesys.gms.mobile.callback.demo.legacy.extra.CometUrl", service.getRoot() + ":" + service.getPort() + "/genesys/cometd");
                        intent.putExtra("com.genesys.gms.mobile.callback.demo.legacy.extra.Subject", service.getDisplayName());
                        intent.putExtra("com.genesys.gms.mobile.callback.demo.legacy.extra.ChatId", dialog.getId());
                        intent.putExtra("com.genesys.gms.mobile.callback.demo.legacy.extra.Message", dialog.getText());
                        intent.putExtra("com.genesys.gms.mobile.callback.demo.legacy.extra.Mailbox", service.getMailbox());
                        intent.putExtra("com.genesys.gms.mobile.callback.demo.legacy.extra.RCustomer", service.getR_Customer());
                        intent.putExtra("com.genesys.gms.mobile.callback.demo.legacy.extra.RLanguage", service.getR_Language());
                        // SINGLE_TOP with CLEAR_TOP reuses a chat activity already on the stack
                        // instead of stacking a second one.
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivityForResult(intent, chatRequestCode);
                        // The activity may have been destroyed by the time the callback runs, so a
                        // failed dismiss is only logged.
                        try {
                            progressDialog.dismiss();
                        }
                        catch (Exception e) {
                            Log.d("progress", "no more attached");
                        }


                    }
                };

                String firstName = preferences.getString("firstName", "");
                String lastName = preferences.getString("lastName", "");
                String email = preferences.getString("email", "");
                String phone = preferences.getString("phoneNumber", "");
                String token = preferences.getString("token", "");
                String organization = preferences.getString("organization", "");
                String location = preferences.getString("location", "");
                String lang = preferences.getString("lang", "");

                // Falls back in order: the "GMSUser" property, then the app's "gms_user", then
                // "myuser".
                String chatUserId = sharedPreferences.getString("com.genesys.gms.mobile.callback.demo.legacy.property.GMSUser", App.instance.getPreferences().getString("gms_user", "myuser"));

                HashMap<String, String> userData = new HashMap<>();
                userData.put("_customer_number", phone);
                userData.put("usr_customer_name", firstName +" "+lastName);
                userData.put("usr_reason", service.getDisplayName());
                userData.put("_device_notification_id", chatUserId);
                userData.put("_device_os", "comet");

                // The customer name is compared ignoring case, so "NICE" also takes the web view
                // path.
                if(service.getR_Customer().equalsIgnoreCase("nice")) {
                    String link = App.instance.setting(R.string.nice_chat_url) +
                            "email={email}&"+
                            "token={token}&"+
                            "idService={idService}&"+
                            "organization={organization}&"+
                            "location={location}&"+
                            "lang={lang}&"+
                            "os={os}&"+
                            "osversion={osversion}&"+
                            "appversion={appversion}&"+
                            "deviceDatetime={deviceDatetime}";

                    // replace() swaps each placeholder for the stored value, encoded for the query string.
                    link = link.replace("{email}", Uri.encode(email))
                        .replace("{token}", Uri.encode(token))
                        .replace("{idService}", Uri.encode(service.getId()))
                        .replace("{organization}", Uri.encode(organization))
                        .replace("{location}", Uri.encode(location))
                        .replace("{lang}", Uri.encode(lang))
                        .replace("{os}", Uri.encode(App.instance.platform))
                        .replace("{osversion}", Uri.encode(App.instance.osVersion))
                        .replace("{appversion}", Uri.encode(App.instance.appVersion))
                        .replace("{deviceDatetime}", Uri.encode(TimeHelper.currentGmtTimestamp()));

                    // No request is made on this path, so the dialog is closed right away.
                    progressDialog.dismiss();

                    Intent webViewActivity = new Intent(this, WebViewActivity.class);
                    webViewActivity.putExtra("link", link);
                    webViewActivity.putExtra("chatNice", true);
                    startActivityForResult(webViewActivity, chatRequestCode);

                } else {

                    // The base URL is the service root, port and path. Only the "gms_user"
                    // preference (default "myuser") is sent as the user, and the phone gets a "00"
                    // prefix: "33612345678" becomes "0033612345678".
                    ApiService chatApi = new RestClient(service.getRoot() + ":" + service.getPort() + service.getPath()).getApiService();
                    chatApi.callbackChat(App.instance.getPreferences().getString("gms_user", "myuser"), service.getR_Customer(), service.getR_ServiceFamily(), service.getR_service(), service.getR_Language(), App.instance.deviceId, App.instance.platform, App.instance.osVersion, App.instance.appVersion, service.getDisplayName(), "comet", firstName, lastName, "00" + phone, email, "", callback);

                }
            }
        } else {
            ToastCV.show(this, Utils.translate("Pleaseselectasubject", preferences));
        }

    }

    /**
     * A rating dialog needs all of these: the chat request code, a non-null result, a true "rate"
     * extra and a "survey" preference equal to "true" ignoring case. The dialog title comes from
     * the subject still selected in the spinner.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SharedPreferences preferences = App.instance.getPreferences();
        if (requestCode == chatRequestCode && data != null) {
            boolean rate = data.getBooleanExtra("rate", false);
            if (rate && preferences.getString("survey", "").equalsIgnoreCase("true")) {
                RateDialogFragment rateDialog = new RateDialogFragment(this, true, subjectTexts.get(subjectSpinner.getSelectedItemPosition()));
                rateDialog.show();
            }
        }
    }
}
