/*
 * Stores a sound choice (path and title) per contact id or group id in a local SQLite table, and
 * works out a contact's sound from its contact groups. The constructor opens or creates the
 * database and makes sure the table exists, so every other method relies on the shared db handle
 * until closeDB closes it. getTitle and getPath read the row matching an id and type,
 * insertAlarmyInfo updates the matching row or inserts one, and the delete methods remove rows.
 * getPathAnother reads the contact's group ids from the Contacts provider and returns the first
 * usable group path.
 */
package com.mellavel.AlarmyGmailFree;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Collections;

public class DBOpener extends ContextWrapper
{
	// 타입별로 보여줄 Gmail Sound
	public static final int TYPE_GMAIL_SOUND_FOR_CONTACT = 10;		// 연락처 별
	public static final int TYPE_GMAIL_SOUND_FOR_GROUP = 11;		// 연락처 그룹 별
	
	private static final String DB_NAME = "AlarmyDB";
	private static final String TABLE_ALARMY = "alarmy";
	// Column name
	private static final String COLUMN_ID = "id";
	private static final String COLUMN_PATH = "path";
	private static final String COLUMN_TITLE = "title";
	private static final String COLUMN_TYPE = "type";
	// 테이블 생성 Query
	private final String CREATE_TABLE_ALARMY = "CREATE TABLE IF NOT EXISTS "+TABLE_ALARMY+" (key INTEGER PRIMARY KEY AUTOINCREMENT,"
																						+ " "+COLUMN_ID+" INTEGER, "
																						+ COLUMN_PATH+" TEXT, "
																						+ COLUMN_TITLE+" TEXT, "
																						+ COLUMN_TYPE+" INTEGER);";
	/**
	 * Shared handle set by the constructor through openOrCreateDB and used by every query, insert,
	 * update and delete below.
	 */
	private SQLiteDatabase db;
	
	public DBOpener(Context base)
	{
		// The base context has to be attached before openOrCreateDatabase can be called on this
		// wrapper.
		super(base);
		db = openOrCreateDB();
		// IF NOT EXISTS makes this harmless on every construction; the schema itself lets an id
		// and type pair repeat, and only insertAlarmyInfo's existence check keeps one row per
		// pair.
		db.execSQL(CREATE_TABLE_ALARMY);
	}
	
	public SQLiteDatabase openOrCreateDB()
	{
		// Overwrites the shared field as well as returning it, so calling this again replaces the
		// handle used by the other methods.
		db = openOrCreateDatabase(DB_NAME, SQLiteDatabase.CREATE_IF_NECESSARY, null);
		return db;
	}
	
	
	/**
	 * 연락처 id로 추가된 title이 있으면 가져온다.
	 */
	public String getTitle(Context context, String _id, int type)
	{
		// Stays empty when no row matches; column index 2 below is title, following the order of
		// asColumnsToReturn.
		String returnTitle = "";
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(TABLE_ALARMY);
		
		String[] asColumnsToReturn = { COLUMN_ID, COLUMN_PATH, COLUMN_TITLE, COLUMN_TYPE};
		// The id and type are concatenated straight into the WHERE clause, with no selection
		// arguments.
		String strSelection = COLUMN_ID+"="+_id+" AND "+COLUMN_TYPE+"="+type;
		String[] asSelectionArgs = null;
		String strGroupBy = null;
		String strFilter = null;
		String strSortOrder = null;
		
		Cursor cCursor = queryBuilder.query(db, asColumnsToReturn, strSelection, asSelectionArgs, strGroupBy, strFilter, strSortOrder);
		if (null != cCursor)
		{
			// Every matching row overwrites the result, so if duplicates exist the last row's
			// title wins.
			while (true == cCursor.moveToNext())
				// 하나만 있으니 그냥 마지막에 걸리는 것 가져온다.
				returnTitle = cCursor.getString(2);
			cCursor.close();
		}
		
		// getString gives null for a NULL title column, and that case is mapped to the empty
		// string.
		return (null == returnTitle) ? "" : returnTitle;
	}
	
