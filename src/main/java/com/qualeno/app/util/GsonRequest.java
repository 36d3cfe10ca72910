/*
 * A Volley GET request whose response body is read as JSON and turned into an instance of the
 * given class with Gson. Volley calls parseNetworkResponse on a worker thread, then passes a
 * successful result to deliverResponse, which forwards it to the listener.
 */
package com.qualeno.app.util;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * GET request whose response body is parsed with Gson into the given class.
 */

public class GsonRequest<T> extends Request<T> {

    private final Gson gson = new Gson();
    private final Map<String, String> headers;

    private final Class<T> type;
    private final Response.Listener<T> listener;

    public GsonRequest(String url, Class<T> type, Map<String, String> headers,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.type = type;
        this.headers = headers;
        this.listener = listener;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A non-null map replaces Volley's default headers entirely; null keeps the defaults.
        return headers != null ? headers : super.getHeaders();
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {

            // Status 200 through 300 inclusive, and 304, count as success; 204 passes, while 404
            // falls through to the error below.
            if ((response.statusCode >= 200 && response.statusCode <= 300) || response.statusCode == 304) {
                // The charset comes from the Content-Type header, with HttpHeaderParser's default
                // when none is given.
                String json = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers));

                // Gson returns null for an empty body, which is then reported as an error rather
                // than delivered.
                T result = gson.fromJson(json, type);
                if (result != null) {
                    // The parsed cache headers let Volley's cache store and reuse this response.
                    return Response.success(result,
                            HttpHeaderParser.parseCacheHeaders(response));
                }
            }

            return Response.error(new VolleyError(response));
        } catch (UnsupportedEncodingException e) {
            // An unknown charset or malformed or mismatched JSON both become a ParseError.
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }

}
