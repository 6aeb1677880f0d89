/*
 * Stores scan results in table01 of db2.db, one row per found address with an _id, the address
 * text and an icon resource id. open must run before any other method, because each one uses the
 * db field that open sets. Each row method selects by _id.
 */
package sct.com.matrixcontroller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/* SceanDB(sqlite data base) */
public class SceanDB {
	private static final String CLIMAGE="image";
	private static final String CLIP="ip";
	private static final String _ID="_id";
	private static final String DATABASE_NAME="db2.db";
	private static final String TABLE_NAME="table01";
	/**
	 * INTEGER PRIMARY KEY makes _id the SQLite rowid, so inserts without an _id get the next
	 * number.
	 */
	private static final String CREATE_TABLE="CREATE TABLE "+TABLE_NAME+" ("+_ID+" INTEGER PRIMARY KEY,"
										+ CLIP+" TEXT,"
										+ CLIMAGE+" TEXT)";
	private Context mCtx=null;
	public SQLiteDatabase db=null;
	
	public SceanDB(Context mCtx){
		this.mCtx=mCtx;
	}
	public void open() throws SQLException {
		db=mCtx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE,null);
		try	{
			// Once the table exists this statement throws, and the empty catch ignores that, so
			// open can run on every start.
			db.execSQL(CREATE_TABLE);
		}catch(Exception e){}		
	}
	public void close(){
		db.close();
	}
	public Cursor getAll(){
		return db.query(TABLE_NAME,
									new String[]{ _ID,
											CLIP,
											CLIMAGE 
											},
									null, 
									null, 
									null, 
									null, 
									null, 
									null 
									);
	}
	/**
	 * The returned cursor is already on the matching row; when no row has that id it is empty and
	 * reading a column throws.
	 */
	public Cursor get(long id) throws SQLException{
		Cursor mCursor=db.query(TABLE_NAME,
								new String[]{	_ID,
												CLIP,
												CLIMAGE  
											},
								_ID+"="+id,
								null, 
								null,
								null, 
								null, 
								null 
									);
		if(mCursor!=null){
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	/**
	 * The icon id goes into a TEXT column as its digits; insert returns the new row id, or -1 on
	 * failure.
	 */
	public long append(String ip,int image){
		ContentValues args=new ContentValues();
		args.put(CLIP,ip);
		args.put(CLIMAGE,image);
		return db.insert(TABLE_NAME, null, args);	
	}
	public boolean delete(long rowId){
		// Returns true only when a row with that _id was removed.
		return db.delete(TABLE_NAME, _ID+"="+rowId, null)>0;
	}
	/**
	 * Overwrites address and icon for the row; returns false when no row has that _id.
	 */
	public boolean update(long rowId,String ip,int image){
		ContentValues args=new ContentValues();
		args.put(CLIP,ip);
		args.put(CLIMAGE,image);
		return db.update(TABLE_NAME, args, _ID+"="+rowId, null)>0;
	}
}
