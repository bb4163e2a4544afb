package com.belmenia.sdk;

import okhttp3.Request;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Interface that outlines what a client should support to make requests to the API
 */
public interface ApiClient {

    /**
     * GET query to the API
     *
     * @param path path on API to GET data
     * @return the JSONObject response
     */
    JSONObject get(String path) throws IOException;

    /**
     * PUT data to the API
     *
     * @param path    path on API to PUT data
     * @param payload JSONObject payload
     * @return the JSONObject response
     */
    JSONObject put(String path, JSONObject payload) throws IOException;

    /**
     * POST data to the API
     *
     * @param path    path on API to POST data
     * @param payload JSONObject payload
     * @return the JSONObject response
     */
    JSONObject post(String path, JSONObject payload) throws IOException;

    /**
     * POST data with no body to the API
     *
     * @param path path on API to POST data
     * @return the JSONObject response
     */
    JSONObject post(String path) throws IOException;

    /**
     * DELETE data from the API
     *
     * @param path path on API to DELETE data
     * @return the JSONObject response
     */
    JSONObject delete(String path) throws IOException;

    /**
     * Get the builder to use when speaking to the client
     * @see okhttp3.Request.Builder
     */
    Request.Builder getBuilder();
}
