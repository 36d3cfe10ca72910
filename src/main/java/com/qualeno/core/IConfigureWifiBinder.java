/*
 * Accepts a Kotlin callback that is handed a DatagramSocket and returns Unit.
 */
package com.qualeno.core;

import java.net.DatagramSocket;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface IConfigureWifiBinder
{
    void setWifiBinder(Function1<? super DatagramSocket, Unit> binder);
}
