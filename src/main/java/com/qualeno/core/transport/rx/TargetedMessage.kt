package com.qualeno.core.transport.rx

import com.qualeno.core.structle.Message
import java.net.InetAddress

/**
 * The [TargetedMessage] class is meant to specifically target this [message] to [address].
 */
class TargetedMessage(
    val message: Message,
    val address: InetAddress? = null
)
