/*
 * Lists ten scenes for the device passed in the extras and, on a tap, sends a load command for
 * that scene over TCP port 47011 from a worker thread. startLoadScene waits briefly for the
 * worker, then takes one of three paths. It returns to LinkDevice with the same putId when the
 * reply was accepted, shows a firmware alert when both replies were "NG", and shows an error
 * dialog when no reply arrived. The worker and the activity share the static runData, stateInfo
 * and runTime.
 */
package sct.com.matrixcontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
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

public class LoadScene extends Activity
{
	ListView sceneListView;
	ImageView showImage;
	TextView showName, showIp, showType; 
	SimpleAdapter adapterShow;

	/**
	 * Static so the runDeviceLoad worker can read putIp and runData and write stateInfo back for
	 * startLoadScene.
	 */
	static String putId, putName, putImage, putIp, putType, runData, stateInfo;
	/**
	 * runTime counts "NG" replies to the current load, from 0 to 2, and is reset on each tap.
	 */
	int imageId, runTime;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loadscene);
		setTitle("Load Scene");

		// 取得id
        putId = super.getIntent().getExtras().getString("putId");
		putName = super.getIntent().getExtras().getString("putName");
		putIp = super.getIntent().getExtras().getString("putIp");
		putType = super.getIntent().getExtras().getString("putType");
		putImage = super.getIntent().getExtras().getString("putImage");
		// The extra must be a decimal drawable resource id, or Integer.valueOf throws.
		imageId = Integer.valueOf(putImage);

		// 顯示裝置資料
		showName = (TextView) findViewById(R.id.showName);
		showName.setText(putName);
		showIp = (TextView) findViewById(R.id.showIp);
		showIp.setText(putIp);
		showType = (TextView) findViewById(R.id.showType);
		showType.setText(putType);
		showImage = (ImageView) findViewById(R.id.showImage);
		showImage.setImageResource(imageId);

		// 設定 ListView 相關屬性
		sceneListView = (ListView) findViewById(R.id.loadListView);
		sceneListView.setOnItemClickListener(touchListView);

		UpdateAdapter();
	}

	public void UpdateAdapter()
	{
		ArrayList<HashMap<String, Object>> myLx = new ArrayList<HashMap<String, Object>>();

		// The rows are fixed rather than read from the device; row position p is scene p + 1.
		for (int i = 1; i <= 10; i++)
		{
			HashMap<String, Object> m1 = new HashMap<String, Object>();
			m1.put("showScene", "Scene " + i);
			myLx.add(m1);
		}

		// 註冊 ListView 自訂的 Layout
		adapterShow = new SimpleAdapter(this, myLx, R.layout.scenelist,
				// 加入自訂資料/layout
				new String[] { "showScene" }, new int[] { R.id.sceneNumber });

		sceneListView.setAdapter(adapterShow);
	}

	private AdapterView.OnItemClickListener touchListView = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// 執行讀取場景
			runTime = 0;
			// id equals the row position. Tapping row 2 gives scene 3 and "\r\nload 03\r\n"; scene
			// 10 is not padded and gives "load 10".
			int sceneNumber = (int) id + 1;
			runData = "\r\nload ";
			if(sceneNumber==10)
			{
				runData = runData + sceneNumber + "\r\n";
			}
			else
			{
				runData = runData + "0" + sceneNumber+ "\r\n";
			}
			startLoadScene();
		}
	};

	/**
	 * Waits on the calling thread for up to 5 × ~100 ms, then decides the outcome from stateInfo
	 * and runTime. A worker that has not finished by then gave no outcome yet, and the load
	 * counts as failed.
	 */
	public void startLoadScene()
	{
		// Each load starts without a reply, so an earlier load's is never taken for this one.
		stateInfo = null;
		// Socket and Wifi part
		Thread runSocket = new runDeviceLoad();
		runSocket.start();
		int tryTime = 0;
		while (runSocket.isAlive() && tryTime <= 4)
		{
			tryTime++;
			try
			{
				Thread.sleep(100, 100);
			} catch (InterruptedException e1)
			{
				e1.printStackTrace();
			}
		}
		if (!runSocket.isAlive() && stateInfo != null)
		{
			// runTime 0 means the first reply was accepted and 1 means the retry was accepted. 2
			// means both replies were "NG": stateInfo is then "NG", not null, so that case reaches
			// the alert instead of the error dialog.
			if (runTime < 2)
			{
				// 回到控制裝置
				Intent myIntent = new Intent();
				myIntent.setClass(this, LinkDevice.class);
				myIntent.putExtra("putId", putId);
				startActivity(myIntent);
				finish();
			} else
			{
				AlertDialog.Builder ad = new AlertDialog.Builder(this);
				ad.setTitle("Error!");
				ad.setMessage("Please update device firmware");

				ad.setPositiveButton("OK",
						new DialogInterface.OnClickListener()
						{
							public void onClick(
									DialogInterface dialog, int i)
							{
								// 回到控制裝置
								Intent myIntent = new Intent();
								myIntent.setClass(LoadScene.this,
										LinkDevice.class);
								myIntent.putExtra("putId", putId);
								startActivity(myIntent);
								finish();
							}
						});
				ad.show();
			}
		} else
		{
			// Reached when the worker is still running or no line was read; the scene list stays
			// open so the user can tap again.
			Dialog noteSocket = new Dialog(this);
			noteSocket.setTitle("Error!");
			TextView txt_d = new TextView(this);
			txt_d.setText("Please try again or inspect " + putIp + " device");
			txt_d.setPadding(10, 0, 0, 10);
			txt_d.setBackgroundColor(Color.WHITE);
			noteSocket.setContentView(txt_d);
			noteSocket.setCanceledOnTouchOutside(true);
			noteSocket.show();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// 當按手機鍵時執行
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// LinkDevice.onCreate needs the "putId" extra, so Back passes it along instead of
			// relying on the back stack.
			Intent myIntent = new Intent();
			myIntent.setClass(this, LinkDevice.class);
			myIntent.putExtra("putId", putId);
			startActivity(myIntent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	class runDeviceLoad extends Thread
	{
		@Override
		public void run()
		{
			// Socket and Wifi part
			try (Socket socket = new Socket(putIp, 47011))
			{
				// A device that sends nothing ends the wait with an IOException.
				socket.setSoTimeout(1000);
				PrintWriter dout = new PrintWriter(new OutputStreamWriter(
						socket.getOutputStream()));
				BufferedReader br = new BufferedReader(new InputStreamReader(
						socket.getInputStream()));
				// 執行寫入的 Load Scene 命令
				dout.write(runData);
				dout.flush();
				try
				{
					Thread.sleep(80, 100);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				// readLine waits for a reply line; null means the device closed.
				String buf = br.readLine();
				stateInfo = buf;
				// On "NG" the same command is sent once more on the same connection, and each "NG"
				// adds one to runTime.
				if("NG".equals(buf))
				{
					runTime++;
					//第二次執行
					dout.write(runData);
					dout.flush();
					try
					{
						Thread.sleep(80, 100);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					// The second reply replaces stateInfo, so startLoadScene sees only the last
					// answer.
					String buf2 = br.readLine();
					stateInfo = buf2;
					if("NG".equals(buf2))
						runTime++;
				}			
				
				// 關閉連結
				dout.close();
				br.close();
				socket.close();

			} catch (UnknownHostException e)
			{
				e.printStackTrace();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}
