/*
 * Implements ITransportFactory by delegating each call, with arguments unchanged, to
 * CloudCertificateTrustManager, UdpTransport or TcpTransport.
 */
package com.qualeno.core.transport.rx

import com.qualeno.core.auth.CloudConfigurationStore
import com.qualeno.core.cloud.CloudCertificateTrustManager
import java.security.cert.X509Certificate
import javax.net.ssl.KeyManager

class TransportFactory() : ITransportFactory {

    override fun loadKeyManagers(configStore: CloudConfigurationStore): Array<KeyManager> {
        return CloudCertificateTrustManager.loadKeyManagers(configStore)
    }

    override fun createUdpTransport(port: Int): ITransport {
        // Only the port is passed, so sendInitialDiscovery defaults to true and the transport
        // broadcasts a discovery message once its messages are first subscribed.
        return UdpTransport(port)
    }

    override fun createTcpTransport(host: String, port: Int, pinnedCertificates: Array<X509Certificate>?, keyManagers: Array<KeyManager>, configStore: CloudConfigurationStore?, connectionTimeout: Int): ITransport {
        return TcpTransport(host, port, pinnedCertificates, keyManagers, configStore, connectionTimeout)
    }
}
