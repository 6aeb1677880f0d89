/*
 * Finds controllers on the local network and lists them, each with an icon showing whether its
 * address already appears in MainDB. The scan button empties the SceanDB table and starts
 * ScanIpAsyncTask. ScanIp supplies candidate addresses, a checkDevice thread probes each one in
 * turn by sending "r2d ?" to port 47011 and leaving the reply in the static state, and
 * onPostExecute turns accepted replies into SceanDB rows and refreshes the list. Tapping a row, or
 * the write button, opens AddDevice with an address in the putIp extra. Both databases are opened
 * in onCreate and closed in onDestroy.
 */
package sct.com.matrixcontroller;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class ScanDevice extends Activity implements View.OnClickListener{
	public static final int SERVERPORT = 45405;
	static final String TAG = "ScanDevice";
	/**
	 * Timeouts in milliseconds for a checkDevice connect and for its wait on a reply line.
	 */
	private static final int SOCKET_CONNECT_TIMEOUT = 1000;
	private static final int SOCKET_READ_TIMEOUT = 1000;
	// Each screen keeps its own databases, so closing another scan screen leaves them open.
	private SceanDB db=null;
	private MainDB mdb=null;
	/**
	 * cursor holds the SceanDB rows bound to the list; mcursor holds the MainDB rows and is used
	 * here only for its row count when matching addresses.
	 */
	Cursor cursor,mcursor;
	Button scanButton,writeButton;
	ListView scanListView;
	/**
	 * runIp and state are shared between the scan task and the checkDevice thread: the address
	 * being probed and its reply.
	 */
	static String readInfo,runIp,state;
	
	@Override
    public void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.scandevice);
    	setTitle("Scean Device");
    	db=new SceanDB(this);
    	db.open();
    	cursor = db.getAll();
    	mdb=new MainDB(this);
    	mdb.open();
    	mcursor=mdb.getAll();
    	scanListView=(ListView)findViewById(R.id.scanListView);
    	scanListView.setOnItemClickListener(touchListView);
    	scanButton=(Button)findViewById(R.id.scanButton);
    	scanButton.setOnClickListener(this);
    	writeButton=(Button)findViewById(R.id.writeButton);
    	writeButton.setOnClickListener(toWrite);
    	UpdateAdapter(cursor);
    }
	public void UpdateAdapter(Cursor cursor){
		// getCount is never negative, so only a null cursor skips the update.
		if((cursor!=null)&&(cursor.getCount()>=0)){
			// SimpleCursorAdapter needs the _id column, which getAll returns, and it shows the
			// image text as a resource id when that text parses as an integer.
			SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.scanlist, 
					cursor,
					new String[]{ "image","ip" }, 
					new int[]{ R.id.scanImage,R.id.scanIp },
					0);
			scanListView.setAdapter(adapter);
		}
    }
   
	private AdapterView.OnItemClickListener touchListView=new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// With a cursor adapter the id is the row's _id, so db.get finds the tapped row, and
			// column 1 is its address.
			Cursor touch=db.get(id);
			Intent intent=new Intent(ScanDevice.this,AddDevice.class);
			intent.putExtra("putIp", touch.getString(1));
			startActivity(intent);
		}
	};
	private View.OnClickListener toWrite=new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent=new Intent(ScanDevice.this,AddDevice.class);
			// Passes only a partial address prefix for the user to complete.
			intent.putExtra("putIp", "192.168.0.");
			startActivity(intent);
		}
	};
    public void onClick(View v){
    	clearDB();
		new ScanIpAsyncTask().execute(this);
    }
    
    /**
     * Deletes ids from the row count down to 1, which empties the table as long as the ids run
     * from 1 to the count; SQLite numbers new rows in an emptied INTEGER PRIMARY KEY table from 1
     * again.
     */
    public void clearDB(){
		int reCount=cursor.getCount();
		for(int j=reCount;j>0;j--){
			db.delete(j);
		}
		// The old cursor does not show the deletes, so the table is queried again.
		cursor = db.getAll();
		UpdateAdapter(cursor);
	}
    @Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
    	if(keyCode==KeyEvent.KEYCODE_BACK){
    		Intent myIntent=new Intent(ScanDevice.this,MainActivity.class);
        	startActivity(myIntent);
        	ScanDevice.this.finish();
        }
    	return super.onKeyDown(keyCode, event);
    }
    @Override
	protected void onDestroy(){
        super.onDestroy();
        db.close();
        mdb.close();
        finish();
    }   
  	class ScanIpAsyncTask extends AsyncTask<Context, String, Boolean> {
		private ProgressDialog syncProgress = null;
		/**
		 * Time the background work took, in milliseconds, used only for the log.
		 */
		private long taketime = 0;
		private ScanIp scan;
		private ArrayList<InetAddress> lanIpList; 
		private ArrayList<String> lanState;
		
		protected void onPreExecute() {
			super.onPreExecute();
			syncProgress = new ProgressDialog(ScanDevice.this);
			syncProgress.setTitle("Scanning...");
			syncProgress.setCancelable(true);
			// Any key on the progress dialog cancels the dialog, stops ScanIp and cancels the
			// task; returning true consumes the key.
			syncProgress.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					Log.e(TAG, "onKey KeyCode: " + String.valueOf(keyCode));
					dialog.cancel();
					if (scan != null)
						scan.onCancell();
					cancel(true);
					return true;
				}
			});
			// This also fires when onPostExecute dismisses the dialog, and cancel on a task that
			// has finished has no effect then; Thread.interrupted clears the UI thread's interrupt
			// flag.
			syncProgress.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					Log.e(TAG, "onDismiss()");
					if (scan != null)
						scan.onCancell();
					cancel(true);
					Thread.interrupted();
				}
			});
			syncProgress.show();
		}

		/**
		 * Runs on the UI thread instead of onPostExecute, and its dismiss runs the dismiss
		 * listener above as well.
		 */
		protected void onCancelled() {
			super.onCancelled();
			Log.d(TAG, "ScanIpAsyncTask Cancel");
			if (syncProgress != null && syncProgress.isShowing()) {
				syncProgress.dismiss();
				syncProgress = null;
			}
			cancel(true);
		}
		
		protected Boolean doInBackground(Context... arg0) {
			boolean dataSend = false;
			long scanStart = System.currentTimeMillis();
			// Assigned on the background thread, so the key and dismiss listeners test for null
			// before stopping it.
			scan = new ScanIp();
			Log.d(TAG, "startScan");
			if (!isCancelled()) {
				 publishProgress("Please Wait");
				 // A null list means no results, and onPostExecute then only prints "NULL".
				 lanIpList = scan.startScan(arg0[0]);
				 System.out.println("PROUT1:"+lanIpList);
				 if (lanIpList != null) {
				 dataSend = true;
				 // Each address is asked here, one at a time, so the UI thread never waits on a device
				 // and no reply is taken for another address.
				 lanState = new ArrayList<String>();
				 // lanState grows in step with lanIpList, so index i of one matches index i of the
				 // other; when the loop stops on cancel, onPostExecute does not run and the
				 // shorter list is never read.
				 for (int i = 0; i < lanIpList.size() && !isCancelled(); i++) {
					 runIp = lanIpList.get(i).getHostAddress();
					 Thread checker = new checkDevice();
					 checker.start();
					 try {
						 // join makes the probes sequential, and it makes the thread's write to
						 // state visible here; with 1000 ms to connect, a 100 ms pause and 1000 ms
						 // to read, one silent device can take about 2.1 s.
						 checker.join();
					 } catch (InterruptedException e) {
						 e.printStackTrace();
					 }
					 lanState.add(state);
				 }
				 }
			}else {
				lanIpList = null;
			}
			taketime = System.currentTimeMillis() - scanStart;
			Log.d(TAG, "endScan taketime = " + Long.toString(taketime));
			return dataSend;
		}
		protected void onPostExecute(Boolean result) {
			if (syncProgress != null && syncProgress.isShowing()) {
				syncProgress.dismiss();
				syncProgress = null;
			}
			System.out.println("Start run");
			if(lanIpList!=null){
				for(int i=0;i<lanIpList.size();i++){
					System.out.println("PROUT2:"+lanIpList.get(i).getHostAddress());
					runIp=lanIpList.get(i).getHostAddress();
					// The reply that doInBackground got from this address.
					state=lanState.get(i);
					System.out.println("trueIP1:"+runIp);
					System.out.println("statePrint1:"+state);
					
					// Replies longer than 8 characters that start with "RC" are accepted, as are
					// replies of 2 or 3 characters starting with "NG"; an empty reply from a
					// failed probe matches neither and is skipped.
					if(state.length()>8){
						String checkThis=state.substring(0, 2);			
						System.out.println("checkThis:"+checkThis);
						// compareTo returns 0 only when the two prefixes are equal.
						int getCheck=checkThis.compareTo("RC");
						if(getCheck==0){
							boolean ipTF=false;
							if(mcursor.getCount()>0){
								// Reads MainDB rows by _id from 1 to mcursor's row count and
								// compares column 2 with the probed address.
								for(int j=1;j<=mcursor.getCount();j++){
									Cursor checkIp=mdb.get(j);
									if(runIp.equals(checkIp.getString(2))){
										ipTF=true;
									}
									checkIp.close();
								}
								// ic_input_add marks an address already in MainDB and addfalse
								// marks one that is not.
								if(ipTF){
									// append returns the new row id or -1, so the list cursor is
									// queried again only after a row is added.
									if(db.append(runIp, android.R.drawable.ic_input_add)>0) {
										cursor=db.getAll();
									}
								}else{
									if(db.append(runIp, R.drawable.addfalse)>0) {
										cursor=db.getAll();
									}
								}
							}else{
								if(db.append(runIp, R.drawable.addfalse)>0) {
									cursor=db.getAll();
								}
							}
						}
					}else{
						if((state.length()>1)&&(state.length()<4)){
							String checkThis=state.substring(0, 2);
							int getCheck=checkThis.compareTo("NG");
							// Same matching and icon choice as the "RC" branch.
							if(getCheck==0){
								boolean ipTF=false;
								if(mcursor.getCount()>0){
									for(int j=1;j<=mcursor.getCount();j++){
										Cursor checkIp=mdb.get(j);
										if(runIp.equals(checkIp.getString(2))){
											ipTF=true;
										}
										checkIp.close();
									}
									if(ipTF){
										if(db.append(runIp, android.R.drawable.ic_input_add)>0) {
											cursor=db.getAll();
										}
									}else{
										if(db.append(runIp, R.drawable.addfalse)>0) {
											cursor=db.getAll();
										}
									}
								}else{
									if(db.append(runIp, R.drawable.addfalse)>0) {
										cursor=db.getAll();
									}
								}
							}
						}
					}
				}
				// The list is rebound once, after every address has been handled.
				UpdateAdapter(cursor);
			}else{
				System.out.println("NULL");
			}
		}

		protected void onProgressUpdate(String... values) {
			syncProgress.setMessage(values[0]);
		}
	}
	/* Asks the device at runIp for its status and stores the reply in state */
    class checkDevice extends Thread {
    	/**
    	 * Asks the device at runIp for its status and stores the reply in state.
    	 */
    	public void run(){
    		try (Socket socket = new Socket()) {
    			System.out.println("startRunIP:"+runIp);
    			// state is reset first, so a failed connection, a closed one or no reply in time
    			// leaves it empty and the address is skipped.
    			state=new String();
				socket.connect(new InetSocketAddress(runIp, 47011), SOCKET_CONNECT_TIMEOUT);
				socket.setSoTimeout(SOCKET_READ_TIMEOUT);
				PrintWriter dout = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()));
				BufferedReader br1 = new BufferedReader(new InputStreamReader(socket.getInputStream()));	
				// The status query sent to each candidate address.
				dout.write("\r\nr2d ?\r\n");
				dout.flush();
			  	try {
					Thread.sleep(100, 1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				// readLine gives up after SOCKET_READ_TIMEOUT with a SocketTimeoutException, which
				// the IOException handler catches.
				String buf = br1.readLine();
				if(buf!=null){
					state=buf;
				}
				System.out.println("statePrint2:"+state);
				System.out.println("trueIP2:"+runIp);
				dout.close();
				br1.close();
				socket.close();	  		
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
         }
     }
}