	/**
	 * 현재 연락처 id로 추가된 path(URI 경로)가 있으면 가져온다.
	 */
	public String getPath(Context context, String _id, int type)
	{
		// Null means no matching row; getPathAnother treats this differently from a stored empty
		// path.
		String returnPath = null;
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(TABLE_ALARMY);

		String[] asColumnsToReturn = { COLUMN_ID, COLUMN_PATH, COLUMN_TITLE, COLUMN_TYPE};
		String strSelection = COLUMN_ID+"="+_id+" AND "+COLUMN_TYPE+"="+type;
		String[] asSelectionArgs = null;
		String strGroupBy = null;
		String strFilter = null;
		String strSortOrder = null;

		Cursor cCursor = queryBuilder.query(db, asColumnsToReturn, strSelection, asSelectionArgs, strGroupBy, strFilter, strSortOrder);
		if (null != cCursor)
		{
			if (true == cCursor.moveToNext())
				// 하나만 있으니 그냥 처음에 걸리는 것 가져온다.
				returnPath = cCursor.getString(1);
			cCursor.close();
		}
		
		
		return returnPath;
	}
	
	/**
	 * 연락처가 속한 그룹들 중 path 정보가 있는지 확인하는 로직
	 */
	public String getPathAnother(Context context, String contactId, int type)
	{
		// Stays null when the contact belongs to no group or no group has a stored row.
		String returnPath = null;

		// 연락처가 가진 그룹의 id들
		ArrayList<String> groupIdArray = new ArrayList<String>();
		// 그룹의 정보(id, title)
		String[] projectionGroup = { ContactsContract.Groups._ID, ContactsContract.Groups.TITLE };
		// 연락처가 속한 그룹정보
		String[] projectionGroupMembership = { ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID };
		String sortOrder = null;


		// 현재 컨택트가 갖고 있는 그룹들을 찾는다.
		String selection = ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID+"="+contactId+" AND "
						+ ContactsContract.Data.MIMETYPE+"='"+ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE+"'";
		// Each returned Data row is one group membership of the contact, with the group row id at
		// column 0.
		Cursor mCursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, projectionGroupMembership, selection, null, sortOrder);
		// 갖고 있는 그룹들 id를 ArrayList에 넣는다.
		if (null != mCursor)
		{
			while (true == mCursor.moveToNext())
				groupIdArray.add(mCursor.getString(0));
			mCursor.close();

			// 그룹이 1개 이상인 경우에만 해당 로직을 수행한다.
			if (groupIdArray.size() >= 1)
			{
				sortOrder = ContactsContract.Groups.TITLE + " ASC";
				// 갖고 있는 그룹 id들을 OR로 묶는다.
				selection = ContactsContract.Groups._ID+"="+groupIdArray.get(0);

				// With group ids 3 and 7 the selection becomes "_id=3 OR _id=7".
				if (groupIdArray.size() > 1)
				{
					for (int index=1; index<groupIdArray.size(); index++)
						selection += " OR "+ContactsContract.Groups._ID+"="+groupIdArray.get(index);
				}

				mCursor = getContentResolver().query(ContactsContract.Groups.CONTENT_URI, projectionGroup, selection, null, sortOrder);
				if (null != mCursor)
				{
					ArrayList<GroupRowModel> groupArray = new ArrayList<GroupRowModel>();
					while (true == mCursor.moveToNext())
						groupArray.add(new GroupRowModel(mCursor.getString(0), mCursor.getString(1), null));
					// The order from GroupRowModel's comparison decides which group's path is
					// tried first in the loop below.
					Collections.sort(groupArray);

					// 연락처가 속한 그룹이 갖고 있는 레코드를 쿼리한다.
					for (GroupRowModel subGroupModel : groupArray)
					{
						// Stops at the first group with a non-null, non-empty path; otherwise the
						// last group's result is kept.
						returnPath = getPath(context, subGroupModel.getId(), DBOpener.TYPE_GMAIL_SOUND_FOR_GROUP);
						if (null != returnPath && false == "".equals(returnPath) )
							break;
					}
					
					// 경로가 빈 문자열이면 두 번째 그룹부터 다시 검색한다.
					if (true == "".equals(returnPath))
					{
						// moveToFirst followed by moveToNext skips the first cursor row, so the
						// retry starts from the second group in title order, not in the sorted
						// list's order.
						mCursor.moveToFirst();
						while (true == mCursor.moveToNext())
						{
							returnPath = getPath(context, mCursor.getString(0), DBOpener.TYPE_GMAIL_SOUND_FOR_GROUP);
							// Unlike the first pass, an empty path also ends this retry.
							if (null != returnPath)
								break;
						}

					}
					// Closed only after the retry above, which reads the group rows again.
					mCursor.close();
				} // group query
			} // group.size > 0
		} // contact group
		
