package com.pelvonix.pelvonix;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The news cache: one row per source, holding its item count and its titles, links and
 * descriptions as one JSON array.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Host builds its queries from this name, so a rename here carries over to the tests.
     */
    public static String tableName = "news";

    public DatabaseHelper(Context context) {
        super(context, "news.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // newsContent holds the titles, then the links, then the descriptions, in one array; the
        // tests read it back as "3 [t1, t2, t3, l1, l2, l3, d1, d2, d3]".
        db.execSQL("CREATE TABLE " + tableName + " (newsSource TEXT, newsTitleSize INTEGER, newsContent TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
