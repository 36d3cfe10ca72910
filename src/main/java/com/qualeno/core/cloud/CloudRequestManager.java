/*
 * Sends blocking HTTPS requests to the configured cloud endpoint and reports each outcome through
 * a ResponseHandler on the calling thread. makeRequest builds the URL from the endpoint and an API
 * path. executeWebRequest then opens the connection, writes the optional JSON body and gathers the
 * status code, body and error body into a RequestResponse. makeRequest turns status codes of 400
 * and above into a CloudError, notifies the InvalidAuthTokenListener on 401, and passes the body
 * to the handler's onParse and onComplete. The user agent and endpoint are read from the
 * configuration store only once, in the constructor.
 */
package com.qualeno.core.cloud;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.qualeno.core.auth.CloudConfigurationStore;
import com.qualeno.core.util.Log;
import com.qualeno.core.util.TextUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class CloudRequestManager {
    private final String userAgent;
    private final String endpoint;
    private final CloudConfigurationStore cloudConfig;
    private final CloudRequestManager.InvalidAuthTokenListener authTokenInvalidListener;


    /**
     * Returns the store given to the constructor; CloudLog reads credentials from it before each
     * request.
     */
    public CloudConfigurationStore getCloudConfiguration() {
        return cloudConfig;
    }


    /**
     * The listener may be null, in which case a 401 produces only a CloudError.
     */
    public CloudRequestManager(CloudConfigurationStore cloudConfig,
                               CloudRequestManager.InvalidAuthTokenListener authTokenInvalidListener) {
        this.cloudConfig = cloudConfig;
        this.userAgent = cloudConfig.getUserAgent();
        this.endpoint = cloudConfig.getEndpoint();
        this.authTokenInvalidListener = authTokenInvalidListener;
    }


    public void makeRequest(String requestType, String api, String requestEntity,
                            CloudRequestManager.ResponseHandler responseHandler) {
        makeRequest(requestType, api, requestEntity, null, responseHandler);
    }


    /**
     * Runs the whole exchange on the calling thread and calls onComplete with the parsed object
     * and an error that is null on success. Example: a 404 with body {"error":"not found"} yields
     * a CloudError with code 404 and description not found, and onParse still receives the normal
     * body, which is empty here because the input stream could not be read.
     */
    public void makeRequest(String requestType, String api, String requestEntity, String authToken,
                            CloudRequestManager.ResponseHandler responseHandler) {
        String webRequestUrl = String.format("%s/%s", this.endpoint, api);
        Object object = null;
        CloudError error = null;
        try {
            CloudRequestManager.RequestResponse response =
                    this.executeWebRequest(requestType, webRequestUrl, requestEntity, authToken);
            if (response != null) {
                CloudRequestManager.CloudErrorObject errorObject;
                if (response.getResponseCode() >= 400) {
                    // The invalid-token listener fires only for 401, and before the error body is
                    // parsed.
                    if (response.getResponseCode() == 401 && this.authTokenInvalidListener != null) {
                        this.authTokenInvalidListener.onAuthTokenInvalid();
                    }

                    String errorJSON = response.getError();
                    // Gson returns null for an empty error body, so the description falls back to
                    // null instead of throwing.
                    errorObject = new Gson().fromJson(errorJSON, CloudRequestManager.CloudErrorObject.class);
                    error = new CloudError(response.getResponseCode(), errorObject != null ? errorObject.mError : null);
                }

                if (error != null) {
                    Log.e("Error: %d, Message: %s", error.code, error.description);
                }

                // onParse runs even for error statuses, so the handler gets the body, possibly
                // empty, together with the error.
                object = responseHandler.onParse(response.getResponse());
                responseHandler.onComplete(object, error);
            }
        } catch (IOException e) {
            error = new CloudError(1000, e);
            Log.e("%s: %d, Message: %s", e.getClass().getSimpleName(), error.code, error.description);
            responseHandler.onComplete(object, error);
        } catch (Exception e) {
            error = new CloudError(1001, e);
            Log.e("%s: %d, Message: %s", e.getClass().getSimpleName(), error.code, e.getMessage());
            responseHandler.onComplete(object, error);
        }

    }


    public String getBaseURL() {
        return this.endpoint;
    }


    /**
     * Performs one exchange and disconnects in the finally block. Each body string stays empty
     * when it cannot be read, and lines are joined with no separators because readLine drops line
     * breaks.
     */
    private CloudRequestManager.RequestResponse executeWebRequest(String requestType, String webRequestUrl,
                                                                  String requestEntity, String authToken) throws IOException {
        URL obj = new URL(webRequestUrl);
        HttpsURLConnection connection = null;
        OutputStream os = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader in = null;
        InputStreamReader errorInputStreamReader = null;
        BufferedReader errorReader = null;
        String responseString = "";
        String errorResponseString = "";

        try {
            // Because of this cast, an http endpoint gives a ClassCastException, which makeRequest
            // reports as code 1001.
            connection = (HttpsURLConnection) obj.openConnection();
            // DELETE and PATCH with a body are sent as POST with a method override header
            boolean deleteWorkAround =
                    null != requestEntity && "DELETE".equals(requestType);
            // A DELETE or PATCH that carries a body is sent as POST, with the real verb in
            // X-Http-Method-Override; without a body the verb is sent unchanged. Example: PATCH
            // with entity {"a":1} goes out as POST with X-Http-Method-Override set to PATCH.
            if (deleteWorkAround) {
                requestType = "POST";
            }

            boolean patchWorkaround =
                    null != requestEntity && "PATCH".equals(requestType);
            if (patchWorkaround) {
                requestType = "POST";
            }

            // setRequestMethod accepts only a fixed set of verbs, so a PATCH without a body takes
            // the reflective path.
            setRequestMethodUsingWorkaroundForJREBug(connection, requestType);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("User-Agent", this.userAgent);
            if (deleteWorkAround) {
                connection.setRequestProperty("X-Http-Method-Override", "DELETE");
            }

            if (patchWorkaround) {
                connection.setRequestProperty("X-Http-Method-Override", "PATCH");
            }

            // A null token sends no Authorization header; otherwise the header is Bearer followed
            // by the token.
            if (authToken != null) {
                connection.setRequestProperty("Authorization",
                                              String.format("Bearer %s", authToken));
            }

            if (requestEntity != null) {
                try {
                    // setDoOutput must precede getOutputStream; the body is written as UTF-8 bytes
                    // and closed before the status is read.
                    connection.setDoOutput(true);
                    os = connection.getOutputStream();
                    DataOutputStream wr = new DataOutputStream(os);
                    wr.write(TextUtil.encodeToUTF8(requestEntity));
                    wr.flush();
                    wr.close();
                } finally {
                    if (os != null) {
                        os.close();
                    }

                }
            }

            int responseCode = connection.getResponseCode();
            Log.v("\nSending '%s' request to URL : %s", requestType, webRequestUrl);
            Log.v("Post parameters : %s", requestEntity);
            Log.v("Response Code : %s", responseCode);

            // For status codes of 400 and above getInputStream throws, so the exception is only
            // logged and the body stays empty. Below 400 it propagates, and makeRequest reports
            // code 1000.
            try {
                inputStreamReader = new InputStreamReader(connection.getInputStream());
                in = new BufferedReader(inputStreamReader);
                StringBuilder response = new StringBuilder();

                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }

                responseString = response.toString();
            } catch (IOException e) {
                if (responseCode < 400) {
                    throw e;
                }
                Log.e("%s", e.toString());
            } finally {
                if (in != null) {
                    in.close();
                }

                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }

            }

            Log.v("Response: %s", responseString);

            // Its text becomes the error string that makeRequest parses into a CloudErrorObject.
            if (connection.getErrorStream() != null) {
                try {
                    errorInputStreamReader = new InputStreamReader(connection.getErrorStream());
                    errorReader = new BufferedReader(errorInputStreamReader);
                    StringBuilder responseBuilder = new StringBuilder();

                    String line;
                    while ((line = errorReader.readLine()) != null) {
                        responseBuilder.append(line);
                    }

                    errorResponseString = responseBuilder.toString();
                } catch (FileNotFoundException e) {
                    Log.e("%s", e.toString());
                } finally {
                    if (errorReader != null) {
                        errorReader.close();
                    }

                    if (errorInputStreamReader != null) {
                        errorInputStreamReader.close();
                    }

                }
            }

            if (errorResponseString != null && !errorResponseString.isEmpty()) {
                Log.v("Error: %s", errorResponseString);
            }

            return new CloudRequestManager.RequestResponse(responseCode, responseString, errorResponseString);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }

        }
    }


    /**
     * Sets the HTTP method and falls back to reflection when setRequestMethod rejects the verb
     * with a ProtocolException. If the connection class declares a field named delegate, the
     * method is first set on that object. The class chain is then searched upward for a field
     * named method, which is overwritten on this connection. Reflection failures are rethrown as
     * RuntimeException.
     */
    private static void setRequestMethodUsingWorkaroundForJREBug(HttpURLConnection httpURLConnection,
                                                                 String method) {
        try {
            httpURLConnection.setRequestMethod(method);
        } catch (ProtocolException protocolException) {
            Class connectionClass = httpURLConnection.getClass();

            try {
                Field delegateField = connectionClass.getDeclaredField("delegate");
                delegateField.setAccessible(true);
                Object delegate = delegateField.get(httpURLConnection);
                setRequestMethodUsingWorkaroundForJREBug((HttpURLConnection) delegate, method);
            } catch (NoSuchFieldException e) {
                // no delegate; set the method field directly below
            } catch (IllegalArgumentException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }

            while (connectionClass != null) {
                try {
                    Field methodField;
                    try {
                        methodField = connectionClass.getDeclaredField("method");
                    } catch (NoSuchFieldException e) {
                        connectionClass = connectionClass.getSuperclass();
                        continue;
                    }

                    methodField.setAccessible(true);
                    methodField.set(httpURLConnection, method);
                    break;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }

    }


    /**
     * Callback base class with no-op defaults; callers override onParse to turn the raw body into
     * an object, and onComplete to receive that object together with any CloudError.
     */
    public static class ResponseHandler {
        public ResponseHandler() {
        }


        public void onComplete(Object data, CloudError error) {
        }


        public Object onParse(String response) {
            return null;
        }
    }

    /**
     * Holds one exchange's status code, body and error body as read by executeWebRequest.
     */
    private class RequestResponse {
        private int mResponseCode;
        private String mResponse;
        private String mError;


        public int getResponseCode() {
            return this.mResponseCode;
        }


        public String getResponse() {
            return this.mResponse;
        }


        public String getError() {
            return this.mError;
        }


        public RequestResponse(int mResponseCode, String mResponse, String mError) {
            super();
            this.mResponseCode = mResponseCode;
            this.mResponse = mResponse;
            this.mError = mError;
        }
    }

    /**
     * Gson target for the error body; only its error field is copied into the CloudError.
     */
    private class CloudErrorObject {

        @SerializedName("error")
        private String mError;


        private CloudErrorObject() {
        }
    }


    /**
     * Notified on each 401 response, before the handler's onComplete.
     */
    public interface InvalidAuthTokenListener {

        void onAuthTokenInvalid();
    }
}
