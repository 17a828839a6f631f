package com.solrafen.norranex.scanner;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.ArrayList;
import java.util.List;

/**
 * The history of scanned codes, kept in a small SQLite table, newest first. A code scanned again
 * replaces its older entry.
 */
public class HistoryManagerWrapper {

    private static final String DB_NAME = "barcode_scanner_history.db";
    private static final int DB_VERSION = 1;

    private static final String TABLE = "history";
    private static final String ID_COL = "id";
    private static final String TEXT_COL = "text";
    private static final String FORMAT_COL = "format";
    private static final String TIMESTAMP_COL = "timestamp";
    private static final String DETAILS_COL = "details";

    private static final String[] COLUMNS = {TEXT_COL, FORMAT_COL, TIMESTAMP_COL, DETAILS_COL};
    private static final String[] ID_COLUMN = {ID_COL};
    private static final String NEWEST_FIRST = TIMESTAMP_COL + " DESC, " + ID_COL + " DESC";

    private final Context context;

    public HistoryManagerWrapper(Context context) {
        this.context = context;
    }

    public boolean hasHistoryItems() {
        SQLiteDatabase db = new DBHelper(context).getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE, new String[]{"COUNT(1)"}, null, null, null, null, null);
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } finally {
            close(cursor, db);
        }
    }

    /**
     * @return the entries, newest first
     */
    public List<HistoryItemWrapper> buildHistoryItems() {
        List<HistoryItemWrapper> items = new ArrayList<>();
        SQLiteDatabase db = new DBHelper(context).getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE, COLUMNS, null, null, null, null, NEWEST_FIRST);
            while (cursor.moveToNext()) {
                String text = cursor.getString(0);
                BarcodeFormat format = BarcodeFormat.valueOf(cursor.getString(1));
                long timestamp = cursor.getLong(2);
                String details = cursor.getString(3);
                Result result = new Result(text, null, null, format, timestamp);
                items.add(new HistoryItemWrapper(result, details));
            }
        } finally {
            close(cursor, db);
        }
        return items;
    }

    /**
     * Keeps a scanned code; an older entry of the same text goes.
     */
    public void addHistoryItem(Result result) {
        ContentValues values = new ContentValues();
        values.put(TEXT_COL, result.getText());
        values.put(FORMAT_COL, result.getBarcodeFormat().toString());
        values.put(TIMESTAMP_COL, result.getTimestamp());

        SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
        try {
            db.delete(TABLE, TEXT_COL + "=?", new String[]{result.getText()});
            db.insert(TABLE, TEXT_COL, values);
        } finally {
            close(null, db);
        }
    }

    /**
     * Sets the details of the newest entry of the code with the text itemID.
     */
    public void addHistoryItemDetails(String itemID, String itemDetails) {
        SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE, ID_COLUMN, TEXT_COL + "=?", new String[]{itemID}, null, null,
                    NEWEST_FIRST, "1");
            if (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                values.put(DETAILS_COL, itemDetails);
                db.update(TABLE, values, ID_COL + "=?", new String[]{cursor.getString(0)});
            }
        } finally {
            close(cursor, db);
        }
    }

    /**
     * Removes the entry at the position of the list {@link #buildHistoryItems()} gives.
     */
    public void deleteHistoryItem(int number) {
        SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE, ID_COLUMN, null, null, null, null, NEWEST_FIRST);
            if (cursor.moveToPosition(number)) {
                db.delete(TABLE, ID_COL + "=?", new String[]{cursor.getString(0)});
            }
        } finally {
            close(cursor, db);
        }
    }

    private static void close(Cursor cursor, SQLiteDatabase db) {
        if (cursor != null) {
            cursor.close();
        }
        if (db != null) {
            db.close();
        }
    }

    private static class DBHelper extends SQLiteOpenHelper {

        DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " ("
                    + ID_COL + " INTEGER PRIMARY KEY, "
                    + TEXT_COL + " TEXT, "
                    + FORMAT_COL + " TEXT, "
                    + TIMESTAMP_COL + " INTEGER, "
                    + DETAILS_COL + " TEXT);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            onCreate(db);
        }
    }
}
