/*
 * Sends JSON requests to the service over one shared OkHttpClient and returns the parsed response
 * body. Every verb method goes through performRequest, which takes its headers from getBuilder,
 * resolves the URL against Global's base URL, and runs the call synchronously on the calling
 * thread. Statuses of 300 and above raise HttpResponseException. The Basic credentials come from
 * the apiKey given at construction, and the session hash is read from EventTracker on each
 * request.
 */
package com.belmenia.sdk;

import android.text.TextUtils;
import android.util.Log;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class ApiClientImpl implements ApiClient {

  private static final String TAG = ApiClient.class.getSimpleName();
  private String apiKey;
  /**
   * One client is reused for every request made by this instance.
   */
  private OkHttpClient client = new OkHttpClient();

  public ApiClientImpl() {
  }

  public ApiClientImpl(String apiKey) {
    this();
    this.apiKey = apiKey;
  }

  public Request.Builder getBuilder() {
    // Read on every request, so a session hash that appears after this object was built is still
    // sent.
    String sessionHash = EventTracker.getInstance().getSessionHash();

    Request.Builder request = new Request.Builder()
        .addHeader("Authorization", getCredentials())
        .addHeader("X-Carnival-Api", Global.API_VERSION)
        .addHeader("X-Carnival-Platform", Global.PLATFORM)
        .addHeader("X-CLIENT-TIME", getClientTime());

    // The header is left out when the hash is null or empty.
    if (!TextUtils.isEmpty(sessionHash)) {
      request.addHeader("X-CARNIVAL-SESSION-HASH", sessionHash);
    }

    return request;
  }

  public JSONObject get(String url) throws IOException {
    return performRequest("GET", url, null);
  }

  public JSONObject put(String url, JSONObject params) throws IOException {
    return performRequest("PUT", url, params);
  }

  public JSONObject post(String url, JSONObject params) throws IOException {
    return performRequest("POST", url, params);
  }

  public JSONObject post(String url) throws IOException {
    return performRequest("POST", url, null);
  }

  public JSONObject delete(String url) throws IOException {
    return performRequest("DELETE", url, null);
  }

  private String getClientTime() {
    // The value is the current time as a decimal string of milliseconds since the epoch.
    return String.valueOf(new Date().getTime());
  }

  private JSONObject performRequest(String method, String url, JSONObject params) throws IOException {
    RequestBody body = null;
    MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
    if (params != null) {
      body = RequestBody.create(mediaType, params.toString());
    } else if (method.equals("POST")) {
      // OkHttp refuses a POST without a body, so a POST with no payload sends an empty one.
      body = RequestBody.create(mediaType, new byte[0]);
    }
    Request request = getBuilder().method(method, body)
        .url(getAbsoluteUrl(url))
        .build();

    JSONObject json;
    Response response = client.newCall(request).execute();

    // The response is closed before throwing, because its body is never read on this path.
    if (response.code() >= 300) {
      Log.d(Global.LOG_TAG, "Request unsuccessful: " + response.code() + " " + response.message());
      response.close();
      throw new HttpResponseException(response.code(), "Request unsuccessful: " + response.code() + " " + response.message());
    }

    ResponseBody responseBody = response.body();
    // The header is read before the body is consumed. putOpt adds project_id only when the header
    // is present.
    String projectId = response.header("X-CARNIVAL-GOOGLE-PROJECT-ID");
    String responseString = responseBody.string();
    try {
      json = new JSONObject(responseString);
      json.putOpt("project_id", projectId);
    } catch (JSONException e) {
      // A body that is not a JSON object, including an empty one, gives an empty object with no
      // project_id.
      json = new JSONObject();
    }
    return json;
  }

  private String getCredentials() {
    String username = "";
    String password = "";
    if (!TextUtils.isEmpty(apiKey)) {
      // The key is split at index 12: a 40-character key gives a 12-character username and a
      // 28-character password. A null or empty key gives Basic credentials with an empty username
      // and password.
      username = apiKey.substring(0, 12);
      password = apiKey.substring(12);
    }
    return Credentials.basic(username, password);
  }

  private String getAbsoluteUrl(String relativeUrl) {
    // Any URL starting with "http", which includes "https", is used unchanged. Any other URL is
    // appended directly to the base URL with no separator added, so "devices/abc" becomes the base
    // URL followed by "devices/abc".
    if (!relativeUrl.startsWith("http")) {
      return Global.getBaseURL() + relativeUrl;
    } else {
      return relativeUrl;
    }
  }

}
