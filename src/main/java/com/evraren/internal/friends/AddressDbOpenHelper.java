/*
 * Keeps an address book of contacts in the SQLite file addressbook.db, in one table named address.
 * Each row holds a name, phone number and hashed phone number, plus three 0/1 flags: friends,
 * friends_ex and is_installed. One lazily created instance shares a static database handle that
 * every method uses directly. Rows are bulk-inserted, flags are then set by hash_phone_number or
 * contacts_id, and rows are read back through cursors that the caller must close.
 */
package com.evraren.internal.friends;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.evraren.internal.context.InternalContext;
import com.evraren.internal.util.SelvasLog;

import java.util.ArrayList;

public class AddressDbOpenHelper {
	private static final String DATABASE_NAME = "addressbook.db";
	private static final int DATABASE_VERSION = 1;
	/**
	 * Static and shared by every instance; the methods assume it is open.
	 */
	public static SQLiteDatabase mDB;

	private DatabaseHelper mDBHelper;
	private static AddressDbOpenHelper sInstance = null;

	/**
	 * Creates the instance on first call; the constructor reads the application context from
	 * InternalContext, so that context must already be set.
	 */
	public static AddressDbOpenHelper getInstance() {
		if (sInstance == null) {
			sInstance = new AddressDbOpenHelper();
		}
		return sInstance;
	}

	public final class DataBases {

		public DataBases() { }
		
		public final class CreateDB implements BaseColumns{
			public static final String USER_NAME = "user_name";
			public static final String NICK_NAME = "nick_name";
			public static final String PHONE_NUM = "phone_number";
			public static final String HASH_PHONE_NUM = "hash_phone_number";
			public static final String EMAIL = "email";
			public static final String LOCAL_ID = "local_id";
			public static final String FRIENDS = "friends";
			public static final String FRIENDS_EX = "friends_ex";
			public static final String IS_INSTALLED = "is_installed";
			public static final String CONTACTS_ID = "contacts_id";
			public static final String SP_ID = "sp_id";
			public static final String _TABLENAME = "address";
			/**
			 * local_id is assigned automatically, and the three flag columns default to 0 on
			 * insert.
			 */
			public static final String _CREATE =
					"create table " + _TABLENAME + "(" 
						+ LOCAL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
	        			+ USER_NAME + " VARCHAR(50), "
	        			+ NICK_NAME + " VARCHAR(50), "
	        			+ PHONE_NUM + " VARCHAR(50), "
						+ HASH_PHONE_NUM + " VARCHAR(100), "
	        			+ EMAIL + " VARCHAR(50), "
	        			+ FRIENDS + " INTEGER DEFAULT 0, "
	        			+ FRIENDS_EX + " INTEGER DEFAULT 0, "
	        			+ IS_INSTALLED + " INTEGER DEFAULT 0, "
	        			+ CONTACTS_ID + " INTEGER, "
	        			+ SP_ID + " VARCHAR(50)" 
	        			+");";
			
		}

	}
	
	private class DatabaseHelper extends SQLiteOpenHelper{
		public DatabaseHelper(Context context){
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DataBases.CreateDB._CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// A version change drops the table, losing all rows, and then creates it empty.
			db.execSQL("DROP TABLE IF EXISTS "+DataBases.CreateDB._TABLENAME);
        	onCreate(db);
		}		
	}
	
	
	private AddressDbOpenHelper(){
		Context context = InternalContext.getInstance().getApplicationContext();
		// Opens the database only when no handle exists yet; a later instance reuses the static
		// one.
		if (mDB == null) {
			mDBHelper = new DatabaseHelper(context);
			mDB = mDBHelper.getWritableDatabase();
		}
	}

	public AddressDbOpenHelper open() throws SQLException{
		// A handle that close() closed is opened anew.
		if (mDB == null || !mDB.isOpen()) {
			Context context = InternalContext.getInstance().getApplicationContext();
			mDBHelper = new DatabaseHelper(context);
			mDB = mDBHelper.getWritableDatabase();
		}
		return this;
	}
	
	public void close(){
		// Every other method uses mDB as it is, so open() must run after close() before any
		// further call.
		mDB.close();
	}
	
	/**
	 * The three lists are parallel: index i of each forms one row, and the count comes from
	 * user_name. One transaction means all rows commit or none do. For example, 3 names with 2
	 * phone numbers throws on get(2), the exception is swallowed and no row is saved.
	 */
	public void insertColumn(ArrayList<String> user_name, ArrayList<String> phone_number, ArrayList<String> hash_phone_number){
        try {
            mDB.beginTransaction();

            int length = user_name.size();

            for (int i = 0; i < length; i++) {

                ContentValues values = new ContentValues();

                values.put(DataBases.CreateDB.USER_NAME, user_name.get(i));
                values.put(DataBases.CreateDB.PHONE_NUM, phone_number.get(i));
                values.put(DataBases.CreateDB.HASH_PHONE_NUM, hash_phone_number.get(i));

                mDB.insert(DataBases.CreateDB._TABLENAME, null, values);
            }

            mDB.setTransactionSuccessful();
        } catch (Exception e) {

        } finally {
            mDB.endTransaction();
        }
	}

