package sct.com.matrixcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sct.com.matrixcontroller.ModDeviceTest.next;
import static sct.com.matrixcontroller.ModDeviceTest.start;
import static sct.com.matrixcontroller.ModDeviceTest.tap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.MatrixStandIn;

/* The control screen, power, routing and scenes, against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LinkDeviceTest {
	MatrixStandIn device;

	@After
	public void stopDevice() throws Exception {
		// Runs after each test so the port is free for the next one.
		if (device != null) {
			device.close();
		}
	}

	LinkDevice open(int size, boolean old) throws Exception {
		device = new MatrixStandIn("127.0.0.1", size, old);
		long id = MainActivityTest.store("Hall", "127.0.0.1", size == 10 ? "0A" : "04");
		return start(LinkDevice.class, new Intent().putExtra("putId", "" + id));
	}

	static String row(Activity link, int output, int view) {
		GridView grid = link.findViewById(R.id.linkGridView);
		// output is 1-based; the adapter builds the cell view fresh and the text is read from the
		// given child view.
		return ((TextView) grid.getAdapter().getView(output - 1, null, grid).findViewById(view)).getText().toString();
	}

	static int image(Activity link, int output) {
		GridView grid = link.findViewById(R.id.linkGridView);
		ImageView input = grid.getAdapter().getView(output - 1, null, grid).findViewById(R.id.linkInputImage);
		// Robolectric's shadow keeps the resource id the drawable was made from, which is compared
		// with R.drawable ids.
		return shadowOf(input.getDrawable()).getCreatedFromResId();
	}

	/* Listens on the device port at address and answers each command with reply after ms; with no reply it never answers.
	   Closing it frees the port. */
	static AutoCloseable late(String address, long ms, String reply) throws IOException {
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(address, MatrixStandIn.PORT));
		Thread answer = new Thread(() -> {
			// With reply null the loop never runs, so nothing accepts; the bound port still lets
			// connections in through the backlog, and clients wait until their own timeouts.
			while (reply != null && !server.isClosed()) {
				try (Socket s = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					for (String line; (line = in.readLine()) != null; ) {
						// Commands are framed by CRLF on both sides, so blank lines are skipped
						// and "\r\ntx10 03\r\n" gets one reply, not two.
						if (!line.isEmpty()) {
							Thread.sleep(ms);
							s.getOutputStream().write((reply + "\r\n").getBytes());
						}
					}
				} catch (Exception e) {
					// the client or the server closed
				}
			}
		});
		answer.setDaemon(true);
		answer.start();
		return () -> {
			server.close();
			// Waits up to 2 s for the answer thread to leave after the socket closes.
			answer.join(2000);
		};
	}

	/* True once no thread of these worker classes is left, waiting up to 3 s. */
	static boolean ended(Class<?>... workers) throws InterruptedException {
		for (int i = 0; i < 30; i++) {
			// A thread counts when it is an instance of any given class, so subclasses are
			// included.
			if (Thread.getAllStackTraces().keySet().stream().noneMatch(t -> Arrays.stream(workers).anyMatch(w -> w.isInstance(t)))) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	/* Power and the routed inputs, as the stand-in reports them. */
	String deviceState() {
		// Drops the reply's first 7 characters; the rest is power then two characters per output,
		// e.g. "0103020304" is on, with outputs 1 to 4 on inputs 3, 2, 3 and 4.
		return device.answer("r2d ?").substring(7);
	}

	@Test
	public void showsRoutingRefreshesAndReportsNoDevice() throws Exception {
		device = new MatrixStandIn("127.0.0.1", 4, false);
		long id = MainActivityTest.store("Hall", "127.0.0.1", "04");
		MainDB db = new MainDB(RuntimeEnvironment.getApplication());
		db.open();
		// Images are listed as resource ids with a trailing ", ", the same form store writes.
		db.updateinput(id, "Cam, DVD, PC, TV, ", R.drawable.in01 + ", " + R.drawable.in02 + ", " + R.drawable.in03 + ", " + R.drawable.in04 + ", ");
		LinkDevice link = start(LinkDevice.class, new Intent().putExtra("putId", "" + id));
		// Showing a device that is on sends no power command, which would toast "Searching...".
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals("Hall", ((TextView) link.findViewById(R.id.linkName)).getText().toString());
		assertEquals("127.0.0.1", ((TextView) link.findViewById(R.id.linkIp)).getText().toString());
		assertEquals("4 in/4 out", ((TextView) link.findViewById(R.id.linkType)).getText().toString());
		assertEquals(4, ((GridView) link.findViewById(R.id.linkGridView)).getAdapter().getCount());
		assertEquals("Input 1", row(link, 1, R.id.showInputName));
		assertEquals("Output 4", row(link, 4, R.id.linkOutputName));
		assertEquals("TV", row(link, 4, R.id.linkInputName));
		assertEquals(R.drawable.in04, image(link, 4));

		device.answer("tx02 00");
		device.answer("tx03 01");
		link.findViewById(R.id.refreshButton).performClick();
		assertEquals("OFF", row(link, 2, R.id.showInputName));
		assertEquals(R.drawable.sy01, image(link, 2));
		assertEquals("Input 1", row(link, 3, R.id.showInputName));
		assertEquals("Cam", row(link, 3, R.id.linkInputName));

		// A reply too short for the stored 10 outputs is an anomaly, not a crash.
		start(LinkDevice.class, new Intent().putExtra("putId", "" + MainActivityTest.store("Big", "127.0.0.1", "0A")));
		assertEquals("Network anomaly!\nRefresh Please", ShadowToast.getTextOfLatestToast());

		device.close();
		link.findViewById(R.id.refreshButton).performClick();
		assertEquals("Connection Error! ", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
		link = start(LinkDevice.class, new Intent().putExtra("putId", "1"));
		assertEquals("Connection Error! ", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
		// Power on without an answer decodes no earlier reply.
		link.findViewById(R.id.buttonOnOff).performClick();
		assertNull(((GridView) link.findViewById(R.id.linkGridView)).getAdapter());
	}

	@Test
	public void powerTogglesTheDeviceWithTheCommandForItsSize() throws Exception {
		LinkDevice link = open(4, false);
		link.findViewById(R.id.buttonOnOff).performClick();
		assertTrue(deviceState().startsWith("00"));
		link.findViewById(R.id.buttonOnOff).performClick();
		assertTrue(deviceState().startsWith("01"));
		device.close();

		link = open(10, false);
		// A 10-output row goes through the same toggle, and the first click again leaves power
		// "00".
		link.findViewById(R.id.buttonOnOff).performClick();
		assertTrue(deviceState().startsWith("00"));
	}

	@Test
	public void routesAnInputOrOffThroughModChannel() throws Exception {
		LinkDevice link = open(10, false);
		tap((GridView) link.findViewById(R.id.linkGridView), 9);
		Intent pick = next(link, ModChannel.class);
		assertEquals("tx10 ", pick.getStringExtra("putModChan"));
		ModChannel channel = start(ModChannel.class, pick);
		assertEquals("Output 10", ((TextView) channel.findViewById(R.id.modChIoName)).getText().toString());
		assertEquals("Hall", ((TextView) channel.findViewById(R.id.modChSystem)).getText().toString());
		tap((GridView) channel.findViewById(R.id.modChGridView), 2);
		// Input cell 2 sends "03"; the state ends with output 9's "09" and then output 10's "03".
		assertTrue(deviceState().endsWith("0903"));
		link = start(LinkDevice.class, next(channel, LinkDevice.class));
		assertEquals("Input 3", row(link, 10, R.id.showInputName));

		tap((GridView) link.findViewById(R.id.linkGridView), 0);
		channel = start(ModChannel.class, next(link, ModChannel.class));
		tap((GridView) channel.findViewById(R.id.modChGridView), 9);
		assertTrue(deviceState().startsWith("010A"));
		link = start(LinkDevice.class, next(channel, LinkDevice.class));
		assertEquals("Input 10", row(link, 1, R.id.showInputName));

		tap((GridView) link.findViewById(R.id.linkGridView), 1);
		channel = start(ModChannel.class, next(link, ModChannel.class));
		channel.findViewById(R.id.modChOff).performClick();
		// OFF sends "00", so output 2 reads "00" after output 1's "0A".
		assertTrue(deviceState().startsWith("010A00"));
		// Confirms that ModChannel still returns to LinkDevice after OFF.
		next(channel, LinkDevice.class);
	}

	/* Taps scene 3 on the scene screen that the button opens; returns the screen. */
	static Activity scene(LinkDevice link, int button, Class<? extends Activity> screen, int list) {
		link.findViewById(button).performClick();
		Activity scenes = start(screen, next(link, screen));
		ListView rows = scenes.findViewById(list);
		// Position 2 is scene 3; the row view is built from the adapter for the click.
		rows.performItemClick(rows.getAdapter().getView(2, null, rows), 2, 2);
		return scenes;
	}

	/* A dialog button's click reaches its listener through the main looper. */
	static void confirmed(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Without idling, the checks after it would run before the listener does.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void savesAndLoadsScene3() throws Exception {
		LinkDevice link = open(4, false);
		// Output 1 is now on input 3, the routing that scene 3 saves.
		device.answer("tx01 03");
		Activity save = scene(link, R.id.saveSceneButton, SaveScene.class, R.id.saveListView);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure want to save the Scene 3", shadowOf(confirm).getMessage().toString());
		confirmed(confirm);
		link = start(LinkDevice.class, next(save, LinkDevice.class));

		device.answer("tx01 02");
		Activity load = scene(link, R.id.loadSceneButton, LoadScene.class, R.id.loadListView);
		// Loading scene 3 puts output 1 back on input 3, though it had been set to 2.
		assertEquals("0103020304", deviceState());
		link = start(LinkDevice.class, next(load, LinkDevice.class));
		assertEquals("Input 3", row(link, 1, R.id.showInputName));

		// Once the device is gone, neither an earlier save's nor an earlier load's reply counts.
		device.close();
		save = scene(link, R.id.saveSceneButton, SaveScene.class, R.id.saveListView);
		confirmed(ShadowAlertDialog.getLatestAlertDialog());
		// No next screen means the save did not go back to LinkDevice.
		assertNull(shadowOf(save).getNextStartedActivity());
		assertEquals("Error!", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
		load = scene(link, R.id.loadSceneButton, LoadScene.class, R.id.loadListView);
		assertNull(shadowOf(load).getNextStartedActivity());
		assertEquals("Error!", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
	}

	@Test
	public void oldFirmwareAsksForAnUpdate() throws Exception {
		LinkDevice link = open(4, true);
		// Old firmware still reports routing, with output 2 on input 2 by default.
		assertEquals("Input 2", row(link, 2, R.id.showInputName));
		scene(link, R.id.saveSceneButton, SaveScene.class, R.id.saveListView);
		confirmed(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Please update device firmware", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		device.close();
		link = open(4, true);
		scene(link, R.id.loadSceneButton, LoadScene.class, R.id.loadListView);
		assertEquals("Please update device firmware", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void slowOrSilentDeviceIsAnErrorAndLeavesNoWorker() throws Exception {
		LinkDevice link = open(4, false);
		device.close();
		// Both replies "NG", the retry's only after the screens stop waiting: no outcome yet.
		try (AutoCloseable slow = late("127.0.0.1", 300, "NG")) {
			Activity save = scene(link, R.id.saveSceneButton, SaveScene.class, R.id.saveListView);
			confirmed(ShadowAlertDialog.getLatestAlertDialog());
			assertNull(shadowOf(save).getNextStartedActivity());
			Activity load = scene(link, R.id.loadSceneButton, LoadScene.class, R.id.loadListView);
			assertNull(shadowOf(load).getNextStartedActivity());
			// Both worker threads must end within 3 s after the screens gave up.
			assertTrue(ended(SaveScene.runDeviceSave.class, LoadScene.runDeviceLoad.class));
		}
		try (AutoCloseable silent = late("127.0.0.1", 0, null)) {
			// The silent listener answers no command, so refresh shows the connection error.
			link.findViewById(R.id.refreshButton).performClick();
			assertEquals("Connection Error! ", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
			link.findViewById(R.id.buttonOnOff).performClick();
			link.findViewById(R.id.buttonOnOff).performClick();
			scene(link, R.id.saveSceneButton, SaveScene.class, R.id.saveListView);
			confirmed(ShadowAlertDialog.getLatestAlertDialog());
			scene(link, R.id.loadSceneButton, LoadScene.class, R.id.loadListView);
			tap((GridView) link.findViewById(R.id.linkGridView), 0);
			ModChannel channel = start(ModChannel.class, next(link, ModChannel.class));
			tap((GridView) channel.findViewById(R.id.modChGridView), 1);
			next(channel, LinkDevice.class);
			// Every worker started above, including the route thread that ModChannel leaves
			// running, must be gone within 3 s.
			assertTrue(ended(LinkDevice.checkDevice.class, LinkDevice.touchPowOnOff.class, SaveScene.runDeviceSave.class,
					LoadScene.runDeviceLoad.class, ModChannel.runDeviceRoute.class));
		}
	}
}
