/*
 * Fetches curated themes from a fixed relative path with no authentication. The request goes
 * through Retrofit with Gson conversion, RxJava2 Single results and a call factory supplied by the
 * caller. The Impl class forwards to a delegate, which by default is a Retrofit proxy built when
 * the class is constructed. getCuratedThemes subscribes on the IO scheduler and delivers the list
 * on the caller's scheduler.
 */
package com.qualeno.core.cloud

import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import okhttp3.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET

class UnauthenticatedThemeDataService(baseURL: String, callFactory: okhttp3.Call.Factory) {
    val themeDataService: RemoteUnauthenticatedThemeDataService

    interface RemoteUnauthenticatedThemeDataService {
        @GET("themes/v1/curated")
        fun curatedThemes(): Single<List<ThemeItem>>
    }

    /**
     * Another implementation can be passed as delegate instead of the default Retrofit proxy.
     * Retrofit rejects a baseUrl whose path does not end in a slash.
     */
    class RemoteUnauthenticatedThemeDataServiceImpl(
            val baseUrl: String,
            callFactory: Call.Factory,
            private val delegate: RemoteUnauthenticatedThemeDataService =
            Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .callFactory(callFactory)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
                    .create(RemoteUnauthenticatedThemeDataService::class.java)) : RemoteUnauthenticatedThemeDataService {

        @GET("themes/v1/curated")
        override fun curatedThemes(): Single<List<ThemeItem>> {
            return delegate.curatedThemes()
        }
    }

    init {
        themeDataService = RemoteUnauthenticatedThemeDataServiceImpl(baseURL,callFactory)
    }
    fun getCuratedThemes(scheduler: Scheduler, success: (List<ThemeItem>) -> Unit) {
        themeDataService.curatedThemes()
                .subscribeOn(Schedulers.io())
                .observeOn(scheduler)
                .subscribe({ themes -> success.invoke(themes) },{ })
    }
}