    public void updateFriends(int local_id) {
        // Looks up the row's contacts_id, then sets friends to 1 on every row sharing that id; if
        // no row has this local_id, nothing changes.
        Cursor cursor = mDB.rawQuery("select contacts_id from address where local_id=" + local_id + ";", null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int contactsId = cursor.getInt(cursor.getColumnIndex(DataBases.CreateDB.CONTACTS_ID));

                ContentValues values = new ContentValues();
                values.put(DataBases.CreateDB.FRIENDS, 1);

                String[] args = {Integer.toString(contactsId)};

                mDB.update(DataBases.CreateDB._TABLENAME, values, DataBases.CreateDB.CONTACTS_ID + " = ?", args);
            }
            cursor.close();
        }
    }

    public boolean resetFriends() {
        ContentValues values = new ContentValues();
        values.put(DataBases.CreateDB.FRIENDS, 0);

        // Sets friends to 0 on all rows; returns false when the table is empty.
        return mDB.update(DataBases.CreateDB._TABLENAME, values, null, null) > 0;
    }

	public boolean deleteColumn(String phone_number){
		String[] args = {phone_number};
		// Deletes every row whose phone number matches exactly; returns true if at least one row
		// was removed.
		return mDB.delete(DataBases.CreateDB._TABLENAME, DataBases.CreateDB.PHONE_NUM + " = ?", args) > 0;
	}

	public Cursor getAllColumns(){
		return mDB.query(DataBases.CreateDB._TABLENAME, null,null, null, null, null, null);
	}
	
	/**
	 * Returns one row per contacts_id among rows with friends 0. SQLite takes user_name,
	 * phone_number and email from the row holding the minimum local_id, and the first column is
	 * named MIN(local_id).
	 */
	public Cursor getFriendsColumns() {
		// address 테이블에서 친구가 아닌 연락처를 contacts_id별로 추출
		return mDB.rawQuery("SELECT MIN(local_id), user_name, phone_number, email FROM address WHERE friends=0 GROUP BY contacts_id;", null);
	}

    public Cursor getAllFriendsColumns() {
        // address 테이블에서 전체 연락처를 contacts_id별로 추출
        return mDB.rawQuery("SELECT MIN(local_id), user_name, phone_number, email FROM address GROUP BY contacts_id;", null);
    }

	public Cursor getFriendsHashPhoneNumber() {
		// address 테이블에서 hash_phone_number 컬럼 추출
		return mDB.rawQuery("SELECT hash_phone_number FROM address;", null);
	}

	public Cursor getContactListEx() {
		// Returns rows whose friends_ex is still 0.
		return mDB.rawQuery("SELECT user_name, phone_number FROM address WHERE friends_ex = 0", null);
	}

	public Cursor getNotInstalledContactList() {
		return mDB.rawQuery("SELECT hash_phone_number, user_name, phone_number FROM address WHERE is_installed = 0", null);
	}

	public boolean resetFriendsEx() {
		ContentValues values = new ContentValues();
		values.put(DataBases.CreateDB.FRIENDS_EX, 0);

		return mDB.update(DataBases.CreateDB._TABLENAME, values, null, null) > 0;
	}

	/**
	 * Sets is_installed to 1 on every row matching each hash, reusing one args array, within one
	 * transaction that rolls back on any exception.
	 */
	public void updateInstalledUser(ArrayList<String> hash_phone_number) {
		ContentValues values = new ContentValues();
		values.put(DataBases.CreateDB.IS_INSTALLED, 1);

		String[] args = new String[1];

		try {
			mDB.beginTransaction();

			int length = hash_phone_number.size();

			for (int i = 0; i < length; i++) {
				args[0] = (hash_phone_number.get(i));

				mDB.update(DataBases.CreateDB._TABLENAME, values, DataBases.CreateDB.HASH_PHONE_NUM + " = ?", args);
			}

			mDB.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mDB.endTransaction();
		}
	}

	/**
	 * Marks all rows with this hash, setting friends_ex to 1 and storing the nickname.
	 */
	public void updateFriendsEx(String hashPhoneNumber, String nickName) {
		ContentValues values = new ContentValues();
		values.put(DataBases.CreateDB.FRIENDS_EX, 1);
		values.put(DataBases.CreateDB.NICK_NAME, nickName);

		String[] args = {hashPhoneNumber};

		mDB.update(DataBases.CreateDB._TABLENAME, values, DataBases.CreateDB.HASH_PHONE_NUM + " = ?", args);
	}

	public String getUserName(String hashPhoneNumber) {
		// Stays "" when no row matches; when several rows match, the first one's name is returned.
		String userName = "";

		String[] args = {hashPhoneNumber};

		Cursor cursor = mDB.rawQuery("SELECT user_name FROM address WHERE hash_phone_number = ?", args);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				userName = cursor.getString(cursor.getColumnIndex(DataBases.CreateDB.USER_NAME));
			}
			cursor.close();
		}

		SelvasLog.d("DbHelper", "[getUserName] userName : " + userName);

		return userName;
	}

    public boolean deleteAll() {
        // Removes every row; returns false when the table was already empty.
        return mDB.delete(DataBases.CreateDB._TABLENAME, null, null) > 0;
    }
}
