package com.obdaro.android.tools.data;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Locale;

import timber.log.Timber;

public enum NetworkUtils {
	;

	/**
	 * The device's first non-loopback address.
	 *
	 * @param useIPv4 true for an IPv4 address, false for IPv6
	 * @return the address, or an empty string when there is none
	 */
	public static String getIPAddress(boolean useIPv4) {
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					if (address.isLoopbackAddress()) {
						continue;
					}
					final String host = address.getHostAddress();
					final boolean isIPv4 = host.indexOf(':') < 0;
					if (useIPv4 && isIPv4) {
						return host;
					}
					if (!useIPv4 && !isIPv4) {
						final int zone = host.indexOf('%');
						return (zone < 0 ? host : host.substring(0, zone)).toUpperCase(Locale.US);
					}
				}
			}
		} catch (SocketException | NullPointerException e) {
			Timber.w(e, "Unable to read network interfaces");
		}
		return "";
	}
}
