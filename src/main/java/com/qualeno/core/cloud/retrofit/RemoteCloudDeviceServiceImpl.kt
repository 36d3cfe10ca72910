/*
 * Wraps a RemoteCloudDeviceService and forwards each call to it unchanged. By default the delegate
 * is a Retrofit-generated client built from the given base URL and call factory. Gson parses
 * response bodies into CloudDeviceInfo lists, and the RxJava2 adapter returns them as a Single.
 */
package com.qualeno.core.cloud.retrofit

import com.qualeno.core.cloud.CloudDeviceInfo
import io.reactivex.Single
import okhttp3.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Header

class RemoteCloudDeviceServiceImpl(baseUrl: String, callFactory: Call.Factory, private val delegate: RemoteCloudDeviceService = Retrofit.Builder()
        .baseUrl(baseUrl)
        .callFactory(callFactory)
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()
        .create<RemoteCloudDeviceService>(RemoteCloudDeviceService::class.java)) : RemoteCloudDeviceService {

    @GET("devices/v2")
    override fun devices(@Header("Authorization") token: String): Single<List<CloudDeviceInfo>> {
        return delegate.devices(token)
    }
}
