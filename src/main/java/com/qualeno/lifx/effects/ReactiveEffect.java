package com.qualeno.lifx.effects;

import android.content.Context;

import com.qualeno.core.entity.LightTarget;

import io.reactivex.disposables.Disposable;

public interface ReactiveEffect extends Effect {

    Disposable start(Context context);

    LightTarget getTarget();

    int getNotificationTextId();

    String getDescription();

}
