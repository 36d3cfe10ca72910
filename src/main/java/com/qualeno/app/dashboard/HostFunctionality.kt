/*
 * Lets dashboard items reach their hosting screen without knowing its class. Schedules, scenes,
 * remote content, light colours, activity starts, preferences, dialogs and effects all go through
 * these calls. applyScene uses a duration of 0 when a caller gives none. showDialog's return type
 * matches its argument's, so callers keep the concrete dialog type.
 */
package com.qualeno.app.dashboard

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.support.v4.app.DialogFragment
import com.qualeno.core.cloud.remotecontent.RemoteMessage
import com.qualeno.core.entity.LUID
import com.qualeno.core.entity.Light
import com.qualeno.core.entity.scenes.Scene
import com.qualeno.core.entity.scheduling.Schedule
import io.reactivex.Completable

/**
 * What the dashboard's items ask of the screen that hosts them.
 */
interface HostFunctionality {
    fun dismiss()
    fun toggleScheduleEnabled(schedule: Schedule)
    fun saveSchedule(schedule: Schedule)
    fun applySceneToLight(scene: Scene, locationId: LUID)
    fun applyScene(scene: Scene, duration: Long = 0)
    fun executeRemoteContent(context: Context, identifier: String, text: String, url: String?, remoteMessage: RemoteMessage?)
    fun setLightColor(entityId: LUID, hue: Int, saturation: Int, brightness: Int)
    fun startActivityForResult(intent: Intent, text: Int)
    fun getPreferences(): SharedPreferences
    fun <T : DialogFragment> showDialog(dialog: T, tag: String): T
    fun disableEffects(light: Light): Completable
}