		return returnPath;
	}
	
	public void insertAlarmyInfo(String _id, String path, String title, int type)
	{
		// The id is left out here so that an update keeps the existing id; it is added only for an
		// insert.
		ContentValues cAlarmyInfo = new ContentValues();
		cAlarmyInfo.put(COLUMN_PATH, path);
		cAlarmyInfo.put(COLUMN_TITLE, title);
		cAlarmyInfo.put(COLUMN_TYPE, type);

		// 이전에 등록시킨 레코드가 있으면 update 아니면 insert
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(TABLE_ALARMY);

		String[] asColumnsToReturn = { COLUMN_ID, COLUMN_PATH, COLUMN_TYPE};
		String strSelection = COLUMN_ID+"="+_id+" AND "+COLUMN_TYPE+"="+type;
		String[] asSelectionArgs = null;
		String strGroupBy = null;
		String strFilter = null;
		String strSortOrder = null;

		Cursor cCursor = queryBuilder.query(db, asColumnsToReturn, strSelection, asSelectionArgs, strGroupBy, strFilter, strSortOrder);
		// The update applies to every row matching the id and type.
		if (null != cCursor && 0 < cCursor.getCount() )
			db.update(TABLE_ALARMY, cAlarmyInfo, strSelection, asSelectionArgs);
		else
		{
			cAlarmyInfo.put(COLUMN_ID, _id);
			db.insert(TABLE_ALARMY, null, cAlarmyInfo);
		}
		
		// The cursor was only used to count matches and is closed after the write.
		if (null != cCursor)
			cCursor.close();
	}
	
	public void deleteAlarmyInfo(String _id, int type)
	{
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(TABLE_ALARMY);

		String[] asColumnsToReturn = { COLUMN_ID, COLUMN_PATH, COLUMN_TYPE};
		String strSelection = COLUMN_ID+"="+_id+" AND "+COLUMN_TYPE+"="+type;
		String[] asSelectionArgs = null;
		String strGroupBy = null;
		String strFilter = null;
		String strSortOrder = null;

		// 해당 레코드가 있으면 지운다.
		Cursor cCursor = queryBuilder.query(db, asColumnsToReturn, strSelection, asSelectionArgs, strGroupBy, strFilter, strSortOrder);
		// The delete removes every row matching the id and type, not just one.
		if (null != cCursor && 0 < cCursor.getCount() )
			db.delete(TABLE_ALARMY, strSelection, asSelectionArgs);
		
		if (null != cCursor)
			cCursor.close();
	}
	
	public void deleteAllAlarmyInfo(int type)
	{
		// Removes all rows of this type for every id.
		String selection = COLUMN_TYPE+"="+type;
		db.delete(TABLE_ALARMY, selection, null);
	}
	
	public void closeDB()
	{
		// db is set by the constructor, so this guard only matters if the open call failed to
		// return a handle.
		if (null != db)
			db.close();
	}
}
