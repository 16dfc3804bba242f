package com.drarimex.contact.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.drarimex.contact.App;
import com.drarimex.contact.R;
import com.drarimex.contact.baseactivities.ActionBarActivity;
import com.drarimex.contact.rest.RestClient;
import com.drarimex.contact.utils.Utils;
import com.google.firebase.crashlytics.internal.common.CommonUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SplashScreenActivity extends ActionBarActivity {

    private Context context;
    private final Handler handler = new Handler();
    private final Runnable updateCheck = this::checkForUpdate;
    // Bumped on pause, so that a check's reply arriving after it is ignored.
    private int checks;
    private AlertDialog updatePopup;

    /**
     * Saves the installed versionName in App.instance.appVersion, or "" if the package cannot be
     * read. The server compares this value, and email user data reports it.
     */
    private void checkForUpdate() {
        PackageManager manager = getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(
                    getPackageName(), 0);
            App.instance.appVersion =  info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            App.instance.appVersion = "";
        }

        final int check = checks;
        RestClient restClient = new RestClient();
        restClient.getApiService().checkForUpdate("GetCurrentAppVersion", App.instance.appVersion, "ANDROID", new Callback<Boolean>() {
            @Override
            public void success(Boolean result, Response response) {
                if (check != checks)
                    return;
                // false means the server rejects this version. The update popup is then shown and
                // login is not opened.
                if(!result)
                    showPopupToUpdate();
                else {
                    //Start next Activity (Login)
                    Intent intent = new Intent(SplashScreenActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            }

            // Any request error still opens login, so the app can start without a connection.
            @Override
            public void failure(RetrofitError error) {
                if (check != checks)
                    return;
                Utils.isNetworkConnected(context);
                //Offline support: If a error is generated, then start Login Activity.
                Intent intent = new Intent(SplashScreenActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }

        });


    }

    /**
     * Returns true when the device is rooted. The dialog cannot be dismissed and finishes the
     * activity only through its button, so no update check runs.
     */
    private boolean blockIfRooted() {
        /*
         * Validate that the device isn't rooted. If it is, the application will exit and display
         * an alert to the user explaining the reason why.
         */

        if(CommonUtils.isRooted(this)){
            // This device is rooted, exit.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle("Root permissions");
            builder.setMessage("You are not allowed to use this application in a rooted device");

            builder.setCancelable(false);
            builder.setPositiveButton("Ok", (dialog, which) -> SplashScreenActivity.this.finish());

            AlertDialog alertDialog = builder.create();
            alertDialog.show();

            return true;
        }

        return false;
    }

    /***
     * Method used to display a popup to the user in order to invite him to update the application
     */
    private void showPopupToUpdate() {

        // Opens the store app first and falls back to the store web page when no app handles the
        // market scheme.
        final DialogInterface.OnClickListener updateListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String appName = getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appName)));
                }
            }
        };

        final SharedPreferences preferences = App.instance.getPreferences();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final TextView message = new TextView(this);
        message.setText(Utils.translate("A new version is available", preferences));
        message.setGravity(Gravity.CENTER_HORIZONTAL);
        message.setPadding(0, 40, 0, 0);
        message.setTextSize(16);
        message.setTypeface(null, Typeface.BOLD);
        message.setTextColor(Color.BLACK);
        builder.setView(message);
        // The user cannot cancel the popup; the only way forward is the update button.
        builder.setCancelable(false);
        builder.setNeutralButton(Utils.translate("Update", preferences), updateListener);

        AlertDialog alert = updatePopup = builder.show();

        // Dialog buttons exist only after show(), so the button is widened after the dialog
        // appears.
        Button buttonNeutral = alert.getButton(AlertDialog.BUTTON_NEUTRAL);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) buttonNeutral.getLayoutParams();
        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;

        layoutParams.gravity = Gravity.CENTER;
        buttonNeutral.setLayoutParams(layoutParams);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The splash screen has no action bar, so it is hidden before the layout is set.
        getSupportActionBar().hide();
        setContentView(R.layout.activity_splash_screen);
        context = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs every time the screen returns to the front, e.g. after coming back from
        // the store. The root and update checks repeat each time, after a 1500 ms pause that keeps
        // the splash visible; onPause cancels the pending check and closes its popup.
        if (!blockIfRooted()) {
            handler.postDelayed(updateCheck, 1500);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(updateCheck);
        checks++;
        if (updatePopup != null)
            updatePopup.dismiss();
    }
}
