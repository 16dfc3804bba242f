/*
 * Static helpers for Android screens: network checks with toast feedback, cookie clearing, stream
 * and file reading, MIME guessing from file names, content URI path lookup, and translation
 * lookups in SharedPreferences. They also cover keyboard control, color darkness, a login
 * redirect, opening downloaded files and a loose email check. Most helpers stand alone.
 * checkConnectivity builds on isNetworkConnected, readFile on readStream, and openFile on
 * readFile, getMimeType and translate.
 */
package com.drarimex.contact.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import androidx.core.content.FileProvider;

import com.drarimex.contact.App;
import com.drarimex.contact.R;
import com.drarimex.contact.activity.LoginActivity;
import com.drarimex.contact.ui.widget.ToastCV;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Utils {

    /**
     * Shows the poor connectivity toast as a side effect whenever it returns false.
     */
    public static boolean checkConnectivity(Context context) {
        if (!isNetworkConnected(context)) {
            showPoorConnectivityToast(context);
            return false;
        }
        return true;
    }

    public static void clearCookies(Context context) {
        // API 22 and above use the asynchronous CookieManager removal, then flush to persist it.
        // Older versions remove cookies between starting and syncing a CookieSyncManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Log.info("WebViewActivity", "Using clearCookies code for API >=" + android.os.Build.VERSION_CODES.LOLLIPOP_MR1);
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            Log.info("WebViewActivity", "Using clearCookies code for API <" + android.os.Build.VERSION_CODES.LOLLIPOP_MR1);
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * Each line, including the last, gets a trailing newline, so "a\r\nb" becomes "a\nb\n" and
     * empty input gives an empty string. Reads with the platform default charset and closes the
     * stream when done.
     */
    public static String readStream(InputStream in) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line;
        StringBuilder sb = new StringBuilder();
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    public static void showErrorToast(Context context) {
        ToastCV.showMessage(context, R.string.error);
    }

    public static void showPoorConnectivityToast(Context context) {
        ToastCV.showMessage(context, R.string.error_poor_connectivity);
    }

    public static String getMimeType(String file) {
        if (file.contains(".doc") || file.contains(".docx")) {
            // Word document
            return "application/msword";
        } else if (file.contains(".pdf")) {
            // PDF file
            return "application/pdf";
        } else if (file.contains(".ppt") || file.contains(".pptx")) {
            // Powerpoint file
            return "application/vnd.ms-powerpoint";
        } else if (file.contains(".xls") || file.contains(".xlsx")) {
            // Excel file
            return "application/vnd.ms-excel";
        } else if (file.contains(".zip") || file.contains(".rar")) {
            // ZIP or RAR archive
            return file.contains(".rar") ? "application/x-rar-compressed" : "application/zip";
        } else if (file.contains(".rtf")) {
            // RTF file
            return "application/rtf";
        } else if (file.contains(".wav") || file.contains(".mp3")) {
            // WAV audio file
            return "audio/x-wav";
        } else if (file.contains(".gif")) {
            // GIF file
            return "image/gif";
        } else if (file.contains(".jpg") || file.contains(".jpeg") || file.contains(".png")) {
            // JPG file
            return "image/jpeg";
        } else if (file.contains(".txt")) {
            // Text file
            return "text/plain";
        } else if (file.contains(".3gp") || file.contains(".mpg") || file.contains(".mpeg") ||
                   file.contains(".mpe") || file.contains(".mp4") || file.contains(".avi")) {
            // Video files
            return "video/*";
        } else {
            // A wildcard type lets the system offer any app when the extension is not recognised.
            return "*/*";
        }
    }

    @SuppressLint("NewApi")
    public static String getPathFromUri(Context context, Uri contentUri) {
        // Queries only the DATA column. Calling loadInBackground directly runs the query
        // synchronously on the calling thread.
        String[] proj = {MediaStore.Images.Media.DATA};
        CursorLoader loader = new CursorLoader(context, contentUri, proj, null, null, null);
        Cursor cursor = loader.loadInBackground();
        String result = null;
        if (cursor != null) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // Returns null when the provider returns no cursor or no rows. getColumnIndexOrThrow
            // throws if the column is absent.
            if (cursor.moveToFirst())
                result = cursor.getString(column_index);
            cursor.close();
        }
        return result;
    }

    public static String readFile(File f) throws Exception {
        FileInputStream stream = new FileInputStream(f);
        try {
            return readStream(stream);
        } finally {
            stream.close();
        }
    }

    /**
     * Lookup order: the upper-cased key first, if stored. Otherwise val as given, then "EN:" plus
     * val, and finally val itself. For example, "Yes" with only "EN:Yes" stored returns the
     * "EN:Yes" entry. A null table returns val unchanged, but a null val throws.
     */
    public static String translate(String val, SharedPreferences translateTable) {
        if (translateTable == null)
            return val;
        if (translateTable.getString(val.toUpperCase(), null) != null) {
            return translateTable.getString(val.toUpperCase(), translateTable.getString("EN:" + val.toUpperCase(), val));
        }
        return translateTable.getString(val, translateTable.getString("EN:" + val, val));
    }

    public static void hideKeyboard(Context context, View focussedView) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(focussedView.getWindowToken(), 0);
    }

    public static boolean isDarkColor(int color) {
        // Brightness weights red, green and blue by 0.299, 0.587 and 0.114, and darkness is one
        // minus that brightness over 255. Pure red gives 1 - 76.2/255, about 0.70, so it counts as
        // dark. Any darkness of 0.4 or more counts as dark.
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        Log.debug("SPXWEEK", "darkness: " + darkness);
        if (darkness < 0.4) {
            return false; // It's a light color
        } else {
            return true; // It's a dark color
        }
    }

    /**
     * getActiveNetworkInfo returns null when no network is active, which counts as not connected.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * The context must be an Activity, because it is cast so that the current screen finishes
     * after the login screen starts.
     */
    public static void redirectToLogin(Context context) {
        context.startActivity(new Intent(context, LoginActivity.class));
        ((Activity) context).finish();
    }

    public static void showKeyboard(Context context, View focussedView) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard open until it is closed explicitly.
        imm.showSoftInput(focussedView, InputMethodManager.SHOW_FORCED);
    }

    /**
     * A null path is ignored. Files under 200 bytes are shown as toast text instead of being
     * opened. A missing file has length 0, fails in readFile, and falls through to the viewer
     * intent.
     */
    public static void openFile(Context context, String path) {
        if (path == null)
            return;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            File f = new File(path);
            if (f.length() < 200) {
                try {
                    ToastCV.show(context, readFile(f));
                    return;
                } catch (Exception e) {
                    // fall back to opening the file with an external viewer
                }
            }
            // The authority string must match the FileProvider authority configured for this
            // file's location, otherwise getUriForFile throws IllegalArgumentException.
            intent.setDataAndType(FileProvider.getUriForFile(context, "com.drarimex.contact", f), getMimeType(path));
            // The read permission lets the receiving app open the content URI, and NEW_TASK allows
            // starting it from a non-Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {

            // The positive button carries the translated "No" label and only closes the dialog.
            // The negative button, labelled "Yes", opens the store listing.
            SharedPreferences translateTable = App.instance.getPreferences();
            new AlertDialog.Builder(context)
                    .setTitle("No compatible application found")
                    .setMessage(
                            "No compatible application was found to open this kind of file. Do you want to install OfficeSuite ?")
                    .setPositiveButton(StringUtils.formatLabel(Utils.translate("No", translateTable)), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setNegativeButton(StringUtils.formatLabel(Utils.translate("Yes", translateTable)), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Opens the store page for an office app. If nothing can handle the market
                        // URI, a toast asks the user to install a file viewer instead.
                        context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.mobisystems.office")));
                    } catch (Exception e) {
                        ToastCV.show(context, "You need to install a file viewer");
                    }
                }
            }).show();

        }
    }

    public static boolean isValidEmail(String email) {
        return email.trim().matches(".*@.*\\..*");
    }
}
