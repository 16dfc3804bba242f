/*
 * Builds a multipart/form-data POST body part by part and streams it straight to an
 * HttpURLConnection. The constructor opens the connection and its output stream, so a caller must
 * add every field and file afterwards, then call finish() once. Each part begins with the shared
 * boundary line. finish() writes the closing delimiter and closes the stream, so no part can
 * follow it. It then reads the status and body into a SendEmailResponse and always disconnects.
 */
package com.drarimex.contact.utils;

import com.drarimex.contact.models.SendEmailResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

/**
 * Sends a multipart/form-data POST with HttpURLConnection. The parts are written as they are
 * added; finish() closes the body and reads the reply.
 */
public class MultipartUtility {

    /**
     * Multipart framing needs CRLF line ends; a bare newline would not separate the headers of a
     * part.
     */
    private static final String LINE_END = "\r\n";

    private final String boundary;
    private final String charset;
    private final HttpURLConnection connection;
    private final OutputStream outputStream;

    public MultipartUtility(String requestUrl, String charset) throws IOException {
        this.charset = charset;
        // The boundary is a fixed prefix followed by the clock in milliseconds. The same value
        // goes in the Content-Type header, in every part delimiter and in the closing line.
        boundary = "----MultipartBoundary" + System.currentTimeMillis();

        connection = (HttpURLConnection) new URL(requestUrl).openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Opening the output stream connects, so all request settings above must already be made;
        // HttpURLConnection rejects header changes after connecting.
        outputStream = connection.getOutputStream();
    }

    private void write(String text) throws IOException {
        // The charset name is only used here, so an unknown name fails with
        // UnsupportedEncodingException on the first write, not in the constructor.
        outputStream.write(text.getBytes(charset));
    }

    public void addFormField(String name, String value) throws IOException {
        write("--" + boundary + LINE_END);
        write("Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END);
        write("Content-Type: text/plain; charset=" + charset + LINE_END);
        write(LINE_END);
        // A null value is sent as an empty part rather than the text "null".
        write((value == null ? "" : value) + LINE_END);
    }

    /**
     * Adds one part per value, all under the same field name.
     */
    public void addFormFieldList(String name, List<String> values) throws IOException {
        // An empty list adds no part, while a null list throws a NullPointerException in the loop.
        for (String value : values)
            addFormField(name, value);
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        // The type is guessed from the file's extension alone; a name with no known extension
        // falls back to application/octet-stream.
        String contentType = URLConnection.guessContentTypeFromName(fileName);
        if (contentType == null)
            contentType = "application/octet-stream";

        write("--" + boundary + LINE_END);
        write("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + LINE_END);
        write("Content-Type: " + contentType + LINE_END);
        write("Content-Transfer-Encoding: binary" + LINE_END);
        write(LINE_END);

        // The file's bytes are copied unchanged in 4 KB chunks, and the file is closed even if a
        // read or write fails.
        FileInputStream inputStream = new FileInputStream(uploadFile);
        try {
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1)
                outputStream.write(buffer, 0, bytesRead);
        } finally {
            inputStream.close();
        }
        // This CRLF ends the file content, so the next delimiter starts on its own line.
        write(LINE_END);
    }

    /**
     * Ends the body and returns the reply text, marked successful for a 2xx status.
     */
    public SendEmailResponse finish() throws IOException {
        // The trailing "--" marks the last boundary; the server needs it to know the body is
        // complete.
        write("--" + boundary + "--" + LINE_END);
        outputStream.flush();
        outputStream.close();

        try {
            int status = connection.getResponseCode();
            boolean successful = status >= 200 && status < 300;
            // A status of 200 to 299 reads the normal stream; any other, e.g. 404, reads the error
            // stream, which can be null, hence the check below.
            InputStream in = successful ? connection.getInputStream() : connection.getErrorStream();
            String reply = "";
            if (in != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1)
                    bytes.write(buffer, 0, bytesRead);
                in.close();
                reply = bytes.toString(charset);
            }
            return new SendEmailResponse(reply, successful);
        } finally {
            // Disconnecting in finally frees the connection even when reading the reply throws.
            connection.disconnect();
        }
    }
}
