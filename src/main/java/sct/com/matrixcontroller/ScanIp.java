package sct.com.matrixcontroller;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Lists the hosts of the Wi-Fi subnet that answer. The subnet comes from the Wi-Fi's DhcpInfo
 * (address and netmask); each host between the network and broadcast addresses is tried.
 */
public class ScanIp {
	private static final int REACH_TIMEOUT = 300;
	private static final int THREADS = 32;
	private volatile boolean cancelled = false;
	private ExecutorService pool;

	public ArrayList<InetAddress> startScan(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = wifi.getDhcpInfo();
		String ip = Formatter.formatIpAddress(dhcp.ipAddress);
		String mask = Formatter.formatIpAddress(dhcp.netmask);
		int hostBits = 32 - IpUtil.IpToCidr(mask);
		long first = (IpUtil.getUnsignedLongFromIp(ip) >> hostBits) << hostBits;
		long last = first + (1L << hostBits) - 1;

		ArrayList<InetAddress> found = new ArrayList<InetAddress>();
		List<Future<InetAddress>> tries = new ArrayList<Future<InetAddress>>();
		synchronized (this) {
			if (cancelled) {
				return found;
			}
			pool = Executors.newFixedThreadPool(THREADS);
			for (long host = first + 1; host < last; host++) {
				final String address = IpUtil.getIpFromLongUnsigned(host);
				tries.add(pool.submit(() -> {
					InetAddress inet = InetAddress.getByName(address);
					return inet.isReachable(REACH_TIMEOUT) ? inet : null;
				}));
			}
			pool.shutdown();
		}
		for (Future<InetAddress> t : tries) {
			if (cancelled) {
				break;
			}
			try {
				InetAddress inet = t.get();
				if (inet != null) {
					found.add(inet);
				}
			} catch (Exception e) {
				// A host that can't be tried, or a try that was cancelled, is left out.
			}
		}
		return found;
	}

	public synchronized void onCancell() {
		cancelled = true;
		if (pool != null) {
			pool.shutdownNow();
		}
	}
}
