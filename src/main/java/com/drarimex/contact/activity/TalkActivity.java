/*
 * Lets the user pick a voice subject and be put through to an agent by phone. okClicked first
 * makes sure READ_PHONE_STATE is granted, then placeCall makes sure CALL_PHONE is granted.
 * placeCall shows a progress dialog and asks the selected subject's service backend for a call. On
 * success, dialAndRecord dials the number it got or the one configured and posts a history record;
 * on failure, recordFailedCall shows a toast and posts a history record with status "0". The
 * services list and the spinner share indices, and on resume a static flag in
 * CallBroadcastReceiver can bring up a rating dialog.
 */
package com.drarimex.contact.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.drarimex.contact.App;
import com.drarimex.contact.R;
import com.drarimex.contact.baseactivities.ActionBarActivity;
import com.drarimex.contact.models.CallbackTalkAgentNice;
import com.drarimex.contact.models.ImmediateCallback;
import com.drarimex.contact.models.RateDialogFragment;
import com.drarimex.contact.models.ServiceDefinition;
import com.drarimex.contact.models.ServicesTable;
import com.drarimex.contact.notification.CallBroadcastReceiver;
import com.drarimex.contact.rest.ApiService;
import com.drarimex.contact.rest.RestClient;
import com.drarimex.contact.ui.widget.NoDefaultSpinner;
import com.drarimex.contact.ui.widget.ToastCV;
import com.drarimex.contact.utils.TimeHelper;
import com.drarimex.contact.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TalkActivity extends ActionBarActivity {

    private NoDefaultSpinner subjectSpinner;
    private ProgressDialog progressDialog;
    /**
     * Spinner labels built from services in the same order, so a spinner position indexes both
     * lists; stays null when onCreate finds no services table.
     */
    private List<String> subjectLabels = null;

    /**
     * Voice subjects in spinner order; stays an empty list until onCreate replaces it with the
     * table's subjects.
     */
    private List<ServiceDefinition> services = new ArrayList();
    /**
     * Set in onCreate; dialAndRecord and onResume read this field, so they rely on onCreate having
     * run first.
     */
    private SharedPreferences prefs;
    /**
     * Set after the result for request code 200 has re-run placeCall, so that path re-runs at most
     * once per activity instance.
     */
    boolean permissionRetried = false;

    /**
     * Runs when the backend call request fails: it closes the dialog opened in placeCall, tells
     * the user whether lost connectivity or a server error is the likely cause, and posts a
     * history record with status "0" and an empty id and number. Both callbacks of that post are
     * empty, so its outcome is ignored.
     */
    private void recordFailedCall(final ServiceDefinition service) {
        progressDialog.dismiss();
        if(!Utils.isNetworkConnected(TalkActivity.this)) {
            Utils.showPoorConnectivityToast(TalkActivity.this);
        } else {
            Utils.showErrorToast(TalkActivity.this);
        }
        RestClient client = new RestClient();
        ApiService camelService = client.getApiService();
        SharedPreferences prefs = App.instance.getPreferences();

        camelService.addHistoryOneContact("AddHistoryOneContact",
                prefs.getString("token", ""), "", "0",
                prefs.getString("organization", ""), service.getR_Language(),
                prefs.getString("phoneNumber", ""), prefs.getString("email", ""),
                "talk", service.getDisplayName(), "", "",
                TimeHelper.currentGmtTimestamp(), prefs.getString("location", ""), TimeHelper.currentGmtTimestamp(),
                new Callback<Response>() {
                    @Override
                    public void success(Response embeddedResponse, Response normalResponse) {
                    }
                    @Override
                    public void failure(RetrofitError error) {
                    }
                }
        );
    }

    /**
     * Dials the agent and logs the attempt. A non-null callback, from the immediate-call path,
     * supplies the access number and the history id. A null callback, from the "nice" path, falls
     * back to the service's routing prefix and an empty id.
     */
    private void dialAndRecord(ImmediateCallback callback, final ServiceDefinition service) {
        progressDialog.dismiss();
        String number = "";
        if(callback != null) {
            number = callback.get_access_number();
        } else {
            number = service.getGVP_ROUTINGPREFIX();
        }

        // Numbers starting with "000" are dialed without that prefix, others in international form
        if(!service.getR_Customer().equalsIgnoreCase("nice")) {
            // Only customers other than "nice" are rewritten; for example "00012345" becomes
            // "12345" and "12345" becomes "+12345", while "nice" numbers are dialed unchanged.
            if(number.startsWith("000"))
                number = number.substring(3);
            else
                number = "+" + number;
        }

       // ACTION_CALL places the call directly with no dialer confirmation, which needs CALL_PHONE,
       // so the permission is checked again here before starting it.
       Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+number));
        if (checkCallingOrSelfPermission(
                "android.permission.CALL_PHONE")== PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(intent, 103);
        } else {
            // Without the permission the user only gets a toast, yet the history record below is
            // still posted with status "1".
            ToastCV.show(this,Utils.translate("Pleaseallowapptomakephonecallinyoursettings",prefs));
        }

        // The number is read again here so the history record gets the number before the prefix
        // rewrite above.
        String gvpId = "";
        String freenumber = "";
        if(callback != null) {
            gvpId = callback.get_id();
            freenumber = callback.get_access_number();
        } else {
            freenumber = service.getGVP_ROUTINGPREFIX();
        }
        // This preference flag is separate from the service's R_Customer check used elsewhere;
        // only when it is false is a history record posted.
        if(!prefs.getBoolean("nice",false)) {
            RestClient client = new RestClient();
            ApiService camelService = client.getApiService();
            camelService.addHistoryOneContact("AddHistoryOneContact",
                    prefs.getString("token", ""), gvpId, "1",
                    prefs.getString("organization", ""), service.getR_Language(),
                    prefs.getString("phoneNumber", ""), prefs.getString("email", ""),
                    "talk", service.getDisplayName(), freenumber, "",
                    TimeHelper.currentGmtTimestamp(), prefs.getString("location", ""), TimeHelper.currentGmtTimestamp(),
                    new Callback<Response>() {
                        @Override
                        public void success(Response embeddedResponse, Response normalResponse) {
                        }

                        @Override
                        public void failure(RetrofitError error) {
                        }
                    }
            );
        }
    }

    /**
     * Needs a selected subject and CALL_PHONE. When the permission is missing, it asks with code
     * 200 and returns, and onRequestPermissionsResult calls back in here. With the permission
     * granted, the selected service picks the backend: "nice" customers get talkAgentNice on root
     * plus path, and all others get immediateCall on root, ":" and port, then path.
     */
    private void placeCall() {
        SharedPreferences prefs = App.instance.getPreferences();

        if (subjectSpinner.getSelectedItemPosition() != AdapterView.INVALID_POSITION) {
            if (checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                String[] PERMISSIONS = {Manifest.permission.CALL_PHONE};
                // requestPermissions exists only from API 23, hence this guard; on older versions
                // nothing is requested and the method just returns.
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    requestPermissions(PERMISSIONS,200);
                }
                return;
            } else {
                // Indeterminate dialog with empty title and message; whichever callback fires
                // dismisses it, through dialAndRecord or recordFailedCall.
                progressDialog = ProgressDialog.show(TalkActivity.this,"","",true);
                // The spinner position indexes services directly, since the labels were built from
                // this list in order.
                final ServiceDefinition service = services.get(subjectSpinner.getSelectedItemPosition());
                // Used only on the immediate-call path; its ImmediateCallback carries the access
                // number and id that dialAndRecord needs.
                Callback<ImmediateCallback> immediateCallCallback = new Callback<ImmediateCallback>() {
                    @Override
                    public void success(ImmediateCallback callback, Response response) {
                        dialAndRecord(callback,service);
                    }
                    @Override
                    public void failure(RetrofitError error) {
                        recordFailedCall(service);
                    }
                };

                String email = prefs.getString("email", "");
                String phoneNumber = prefs.getString("phoneNumber", "");
                String token = prefs.getString("token", "");
                String organization = prefs.getString("organization", "");
                String lang = prefs.getString("lang", "");
                String location = prefs.getString("location", "");
                String service_name = service.getDisplayName();
                if(service.getR_Customer().equalsIgnoreCase("nice")) {
                    RestClient client = new RestClient(service.getRoot() + service.getPath());
                    ApiService niceApiCamelCall = client.getApiService();
                    niceApiCamelCall.talkAgentNice(email,token,organization,phoneNumber,lang,location,App.instance.deviceModel,App.instance.osVersion,App.instance.appVersion,service.getGMS_Resource_Group(),service_name,service.getObjectId_trafficlight(), TimeHelper.currentGmtTimestamp(),new Callback<CallbackTalkAgentNice>() {
                        @Override
                        public void success(CallbackTalkAgentNice callback, Response response) {
                            // The response body is not used; passing null makes dialAndRecord dial
                            // the service's routing prefix.
                            dialAndRecord(null,service);
                        }
                        @Override
                        public void failure(RetrofitError error) {
                            recordFailedCall(service);
                        }
                    });
                } else {
                    RestClient client = new RestClient(service.getRoot() + ":" + service.getPort() + service.getPath());
                    ApiService camelApiCall = client.getApiService();
                    // The user's number is sent twice, as it is and with "00" in front, for
                    // example "3312345" and "003312345".
                    camelApiCall.immediateCall(service.getR_Customer(), service.getR_ServiceFamily(), service.getR_service(), service.getR_Language(), App.instance.deviceId, App.instance.deviceModel, App.instance.osVersion, App.instance.appVersion, service.getGMS_Resource_Group(),service.getGVP_ROUTINGPREFIX(), phoneNumber,"00"+phoneNumber, email, service_name, "", immediateCallCallback);
                    // This toast appears only on the immediate-call path, right after the request
                    // is queued.
                    ToastCV.show(TalkActivity.this, Utils.translate("Dialingnumberpleasewait",prefs));
                }
            }
        } else {
            // Reached when no subject is selected; onCreate preselects one only when there is a
            // single subject.
            ToastCV.show(TalkActivity.this, Utils.translate("Pleaseselectasubject",prefs));
        }
    }

    public void cancelClicked(View v) {
        finish();
    }

    /**
     * Called by the OK button. When READ_PHONE_STATE is missing, it asks with code 11 unless the
     * system wants a rationale shown; in that case the tap does nothing. When the permission is
     * already granted, it goes straight to placeCall.
     */
    public void okClicked(View v) {
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_PHONE_STATE)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        11);
            }
        } else {
            placeCall();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 11 and 101 go on to placeCall only when the permission was granted; code 200 is
        // the CALL_PHONE request made by placeCall.
        switch (requestCode) {
            case 11:
            case 101:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    placeCall();
                }
                break;
            case 200:
                // The call permission request is retried only once; an interrupted request
                // delivers empty arrays and is not retried.
                if(!permissionRetried && permissions.length > 0 && !permissions[0].contentEquals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // placeCall checks the permission itself, so after a denial it asks once more;
                    // the flag set next stops any further rounds.
                    placeCall();
                    permissionRetried = true;
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be assigned before any translation below reads it.
        prefs = App.instance.getPreferences();
        setContentView(R.layout.activity_talk);

        View actionBar = getSupportActionBar().getCustomView();
        ((TextView)actionBar.findViewById(R.id.labelTopBar)).setText(Utils.translate("Talkwithanagent",prefs));

        subjectSpinner = findViewById(R.id.spinner);
        ServicesTable servicesTable = App.instance.servicesTable;
        if(servicesTable != null) {
            // Both calls use the same "VOICE" filter, which keeps labels and services aligned by
            // index.
            services = servicesTable.getSubjects("VOICE");
            subjectLabels = ServicesTable.toSubjectsTxt(services,"VOICE");

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, subjectLabels) {

                // With a single subject the spinner is disabled below, so its label is forced
                // black here.
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    if (subjectLabels.size() == 1) {
                        ((TextView) view).setTextColor(getResources().getColorStateList(R.color.black));
                    }
                    return view;
                }
            };

            adapter.setDropDownViewResource(R.layout.spinner_item);
            subjectSpinner.setAdapter(adapter);
            subjectSpinner.setPrompt(Utils.translate("Chooseasubject",prefs));
            // A single subject is preselected and locked, so OK works without the user choosing
            // anything.
            if(subjectLabels.size() == 1)
            {
                subjectSpinner.setSelection(0);
                subjectSpinner.setEnabled(false);
                subjectSpinner.setBackgroundColor(getResources().getColor(R.color.white));
            }
            ((TextView)findViewById(R.id.talkTitle)).setText(Utils.translate("Iwanttotalkabout",prefs));
            ((Button)findViewById(R.id.buttonOk)).setText(Utils.translate("Ok",prefs));
            ((Button)findViewById(R.id.buttonCancel)).setText(Utils.translate("Cancel",prefs));
        } else {
            // Without a services table there are no subjects to offer, so the user is sent to log
            // in.
            Utils.redirectToLogin(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added; returning true only lets the empty menu be shown.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume resets the traffic light to the red clock.
        ImageView v = findViewById(R.id.trafficLight);
        v.setImageResource(R.drawable.clock_red);
        // The flag is static and shared with CallBroadcastReceiver. It is cleared only once the
        // dialog is shown, so it stays set while the survey preference is not "true" or no subject
        // is selected.
        if(CallBroadcastReceiver.show_rate_dialog) {
            Log.d("Survey",prefs.getString("survey", ""));
            if (prefs.getString("survey", "").equalsIgnoreCase("true")) {
                if (subjectSpinner.getSelectedItemPosition() != AdapterView.INVALID_POSITION) {
                    RateDialogFragment rate = new RateDialogFragment(this,false,subjectLabels.get(subjectSpinner.getSelectedItemPosition()));
                    rate.show();
                    CallBroadcastReceiver.show_rate_dialog = false;
                }
            }
        }
    }
}
