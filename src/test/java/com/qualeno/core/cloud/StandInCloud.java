/*
 * Provides the shared CloudStandIn for the cloud tests, together with a CloudConfigurationStore
 * built on it. The endpoint and broker host are read from a DefaultConfigurationStore built from
 * the CloudStandIn. The broker port comes from the CloudStandIn directly, and the key store goes
 * in a new temporary folder. Every other setting, credential and cached JSON call is passed
 * straight to that DefaultConfigurationStore. The static cloud() must run before getBrokerPort
 * reads the field, and the constructor guarantees this by calling it.
 */
package com.qualeno.core.cloud;

import com.qualeno.core.auth.CloudConfigurationStore;
import com.qualeno.core.auth.DefaultConfigurationStore;
import com.qualeno.core.auth.TokenCredentials;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubs.cloud.CloudStandIn;

/**
 * The cloud stand-in shared by the tests, and the app's configuration store with the
 * cloud_endpoint, broker_host and broker_port settings pointed at it, as LifxService hands them to
 * its store. The key store goes to a temporary folder instead of the working directory.
 */
final class StandInCloud implements CloudConfigurationStore {
    /**
     * Created once and reused by every test in the JVM, so accounts made by one test remain in it
     * for the next.
     */
    private static CloudStandIn cloud;

    /**
     * Synchronized so that concurrent first calls create only one instance, and setUpHost runs
     * once, before that instance is built.
     */
    static synchronized CloudStandIn cloud() throws Exception {
        if (cloud == null) {
            CloudStandIn.setUpHost();
            cloud = new CloudStandIn(0);
        }
        return cloud;
    }

    /** Waits up to thirty seconds for the app's asynchronous work (LAN discovery takes some) to show. */
    static void eventually(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for at most 600 tries, or 30 s, stopping as soon as the condition
        // holds; a final check after the loop means success on the last try is not reported as
        // failure.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        if (!condition.getAsBoolean()) throw new AssertionError("not within 30 s");
    }

    private final DefaultConfigurationStore store;
    private final String keyStore;

    StandInCloud() throws Exception {
        // Calling cloud() rather than reading the field also creates the shared instance when no
        // test has asked for it yet.
        store = new DefaultConfigurationStore(cloud().endpoint(), cloud().brokerHost());
        // Each instance gets its own new temporary directory, so stored keys never carry over
        // between Clients.
        keyStore = new File(Files.createTempDirectory("cloud").toFile(), "key_store").getPath();
    }

    @Override public String getKeyStorePath() { return keyStore; }
    /**
     * The port is the only setting not read from the DefaultConfigurationStore, which is given
     * only the endpoint and the broker host.
     */
    @Override public int getBrokerPort() { return cloud.brokerPort(); }
    @Override public String getBrokerHost() { return store.getBrokerHost(); }
    @Override public String getEndpoint() { return store.getEndpoint(); }
    @Override public String getUserAgent() { return store.getUserAgent(); }
    @Override public boolean storeCredentials(TokenCredentials credentials) { return store.storeCredentials(credentials); }
    @Override public boolean deleteCredentials() { return store.deleteCredentials(); }
    @Override public TokenCredentials retrieveCredentials() { return store.retrieveCredentials(); }
    @Override public String retrieveUserScenes() { return store.retrieveUserScenes(); }
    @Override public String retrieveUserDevices() { return store.retrieveUserDevices(); }
    @Override public String retrieveUserSchedules() { return store.retrieveUserSchedules(); }
    @Override public String retrieveUserThemes() { return store.retrieveUserThemes(); }
    @Override public boolean storeUserScenes(String json) { return store.storeUserScenes(json); }
    @Override public boolean storeUserDevices(String devices) { return store.storeUserDevices(devices); }
    @Override public boolean storeUserSchedules(String json) { return store.storeUserSchedules(json); }
    @Override public boolean storeUserThemes(String json) { return store.storeUserThemes(json); }
}
