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

@SuppressWarnings("ALL")
public class DownloadTaskPremiumTimes extends AsyncTask<String, Void, String> {

    public static Context mContext;
    private String mnewsSource;
    private String mCustomTheme;

    /**
     * The context is stored in a static field, so every new task replaces the context that all
     * earlier instances of this class use.
     */
    public DownloadTaskPremiumTimes(Context mContext, String mnewsSource, String mCustomTheme) {
        this.mContext = mContext;
        this.mnewsSource = mnewsSource;
        this.mCustomTheme = mCustomTheme;

    }

    @Override
    protected void onPreExecute() {

        // This runs on the UI thread before the download starts. It shows the rows already stored
        // for this source, so the list is not empty while the feed loads.
        MainActivity.relativeProgressBar.setVisibility(View.VISIBLE);
        MainActivity.updateListView(mnewsSource);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        MainActivity.mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        MainActivity.mLayoutManager = new LinearLayoutManager(mContext);

        // specify an adapter
        MainActivity.mAdapter = new MainAdapter(MainActivity.newsTitle, MainActivity.newsDescription, mnewsSource, mContext);
        MainActivity.mRecyclerView.setLayoutManager(MainActivity.mLayoutManager);
        MainAdapter.setOnEntryClickListener(new MainAdapter.OnEntryClickListener() {
            @Override
            public void onEntryClick(View view, int position) {

                // The position indexes newsLink and newsDescription directly. Those lists must
                // stay in the same order as newsTitle.
                Intent intent = new Intent(mContext, NewsActivity.class);
                intent.putExtra("link", (String) MainActivity.newsLink.get(position));
                intent.putExtra("description", (String) MainActivity.newsDescription.get(position));
                intent.putExtra("customTheme", mCustomTheme);
                mContext.startActivity(intent);

            }
        });

        MainActivity.mRecyclerView.setAdapter(MainActivity.mAdapter);

        super.onPreExecute();

    }

    // downloads and parses the feed off the UI thread
    @Override
    protected String doInBackground(String... params) {
        // The feed is parsed into lists of its own. The shared lists stay as the shown rows and their
        // taps read them, until onPostExecute reloads them from the cache on the UI thread.
        ArrayList<Object> allNews = new ArrayList<>(), newsTitle = new ArrayList<>(), newsLink = new ArrayList<>(), newsDescription = new ArrayList<>();

        try {

            //establish connection to rss link
            URL url = new URL(params[0]);
            // The stream is read with the platform default charset, and any IOException skips
            // storing entirely.
            BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));

