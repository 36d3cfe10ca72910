package com.qualeno.core;

import com.qualeno.core.entity.scenes.Scene;
import com.qualeno.core.entity.scenes.SceneManager;

import io.reactivex.Scheduler;

import java.util.Collection;

/**
 * Scene access: read the current scenes, load scenes and themes on a given Scheduler, and register
 * SceneManager update listeners.
 */
public interface ISceneClient
{
    Collection<Scene> getScenes();
    void loadThemes(Scheduler scheduler, String operation_id);
    void loadScenes(Scheduler scheduler);
    void addSceneUpdateListener(SceneManager.OnSceneUpdatedListener listener);
    void removeSceneUpdateListener(SceneManager.OnSceneUpdatedListener listener);
}
