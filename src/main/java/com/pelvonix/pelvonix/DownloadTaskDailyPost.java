/*
 * Fetches a news feed in the background, where two leading titles and links are not items, and
 * extracts titles, links and descriptions with regular expressions. It caches them for this source
 * as one JSON row in SQLite. onPreExecute shows cached rows and sets the tap handler,
 * doInBackground writes the cache only when the three lists agree in size, and onPostExecute
 * reloads the shared list from the cache and schedules a daily notification of a random item. The
 * UI state and the cache helper are MainActivity statics shared with the other download tasks.
 */
package com.pelvonix.pelvonix;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.google.gson.Gson;
import org.unbescape.html.HtmlEscape;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.pelvonix.pelvonix.MainActivity.allNews;
import static com.pelvonix.pelvonix.MainActivity.helper;
import static com.pelvonix.pelvonix.MainActivity.mAdapter;
import static com.pelvonix.pelvonix.MainActivity.mLayoutManager;
import static com.pelvonix.pelvonix.MainActivity.mRecyclerView;
import static com.pelvonix.pelvonix.MainActivity.newsDescription;
import static com.pelvonix.pelvonix.MainActivity.newsLink;
import static com.pelvonix.pelvonix.MainActivity.newsTitle;
import static com.pelvonix.pelvonix.MainActivity.newsTitleSize;
import static com.pelvonix.pelvonix.MainActivity.relativeProgressBar;
import static com.pelvonix.pelvonix.MainActivity.updateListView;

public class DownloadTaskDailyPost extends AsyncTask<String, Void, String> {

    /**
     * Identifies this feed's row in the cache table and is handed to MainAdapter and
     * updateListView.
     */
    private String mnewsSource;
    /**
     * Static: every new instance overwrites it, and the listener and alarmService read the latest
     * stored context.
     */
    public static Context mContext;
    private String mCustomTheme;

    public DownloadTaskDailyPost(Context applicationContext, String newsSource, String customTheme) {
        mContext = applicationContext;
        mnewsSource = newsSource;
        mCustomTheme = customTheme;
    }

