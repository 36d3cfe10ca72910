/*
 * Binds to LifxService once per subscription and emits bind results through an
 * ObservableServiceConnection that wraps the subscriber's emitter; disposing the subscription
 * unbinds that same connection.
 */
package com.qualeno.app.onboarding

import android.content.Context
import android.content.Intent
import com.qualeno.lifx.service.LifxService
import com.qualeno.lifx.service.ObservableServiceConnection
import com.qualeno.lifx.service.ServiceBindInfo
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.functions.Cancellable

class BindLifxServiceObservable<T>(private val context: Context,
                                   private val startService: Boolean) : ObservableOnSubscribe<ServiceBindInfo<T>> {

    override fun subscribe(observer: ObservableEmitter<ServiceBindInfo<T>>) {
        val connection = ObservableServiceConnection<T>(observer, LifxService::class.java as Class<T>)

        val intent = Intent(context, LifxService::class.java)

        // Starting the service first, when requested, keeps it running after this subscription
        // unbinds.
        if (startService) {
            context.startService(intent)
        }

        context.bindService(intent, connection, 0)

        // The cancellable captures this subscription's own connection, so each subscriber unbinds
        // only what it bound.
        observer.setCancellable(object: Cancellable {
            override fun cancel() {
                context.unbindService(connection)
            }
        })
    }

}
