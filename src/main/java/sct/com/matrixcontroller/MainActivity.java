package sct.com.matrixcontroller;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The start screen: lists the stored devices. A row tap opens LinkDevice, or ModDevice while info
 * mode is on; the scan button opens ScanDevice.
 */
public class MainActivity extends Activity {
	private static MainDB db=null;
	Cursor cursor;
	ListView mainListView;
	Button scanDevice, infoButton;
	boolean infoMode=false;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setTitle("Matrix Controller");
		db=new MainDB(this);
		db.open();
		cursor=db.getAll();
		mainListView=(ListView)findViewById(R.id.mainListView);
		mainListView.setOnItemClickListener(touchListView);
		scanDevice=(Button)findViewById(R.id.scanDevice);
		scanDevice.setOnClickListener(toScan);
		infoButton=(Button)findViewById(R.id.infoButton);
		infoButton.setOnClickListener(toInfo);
		UpdateAdapter();
	}
	public void UpdateAdapter(){
		ArrayList<HashMap<String, Object>> myLx=new ArrayList<HashMap<String, Object>>();
		// Columns read: 0 _id, 1 name, 2 IP, 3 image, 4 and 5 the input and output sizes.
		for(cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext()){
			HashMap<String, Object> m1=new HashMap<String, Object>();
			m1.put("image", cursor.getString(3));
			m1.put("name", cursor.getString(1));
			m1.put("ip", cursor.getString(2));
			m1.put("type", toSize(cursor.getString(4))+" in/"+toSize(cursor.getString(5))+" out");
			myLx.add(m1);
		}
		SimpleAdapter adapter=new SimpleAdapter(this, myLx, R.layout.mainlist,
				new String[]{ "image", "name", "ip", "type" },
				new int[]{ R.id.mainImage, R.id.mainName, R.id.mainIp, R.id.mainType });
		mainListView.setAdapter(adapter);
	}
	/* A size is stored as two characters; "0A" means 10, as LinkDevice reads it. */
	static int toSize(String size){
		return size.equals("0A") ? 10 : Integer.valueOf(size);
	}
	private AdapterView.OnItemClickListener touchListView=new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent=new Intent(MainActivity.this, infoMode ? ModDevice.class : LinkDevice.class);
			// Rows follow the cursor's order; column 0 is the row's _id.
			cursor.moveToPosition(position);
			intent.putExtra("putId", cursor.getString(0));
			startActivity(intent);
			finish();
		}
	};
	private View.OnClickListener toScan=new View.OnClickListener() {
		public void onClick(View v) {
			startActivity(new Intent(MainActivity.this, ScanDevice.class));
			finish();
		}
	};
	private View.OnClickListener toInfo=new View.OnClickListener() {
		public void onClick(View v) {
			// infoButton is a ToggleButton in the layout, so it shows the mode it switches.
			infoMode=!infoMode;
		}
	};
	@Override
	protected void onDestroy(){
		super.onDestroy();
		db.close();
	}
}
