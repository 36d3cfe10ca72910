/*
 * Resolves a host name or literal address through InetAddress.getByName, returning null after
 * printing the stack trace when resolution fails.
 */
package com.qualeno.core.transport.rx;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class DnsResolver {
    public static InetAddress resolve(String address) {

        InetAddress inetAddress = null;

        try {
            inetAddress = InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        return inetAddress;
    }
}
