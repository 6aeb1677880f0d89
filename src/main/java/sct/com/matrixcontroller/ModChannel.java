/*
 * Sends one routing command to a matrix device and returns to its control screen. onCreate reads
 * the extras that LinkDevice passed, loads the device's IP and input lists from MainDB, and fills
 * a grid with one cell per input. A tap on an input, or OFF, builds the command in the static
 * runData, which the runDeviceRoute worker thread sends over TCP port 47011 while the UI thread
 * waits briefly. After that wait, or on Back, LinkDevice is started again with the same putId and
 * this screen finishes.
 */
package sct.com.matrixcontroller;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Routes one output of a device: a tap on input k sends putModChan plus k in two digits, OFF sends
 * "00"; then LinkDevice opens again with the same putId.
 */
public class ModChannel extends Activity {
	ImageView modChImage;
	TextView modChSystem, modChName, modChIoName;
	Button modChOff;
	GridView modChGridView;
	SimpleAdapter adapterShow;
	private static MainDB db = null;
	/**
	 * Static, so the worker thread reads the putIp and runData set by the UI thread; a later
	 * instance overwrites them.
	 */
	static String putId, putName, putImage, putSyName, putModChan, putIoName, putIp;
	static String putInName, putInImage, runData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modchannel);
		setTitle("Modification Channel");
		Bundle bu = super.getIntent().getExtras();
		putId = bu.getString("putId");
		putName = bu.getString("putName");
		putImage = bu.getString("putImage");
		putSyName = bu.getString("putSyName");
		putModChan = bu.getString("putModChan");
		putIoName = bu.getString("putIoName");

		// Columns read: 2 IP, 6 and 7 the ", "-separated input names and images.
		db = new MainDB(this);
		db.open();
		// get leaves the cursor on the row, so putId must be a stored _id.
		Cursor device = db.get(Long.parseLong(putId));
		putIp = device.getString(2);
		putInName = device.getString(6);
		putInImage = device.getString(7);
		device.close();

		modChImage = (ImageView) findViewById(R.id.modChImage);
		modChImage.setImageResource(Integer.valueOf(putImage));
		modChSystem = (TextView) findViewById(R.id.modChSystem);
		modChSystem.setText(putSyName);
		modChName = (TextView) findViewById(R.id.modChName);
		modChName.setText(putName);
		modChIoName = (TextView) findViewById(R.id.modChIoName);
		modChIoName.setText(putIoName);
		modChOff = (Button) findViewById(R.id.modChOff);
		modChOff.setOnClickListener(touchOff);
		modChGridView = (GridView) findViewById(R.id.modChGridView);
		modChGridView.setOnItemClickListener(touchGridView);
		UpdateAdapter();
	}

	public void UpdateAdapter() {
		ArrayList<HashMap<String, Object>> myLx = new ArrayList<HashMap<String, Object>>();
		// split drops trailing empty strings, so a stored "A, B, " gives two cells. The names set
		// the cell count, and the image list needs at least as many entries.
		String[] showInName = putInName.split(", ");
		String[] showInImage = putInImage.split(", ");
		for (int i = 0; i < showInName.length; i++) {
			HashMap<String, Object> m1 = new HashMap<String, Object>();
			m1.put("name", "Input " + (i + 1));
			m1.put("ioimage", showInImage[i]);
			m1.put("ioname", showInName[i]);
			myLx.add(m1);
		}
		adapterShow = new SimpleAdapter(this, myLx, R.layout.moddevicelist,
				new String[] { "name", "ioimage", "ioname" },
				new int[] { R.id.showIoName, R.id.modIoImage, R.id.modIoName });
		modChGridView.setAdapter(adapterShow);
	}

	private AdapterView.OnItemClickListener touchGridView = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Row 0 is input 1; input 10 is sent as "10".
			int inputNumber = (int) id + 1;
			startModChannel(inputNumber == 10 ? "" + inputNumber : "0" + inputNumber);
		}
	};

	private View.OnClickListener touchOff = new View.OnClickListener() {
		public void onClick(View v) {
			startModChannel("00");
		}
	};

	/**
	 * Sends the route command on a worker thread, waits at most five 100 ms sleeps as SaveScene
	 * does, then returns to LinkDevice, which reads the new routing from the device.
	 */
	public void startModChannel(String input) {
		// For putModChan "tx10 " and input "03" this is "\r\ntx10 03\r\n"; the leading CRLF sends
		// an empty line before the command.
		runData = "\r\n" + putModChan + input + "\r\n";
		Thread runRoute = new runDeviceRoute();
		runRoute.start();
		int tryTime = 0;
		// tryTime 0 to 4 allows five sleeps of 100 ms and 100 ns; the screen moves on whether or
		// not the thread has finished.
		while (runRoute.isAlive() && tryTime <= 4) {
			tryTime++;
			try {
				Thread.sleep(100, 100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		backToLink();
	}

	class runDeviceRoute extends Thread {
		public void run() {
			try (Socket socket = new Socket(putIp, 47011)) {
				// A device that sends nothing ends the wait with an IOException.
				socket.setSoTimeout(1000);
				PrintWriter dout = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()));
				BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				dout.write(runData);
				dout.flush();
				try {
					Thread.sleep(80, 100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The reply line is read only so the connection stays open until the device
				// answers; its content is not checked.
				br.readLine();
				dout.close();
				br.close();
				socket.close();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void backToLink() {
		Intent myIntent = new Intent(ModChannel.this, LinkDevice.class);
		myIntent.putExtra("putId", putId);
		startActivity(myIntent);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		db.close();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back starts LinkDevice itself; super then handles the key as usual.
			backToLink();
		}
		return super.onKeyDown(keyCode, event);
	}
}
