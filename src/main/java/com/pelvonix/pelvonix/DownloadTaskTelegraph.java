package com.pelvonix.pelvonix;

import android.annotation.SuppressLint;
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

/* MANAGE ALL NETWORK ACTIVITY IN THE BACKGROUND */
public class DownloadTaskTelegraph extends AsyncTask<String, Void, String> {
    //FAST ACCESS TO CONTEXT
    @SuppressLint("StaticFieldLeak")
    public static Context mContext;
    private String mnewsSource;
    private String mCustomTheme;

    //CONSTRUCTOR
    public DownloadTaskTelegraph(Context mContext, String mnewsSource,
                          String mCustomTheme) {
        // The static context is overwritten by each new task and used later by listeners and
        // alarms.
        DownloadTaskTelegraph.mContext = mContext;
        this.mnewsSource = mnewsSource;
        this.mCustomTheme = mCustomTheme;

    }


    /*EXECUTED BEFORE THE MAIN TASK STARTS BUT AFTER CONSTRUCTOR*/
    @Override
    protected void onPreExecute() {
        //SHOW LOCAL CONTENT (IF ANY) WHILE CONTENT IS DOWNLOADING FROM INTERNET
        MainActivity.relativeProgressBar.setVisibility(View.VISIBLE);
        MainActivity.updateListView(mnewsSource);

        //REFRESHING PELVONIX FEED
        MainActivity.mRecyclerView.setHasFixedSize(true);
        MainActivity.mLayoutManager = new LinearLayoutManager(mContext);
        MainActivity.mAdapter = new MainAdapter(MainActivity.newsTitle,
                MainActivity.newsDescription, mnewsSource,
                mContext);
        MainActivity.mRecyclerView.setLayoutManager(MainActivity.mLayoutManager);
        //DETAILED VIEW STARTS BELOW
        MainAdapter.setOnEntryClickListener(new MainAdapter.OnEntryClickListener() {
            @Override
            public void onEntryClick(View view, int position) {
                Intent intent = new Intent(mContext, NewsActivity.class);
                intent.putExtra("link", (String) MainActivity.newsLink.get(position));
                intent.putExtra("description", (String) MainActivity.newsDescription.get(position));
                intent.putExtra("customTheme",mCustomTheme);
                mContext.startActivity(intent);

            }
        });

        //DETAILED VIEW ENDS ABOVE

        MainActivity.mRecyclerView.setAdapter(MainActivity.mAdapter);

        super.onPreExecute();
    }

    /*MAIN TASK*/
    @Override
    protected String doInBackground(String... strings) {
        // The feed is parsed into lists of its own. The shared lists stay as the shown rows and their
        // taps read them, until onPostExecute reloads them from the cache on the UI thread.
        ArrayList<Object> allNews = new ArrayList<>(), newsTitle = new ArrayList<>(), newsLink = new ArrayList<>(), newsDescription = new ArrayList<>();

        try {
            URL url = new URL(strings[0]);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(url.openStream()));
            StringBuilder stringBuilder = new StringBuilder();
            //STRING LINE TO READ WORKING STRING INSIDE BUFFERED READER
            String line;
            //WHILE LINE IS NOT NULL YOU WILL CONTINUE TO APPEND
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
            bufferedReader.close();
            // Lines are joined with no separator, so tags split over lines can still be matched.
            String xmlString = String.valueOf(stringBuilder);


            //REGEX OR REGURAR EXPRESSION
            Pattern ptitle = Pattern.compile("<title>(.*?)</title>");
            Matcher mtitle = ptitle.matcher(xmlString);
            allNews.clear();
            newsTitle.clear();
            //WHILE FIND A TITLE ADD TO LIST VIEW
            while (mtitle.find()) {
                String btitle = mtitle.group(1);
                String ctitle = HtmlEscape.unescapeHtml(btitle);
                newsTitle.add(ctitle);
            }
            // The first two title matches are channel-level titles, not articles, so both are
            // removed; fewer than two matches throws here.
            newsTitle.remove(0);
            newsTitle.remove(0);

            System.out.println("title " + newsTitle.size());
            MainActivity.newsTitleSize = newsTitle.size();
            // Titles go first in allNews, and newsTitleSize records how many, so the cached JSON
            // can be split back into its three blocks.
            allNews.addAll(newsTitle);


            //REGEX OR REGURAR EXPRESSION
            Pattern plink = Pattern.compile("<link>(.*?)</link>");
            Matcher mlink = plink.matcher(xmlString);
            newsLink.clear();
            //WHILE FIND A LINK ADD TO LIST VIEW
            while (mlink.find()) {
                String blink = mlink.group(1);
                String clink = URLDecoder.decode(blink, "UTF-8");
                newsLink.add(clink);
            }
            // The link list also starts with two channel-level links, removed so indexes line up
            // with the titles.
            newsLink.remove(0);
            newsLink.remove(0);
            System.out.println("link " + newsLink.size());
            allNews.addAll(newsLink);

            //REGEX OR REGURAR EXPRESSION
            Pattern pcontent = Pattern.compile("<description><!\\[CDATA\\[(.*?)\\]");
            Matcher mcontent = pcontent.matcher(xmlString);
            newsDescription.clear();
            //WHILE FIND A DESCRIPTION ADD TO LIST VIEW
            while (mcontent.find()) {
                String bcontent = mcontent.group(1);
                String bccontent = HtmlEscape.unescapeHtml(bcontent);
                    //REMOVE UNWANTED TAGS
                String dcontent = bccontent.replace("<p>", "");
                newsDescription.add(dcontent+" [ ...appeared first on new telegraph]");

            }

            System.out.println("content " + newsDescription.size());
            allNews.addAll(newsDescription);


            //CHECK IF LINKS,TITLE , AND DESC SIZE ARE EQUAL
            if (newsTitle.size() == newsLink.size() && newsLink.size() == newsDescription.size()) {
                //CHANGE ALL NEWS ARRAY TO JSON AND SAVE IT LOCALLY
                String jsonToSave = new Gson().toJson(allNews);

                SQLiteDatabase db = MainActivity.helper.getWritableDatabase();
                // Removing the old row first leaves exactly one cached row for this source.
                db.delete(DatabaseHelper.tableName,
                        "newsSource = ?",
                        new String[]{String.valueOf(mnewsSource)});
                ContentValues values = new ContentValues();
                values.put("newsSource", mnewsSource);
                values.put("newsTitleSize", MainActivity.newsTitleSize);
                values.put("newsContent", jsonToSave);
                db.insert(DatabaseHelper.tableName, null, values);
            }
            return null;

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException | IndexOutOfBoundsException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        return null;
    }

