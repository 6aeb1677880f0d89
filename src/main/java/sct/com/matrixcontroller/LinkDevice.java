/*
 * Shows one matrix switcher's stored record and its live input-to-output routing, and lets the
 * user switch its power or open the scene and channel screens. onCreate reads the record named by
 * the "putId" extra and fills the header. It then calls linkInfo, which runs checkDevice on a
 * worker thread to query the device over TCP port 47011; a usable reply goes to loadDeviceData,
 * which decodes it into per-output lists that UpdateAdapter pairs with the stored output names in
 * the grid. The power switch sends its command through touchPowOnOff in the same way. A one-second
 * Timer counts ticks while flagStart is set and posts to a main-thread Handler, which calls
 * linkInfo again after 20 ticks; the workers and the UI exchange results through the static
 * stateInfo and the linkTF flag.
 */
package sct.com.matrixcontroller;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LinkDevice extends Activity
{
	// 聲明 LayOut
	GridView linkGridView;
	SimpleAdapter adapterShow;
	ImageView linkImage;
	TextView linkIp, linkName, linkType;
	Button refreshButton, saveSceneButton, loadSceneButton;
	ToggleButton buttonOnOff;
	
	// 讀取資料庫
	private static MainDB db = null;
	Cursor cursor;
	/**
	 * The selected record's columns are kept in static fields, so the worker threads can read
	 * putIp and the button handlers can copy the values into the extras for the next screen.
	 */
	static String putId, putName, putImage, putIp, putInSize, putOutSize;
	static String putInName, putInImage, putOutName, putOutImage;
	// ListView start
	static String[] loadInImage, loadInName, showOutName, showOutImage, showOutTitle;
	static String[] loadOutImage, loadOutName;
	long setId;
	/**
	 * inLength and outLength are port counts decoded from the record; showImage is the drawable
	 * resource id parsed from column 3.
	 */
	int inLength, outLength, showImage;
	
	// 自定義儲存資料空間
	List<String> showInName = new ArrayList<String>();
	List<String> showInImage = new ArrayList<String>();
	List<String> showInTitle = new ArrayList<String>();
    static String outType;
	
	// Socket
	static String runPower, stateInfo;
	boolean powOnOff = true;
	/**
	 * Set by checkDevice only when it read a non-null reply line.
	 */
	boolean linkTF;
	/**
	 * Timer ticks counted while flagStart is set; every refresh or power command resets it to 0.
	 */
	private int tSec = 0;
	Timer timer;
	
	/**
	 * Gates polling: UpdateAdapter sets it after a grid draw, and it is cleared while a query or
	 * power command is in progress.
	 */
	Boolean flagStart = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.linkdevice);
		// 顯示裝置訊息
		String showTitle = " Controller";

		// init database然後取得儲存的資料
		db = new MainDB(this);
		db.open();
		cursor = db.getAll();
		// 選取的裝置(list)
		putId = super.getIntent().getExtras().getString("putId");
		// 取得的裝置資料總表
		setId = Long.parseLong(putId);
		
		// 將資料一一顯示與存放
		Cursor loadData = db.get(setId);
		// Column order of the record: 1 name, 2 IP, 3 image resource id, 4 and 5 input and output
		// counts as two-character text, 6 to 9 comma-space-separated input names, input images,
		// output names and output images.
		putName = loadData.getString(1);
		putIp = loadData.getString(2);
		putImage = loadData.getString(3);
		showImage = Integer.valueOf(putImage);
		putInSize = loadData.getString(4);
		putOutSize = loadData.getString(5);
		putInName = loadData.getString(6);
		putInImage = loadData.getString(7);
		putOutName = loadData.getString(8);
		putOutImage = loadData.getString(9);
		loadData.close();
		
		setTitle(putName + showTitle);
		linkName = (TextView) findViewById(R.id.linkName);
		linkName.setText(putName);
		linkIp = (TextView) findViewById(R.id.linkIp);
		linkIp.setText(putIp);
		
		// "0A" stands for 10; any other count is parsed as decimal, so "04" gives 4.
		if (putInSize.equals("0A"))
		{
			inLength = 10;
		} else
		{
			inLength = Integer.valueOf(putInSize);
		}
		if (putOutSize.equals("0A"))
		{
			outLength = 10;
		} else
		{
			outLength = Integer.valueOf(putOutSize);
		}
		// For example, 4 inputs and 4 outputs give "4 in/4 out".
		outType = inLength + " in/" + outLength + " out";
		linkType = (TextView) findViewById(R.id.linkType);
		linkType.setText(outType);
		
		linkImage = (ImageView) findViewById(R.id.linkImage);
		linkImage.setImageResource(showImage);
		linkGridView = (GridView) findViewById(R.id.linkGridView);
		linkGridView.setOnItemClickListener(touchGridView);
		refreshButton = (Button) findViewById(R.id.refreshButton);
		refreshButton.setOnClickListener(runRefresh);
		buttonOnOff = (ToggleButton) findViewById(R.id.buttonOnOff);
		buttonOnOff.setOnCheckedChangeListener(runPowOnOff);
		saveSceneButton = (Button) findViewById(R.id.saveSceneButton);
		saveSceneButton.setOnClickListener(runSave);
		loadSceneButton = (Button) findViewById(R.id.loadSceneButton);
		loadSceneButton.setOnClickListener(runLoad);
		// The Timer fires every 1000 ms from the start, but ticks count only after the first
		// successful grid draw sets flagStart.
		timer = new Timer();	
		timer.schedule(timerTask, 0, 1000);
		
		// 顯示儲存的裝置資料
		linkInfo();
	}

	/**
	 * The status query runs on a worker thread, but this method waits on the calling thread for at
	 * most 9 × ~100 ms. A query that has not finished by then counts as no reply. A reply is
	 * decoded only if it holds the power and every output's field (9 + 2 per output characters)
	 * and starts with "RC".
	 */
	public void linkInfo()
	{
		// Each query starts without a reply, so an earlier one is never shown as current.
		linkTF = false;
		Thread getSocket = new checkDevice();
		getSocket.start();
		int runTime = 0;
		while (getSocket.isAlive() && runTime <= 8)
		{
			runTime++;
			try
			{
				Thread.sleep(100, 100);
			} catch (InterruptedException e1)
			{
				e1.printStackTrace();
			}
		}
		
		// Only the success path reaches UpdateAdapter, which sets flagStart again. After the toast
		// or the dialog, flagStart keeps its earlier value (false when the Handler started this
		// refresh), so automatic refresh pauses until a manual refresh or a power change turns it
		// back on.
		if (!getSocket.isAlive() && linkTF)
		{	
			// With 4 outputs the reply needs 9 + 8 = 17 characters, because loadDeviceData reads
			// the two-character fields at 7–8 (power), then 9–10, 11–12, 13–14 and 15–16.
			if (stateInfo.length() >= 9 + 2 * outLength)
	    	{
				if (stateInfo.substring(0, 2).equals("RC"))
				{
					// 顯示裝置的詳細資料
					loadDeviceData();
				}
				else
				{
					Toast.makeText(getApplicationContext(), "Network anomaly!\nRefresh Please",Toast.LENGTH_SHORT).show();
				}
	    	}
			else
			{
				Toast.makeText(getApplicationContext(), "Network anomaly!\nRefresh Please",Toast.LENGTH_SHORT).show();
			}
		} else
		{
			Dialog noteSocket = new Dialog(this);
			noteSocket.setTitle("Connection Error! ");
			TextView txt_d = new TextView(this);
			txt_d.setText("Refresh or Back to the Main Page, Please.");
			txt_d.setPadding(10, 0, 0, 10);
			txt_d.setBackgroundColor(Color.WHITE);
			noteSocket.setContentView(txt_d);
			noteSocket.setCanceledOnTouchOutside(true);
			noteSocket.show();
		}
	}

	public void loadDeviceData()
	{
		// 顯示裝置的詳細資料
		// The lists are rebuilt on every call, so a refresh replaces the previous rows instead of
		// appending to them.
		showInTitle = new ArrayList<String>();
		showInName = new ArrayList<String>();
		showInImage = new ArrayList<String>();
		loadInName = putInName.split(", ");
		loadInImage = putInImage.split(", ");
		
		// Each two-character field is read with substring(initalNumber, endNumber), and both
		// bounds move by 2 per step.
		int initalNumber = 7;
		int endNumber = 9;
		// The shown power state is the device's own, so it sends no power command.
		buttonOnOff.setOnCheckedChangeListener(null);
		//out
		for(int i=0;i<=outLength;i++)
		{
			String array = stateInfo.substring(initalNumber,endNumber);
			//powOnOff
			if (i==0)
			{
				// "00" means off; any other two characters mean on.
				if(array.equals("00"))
				{
					powOnOff = false;
					buttonOnOff.setChecked(powOnOff);
				}
				else
				{
					powOnOff = true;
					buttonOnOff.setChecked(powOnOff);
				}
			}
			//in 10
			else if (array.equals("0A"))
			{
				showInTitle .add("Input 10");
				showInName .add(loadInName[9]);
				showInImage .add(loadInImage[9]);
			}
			//OFF
			else if (array.equals("00"))
			{
				showInTitle .add("OFF");
				showInName .add("OFF");
				showInImage .add("" + R.drawable.sy01);
			}
			//in 1--9
			else
			{
				// Any field other than "00" and "0A" must be decimal and within the stored input
				// list; "03" gives 3 and is read from index 2.
				int arrayNow = Integer.valueOf(array);
				showInTitle .add("Input " + arrayNow);
				showInName .add(loadInName[arrayNow-1]);
				showInImage .add(loadInImage[arrayNow-1]);
			}
			initalNumber=initalNumber+2;
			endNumber=endNumber+2;
		}
		buttonOnOff.setOnCheckedChangeListener(runPowOnOff);
		UpdateAdapter();
	}
	public void UpdateAdapter()
	{
		ArrayList<HashMap<String, Object>> myLx = new ArrayList<HashMap<String, Object>>();
		// 裝置輸出資料拆解
		showOutName = putOutName.split(", ");
		showOutImage = putOutImage.split(", ");
		for (int i = 0; i < showOutName.length; i++)
		{
			HashMap<String, Object> m1 = new HashMap<String, Object>();
			m1.put("inname", showInTitle.get(i));
			m1.put("inioimage", showInImage.get(i));
			m1.put("inioname", showInName.get(i));
			m1.put("outname", "Output " + (i + 1));
			m1.put("outioimage", showOutImage[i]);
			m1.put("outioname", showOutName[i]);
			myLx.add(m1);
		}
		// 註冊 ListView 自訂的 Layout
		adapterShow = new SimpleAdapter(this, myLx, R.layout.linklist,
		// 加入自訂資料/layout
				new String[] 
						{
		                "inname", "inioimage","inioname", "outname", "outioimage", "outioname"
		                 }, new int[] {R.id.showInputName, R.id.linkInputImage,R.id.linkInputName,
				         R.id.showOutputName, R.id.linkOutputImage, R.id.linkOutputName });
		
		// Polling resumes here; tSec was already reset to 0 by whichever path started this
		// refresh.
		flagStart = true;
		linkGridView.setAdapter(adapterShow);
		
	}
	
	private View.OnClickListener runRefresh = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Blocks the main thread for up to about 900 ms, as linkInfo does from onCreate.
			linkInfo();
		}
	};

	private View.OnClickListener runSave = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// 執行儲存場景
			Intent intentListView = new Intent();
			intentListView.setClass(LinkDevice.this, SaveScene.class);
			Bundle myBundle = new Bundle();
			myBundle.putString("putId", putId);
			myBundle.putString("putName", putName);
			myBundle.putString("putImage", putImage);
			myBundle.putString("putIp", putIp);
			myBundle.putString("putType", outType);
			intentListView.putExtras(myBundle);
			startActivity(intentListView);
			finish();
		}
	};

	private View.OnClickListener runLoad = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// 執行讀取場景
			Intent intentListView = new Intent();
			intentListView.setClass(LinkDevice.this, LoadScene.class);
			Bundle myBundle = new Bundle();
			myBundle.putString("putId", putId);
			myBundle.putString("putName", putName);
			myBundle.putString("putImage", putImage);
			myBundle.putString("putIp", putIp);
			myBundle.putString("putType", outType);
			intentListView.putExtras(myBundle);
			startActivity(intentListView);
			finish();
		}
	};

	// 開關機功能透過Switch來執行
	private CompoundButton.OnCheckedChangeListener runPowOnOff = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked)
		{
			// Polling is stopped while the command runs, so a timed refresh cannot overlap it.
			runPower = new String();
			flagStart = false;
			tSec = 0;
			
			if (isChecked)
			{
				// The command spelling depends on the output count: 10 outputs use "power" and 4
				// use "pwr". For other counts runPower stays the empty string and powOnOff keeps
				// its value.
				if (outLength == 10)
				{
					runPower = "\r\npower 01\r\n";
					powOnOff = true;
					Toast.makeText(LinkDevice.this, "Searching...",Toast.LENGTH_LONG).show();
				}
				else if(outLength == 4)
				{
					runPower = "\r\npwr 01\r\n";
					powOnOff = true;
					Toast.makeText(LinkDevice.this, "Searching...",Toast.LENGTH_LONG).show();
				}	
			}
			else
			{
				if (outLength == 10)
				{
					runPower = "\r\npower 00\r\n";
					powOnOff = false;
				} 
				else if(outLength == 4)
				{
					runPower = "\r\npwr 00\r\n";
					powOnOff = false;
				}
			}
			
			// The state reply is the one this command gets, or none.
			stateInfo = null;
			Thread getSocket = new touchPowOnOff();
			getSocket.start();
			int runTime = 0;
			// Waits up to 4 × ~100 ms for the worker, then another 80 ms, before stateInfo is
			// used; a worker that has not finished by then gave no reply.
			while (getSocket.isAlive() && runTime <= 3)
			{
				runTime++;
				try
				{
					Thread.sleep(100, 100);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			try
			{
				Thread.sleep(80, 100);
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			
			// After power-on, the routing is redrawn from the full reply that touchPowOnOff
			// stored, and the switch stays on without sending again. After power-off, or without
			// such a reply, only polling resumes.
			if(powOnOff && !getSocket.isAlive() && stateInfo != null && stateInfo.length() >= 9 + 2 * outLength)
			{
				loadDeviceData();
				buttonOnOff.setOnCheckedChangeListener(null);
				buttonOnOff.setChecked(true);
				buttonOnOff.setOnCheckedChangeListener(this);
			}
			else
			{
				flagStart = true;
			}
		}
	};

	private AdapterView.OnItemClickListener touchGridView = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// 執行清單點選
			   Intent intentListView = new Intent();
			   intentListView.setClass(LinkDevice.this, ModChannel.class);
			   Bundle myBundle = new Bundle();
			   myBundle.putString("putId", putId);
			   // With this SimpleAdapter, id equals the row position, so it indexes the stored
			   // output arrays directly.
			   myBundle.putString("putName", showOutName[(int) id]);
			   myBundle.putString("putImage", showOutImage[(int) id]);
			   myBundle.putString("putSyName", putName);
			   String modChan = null;
			   String modIoName = null;
			   // The channel prefix is zero-padded: position 2 gives "tx03 " and position 9 gives
			   // "tx10 ".
			   if (id == 9)
			   {
				   modChan = ("tx" + 10 + " ");
				   modIoName = "Output " + 10;
			   }
			   else
			   {
				   modChan = ("tx" + 0 + (id + 1) + " ");
				   modIoName = "Output " + (id + 1);
			   }
			   myBundle.putString("putModChan", modChan);
			   myBundle.putString("putIoName", modIoName);
			   intentListView.putExtras(myBundle);
			   startActivity(intentListView);
			   finish();
		}
	};
	
	private Handler handler = new Handler()  
    {  
        public void handleMessage(Message msg) 
        {   
        	// The handler is created with the activity on the main thread, so linkInfo runs there.
        	// A refresh fires once tSec reaches 20, about 20 s after polling was enabled, even when
        	// a busy main thread saw the count pass 20.
        	switch (msg.what) 
        	{		
        	case 1:
        		if(tSec>=20)
            	{
            		// Cleared before the blocking linkInfo call, so no further ticks are counted
            		// during the query.
            		flagStart = false;
            		tSec = 0;
            		// 進行檢查IP
            		linkInfo();		
            	}
            	break;    		
        	}		         
            super.handleMessage(msg);
        }
    };  
    
    private TimerTask timerTask = new TimerTask() 
    {  
        public void run() 
        {    	
        	// This runs on the Timer's own thread; tSec and flagStart are plain fields that the
        	// main thread also writes. Once counting, a message is posted on every tick, and the
        	// Handler acts only at 20 or more.
        	if(flagStart)
        	{
        		tSec = tSec + 1; 
                System.out.println("startTimer" + tSec);          
                Message msg = new Message();  
                msg.what = 1;                  
                handler.sendMessage(msg);	
        	}
        }  
    }; 

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// 關閉與資料庫的連結
		cursor.close();
		db.close();
		// 關閉定時需求
		flagStart = false;
		tSec = 0;
		timer.cancel();
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// 當按下手機鍵返回
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{

			// Back explicitly reopens MainActivity and finishes this screen; the key event is
			// still passed to super.
			Intent myIntent = new Intent();
			myIntent.setClass(this, MainActivity.class);
			startActivity(myIntent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	//測試作為狀態連結訊息使用
		class checkDevice extends Thread
		{
			@Override
			public void run()
			{
				// Socket and Wifi part
				try (Socket socket = new Socket(putIp, 47011))
				{
					// A device that sends nothing ends the wait with an IOException.
					socket.setSoTimeout(1000);
					PrintWriter dout = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()));
					BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));

					// 定時確認設備狀態
					dout.write("\r\nr2d ?\r\n");
					dout.flush();
					try
					{
						Thread.sleep(80, 100);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					// readLine waits for one reply line and returns it without its terminator,
					// or null when the device closed the connection.
					stateInfo = br.readLine();
					
					// "NG" means the device rejected "r2d ?", so the query is retried with "rd ?"
					// on the same connection and that reply replaces stateInfo; "NG".equals is
					// false for a null reply.
					if("NG".equals(stateInfo))
					{
						dout.write("\r\nrd ?\r\n");
						dout.flush();
						try
						{
							Thread.sleep(80, 100);
						} catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						stateInfo = br.readLine();
					}
					
					if (stateInfo != null)
					{
						linkTF = true;
					}
					else
					{
						linkTF = false;
					}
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
	
	class touchPowOnOff extends Thread 
	{
		@Override
		public void run()
		{
			// Socket and Wifi part
			try (Socket socket = new Socket(putIp, 47011))
			{
				socket.setSoTimeout(1000);
				PrintWriter dout = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()));
				BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				 
				// 執行寫入的 Power 命令
				dout.write(runPower);
				dout.flush();
				try
				{
					Thread.sleep(80, 100);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				// The power command's own reply line is read and discarded, so the next readLine
				// gets the status reply.
				br.readLine();
				
				// The same status query as checkDevice, so runPowOnOff can redraw the routing from
				// stateInfo.
				dout.write("\r\nr2d ?\r\n");
				dout.flush();
				try
				{
					Thread.sleep(80, 100);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				stateInfo = br.readLine();
				
				System.out.println("statePrint:" + stateInfo);
				if("NG".equals(stateInfo))
				{
					//回應 NG 時改用 rd 命令
					dout.write("\r\nrd ?\r\n");
					dout.flush();
					try
					{
						Thread.sleep(80, 100);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					stateInfo = br.readLine();
					System.out.println("statePrint:" + stateInfo);
				}
				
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
