/*
 * Retrofit endpoint that fetches the device list once, as a Single, sending the given token as the
 * Authorization header.
 */
package com.qualeno.core.cloud.retrofit;

import com.qualeno.core.cloud.CloudDeviceInfo;

import io.reactivex.Single;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Header;

public interface RemoteCloudDeviceService {

    @GET(value = "devices/v2")
    Single<List<CloudDeviceInfo>> devices(@Header("Authorization") String accessToken);

}