    /*EXECUTED AFTER THE MAIN TASK FINISHES*/
    @Override
    protected void onPostExecute(String s) {
        try {
            //WHEN DOWNLOAD TASK IS COMPLETED NETWORK PROGRESS BAR DISAPPEAR
            MainActivity.updateListView(mnewsSource);

            //REFRESHING PELVONIX FEED
            MainActivity.mRecyclerView.setHasFixedSize(true);
            MainActivity.mLayoutManager = new LinearLayoutManager(mContext);
            MainActivity.mAdapter = new MainAdapter(MainActivity.newsTitle,
                    MainActivity.newsDescription, mnewsSource,
                    mContext);
            MainActivity.mRecyclerView.setLayoutManager(MainActivity.mLayoutManager);
            //DETAILED VIEW STARTS BELOW
            MainAdapter.setOnEntryClickListener(new MainAdapter.OnEntryClickListener() {
                @Override
                public void onEntryClick(View view, int position) {
                    Intent intent = new Intent(mContext, NewsActivity.class);
                    intent.putExtra("link", (String) MainActivity.newsLink.get(position));
                    intent.putExtra("description", (String) MainActivity.newsDescription.get(position));
                    intent.putExtra("customTheme",mCustomTheme);
                    mContext.startActivity(intent);

                }
            });

            //DETAILED VIEW ENDS ABOVE

            MainActivity.mRecyclerView.setAdapter(MainActivity.mAdapter);
            //TURN OFF PROGRESS BAR
            MainActivity.relativeProgressBar.setVisibility(View.GONE);


            alarmService();


        } catch (Exception e) {
            e.printStackTrace();

        }
        super.onPostExecute(s);
    }


    public void alarmService() {

        try {
            int randomPosition;
            //MANAGE RANDOM GENERATOR
            Random r = new Random();
            // Index 0 to 9, or below the item count with fewer than ten items.
            randomPosition = r.nextInt(Math.min(10, MainActivity.newsTitle.size()));

            //ALARM VARIABLES
            String titleRef = MainActivity.newsTitle.get(randomPosition).toString();
            String linkRef = MainActivity.newsLink.get(randomPosition).toString();
            Intent myIntent = new Intent(mContext, AlarmReciever.class); // it goes to reciever.class
            myIntent.putExtra("title", titleRef);
            myIntent.putExtra("link", linkRef);
            myIntent.putExtra("customTheme",mCustomTheme);
            // Request code 0 with FLAG_UPDATE_CURRENT replaces any earlier pending alarm with this
            // title and link.
            @SuppressLint
                    ("InlinedApi") PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // The time is 8:30 today; if already past, tomorrow. The alarm then
            // repeats roughly every day.
            calendar.set(Calendar.HOUR_OF_DAY, 8);
            calendar.set(Calendar.MINUTE, 30);
            if (calendar.getTimeInMillis() < System.currentTimeMillis()) calendar.add(Calendar.DAY_OF_MONTH, 1);
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }
}
