/*
 * Uploads one file to an HTTP endpoint as a multipart/form-data POST on an AsyncTask worker
 * thread, reporting progress and the parsed result. The constructor appends the string params to
 * the URL as a query string. doInBackground runs doUpload, whose publishProgress calls carry the
 * running byte count to onProgressUpdate, which turns it into a percentage. doUpload returns
 * either the raw response body or an {"error": ...} JSON string. onPostExecute parses that string
 * and hands either the object or an error message to the listener set through setListener.
 */
package com.jalvivia.purecare.volley;

import android.net.Uri;
import android.os.AsyncTask;

import com.jalvivia.purecare.Config;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The String varargs of execute are ignored. Float carries uploaded byte counts and String carries
 * the response text.
 */
public class MultipartUpload extends AsyncTask<String, Float, String> {

    private String url;
    private File file;
    /**
     * Each header entry becomes a request property. stringParams is never null after construction.
     */
    private Map<String, String> headerParams, stringParams;
    private ProgressUpdater progressListener;
    private APIInteractionListener listener;


    public MultipartUpload(String url, File file, Map<String, String> header, Map<String, String> stringParams) {
        this.url = url;
        this.file = file;
        this.headerParams = header;
        if (stringParams != null) {
            this.stringParams = stringParams;
        } else {
            this.stringParams = new HashMap<>();
        }

        // String params go into the query string, not the body. They are appended encoded, in map
        // iteration order.
        int ind = 0;
        for (Map.Entry<String, String> param : this.stringParams.entrySet()) { //append string query params
            if (ind == 0)
                this.url += "?" + Uri.encode(param.getKey()) + "=" + Uri.encode(param.getValue());
            else
                this.url += "&" + Uri.encode(param.getKey()) + "=" + Uri.encode(param.getValue());
            ind++;
        }
    }

    public MultipartUpload setProgressUpdator(ProgressUpdater listener) {
        this.progressListener = listener;
        return this;
    }

    public MultipartUpload setListener(APIInteractionListener listener) {
        this.listener = listener;
        return this;
    }


    /**
     * The body is written in order: the metadata part, the file part's headers, the raw file
     * bytes, then the closing delimiter held in tail. The declared length must match exactly what
     * is written.
     */
    private String doUpload() {
        // This is a static setting, so it changes the redirect default for every HttpURLConnection
        // created afterwards, not only this one.
        HttpURLConnection.setFollowRedirects(false);
        HttpURLConnection connection = null;
        String attachmentName = "file";
        String attachmentFileName = file.getName();
        String crlf = "\r\n";
        String twoHyphens = "--";
        String boundary = "---------------------------boundary";
        String failure = "";
        try {
            URL urlObj = new URL(url);
            connection = (HttpURLConnection) urlObj.openConnection();

            for (String key : headerParams.keySet()) {
                connection.setRequestProperty(key, headerParams.get(key));
            }

            connection.setRequestMethod("POST");
            // tail has the form CRLF + "--" + boundary + "--" + CRLF, which closes the multipart
            // body after the file bytes.
            String tail = crlf + twoHyphens + boundary + twoHyphens + crlf;

            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setDoOutput(true);

            String metadataPart = "--" + boundary + crlf
                    + "Content-Disposition: form-data; name=\"metadata\"" + crlf
                    + crlf + crlf;

            String contentType = URLConnection.guessContentTypeFromName(attachmentFileName);
            if (contentType == null) contentType = "application/octet-stream";
            String fileHeader1 = twoHyphens + boundary + crlf
                    + "Content-Disposition: form-data; name=\"" + attachmentName
                    + "\"; filename=\"" + attachmentFileName + "\""
                    + crlf + "Content-Type: " + contentType
                    + crlf + "Content-Transfer-Encoding: binary" + crlf;

            // Counting tail here as well as the file means requestLength below covers stringData,
            // the file and tail, which are every byte written.
            long fileLength = file.length() + tail.length();
            String fileHeader2 = "Content-length: " + fileLength + crlf;
            String fileHeader = fileHeader1 + fileHeader2 + crlf;
            String stringData = metadataPart + fileHeader;

            // writeBytes writes the low byte of each char, so stringData.length() equals the
            // number of bytes it puts on the wire.
            long requestLength = stringData.length() + fileLength;
            connection.setRequestProperty("Content-length", "" + requestLength);
            // With fixed-length streaming the body is not buffered in memory. Writing more or
            // fewer bytes than requestLength makes the request fail, so any change to the parts
            // written below must also change these sums.
            connection.setFixedLengthStreamingMode((int) requestLength);
            connection.connect();

            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            out.writeBytes(stringData);
            out.flush();

            float progress = 0.0F;
            int bytesRead = 0;
            byte[] buf = new byte[1024];
            BufferedInputStream bufInput = new BufferedInputStream(new FileInputStream(file));

            while ((bytesRead = bufInput.read(buf)) != -1) {
                // write output
                out.write(buf, 0, bytesRead);
                out.flush();
                progress += bytesRead; // Here progress is total uploaded bytes

                // Each call hands the cumulative count, for example 1024 then 2048, to
                // onProgressUpdate on the UI thread.
                publishProgress(progress);
            }
            bufInput.close();

            // Write closing boundary and close stream
            out.writeBytes(tail);
            out.flush();
            out.close();

            // Get server response

            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream()));

            String line = "";
            StringBuilder builder = new StringBuilder();
            // readLine drops line terminators, so a multi-line response is joined with no
            // separator.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            return builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            failure = e.toString();
        } finally {
            // This runs on both the success return and the failure path.
            if (connection != null) connection.disconnect();
        }
        // Any failure, including a null header map, ends here. Its cause reaches the listener as the
        // error message.
        return "{\"error\":" + JSONObject.quote(failure) + "}";
    }

    @Override
    protected String doInBackground(String... strings) {
        return doUpload();
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        Config.INSTANCE.logMessage("Response of " + url + " \n with params : " + stringParams.toString() + "\nis : " + s);
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(s);
            // Any response object with an "error" key is routed as an error, whether doUpload
            // built it or the server sent it.
            if (jsonObject.has("error")) {
                String errorMsg = jsonObject.getString("error");
                listener.onCompleteTask(null, errorMsg);
                return;
            }
            listener.onCompleteTask(jsonObject, null);
        } catch (JSONException e) {
            e.printStackTrace();
            // A body that is not a JSON object reaches the listener as an empty error message.
            listener.onCompleteTask(null, "");
        }
    }

    @Override
    protected void onProgressUpdate(Float... values) {
        super.onProgressUpdate(values);
        long totalSize = file.length();
        // The percentage is bytes sent over file size, so 512 of 2048 bytes gives 25.0. The
        // closing delimiter is not counted.
        if (progressListener != null) progressListener.onChangeProgress(values[0] * 100 / totalSize);
    }

    /**
     * This builds exactly what the constructor builds, so the setters can be chained onto it
     * before execute.
     */
    public static MultipartUpload getInstance(String url, File file, Map<String, String> header, Map<String, String> stringParams) {
        return new MultipartUpload(url, file, header, stringParams);
    }


}
