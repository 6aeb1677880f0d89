/*
 * Keeps the stored devices in one table of a private SQLite file. open must run before any other
 * method, since each one uses the db field it sets, and close ends that connection. Each row holds
 * a name, an IP, an image resource id as text, the input and output sizes as two-character text,
 * and ", "-separated lists of input and output names and images. The three update methods each
 * change two columns of one row, found by _id, through the shared update helper.
 */
package sct.com.matrixcontroller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/* MainDB(sqlite data base): the stored devices */
public class MainDB {
	private static final String CLNAME="name";
	private static final String CLIP="ip";
	private static final String CLIMAGE="image";
	private static final String CLINSIZE="insize";
	private static final String CLOUTSIZE="outsize";
	private static final String CLINNAME="inname";
	private static final String CLINIMAGE="inimage";
	private static final String CLOUTNAME="outname";
	private static final String CLOUTIMAGE="outimage";
	private static final String _ID="_id";
	private static final String DATABASE_NAME="db1.db";
	private static final String TABLE_NAME="table01";
	/**
	 * Callers read the columns by index: 0 _id, 1 name, 2 ip, 3 image, 4 input size, 5 output
	 * size, 6 input names, 7 input images, 8 output names, 9 output images.
	 */
	private static final String[] COLUMNS={ _ID, CLNAME, CLIP, CLIMAGE, CLINSIZE, CLOUTSIZE,
											CLINNAME, CLINIMAGE, CLOUTNAME, CLOUTIMAGE };
	/**
	 * Every column but _id is TEXT, so sizes and image ids come back as strings that callers
	 * parse; _id as INTEGER PRIMARY KEY is the rowid, which append returns.
	 */
	private static final String CREATE_TABLE="CREATE TABLE "+TABLE_NAME+" ("+_ID+" INTEGER PRIMARY KEY,"
										+ CLNAME+" TEXT,"
										+ CLIP+" TEXT,"
										+ CLIMAGE+" TEXT,"
										+ CLINSIZE+" TEXT,"
										+ CLOUTSIZE+" TEXT,"
										+ CLINNAME+" TEXT,"
										+ CLINIMAGE+" TEXT,"
										+ CLOUTNAME+" TEXT,"
										+ CLOUTIMAGE+" TEXT)";
	private Context mCtx=null;
	public SQLiteDatabase db=null;

	public MainDB(Context mCtx){
		this.mCtx=mCtx;
	}
	public void open() throws SQLException {
		db=mCtx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE,null);
		try	{
			// The CREATE runs on each open; once the table exists it throws, and the empty catch
			// keeps the existing rows.
			db.execSQL(CREATE_TABLE);
		}catch(Exception e){}
	}
	public void close(){
		db.close();
	}
	public Cursor getAll(){
		return db.query(TABLE_NAME, COLUMNS, null, null, null, null, null, null);
	}
	/**
	 * The cursor is moved to its first row.
	 */
	public Cursor get(long id) throws SQLException{
		Cursor mCursor=db.query(TABLE_NAME, COLUMNS, _ID+"=?", new String[]{ ""+id }, null, null, null, null);
		if(mCursor!=null){
			// With no row for id the cursor is empty, moveToFirst returns false and reads from it
			// throw.
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	public long append(String name,String ip,String image,String inSize,String outSize,
			String inNames,String inImages,String outNames,String outImages){
		ContentValues args=new ContentValues();
		args.put(CLNAME,name);
		args.put(CLIP,ip);
		args.put(CLIMAGE,image);
		args.put(CLINSIZE,inSize);
		args.put(CLOUTSIZE,outSize);
		args.put(CLINNAME,inNames);
		args.put(CLINIMAGE,inImages);
		args.put(CLOUTNAME,outNames);
		args.put(CLOUTIMAGE,outImages);
		// Returns the new _id, or -1 when SQLite rejects the insert.
		return db.insert(TABLE_NAME, null, args);
	}
	public boolean updatename(long rowId,String name,String image){
		ContentValues args=new ContentValues();
		args.put(CLNAME,name);
		args.put(CLIMAGE,image);
		return update(rowId,args);
	}
	public boolean updateinput(long rowId,String names,String images){
		ContentValues args=new ContentValues();
		args.put(CLINNAME,names);
		args.put(CLINIMAGE,images);
		return update(rowId,args);
	}
	public boolean updatoutput(long rowId,String names,String images){
		ContentValues args=new ContentValues();
		args.put(CLOUTNAME,names);
		args.put(CLOUTIMAGE,images);
		return update(rowId,args);
	}
	private boolean update(long rowId,ContentValues args){
		// True only when a row with that _id was changed; an unknown id gives false.
		return db.update(TABLE_NAME, args, _ID+"=?", new String[]{ ""+rowId })>0;
	}
}
