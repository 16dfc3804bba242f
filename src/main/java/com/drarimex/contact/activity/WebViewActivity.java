/*
 * Shows a web page, or raw HTML passed in the intent, in a WebView under a themed action bar, and
 * connects the page to device features. MyBrowser handles every navigation: when an Auth page is
 * reached it returns sign-in cookies to the caller, it redirects some portal URLs, upgrades http
 * to https, and sends document links to an external viewer. The chrome client grants camera and
 * microphone only to the host of the starting link. It also opens a camera-or-file chooser whose
 * result onActivityResult hands back through filePathCallback under request code 102. The chatNice
 * flag changes how closing, going back and destroying behave.
 */
package com.drarimex.contact.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.drarimex.contact.App;
import com.drarimex.contact.R;
import com.drarimex.contact.baseactivities.ActionBarActivity;
import com.drarimex.contact.ui.customviews.CustomWebView;
import com.drarimex.contact.utils.Utils;
import com.joanzapata.iconify.widget.IconTextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WebViewActivity extends ActionBarActivity {

    private CustomWebView webView;
    /**
     * URL to load, or the HTML itself when the "raw" extra is present; it is also the back and
     * redirect target, and the only host allowed media permissions.
     */
    private String link;
    /**
     * From the "chatNice" extra; when true, window close returns a rate result, back leaves after
     * a delay, and destroy runs leaveChat().
     */
    private boolean chatNice;
    private IconTextView homeButton;
    /**
     * Most recent resource URL seen by onLoadResource; onBackPressed checks it for a loaded video.
     */
    private String lastLoadedUrl;
    /**
     * Set first thing in onCreate; the inner clients use it for permission checks and toasts.
     */
    private Context activityContext;
    /**
     * Answered with one Uri or null by the pre-Lollipop branch of onActivityResult, then cleared.
     */
    private ValueCallback<Uri> singleFileCallback;
    /**
     * Pending page file input from onShowFileChooser. It must be answered once, with null on
     * cancel, and is cleared afterwards so a later chooser starts fresh.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * When true, the chooser allows several picks and onActivityResult collects them from
     * ClipData.
     */
    private boolean allowMultipleFiles = false;
    /**
     * file: URI of the photo file prepared for the camera intent; it is returned when the chooser
     * result carries no data.
     */
    private String cameraPhotoPath;

    /**
     * Creates an empty .jpg named img_<yyyyMMdd_HHmmss>_<random>.jpg in the public Pictures
     * directory. createTempFile adds the random part, so two calls within the same second don't
     * collide. It throws IOException when the file cannot be created.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName,".jpg", storageDir);
    }

    /**
     * Summing the two checks works because PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so
     * any nonzero sum means at least one permission is missing. In that case it asks for both with
     * code 101 and returns false, and the caller has to try again later. Below API 23 the
     * permissions come with installation, so it returns true.
     */
    public boolean ensureStoragePermissions()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat.checkSelfPermission(activityContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) +
                    ContextCompat.checkSelfPermission(activityContext, Manifest.permission.CAMERA);

            if (permissionCheck != 0) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.CAMERA}, 101);
                return false;
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * Reads the cookie header for the URL from the shared CookieManager and scans its pairs. It
     * returns null when the URL has no cookies or the name is absent, and the last match wins when
     * a name repeats. For example, "a=1; email=x=y" with the name email yields "x=y", because a
     * split limit of 2 keeps later '=' signs in the value.
     */
    public String getCookieValue(String url, String cookieName) {
        String CookieValue = null;

        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(url);


        if (cookies != null) {
            String[] cookiePairs = cookies.split(";");
            for (String pair : cookiePairs) {
                if (pair.trim().startsWith(cookieName + "=")) {
                    String[] nameAndValue = pair.split("=", 2);
                    CookieValue = nameAndValue[1];

                }
            }
        }
        return CookieValue;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the chooser started from onShowFileChooser uses code 102.
        if(requestCode == 102) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Uri[] results = null;
                if (filePathCallback == null) {
                    return;
                }

                if (resultCode == RESULT_OK) {
                    // No data means the camera was picked; it wrote to the EXTRA_OUTPUT file, so
                    // the prepared photo path is returned instead.
                    if (data == null || data.getData() == null) {
                        if (cameraPhotoPath != null) {
                            results = new Uri[]{Uri.parse(cameraPhotoPath)};
                        }
                    } else {
                        String dataString = data.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        } else {
                            if (allowMultipleFiles) {
                                if (data.getClipData() != null) {
                                    final int numSelectedFiles = data.getClipData().getItemCount();
                                    results = new Uri[numSelectedFiles];
                                    for (int i = 0; i < numSelectedFiles; i++) {
                                        results[i] = data.getClipData().getItemAt(i).getUri();
                                    }
                                }
                            }
                        }
                    }
                }

                // Always called, with null on cancel or empty results, because the page's file
                // input stays pending until it gets a value.
                filePathCallback.onReceiveValue(results);
                filePathCallback = null;
            } else {
                if (singleFileCallback == null) {
                    return;
                }

                Uri result = (data == null || resultCode != RESULT_OK) ? null : data.getData();
                singleFileCallback.onReceiveValue(result);
                singleFileCallback = null;
            }
        }
    }

    private class MyBrowser extends WebViewClient {

        @Override
        public void onLoadResource(final WebView view, String url) {
            // Each subresource load overwrites this, so it holds the latest resource rather than
            // the page URL.
            lastLoadedUrl = url;
            // Documents are shown through the Google Drive viewer
            if ((url.contains(".pdf") || url.contains(".doc") || url.contains(".docx")) && !url.contains("drive.google.com")) {
                // Matching is by substring, so any URL containing ".pdf" or ".doc", query strings
                // included, is sent to the viewer; the drive.google.com test keeps the viewer's
                // own loads from looping back here.
                view.getSettings().setJavaScriptEnabled(true);
                String viewerUrl = "http://drive.google.com/viewerng/viewer?embedded=true&url=" + url;
                view.loadUrl(viewerUrl);
                Log.i("LOAD","load");
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Errors while still online are ignored; only lost connectivity shows a toast.
            if(!Utils.isNetworkConnected(activityContext)) {
                Utils.showPoorConnectivityToast(activityContext);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Both cookies are read for the destination URL before anything is loaded.
                String UserCookies = getCookieValue(url,"email");
                String SessionCookies = getCookieValue(url,"token2");

                if (UserCookies != null && SessionCookies != null) {
                    if (!UserCookies.isEmpty() && !SessionCookies.isEmpty()) {
                        // With both cookies present and non-empty, reaching an Auth.aspx page that
                        // is not the SAML request page closes the screen. The caller gets email
                        // and token2 with result code 1.
                        if (url.contains("/Auth.aspx") && !url.contains("/sso/SAMLAuthRequest.aspx")) {
                            Intent intent = new Intent();
                            Bundle params = new Bundle();
                            params.putString("email",UserCookies);
                            params.putString("token2",SessionCookies);
                            intent.putExtras(params);
                            setResult(1, intent);
                            finish();
                        }
                    }
                }


         // webView.getUrl() is the page shown now, so the portal login is loaded instead only when
         // a portal page heads to the login.microsoftonline.com sign-in.
         if(webView.getUrl().contains("helpdesk-portal") && url.contains("login.microsoftonline.com")) {
                    webView.loadUrl("https://helpdesk-portal.example/login.do");
                } else if(url.contains("https://helpdesk-portal.example/sp_lmi")) {
                    webView.loadUrl(link);
                } else {
                    // Every other URL is loaded with http upgraded to https; returning true tells
                    // the WebView that this method has taken over the navigation.
                    url = url.replace("http://", "https://");
                    webView.loadUrl(url);
                }
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        // WebView history is used up first; only after that does back leave the screen or reload.
        if(webView.canGoBack()) {
            webView.goBack();
        } else {
            if (chatNice) {
                new Handler().postDelayed(() -> super.onBackPressed(), 500L);
            } else {
                if (lastLoadedUrl != null) {
                    // When a video was the last resource and it isn't the start link, back reloads
                    // the start link; any other case closes the screen.
                    if (!link.equals(lastLoadedUrl) && lastLoadedUrl.contains(".mp4")) {
                        webView.loadUrl(link);
                    } else
                        super.onBackPressed();
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        activityContext = this;
        final Intent intent = getIntent();
        String screenName  = intent.getStringExtra("screenname");
        link = intent.getStringExtra("link");
        chatNice = intent.getBooleanExtra("chatNice",false);
        // Only whether "raw" is present matters, not its value.
        boolean isRaw = intent.getStringExtra("raw") != null;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_web);

        App.instance.getPreferences();
        View actionBar = getSupportActionBar().getCustomView();
        TextView title = actionBar.findViewById(R.id.labelTopBar);
        TextView screenTitle = actionBar.findViewById(R.id.screenTitleTopBar);
        ImageView logoView = actionBar.findViewById(R.id.atosLogo);
        homeButton = actionBar.findViewById(R.id.home_button);
        homeButton.setTextColor(App.instance.themeColor);
        homeButton.setVisibility(View.VISIBLE);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Guideline guideline = actionBar.findViewById(R.id.guideline);
        // These params are changed below only when a logo is shown.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)guideline.getLayoutParams();

        webView = findViewById(R.id.genwebview);
        webView.setWebViewClient(new MyBrowser());

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                if (chatNice) {
                    // Closing the chat page's window ends the screen with RESULT_OK and rate=true
                    // for the caller.
                    setResult(RESULT_OK, new Intent().putExtra("rate", true));
                    finish();
                }
            }

            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                WebViewActivity.this.runOnUiThread(new Runnable() {
                    @TargetApi(Build.VERSION_CODES.M)
                    @Override
                    public void run() {
                        // Only the page this screen opened may use the camera or microphone.
                        if (request.getOrigin().getHost() != null && request.getOrigin().getHost().equals(Uri.parse(link).getHost())) {
                            // Only the host is compared, so scheme and port are ignored; an origin
                            // with no host is always denied.
                            request.grant(request.getResources());
                        } else {
                            request.deny();
                        }
                    }
                });
            }

            // For Android >= 5.0
            @SuppressLint("InlinedApi")
            @Override
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> _filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // When ensureStoragePermissions has to ask for permissions, returning false tells
                // the WebView that no chooser was opened.
                if(ensureStoragePermissions()) {
                    String[] PERMISSIONS = {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA};
                    if (ContextCompat.checkSelfPermission(activityContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(activityContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(WebViewActivity.this, PERMISSIONS, 102);
                    } else {
                        if (ContextCompat.checkSelfPermission(activityContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(WebViewActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 102);
                        } else if (ContextCompat.checkSelfPermission(activityContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(WebViewActivity.this, new String[]{Manifest.permission.CAMERA}, 102);
                        }
                    }

                    // A chooser that is still pending is answered with null before the new
                    // callback replaces it.
                    if (filePathCallback != null) {
                        filePathCallback.onReceiveValue(null);
                    }
                    filePathCallback = _filePathCallback;

                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera option is offered only when some app handles image capture and
                    // the photo file could be created.
                    if (takePictureIntent.resolveActivity(activityContext.getPackageManager()) != null) {
                        File photoFile = null;
                        try {
                            photoFile = createImageFile();
                            takePictureIntent.putExtra("PhotoPath", cameraPhotoPath);
                        } catch (IOException ex) {

                        }
                        if (photoFile != null) {
                            // Stored with a file: scheme, so onActivityResult can parse it
                            // straight into a Uri.
                            cameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                            takePictureIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                        } else {
                            takePictureIntent = null;
                        }
                    }

                    Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    contentSelectionIntent.setType("*/*");
                    if(allowMultipleFiles) contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true);
                    Intent[] intentArray;
                    if (takePictureIntent != null) {
                        intentArray = new Intent[]{takePictureIntent};
                    } else {
                        intentArray = new Intent[0];
                    }

                    Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Chooser");
                    // The chooser shows the content picker and, through EXTRA_INITIAL_INTENTS, the
                    // camera option when it is available.
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                    startActivityForResult(chooserIntent, 102);
                    return true;
                } else
                    return false;
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // File URLs may not reach other files or other origins, even though general file access is
        // turned on below.
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webView.setWebContentsDebuggingEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);

        // Before KitKat the database path has to be set explicitly for setDatabaseEnabled to take
        // effect.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webView.getSettings().setDatabasePath("/data/data/" + webView.getContext().getPackageName() + "/databases/");
        }

        title.setText(screenName);



        // Screens opened from a notification skip the wide viewport and the logo setup.
        if(!intent.getBooleanExtra("notification",false)) {
            webView.getSettings().setUseWideViewPort(true);
            if(App.instance.topBarLogoUrl == null || App.instance.topBarLogoUrl.contentEquals("")) {
                logoView.setVisibility(View.GONE);
            } else {
                Picasso.with(logoView.getContext()).load(App.instance.topBarLogoUrl).into(logoView);
                logoView.setVisibility(View.VISIBLE);
                // With a logo, the guideline moves to 0.7 of the bar so the logo has room.
                params.guidePercent = 0.7f;
                guideline.setLayoutParams(params);
            }
        }
        // In raw mode, link is treated as the HTML document itself.
        if(isRaw) {
            webView.loadData(link, "text/html; charset=utf-8", "UTF-8");
        } else {
            webView.loadUrl(link);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onDestroy() {
        if(chatNice) {
            // Runs the page's leaveChat() script while the WebView still exists.
            webView.loadUrl("javascript:leaveChat()");
        }

        // The home button sits in the action bar's custom view and was made visible in onCreate,
        // so it is hidden again here.
        homeButton.setVisibility(View.GONE);
        super.onDestroy();
    }
}
