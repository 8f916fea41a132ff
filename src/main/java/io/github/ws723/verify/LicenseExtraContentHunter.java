/*
 * Lists this host's IP and MAC addresses as strings by walking every network interface the JVM
 * reports. Neither method checks whether an interface is up.
 */
package io.github.ws723.verify;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 获取本机IP、mac地址
 */
public class LicenseExtraContentHunter {

    /**
     * 本机IP地址（不含回环、链路本地地址）
     */
    public static List<String> getIpAddress() throws SocketException {
        List<String> result = new ArrayList<>();
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                // Both IPv4 and IPv6 addresses pass this filter. Nothing removes repeats, so the
                // list can hold duplicates.
                if (!address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
                    result.add(address.getHostAddress());
                }
            }
        }
        return result;
    }

    /**
     * 本机mac地址，如 0A-1B-2C-3D-4E-5F
     */
    public static List<String> getMacAddresses() throws SocketException {
        List<String> result = new ArrayList<>();
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            byte[] mac = ni.getHardwareAddress();
            // Skips loopback interfaces and any interface that reports no hardware address.
            if (ni.isLoopback() || mac == null) {
                continue;
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                if (sb.length() > 0) sb.append("-");
                // %02X prints a negative byte as unsigned, so byte -1 becomes "FF" and 10 becomes
                // "0A".
                sb.append(String.format("%02X", b));
            }
            result.add(sb.toString());
        }
        return result;
    }

}
