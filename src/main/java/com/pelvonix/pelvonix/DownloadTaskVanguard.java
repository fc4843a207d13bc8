/*
 * Downloads one RSS-style feed in the background, extracts titles, links and the first text run of
 * each CDATA description with regular expressions, and caches them as a JSON row keyed by source.
 * Around the download, onPreExecute shows the progress bar and binds the list to MainActivity's
 * shared lists. onPostExecute calls updateListView again, rebinds the adapter and tap handler,
 * hides the bar and calls alarmService. alarmService picks one of the first twenty items and
 * schedules a daily broadcast to AlarmReciever with its title and link.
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

/*
 Background Async Task to download and parse a news feed
 */

public class DownloadTaskVanguard extends AsyncTask<String, Void, String> {

    /**
     * Shared by every task of this class; the latest constructor call wins, and click handlers and
     * alarmService use that value when they fire.
     */
    public static Context mContext;
    private String mCustomTheme;
    private String mnewsSource;

    /**
     * Stores its arguments only; source keys the cache row and the adapter, and customTheme is
     * forwarded as an intent extra.
     */
    public DownloadTaskVanguard(Context context, String source, String customTheme) {

        mContext = context;
        mnewsSource = source;
        mCustomTheme = customTheme;

    }

    @Override
    protected void onPreExecute() {

        // Shown on the UI thread before the download starts and hidden at the end of
        // onPostExecute.
        relativeProgressBar.setVisibility(View.VISIBLE);

        MainActivity.updateListView(mnewsSource);

        //set click listeners
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(mContext);
        // Binds MainActivity's shared title and description lists, not the ones doInBackground
        // fills.
        mAdapter = new MainAdapter(newsTitle, newsDescription, mnewsSource, mContext);

        mRecyclerView.setLayoutManager(mLayoutManager);
        // Registered through the MainAdapter class; taps index the shared link and description
        // lists at the moment of the tap.
        MainAdapter.setOnEntryClickListener(new MainAdapter.OnEntryClickListener() {
            @Override
            public void onEntryClick(View caller, int position) {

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
    protected String doInBackground(String... f_url) {
        // The feed is parsed into lists of its own. The shared lists stay as the shown rows and their
        // taps read them, until onPostExecute reloads them from the cache on the UI thread.
        ArrayList<Object> allNews = new ArrayList<>(), newsTitle = new ArrayList<>(), newsLink = new ArrayList<>(), newsDescription = new ArrayList<>();

        String xmlString;

        try {
            URL url = new URL(f_url[0]);
            // Joining lines without separators removes line breaks, so the regexes below, whose
            // dot stops at a break, can still match elements that spanned lines.
            BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            reader.close();

            xmlString = builder.toString();

            //for news title;
            Pattern pattern = Pattern.compile("<title>(.*?)</title>");
            // Each lazy match ends at the nearest closing tag, giving one string per title in
            // order.
            Matcher matcher = pattern.matcher(xmlString);

            allNews.clear();
            newsTitle.clear();
            while (matcher.find()) {
                String value = HtmlEscape.unescapeHtml(matcher.group(1));
                newsTitle.add(value);
            }
            // The first two title matches are removed to align items with links; fewer than two
            // matches throws IndexOutOfBoundsException, which the catch below takes.
            newsTitle.remove(0);
            // The second removal drops what was the second match; together the two leading titles
            // are discarded.
            newsTitle.remove(0);
            System.out.println("title " + newsTitle.size());

            // Writes MainActivity's static field, which is also saved in the cache row.
            newsTitleSize = newsTitle.size();
            allNews.addAll(newsTitle);

            //for news link
            pattern = Pattern.compile("<link>(.*?)</link>");
            matcher = pattern.matcher(xmlString);

            newsLink.clear();
            while (matcher.find()) {
                // A malformed percent escape makes decode throw IllegalArgumentException, caught
                // below, and the cache is left as it was.
                String value = URLDecoder.decode(matcher.group(1), "UTF-8");
                newsLink.add(value);
            }
            newsLink.remove(0);
            // Mirrors the two title removals; fewer than two link matches throws
            // IndexOutOfBoundsException.
            newsLink.remove(0);
            System.out.println("link " + newsLink.size());

            allNews.addAll(newsLink);

            //for news description
            pattern = Pattern.compile("<description><!\\[CDATA\\[((?:<p>)?.*?)<");
            // The group takes an optional leading <p> and then text up to the next <, so only the
            // first text run of each description is kept; for <p>Hello <b>x</b>, it captures
            // <p>Hello , which becomes Hello after the replace below.
            matcher = pattern.matcher(xmlString);

            // Holds the last processed description only as a loop temporary.
            String content = "";

            newsDescription.clear();
            while (matcher.find()) {
                String value = matcher.group(1);
                content = HtmlEscape.unescapeHtml(value.replace("<p>", ""));
                System.out.println("CONTENT " + content);
                newsDescription.add(content + " [ ...appeared first on vanguard]");
            }
            System.out.println("content " + newsDescription.size());

            allNews.addAll(newsDescription);

            //store the feed in the db for later retrieval when all lists have the same size
            if (newsTitle.size() == newsLink.size() && newsLink.size() == newsDescription.size()) {

                Gson gson = new Gson();
                // allNews lists titles, then links, then descriptions; with n = newsTitleSize,
                // item k's link is at k + n and its description at k + 2n, so for n = 10 item 4
                // uses indices 14 and 24.
                String fullList = gson.toJson(allNews);

                SQLiteDatabase db = helper.getWritableDatabase();

                // Define 'where' part of query.
                String selection = "newsSource = ?";
                // Specify arguments in placeholder order.
                String[] selectionArgs = {String.valueOf(mnewsSource)};

                // Issue SQL statement.
                db.delete(DatabaseHelper.tableName, selection, selectionArgs);

                // After the delete, the insert leaves one row for this source with the new
                // content.
                ContentValues values = new ContentValues();
                values.put("newsSource", mnewsSource);
                values.put("newsTitleSize", newsTitleSize);
                values.put("newsContent", fullList);

                db.insert(DatabaseHelper.tableName, null, values);
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException | IndexOutOfBoundsException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        // Always null; onPostExecute hands it only to super.
        return null;
    }


    @Override
    protected void onPostExecute(String file_url) {

        try {

            // Runs on the UI thread after doInBackground even when that step failed, so the list
            // is refreshed from whatever updateListView loads.
            MainActivity.updateListView(mnewsSource);

            //set click listeners
            mRecyclerView.setHasFixedSize(true);
            mLayoutManager = new LinearLayoutManager(mContext);
            mAdapter = new MainAdapter(newsTitle, newsDescription, mnewsSource, mContext);

            mRecyclerView.setLayoutManager(mLayoutManager);
            MainAdapter.setOnEntryClickListener(new MainAdapter.OnEntryClickListener() {
                @Override
                public void onEntryClick(View caller, int position) {

                    Intent intent = new Intent(mContext, NewsActivity.class);
                    intent.putExtra("link", (String) newsLink.get(position));
                    intent.putExtra("description", (String) newsDescription.get(position));
                    intent.putExtra("customTheme", mCustomTheme);
                    mContext.startActivity(intent);
                }
            });

            mRecyclerView.setAdapter(mAdapter);
            relativeProgressBar.setVisibility(View.GONE);

            // Skipped if anything above threw; the catch still lets super.onPostExecute run.
            alarmService();

        } catch (Exception e) {
            e.printStackTrace();

        }
        super.onPostExecute(file_url);
    }


    //schedule a daily notification for a random news item
    public void alarmService() {

        try {
            Random r = new Random();
            // Chooses among the first 20 items, or all of a shorter list.
            final int i = r.nextInt(Math.min(20, newsTitle.size()));

            // An empty list makes the nextInt bound 0, which throws IllegalArgumentException, and
            // the catch leaves no alarm scheduled.
            String title = newsTitle.get(i).toString();
            String link = newsLink.get(i).toString();

            Intent intent = new Intent(mContext, AlarmReciever.class);
            intent.putExtra("title", title);
            intent.putExtra("link", link);
            intent.putExtra("customTheme", mCustomTheme);
            // Same receiver and request code 0 as DownloadTaskThisDay, so FLAG_UPDATE_CURRENT
            // makes both share one PendingIntent whose extras come from whichever task ran last.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            Calendar calendar = Calendar.getInstance();
            // Seconds and milliseconds are kept, so the target is 8:30 plus the current seconds.
            calendar.setTimeInMillis(System.currentTimeMillis());
            // A time earlier than now moves to tomorrow.
            calendar.set(Calendar.HOUR_OF_DAY, 8);
            calendar.set(Calendar.MINUTE, 30);
            if (calendar.getTimeInMillis() < System.currentTimeMillis()) calendar.add(Calendar.DAY_OF_MONTH, 1);
            // Setting again with the same PendingIntent cancels this one-shot, so the inexact
            // daily repeat below is what stays scheduled.
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
