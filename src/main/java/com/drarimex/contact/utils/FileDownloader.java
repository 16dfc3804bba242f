/*
 * An AsyncTask that fetches one URL with OkHttp on a background thread and writes the response
 * body to a local file. download stores the url and callback and then executes the task, so each
 * instance serves a single download. doInBackground makes the request, picks the folder, checks
 * the file name and copies the bytes. onPostExecute then hands the path or null to the callback.
 */
package com.drarimex.contact.utils;

import android.os.AsyncTask;
import android.os.Environment;

import com.drarimex.contact.App;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;

/**
 * Saves the file at url into Downloads/OneContact. The absolute path, or null on any IOException
 * or error status, is passed to the callback on the main thread.
 */
public class FileDownloader extends AsyncTask<Void, String, String> {

    private String url;
    private OnResultCallback callback;

    @Override
    protected String doInBackground(Void... params) {

        OkHttpClient client = new OkHttpClient();
        // Only spaces are percent-encoded; every other character reaches the request builder as
        // given.
        if (url.contains(" ")){
            url = url.replace(" ", "%20");
        }
        Request request = new Request.Builder().url(url).build();

        try {
            Response response = client.newCall(request).execute();
            // The body is closed before throwing so the connection is released. The IOException
            // lands in the catch below, and the task yields null.
            if (!response.isSuccessful()) {
                response.body().close();
                throw new IOException("HTTP " + response.code());
            }

            InputStream input = new BufferedInputStream(response.body().byteStream());

            File appDirectory = null;
            // Both branches create a Downloads/OneContact folder, and mkdirs does nothing harmful
            // if it already exists. The app's external files directory is used whenever a storage
            // state string is returned.
            if (Environment.getExternalStorageState() == null) {
                appDirectory = new File(Environment.getDataDirectory() + "/Downloads/");
                appDirectory = new File(appDirectory+"/OneContact/");

                // create the folder if it doesn't exist:
                appDirectory.mkdirs();

            } else if (Environment.getExternalStorageState() != null) {
                appDirectory = new File(App.instance.getExternalFilesDir(null) + "/Downloads/");
                appDirectory = new File(appDirectory+"/OneContact/");

                // create the folder if it doesn't exist:
                appDirectory.mkdirs();
            }


            String urlSegments[] = url.split("/");
            // The name is the last path segment with any query removed, then percent-decoded. For
            // example, .../docs/My%20File.pdf?x=1 becomes My File.pdf.
            String fileName= URLDecoder.decode(urlSegments[urlSegments.length-1].split("\\?")[0]);
            File outputFile = new File(appDirectory, fileName);
            // Decoding can produce ../ or separators, so the canonical path must stay inside the
            // folder. A name such as ..%2Fx.txt resolves outside it and is rejected.
            if (!outputFile.getCanonicalPath().startsWith(appDirectory.getCanonicalPath() + File.separator)) {
                input.close();
                throw new IOException("Invalid file name: " + fileName);
            }
            OutputStream output = new BufferedOutputStream(new FileOutputStream(outputFile));
            int data;
            try {
                // Copies one byte per call. The buffered streams keep each call from reaching the
                // socket or disk directly.
                while ((data = input.read()) != -1) {
                    output.write(data);
                }
            } finally {
                // Closing in finally means a read or write failure does not leave either stream
                // open.
                input.close();
                output.close();
            }

            return outputFile.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Call this on the main thread and only once per instance, since AsyncTask.execute allows a
     * single run.
     */
    public void download(String url, OnResultCallback callback) {
        this.callback = callback;
        this.url = url;
        execute();
    }

    @Override
    protected void onPostExecute(String result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }

    public interface OnResultCallback {
        void onResult(String path);
    }
}
