/*
 * Builds a support email from a subject list, a typed body and optional photo attachments, then
 * sends it along one of three routes. onCreate reads the shared preferences and the useNiceApi
 * flag, binds the views, and populateForm fills the subject spinner with EMAIL services and sets
 * up the attachment list. Camera shots and gallery picks pass through the permission checks and
 * onActivityResult, and each one lands as a file in attachedFiles, which the list adapter also
 * displays. sendClicked checks connectivity, the selected subject and a non-empty body. It then
 * calls sendViaNiceApi, which makes one REST call without files, or sendEmailLegacy, which either
 * posts compressed images through RestClient or runs the SendImage multipart upload followed by a
 * history call. All routes share progressDialog, and their callbacks dismiss it.
 */
package com.drarimex.contact.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.drarimex.contact.App;
import com.drarimex.contact.R;
import com.drarimex.contact.adapters.FilesArrayAdapter;
import com.drarimex.contact.baseactivities.ActionBarActivity;
import com.drarimex.contact.models.EmailCallback;
import com.drarimex.contact.models.SendEmailResponse;
import com.drarimex.contact.models.ServiceDefinition;
import com.drarimex.contact.models.ServicesTable;
import com.drarimex.contact.rest.RestClient;
import com.drarimex.contact.ui.widget.NoDefaultSpinner;
import com.drarimex.contact.ui.widget.ToastCV;
import com.drarimex.contact.utils.Log;
import com.drarimex.contact.utils.MultipartUtility;
import com.drarimex.contact.utils.TimeHelper;
import com.drarimex.contact.utils.Utils;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class SendEmailActivity extends ActionBarActivity {

    //UI Components
    /** Component to display the TopBar label*/
    private TextView topBarLabel;

    /**
     * Final String used to take the TAG of the class
     */
    final protected static String TAG = SendEmailActivity.class.getName();

    /**
     * Label above the subject spinner; populateForm gives it the translated "Iwanttotalkabout"
     * text.
     */
    private TextView talkTitleView;
    /** Button to send the email **/
    private Button okButton;
    /**
     * NoDefaultSpinner to display the subject of the email
     */
    private NoDefaultSpinner subjectSpinner;
    /** Body of the email **/
    private EditText bodyEdit;
    /** ListView to display the files attached to the email **/
    private ListView fileListView;
    /** Context of this activity **/
    private Context context;
    /** Use shared preferences to store useful data **/
    private SharedPreferences preferences;
    /** ProgressDialog to display messages for the user **/
    private ProgressDialog progressDialog;
    /**
     * Object services with the information about the available services
     */
    private List<ServiceDefinition> services;
    /**
     * List of Strings to have the information of the available services
     */
    private List<String> subjectTexts;
    /**
     * Array that contain the Files to sent with the Email
     */
    private ArrayList<File> attachedFiles;
    /**
     * Adapter of the attached files list
     */
    private FilesArrayAdapter filesAdapter;
    /**
     * Upload URL used to take the URL that need to be used for each selected server
     */
    private String uploadUrl;

    /**
     * Read once in onCreate. It picks the send route in sendClicked and hides the attachment area
     * in populateForm.
     */
    private boolean useNiceApi;
    /**
     * File handed to the camera app by launchCamera. onActivityResult adds it to attachedFiles for
     * request code 1 when the result is OK, and a new launch replaces it.
     */
    private File pendingPhotoFile;

    /**
     * Result of the latest network check, refreshed in sendClicked and again in the legacy failure
     * callback.
     */
    private boolean connected;

    /**
     * Set after the first camera launch from onRequestPermissionsResult. Later grants for code 200
     * in the same activity instance do not launch the camera from that callback.
     */
    boolean cameraLaunched = false;

    /**
     * Type 0 is the camera and type 1 is the gallery. The whole body runs only above API 22, the
     * level at which runtime permissions begin.
     */
    private void requestAttachmentPermission(int TYPE_PERMISSION) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            switch (TYPE_PERMISSION) {
                case 0: // Camera
                    // The camera route needs both storage write and camera permissions. If either
                    // is missing, both are requested under code 200, and
                    // onRequestPermissionsResult launches the camera once both are granted.
                    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
                            PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") !=
                            PackageManager.PERMISSION_GRANTED) {
                        // No explanation needed, we can request the permission.
                        requestPermissions(
                                new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.CAMERA
                                },
                                200);
                    } else {
                        launchCamera();
                    }
                    break;

                case 1: // Photos

                    // The gallery route needs only storage write. Request code 201 leads
                    // onRequestPermissionsResult to start the same pick intent as the granted
                    // branch below.
                    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
                            PackageManager.PERMISSION_GRANTED) {
                        // No explanation needed, we can request the permission.
                        requestPermissions(
                                new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                },
                                201);
                        break;
                    } else {
                        Intent pickIntent = new Intent(Intent.ACTION_PICK);
                        pickIntent.setType("image/jpeg");
                        // Request code 100 sends the chosen image to onActivityResult, which
                        // copies it into a new file before attaching it.
                        startActivityForResult(pickIntent, 100);
                    }
                    break;
            }

        }
    }

    /***
     * Method to initialize the different components
     */

    private void initComponents() {

        // Found in the action bar's custom view, not in the content layout set by setContentView.
        topBarLabel = getSupportActionBar().getCustomView().findViewById(R.id.labelTopBar);
        subjectSpinner = findViewById(R.id.subject);
        bodyEdit = findViewById(R.id.body);
        fileListView = findViewById(R.id.listFiles);
        talkTitleView = findViewById(R.id.talkTitle);
        okButton= findViewById(R.id.buttonOk);

    }

    /**
     * Creates an empty, uniquely named JPEG in the public pictures directory. createTempFile puts
     * a generated part between the prefix and the suffix, giving names such as
     * OneContact_<digits>.jpg. It throws IOException if the file cannot be created, and both
     * camera shots and gallery copies use it as their destination.
     */
    private File createImageFile() throws IOException {
        // Create an image file
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                "OneContact_",  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        String mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }

    /***
     * Method to launch the camera
     */
    private void launchCamera() {

        // With EXTRA_OUTPUT set, the capture app writes the full image to the given URI rather
        // than returning a thumbnail.
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no app handles image capture, nothing is launched and no feedback is given.
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            try {
                pendingPhotoFile = createImageFile();
            } catch (IOException e) {
                Log.debug("error", e.toString());
            }
            // Continue only if the File was successfully created
            if (pendingPhotoFile != null) {
                // FileProvider needs a provider declared with the package name as its authority,
                // with paths that cover the pictures directory; otherwise getUriForFile throws
                // IllegalArgumentException.
                Uri photoURI = FileProvider.getUriForFile(this,
                        getApplicationContext().getPackageName(),
                        pendingPhotoFile);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // Grants the receiving app read access to the content URI.
                cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Request code 1 matches the camera case in onActivityResult.
                startActivityForResult(cameraIntent, 1);
            }
        }


    }

    /***
     * Method to fill the form with the available subjects and the texts
     */

    private void populateForm() {
        // The useNiceApi route sends no files, so the attachment controls are hidden. INVISIBLE
        // keeps their space in the layout.
        if (useNiceApi) {
            ((View)findViewById(R.id.attachments_layout)).setVisibility(View.INVISIBLE);
        }

        topBarLabel.setText(Utils.translate("Sendanemail", preferences));
        // Without a services table there is nothing to choose from, so the else branch sends the
        // user to login.
        ServicesTable servicesTable = App.instance.servicesTable;

        if (servicesTable != null ) {

            // sendClicked uses the spinner position directly as an index into services, so
            // services and subjectTexts must stay in the same order.
            services = servicesTable.getSubjects("EMAIL");

            subjectTexts = ServicesTable.toSubjectsTxt(services, "EMAIL");
            // getView paints the collapsed view black when there is exactly one subject, which is
            // the case in which the spinner is disabled further down.
            ArrayAdapter<String> subjectAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, subjectTexts) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    if (subjectTexts.size() == 1) {
                        ((TextView)v).setTextColor(getResources().getColorStateList(R.color.black));
                    }
                    return v;
                }


            };
            subjectAdapter.setDropDownViewResource(R.layout.spinner_item);
            subjectSpinner.setAdapter(subjectAdapter);
            subjectSpinner.setPrompt(Utils.translate("Chooseasubject", preferences));

            // If only one option available, then select it
            if (subjectTexts.size() == 1) {
                subjectSpinner.setSelection(0);
                subjectSpinner.setEnabled(false);
                subjectSpinner.setBackgroundColor(getResources().getColor(R.color.white));
            }

            //Initialize the ListView to display the files attached to the email
            attachedFiles = new ArrayList<>();
            // The adapter wraps the same list object that onActivityResult and sendEmailLegacy
            // change, so each change is followed by notifyDataSetChanged.
            filesAdapter = new FilesArrayAdapter(attachedFiles, this);
            fileListView.setAdapter(filesAdapter);

            talkTitleView.setText(Utils.translate("Iwanttotalkabout", preferences));
            okButton.setText(Utils.translate("Ok", preferences));

            bodyEdit.clearFocus();
            // Keeps the soft keyboard closed when the screen opens, together with clearing focus
            // from the body.
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        } else {
            // Reached when App.instance has no services table loaded.
            Utils.redirectToLogin(this);
        }
    }

    /***
     * Method used to send an email
     * @param service Service that contains the information about the email to send
     * @param messageText Body of the email
     */
    private void sendEmailLegacy(ServiceDefinition service, String messageText) {
        // Each value falls back to an empty string when it is missing from preferences.
        String email = preferences.getString("email", "");
        String phoneNumber = preferences.getString("phoneNumber", "");
        String token = preferences.getString("token", "");
        try {

            String subject = service.getDisplayName();
            String body = messageText;
            ArrayList<String> userData =new ArrayList<>();

            // EXTRA USER DATA
            userData.add( "PhoneNumber=00" + phoneNumber );
            userData.add( "EmailAddress=" + email );
            userData.add( "R_SERVICE=" + service.getR_service() );
            userData.add( "R_LANGUAGE=" + service.getR_Language() );
            userData.add( "R_CUSTOMER=" + service.getR_Customer() );
            userData.add( "R_SERVICE_FAMILY=" + service.getR_ServiceFamily() );
            userData.add( "R_MOBILE_APP_V=" + App.instance.appVersion);
            userData.add( "R_MOBILE_OS_V=" + App.instance.osVersion );
            userData.add( "R_MOBILE_OS=ANDROID" );
            userData.add( "R_MOBILE=1" );


            String language = service.getR_Language();
            String mailbox = service.getMailbox();
            String currentTimeStamp = TimeHelper.currentGmtTimestamp();
            String organization = service.getSelect_Company();

            // The route depends on whether the stored remote URL contains a fixed US host name. If
            // it does, compressed images go through the RestClient history call; if not, a
            // multipart upload goes to the service's own endpoint through SendImage.
            boolean usSite = preferences.getString("remoteURL","").contains("us.service-desk.example");

            if (usSite) {
                RestClient restClient = new RestClient();

                Map<String, TypedFile> filesMap = new HashMap<>();
                // Each attachment is decoded and re-saved as JPEG at quality 60 under the same
                // name in DCIM. For example, pictures/OneContact_123.jpg becomes
                // DCIM/OneContact_123.jpg, and an existing file with that name is overwritten.
                for (File f : attachedFiles) {
                    File compressedImageFolder = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DCIM);

                    File compressedImage = new File(compressedImageFolder, f.getName());
                    // If this stream cannot be opened, the outer catch ends the whole send with
                    // the error toast, and the list stays as it was.
                    FileOutputStream saveImage = new FileOutputStream(compressedImage);
                    // decodeFile returns null for a file it cannot decode, and compress then
                    // throws. The catch closes the stream and rethrows as IOException, so the
                    // outer catch shows the error toast and returns before the attachments are
                    // cleared.
                    try {
                        //Compress the files
                        Bitmap bitmap = BitmapFactory.decodeFile(f.getPath());
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, saveImage);
                        saveImage.flush();
                        saveImage.close();
                    } catch (Throwable e) {
                        Log.debug(TAG, "Error compressing file." + e.toString());
                        e.printStackTrace();
                        saveImage.close();
                        throw new IOException(e);
                    }
                    Log.warn(TAG, "Compressed");

                    // The map key carries the original file name wrapped as filename="...", and
                    // the value points at the compressed copy.
                    filesMap.put("filename=\"" + f.getName() + "\"", new TypedFile("multipart/form-data", compressedImage));
                }

                // The call is asynchronous. Retrofit delivers its callbacks on the main thread
                // after this method returns, so progressDialog is already shown by then.
                restClient.getApiService().sendEmailAddHistory("AddHistoryOneContact", token, organization, "", "1", language, phoneNumber, email, "email", subject, mailbox, body, currentTimeStamp, filesMap, currentTimeStamp, new Callback<Response>() {
                    @Override
                    public void success(Response responseCallback, Response response) {
                        Log.warn(TAG, "success");
                        // Only the body is cleared here, because attachments are cleared as soon
                        // as the send is dispatched.
                        ToastCV.show(SendEmailActivity.this, Utils.translate("Emailsentsuccessfully", preferences));
                        bodyEdit.setText("");
                        progressDialog.dismiss();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.warn(TAG,"failure");
                        Log.debug(TAG,error.getMessage());
                        //Check if the device is offline
                        connected = Utils.isNetworkConnected(context);
                        if (!connected) {
                            Utils.showPoorConnectivityToast(context);
                        } else {
                            Utils.showErrorToast(context);
                        }
                        progressDialog.dismiss();
                    }
                });
            } else {
                uploadUrl = service.getRoot() + ":" + service.getPort() + service.getPath();
                // SendImage copies attachedFiles in its constructor, so clearing the list below
                // does not change what is uploaded.
                new SendImage(attachedFiles, service, messageText).execute(service);
            }
        }
        catch (Exception e) {
            // Any failure while preparing the send, including compression, returns here before the
            // list is cleared or the dialog shown, so the user can retry with the same
            // attachments.
            e.printStackTrace();
            Utils.showErrorToast(this);
            return;
        }
        // Both routes have only dispatched asynchronous work at this point. The dialog is created
        // on the main thread before any callback or onPostExecute can run, and those dismiss it.
        attachedFiles.clear();
        filesAdapter.notifyDataSetChanged();
        progressDialog = ProgressDialog.show(this, Utils.translate("Sendingemail", preferences), "", true);
    }

    /***
     * Method used to send an email
     * @param service Service that contains the information about the email to send
     * @param messageText Body of the email
     */
    private void sendViaNiceApi(ServiceDefinition service, String messageText) {
        // The dialog is shown before the call starts, and both callbacks dismiss it. No
        // attachments are sent on this route.
        progressDialog = ProgressDialog.show(this, Utils.translate("Sendingemail", preferences), "", true);

        String emailAddress = preferences.getString("email", "");
        String fromNumber = preferences.getString("phoneNumber", "");
        String token = preferences.getString("token", "");
        String subAccount = service.getGVP_ROUTINGPREFIX();
        String language = preferences.getString("lang", "");
        String location = preferences.getString("location", "");
        String ranNumber = service.getDisplayName();
        // The base URL here is root plus path without the port, unlike the multipart upload URL
        // built in sendEmailLegacy.
        String remoteURL = service.getRoot() + service.getPath();
        RestClient restClient = new RestClient(remoteURL);
        restClient.getApiService().sendMailNice(emailAddress, token, subAccount, fromNumber, language, location, App.instance.deviceModel, App.instance.osVersion, App.instance.appVersion, TimeHelper.currentGmtTimestamp(), service.getObjectId_trafficlight(), ranNumber, messageText, service.getGMS_Resource_Group(), service.getMailbox(), new Callback<Response>() {
            @Override
            public void success(Response responseCallback, Response response) {
                Toast.makeText(context, Utils.translate("Emailsentsuccessfully", preferences), Toast.LENGTH_SHORT).show();
                bodyEdit.setText("");
                progressDialog.dismiss();
            }
            @Override
            public void failure(RetrofitError error) {
                Log.warn(TAG,"failure");
                Log.debug(TAG,error.getMessage());
                if (!Utils.isNetworkConnected(context))
                    Utils.showPoorConnectivityToast(context);
                else
                    Utils.showErrorToast(context);
                progressDialog.dismiss();
            }
        });
    }

    /***
     * Method to copy a file from a directory to an other one
     * @param src Source file to copy
     * @param dst Destiny of the file
     */
    public void copyFile(File src, File dst) throws IOException {
        // FileOutputStream creates or truncates dst. The single transferTo call then copies from
        // offset 0 for the source's full size.
        FileInputStream inputStream = new FileInputStream(src);
        FileOutputStream outputStream = new FileOutputStream(dst);
        FileChannel inChannel = inputStream.getChannel();
        FileChannel outChannel = outputStream.getChannel();
        inChannel.transferTo(0, inChannel.size(), outChannel);
        inputStream.close();
        outputStream.close();
    }

    /***
     * Method to upload the email and its attached files to the server as a multipart request
     * @param files Files attached to the email
     * @param aService Service of the selected subject
     * @return Response of the server
     * @throws Exception If the upload fails
     */
    public SendEmailResponse uploadEmailMultipart(ArrayList<File> files, ServiceDefinition aService) throws Exception {
        // Runs on SendImage's background thread, and the body text is read from bodyEdit at upload
        // time.
        String charset = "UTF-8";

        String firstName = preferences.getString("firstName", "");
        String lastName = preferences.getString("lastName", "");
        String email = preferences.getString("email", "");
        String phoneNumber = preferences.getString("phoneNumber", "");
        String subject, body;
        body = bodyEdit.getText().toString();
        subject = aService.getDisplayName();

        // Every entry is a key=value string. The phone number gets a 00 prefix, so a stored
        // 34600111222 is sent as PhoneNumber=0034600111222.
        ArrayList<String> userData =new ArrayList<>();

        // EXTRA USER DATA
        userData.add( "PhoneNumber=00" + phoneNumber );
        userData.add( "EmailAddress=" + email );
        userData.add( "R_SERVICE=" + aService.getR_service() );
        userData.add( "R_LANGUAGE=" + aService.getR_Language() );
        userData.add( "R_CUSTOMER=" + aService.getR_Customer() );
        userData.add( "R_SERVICE_FAMILY=" + aService.getR_ServiceFamily() );
        userData.add( "R_MOBILE_APP_V=" + App.instance.appVersion);
        userData.add( "R_MOBILE_OS_V=" + App.instance.osVersion );
        userData.add( "R_MOBILE_OS=ANDROID" );
        userData.add( "R_MOBILE=1" );


        // Form fields are written first, then one "files" part per attachment. finish completes
        // the request and returns the server's reply, and any failure throws to doInBackground.
        MultipartUtility multipart = new MultipartUtility(uploadUrl, charset);
        multipart.addFormField("firstName",firstName);
        multipart.addFormField("lastName",lastName);
        multipart.addFormField("fromAddress",email);
        multipart.addFormField("subject",subject);
        multipart.addFormField("text",body);
        multipart.addFormFieldList("userData", userData);
        multipart.addFormField("mailbox",aService.getMailbox());
        for (File file : files)
            multipart.addFilePart("files",file);

        return multipart.finish();

    }


    /**
     * Runs the multipart upload off the main thread. On success, it records the interaction
     * through addHistoryOneContact using the id returned by the server.
     */
    public class SendImage extends AsyncTask<Object,Void,SendEmailResponse> {

        private ArrayList<File> files;
        private ServiceDefinition definition;
        private String messageText;

        public SendImage(ArrayList<File> files, ServiceDefinition service, String messageText) {
           // A private copy, so clearing the activity's list after execute leaves this upload
           // unchanged.
           this.files = new ArrayList<>(files.size());
           this.files.addAll(files);
           this.definition = service;
           this.messageText = messageText;
        }

        /**
         * params[0] is the ServiceDefinition passed to execute, the same object kept in
         * definition.
         */
        @Override
        protected SendEmailResponse doInBackground(Object... params) {
            try {
                return uploadEmailMultipart(files, (ServiceDefinition) params[0]);

            } catch (Exception e) {
                // Any exception becomes an unsuccessful response with the text "Error", which
                // onPostExecute reports with the retry toast.
                return new SendEmailResponse("Error", false);
            }

        }

        @Override
        protected void onPostExecute(SendEmailResponse result) {
            // Dismissed before branching, so the dialog closes on both success and failure.
            progressDialog.dismiss();
            if (result.isSuccessful()) {
                ToastCV.show(SendEmailActivity.this, Utils.translate("Emailsentsuccessfully", preferences));
                bodyEdit.setText("");
                progressDialog.dismiss();
                Gson gson = new Gson();
                // The reply is parsed as a JSON array of EmailCallback, and the first element's
                // interaction id links the history entry to the sent email.
                EmailCallback[] emailCallbacks = gson.fromJson(result.getResponse(), EmailCallback[].class);

                RestClient restClient = new RestClient();
                // Both callbacks are empty, so the history call's outcome does not change the
                // screen.
                restClient.getApiService().addHistoryOneContact("AddHistoryOneContact", preferences.getString("token", ""), emailCallbacks[0].getInteractionId(),"1", preferences.getString("organization", ""), definition.getR_Language(), preferences.getString("phoneNumber", ""), preferences.getString("email", ""), "email", definition.getDisplayName(), definition.getMailbox(),messageText, TimeHelper.currentGmtTimestamp(), preferences.getString("location", ""), TimeHelper.currentGmtTimestamp(), new Callback<Response>() {
                    @Override
                    public void success(Response addHistoryCallback, Response response) {

                    }

                    @Override
                    public void failure(RetrofitError error) {

                    }
                });
            } else {
                ToastCV.show(SendEmailActivity.this, Utils.translate("Anerroroccurredpleasetryagainlater", preferences));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {
        super.onActivityResult(requestCode, responseCode, data);

        switch(requestCode) {
            // The camera has written into pendingPhotoFile, which is attached only when the result
            // is OK.
            case 1:
                if(responseCode == RESULT_OK){
                    attachedFiles.add(pendingPhotoFile);
                    filesAdapter.notifyDataSetChanged();
                }
                break;
            // The picked image's URI is resolved to a file path and copied into a new file from
            // createImageFile. Any failure is logged, and nothing is attached.
            case 100:
                if (responseCode == Activity.RESULT_OK) {
                    Uri selectedImage = data.getData();
                    File tempFile;
                    try {
                        tempFile = createImageFile();
                        String imagePath = Utils.getPathFromUri(this,selectedImage);
                        File file = new File(imagePath);
                        copyFile(file,tempFile);
                        attachedFiles.add(tempFile);
                        filesAdapter.notifyDataSetChanged();

                    } catch (Exception e) {
                        Log.warn(TAG, "File reader exception: " + e.getMessage());
                    }

                }
                break;
        }
    }

    /***
     * Method called when Send button is clicked, it gets the information of the selected service and
     * calls sendEmail method
     * @param v Clicked view
     */
    public void sendClicked(View v) {

        // Checks run in order: connectivity, a selected subject (-1 means none was chosen), then a
        // non-empty body. For example, an empty body shows "Pleaseenteryouremailcontent" and sends
        // nothing.
        connected = Utils.isNetworkConnected(context);

        if (!connected) {
            Utils.showPoorConnectivityToast(context);
            return;
        }

        if(subjectSpinner.getSelectedItemPosition() != -1) {
            ServiceDefinition  aService = services.get(subjectSpinner.getSelectedItemPosition());
            String messageText = bodyEdit.getText().toString();
            // The first else pairs with the useNiceApi test, and the second else pairs with this
            // empty-body test.
            if (!messageText.contentEquals(""))
                if (useNiceApi)
                    sendViaNiceApi(aService, messageText);
                else
                    sendEmailLegacy(aService, messageText);

            else
                ToastCV.show(this, Utils.translate("Pleaseenteryouremailcontent",preferences));
        }
        else
            ToastCV.show(this, Utils.translate("Pleaseselectasubject",preferences));

    }

    /***
     * Method called when camera Icon button is clicked, it asks for the needed permissions
     * and launches the camera to take a photo and attach it to the new email
     * @param v Clicked view
     */
    public void takePicture(View v) {
        requestAttachmentPermission(0);
        // The toast shows right away, alongside the permission prompt or the camera launch.
        ToastCV.show(this, Utils.translate("Takepicture",preferences));
    }

    /***
     * Method called when the Photo icon is clicked, it asks for the needed permission
     * and lets the user select a photo from his photos to attach it to the new email
     * @param v Clicked view
     */
    public void pickImage(View v) {
        requestAttachmentPermission(1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_email);

        preferences = App.instance.getPreferences();
        context = this;

        // Read once per activity creation, so changing the flag later takes effect only on a new
        // instance.
        useNiceApi = App.isNiceApiEnabled();

        // Must run before populateForm, which writes into the views bound here.
        initComponents();
        //Initialize the different components
        populateForm();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Both results must be granted, in the order requested (storage write, then camera).
            // An empty array from a cancelled request fails the length check.
            case 200: {
                // If request is cancelled, the result arrays are empty.
                if (!cameraLaunched && grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    launchCamera();
                    cameraLaunched = true;
                }
                return;
            }
            // On a grant, this starts the same pick intent as requestAttachmentPermission, with
            // request code 100.
            case 201: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent pickIntent = new Intent(Intent.ACTION_PICK);
                    pickIntent.setType("image/jpeg");
                    startActivityForResult(pickIntent, 100);
                }
                return;
            }
        }
    }


}
