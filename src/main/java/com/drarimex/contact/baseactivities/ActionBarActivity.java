/*
 * Base activity that applies the app's colors and optional logo to the status bar and custom
 * action bar, and re-colors standard buttons and the activity icon after each resume. On every
 * resume outside the splash screen it asks the server whether the installed version is current
 * and, if not, shows an update popup that cannot be cancelled. Subclasses can call checkToken to
 * revalidate the stored session. A rejected session clears all saved preferences and sends the
 * user to the login screen.
 */
package com.drarimex.contact.baseactivities;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.drarimex.contact.App;
import com.drarimex.contact.R;
import com.drarimex.contact.activity.LoginActivity;
import com.drarimex.contact.activity.SplashScreenActivity;
import com.drarimex.contact.models.LoginTable;
import com.drarimex.contact.rest.ApiService;
import com.drarimex.contact.rest.RestClient;
import com.drarimex.contact.utils.Utils;
import com.joanzapata.iconify.widget.IconTextView;

import com.squareup.picasso.Picasso;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ActionBarActivity extends AppCompatActivity {

    /**
     * Set in onCreate and used by the token-check failure callback as the context for the
     * connectivity test, so checkToken relies on onCreate having run.
     */
    private ActionBarActivity instance;
    // The update popup shown last; a later resume's popup replaces it instead of stacking on it.
    private AlertDialog updatePopup;

     /**
      * Records the installed version name on App.instance before the request, so checkToken later
      * sends the same value. If the package lookup fails, the version becomes an empty string.
      * Network failures are ignored, so no popup appears when the server cannot be reached.
      */
     private void checkForUpdate() {
        PackageManager pm = this.getPackageManager();
        PackageInfo pInfo;
        try {
            pInfo = pm.getPackageInfo(this.getPackageName(), 0);
            App.instance.appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            App.instance.appVersion = "";
        }
        ApiService apiService = new RestClient().getApiService();
        apiService.checkForUpdate("GetCurrentAppVersion", App.instance.appVersion, "ANDROID",
                new Callback<Boolean>() {

                    @Override
                    public void success(Boolean upToDate, Response response) {
                        if (!upToDate)
                            showPopupToUpdate();
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                    }
                });
    }

     /**
      * Clears every saved preference, not only the token, so email and organization are lost too,
      * then replaces this activity with the login screen.
      */
     private void onSessionExpired() {
        Toast.makeText(this, "Your session has expired. Please login again.", Toast.LENGTH_SHORT).show();

        App.instance.getPreferences().edit().clear().apply();

        Intent i = new Intent(getApplicationContext(), LoginActivity.class);
        startActivity(i);
        this.finish();
    }

    private void showPopupToUpdate() {

        // Tries the store app's market: link first. When no installed app handles it,
        // startActivity throws ActivityNotFoundException and the web store page is opened instead.
        DialogInterface.OnClickListener dialogListener = new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                String appPackageName = getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        };

        SharedPreferences prefs = App.instance.getPreferences();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView txt = new TextView(ActionBarActivity.this);
        txt.setText(Utils.translate("A new version is available", prefs));
        txt.setGravity(Gravity.CENTER_HORIZONTAL);
        txt.setPadding(0, 40, 0, 0);
        txt.setTextSize(16);
        txt.setTypeface(null, Typeface.BOLD);
        txt.setTextColor(Color.BLACK);
        builder.setView(txt);

        // Not cancelable, so back or an outside touch cannot close the popup. Only the Update
        // button does.
        builder.setCancelable(false);
        builder.setNeutralButton(Utils.translate("Update", prefs), dialogListener);

        // Dismissing the old popup first keeps repeated resumes from stacking several dialogs.
        if (updatePopup != null)
            updatePopup.dismiss();
        updatePopup = builder.show();
        // getButton only returns the button once the dialog has been shown, so this must come
        // after builder.show(). The button is then stretched to the dialog's full width.
        Button button = updatePopup.getButton(DialogInterface.BUTTON_NEUTRAL);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) button.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.gravity = Gravity.CENTER;
        button.setLayoutParams(layoutParams);
    }

    /**
     * Sends the saved email, token and organization (empty string when absent) with the device
     * details to the login check. Any non-empty reply with a first row leaves the session
     * untouched.
     */
    public void checkToken() {
        SharedPreferences prefs = App.instance.getPreferences();
        String token = prefs.getString("token", "");
        String email = prefs.getString("email", "");
        String organization = prefs.getString("organization", "");
        ApiService apiService = new RestClient().getApiService();
        apiService.checkLoginWithToken("CheckLogin", email, "", token, App.instance.appVersion, App.instance.deviceId, App.instance.deviceModel,organization,
                new Callback<LoginTable>() {

                    @Override
                    public void success(LoginTable login, Response response) {
                        // A null response, a null or empty table or a null first row all count
                        // as an expired session.
                        if (login == null || login.getTable() == null || login.getTable().isEmpty() || login.getTable().get(0) == null) {
                            onSessionExpired();
                        }
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        // A failed request logs the user out only when the device has
                        // connectivity, so being offline does not end the session.
                        if (Utils.checkConnectivity(instance))
                            onSessionExpired();
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window w = getWindow();
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // The status bar color set next only takes effect while the window draws system bar
        // backgrounds and is not translucent.
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.setStatusBarColor(Color.parseColor("#000000"));

        if (this.getSupportActionBar() != null) {
            // show the custom action bar view
            this.getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            this.getSupportActionBar().setCustomView(R.layout.actionbar);
            this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(App.instance.actionBarColor));
        }
        instance = this;
        // Activities without an action bar stop here, after instance is set, and skip the title
        // and logo styling.
        if (this.getSupportActionBar() == null)
            return;

        View customView = this.getSupportActionBar().getCustomView();
        TextView topTitle = customView.findViewById(R.id.labelTopBar);
        topTitle.setTextColor(App.instance.topBarTextColor);

        // A null or empty logo URL hides the logo view. Otherwise Picasso loads the image from the
        // URL into it.
        if (App.instance.topBarLogoUrl != null && !App.instance.topBarLogoUrl.contentEquals("")) {
            ImageView logo = customView.findViewById(R.id.atosLogo);
            Picasso.with(logo.getContext())
                    .load(App.instance.topBarLogoUrl)
                    .into(logo);
        } else {
            ImageView logo = customView.findViewById(R.id.atosLogo);
            logo.setVisibility(ImageView.GONE);
        }

    }

    @Override
    protected void onPostResume() {
        // Runs after the subclass has set its layout and resumed, so these lookups see its views.
        // Each one is null-checked because a layout may not contain it.
        super.onPostResume();

        Button button = findViewById(R.id.buttonOk);
        if (button != null)
            button.setBackgroundColor(App.instance.okButtonColor);

        button = findViewById(R.id.buttonCancel);
        if (button != null)
            button.setBackgroundColor(App.instance.cancelButtonColor);

        IconTextView actIcon = findViewById(R.id.actIcon);
        if (actIcon != null) {
            actIcon.setTextColor(App.instance.iconTextColor);
            ((GradientDrawable) actIcon.getBackground()).setColor(App.instance.iconBackgroundColor);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume, including a return from the store, repeats the version check. The splash
        // screen is the only exception.
        if (!(this instanceof SplashScreenActivity))
            this.checkForUpdate();
    }

}
