package com.cyralor.tafsirjalalainterjemahanlengkap;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

final class ConnectivityUtil {

    /**
     * Checks for a network without a <code>Context</code>.
     * @return Returns <code>true</code> if a network interface other than loopback is up;
     * <code>false</code> otherwise.
     */
    static boolean isNetworkAvailable() {
        // An interface being up does not prove the internet can be reached.
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when the device has no interfaces.
            if (interfaces == null)
                return false;
            for (NetworkInterface networkInterface : Collections.list(interfaces))
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
        }
        catch (SocketException ex) {
        }
        // A failure while listing counts as no network.
        return false;
    }
}
