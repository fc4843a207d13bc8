package com.pelvonix.pelvonix;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;

import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.NewsSites;

/** Plays Android's and the user's part for the start and the tests, under Robolectric. */
public class Host {
    /**
     * Holds the download tasks until finishTasks or runAll runs them. Each prepare replaces it.
     */
    static PausedExecutorService tasks;

    /** Points the news sites' stand-in at a folder of feeds and sends the download tasks to an executor that the host runs. */
    public static void prepare(String feedsDir) {
        NewsSites.install();
        System.setProperty("newsSites.dir", feedsDir);
        tasks = new PausedExecutorService();
        // AsyncTasks now wait in this executor instead of running, so each test decides when a
        // download happens.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // These lists are static and outlive an activity, so every test must start with them
        // empty.
        MainActivity.newsTitle.clear();
        MainActivity.newsLink.clear();
        MainActivity.newsDescription.clear();
        MainActivity.allNews.clear();
    }

    /** Writes a feed that the stand-in serves for a URL. */
    public static void serve(String url, String feed) throws IOException {
        File file = NewsSites.fileFor(new URL(url));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), feed.getBytes("UTF-8"));
    }

    /** Opens the app as a person does: create, start, resume, visible; then lets its first load finish. */
    public static MainActivity open() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        finishTasks();
        return activity;
    }

    public static void finishTasks() {
        // The downloads run first, then the main looper idles so that their results reach the
        // list.
        tasks.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a drawer item. */
    public static void tap(MainActivity activity, int itemId) {
        activity.navigationView.getMenu().performIdentifierAction(itemId, 0);
        finishTasks();
    }

    /** Lays the list out in full and returns its rows' views. */
    public static List<View> rowViews() {
        RecyclerView list = MainActivity.mRecyclerView;
        // RecyclerView only makes views for rows that fit. A height of 100000 pixels makes every
        // row a child.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 100000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** Each row as it reads: its title, then its description, or [image] where it shows an image. */
    public static List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (View row : rowViews()) {
            TextView description = row.findViewById(R.id.textViewDesc);
            rows.add(((TextView) row.findViewById(R.id.textViewTitle)).getText() + " | "
                    + (description.getVisibility() == View.VISIBLE ? description.getText() : "[image]"));
        }
        return rows;
    }

    /** The cached row of a source: its item count and its content decoded, or null. */
    public static String cached(String newsSource) {
        try (Cursor cursor = MainActivity.helper.getReadableDatabase().rawQuery(
                "SELECT newsTitleSize, newsContent FROM " + DatabaseHelper.tableName + " WHERE newsSource = ?", new String[]{newsSource})) {
            return cursor.moveToFirst() ? cursor.getInt(0) + " " + new Gson().fromJson(cursor.getString(1), List.class) : null;
        }
    }
}
