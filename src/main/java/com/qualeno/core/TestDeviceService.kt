/*
 * Cloud device service stub whose devices call emits one empty list at once, whatever the token.
 */
package com.qualeno.core

import com.qualeno.core.cloud.CloudDeviceInfo
import com.qualeno.core.cloud.retrofit.RemoteCloudDeviceService

import io.reactivex.Single

class TestDeviceService : RemoteCloudDeviceService {

    override fun devices(token: String): Single<List<CloudDeviceInfo>> {
        return Single.just(listOf())
    }

}
