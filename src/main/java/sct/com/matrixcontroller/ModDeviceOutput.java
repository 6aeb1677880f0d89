/*
 * Lets the user rename one output entry of a stored device and pick a new icon for it, then writes
 * the change back and returns to ModDevice. The intent extras carry the row id, the index of the
 * entry, and the names and image ids as ", "-joined lists. onCreate splits the lists and reads the
 * entry at that index. A grid tap replaces the chosen image, and the save button checks the name,
 * rejoins both lists and updates the row.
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

public class ModDeviceOutput extends Activity {

	GridView modImage;
	EditText modName;
	Button saveMod;
	SimpleAdapter adapter;
	TextView titleName;
	
	Cursor cursor;
	
	private static MainDB db = null;
	
	String [] showName;
	String [] showImage;
	
	/**
	 * saveId is the database row, saveImage holds a drawable resource id, and saveNumber is the
	 * index of the edited entry in both showName and showImage.
	 */
	long saveId;
	int saveImage;
	int saveNumber;
	
	static String putTitle;
	static String putArrayNumber;
	static String putName;
	static String origName;
	static String putImage;
	static String putId;
	
	/**
	 * The order of this array sets the grid positions, so touchGridView turns a tapped position
	 * into the drawable id through it.
	 */
	static final Integer[] ouImage = {
		R.drawable.ou00,
		R.drawable.ou01,
		R.drawable.ou02,
		R.drawable.ou03,
		R.drawable.ou04,
		R.drawable.ou05,
		R.drawable.ou06,
		R.drawable.ou07,
		R.drawable.ou08,
		R.drawable.ou09,
		R.drawable.ou10,
		R.drawable.ou11,
		R.drawable.ou12,
		R.drawable.ou13,
		R.drawable.ou14,
		R.drawable.ou15,
		R.drawable.ou16,
		R.drawable.ou17,
		R.drawable.ou18,
		R.drawable.ou19,
		R.drawable.ou20,
		R.drawable.ou21,
		R.drawable.ou22,
		R.drawable.ou23,
		R.drawable.ou24,
		R.drawable.ou25,
		R.drawable.ou26,
		R.drawable.ou27,
		R.drawable.ou28,
		R.drawable.ou29,
		R.drawable.ou30,
		R.drawable.ou31,
		R.drawable.ou32,
		R.drawable.ou33,
		R.drawable.ou34,
		R.drawable.ou35,
		R.drawable.ou36,
		R.drawable.ou37,
		R.drawable.ou38,
		R.drawable.ou39,
		R.drawable.ou40,
		R.drawable.ou41,
		R.drawable.ou42,
		R.drawable.ou43,
		R.drawable.ou44,
		R.drawable.ou45,
		R.drawable.ou46,
		R.drawable.ou47,
		R.drawable.ou48};
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.moddeviceoutput);
		
		setTitle("Modification Output");
		
		db = new MainDB(this);
		db.open();
		
		cursor = db.getAll();
		
		// The extras must be present, and putArrayNumber must be a valid index into both split
		// lists, or the parse or the array access below throws.
		putArrayNumber = super.getIntent().getExtras().getString("putArrayNumber");
		saveNumber = Integer.valueOf(putArrayNumber);
		
		putTitle = super.getIntent().getExtras().getString("putTitle");
		
		putName = super.getIntent().getExtras().getString("putName");
		// For example, "Out A, Out B, " splits into {"Out A", "Out B"}, because split drops the
		// trailing empty string left by the final separator.
		showName = putName.split(", ");
		origName = showName[saveNumber];
		
		putImage = super.getIntent().getExtras().getString("putImage");
		showImage = putImage.split(", ");
		saveImage = Integer.valueOf(showImage[saveNumber]);
		
		putId = super.getIntent().getExtras().getString("putId");
		saveId = Long.parseLong(putId);
		
		titleName = (TextView)findViewById(R.id.outputTitle);
		titleName.setText(putTitle);
		
		modName = (EditText)findViewById(R.id.modOutputName);
		modName.setText(origName);
		
		saveMod = (Button)findViewById(R.id.modOutputSave);
		saveMod.setOnClickListener(enterSaveDevice);
		
		modImage = (GridView)findViewById(R.id.modOutputGrid);
		modImage.setOnItemClickListener(touchGridView);
		modImage.setTextFilterEnabled(true);
		modImage.setSelector(R.drawable.touchcolor);
		
		UpdateAdapter();
	}
	
	/**
	 * Builds one map per drawable under the key "icon", which SimpleAdapter binds to the
	 * modIconImage view of each grid cell.
	 */
	public void UpdateAdapter() {

		ArrayList<HashMap<String, Object>> myLx = new ArrayList<HashMap<String, Object>>();
		for(int i=0; i<ouImage.length; i++){
			HashMap<String, Object> m1 = new HashMap<String, Object>();
			m1.put("icon", ouImage[i]);
			myLx.add(m1);
		}
		
		adapter = new SimpleAdapter(this, myLx, R.layout.modicon, 
				new String[]{"icon"}, new int[]{R.id.modIconImage});
		
		modImage.setAdapter(adapter);
	}
	
	private AdapterView.OnItemClickListener touchGridView = new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View view, int position, long id){
			// The resource id is kept, not the position, so that is the value later written to the
			// image list.
			saveImage = ouImage[position];
			System.out.println(saveImage);
		}
	};
	
	private View.OnClickListener enterSaveDevice = new View.OnClickListener(){
		public void onClick(View v){
			String saveName = modName.getText().toString();
			String saveImageId = ""+saveImage;
			if(checkName(saveName)){
				showName[saveNumber] = saveName;
				showImage[saveNumber] = saveImageId;
				// names and images are stored as ", "-joined lists
				String finName = "";
				String finImage = "";
				// Every item gets a trailing ", ", so {"A", "B"} becomes "A, B, ", which
				// onCreate's split reads back as the same two items.
				for(int i=0; i<showName.length; i++){
					finName = finName + showName[i] + ", ";
					finImage = finImage + showImage[i] + ", ";
				}
				// The cursor is reloaded only when the update reports success, but the screen
				// moves on to ModDevice either way.
				if(db.updatoutput(saveId, finName, finImage)){
					cursor.close();
					cursor = db.getAll();
				}
				
				Intent intent = new Intent(ModDeviceOutput.this, ModDevice.class);
				intent.putExtra("putId", putId);
				startActivity(intent);
				finish();
			}
			else{
				switch(nameError){
				case 1:
					Toast.makeText(getApplicationContext(), "Error!\nPlease input the name", Toast.LENGTH_SHORT).show();
					break;
				case 2:
					Toast.makeText(getApplicationContext(), "Error!\nThis name already exists", Toast.LENGTH_SHORT).show();
					break;
				case 3:
					Toast.makeText(getApplicationContext(), "Error!\nThe name can't contain \", \"", Toast.LENGTH_SHORT).show();
					break;
				}
			}
		}
	};
	
	// 1 = empty name, 2 = name already used by another entry, 3 = name holding the list separator ", "
	int nameError;
	/**
	 * Returns true when the name may be saved; otherwise it sets nameError for the toast shown by
	 * the save listener.
	 */
	public boolean checkName(String name){
		nameError = 0;
		int repeat=0;
		int reName=0;
		if(name.equals("")){
			nameError = 1;
			return false;
		}
		else if(name.contains(", ")){
			nameError = 3;
			return false;
		}
		else{
			for(int i=0; i<showName.length; i++){
				if(name.equals(showName[i])){
					repeat++;
					if(name.equals(origName))
						reName++;
				}
			}
			// Reusing the entry's own original name passes because reName counts it, while a name
			// used only by some other entry fails.
			if(repeat==0 || reName>0)
				return true;
			else
				nameError = 2;
				return false;
		}
	}
	
	protected void onDestroy(){
		super.onDestroy();
		cursor.close();
		db.close();
		finish();
	}
	
	/**
	 * Back reopens ModDevice with the same row id instead of just closing this screen, then still
	 * passes the key to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Intent back = new Intent(ModDeviceOutput.this, ModDevice.class); 
			back.putExtra("putId", putId);
			startActivity(back);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
