/*
 * Runnable that calls factoryReset on the given light on whatever thread runs it, and
 * FactoryResetConfirmListener starts it on a new thread.
 */
package com.qualeno.app.edit;

import com.qualeno.core.entity.Light;

class FactoryResetTask implements Runnable {
  final FactoryResetConfirmListener factoryResetConfirmListener;
  final Light light;

  FactoryResetTask(FactoryResetConfirmListener factoryResetConfirmListener, Light light) {
    this.factoryResetConfirmListener = factoryResetConfirmListener;
    this.light = light;
  }

  @Override
  public void run() {
    light.factoryReset();
  }
}
