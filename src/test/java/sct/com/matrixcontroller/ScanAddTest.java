package sct.com.matrixcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sct.com.matrixcontroller.LinkDeviceTest.ended;
import static sct.com.matrixcontroller.LinkDeviceTest.late;
import static sct.com.matrixcontroller.ModDeviceTest.next;
import static sct.com.matrixcontroller.ModDeviceTest.start;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.MatrixStandIn;

/* Scanning a small loopback subnet with two stand-ins, and adding a device. */
@RunWith(RobolectricTestRunner.class)
public class ScanAddTest {
	MatrixStandIn stored, fresh;
	AutoCloseable slow, silent;

	@After
	public void stopDevices() throws Exception {
		stored.close();
		fresh.close();
		slow.close();
		silent.close();
	}

	/* Wi-Fi at 127.0.0.1/29: hosts 127.0.0.1 (stored), 127.0.0.2 (10x10, older firmware), 127.0.0.3 (a 4x4
	   device answering after 0.85 s), 127.0.0.4 (never answers) and 127.0.0.5-6 (nothing on the port). */
	ScanDevice scanScreen() throws Exception {
		stored = new MatrixStandIn("127.0.0.1", 4, false);
		fresh = new MatrixStandIn("127.0.0.2", 10, true);
		slow = late("127.0.0.3", 850, "RC0404S0101020304");
		silent = late("127.0.0.4", 0, null);
		MainActivityTest.store("Hall", "127.0.0.1", "04");
		DhcpInfo dhcp = new DhcpInfo();
		// DhcpInfo holds addresses in little-endian byte order, so 0x0100007f is read as bytes 7f
		// 00 00 01, which is 127.0.0.1.
		dhcp.ipAddress = 0x0100007f;
		dhcp.netmask = 0xf8ffffff;
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		return start(ScanDevice.class, new Intent());
	}

	static ListView scan(ScanDevice screen) throws InterruptedException {
		screen.findViewById(R.id.scanButton).performClick();
		ListView list = screen.findViewById(R.id.scanListView);
		// The loop waits up to 200 × 50 ms = 10 s for the first row, idling the main looper so
		// that results posted from background work reach the adapter.
		for (int i = 0; i < 200 && list.getAdapter().getCount() == 0; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return list;
	}

	static String ip(ListView list, int row) {
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.scanIp)).getText().toString();
	}

	static int icon(ListView list, int row) {
		ImageView image = list.getAdapter().getView(row, null, list).findViewById(R.id.scanImage);
		// Robolectric records the resource id a drawable came from, so rows can be compared by
		// icon resource.
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void scanListsAnsweringHostsAndANewScanReplacesThem() throws Exception {
		ScanDevice screen = scanScreen();
		ListView list = scan(screen);
		// Only .1, .2 and .3 answer: .4 stays silent, and .5 and .6 have nothing listening.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("127.0.0.1", ip(list, 0));
		assertEquals(android.R.drawable.ic_input_add, icon(list, 0));
		assertEquals("127.0.0.2", ip(list, 1));
		assertEquals(R.drawable.addfalse, icon(list, 1));
		assertEquals("127.0.0.3", ip(list, 2));

		// Add's Back key opens another scan screen, whose closing leaves this one working.
		Robolectric.buildActivity(ScanDevice.class).setup().pause().stop().destroy();
		list = scan(screen);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("127.0.0.2", ip(list, 1));
		// A 255.255.0.0 netmask is a /16 subnet.
		assertEquals(16, IpUtil.IpToCidr("255.255.0.0"));
	}

	/* Fills in and presses Add; toast is the message expected, null for none. */
	void add(AddDevice screen, String name, String ip, String toast) {
		// Reset first so that a toast from the previous press is not read; with no new toast, the
		// latest text is null.
		ShadowToast.reset();
		((EditText) screen.findViewById(R.id.addName)).setText(name);
		((EditText) screen.findViewById(R.id.addIp)).setText(ip);
		screen.findViewById(R.id.addDevice).performClick();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void addFromAScanRowChecksThenStoresTheDevice() throws Exception {
		ScanDevice screen = scanScreen();
		ListView list = scan(screen);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));
		Intent intent = next(screen, AddDevice.class);
		assertEquals("127.0.0.2", intent.getStringExtra("putIp"));
		AddDevice add = start(AddDevice.class, intent);
		assertEquals("127.0.0.2", ((EditText) add.findViewById(R.id.addIp)).getText().toString());

		// The cases run in this order: empty name, duplicate name, out-of-range octet, stored
		// address, and a host that never replies.
		add(add, "", "127.0.0.2", "Error!\nPlease input the name");
		add(add, "Hall", "127.0.0.2", "Error!\nThis name already exists");
		add(add, "Stage", "127.0.0.256", "IP Error!");
		add(add, "Stage", "127.0.0.1", "IP Error!\nIP address conflict");
		add(add, "Stage", "127.0.0.4", "Connection Error!\nPlease try again or check your Device");
		MainDB db = new MainDB(add);
		db.open();
		// Only the "Hall" row exists, so none of the rejected presses stored anything.
		assertEquals(1, db.getAll().getCount());
		// A second add screen, opened from a later scan and closed, leaves this one working.
		Robolectric.buildActivity(AddDevice.class, intent).setup().pause().stop().destroy();

		add(add, "Stage", "127.0.0.2", null);
		next(add, ScanDevice.class);
		// Row id 2 is the new device, since "Hall" took the first row.
		Cursor row = db.get(2);
		assertEquals("Stage", row.getString(1));
		assertEquals("127.0.0.2", row.getString(2));
		assertEquals("" + R.drawable.ma00, row.getString(3));
		assertEquals("10", row.getString(4));
		assertEquals("10", row.getString(5));
		assertEquals("Input 10, ", row.getString(6).substring(row.getString(6).length() - 10));
		assertEquals("Output 1, Output 2, ", row.getString(8).substring(0, 20));
		assertEquals(10, row.getString(9).split(", ").length);
		assertEquals(android.R.drawable.ic_input_add, icon(start(ScanDevice.class, new Intent()).findViewById(R.id.scanListView), 1));

		// A device too slow to answer in time is not added with the earlier reply.
		add(add, "Stage 2", "127.0.0.3", "Connection Error!\nPlease try again or check your Device");
		assertEquals(2, db.getAll().getCount());
		assertTrue(ended(ScanDevice.checkDevice.class, AddDevice.checkDevice.class));
	}
}
