/*
 * Runs the login screen. onCreate first tries to resend a chat record saved in preferences,
 * records platform, OS and app version on the App singleton, binds views and handlers, fills the
 * email and phone fields from preferences, and then calls LoginManager.login(false). Submitting
 * the email saves it to preferences, clears "remoteURL" and then calls
 * LoginManager.resolveRemoteUrl, while submitting the password or code calls
 * LoginManager.login(true). Four screens share one layout, and showScreen leaves at most one of
 * them visible. An activity result with code 1 saves the phone number and then runs CheckLogin
 * with a LoginManager callback.
 */
package com.drarimex.contact.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.drarimex.contact.App;
import com.drarimex.contact.R;
import com.drarimex.contact.models.ChatInfo;
import com.drarimex.contact.rest.ApiService;
import com.drarimex.contact.rest.RestClient;
import com.drarimex.contact.services.LoginManager;
import com.drarimex.contact.ui.widget.ToastCV;
import com.drarimex.contact.utils.Log;
import com.drarimex.contact.utils.Utils;
import com.hbb20.CountryCodePicker;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@SuppressWarnings("deprecation")
public class LoginActivity extends AppCompatActivity {

    public EditText emailField;
    public EditText passwordField;
    public EditText phoneField;

    /**
     * Reset to 0 in loginClicked each time the user starts a new login from the email screen.
     */
    public Integer failedLoginAttempts = 0;
    public ProgressDialog progressDialog;

    private SharedPreferences preferences;

    /**
     * Set only by sendUserSettings' failure callback, to pick the connectivity toast or the
     * generic error toast.
     */
    boolean networkAvailable;

    public CountryCodePicker countryCodePicker;

    /**
     * email and token are filled from the activity result extras and read later by the
     * asynchronous savePhone success callback.
     */
    private String email;
    private String token;
    private Context context;

    private View screenMailPhone;
    private View screenConfirmation;
    private View screenUnauthorized;
    private View screenLoading;
    private ProgressBar progressBar;
    private TextView progressLabel;
    private TextView privacyText;

    private LoginManager mLoginManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order below matters: preferences and the view fields must be set before
        // setupListeners and populateFields use them, and populateFields calls showScreen(0),
        // which needs the screen views.
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();

        setContentView(R.layout.activity_login);

        context = this;

        mLoginManager = new LoginManager(this);

        sendStoredChatInfo();

        initAppInfo();

