/*
 * Downloads one RSS-style feed on a background thread and pulls titles, links and CDATA
 * descriptions out of it with regular expressions. It caches them as a single JSON row per source
 * in SQLite. onPreExecute shows the progress bar and binds the list to MainActivity's shared
 * lists. doInBackground parses into local lists and writes the cache. onPostExecute calls
 * MainActivity.updateListView again, rebinds the adapter and tap handler, hides the bar and calls
 * alarmService, which schedules a daily wake-up broadcast to AlarmReciever carrying one item's
 * title and link.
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

public class DownloadTaskThisDay extends AsyncTask<String, Void, String> {

    /**
     * Static, so each new task overwrites it; click handlers and alarmService read it when they
     * run, so they use the context of the most recently constructed task of this class.
     */
    public static Context mContext;
    private String mCustomTheme;
    private String mnewsSource;


    /**
     * Only stores its arguments: source is the cache row key and is passed to MainAdapter and
     * updateListView, and customTheme travels as an extra to NewsActivity and the alarm receiver.
     */
    public DownloadTaskThisDay(Context context, String source, String customTheme) {

        mContext = context;
        mnewsSource = source;
        mCustomTheme = customTheme;


    }

    @Override
    protected void onPreExecute() {

        // Runs on the UI thread before doInBackground; the bar stays up until onPostExecute sets
        // it to GONE.
        relativeProgressBar.setVisibility(View.VISIBLE);


        MainActivity.updateListView(mnewsSource);


        //set click listeners
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(mContext);
        // The adapter is given MainActivity's shared title and description lists, so rows show
        // whatever they hold when it binds.
        mAdapter = new MainAdapter(newsTitle, newsDescription, mnewsSource, mContext);

        mRecyclerView.setLayoutManager(mLayoutManager);
        // Set through the MainAdapter class, not the instance; position indexes the shared link
        // and description lists at tap time, so those lists must line up with the rows shown.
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
            // readLine drops line ends, so lines are joined without separators; that lets the
            // regexes below, whose dot does not match line breaks, still match elements that
            // spanned several lines, though no whitespace is left where a break was.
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
            // The lazy group stops at the first closing tag, so each title element gives one
            // match, in document order.
            Matcher matcher = pattern.matcher(xmlString);

            allNews.clear();
            newsTitle.clear();

            while (matcher.find()) {
                String value = HtmlEscape.unescapeHtml(matcher.group(1));
                newsTitle.add(value);
            }
            // The first title match is dropped, so items line up by index with links; an empty
            // feed makes remove(0) throw IndexOutOfBoundsException, which the last catch clause
            // handles.
            newsTitle.remove(0);

            System.out.println("title " + newsTitle.size());

            // Assigns MainActivity's static field, not a local, and the same count is stored in
            // the cache row below.
            newsTitleSize = newsTitle.size();
            allNews.addAll(newsTitle);

            //for news link
            pattern = Pattern.compile("<link>(.*?)</link>");
            matcher = pattern.matcher(xmlString);

            newsLink.clear();

            while (matcher.find()) {
                // Links are percent-decoded as UTF-8; a malformed escape such as a lone % makes
                // decode throw IllegalArgumentException, caught below, and nothing is cached.
                String value = URLDecoder.decode(matcher.group(1), "UTF-8");
                newsLink.add(value);
            }
            // Dropped to match the first title; with no link match this throws
            // IndexOutOfBoundsException.
            newsLink.remove(0);

            System.out.println("link " + newsLink.size());

            allNews.addAll(newsLink);

            //for news description
            pattern = Pattern.compile("<description><!\\[CDATA\\[(.*?)\\]\\]");
            // Captures CDATA text up to the first ]] after it; no leading match is dropped here,
            // so the size check below passes only when the feed has one CDATA description fewer
            // than it has titles.
            matcher = pattern.matcher(xmlString);

            newsDescription.clear();
            while (matcher.find()) {
                // After unescaping, every [ and paragraph tag is stripped; other tags stay in the
                // text.
                String value = HtmlEscape.unescapeHtml(matcher.group(1)).replace("[", "").replace("<p>", "").replace("</p>", "");
                newsDescription.add(value + " [ ...appeared first on this day]");
            }
            System.out.println("content " + newsDescription.size());

            allNews.addAll(newsDescription);

            //store the feed in the db for later retrieval when all lists have the same size
            if (newsTitle.size() == newsLink.size() && newsLink.size() == newsDescription.size()) {

                Gson gson = new Gson();
                // allNews is flat: titles, then links, then descriptions, so with n =
                // newsTitleSize item k's link sits at k + n and its description at k + 2n; for n =
                // 10, item 3 has its link at 13 and its description at 23.
                String fullList = gson.toJson(allNews);

                SQLiteDatabase db = helper.getWritableDatabase();

                // Define 'where' part of query.
                String selection = "newsSource = ?";
                // Specify arguments in placeholder order.
                String[] selectionArgs = {String.valueOf(mnewsSource)};

                // Issue SQL statement.
                db.delete(DatabaseHelper.tableName, selection, selectionArgs);

                // Together with the delete above, this source ends up with one row holding the
                // latest feed.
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

        // The result is always null; onPostExecute passes it only to super.
        return null;
    }


    @Override
    protected void onPostExecute(String file_url) {

        try {

            // Runs on the UI thread after doInBackground whether or not the download or cache
            // write succeeded, so a failed download still lists whatever updateListView loads.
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

            // Reached only if every step above succeeded; the catch lets super.onPostExecute run
            // either way.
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
            // Picks among the first 10 items, or all of a shorter list.
            final int i = r.nextInt(Math.min(10, newsTitle.size()));

            // With an empty list the nextInt bound above is 0, which throws
            // IllegalArgumentException; the catch then leaves no alarm set.
            String title = newsTitle.get(i).toString();
            String link = newsLink.get(i).toString();

            Intent intent = new Intent(mContext, AlarmReciever.class);
            intent.putExtra("title", title);
            intent.putExtra("link", link);
            intent.putExtra("customTheme", mCustomTheme);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent and
            // replaces its extras, so only the latest picked item is delivered;
            // DownloadTaskVanguard targets the same receiver with the same code.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            Calendar calendar = Calendar.getInstance();
            // Seconds and milliseconds keep their current values, so the target is 8:30 plus the
            // current seconds.
            calendar.setTimeInMillis(System.currentTimeMillis());
            // If 8:30 is already past today, the alarm is set for 8:30 tomorrow.
            calendar.set(Calendar.HOUR_OF_DAY, 8);
            calendar.set(Calendar.MINUTE, 30);
            if (calendar.getTimeInMillis() < System.currentTimeMillis()) calendar.add(Calendar.DAY_OF_MONTH, 1);
            // AlarmManager cancels an earlier alarm for the same PendingIntent when a new one is
            // set, so the repeating alarm below replaces this one-shot; its daily repeats are
            // inexact and may be shifted by the system.
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
