/*
 * Drives the send-e-mail screen end to end under Robolectric, against the stub service that
 * AppTest provides, and then checks what the stub recorded. open prepares shared storage and
 * starts the screen from Home. takePhoto and pickPhoto attach files through the camera and gallery
 * flows, and send fills the body and presses OK. lastEmail and lastHistory read the newest rows of
 * the stub state's "emails" and "history" arrays. The tests cover the GMS multipart path, the US
 * site's re-encoded upload with a failed first try, the NICE path, input validation and failed
 * uploads. open must run before the attach helpers, since they write into the Pictures folder it
 * creates.
 */
package com.drarimex.contact.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;


import com.drarimex.contact.App;
import com.drarimex.contact.AppTest;
import com.drarimex.contact.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

public class SendEmailActivityTest extends AppTest {

    /** Home's e-mail button, with Pictures and DCIM present and FileProvider's external root where Robolectric puts them. */
    private static SendEmailActivity open(HomeActivity home) throws Exception {
        // Both folders are created before Home's button is clicked, so the screen starts with them
        // in place.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();
        // Setting the external root to Pictures' parent keeps a content URI built for a Pictures
        // file and the path takePhoto writes to on the same directory.
        ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
        home.findViewById(R.id.buttonMailBG).performClick();
        // The screen is built from the intent Home started, so it gets whatever extras Home put on
        // it.
        return Robolectric.buildActivity(SendEmailActivity.class, awaitStarted(home)).setup().get();
    }

    /**
     * OK uses whatever subject the spinner holds, so a test that wants no subject clears the
     * spinner before calling this.
     */
    private static void send(SendEmailActivity activity, String body) {
        ((EditText) activity.findViewById(R.id.body)).setText(body);
        activity.findViewById(R.id.buttonOk).performClick();
    }

    /** The camera button; the camera app writes the photo to the file the app gave it. */
    private static void takePhoto(SendEmailActivity activity, byte[] content) throws Exception {
        // A resolvable camera activity is registered for ACTION_IMAGE_CAPTURE so that the capture
        // intent has somewhere to go.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        activity.takePicture(null);
        // The screen asks for a permission before it starts the camera, so the request is granted
        // before the started intent is read.
        grantRequested(activity);
        Intent capture = shadowOf(activity).getNextStartedActivity();
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI must use the app's own authority, which means it comes from the app's
        // provider and not from a plain file path.
        assertEquals(activity.getPackageName(), output.getAuthority());
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The bytes go to the file in Pictures named by the URI's last segment, which is where the
        // screen expects the camera to have written them.
        Files.write(new File(pictures, output.getLastPathSegment()).toPath(), content);
        // RESULT_OK with no data tells the screen to take the photo from the file it handed out.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
    }

