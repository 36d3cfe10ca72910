/*
 * Kinds of transport a message can travel over: UDP, TCP, cloud.
 */
package com.qualeno.core.transport.rx;

public enum TransportType {
    UDP,TCP,CLOUD
}