            //read downloaded contents to a string
            StringBuilder responseOutput = new StringBuilder();
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                // readLine drops the line breaks, so a tag that spans several lines in the feed
                // becomes one line that the regexes below can match.
                responseOutput.append(inputLine);
            }
            in.close();
            String response = responseOutput.toString();

            // The lazy group stops at the first closing tag, so each title is matched separately
            // instead of running to the last title in the feed.
            String pattern = "<title>(.*?)</title>";

            // Create a Pattern object
            Pattern r = Pattern.compile(pattern);

            // Now create matcher object.
            Matcher m = r.matcher(response);

            //clear the array lists before starting
            allNews.clear();
            newsTitle.clear();

            //while there is content to be found
            while (m.find()) {
                String title = m.group(1);
                title = HtmlEscape.unescapeHtml(title);
                newsTitle.add(title);
            }

            //remove title 0 & 1 - not news
            newsTitle.remove(0);
            // The first two matches belong to the feed itself, not to items. With fewer than two
            // matches this throws IndexOutOfBoundsException, which the last catch handles.
            newsTitle.remove(0);

            System.out.println("title " + newsTitle.size());
            // Rows are stored as titles, then links, then descriptions in one list. For example,
            // 10 items give 30 entries with titles at 0..9, and this count lets the reader split
            // them again.
            MainActivity.newsTitleSize = newsTitle.size();

            //add all titles to allNews
            allNews.addAll(newsTitle);

            pattern = "<link>(.*?)</link>";

            // Create a Pattern object
            r = Pattern.compile(pattern);

            // Now create matcher object.
            m = r.matcher(response);

            //clear the array list before starting
            newsLink.clear();

            //while there is content to be found
            while (m.find()) {
                // Decoding turns '+' into a space and throws IllegalArgumentException on a
                // malformed '%' escape.
                String link = URLDecoder.decode(m.group(1), "UTF-8");
                newsLink.add(link);


            }

            //remove link 0 & 1 - not news
            newsLink.remove(0);
            newsLink.remove(0);

            System.out.println("link " + newsLink.size());

            //add all links to allNews
            allNews.addAll(newsLink);

            // Each description is cut at its first </p>, so only the first paragraph is kept.
            pattern = "<description><!\\[CDATA\\[(.*?)</p>";
            // Create a Pattern object
            r = Pattern.compile(pattern);

            // Now create matcher object.
            m = r.matcher(response);

            //clear the array list before starting
            newsDescription.clear();

            //while there is content to be found
            while (m.find()) {
                String description = m.group(1);
                description = HtmlEscape.unescapeHtml(description);
                description = description.replace("<p>", "");
                description = description + " [ ...appeared first on premium times]";
                newsDescription.add(description);


            }

            System.out.println("content " + newsDescription.size());

            //add all descriptions to allNews
            allNews.addAll(newsDescription);


            // The feed is saved only when all three lists line up one to one. Otherwise the
            // earlier stored row for this source is kept.
            if (newsTitle.size() == newsLink.size() && newsLink.size() == newsDescription.size()) {
                //store the news as json in sqlite

                Gson gson = new Gson();
                String json = gson.toJson(allNews);

                SQLiteDatabase db = MainActivity.helper.getWritableDatabase();

                //delete existing news first
                db.delete(DatabaseHelper.tableName, "newsSource"+" = ?", new String[]{String.valueOf(mnewsSource)});

                ContentValues values = new ContentValues();
                values.put("newsSource",mnewsSource);
                values.put("newsTitleSize", MainActivity.newsTitleSize);
                values.put("newsContent",json);
                db.insert(DatabaseHelper.tableName, null, values);

            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException | IndexOutOfBoundsException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        // The result is always null. The UI reads the data from the shared lists and the database
        // instead.
        return null;
    }

    @Override
    protected void onPostExecute(String result) {

        // This runs on the UI thread. Any failure while rebuilding the list is caught, so the
        // progress bar may stay visible.
        try {

            //update views from sqlite download
            MainActivity.updateListView(mnewsSource);
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            MainActivity.mRecyclerView.setHasFixedSize(true);

            // use a linear layout manager
            MainActivity.mLayoutManager = new LinearLayoutManager(mContext);

            // specify an adapter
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

            alarmService();

        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onPostExecute(result);

    }

    public void alarmService() {
        try {

            Random rand = new Random();

            // This picks an index from 0 to 9, or below the item count of a shorter feed.
            int  n = rand.nextInt(Math.min(10, MainActivity.newsTitle.size()));

            String title = MainActivity.newsTitle.get(n).toString();
            String link = MainActivity.newsLink.get(n).toString();

            Intent intent = new Intent(mContext, AlarmReciever.class);
            intent.putExtra("title",title);
            intent.putExtra("link",link);
            intent.putExtra("customTheme",mCustomTheme);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so each run
            // replaces the extras of the previous one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.set(Calendar.HOUR_OF_DAY, 8);
            // The seconds and milliseconds keep their current values. If 8:30 has already passed
            // today, the trigger time moves to tomorrow.
            calendar.set(Calendar.MINUTE, 30);
            if (calendar.getTimeInMillis() < System.currentTimeMillis()) calendar.add(Calendar.DAY_OF_MONTH, 1);

            //set a one-off alarm and an inexact daily repeating alarm
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            // Both calls use the same pending intent, so they target the same broadcast.
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
