/*
 * Tests the in-app web page screen through Robolectric's ShadowWebView. open builds the screen
 * from "link" and "screenname" extras, adding "raw" when the link is HTML markup. The tests check
 * that followed http links are reloaded over https, that PDF resources go to an embedded viewer,
 * that Back walks the history, and that only the page's own origin gets the camera. They also
 * check that a canceled file chooser does not close a recreated screen and that raw HTML loads as
 * data.
 */
package com.drarimex.contact.activity;

import com.drarimex.contact.AppTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import com.drarimex.contact.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest extends AppTest {

    private static WebViewActivity open(String link, boolean raw) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("link", link).putExtra("screenname", "Page");
        // A "raw" extra of "1" makes the screen load the link text as HTML data instead of a URL.
        if (raw) intent.putExtra("raw", "1");
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    /** A link loads, followed links are loaded over https, documents go to the viewer, and Back walks the history. */
    @Test
    public void linksRewriteViewerAndBack() {
        WebViewActivity activity = open("https://pages.example/start", false);
        WebView web = activity.findViewById(R.id.genwebview);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("https://pages.example/start", shadow.getLastLoadedUrl());
        // A true return means the screen handled the navigation itself, loading the https form of
        // the http link.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://pages.example/next"));
        assertEquals("https://pages.example/next", shadow.getLastLoadedUrl());
        // A .pdf resource is loaded through the embedded viewer, with the document's address
        // appended as is.
        shadow.getWebViewClient().onLoadResource(web, "https://pages.example/guide.pdf");
        assertEquals("http://drive.google.com/viewerng/viewer?embedded=true&url=https://pages.example/guide.pdf", shadow.getLastLoadedUrl());
        // Two history entries give the page a back step, so Back calls goBack once instead of
        // finishing.
        shadow.pushEntryToHistory("https://pages.example/start");
        shadow.pushEntryToHistory("https://pages.example/next");
        activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertTrue(!activity.isFinishing());
        // Only the page's own site may use the camera.
        assertEquals(true, askCamera(web, "https://pages.example/"));
        assertEquals(false, askCamera(web, "https://ads.example/"));
    }

    private static Boolean askCamera(WebView web, String origin) {
        // The array lets the anonymous request report its answer. It stays null if neither grant
        // nor deny is called, and the assertEquals in the test then fails.
        Boolean[] granted = new Boolean[1];
        shadowOf(web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin); }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { granted[0] = true; }
            public void deny() { granted[0] = false; }
        });
        // The decision may be posted to the main looper, so it is idled before reading the answer.
        shadowOf(Looper.getMainLooper()).idle();
        return granted[0];
    }

    /** The file chooser comes back canceled after the system recreated the page screen. */
    @Test
    public void chooserCanceledAfterRecreation() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("link", "https://pages.example/form");
        ActivityController<WebViewActivity> page = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        // Both permissions are granted first, so the chooser starts without a prompt.
        shadowOf(page.get().getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        WebView web = page.get().findViewById(R.id.genwebview);
        // A true return means the screen took charge of the chooser.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> { }, null));
        Intent chooser = shadowOf(page.get()).getNextStartedActivityForResult().intent;
        // recreate replaces the activity instance, and the canceled result is delivered to the new
        // one, which must stay open.
        page.recreate();
        shadowOf(page.get()).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertTrue(!page.get().isFinishing());
    }

    /** Raw HTML is loaded as data; Back with no history closes the page. */
    @Test
    public void rawHtmlLoadsAsData() {
        WebViewActivity activity = open("<p>Hello</p>", true);
        assertEquals("<p>Hello</p>", shadowOf((WebView) activity.findViewById(R.id.genwebview)).getLastLoadData().data);
        // With no history, Back finishes the screen.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
