/*
 * Dashboard bindable item that exposes both a light target and its light entity.
 */
package com.qualeno.app.dashboard.item;

import com.qualeno.app.dashboard.BindableDashboardItem;
import com.qualeno.core.entity.LightEntity;
import com.qualeno.core.entity.LightTarget;

public interface LightTargetGroup extends BindableDashboardItem {

    LightTarget getLight();

    LightEntity getLightEntity();

}