    /**
     * Shows cached rows and sets the tap handler before the fetch, so stored stories can be opened
     * while the download runs.
     */
    protected void onPreExecute() {

        relativeProgressBar.setVisibility(View.VISIBLE);
        updateListView(mnewsSource);

        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(mContext);
        mAdapter = new MainAdapter(newsTitle, newsDescription, mnewsSource, mContext);
        mRecyclerView.setLayoutManager(mLayoutManager);
        MainAdapter.setOnEntryClickListener(new MainAdapter.OnEntryClickListener() {
            @Override
            public void onEntryClick(View view, int position) {
                Intent intent = new Intent(mContext, NewsActivity.class);
                intent.putExtra("link", (String) newsLink.get(position));
                intent.putExtra("description", (String) newsDescription.get(position));
                intent.putExtra("customTheme", mCustomTheme);
                mContext.startActivity(intent);
            }
        });
        mRecyclerView.setAdapter(mAdapter);
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... urls) {
        // The feed is parsed into lists of its own. The shared lists stay as the shown rows and their
        // taps read them, until onPostExecute reloads them from the cache on the UI thread.
        ArrayList<Object> allNews = new ArrayList<>(), newsTitle = new ArrayList<>(), newsLink = new ArrayList<>(), newsDescription = new ArrayList<>();

        try {
            // With no URL argument, urls[0] throws ArrayIndexOutOfBoundsException, which is
            // handled by the IndexOutOfBoundsException catch below.
            URL url = new URL(urls[0]);
            BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
            StringBuilder sb = new StringBuilder();
            String line;

            // Appends lines with no separators. Because '.' does not match line breaks by default,
            // tag content that spanned lines can still be matched.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            reader.close();

            String xmlString = sb.toString();

            String titleRegex = "<title>(.*?)</title>";
            Pattern titlePattern = Pattern.compile(titleRegex);
            Matcher titleMatcher = titlePattern.matcher(xmlString);

            allNews.clear();
            newsTitle.clear();
            // The reluctant group ends at the first '</title>' after each opening tag, giving one
            // title per element in order.
            while (titleMatcher.find()) {
                String title = HtmlEscape.unescapeHtml(titleMatcher.group(1));
                newsTitle.add(title);
            }
            // the first two titles are not news items
            newsTitle.remove(0);
            newsTitle.remove(0);

            System.out.println("title " + newsTitle.size());
            // Stores into MainActivity's static. If the feed yields 12 title matches, 10 items
            // remain, and the saved list holds 30 strings split at 10 and 20.
            newsTitleSize = newsTitle.size();
            allNews.addAll(newsTitle);

            String linkRegex = "<link>(.*?)</link>";
            Pattern linkPattern = Pattern.compile(linkRegex);
            Matcher linkMatcher = linkPattern.matcher(xmlString);

            newsLink.clear();
            while (linkMatcher.find()) {
                // A bad percent escape makes URLDecoder throw IllegalArgumentException, caught
                // below before the database is touched.
                String link = URLDecoder.decode(linkMatcher.group(1), "UTF-8");
                newsLink.add(link);
            }
            // Removes the same two leading links, so link i still belongs to title i.
            newsLink.remove(0);
            newsLink.remove(0);
            System.out.println("link " + newsLink.size());
            allNews.addAll(newsLink);

            // Captures CDATA text up to the first "</p>". Unescaping comes before stripping "<p>",
            // so an escaped "&lt;p&gt;" is also removed.
            String descriptionRegex = "<description><!\\[CDATA\\[(.*?)</p>";
            Pattern descriptionPattern = Pattern.compile(descriptionRegex);
            Matcher descriptionMatcher = descriptionPattern.matcher(xmlString);

            newsDescription.clear();
            while (descriptionMatcher.find()) {
                String c = HtmlEscape.unescapeHtml(descriptionMatcher.group(1));
                String description = c.replace("<p>", "");
                // The suffix is added to every description, so each stored description ends with
                // it.
                newsDescription.add(description + " [ ...appeared first on daily post]");
            }

            System.out.println("content " + newsDescription.size());
            allNews.addAll(newsDescription);

            // Saves only if all three lists have the same size, which the split by newsTitleSize
            // needs. Otherwise this source's previous row is kept, and the delete plus insert
            // replaces it only on success.
            if (newsTitle.size() == newsLink.size() && newsLink.size() == newsDescription.size()) {
                Gson gson = new Gson();
                String jsonList = gson.toJson(allNews);
                SQLiteDatabase db = helper.getWritableDatabase();
                db.delete(DatabaseHelper.tableName, "newsSource = ?", new String[]{String.valueOf(mnewsSource)});
                ContentValues values = new ContentValues();
                values.put("newsSource", mnewsSource);
                values.put("newsTitleSize", newsTitleSize);
                values.put("newsContent", jsonList);
                db.insert(DatabaseHelper.tableName, null, values);
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException | IndexOutOfBoundsException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs on the UI thread after doInBackground, even after a failed fetch, and reloads the list
     * for this source from the cache. Taps index newsLink and newsDescription by row position.
     */
    protected void onPostExecute(String result) {

        try {
            updateListView(mnewsSource);

            mRecyclerView.setHasFixedSize(true);
            mLayoutManager = new LinearLayoutManager(mContext);
            mAdapter = new MainAdapter(newsTitle, newsDescription, mnewsSource, mContext);
            mRecyclerView.setLayoutManager(mLayoutManager);
            MainAdapter.setOnEntryClickListener(new MainAdapter.OnEntryClickListener() {
                @Override
                public void onEntryClick(View view, int position) {
                    Intent intent = new Intent(mContext, NewsActivity.class);
                    intent.putExtra("link", (String) newsLink.get(position));
                    intent.putExtra("description", (String) newsDescription.get(position));
                    intent.putExtra("customTheme", mCustomTheme);
                    mContext.startActivity(intent);
                }
            });
            mRecyclerView.setAdapter(mAdapter);

            relativeProgressBar.setVisibility(View.GONE);
            alarmService();

        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onPostExecute(result);
    }

    /**
     * Picks a random item among the first 30 shown and schedules it as the daily notification. An
     * empty list makes nextInt(0) throw IllegalArgumentException, which is caught, so no alarm is
     * set.
     */
    public void alarmService() {
        try {
            Random rand = new Random();
            // Picks an index in 0–29, or below the item count if the feed has fewer items.
            int n = rand.nextInt(Math.min(30, newsTitle.size()));
            String randomTitle = newsTitle.get(n).toString();
            String randomLink = newsLink.get(n).toString();

            Intent myIntent = new Intent(mContext, AlarmReciever.class);
            myIntent.putExtra("title", randomTitle);
            myIntent.putExtra("link", randomLink);
            myIntent.putExtra("customTheme", mCustomTheme);
            // With request code 0 and the same receiver, this is the pending intent every download
            // task uses. FLAG_UPDATE_CURRENT overwrites its extras with this pick.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // Today at 8:30, or tomorrow if that time is already past, then repeats about daily.
            calendar.set(Calendar.HOUR_OF_DAY, 8);
            // Seconds and milliseconds keep the current values, so the trigger falls within the
            // minute after 8:30.
            calendar.set(Calendar.MINUTE, 30);
            if (calendar.getTimeInMillis() < System.currentTimeMillis()) calendar.add(Calendar.DAY_OF_MONTH, 1);

            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
