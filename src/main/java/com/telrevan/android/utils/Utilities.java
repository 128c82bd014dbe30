package com.telrevan.android.utils;

import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class Utilities {

	private static final String TAG = "Utilities";

	/**
	 * Returns the first address of this device's network interfaces that is not a loopback
	 * address, IPv4 or IPv6 as asked, or null when there is none.
	 */
	public static String getLocalIpAddress(boolean useIPv4) {
		try {
			for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
					if (addr.isLoopbackAddress() || (addr instanceof Inet4Address) != useIPv4)
						continue;
					String host = addr.getHostAddress();
					// An IPv6 address may carry its zone after a '%'.
					int zone = host.indexOf('%');
					return zone < 0 ? host : host.substring(0, zone);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Reading the network interfaces failed", e);
		}
		return null;
	}
}
