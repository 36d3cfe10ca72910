/*
 * Sends sign-in, sign-up and password-reset requests to the cloud through a CloudRequestManager
 * and hands back each outcome as a PendingResult. Each public call returns its PendingResult at
 * once and does the work on a new thread. There it fills a Credentials object, serializes it with
 * Gson and posts it to an id/v1 path, and the response handler completes the PendingResult with a
 * CredentialsResult. For sign-in and sign-up the handler's onParse turns the response body into
 * TokenCredentials, which onComplete then casts and wraps together with any CloudError.
 */
package com.qualeno.core.auth;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.qualeno.core.cloud.CloudError;
import com.qualeno.core.cloud.CloudRequestManager;
import com.qualeno.core.entity.PendingResult;
import com.qualeno.core.entity.Result;

import java.util.List;

public class CloudAuthenticationService
{
    /**
     * Request body shape; Gson leaves out null fields by default, so a field that a method does
     * not set is absent from the JSON rather than sent as null.
     */
    private class Credentials
    {
        @SerializedName("email")
        public String mEmail;

        @SerializedName("password")
        public String mPassword;

        @SerializedName("tos_accepted")
        public Boolean termsAccepted;

        @SerializedName("receive_marketing")
        public Boolean receiveMarketing;
    }

    private CloudRequestManager requestManager;

    public CloudAuthenticationService(CloudRequestManager requestManager)
    {
        this.requestManager = requestManager;
    }

    public PendingResult<CredentialsResult> authenticate(final String email, final String password)
    {
        final PendingResult<CredentialsResult> result = new PendingResult<>();

        // The request runs on a fresh thread per call, so the caller is not blocked; the
        // PendingResult is the only link between that thread and the caller.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                final Credentials credentials = new Credentials();
                credentials.mEmail = email;
                // Only email and password are set, so the sign-in body has just those two keys.
                credentials.mPassword = password;

                String credentialsString = new Gson().toJson(credentials);

                requestManager.makeRequest("POST", "id/v1/sign_in", credentialsString, new CloudRequestManager.ResponseHandler()
                {
                    @Override
                    public void onComplete(Object response, CloudError error)
                    {
                        result.onRequestCompleted(new CredentialsResult((TokenCredentials)response, error));
                    }

                    @Override
                    public Object onParse(String response)
                    {
                        return credentialsFromJSONObject(response);
                    }
                });
            }
        }).start();

        return result;
    }

    public PendingResult<CredentialsResult> signUp(final String email, final String password, final Boolean tos_accepted, final Boolean receive_marketing)
    {
        final PendingResult<CredentialsResult> result = new PendingResult<>();

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                final Credentials credentials = new Credentials();
                credentials.mEmail = email;
                credentials.mPassword = password;
                credentials.termsAccepted = tos_accepted;
                // Boolean wrappers let a caller pass null, which drops that key from the sign-up
                // body.
                credentials.receiveMarketing = receive_marketing;

                String credentialsString = new GsonBuilder().create().toJson(credentials);

                requestManager.makeRequest("POST", "id/v1/sign_up", credentialsString, new CloudRequestManager.ResponseHandler()
                {
                    @Override
                    public void onComplete(Object response, CloudError error)
                    {
                        result.onRequestCompleted(new CredentialsResult((TokenCredentials)response, error));
                    }

                    @Override
                    public Object onParse(String response)
                    {
                        return credentialsFromJSONObject(response);
                    }
                });
            }
        }).start();

        return result;
    }

    public PendingResult<CredentialsResult> resetPassword(final String email)
    {
        final PendingResult<CredentialsResult> result = new PendingResult<>();

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                final Credentials credentials = new Credentials();
                credentials.mEmail = email;
                // Password stays null, so the reset body holds only the email.
                credentials.mPassword = null;

                String credentialsString = new GsonBuilder().create().toJson(credentials);

                requestManager.makeRequest("POST", "id/v1/forgot_password", credentialsString, new CloudRequestManager.ResponseHandler()
                {
                    @Override
                    public void onComplete(Object object, CloudError error)
                    {
                        // No body is parsed here; the result only reports whether an error came
                        // back, and getCredentials will return null.
                        result.onRequestCompleted(new CredentialsResult(null, error));
                    }
                });
            }
        }).start();

        return result;
    }

    public String getBaseURL()
    {
        return requestManager.getBaseURL();
    }

    /**
     * Maps the JSON keys onto TokenCredentials fields with Gson; a malformed body makes Gson throw
     * rather than return partial data.
     */
    private TokenCredentials credentialsFromJSONObject(String credentialsString)
    {
        return new GsonBuilder().create().fromJson(credentialsString, TokenCredentials.class);
    }

    public static class CredentialsResult extends Result
    {
        private TokenCredentials credentials;
        private CloudError error;


        public CredentialsResult(TokenCredentials credentials, CloudError error)
        {
            this.credentials = credentials;
            this.error = error;
        }

        public TokenCredentials getCredentials()
        {
            return credentials;
        }

        public CloudError getError()
        {
            return error;
        }

        /**
         * Success means only that no CloudError was recorded; credentials may still be null, as in
         * a password reset.
         */
        public boolean isSuccess()
        {
            return error == null;
        }

        @Override
        protected void set(List<Result> allResults)
        {
            // Merges from the other results: each missing field takes the first non-null value
            // found in list order, and a field already set is never replaced. For example, with
            // credentials set and error null, the loop copies the error of the first
            // CredentialsResult in the list that has one.
            if (credentials == null || error == null)
            {
                for (final Result r : allResults)
                {
                    if (r instanceof CredentialsResult)
                    {
                        if (credentials == null)
                        {
                            credentials = ((CredentialsResult) r).credentials;
                        }

                        if (error == null)
                        {
                            error = ((CredentialsResult) r).error;
                        }
                    }
                }
            }
        }
    }
}
