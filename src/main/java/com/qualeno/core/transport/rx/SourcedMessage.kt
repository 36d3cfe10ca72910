package com.qualeno.core.transport.rx

import com.qualeno.core.structle.Message
import java.net.InetAddress

/**
 * The [SourcedMessage] class is meant to provide information on which transport [type] and which
 * [address] the message originated from.
 */
class SourcedMessage(
    val type: TransportType,
    val address: InetAddress,
    val message: Message
)
