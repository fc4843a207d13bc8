/*
 * Downloads an RSS feed in the background and extracts item titles and links. As entry content it
 * takes the image addresses found inside the item descriptions, and it caches all three lists as
 * one JSON row per news source in SQLite. onPreExecute shows the progress bar and builds the list
 * from what MainActivity.updateListView loads; onPostExecute rebuilds it after the write, hides
 * the bar and schedules a daily alarm. State is shared through static fields of MainActivity and
 * MainAdapter and the static context. A tapped row sends its title, not its content entry, as the
 * "description" extra.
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

public class DownloadTaskIndependent extends AsyncTask<String, Void, String> {

  /**
   * Static: each new instance replaces the context used by all instances and by listeners already
   * registered, which read it at tap time.
   */
  public static Context mContext;

  private String mCustomTheme, mnewsSource;

  public DownloadTaskIndependent(Context context, String newsSource, String customTheme) {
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
    // For this source, newsDescription holds image addresses from the cache rather than text.
    MainActivity.mAdapter = new MainAdapter(MainActivity.newsTitle, MainActivity.newsDescription, mnewsSource, mContext);
    MainActivity.mRecyclerView.setLayoutManager(MainActivity.mLayoutManager);
    MainAdapter.setOnEntryClickListener(new MainAdapter.OnEntryClickListener() {
      @Override
      public void onEntryClick(View view, int position) {
        Intent intent = new Intent(mContext, NewsActivity.class);
        // position indexes MainActivity.newsLink and newsTitle at tap time, so both must stay
        // parallel to the rows shown.
        intent.putExtra("link", (String) MainActivity.newsLink.get(position));
        intent.putExtra("description", (String) MainActivity.newsTitle.get(position));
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
      // With no argument params[0] throws ArrayIndexOutOfBoundsException, which the last catch
      // handles.
      rss_url = new URL(params[0]);
      BufferedReader in = new BufferedReader(new InputStreamReader(rss_url.openStream()));

      String response = "", tempResponse = "";

      // Lines are joined without separators, so the whole feed is one line and the patterns can
      // match across original line breaks.
      while ((tempResponse = in.readLine()) != null) {

        response = response + tempResponse;

      }
      in.close();

      String title = "";

      Pattern titlePattern = Pattern.compile("<title>(.*?)</title>");
      Matcher matchPattern = titlePattern.matcher(response);

      allNews.clear();
      newsTitle.clear();

      while (matchPattern.find()) {

        title = HtmlEscape.unescapeHtml(matchPattern.group(1));

        newsTitle.add(title);
      }
      // The first two titles are channel-level entries. With fewer than two matches this throws,
      // and the catch below takes it.
      newsTitle.remove(0);
      newsTitle.remove(0);
      System.out.println("title "+newsTitle.size());

      // Written on the background thread before the size check, so it changes even when the cache
      // is not rewritten.
      MainActivity.newsTitleSize = newsTitle.size();
      allNews.addAll(newsTitle);

      Pattern linkPattern = Pattern.compile("<link>(.*?)</link>");
      matchPattern = linkPattern.matcher(response);
      newsLink.clear();
      while (matchPattern.find()) {

        // The decode throws IllegalArgumentException on a malformed percent sequence, and that is
        // caught below.
        String itemLink = URLDecoder.decode(matchPattern.group(1), "UTF-8");

        newsLink.add(itemLink);
      }
      // These two removals must match the two title removals for link i to sit beside title i.
      newsLink.remove(0);
      newsLink.remove(0);
      System.out.println("link "+newsLink.size());
      allNews.addAll(newsLink);


      // The capture runs from the start of a CDATA description to the nearest following "class".
      // Since the feed is one line, a description without "class" extends the match into later
      // text.
      Pattern descPattern = Pattern.compile("<description><!\\[CDATA\\[(.*?)class");
      matchPattern = descPattern.matcher(response);
      newsDescription.clear();
      String itemDesc = "";
      // Every capture is appended into one string, and the unescape runs over the whole
      // accumulated string after each append. Text from earlier items is therefore unescaped
      // again: "&amp;lt;" becomes "&lt;" on one pass and "<" on the next.
      while (matchPattern.find()) {
        itemDesc = itemDesc + matchPattern.group(1);
        itemDesc = HtmlEscape.unescapeHtml(itemDesc);
      }

      // image sources found in the descriptions are used as the entry content
      Pattern linkImgPattern = Pattern.compile("src=\"(.*?)\" ");
      // Searching the joined string ties image addresses to document order, not to items: the list
      // gets one entry per src match. The pattern needs a space right after the closing quote, so
      // an src followed directly by ">" or "/" is missed.
      Matcher imageMatcher = linkImgPattern.matcher(itemDesc);
      while (imageMatcher.find()) {

        URLDecoder.decode(imageMatcher.group(1), "UTF-8");
        newsDescription.add(imageMatcher.group(1));
      }
      System.out.println("content "+newsDescription.size());
      // Unlike titles and links, no leading entries are dropped here.
      allNews.addAll(newsDescription);

      // Two channel titles plus 15 item titles give 15, and two channel links plus 15 item links
      // give 15. The row is then written only if exactly 15 image addresses were found; otherwise
      // the old cached row stays.
      if(newsTitle.size() == newsLink.size() && newsLink.size() == newsDescription.size())
      {
        Gson gson = new Gson();
        String jsonData = gson.toJson(allNews);

        SQLiteDatabase db = MainActivity.helper.getWritableDatabase();
        // Delete then insert replaces the source's row, with the source bound as an argument.
        db.delete(DatabaseHelper.tableName, "newsSource = ?", new String[]{String.valueOf(mnewsSource)});
        ContentValues cv=new ContentValues(); //kind of hashmap
        cv.put("newsSource", mnewsSource);
        // Length of each block in the JSON array: titles, then links, then image addresses.
        cv.put("newsTitleSize", MainActivity.newsTitleSize);
        cv.put("newsContent", jsonData);

        db.insert(DatabaseHelper.tableName, null, cv);
      }

    }catch (MalformedURLException e) {
      // Must precede the multi-catch because MalformedURLException is an IOException. Each failure
      // only prints, and the cache write, being last, is skipped.
      e.printStackTrace();
    } catch (IOException | IndexOutOfBoundsException | IllegalArgumentException e) {
      e.printStackTrace();
    }
    return null;
  }


  @Override
  protected void onPostExecute(String result) {

    // An exception here skips the rest, including hiding the progress bar and setting the alarm.
    try {
      //settle news from memory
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
          intent.putExtra("description", (String) MainActivity.newsTitle.get(position));
          intent.putExtra("customTheme", mCustomTheme);
          mContext.startActivity(intent);
        }
      });

      MainActivity.mRecyclerView.setAdapter(MainActivity.mAdapter);

      MainActivity.relativeProgressBar.setVisibility(View.GONE);
      alarmService();
    }catch (Exception e){ e.printStackTrace(); }

    super.onPostExecute(result);
  }

  /**
   * Chooses a random row among the first ten and schedules a broadcast to AlarmReciever with its
   * title, link and theme for 8:30, repeating about daily.
   */
  public void alarmService() {

    try {
      // An empty newsTitle makes nextInt below throw IllegalArgumentException, which the catch
      // takes, so no alarm is set.
      Random r = new Random();
      // Index 0 to 9, or below the item count with fewer than 10 items.
      int randomPosition = r.nextInt(Math.min(10, MainActivity.newsTitle.size()));

      String title = MainActivity.newsTitle.get(randomPosition).toString();
      String link  = MainActivity.newsLink.get(randomPosition).toString();


      Intent intentAlarm = new Intent(mContext, AlarmReciever.class);
      intentAlarm.putExtra("title",title);
      intentAlarm.putExtra("link",link);
      intentAlarm.putExtra("customTheme", mCustomTheme);

      // Extras don't affect the match, so this is the same pending intent the other task classes
      // here create; FLAG_UPDATE_CURRENT replaces its extras with this item's.
      PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);

      //set alarm manager
      AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(System.currentTimeMillis());
      // 8:30 today, or tomorrow if that time is already past.
      calendar.set(Calendar.HOUR_OF_DAY, 8);
      calendar.set(Calendar.MINUTE, 30);
      // At 21:00 the target 08:30 today has passed, so it becomes 08:30 tomorrow. Seconds and
      // milliseconds keep the current values.
      if (calendar.getTimeInMillis() < System.currentTimeMillis()) calendar.add(Calendar.DAY_OF_MONTH, 1);

      alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
      // Using the same PendingIntent, this call cancels the one-shot alarm set just above and
      // leaves the inexact daily one.
      alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    } catch (Exception e) {
      e.printStackTrace();
    }

  }


}
