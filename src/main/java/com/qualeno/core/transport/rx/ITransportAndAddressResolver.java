/*
 * For a destination device, picks a transport paired with the network address to send through.
 */
package com.qualeno.core.transport.rx;

import com.qualeno.core.entity.LUID;

import java.net.InetAddress;

import kotlin.Pair;

public interface ITransportAndAddressResolver {
    Pair<IOutgoingTransport, InetAddress> mostSignificantTransportAndAddress(boolean force, LUID destination);
}
