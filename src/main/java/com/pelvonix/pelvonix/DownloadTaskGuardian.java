/*
 * Downloads an RSS feed in the background, pulls item titles and links out of it with regular
 * expressions, and caches them as one JSON row for the news source in SQLite. onPreExecute shows
 * the progress bar and builds the list from whatever MainActivity.updateListView loads for this
 * source. onPostExecute repeats that build after the cache write, hides the bar and schedules a
 * daily alarm for a random recent item. UI state lives in static fields of MainActivity and
 * MainAdapter, which each instance reads and replaces. Descriptions here are the item titles
 * again, with a fixed suffix.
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

public class DownloadTaskGuardian extends AsyncTask<String, Void, String> {

    /**
     * Static, so constructing any instance replaces the context that every instance uses. That
     * includes click listeners already registered, since they read this field when tapped.
     */
    public static Context mContext;

    /**
     * mnewsSource keys the cached row. It goes to updateListView and the adapter, and the delete
     * and insert use it, so each write first removes the source's earlier rows.
     */
    private String mCustomTheme, mnewsSource;

    public DownloadTaskGuardian(Context context, String newsSource, String customTheme) {
        mContext = context;
        mnewsSource = newsSource;
        mCustomTheme = customTheme;
    }


    @Override
    protected void onPreExecute() {
        //loading indicator
        MainActivity.relativeProgressBar.setVisibility(View.VISIBLE);
        //settle news from memory
        MainActivity.updateListView(mnewsSource);
        //setting up recycler card view - mainAdapter
        MainActivity.mRecyclerView.setHasFixedSize(true);
        MainActivity.mLayoutManager = new LinearLayoutManager(mContext);
        MainActivity.mAdapter = new MainAdapter(MainActivity.newsTitle, MainActivity.newsDescription, mnewsSource, mContext);
        MainActivity.mRecyclerView.setLayoutManager(MainActivity.mLayoutManager);
        MainAdapter.setOnEntryClickListener(new MainAdapter.OnEntryClickListener() {
            @Override
            public void onEntryClick(View view, int position) {
                Intent intent = new Intent(mContext, NewsActivity.class);
                // position indexes MainActivity.newsLink and newsDescription as they stand at tap
                // time, so those lists must stay parallel to the rows built from newsTitle and
                // newsDescription.
                intent.putExtra("link", (String) MainActivity.newsLink.get(position));
                intent.putExtra("description", (String) MainActivity.newsDescription.get(position));
                intent.putExtra("customTheme", mCustomTheme);
                mContext.startActivity(intent);
            }
        });

        MainActivity.mRecyclerView.setAdapter(MainActivity.mAdapter);

        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        // The feed is parsed into lists of its own. The shared lists stay as the shown rows and their
        // taps read them, until onPostExecute reloads them from the cache on the UI thread.
        ArrayList<Object> allNews = new ArrayList<>(), newsTitle = new ArrayList<>(), newsLink = new ArrayList<>(), newsDescription = new ArrayList<>();

        URL rss_url;
        try {
            // params[0] is the feed URL. With no argument this throws
            // ArrayIndexOutOfBoundsException, which the last catch handles.
            rss_url = new URL(params[0]);
            BufferedReader in = new BufferedReader(new InputStreamReader(rss_url.openStream()));

            String response = "", tempResponse = "";

            // readLine drops line endings and the lines are joined with nothing between them, so
            // the feed becomes one line. The patterns below can then match elements that spanned
            // lines, and text broken across lines is joined without a space.
            while ((tempResponse = in.readLine()) != null) {

                response = response + tempResponse;

            }
            in.close();

            String title = "";

            // The reluctant group stops at the first closing tag, so each match is one element's
            // text.
            Pattern titlePattern = Pattern.compile("<title>(.*?)</title>");
            Matcher matchPattern = titlePattern.matcher(response);

            allNews.clear();
            newsTitle.clear();

            while (matchPattern.find()) {

                title = HtmlEscape.unescapeHtml(matchPattern.group(1));

                newsTitle.add(title);
            }
            // The first title belongs to the channel, not an item. If there are no matches,
            // remove(0) throws IndexOutOfBoundsException, which the catch below takes.
            newsTitle.remove(0);
            System.out.println("title "+newsTitle.size());

            // A shared static written here on the background thread before the size check, so it
            // holds the new title count even when the cache is left unchanged.
            MainActivity.newsTitleSize = newsTitle.size();
            // allNews takes titles, then links, then descriptions. When the sizes agree, the JSON
            // array is three blocks of newsTitleSize entries each.
            allNews.addAll(newsTitle);

            Pattern linkPattern = Pattern.compile("<link>(.*?)</link>");
            matchPattern = linkPattern.matcher(response);
            newsLink.clear();
            while (matchPattern.find()) {

                // The decode throws IllegalArgumentException on a malformed percent sequence, and
                // the catch below takes it.
                String itemLink = URLDecoder.decode(matchPattern.group(1), "UTF-8");

                newsLink.add(itemLink);
            }
            // Links are trimmed by one entry like the titles, so link i lines up with title i when
            // the channel link comes first.
            newsLink.remove(0);
            System.out.println("link "+newsLink.size());
            allNews.addAll(newsLink);

            // This is the same pattern as the titles, with the same single removal, so there are
            // always as many descriptions as titles.
            Pattern descPattern = Pattern.compile("<title>(.*?)</title>");
            matchPattern = descPattern.matcher(response);
            newsDescription.clear();
            while (matchPattern.find()) {
                String itemDesc = HtmlEscape.unescapeHtml(matchPattern.group(1));
                newsDescription.add(itemDesc+" [ ...appeared first on the guardian]");
            }
            newsDescription.remove(0);
            System.out.println("content "+newsDescription.size());

            allNews.addAll(newsDescription);

            // Because descriptions match titles, this check comes down to titles versus links. One
            // channel title plus 20 item titles gives 20, and one channel link plus 20 item links
            // gives 20, so the row holds 60 strings. If an item lacks a link, the counts differ
            // and the old cached row is kept.
            if(newsTitle.size() == newsLink.size() && newsLink.size() == newsDescription.size())
            {
                Gson gson = new Gson();
                String jsonData = gson.toJson(allNews);

                SQLiteDatabase db = MainActivity.helper.getWritableDatabase();
                db.delete(DatabaseHelper.tableName, "newsSource = ?", new String[]{String.valueOf(mnewsSource)});
                ContentValues cv=new ContentValues(); //kind of hashmap
                cv.put("newsSource", mnewsSource);
                // Stored beside the JSON as the length of each block in the array.
                cv.put("newsTitleSize", MainActivity.newsTitleSize);
                cv.put("newsContent", jsonData);

                db.insert(DatabaseHelper.tableName, null, cv);
            }

        }catch (MalformedURLException e) {
            // MalformedURLException is an IOException, so it has to come before the multi-catch.
            // Each caught case only prints, and since the write is the last step, the cache is
            // left as it was.
            e.printStackTrace();
        } catch (IOException | IndexOutOfBoundsException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * The adapter is rebuilt because the lists were reloaded from the fresh cache.
     */
    @Override
    protected void onPostExecute(String result) {

        // Any exception in the rebuild or alarm setup is printed and skipped. If it comes before
        // the progress bar line, the bar stays visible.
        try {
            //settle news from memory if there's any in SQLite
            MainActivity.updateListView(mnewsSource);
            MainActivity.mRecyclerView.setHasFixedSize(true);
            MainActivity.mLayoutManager = new LinearLayoutManager(mContext);
            MainActivity.mAdapter = new MainAdapter(MainActivity.newsTitle, MainActivity.newsDescription, mnewsSource, mContext);
            MainActivity.mRecyclerView.setLayoutManager(MainActivity.mLayoutManager);
            MainAdapter.setOnEntryClickListener(new MainAdapter.OnEntryClickListener() {
                @Override
                public void onEntryClick(View view, int position) {
                    Intent intent = new Intent(mContext, NewsActivity.class);
                    intent.putExtra("link", (String) MainActivity.newsLink.get(position));
                    intent.putExtra("description", (String) MainActivity.newsDescription.get(position));
                    intent.putExtra("customTheme", mCustomTheme);
                    mContext.startActivity(intent);
                }
            });

            MainActivity.mRecyclerView.setAdapter(MainActivity.mAdapter);

            MainActivity.relativeProgressBar.setVisibility(View.GONE);
            // Runs after the reload, so the alarm draws from the current rows.
            alarmService();
        }catch (Exception e){ e.printStackTrace(); }

        super.onPostExecute(result);
    }


    /**
     * Picks one of the first ten rows at random and schedules a broadcast to AlarmReciever
     * carrying its title, link and theme, for 8:30 and then about once a day.
     */
    public void alarmService() {

        try {
            // With newsTitle empty, the nextInt call below gets 0 and throws
            // IllegalArgumentException. The catch takes it and no alarm is set.
            Random r = new Random();
            // Picks an index from 0 to 9, or below the item count with fewer than 10 items.
            int randomPosition = r.nextInt(Math.min(10, MainActivity.newsTitle.size()));

            String title = MainActivity.newsTitle.get(randomPosition).toString();
            String link  = MainActivity.newsLink.get(randomPosition).toString();


            Intent intentAlarm = new Intent(mContext, AlarmReciever.class);
            intentAlarm.putExtra("title",title);
            intentAlarm.putExtra("link",link);
            intentAlarm.putExtra("customTheme", mCustomTheme);

            // Extras don't count when matching pending intents, so request code 0 and this
            // receiver match the one from any earlier call, including those from the other
            // download tasks here. FLAG_UPDATE_CURRENT then overwrites its extras instead of
            // adding a second one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);

            //set alarm manager
            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // 8:30 today, or tomorrow if that time has already passed.
            calendar.set(Calendar.HOUR_OF_DAY, 8);
            calendar.set(Calendar.MINUTE, 30);
            // Seconds and milliseconds keep their current values. At 09:15:42 the target 08:30:42
            // today has passed, so it moves to 08:30:42 tomorrow; at 07:00 it stays today.
            if (calendar.getTimeInMillis() < System.currentTimeMillis()) calendar.add(Calendar.DAY_OF_MONTH, 1);

            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            // Both calls use the same PendingIntent, so AlarmManager cancels the one-shot alarm
            // just set and keeps this repeating one. Because it is inexact, the system may shift
            // each delivery.
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
