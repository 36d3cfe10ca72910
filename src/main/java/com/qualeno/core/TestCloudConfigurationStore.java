/*
 * In-memory CloudConfigurationStore with fixed answers: the broker host and port are constants,
 * the other strings are empty, and most store calls report failure without keeping anything. Only
 * the device list keeps state: storeUserDevices saves the string in a field and
 * retrieveUserDevices hands it back, so a test can write a device list and then read it.
 */
package com.qualeno.core;

import com.qualeno.core.auth.CloudConfigurationStore;
import com.qualeno.core.auth.TokenCredentials;

public final class TestCloudConfigurationStore implements CloudConfigurationStore
{
    @Override
    public String getKeyStorePath()
    {
        return "";
    }

    @Override
    public String getBrokerHost()
    {
        return "broker.cloud.example";
    }

    @Override
    public int getBrokerPort()
    {
        return 56700;
    }

    @Override
    public String getUserAgent()
    {
        return "";
    }

    @Override
    public String getEndpoint()
    {
        return "";
    }

    @Override
    public boolean storeCredentials(TokenCredentials tokenCredentials)
    {
        return false;
    }

    @Override
    public boolean deleteCredentials()
    {
        return false;
    }

    @Override
    public TokenCredentials retrieveCredentials()
    {
        // Each call builds a new TokenCredentials, so credentials never carry over between calls.
        return new TokenCredentials();
    }

    @Override
    public String retrieveUserScenes()
    {
        return "";
    }

    /**
     * Stays null until storeUserDevices runs; while it is null, the read side answers with an
     * empty JSON array.
     */
    private String storedUserDevices = null;
    @Override
    public String retrieveUserDevices()
    {
        return storedUserDevices != null ? storedUserDevices : "[]";
    }

    @Override
    public String retrieveUserSchedules()
    {
        return "";
    }

    @Override
    public String retrieveUserThemes()
    {
        return "";
    }

    @Override
    public boolean storeUserScenes(String scenes)
    {
        return false;
    }

    @Override
    public boolean storeUserDevices(String devices)
    {
        storedUserDevices = devices;
        return true;
    }

    @Override
    public boolean storeUserSchedules(String schedules)
    {
        return false;
    }

    @Override
    public boolean storeUserThemes(String themes)
    {
        return false;
    }
}
