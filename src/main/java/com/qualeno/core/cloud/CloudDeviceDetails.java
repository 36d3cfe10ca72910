/*
 * Gson-mapped record of a device's cloud details: serial number, token, broker host and creation
 * time. Fields are set either by Gson through the no-argument constructor or by the four-argument
 * one, and are read through getters only.
 */
package com.qualeno.core.cloud;

import com.google.gson.annotations.SerializedName;

public class CloudDeviceDetails {

    @SerializedName("serial_number")
    private String mSerialNumber;

    @SerializedName("token")
    private String mToken;

    /**
     * The JSON key is shard_host, stored under a broker-host name.
     */
    @SerializedName("shard_host")
    private String mBrokerHost;

    @SerializedName("created_at")
    private Long mCreatedAt;

    public String getSerialNumber()
    {
        return mSerialNumber;
    }

    public String getToken()
    {
        return mToken;
    }

    public String getBrokerHost()
    {
        return mBrokerHost;
    }

    public Long getCreatedAt() {
        return mCreatedAt;
    }

    public CloudDeviceDetails()
    {
    }

    public CloudDeviceDetails(String serialNumber, String token, String brokerHost, Long createdAt)
    {
        this.mSerialNumber = serialNumber;
        this.mToken = token;
        this.mBrokerHost = brokerHost;
        this.mCreatedAt = createdAt;
    }
}
