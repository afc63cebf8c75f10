package x1.Studio.Core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Mobile-data traffic in one SQLite row: total bytes, this month's bytes and the month number.
 */
public class Flow extends SQLiteOpenHelper
{
	private long sessionBytes;
	private long monthBytes;
	private int monthNumber;

	public Flow(Context context)
	{
		super(context, "flow.db", null, 1);
	}

	public Flow(Context context, long sessionBytes, long monthBytes, int monthNumber)
	{
		this(context);
		this.sessionBytes = sessionBytes;
		this.monthBytes = monthBytes;
		this.monthNumber = monthNumber;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE flow (total INTEGER, month INTEGER, month_number INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	public List<FlowInfo> GetFlow()
	{
		List<FlowInfo> list = new ArrayList<FlowInfo>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT total, month FROM flow", null);
		while (cursor.moveToNext())
		{
			FlowInfo info = new FlowInfo();
			info.setTotal(cursor.getLong(0));
			info.setMonth(cursor.getLong(1));
			list.add(info);
		}
		cursor.close();
		db.close();
		return list;
	}

	/**
	 * flag 0 inserts the row. Otherwise the session is added to the total and monthBytes stored,
	 * except that a new month number starts the month's count again at the session's bytes.
	 */
	public void updateTotal(int flag)
	{
		SQLiteDatabase db = getWritableDatabase();
		if (flag == 0)
		{
			ContentValues values = new ContentValues();
			values.put("total", sessionBytes);
			values.put("month", monthBytes);
			values.put("month_number", monthNumber);
			db.insert("flow", null, values);
		} else
		{
			db.execSQL("UPDATE flow SET total = total + ?,"
					+ " month = CASE WHEN month_number = ? THEN ? ELSE ? END, month_number = ?",
					new Object[] { sessionBytes, monthNumber, monthBytes, sessionBytes, monthNumber });
		}
		db.close();
	}
}
