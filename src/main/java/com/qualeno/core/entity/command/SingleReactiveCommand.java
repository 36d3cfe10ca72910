package com.qualeno.core.entity.command;

import com.qualeno.core.transport.rx.ObservableResult;

import io.reactivex.Single;

/**
 * Base for creating reactive commands which follow the Single paradigm.
 */
public abstract class SingleReactiveCommand {
  
  /**
   * Creates the command and subscribes to it, ignoring both the result and any error.
   */
  public final void execute() {
    Single<ObservableResult> single = this.create();
    // The empty error consumer keeps a failure from being reported to RxJava as an unhandled
    // error.
    single.subscribe(result -> {}, e -> {});
  }
  
  public abstract Single<ObservableResult> create();
}
