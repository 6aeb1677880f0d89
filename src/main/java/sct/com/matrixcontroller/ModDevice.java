/*
 * Shows one stored device for editing. onCreate reads the row whose id arrives as the "putId"
 * extra, shows its name and icon, and fills two grids with its inputs and outputs. Input and
 * output names and icon ids are each kept as one string joined by ", ", and split here by index,
 * so name entry i pairs with icon entry i. Tapping a grid cell or the name area opens the matching
 * editor with those strings and the cell index, then finishes this screen. Each editor starts this
 * screen again with putId, which reloads the row from the database.
 */
package sct.com.matrixcontroller;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ModDevice extends Activity {
		GridView inputGridView, outputGridView;
		TextView modDeviceName;
		ImageView modDeviceImage;
		LinearLayout modNameLinear;
		private static MainDB db=null;
		Cursor cursor;
		SimpleAdapter adapterIn, adapterOut;
		long saveId;
		int saveImage;
		/**
		 * Static, so each value holds the row last loaded by any instance; onCreate sets all of
		 * them before any listener reads them.
		 */
		static String putId, putName, putIp, putImage, putInSize, putOutSize, putInName, putInImage, putOutName, putOutImage;
			
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.moddevice);
			setTitle("Modification Device");
			db=new MainDB(this);
			db.open();
			// This cursor is only kept so that onDestroy can close it along with the database.
			cursor=db.getAll();
			
			// putId arrives as a decimal string; a missing extra or non-numeric text fails here,
			// before anything is shown.
			putId=super.getIntent().getExtras().getString("putId");
			saveId=Long.parseLong(putId);
			System.out.println("putId:"+saveId);
			// Columns are read by position. Column 3 holds the device icon as a resource id in
			// text form, which is parsed to int for setImageResource.
			Cursor loadData=db.get(saveId);
			putName=loadData.getString(1);
			putIp=loadData.getString(2);
			putImage=loadData.getString(3);
			saveImage=Integer.valueOf(putImage);
			putInSize=loadData.getString(4);
			putOutSize=loadData.getString(5);
			putInName=loadData.getString(6);
			putInImage=loadData.getString(7);
			putOutName=loadData.getString(8);
			putOutImage=loadData.getString(9);
			// Every value has been copied into a field, so the row cursor can be closed at once.
			loadData.close();
			
			modDeviceName=(TextView) findViewById(R.id.modDeviceName);
			modDeviceName.setText(putName);
			modDeviceImage=(ImageView) findViewById(R.id.modDeviceImage);
			modDeviceImage.setImageResource(saveImage);
			
			inputGridView=(GridView) findViewById(R.id.inputGridView);
			inputGridView.setOnItemClickListener(touchInGridView);
			outputGridView=(GridView) findViewById(R.id.outputGridView);
			outputGridView.setOnItemClickListener(touchOutGridView);
			
			modNameLinear=(LinearLayout) findViewById(R.id.modNameLinear);
			modNameLinear.setOnClickListener(touchLinearLayout);
			
			UpdateInAdapter();
			UpdateOutAdapter();
		}
		
		public void UpdateInAdapter(){
			ArrayList<HashMap<String, Object>> myLx = new ArrayList<HashMap<String, Object>>();
	        // split drops trailing empty strings, so a stored "DVD, PC, " gives two entries and
	        // two cells, labelled Input 1 and Input 2. The icon list needs at least as many
	        // entries as the name list, or the loop throws on the missing index.
	        String[] showInName=putInName.split(", ");
	        String[] showInImage=putInImage.split(", ");
	        for (int i = 0; i < showInName.length; i++) {
	        	HashMap<String, Object> m1 = new HashMap<String, Object>();
	           	m1.put("name", "Input "+(i+1));
	           	m1.put("ioimage", showInImage[i]);
	           	m1.put("ioname", showInName[i]);
	           	myLx.add(m1);
	        }
	        // SimpleAdapter binds the icon string to the ImageView by parsing it as a resource id,
	        // so stored values must be the decimal ids that the editors write.
	        adapterIn = new SimpleAdapter(this, myLx,
	           	R.layout.moddevicelist,
	            	new String[] { "name", "ioimage", "ioname" },
	            new int[] { R.id.showIoName, R.id.modIoImage, R.id.modIoName });
	            inputGridView.setAdapter(adapterIn);
		}
		public void UpdateOutAdapter(){
			ArrayList<HashMap<String, Object>> myLx = new ArrayList<HashMap<String, Object>>();
	        String[] showOutName=putOutName.split(", ");
	        String[] showOutImage=putOutImage.split(", ");
	        for (int i = 0; i < showOutName.length; i++) {
	        	HashMap<String, Object> m1 = new HashMap<String, Object>();
	           	m1.put("name", "Output "+(i+1));
	           	m1.put("ioimage", showOutImage[i]);
	           	m1.put("ioname", showOutName[i]);
	           	myLx.add(m1);
	        }
	        adapterOut = new SimpleAdapter(this, myLx,
	           	R.layout.moddevicelist,
	            	new String[] { "name", "ioimage", "ioname" },
	            new int[] { R.id.showIoName, R.id.modIoImage, R.id.modIoName });
	            outputGridView.setAdapter(adapterOut);
		}
		
		private AdapterView.OnItemClickListener touchInGridView=new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				// SimpleAdapter uses each item's position as its id, so id 0 is the first cell.
				// That gives the title "Input 1" and array number "0", which ModDeviceInput uses
				// to pick the entry it edits.
				int putNumber=(int) (id+1);
				String titleName="Input " + putNumber;
				String putArrayNumber=id+"";
				Intent intent1 = new Intent(ModDevice.this, ModDeviceInput.class);
				intent1.putExtra("putTitle", titleName);
				// The whole joined strings are sent, not just one entry, because the editor
				// rewrites and stores the full lists.
				intent1.putExtra("putId", putId);
				intent1.putExtra("putName", putInName);
				intent1.putExtra("putImage", putInImage);
				intent1.putExtra("putArrayNumber", putArrayNumber);
				startActivity(intent1);
				// Finishing keeps a single copy of this screen; the editor restarts it so that the
				// saved change shows.
				finish();
			}};
		
		private AdapterView.OnItemClickListener touchOutGridView=new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				int putNumber=(int) (id+1);
				// Works like the input handler, but with the output lists and ModDeviceOutput.
				String titleName="Output " + putNumber;
				String putArrayNumber=id+"";
				Intent intent1 = new Intent(ModDevice.this, ModDeviceOutput.class);
				intent1.putExtra("putTitle", titleName);
				intent1.putExtra("putId", putId);
				intent1.putExtra("putName", putOutName);
				intent1.putExtra("putImage", putOutImage);
				intent1.putExtra("putArrayNumber", putArrayNumber);
				startActivity(intent1);
				finish();
			}};
		
		private View.OnClickListener touchLinearLayout=new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// The name editor needs only the id, the name and the icon id, which it writes
				// back through updatename.
				Intent intent1 = new Intent(ModDevice.this, ModDeviceName.class);
				intent1.putExtra("putId", putId);
				intent1.putExtra("putName", putName);
				intent1.putExtra("putImage", putImage);
				startActivity(intent1);
				finish();
		}};
		
		protected void onDestroy(){
			super.onDestroy();
			cursor.close();
			db.close();
			finish();
		}
		public boolean onKeyDown(int keyCode, KeyEvent event){
			if (keyCode==KeyEvent.KEYCODE_BACK) {
				// Back opens MainActivity explicitly, because each navigation in this flow
				// finishes the screen it leaves.
				Intent myIntent=new Intent(ModDevice.this, MainActivity.class);
				startActivity(myIntent);
				finish();
			}
			return super.onKeyDown(keyCode, event);
		}
}
