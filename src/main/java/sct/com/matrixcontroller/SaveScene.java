/*
 * Lets the user pick one of ten scene slots and, after a confirmation dialog, sends a save command
 * for that slot to the device whose address came in the launching intent. The list click builds
 * the command in the static runData. startSaveScene then starts a runDeviceSave thread, which
 * writes the command over TCP port 47011 and leaves the reply line in the static stateInfo, and
 * the UI thread polls that thread briefly before choosing an outcome. A reply within the wait
 * returns to LinkDevice with the same putId, two "NG" replies first show a firmware message, and
 * no reply shows a retry dialog.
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

public class SaveScene extends Activity{
	TextView showName,showIp,showType;
	ImageView showImage;
	/**
	 * Written by the worker thread and read by startSaveScene; it holds the last line the device
	 * sent, or null when no line was read.
	 */
	static String stateInfo;
	/**
	 * Command text set by the list click and sent by runDeviceSave, once and again after an "NG"
	 * reply.
	 */
	static String runData;
	int imageId;
	
	/**
	 * Static copies of the intent extras: putIp is the address the worker connects to and putId is
	 * handed back to LinkDevice.
	 */
	static String putId,putName,putIp,putType,putImage;
	ListView sceneListView;
	SimpleAdapter adapterShow;
	/**
	 * Number of "NG" replies to the current save, reset on each click, so it is 0, 1 or 2.
	 */
	int runTime;
	
	@Override
    public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.savescene);
        setTitle("Save Scene");
		// The launching intent must carry all five extras, and putImage must be a decimal integer
		// string because it is parsed and used as a drawable resource id.
		Bundle bu=super.getIntent().getExtras();
		putId=bu.getString("putId");
        putName=bu.getString("putName");
        putIp=bu.getString("putIp");
		putType=bu.getString("putType");
		putImage=bu.getString("putImage");
		imageId=Integer.valueOf(putImage);

		showName=(TextView)findViewById(R.id.showName);
        showName.setText(putName);
		showIp=(TextView)findViewById(R.id.showIp);
		showIp.setText(putIp);
		showType=(TextView)findViewById(R.id.showType);
		showType.setText(putType);
		showImage=(ImageView)findViewById(R.id.showImage);		
		showImage.setImageResource(imageId);
		
		sceneListView=(ListView)findViewById(R.id.saveListView);
		sceneListView.setOnItemClickListener(touchListView);
		
		UpdateAdapter();	//update ListView
    }
	/**
	 * Builds ten rows labelled "Scene 1" to "Scene 10", each a map with the single key "showScene"
	 * bound to R.id.sceneNumber.
	 */
	public void UpdateAdapter(){
		ArrayList<HashMap<String, Object>> myLx=new ArrayList<HashMap<String, Object>>();
		for(int i=1;i<=10;i++) {
			HashMap<String, Object> m1=new HashMap<String, Object>();
			m1.put("showScene", "Scene "+i);
			myLx.add(m1);
		}
		adapterShow=new SimpleAdapter(this, myLx,R.layout.scenelist, new String[]{"showScene"}, new int[]{R.id.sceneNumber});
		sceneListView.setAdapter(adapterShow);
	}
	private AdapterView.OnItemClickListener touchListView=new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			runTime=0;
			// SimpleAdapter reports the row position as the item id, so the 0-based row becomes
			// scene 1 to 10.
			int sceneNumber=(int)id+1;
			String showInfo="Are you sure want to save the Scene "+sceneNumber;
			runData="\r\nsave ";
			// The slot is always sent as two digits: scene 3 gives "\r\nsave 03\r\n" and scene 10
			// gives "\r\nsave 10\r\n".
			if(sceneNumber==10){
				runData=runData+sceneNumber+"\r\n";
			}else{
				runData=runData+"0"+sceneNumber+"\r\n";
			}
			AlertDialog.Builder ad1=new AlertDialog.Builder(SaveScene.this);
            ad1.setTitle("Warning!");
            ad1.setMessage(showInfo);
            ad1.setPositiveButton("Save", new DialogInterface.OnClickListener()
            {
            	public void onClick(DialogInterface dialog, int i){
            		startSaveScene();
            	}
            });
            ad1.setNegativeButton("Cancel",new DialogInterface.OnClickListener(){
            	public void onClick(DialogInterface dialog, int i){}
            });
            ad1.show();
		}
	};
	public void startSaveScene(){
		// Each save starts without a reply, so an earlier save's is never taken for this one.
		stateInfo=null;
		Thread runSave=new runDeviceSave();
		runSave.start();
		// The UI thread waits at most five 100 ms sleeps (about half a second). A worker that has
		// not finished by then gave no outcome yet, and the save counts as failed.
		int tryTime=0;
		// The loop ends as soon as the worker finishes or after its fifth sleep.
		while(runSave.isAlive()){
			if(tryTime>4){	
         		break;
        	}	
        	tryTime++;
        	try {
	        	Thread.sleep(100,100);
	        } catch (InterruptedException e) {
	        	e.printStackTrace();
	        }
		}
		// stateInfo is null when the device gave no reply to this save or to its resend.
		if(!runSave.isAlive() && stateInfo!=null){
			// Any reply except two NGs counts as saved: runTime is 0 when the first reply was not
			// NG, and 1 when the resend got a reply other than NG.
			if(runTime<2){
				Intent myIntent=new Intent(SaveScene.this,LinkDevice.class);
				myIntent.putExtra("putId",putId);
            	startActivity(myIntent);
            	SaveScene.this.finish();
			}else{
				// Reached only when runTime is 2, meaning both the first send and the resend were
				// answered "NG".
				AlertDialog.Builder ad=new AlertDialog.Builder(SaveScene.this);  
	            ad.setTitle("Error!");
	            ad.setMessage("Please update device firmware");
	            ad.setPositiveButton("OK", new DialogInterface.OnClickListener()
	            {
	            	public void onClick(DialogInterface dialog, int i){
				        Intent myIntent=new Intent(SaveScene.this,LinkDevice.class);
				        myIntent.putExtra("putId",putId);
		            	startActivity(myIntent);
		            	SaveScene.this.finish();
	                }
	            });
				ad.show();
			}
		}else{
			// Reached when the worker was still running after the wait or no reply line was read.
			Dialog dialog = new Dialog(SaveScene.this);
			dialog.setTitle("Error!");
			TextView txt_d = new TextView(SaveScene.this);
			txt_d.setText("Please try again or inspect "+putIp+" device");
			txt_d.setPadding(10, 0, 0, 10);
			txt_d.setBackgroundColor(Color.WHITE);
			dialog.setContentView(txt_d);
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		}
	}
	/**
	 * Makes one connection per save and resends the same command at most once.
	 */
	class runDeviceSave extends Thread {
    	public void run(){
    		// Port 47011 is the same port ScanDevice probes; try-with-resources closes the socket
    		// even when an exception ends the block.
    		try (Socket socket = new Socket(putIp, 47011)) {
				// A device that sends nothing ends the wait with an IOException.
				socket.setSoTimeout(1000);
				PrintWriter dout=new PrintWriter(new OutputStreamWriter(socket.getOutputStream()));
				BufferedReader br1 = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				dout.write(runData);
				dout.flush();
			  	try {
					// Pauses 80 ms after flushing before reading the reply.
					Thread.sleep(80, 100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			  	// readLine waits for the first reply line; null means the device closed.
				String buf = br1.readLine();
				// stateInfo takes any line, "NG" included, and becomes null if the device closed
				// the connection.
				stateInfo=buf;
				// Comparing from the literal side keeps a null reply from throwing.
				if("NG".equals(buf)){
					runTime++;
					dout.write(runData);
					dout.flush();
				  	try {
						Thread.sleep(80, 100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				    // The resend's reply replaces the first, so stateInfo ends with the last
				    // answer or null.
				    stateInfo=br1.readLine();
				    if("NG".equals(stateInfo)){
						runTime++;
					}
				}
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
	@Override
	protected void onDestroy(){
        super.onDestroy();
        finish();
    }
    @Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
    	if(keyCode==KeyEvent.KEYCODE_BACK){
    		Intent myIntent=new Intent(SaveScene.this,LinkDevice.class);
    		myIntent.putExtra("putId",putId);
        	startActivity(myIntent);
        	SaveScene.this.finish();
        }
    	return super.onKeyDown(keyCode, event);
    }
}
