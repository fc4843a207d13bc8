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
import java.util.Calendar;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

 /**
  * Loads one news source's feed off the UI thread, fills the shared lists in MainActivity, caches
  * them in SQLite and schedules a daily alarm.
  */
 public class DownloadTaskLegit extends AsyncTask<String, Void, String> {
	private String mnewsSource;
	private String mCustomTheme;
	private Context mContext;

	public DownloadTaskLegit(Context context, String newsSource, String customTheme) {
		this.mContext = context;
		this.mnewsSource = newsSource;
		this.mCustomTheme = customTheme;
	}


	@Override
	protected void onPreExecute() {
		MainActivity.relativeProgressBar.setVisibility(View.VISIBLE);
		MainActivity.updateListView(mnewsSource);
		MainActivity.mRecyclerView.setHasFixedSize(true);
		MainActivity.mLayoutManager = new LinearLayoutManager(mContext);
		MainActivity.mAdapter = new MainAdapter(MainActivity.newsTitle, MainActivity.newsDescription, mnewsSource, mContext);
		MainActivity.mRecyclerView.setLayoutManager(MainActivity.mLayoutManager);
		MainAdapter.setOnEntryClickListener(new MainAdapter.OnEntryClickListener() {
			@Override
			public void onEntryClick(View v, int position) {
				Intent intent = new Intent(mContext, NewsActivity.class);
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
	protected String doInBackground(String... strings) {
		try {
			URL url = new URL(strings[0]);
			BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
			StringBuilder stringBuilder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line);
			}
			reader.close();
			String getHTMLString = stringBuilder.toString();

			//Titles
			String title = ",\"(.*?)\",";
			final Matcher matcherTitle = Pattern.compile(title).matcher(getHTMLString);
			MainActivity.allNews.clear();
			MainActivity.newsTitle.clear();
			while (matcherTitle.find()) {
				String fixTitle = HtmlEscape.unescapeHtml(matcherTitle.group(1));
				MainActivity.newsTitle.add(fixTitle); //Get all titles from the html page.
			}
			// Assumes at least 140 title matches; with fewer, the removal reaches an empty list
			// and throws IndexOutOfBoundsException, which is not caught here.
			for (int i = 0; i<140; i++) {
				MainActivity.newsTitle.remove(MainActivity.newsTitle.size() - 1); //Remove the last 140 entries from the list.
			}
			System.out.println("title "+ MainActivity.newsTitle.size());

			//Links
			String link = "\",(.*?),";
			Matcher matcherLink = Pattern.compile(link).matcher(getHTMLString);
			MainActivity.newsLink.clear();
			while (matcherLink.find()) {
				String fixLink = URLDecoder.decode(matcherLink.group(1), "UTF-8");
				MainActivity.newsLink.add(fixLink); //Get all links from the html page.
			}
			for (int i = 0; i<140; i++) {
				MainActivity.newsLink.remove(MainActivity.newsLink.size() - 1); //Remove the last 140 entries from the list.
			}

			System.out.println("link "+ MainActivity.newsLink.size());

			//Descriptions
			String content = ".html,(.*?),";
			Matcher matcherContent = Pattern.compile(content).matcher(getHTMLString);
			MainActivity.newsDescription.clear();
			while (matcherContent.find()) {
				String fixContent = HtmlEscape.unescapeHtml(matcherContent.group(1));
				MainActivity.newsDescription.add(fixContent); //Get all descriptions from the html page.
			}

			for (int i = 0; i<140; i++) {
				MainActivity.newsDescription.remove(MainActivity.newsDescription.size() - 1); //Remove the last 140 entries from the list.
			}

			//Drop the last link and description when the counts do not match the titles
			if (MainActivity.newsTitle.size() != MainActivity.newsLink.size()) {
				MainActivity.newsLink.remove(MainActivity.newsLink.size() - 1);
				MainActivity.newsDescription.remove(MainActivity.newsDescription.size() - 1);
			}

			// The size is taken from the links after trimming, so it matches the titles only when
			// the check above has brought them level.
			MainActivity.newsTitleSize = MainActivity.newsLink.size();

			// The stored layout is all titles, then all links, then all descriptions; readers
			// split it back into lists using newsTitleSize.
			MainActivity.allNews.addAll(MainActivity.newsTitle);
			MainActivity.allNews.addAll(MainActivity.newsLink);
			MainActivity.allNews.addAll(MainActivity.newsDescription);

			//Save to local Database
			if (MainActivity.newsTitle.size() == MainActivity.newsLink.size()&& MainActivity.newsLink.size() == MainActivity.newsDescription.size()) {
				Gson gsonLegit = new Gson();
				String jsonAllNews = gsonLegit.toJson(MainActivity.allNews);

				SQLiteDatabase db = MainActivity.helper.getWritableDatabase();
				// The delete and insert together keep at most one row per news source.
				db.delete(DatabaseHelper.tableName, "newsSource = ?", new String[]{String.valueOf(mnewsSource)});
				ContentValues values = new ContentValues();
				values.put("newsSource", mnewsSource);
				values.put("newsTitleSize", MainActivity.newsTitleSize);
				values.put("newsContent", jsonAllNews);
				db.insert(DatabaseHelper.tableName,null,values);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}



	@Override
	protected void onPostExecute(String s) {
		try {
			MainActivity.updateListView(mnewsSource);
			MainActivity.mRecyclerView.setHasFixedSize(true);
			MainActivity.mLayoutManager = new LinearLayoutManager(mContext);
			MainActivity.mAdapter = new MainAdapter(MainActivity.newsTitle, MainActivity.newsDescription, mnewsSource, mContext);
			MainActivity.mRecyclerView.setLayoutManager(MainActivity.mLayoutManager);
			MainAdapter.setOnEntryClickListener(new MainAdapter.OnEntryClickListener() {
				@Override
				public void onEntryClick(View v, int position) {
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
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPostExecute(s);
	}


	//AlarmMngr Method//
	public void alarmService() {
		try {
			Random random = new Random();
			// The index is in the range 0 to 19, so fewer than 20 titles can throw here; the catch
			// below then skips scheduling the alarm.
			int int_random = random.nextInt(20);
			String extractTitle = MainActivity.newsTitle.get(int_random).toString();
			String extractLink = MainActivity.newsLink.get(int_random).toString();

			Intent myIntent = new Intent(mContext, AlarmReciever.class);
			myIntent.putExtra("title", extractTitle);
			myIntent.putExtra("link", extractLink);
			myIntent.putExtra("customTheme", mCustomTheme);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each run
			// overwrites the extras of the previous alarm.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0 , myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
			Calendar cl = Calendar.getInstance();
			cl.setTimeInMillis(System.currentTimeMillis());
			// Sets today at 08:30 in local time; if that time has already passed, the alarm
			// manager fires at once.
			cl.set(Calendar.HOUR_OF_DAY, 8);
			cl.set(Calendar.MINUTE, 30);

			alarmManager.set(AlarmManager.RTC_WAKEUP, cl.getTimeInMillis(), pendingIntent);
			alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, cl.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
