/*
 * Declares how transports are built: a UDP transport bound to a listen port (default 56700), and a
 * TCP transport to a host and port with optional certificates and configuration store, key
 * managers, and a 5000 default timeout.
 */
package com.qualeno.core.transport.rx

import com.qualeno.core.auth.CloudConfigurationStore

import java.security.cert.X509Certificate

import javax.net.ssl.KeyManager

interface ITransportFactory {

    fun loadKeyManagers(store: CloudConfigurationStore): Array<KeyManager>

    fun createUdpTransport(listenPort: Int = 56700): ITransport

    fun createTcpTransport(host: String, port: Int, certificates: Array<X509Certificate>?,
                           keyManagers: Array<KeyManager>,
                           store: CloudConfigurationStore?,
                           timeout: Int = 5000): ITransport

}
