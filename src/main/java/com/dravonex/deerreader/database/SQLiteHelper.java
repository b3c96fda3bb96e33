package com.dravonex.deerreader.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dravonex.deerreader.utils.DebugUtils;

/**
 * Database helper is the key class in database module.
 * It does database-related operations on the instance level.
 *
 * Used a singleton design pattern that can specifically control the creation of the only instance.
 *
 * Tables: ITEMS, SUBLIST, STAR, FEEDBIN and TOPICS.
 *
 * SUBLIST stores the subscription information, while ITEMS stores all synced articles.
 */

public class SQLiteHelper extends SQLiteOpenHelper {

    //Invocation of this constructor needs a context object.
    private SQLiteHelper(Context context) {
        // The database file is named "items" at version 1. onUpgrade is empty, so raising this
        // number changes no schema on existing installs.
        super(context, "items", null, 1);

    }

    /**
     * This is read only once, when SingletonHolder first loads. Later getInstance calls overwrite
     * it, but the instance keeps its first context.
     */
    private static Context mContext;

    //Creates the tables when the database is first created.
    @Override
    public void onCreate(SQLiteDatabase db) {
        DebugUtils.d("Database","create database");
        // link is UNIQUE in ITEMS, so the same article link can be stored only once.
        db.execSQL("CREATE TABLE IF NOT EXISTS ITEMS (_id INTEGER PRIMARY KEY, feedname TEXT, contenttitle TXT, content BLOB,"+
                " time TXT, read TXT, star INT, itemid TXT, link TEXT UNIQUE, previewimage TXT, author TXT, abstract BLOB,"+
                " feedtitle TXT, comment TXT, feedaddress TXT, feedtag TXT, engagement TXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS SUBLIST (_id INTEGER PRIMARY KEY, feedid TXT, feedname TXT UNIQUE, cate TXT, sync TXT,feedtitle TXT, feedURL TXT, sort TXT)");
        // STAR is unique on itemid instead, so the REPLACE in copyToStarred overwrites an earlier
        // starred copy of the same item.
        db.execSQL("CREATE TABLE IF NOT EXISTS STAR (_id INTEGER PRIMARY KEY, feedname TEXT, contenttitle TXT, content BLOB,"+
                " time TXT, read TXT, star INT, itemid TXT UNIQUE, link TEXT, previewimage TXT, author TXT, abstract BLOB,"+
                " feedtitle TXT, comment TXT, feedaddress TXT, feedtag TXT, engagement TXT)");
        db.execSQL(CREATE_FEEDBIN_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * This is a static field, so it is set when the class loads, before onCreate can run.
     */
    private static String CREATE_FEEDBIN_TABLE = "CREATE TABLE IF NOT EXISTS FEEDBIN (_id INTEGER PRIMARY KEY, " +
            " feedid TXT, " +
            " feedname TXT, " +
            " taggingid TXT)";

    //Makes sure the STAR and TOPICS tables exist whenever a writable database is requested.
    @Override
    public SQLiteDatabase getWritableDatabase() {
        // TOPICS is created only here, not in onCreate, so it exists only after a writable
        // database has been requested.
        SQLiteDatabase db = super.getWritableDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS STAR (_id INTEGER PRIMARY KEY, feedname TEXT, contenttitle TXT, content BLOB,"+
                " time TXT, read TXT, star INT, itemid TXT UNIQUE, link TEXT, previewimage TXT, author TXT, abstract BLOB,"+
                " feedtitle TXT, comment TXT, feedaddress TXT, feedtag TXT, engagement TXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS TOPICS (_id INTEGER PRIMARY KEY, pattern TXT UNIQUE, frequency TXT, sort TXT, show TXT)");
        return db;
    }

    //Copy the article being starred to the STAR table.
    public void copyToStarred(final String id) {
        // This runs off the calling thread and returns before the copy finishes, so a caller
        // cannot read the starred row right after this call.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // There is no target column list, so the SELECT columns must match STAR's column
                // order by position. If no ITEMS row has this itemid, nothing is copied and the
                // update below changes zero rows.
                getWritableDatabase().execSQL("REPLACE INTO STAR SELECT _id,feedname,contenttitle,content,"+
                        "time,read,star,itemid,link,previewimage,author,abstract,feedtitle,comment,feedaddress,"
                        + " feedtag,engagement FROM ITEMS WHERE itemid=?", new Object[]{id});
                ContentValues cv = new ContentValues();
                // Marks the starred copy with feedaddress "sync" and read "false".
                cv.put("feedaddress","sync");cv.put("read","false");
                getWritableDatabase().update("STAR", cv, "itemid=?", new String[]{id});
            }
        }).start();
    }

    //SingletonHolder explained in Bill Pugh's approach - Create an inner helper class
    private static class SingletonHolder {
        /**
         * The holder class is initialised on first access, and the JVM runs that initialisation
         * once and thread-safely.
         */
        private final static SQLiteHelper INSTANCE = initSQLiteHelper();

        private static SQLiteHelper initSQLiteHelper() {
            return new SQLiteHelper(mContext);
        }

        public static SQLiteHelper getInstance() {
            return INSTANCE;
        }
    }

    //Stores the context used to create the single instance before returning it.
    public static SQLiteHelper getInstance(Context context) {
        // The context must be stored before the holder is first touched, because initSQLiteHelper
        // reads it.
        mContext = context;
        return SingletonHolder.getInstance();
    }
}
