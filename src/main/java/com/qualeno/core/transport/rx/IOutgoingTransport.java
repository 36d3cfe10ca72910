/*
 * Outgoing transport contract: sends a TargetedMessage and returns a boolean status.
 */
package com.qualeno.core.transport.rx;

public interface IOutgoingTransport {
    boolean sendMessage(TargetedMessage targetedMessage);
}
