/*
 * Fetches a news feed in the background, pulls item titles, links and short descriptions out of
 * the raw XML with regular expressions, and caches them for this source as one JSON row in SQLite.
 * onPreExecute shows the cached rows and wires row taps to NewsActivity. doInBackground replaces
 * the cache only when the three lists match in length. onPostExecute reloads the view from the
 * cache and schedules the next daily notification. The views, lists, adapter and helper are
 * statics in MainActivity, shared with the other download tasks.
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

public class DownloadTaskChannels extends AsyncTask<String, Void, String> {

    /**
     * Row key in the cache table, and the source passed to MainAdapter and updateListView.
     */
    private String mnewsSource;
    /**
     * Static, so constructing another task of this class replaces it. The click listener and
     * alarmService use the latest value.
     */
    public static Context mContext;
    private String mCustomTheme;

    public DownloadTaskChannels(Context applicationContext, String newsSource, String customTheme) {
        mContext = applicationContext;
        mnewsSource = newsSource;
        mCustomTheme = customTheme;
    }

    /**
     * Unlike DownloadTask, this installs the click listener before the fetch, so cached rows
     * already open their story while the download runs.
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
            // Calling execute with no URL makes urls[0] throw ArrayIndexOutOfBoundsException,
            // which is caught below as an IndexOutOfBoundsException.
            URL url = new URL(urls[0]);
            BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
            StringBuilder sb = new StringBuilder();
            String line;

            // Lines are concatenated without breaks. '.' in the patterns below does not match line
            // terminators, so joining lets a tag's content split over lines still match.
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
            // Each reluctant match stops at the nearest '</title>', so the titles come out one per
            // element, in feed order.
            while (titleMatcher.find()) {
                String title = HtmlEscape.unescapeHtml(titleMatcher.group(1));
                newsTitle.add(title);
            }
            // the first title belongs to the feed itself
            newsTitle.remove(0);

            System.out.println("title " + newsTitle.size());
            // Sets MainActivity's static, which is stored with the row. The JSON list is titles,
            // then links, then descriptions, so with 8 items titles sit at 0–7, links at 8–15 and
            // descriptions at 16–23.
            newsTitleSize = newsTitle.size();
            allNews.addAll(newsTitle);

            String linkRegex = "<link>(.*?)</link>";
            Pattern linkPattern = Pattern.compile(linkRegex);
            Matcher linkMatcher = linkPattern.matcher(xmlString);

            newsLink.clear();
            while (linkMatcher.find()) {
                // A malformed percent escape makes URLDecoder throw IllegalArgumentException,
                // which is caught below before anything is written to the database.
                String link = URLDecoder.decode(linkMatcher.group(1), "UTF-8");
                newsLink.add(link);
            }

            // Dropping the first link too keeps link i paired with title i.
            newsLink.remove(0);
            System.out.println("link " + newsLink.size());
            allNews.addAll(newsLink);

            // Captures the CDATA text up to the first '<' of any kind. For
            // '<description><![CDATA[Floods hit town]]></description>' the group is 'Floods hit
            // town]]>', and the replacements below strip the ']' and '>' left from the CDATA
            // close, giving 'Floods hit town'.
            String descriptionRegex = "<description><!\\[CDATA\\[(.*?)\\<";
            Pattern descriptionPattern = Pattern.compile(descriptionRegex);
            Matcher descriptionMatcher = descriptionPattern.matcher(xmlString);

            newsDescription.clear();
            while (descriptionMatcher.find()) {
                // The removals run before unescaping, so ']' or '>' written as an entity in the
                // text survives as a character.
                String c = descriptionMatcher.group(1).replace("<p>","").replace("]","").replace(">","");
                String description = HtmlEscape.unescapeHtml(c);
                newsDescription.add(description + " [ ...appeared first on channels]");
            }

            System.out.println("content " + newsDescription.size());
            allNews.addAll(newsDescription);

            // The row is written only when titles, links and descriptions have equal counts,
            // because readers split the JSON list into equal thirds using newsTitleSize. On a
            // mismatch the old cache is kept.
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
     * Runs on the UI thread after doInBackground returns, even if the fetch failed, in which case
     * the older cache is shown again. The new listener reads newsLink and newsDescription at the
     * tapped position.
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
     * Chooses one of the first 10 shown items for the next notification. An empty list makes
     * nextInt(0) throw IllegalArgumentException, so nothing is scheduled.
     */
    public void alarmService() {
        try {
            Random rand = new Random();
            // Picks an index in 0–9, or below the item count if the feed has fewer items.
            int n = rand.nextInt(Math.min(10, newsTitle.size()));
            String randomTitle = newsTitle.get(n).toString();
            String randomLink = newsLink.get(n).toString();

            Intent myIntent = new Intent(mContext, AlarmReciever.class);
            myIntent.putExtra("title", randomTitle);
            myIntent.putExtra("link", randomLink);
            myIntent.putExtra("customTheme", mCustomTheme);
            // Same receiver and request code 0 as the other download tasks, so they share one
            // pending intent. FLAG_UPDATE_CURRENT makes the last task's title, link and theme win.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // Today at 8:30, or tomorrow if that time has passed. The alarm then repeats
            // roughly daily.
            calendar.set(Calendar.HOUR_OF_DAY, 8);
            // Only hour and minute are replaced. Seconds and milliseconds stay as they are now, so
            // the trigger lands in the minute after 8:30.
            calendar.set(Calendar.MINUTE, 30);
            if (calendar.getTimeInMillis() < System.currentTimeMillis()) calendar.add(Calendar.DAY_OF_MONTH, 1);

            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
