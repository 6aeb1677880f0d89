/*
 * Edits the name and icon of one input of a stored device. onCreate takes the device id, the
 * joined name and icon strings, and an index from the intent. It splits both strings and preloads
 * the entry at that index into the text box and the current icon choice. Tapping an icon replaces
 * the chosen resource id. Saving checks the name with checkName, writes the rejoined lists through
 * updateinput and restarts ModDevice with the device id; Back returns there without saving.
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
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class ModDeviceInput extends Activity {
	
	private static MainDB db=null;
	Cursor cursor;
	GridView modImage;
	EditText modName;
	SimpleAdapter adapter;
	Button saveMod;
	int saveNumber, saveImage, nameError;
	TextView titleName;
	long saveId;
	static String putId, putName, putImage, putTitle, putArrayNumber, origName;
	String[] showName, showImage;
	/**
	 * These are the input icons that can be picked. The grid shows them in this order, so a tapped
	 * position indexes straight into this array.
	 */
	static final Integer[] inImage={
    	   R.drawable.in00, R.drawable.in01, R.drawable.in02, R.drawable.in03, R.drawable.in04,
       R.drawable.in05, R.drawable.in06, R.drawable.in07, R.drawable.in08, R.drawable.in09,
       R.drawable.in10, R.drawable.in11, R.drawable.in12, R.drawable.in13, R.drawable.in14,
       R.drawable.in15, R.drawable.in16, R.drawable.in17, R.drawable.in18, R.drawable.in19,
       R.drawable.in20, R.drawable.in21, R.drawable.in22, R.drawable.in23, R.drawable.in24,
	   R.drawable.in25, R.drawable.in26, R.drawable.in27, R.drawable.in28, R.drawable.in29, 
       R.drawable.in30, R.drawable.in31, R.drawable.in32, R.drawable.in33, R.drawable.in34,
       R.drawable.in35, R.drawable.in36, R.drawable.in37, R.drawable.in38, R.drawable.in39,
       R.drawable.in40, R.drawable.in41, R.drawable.in42, R.drawable.in43, R.drawable.in44, 
       R.drawable.in45, R.drawable.in46, R.drawable.in47, R.drawable.in48
    	   };		
		
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.moddeviceinput);
			setTitle("Modification Input");
			db=new MainDB(this);
			db.open();
			cursor=db.getAll();
			
			putArrayNumber=super.getIntent().getExtras().getString("putArrayNumber");
			// saveNumber must be a valid index into both split lists, or the lookups below throw.
			saveNumber=Integer.valueOf(putArrayNumber);
			putTitle=super.getIntent().getExtras().getString("putTitle");
			putName=super.getIntent().getExtras().getString("putName");
			showName=putName.split(", ");
			origName=showName[saveNumber];
			putImage=super.getIntent().getExtras().getString("putImage");
			showImage=putImage.split(", ");
			// saveImage starts as the stored icon id, so saving without tapping an icon keeps the
			// old icon.
			saveImage=Integer.valueOf(showImage[saveNumber]);
			putId=super.getIntent().getExtras().getString("putId");
			saveId=Long.parseLong(putId);
			

			titleName=(TextView) findViewById(R.id.inputTitle);
			titleName.setText(putTitle);
			
			modName=(EditText) findViewById(R.id.modInputName);
			modName.setText(origName);
			saveMod=(Button) findViewById(R.id.modInputSave);
			saveMod.setOnClickListener(enterSaveDevice);
			
			modImage=(GridView) findViewById(R.id.modInputGrid);
			modImage.setOnItemClickListener(touchGridView);
			modImage.setTextFilterEnabled(true); 
			modImage.setSelector(R.drawable.touchcolor);//在grid樣式中增加觸控單元的顏色
			UpdateAdapter();
		}//onCreate finish
		
		public void UpdateAdapter()
		{
			ArrayList<HashMap<String, Object>> myLx = new ArrayList<HashMap<String, Object>>();
	        for (int i = 0; i < inImage.length; i++) {
	           	HashMap<String, Object> m1 = new HashMap<String, Object>();
	           	// Resource ids go in as Integer, which SimpleAdapter binds to the ImageView
	           	// through setImageResource.
	           	m1.put("icon", inImage[i]);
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
			// This only records the choice. Nothing is stored until save is pressed, and a later
			// tap overrides an earlier one.
			saveImage=inImage[position];
			System.out.println(saveImage);

		}};
		
		private View.OnClickListener enterSaveDevice=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			String saveName=modName.getText().toString();
			String saveImageId=""+saveImage;
										
			if (checkName(saveName)) {
				showName[saveNumber]=saveName;
				showImage[saveNumber]=saveImageId;
				
				// Rejoining appends ", " after every entry, including the last, so ["DVD", "TV"]
				// becomes "DVD, TV, ". On the next load split turns it back into two entries,
				// because trailing empty strings are dropped.
				String finName="";
				String finImage="";
				for (int i = 0; i < showName.length; i++) {
					finName += showName[i] + ", ";
					finImage += showImage[i] + ", ";
					}
				// The cursor is reopened only when the update reports success. ModDevice is
				// started with putId either way and reads the row again.
				boolean updateFlag=db.updateinput(saveId, finName, finImage);
				if (updateFlag) {
					cursor.close();
					cursor=db.getAll();
					}
				Intent intent1= new Intent(ModDeviceInput.this, ModDevice.class);
				intent1.putExtra("putId", putId);
				startActivity(intent1);
				finish();
				}
			else {
				// The checkName call above set nameError. Every false result sets it to 1, 2 or 3,
				// so exactly one case runs.
				switch (nameError) {
					case 1: // 出現警示訊息
					Toast.makeText(getApplicationContext(), "Error!\nPlease input the name", Toast.LENGTH_SHORT).show();
					break;
					case 2: // 出現警示訊息
					Toast.makeText(getApplicationContext(), "Error!\nThis name already exists", Toast.LENGTH_SHORT).show();
					break;
					// A name holding ", " would split into two entries on the next load and shift
					// every later index, so it is refused.
					case 3:
					Toast.makeText(getApplicationContext(), "Error!\nThe name can't contain \", \"", Toast.LENGTH_SHORT).show();
					break;
					}
			}

			
		}};
		
		
		/**
		 * Accepts a non-empty name that no input of this device uses, or that equals the name
		 * being edited. With ["DVD", "PC"] while editing "DVD": "DVD" and "TV" pass, and "PC"
		 * gives nameError 2. An empty name gives nameError 1, and a name holding the list
		 * separator ", " gives nameError 3. Matching is exact and case-sensitive.
		 */
		public boolean checkName(String name){ 
				boolean check=false;
				nameError=0;
				int compareNo=0;
				int reName=0;
				if (name.equals("")) {
				check=false;
				nameError=1;
				} else if (name.contains(", ")) {
				check=false;
				nameError=3;
				} else {
					for (int i = 0; i < showName.length; i++) {
						if (name.equals(showName[i])) {
							compareNo++;
							
							if (name.equals(origName)) {
								reName++;
							}
						}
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
	/**
	 * Releases the cursor and database opened in onCreate.
	 */
	protected void onDestroy(){ // 解構方法
		super.onDestroy();
		cursor.close();
		db.close();
		finish();
		}
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if (keyCode==KeyEvent.KEYCODE_BACK) {
			// Back restarts ModDevice with putId, because ModDevice finished itself when it opened
			// this screen.
			Intent myIntent=new Intent(ModDeviceInput.this, ModDevice.class);
			myIntent.putExtra("putId", putId);
			startActivity(myIntent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
