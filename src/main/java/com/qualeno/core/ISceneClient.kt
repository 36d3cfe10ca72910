/*
 * Declares what a scene source must offer. The scenes property reads the current collection. The
 * load calls run on a Scheduler the caller picks, and loading themes also takes an operation_id.
 * Update listeners are added and removed in pairs, so each add should be balanced by a remove.
 */
package com.qualeno.core

import com.qualeno.core.entity.scenes.Scene
import com.qualeno.core.entity.scenes.SceneManager

import io.reactivex.Scheduler

/**
 * Scene access: read the current scenes, load scenes and themes on a given Scheduler, and register
 * SceneManager update listeners.
 */
interface ISceneClient
{
    val scenes: Collection<Scene>
    fun loadThemes(scheduler: Scheduler, operation_id: String)
    fun loadScenes(scheduler: Scheduler)
    fun addSceneUpdateListener(listener: SceneManager.OnSceneUpdatedListener)
    fun removeSceneUpdateListener(listener: SceneManager.OnSceneUpdatedListener)
}
