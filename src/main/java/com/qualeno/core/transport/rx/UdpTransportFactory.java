/*
 * Creates an ITransport for the given port and isMac flag.
 */
package com.qualeno.core.transport.rx;

public interface UdpTransportFactory {
    ITransport create(int port, boolean isMac);
}
