/*
 * Turns Android service binding callbacks into RxJava emissions: a ServiceBindInfo wrapping the
 * bound service, or wrapping null when the connection drops.
 */
package com.qualeno.lifx.service

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import io.reactivex.ObservableEmitter

class ObservableServiceConnection<T>(private val observer: ObservableEmitter<ServiceBindInfo<T>>, private val serviceType: Class<T>) : ServiceConnection {
    override fun onServiceDisconnected(name: ComponentName?) {
        observer.onNext(ServiceBindInfo(null))
    }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        // A binder that is not an IServiceBinder emits nothing. A service of the wrong type makes
        // cast throw, and that error reaches the emitter as onError.
        val serviceBinder = binder as? IServiceBinder<*>
        if (serviceBinder != null) {
            try {
                observer.onNext(ServiceBindInfo(serviceType.cast(serviceBinder.service)))
            } catch (e: Exception) {
                observer.onError(e)
            }
        }
    }
}
