/*
 * Callback for delivering a message together with the light it concerns.
 */
package com.qualeno.core.transport;

import com.qualeno.core.entity.Light;
import com.qualeno.core.structle.Message;

public interface MessageListener
{
    void handleMessageForLight(Message msg, final Light light);
}
