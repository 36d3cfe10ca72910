/*
 * Keys incoming messages by the sender's serial number, so that messages from one light group
 * together even when their address differs.
 */
package com.qualeno.app.diagnostics

import com.qualeno.core.transport.rx.SourcedMessage

class LightDescriptor(m: SourcedMessage) {
    val source = m.message.source
    val address = m.address
    val serialNumber = m.message.source.serialNumber

    override fun hashCode(): Int {
        return serialNumber.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        return other is LightDescriptor && other.serialNumber == serialNumber
    }
}