        preferences = App.instance.getPreferences();
        initComponents();
        setupListeners();
        populateFields();
        showLoginScreen();

    }

    /**
     * Resends one pending chat record, kept as JSON under "chatInfo". The key is removed only on
     * success, so after a failed send it is still there and the next onCreate tries again.
     */
    private void sendStoredChatInfo() {

        SharedPreferences preferences = App.instance.getPreferences();
        final String chatInfo = preferences.getString("chatInfo", "");
        Gson gson = new Gson();

        // An empty string, which is also the default when the key is absent, means there is
        // nothing pending.
        if(!chatInfo.isEmpty()) {

            ChatInfo chatInfoObj = gson.fromJson(chatInfo, ChatInfo.class);
            RestClient rest = new RestClient();
            ApiService apiService = rest.getApiService();

            apiService.addHistoryOneContact("AddHistoryOneContact", chatInfoObj.getToken(), chatInfoObj.getSessionId(), chatInfoObj.getChatHappended(), chatInfoObj.getOrganization(), chatInfoObj.getLanguage(), chatInfoObj.getPhone(), chatInfoObj.getEmail(), chatInfoObj.getType(), chatInfoObj.getSubject(), chatInfoObj.getTarget(), chatInfoObj.getMessage(), chatInfoObj.getDateTime(), chatInfoObj.getLocation(), chatInfoObj.getDateTime(), new Callback<Response>() {
                @Override
                public void success(Response result, Response response) {

                    // commit writes synchronously, so the record is gone before any later onCreate
                    // reads the key.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.remove("chatInfo");
                    editor.commit();

                }

                @Override
                public void failure(RetrofitError error) {

                }
            });

        }

    }

    /**
     * Uses false, while the submit paths (password Done and submitClicked) use true.
     */
    private void showLoginScreen() {
        mLoginManager.login(false);
    }

    private void populateFields() {

        //Set font stag on country code picker
        Typeface myFont = ResourcesCompat.getFont(this,  R.font.stag_medium_webfont);
        countryCodePicker.setTypeFace(myFont);

        privacyText.setMovementMethod(LinkMovementMethod.getInstance());

        // Reads from the same preferences object that onCreate stores in the field.
        SharedPreferences preferences = App.instance.getPreferences();
        String phoneNumber = preferences.getString("phoneNumber", "");
        String deviceCountry = getResources().getConfiguration().locale.getCountry();
        String countryCode = preferences.getString("countryCode", "");

        emailField.setText(preferences.getString("email", ""));
        phoneField.setInputType(InputType.TYPE_CLASS_PHONE);
        // Linking the field lets the picker combine the selected country code with the typed
        // digits, which getFullNumber later returns in onActivityResult.
        countryCodePicker.registerCarrierNumberEditText(phoneField);
        // With no stored number, the country comes from the stored "countryCode" and falls back to
        // the device locale's country.
        if (phoneNumber.isEmpty()) {
            if(countryCode != null && !countryCode.isEmpty()) {
                countryCodePicker.setCountryForNameCode(countryCode);
            } else {
                countryCodePicker.setCountryForNameCode(deviceCountry);
            }
        } else {
            // setFullNumber selects the country from the stored number. The substring then drops
            // as many leading characters as the selected code has digits: for example
            // "33612345678" with code "33" leaves "612345678" in the field.
            countryCodePicker.setFullNumber(phoneNumber);
            String phoneWoutCc = phoneNumber.substring(countryCodePicker.getSelectedCountryCode().length(), phoneNumber.length());

            phoneField.setText("");
            phoneField.setText(phoneWoutCc);
        }
        // A remembered email moves focus straight to the phone field.
        if (emailField.getText().length() != 0)
            phoneField.requestFocus();

        // Always opens on the mail/phone screen, whatever the stored state.
        showScreen(0);

    }

    private void setupListeners() {
        passwordField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        phoneField.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Returning true consumes the Next action, so the default focus move does not run as well.
        emailField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                phoneField.requestFocus(phoneField.getText().length());

                return true;
            }
            return false;
        });

        phoneField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (getCurrentFocus() != null) {
                    // Hides the keyboard only when some view has focus, since the window token
                    // comes from that view.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }

                // Stores the email and clears "remoteURL" before resolving, the same sequence as
                // loginClicked, so resolution always starts from an empty remote URL.
                preferences.edit().putString("email", emailField.getText().toString()).putString("remoteURL", "").commit();
                if (Utils.isValidEmail(emailField.getText().toString())) {
                    mLoginManager.resolveRemoteUrl();
                } else {
                    ToastCV.show(context, "Please enter your email address");
                }
                return true;
            }
            return false;
        });

        // CUPCAKE is API level 3, so this check passes on every device this activity can run on.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE)
        {
            passwordField.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mLoginManager.login(true);
                    return true;
                }
                return false;
            });
        }

        // Each country change replaces the phone field's text with the R.string.phone resource
        // text.
        countryCodePicker.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {

            @Override
            public void onCountrySelected() {
                phoneField.setText(getResources().getString(R.string.phone));
            }

        });
    }

    /**
     * Fills the platform, OS and app version fields that later CheckLogin and chat requests send.
     * If the package lookup fails, appVersion is set to an empty string.
     */
    private void initAppInfo() {
        App.instance.platform = "ANDROID";
        App.instance.osVersion = Build.VERSION.RELEASE;
        PackageManager manager = this.getPackageManager();
        try {

            PackageInfo info = manager.getPackageInfo(
                    this.getPackageName(), 0);
            App.instance.appVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            App.instance.appVersion = "";
        }
    }

    public interface SSODialogPickerDone {
        void onDone();
    }

    private void initComponents() {

        emailField = findViewById(R.id.login);
        passwordField = findViewById(R.id.password);
        phoneField = findViewById(R.id.phone);
        countryCodePicker = findViewById(R.id.ccp);

        findViewById(R.id.viewLogin);
        findViewById(R.id.viewPassword);
        findViewById(R.id.viewPhone);
        findViewById(R.id.viewSSO);
        privacyText = findViewById(R.id.tv_privacy);

        screenConfirmation = findViewById(R.id.screenConfirmation);
        screenMailPhone = findViewById(R.id.screenMailPhone);
        screenUnauthorized = findViewById(R.id.screenUnauthorized);
        screenLoading = findViewById(R.id.screenLoading);
        progressBar = findViewById(R.id.loginProgressBar);
        progressLabel = findViewById(R.id.loginProgressLabel);
    }

    public void backClicked(View v) {
       showScreen(0);
    }

    /**
     * The email and "remoteURL" updates are committed separately, and both commits finish before
     * resolveRemoteUrl reads them.
     */
    public void loginClicked(View v) {
        failedLoginAttempts = 0;
        preferences.edit().putString("email", emailField.getText().toString())
                .commit();

        preferences.edit().putString("remoteURL", "")
            .commit();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the clicked view's window token, so the keyboard is hidden even when no field has
        // focus.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        if (Utils.isValidEmail(emailField.getText().toString())) {
            mLoginManager.resolveRemoteUrl();
        } else {
            ToastCV.show(context, "Please enter your email address");
        }
    }

    public void goToHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * progress drives the primary bar and the label, and total drives the secondary bar. For
     * example, updateProgress(40, 75) shows 40, a secondary mark at 75 and "40% completed", so
     * progress is taken to be a percentage.
     */
    public void updateProgress(int progress, int total) {
        progressBar.setProgress(progress);
        progressBar.setSecondaryProgress(total);
        progressLabel.setText(progress + "% completed");
    }

    // 0: mail/phone, 1: confirmation, 2: unauthorized, 3: loading; other ids hide all screens
    public void showScreen(int screenId) {
        // Every screen is hidden first, so only the requested screen is visible afterwards and an
        // unknown id leaves none visible.
        screenUnauthorized.setVisibility(View.GONE);
        screenMailPhone.setVisibility(View.GONE);
        screenConfirmation.setVisibility(View.GONE);
        screenLoading.setVisibility(View.GONE);
        switch (screenId) {
            case 0:
                screenMailPhone.setVisibility(View.VISIBLE);
                break;
            case 1:
                screenConfirmation.setVisibility(View.VISIBLE);
                break;
            case 2:
                screenUnauthorized.setVisibility(View.VISIBLE);
                break;
            case 3:
                screenLoading.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 1 is handled here. It expects extras "email" and "token2", and data
        // must be non-null in that case.
        if (resultCode == 1) {
            Bundle bundle = data.getExtras();
            email = bundle.getString("email");
            token = bundle.getString("token2");
            // getFullNumber can lack the plus sign. For example, "33612345678" becomes
            // "+33612345678" before it is sent.
            String phone = countryCodePicker.getFullNumber();
            if (!phone.contains("+")) {
                phone = "+" + phone;
            }
            new RestClient().getApiService().savePhone("UpdateUserPhone", phone, token, new Callback<Response>() {

                @Override
                public void failure(RetrofitError retrofitError) {
                    Log.debug("failure", "retrofit error " + retrofitError);
                    if (!Utils.isNetworkConnected(context)) {
                        Utils.showPoorConnectivityToast(context);
                    } else {
                        Utils.showErrorToast(context);
                    }
                }

                @Override
                public void success(Response result, Response response) {
                    // Reads the whole response body into one string with the line breaks dropped.
                    // An IOException is printed and leaves the text read so far.
                    StringBuilder builder = new StringBuilder();
                    try {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(result.getBody().in()));
                        String line;
                        try {
                            while ((line = reader.readLine()) != null) {
                                builder.append(line);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Only a body that is exactly "1" after trimming counts as success. Any other
                    // text, including an empty body, shows the error toast.
                    boolean success = builder.toString().trim().contentEquals("1");

                    if (success) {
                        // The saved SSO email and token are used for CheckLogin with an empty
                        // second argument, and LoginManager's callback handles the result.
                        new RestClient().getApiService().checkLoginSSO("CheckLogin", email, "", token, App.instance.appVersion, App.instance.platform, App.instance.osVersion,  mLoginManager.createLoginCallback(true));
                    } else {
                        // The toast is posted with runOnUiThread so that it is shown on the UI
                        // thread.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                ToastCV.show(LoginActivity.this, "An error occurred please try again later");
                            }
                        });

                    }

                }
            });
        }
    }

    /**
     * Sends the stored user settings and ignores the response on success. The language is "langCz"
     * when that is non-empty, otherwise "lang" with "EN" as default. For example, an empty
     * "langCz" and "lang" = "FR" send "FR". The push flag becomes "1" or "0" and defaults to "1".
     */
    public void sendUserSettings() {

        Callback<Response> cb = new Callback<Response>() {

            @Override
            public void failure(RetrofitError error) {
                Log.debug("updateUserSettingsError", "KO : " + error.toString());

                networkAvailable = Utils.isNetworkConnected(context);
                if (!networkAvailable) {
                    Utils.showPoorConnectivityToast(context);
                } else {
                    Utils.showErrorToast(context);
                }
            }

            @Override
            public void success(Response result, Response response) {
            }
        };
        SharedPreferences preferences = App.instance.getPreferences();
        RestClient client = new RestClient();
        try {
            // The location is URL-encoded as UTF-8. If the encoding were rejected, the exception
            // is printed and no request is sent.
            client.getApiService().updateUserSettings("UpdateUserSettings", preferences.getString("token", ""),
                    preferences.getString("langCz", "").isEmpty()?preferences.getString("lang", "EN"):preferences.getString("langCz", ""), URLEncoder.encode(preferences.getString("location", ""), "UTF-8"), preferences.getBoolean("pushNotifications", true) ? "1" : "0", preferences.getString("organization", ""), cb);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike loginClicked, this does not clear "remoteURL" or save the email first, so it reuses
     * whatever is already stored.
     */
    public void requestNewCodeClicked(View v) {
        mLoginManager.resolveRemoteUrl();
    }

    public void submitClicked(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        // Passes true, the same as pressing Done in the password field.
        mLoginManager.login(true);
    }
}
