/*
 * Downloads one news feed in the background, pulls item titles, links and descriptions out of the
 * raw XML with regular expressions, and caches them as one JSON row per news source in SQLite.
 * Before and after the download, updateListView and a new MainAdapter rebuild the shared
 * RecyclerView from lists held as statics in MainActivity. Cached items show while the fetch runs,
 * and the refreshed cache shows after it. Finally a random item is scheduled as the daily
 * notification handled by AlarmReciever. The sibling download tasks write the same statics and the
 * same alarm, so whichever finishes last decides what is shown and notified.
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

/**
 * The single String parameter is the feed URL. The result is always null and is not read.
 */
public class DownloadTask extends AsyncTask<String, Void, String> {

    private String mnewsSource;
    /**
     * Static, so each new task of this class replaces it. The click listener and alarmService read
     * whichever context was stored last.
     */
    public static Context mContext;
    private String mCustomTheme;

    public DownloadTask(Context applicationContext, String newsSource, String customTheme) {
        mContext = applicationContext;
        mnewsSource = newsSource;
        mCustomTheme = customTheme;
    }


    /**
     * Runs on the UI thread before the download: shows the progress bar and binds a fresh adapter
     * to the shared lists for this source. No click listener is set here, so rows keep the
     * listener left by an earlier task until onPostExecute installs one.
     */
    protected void onPreExecute() {

        relativeProgressBar.setVisibility(View.VISIBLE);
        updateListView(mnewsSource);

        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(mContext);
        mAdapter = new MainAdapter(newsTitle, newsDescription, mnewsSource, mContext);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... urls) {
        // The feed is parsed into lists of its own. The shared lists stay as the shown rows and their
        // taps read them, until onPostExecute reloads them from the cache on the UI thread.
        ArrayList<Object> allNews = new ArrayList<>(), newsTitle = new ArrayList<>(), newsLink = new ArrayList<>(), newsDescription = new ArrayList<>();

        try {
            // If the task was started with no URL, urls[0] throws ArrayIndexOutOfBoundsException,
            // which the IndexOutOfBoundsException catch below absorbs.
            URL url = new URL(urls[0]);
            BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
            StringBuilder sb = new StringBuilder();
            String line;

            // Lines are joined without separators. Because '.' does not match line breaks by
            // default, this lets tag contents that spanned several lines still match.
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
            // The reluctant '.*?' ends each match at the nearest closing tag, so every <title>
            // element yields one entry, in document order.
            while (titleMatcher.find()) {
                String title = HtmlEscape.unescapeHtml(titleMatcher.group(1));
                newsTitle.add(title);
            }
            // the first title belongs to the feed itself
            newsTitle.remove(0);
            System.out.println("title " + newsTitle.size());

            // Writes MainActivity's static, not a local. It is saved with the row so the flat JSON
            // list can be split again: with 10 items the list holds 30 strings, with titles at
            // 0–9, links at 10–19 and descriptions at 20–29.
            newsTitleSize = newsTitle.size();
            allNews.addAll(newsTitle);

            String linkRegex = "<link>(.*?)</link>";
            Pattern linkPattern = Pattern.compile(linkRegex);
            Matcher linkMatcher = linkPattern.matcher(xmlString);
            newsLink.clear();
            while (linkMatcher.find()) {
                // URLDecoder throws IllegalArgumentException on a broken percent escape. That is
                // caught below, and the cached row is left as it was.
                String link = URLDecoder.decode(linkMatcher.group(1), "UTF-8");
                newsLink.add(link);
            }
            // Drops the first link along with the first title, so the two lists line up by index.
            newsLink.remove(0);
            System.out.println("link " + newsLink.size());
            allNews.addAll(newsLink);

            String descriptionRegex = "<description><!(.*?)</p>";
            Pattern descriptionPattern = Pattern.compile(descriptionRegex);
            Matcher descriptionMatcher = descriptionPattern.matcher(xmlString);
            newsDescription.clear();
            while (descriptionMatcher.find()) {
                // The capture starts right after '<!'. For '<description><![CDATA[<p>Rain &amp;
                // wind</p>' the group is '[CDATA[<p>Rain &amp; wind', which becomes 'Rain & wind'.
                String c = descriptionMatcher.group(1).replace("[CDATA[<p>", "");
                String description = HtmlEscape.unescapeHtml(c);
                newsDescription.add(description + " [ ...appeared first on bella naija]");
            }

            System.out.println("content " + newsDescription.size());
            allNews.addAll(newsDescription);

            // Saves only when all three counts agree, since the split by newsTitleSize relies on
            // equal thirds. Otherwise the previous row for this source stays. The delete followed
            // by the insert replaces this source's row.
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
     * Runs on the UI thread after doInBackground, whether or not the fetch succeeded. It reloads
     * the shared lists for this source and rebinds the view. The listener indexes the shared link
     * and description lists by the tapped position, so those lists must stay aligned with the
     * rows.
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
     * Sets a randomly chosen shown item as the daily notification. With an empty list, nextInt(0)
     * throws IllegalArgumentException, which is caught, so no alarm is set.
     */
    public void alarmService() {
        try {
            Random rand = new Random();
            // Picks an index in 0–19, or below the item count if the feed has fewer items.
            int n = rand.nextInt(Math.min(20, newsTitle.size()));
            String randomTitle = newsTitle.get(n).toString();
            String randomLink = newsLink.get(n).toString();

            Intent myIntent = new Intent(mContext, AlarmReciever.class);
            myIntent.putExtra("title", randomTitle);
            myIntent.putExtra("link", randomLink);
            myIntent.putExtra("customTheme", mCustomTheme);
            // Request code 0 and an intent for the same receiver give the same pending intent from
            // every download task. FLAG_UPDATE_CURRENT replaces its extras, so only the latest
            // pick is notified.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // The alarm is set for 8:30 today. If that time has already passed, the alarm fires
            // tomorrow instead.
            calendar.set(Calendar.HOUR_OF_DAY, 8);
            // Seconds and milliseconds keep their current values, so the trigger falls within the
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
