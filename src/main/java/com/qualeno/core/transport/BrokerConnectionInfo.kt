package com.qualeno.core.transport

/**
 * Whether the message broker is connected, with a readable line per connection.
 */
class BrokerConnectionInfo(val isConnected: Boolean, val message: String)
