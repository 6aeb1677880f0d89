/*
 * Edits a stored device's own name and icon. onCreate reads the id, name and icon id from the
 * intent, shows the name and keeps the icon id as the current choice; tapping one of the grid
 * icons replaces it. Saving checks the name against the device rows, writes it through updatename
 * and restarts ModDevice with the id. Back also restarts ModDevice, without saving.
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
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class ModDeviceName extends Activity {
		
		private static MainDB db=null;
		Cursor cursor;
		GridView modImage;
		EditText modName;
		SimpleAdapter adapter;
		Button saveMod;
		int saveImage, nameError;
		long saveId;
		static String putId, putName, putImage, origName;
		/**
		 * These are the device icons; grid position i shows syImage[i].
		 */
		static final Integer[] syImage={R.drawable.ma00,
	        R.drawable.ma01,
	        R.drawable.ma02,
	        R.drawable.ma03,
	        };
		
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.moddevicename);
			setTitle("Modification Device Name");
			db=new MainDB(this);
			db.open();
			// The row count of this cursor bounds the duplicate scan in checkName, and the cursor
			// is reopened after a successful save.
			cursor=db.getAll();
			
			putName=super.getIntent().getExtras().getString("putName");
			origName=putName;
			putImage=super.getIntent().getExtras().getString("putImage");
			// Starts as the stored icon id, so saving without a tap keeps the old icon.
			saveImage=Integer.valueOf(putImage);
			putId=super.getIntent().getExtras().getString("putId");
			saveId=Long.parseLong(putId);
			
			modName=(EditText) findViewById(R.id.modDeviceName);
			modName.setText(putName);
			saveMod=(Button) findViewById(R.id.modDeviceSave);
			saveMod.setOnClickListener(enterSaveDevice);
			
			modImage=(GridView) findViewById(R.id.modDeviceGrid);
			modImage.setOnItemClickListener(touchGridView);
			modImage.setTextFilterEnabled(true); 
			modImage.setSelector(R.drawable.touchcolor);//在grid樣式中增加觸控單元的顏色
			UpdateAdapter();
		}//onCreate finish
		
		public void UpdateAdapter()
		{
			ArrayList<HashMap<String, Object>> myLx = new ArrayList<HashMap<String, Object>>();
	        for (int i = 0; i < syImage.length; i++) {
	           	HashMap<String, Object> m1 = new HashMap<String, Object>();
	           	m1.put("icon", syImage[i]);
	           	myLx.add(m1);
	           	}

	        adapter = new SimpleAdapter(this, myLx,
	           	R.layout.modicon,
	            	new String[] { "icon" },
	            	new int[] { R.id.modIconImage });

	            modImage.setAdapter(adapter);
		}
		private AdapterView.OnItemClickListener touchGridView=new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> a, View v, int position, long id) {
			// Kept only until save. The stored value is the resource id itself, which ModDevice
			// later passes to setImageResource.
			saveImage=syImage[position];
			System.out.println(saveImage);

		}};
		
		private View.OnClickListener enterSaveDevice=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			String saveName=modName.getText().toString();
			String saveImageId=""+saveImage;
										
			if (checkName(saveName)) {
				boolean updateFlag=db.updatename(saveId, saveName, saveImageId);
				if (updateFlag) {
					cursor.close();
					cursor=db.getAll();
					}
				Intent intent1= new Intent(ModDeviceName.this, ModDevice.class);
				intent1.putExtra("putId", putId);
				startActivity(intent1);
				finish();
				}
			else {
				// This screen refuses only empty and duplicate names, so nameError is 1 or 2 here.
				// The name goes whole to updatename instead of being joined into a list, and ", "
				// is not checked.
				switch (nameError) {
					case 1: // 出現警示訊息
					Toast.makeText(getApplicationContext(), "Error!\nPlease input the name", Toast.LENGTH_SHORT).show();
					break;
					case 2: // 出現警示訊息
					Toast.makeText(getApplicationContext(), "Error!\nThis name already exists", Toast.LENGTH_SHORT).show();
					break;
					}
			}

			
		}};
		
		
		/**
		 * Accepts a non-empty name that no device row holds in column 1, or one that equals the
		 * name being edited. Rows are fetched one at a time with ids 1 up to the row count of
		 * cursor, and each is closed after the compare. With rows "Room A" and "Room B" while
		 * editing "Room A": "Room A" passes through reName, "Room C" passes with compareNo 0, and
		 * "Room B" gives nameError 2.
		 */
		public boolean checkName(String name){ 
				boolean check=false;
				nameError=0;
				int compareNo=0;
				int reName=0;
				if (name.equals("")) {
				check=false;
				nameError=1;
				} else {
					for (int i = 1; i <= cursor.getCount(); i++) {
								Cursor checkName;
								checkName = db.get(i);
							if (name.equals(checkName.getString(1))) {
								compareNo++;
								if (name.equals(origName)) {
									reName++;
								}
								}
								checkName.close();
							}
					if (compareNo==0 || reName>0) {
						check=true;
					} else {
						check=false;
						nameError=2;
					}
				}
				return check;
			}
	protected void onDestroy(){ // 解構方法
		super.onDestroy();
		// Releases the cursor and database opened in onCreate.
		cursor.close();
		db.close();
		finish();
		}
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if (keyCode==KeyEvent.KEYCODE_BACK) {
			// Back restarts ModDevice with putId, because ModDevice finished itself when it opened
			// this screen.
			Intent myIntent=new Intent(ModDeviceName.this, ModDevice.class);
			myIntent.putExtra("putId", putId);
			startActivity(myIntent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
