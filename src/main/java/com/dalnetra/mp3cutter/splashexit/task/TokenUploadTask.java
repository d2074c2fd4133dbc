/*
 * Uploads a device token to the server in a background task, as a form-encoded POST that also
 * carries the app id, using the Apache HTTP client. It then reads the reply body into a
 * JSONObject. The token must be the first argument to execute. The status code and the parsed
 * reply are kept in fields, but onPostExecute does not use them.
 */
package com.dalnetra.mp3cutter.splashexit.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dalnetra.mp3cutter.splashexit.global.AppConfig;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class TokenUploadTask extends AsyncTask<String, Void, Void> {
    /**
     * Built when the instance is created, so a later change to AppConfig.baseUrl does not affect
     * this task.
     */
    private String uploadUrl = AppConfig.baseUrl + "/Gstore/unique_photo_app";
    JSONObject responseJson;
    InputStream responseStream;
    int statusCode;
    Context context;
    public TokenUploadTask(Context context){
        this.context=context;
    }
    // Posts the device token together with the app id and reads the JSON reply.
    @Override
    protected Void doInBackground(String... params) {
        // Executing with no arguments throws here, because params[0] does not exist.
        String token = params[0];
        Log.i("Token", token);
        HttpClient client = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(uploadUrl);
        HttpResponse response;
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("app_id", AppConfig.appId));
            nameValuePairs.add(new BasicNameValuePair("device_token", token));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            response = client.execute(httpPost);
            statusCode = response.getStatusLine().getStatusCode();
        }  catch (Exception e) {
            Log.e("Fail 1", e.toString());
            client.getConnectionManager().shutdown();
            return null;
        }
        try {
            responseStream = response.getEntity().getContent();
            // Decodes the reply as ISO-8859-1 through a reader with an 8-character buffer. The
            // lines are joined with their line breaks dropped.
            BufferedReader r = new BufferedReader(new InputStreamReader(responseStream, "iso-8859-1"), 8);
            StringBuilder total = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                total.append(line);
                System.out.println(total);
            }
            responseStream.close();
            // When the body is not valid JSON, the exception is swallowed and responseJson stays
            // null.
            responseJson = new JSONObject(total.toString());

        } catch (Exception e) {
        }
        // Shutting the connection manager down also closes the connection a failed read left open.
        client.getConnectionManager().shutdown();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Does nothing beyond the superclass call, so the task has no visible result on the main
        // thread.
        super.onPostExecute(result);
    }
}
