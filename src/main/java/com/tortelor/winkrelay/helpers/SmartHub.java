/*
 * Sends JSON to the callback URL saved in the "callback" preference, or to one set later through
 * updateCallbackUrl. postData wraps one key and value in a JSON object, and postJson posts it with
 * a blocking call and returns the response body.
 */
package com.tortelor.winkrelay.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.orhanobut.logger.Logger;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SmartHub {
    MediaType JSON = MediaType.parse("application/json");
    OkHttpClient _httpClient = new OkHttpClient();
    String _url;

    public SmartHub(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        _url = preferences.getString("callback", null);
    }

    public void updateCallbackUrl(String url) {
        _url = url;
    }

    /**
     * For key "temperature" and value 21 the posted body is {"temperature":21}; JSONException
     * comes from put, for example on a NaN double.
     */
    public String postData(String key, Object value) throws JSONException, IOException {

        // JSON object to hold the information, which is sent to the server
        JSONObject jsonObject = new JSONObject();

        // Add new data to the object
        jsonObject.put(key, value);

        return postJson(jsonObject.toString());
    }

    /**
     * With no URL it logs a warning and returns null without any network call; execute blocks, so
     * this must run off the UI thread.
     */
    private String postJson(String json) throws IOException {

        // Ensure that the Callback URL is set
        if (_url == null) {
            Logger.t("SHUB").w("Callback URL is not set");
            return null;
        }


        RequestBody body = RequestBody.create(JSON, json);
        Request request = new Request.Builder()
                .url(_url)
                .post(body)
                .build();
        Response response = _httpClient.newCall(request).execute();
        return response.body().string();
    }
}
