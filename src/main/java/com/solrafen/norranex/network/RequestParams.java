/*
 * Collects named request parameters in a HashMap through chained add calls. It exposes them either
 * raw, for building POST bodies, or as a query string that holds only the values convertible to
 * text. Iteration follows HashMap order, not insertion order.
 */
package com.solrafen.norranex.network;

import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

class RequestParams {
    private final Map<String, Object> params = new HashMap<>();

    public RequestParams() {
    }

    public RequestParams command(String cmd) {
        params.put("cmd", cmd);
        return this;
    }

    /**
     * Adding a name that already exists replaces its earlier value.
     */
    public RequestParams add(String name, String value) {
        params.put(name, value);
        return this;
    }

    /**
     * The Boolean is stored as its text, such as "true", and must not be null because toString is
     * called on it.
     */
    public RequestParams add(String name, Boolean value) {
        params.put(name, value.toString());
        return this;
    }

    public RequestParams add(String name, Object value) {
        params.put(name, value);
        return this;
    }

    /**
     * Drops null, File and InputStream values, so uploads never appear in the query or log form.
     * Other values are converted with toString.
     */
    private Map<String, String> getStringParams() {
        Map<String, String> strParams = new HashMap<>();

        for (Map.Entry<String, Object> pair : params.entrySet()) {
            String key = pair.getKey();
            Object value = pair.getValue();

            if (value != null && !(value instanceof File) && !(value instanceof InputStream)) {
                strParams.put(key, value.toString());
            }
        }

        return strParams;
    }

    /**
     * Returns the live map, not a copy, so changes made by the caller alter these parameters.
     */
    public Map<String, Object> getParams() {
        return params;
    }

    public void addToUri(Uri.Builder uriBuilder) {
        Map<String, String> stringParams = getStringParams();
        for (String key : stringParams.keySet()) {
            uriBuilder.appendQueryParameter(key, stringParams.get(key));
        }
    }

    @Override
    public String toString() {
        Uri.Builder uri = new Uri.Builder();
        addToUri(uri);
        return uri.build().getEncodedQuery();
    }

    public Object get(String paramName) {
        return params.get(paramName);
    }

    public boolean has(String paramName) {
        return params.containsKey(paramName);
    }
}