    /** The gallery button; the gallery returns a picture whose file the media store knows. */
    private static void pickPhoto(SendEmailActivity activity, byte[] content) throws Exception {
        ContentValues media = new ContentValues();
        media.put(MediaStore.Images.Media.DISPLAY_NAME, "beach.jpg");
        // Only a display name is given, so the media store picks the DATA path; the query reads
        // that path back so the bytes land where the screen will look.
        Uri picked = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, media);
        try (Cursor row = activity.getContentResolver().query(picked, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            row.moveToFirst();
            File photo = new File(row.getString(0));
            // The store's chosen folder may not exist yet, and Files.write needs it.
            photo.getParentFile().mkdirs();
            Files.write(photo.toPath(), content);
        }
        activity.pickImage(null);
        grantRequested(activity);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        // The gallery intent must ask for JPEG images.
        assertEquals("image/jpeg", pick.getType());
        // The result carries the inserted row's URI, as a gallery app would.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /**
     * Takes the last element, so it fails on an empty array; call it only after a send is
     * confirmed.
     */
    private JsonObject lastEmail() throws Exception {
        JsonArray emails = state().getAsJsonArray("emails");
        return emails.get(emails.size() - 1).getAsJsonObject();
    }

    private JsonObject lastHistory() throws Exception {
        JsonArray rows = state().getAsJsonArray("history");
        return rows.get(rows.size() - 1).getAsJsonObject();
    }

    /** GMS: gallery and camera photos, one removed, Send: MultipartUtility posts to the e-mail service, history gets its interaction id. */
    @Test
    public void gmsMultipartUploadToService() throws Exception {
        SendEmailActivity activity = open(loginAlice().get());
        pickPhoto(activity, "gallery-bytes".getBytes(StandardCharsets.UTF_8));
        takePhoto(activity, "camera-bytes".getBytes(StandardCharsets.UTF_8));
        ListView list = activity.findViewById(R.id.listFiles);
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 is the gallery photo, added first. Removing it leaves only the camera photo, which
        // is why the single uploaded file must read back as "camera-bytes".
        list.getAdapter().getView(0, null, list).findViewById(R.id.buttonRemove).performClick();
        assertEquals(1, list.getAdapter().getCount());
        send(activity, "The printer jams");
        awaitToast("E-mail sent successfully");
        JsonObject mail = lastEmail();
        assertEquals("acme-mail", mail.get("mailbox").getAsString());
        assertEquals("Mail the desk", mail.getAsJsonArray("subject").get(0).getAsString());
        assertEquals("The printer jams", mail.getAsJsonArray("text").get(0).getAsString());
        assertEquals("alice@acme.example", mail.getAsJsonArray("fromAddress").get(0).getAsString());
        assertTrue(mail.getAsJsonArray("userData").toString().contains("EmailAddress=alice@acme.example"));
        JsonArray files = mail.getAsJsonArray("files");
        assertEquals(1, files.size());
        // The file URL is made relative by stripping stub.self() and fetched back, proving the
        // bytes were uploaded unchanged.
        assertEquals("camera-bytes", http("GET", files.get(0).getAsJsonObject().get("url").getAsString().replace(stub.self(), ""), null));
        // The history row arrives after the success toast, so the test polls until its request id
        // equals the e-mail's id. The checked exception is wrapped because the lambda cannot throw
        // it.
        idleUntil("the e-mail history row", () -> {
            try {
                return lastHistory().get("genesysRequestID").getAsString().equals(mail.get("id").getAsString());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals("email", lastHistory().get("actionType").getAsString());
        // A successful send empties the attachment list.
        assertEquals(0, list.getAdapter().getCount());
    }

    /** A photo: a JPEG of the given size. */
    private static byte[] photo(int width, int height) throws Exception {
        // ImageIO encodes a blank RGB image of the given size; the two photos get different sizes
        // so each upload can be told apart by its dimensions.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** For a user of the US site, whose CheckUrlBack address names it: the multipart "AddHistoryOneContact" upload of the photos, re-encoded as JPEGs. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void usSiteUploadsPhotosThroughAddHistory() throws Exception {
        SendEmailActivity activity = open(loginToHome("dave@cascade.example", "US", "2064461000", "dave-pass").get());
        // The stored remoteURL naming the US host is what sends this user down the AddHistory
        // path.
        assertTrue(App.instance.getPreferences().getString("remoteURL", "").contains("us.service-desk.example"));
        pickPhoto(activity, photo(64, 48));
        takePhoto(activity, photo(80, 60));
        ListView list = activity.findViewById(R.id.listFiles);
        // Item 1 is the camera photo. A folder with its name in DCIM blocks writing the re-encoded
        // copy there.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), ((File) list.getAdapter().getItem(1)).getName());
        assertTrue(copy.mkdir()); // a folder in DCIM where a re-encoded copy goes: the error, and the photos stay
        send(activity, "Screen is blank");
        awaitToast("An error occurred. Please try again later.");
        // After the failure both attachments are still listed, so the user can retry.
        assertEquals(2, list.getAdapter().getCount());
        // With the folder gone, the same send succeeds.
        assertTrue(copy.delete());
        send(activity, "Screen is blank");
        awaitToast("E-mail sent successfully");
        JsonObject mail = lastEmail();
        assertEquals("dave@cascade.example", mail.get("user").getAsString());
        assertEquals("Screen is blank", mail.getAsJsonArray("message").get(0).getAsString());
        Set<String> sizes = new HashSet<>();
        for (JsonElement file : mail.getAsJsonArray("files")) {
            assertTrue(file.getAsJsonObject().get("name").getAsString().startsWith("OneContact_"));
            byte[] jpeg = new URL(file.getAsJsonObject().get("url").getAsString()).openStream().readAllBytes();
            // Each upload must start with the JPEG start-of-image marker 0xFFD8, built here as
            // (0xFF << 8) | 0xD8.
            assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
            sizes.add(image.getWidth() + "x" + image.getHeight());
        }
        // Both dimension pairs appear, so each photo was re-encoded at its own size and neither
        // was dropped or duplicated.
        assertEquals(Set.of("64x48", "80x60"), sizes);
        JsonObject row = lastHistory();
        assertEquals("email", row.get("actionType").getAsString());
        assertEquals("Mail the US desk", row.get("subject").getAsString());
    }

    /** NICE: "sendMailNice" without attachments. */
    @Test
    public void niceSendMail() throws Exception {
        SendEmailActivity activity = open(loginBob().get());
        // The NICE path offers no attachments, so the attachments area is hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.attachments_layout).getVisibility());
        send(activity, "VPN is down");
        awaitToast("E-mail sent successfully");
        JsonObject mail = lastEmail();
        assertEquals("bob@borealis.example", mail.get("user").getAsString());
        assertEquals("VPN is down", mail.get("body").getAsString());
        assertEquals("E-mail", mail.get("ranNumber").getAsString());
        assertEquals(mail.get("id").getAsString(), lastHistory().get("genesysRequestID").getAsString());
    }

    /** Send refuses no connection, no subject and an empty body, and sends nothing. */
    @Test
    public void validation() throws Exception {
        SendEmailActivity activity = open(loginAlice().get());
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network reads as no connection. The original is restored afterwards so the
        // next checks reach content validation.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        send(activity, "Hello");
        awaitToast("No connection. Please check your network and try again.");
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The empty body is rejected while a subject is still selected, so this checks the body
        // rule alone.
        send(activity, "");
        awaitToast("Please enter your e-mail content");
        ((Spinner) activity.findViewById(R.id.subject)).setSelection(-1);
        send(activity, "Hello");
        awaitToast("Please select a subject");
        // None of the three refused sends reached the stub.
        assertEquals(0, state().getAsJsonArray("emails").size());
    }

    /** A refused or failed upload gives its error toast. */
    @Test
    public void failedUploads() throws Exception {
        SendEmailActivity activity = open(loginAlice().get());
        String remoteUrl = App.instance.getPreferences().getString("remoteURL", "");
        // The site query parameter sends this user down the US upload path, and the "expired"
        // token makes the stub refuse it, which gives the generic error toast.
        App.instance.getPreferences().edit().putString("remoteURL", remoteUrl + "?site=us.service-desk.example")
                .putString("token", "expired").commit();
        send(activity, "Hello");
        awaitToast("An error occurred. Please try again later.");
        App.instance.getPreferences().edit().putString("remoteURL", remoteUrl).commit();
        // With the stub stopped the request cannot connect at all, which gives a differently
        // worded toast.
        stub.stop();
        send(activity, "Hello");
        awaitToast("An error occurred, please try again later");
    }
}
