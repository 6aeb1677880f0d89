/*
 * Adds a matrix device to the saved list after checking its name, its IPv4 address and a live
 * reply from it. A click copies the two fields into static fields and checks the name and address
 * against the MainDB rows. It then starts a background thread that queries the device over TCP
 * port 47011 and keeps the first reply line in state. The click handler waits briefly for that
 * thread, and on an accepted reply startAddDevice reads the input and output counts from it,
 * builds name and icon lists, saves a MainDB row and opens ScanDevice.
 */
package sct.com.matrixcontroller;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddDevice extends Activity{

	EditText addName;
	EditText addIp;

	Button addButton;
	/**
	 * Set by the checker thread once a reply line arrives; the click handler reads it only after
	 * that thread has ended.
	 */
	boolean linkTF;
	//データベースを開く
	// Each screen keeps its own databases, so closing another add screen leaves them open.
	private MainDB db = null;
	private SceanDB sdb = null;
	Cursor cursor;
	Cursor scursor;

	/**
	 * These static fields carry the typed values and the device reply from the click handler to
	 * the checker thread and to startAddDevice.
	 */
	static String saveName;
	static String saveIp;
	static String putIp;
	static String state;

	/**
	 * 0 after a passing name check, 1 for an empty name, 2 for a name already stored; the click
	 * handler picks its toast from this.
	 */
	int nameError;

	private static final String PATTERN = 
		"^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
		"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
		"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
		"([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		//xmlファイル指定
		setContentView(R.layout.adddevice);
		setTitle("Add Device");
		//データベースを開く//
		db = new MainDB(this);
		db.open();
		// Cursors over all rows. checkName, checkIp and the scene loop take their loop bounds from
		// these counts, so the cursors are reloaded after each change.
		cursor = db.getAll();				

		sdb = new SceanDB(this);
		sdb.open();
		scursor = sdb.getAll();				

		Intent intent = super.getIntent();

		Bundle bundle = intent.getExtras();

		// The address given by the launching screen in the Intent extras prefills the IP field.
		putIp = bundle.getString("putIp");
		addName = (EditText)findViewById(R.id.addName);
		addIp = (EditText)findViewById(R.id.addIp);
		addIp.setText(putIp);
		addButton = (Button)findViewById(R.id.addDevice);
		addButton.setOnClickListener(toAdddevice);

	}

	class checkDevice extends Thread {
		public void run(){
			try (Socket socket = new Socket(saveIp, 47011)) {
				System.out.println("StartIp:" + saveIp);
				// A device that sends nothing ends the wait with an IOException.
				socket.setSoTimeout(1000);
				PrintWriter dout = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()));
				BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));

				// The first query is r2d ?. Only a reply of exactly NG sends the second query rd
				// ?, and that reply line then replaces state.
				dout.write("\r\nr2d ?\r\n");
				dout.flush();

				try {
					Thread.sleep(100, 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// readLine waits until the device answers; it returns null at the end of the
				// stream, which leaves linkTF false.
				state = br.readLine();
				System.out.println("statePrint:" + state);
				if ("NG".equals(state)){
					dout.write("\r\nrd ?\r\n");
					dout.flush();
					try {
						Thread.sleep(100, 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					state = br.readLine();
					System.out.println("statePrint2:" + state);
				}
				if(state != null){
					linkTF = true;
				}
				else{
					linkTF = false;

				}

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
	public void startAddDevice(){
		//image num to String
		String inNumbers = null;
		String inNames = null;

		String inImages = null;
		String outNumbers = null;
		String outNames = null;
		String outImages = null;
		String saveImage;

		String inNumber;
		String outNumber;
		//saveImage = ChangeIcon
		saveImage = "" + R.drawable.ma00;
		//inNumbers = InputNumber
		//inNames = InputName
		//inImages = Inputicon
		//outNumbers = OutputNumber
		//outNames = OutputName
		//outImages = OutputIcon
		inNumbers = state.substring(2,4);
		// Characters 2 and 3 of the reply give the input count and characters 4 and 5 the output
		// count; for a reply RC0A04xyz the inputs are 0A and the outputs are 04.
		outNumbers = state.substring(4,6);
		inNumber = "Input ";
		inNames = "";
		outNumber = "Output ";
		outNames = "";
		
		inImages = "";
		outImages = "";
		
		System.out.println("inNameSize:" + inNames.length());
		//setting input
		int inNumberI = 0;
		int outNumberI = 0;
		// 0A is the only non-decimal count handled, and it is stored as 10. Any other pair goes
		// through Integer.valueOf, so 08 gives 8 and a pair with letters throws
		// NumberFormatException.
		if(inNumbers.equals("0A")){
			inNumbers = "10";
			for(int i = 1; i <= 10; i++) {
				inNumber = "Input " +i;
				inNames += inNumber +", ";
				inImages += R.drawable.in00 + ", ";
			}
		}else {
			inNumberI = Integer.valueOf(inNumbers);
			// Each list keeps a trailing separator: three inputs give "Input 1, Input 2, Input 3,
			// " and the in00 resource id three times.
			for(int i = 1; i <= inNumberI; i++) {
				inNumber = "Input " +i;
				inNames += inNumber +", ";
				inImages += R.drawable.in00 + ", ";
			}
		}
		//setting output
		if(outNumbers.equals("0A")){
			outNumbers = "10";
			for(int i = 1; i <= 10; i++) {
				outNumber = "Output " +i;
				outNames += outNumber +", ";
				outImages += R.drawable.ou00 + ", ";
			}
		}else {
			outNumberI = Integer.valueOf(outNumbers);
			for(int i = 1; i <= outNumberI; i++) {
				outNumber = "Output " +i;
				outNames += outNumber +", ";
				outImages += R.drawable.ou00 + ", ";
			}
		}
		//DB use From to add
		int sCount = scursor.getCount();
		Cursor scursorCheck;
		if(sCount > 0){
			for(int i =1; i <= scursor.getCount(); i++){
				scursorCheck = sdb.get(i);
				if(saveIp.equals(scursorCheck.getString(1))){
					if(sdb.update(i,scursorCheck.getString(1), android.R.drawable.ic_input_add)){
						scursor.close();
						scursor = sdb.getAll();						
					}
				}
				scursorCheck.close();
			}
		}
		//保存
		if (0 < db.append(saveName, saveIp, saveImage, inNumbers, outNumbers, inNames, inImages, outNames, outImages)){
			// The cursor is reloaded only on a positive return from append, so later name and IP
			// checks see the new row.
			cursor.close();
			cursor = db.getAll();
		}
		//Connect start
		Intent myIntent = new Intent();
		// ScanDevice is opened after saving, but this screen is not finished here.
		myIntent.setClass(this, ScanDevice.class);
		startActivity(myIntent);

	}

	private View.OnClickListener toAdddevice = new View.OnClickListener(){
		public void onClick(View v){


			saveName = addName.getText().toString();
			saveIp = addIp.getText().toString();

			// The checks run in order: name, address format, address conflict. The first failure
			// shows its toast, and no connection is tried.
			if(checkName(saveName)){
				if(validate(saveIp)){
					if(checkIp(saveIp)){
						// Each check starts without a reply, so an earlier attempt's is never used.
						linkTF = false;
						state = null;
						Thread checkDevice = new checkDevice();
						checkDevice.start();
						int startTime = 0;

						// Polls at most six times, about 100 ms apart; a thread that has not finished
						// by then counts as no reply.
						while(checkDevice.isAlive()){
							if(startTime > 5){
								break;
							}else{
								startTime++;

								try {
									Thread.sleep(100, 1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}

							}
						}
						// Goes on only when the thread has ended with a line. The reply must be
						// longer than eight characters and start with RC, so RC0804xyz is accepted
						// while NG or RC08 shows the network anomaly toast.
						if(!checkDevice.isAlive() && linkTF)
						{
								if(state.length() > 8){

									if(state.substring(0, 2).equals("RC")){
										startAddDevice();
									}else {
										Toast.makeText(getApplicationContext(), "Network anomaly!\nPlease try again", Toast.LENGTH_SHORT).show();
									}
								}
								else {
									Toast.makeText(getApplicationContext(), "Network anomaly!\nPlease try again", Toast.LENGTH_SHORT).show();										
								}
						}else{
							Toast.makeText(getApplicationContext(), "Connection Error!\nPlease try again or check your Device", Toast.LENGTH_SHORT).show();
						}
					}else{
						Toast.makeText(getApplicationContext(), "IP Error!\nIP address conflict", Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(getApplicationContext(), "IP Error!", Toast.LENGTH_SHORT).show();
				}
			}else{

				switch (nameError) {
				case 1:
					Toast.makeText(getApplicationContext(), "Error!\nPlease input the name", Toast.LENGTH_SHORT).show(); 
					break;
				case 2:
					Toast.makeText(getApplicationContext(), "Error!\nThis name already exists", Toast.LENGTH_SHORT).show(); 
					break;

				default:
					break;
				}

			}

		}

	};



	@Override
	protected void onDestroy() {
		super.onDestroy();
		//DB work end
		cursor.close();
		scursor.close();
		db.close();
		sdb.close();
		finish();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// キーコードと KeyEvent を渡して親クラスのメソッドを呼び出す。
		switch (keyCode) {
		// Back returns to ScanDevice and closes this screen.
		case KeyEvent.KEYCODE_BACK:
			Intent myIntent = new Intent();
			myIntent.setClass(this, ScanDevice.class);
			startActivity(myIntent);
			finish();
			break;
		default:
			break;
		}

		// After the back handling, the key event still goes to the superclass.
		return super.onKeyDown(keyCode, event);
	}	
	/**
	 * Returns true when the name is not empty and equals no second column of the MainDB rows
	 * fetched by ids 1 up to the row count. An empty name sets nameError to 1, and a match sets it
	 * to 2 and stops the loop.
	 */
	private boolean checkName(String name){
		nameError = 0;
		boolean nameTF = false;
		if(!name.equals("")){
			if(cursor.getCount() > 0){

				for(int i =1; i <= cursor.getCount(); i++){
					Cursor device = db.get(i);
					if(name.equals(device.getString(1))){
						nameError = 2;
						nameTF = false;
						device.close();
						break;
					}else{
						nameTF = true;
					}
					device.close();
				}
			}
			else{
				nameTF = true;
			}
		}else{
			nameError = 1;
			nameTF = false;
		}
		return nameTF;
	}
	/**
	 * Uses the same id loop against the third column. A matching address returns false, and an
	 * empty table returns true.
	 */
	private boolean checkIp(String ip){
		boolean ipTF = false;

		if(cursor.getCount() > 0){
			for(int i =1; i <= cursor.getCount(); i++){
				Cursor device = db.get(i);
				if(ip.equals(device.getString(2))){
					ipTF = false;
					device.close();
					break;
				}else{
					ipTF = true;
				}
				device.close();
			}
		}
		else{
			ipTF = true;
		}
		return ipTF;
	}
	/**
	 * Static, so it needs no activity state; the pattern is compiled again on every call.
	 */
	public static boolean validate(final String ip) {
		// ネットワークアドレスチェック
		Pattern pattern = Pattern.compile(PATTERN);
		Matcher matcher = pattern.matcher(ip);
		return matcher.matches();
	}
}
