/*
 * Downloads one source's RSS-style feed in the background, extracts item titles, links and CDATA
 * descriptions with regular expressions, and caches them as a JSON row keyed by source in SQLite.
 * The UI-thread callbacks before and after the download call updateListView and build a new
 * adapter over MainActivity's static lists. Tapping a row opens NewsActivity. After the refresh, a
 * daily broadcast alarm is set for a random item among the first ten. Data passes between the
 * steps only through those static fields and the database.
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

 public class DownloadTaskNTA extends AsyncTask<String, Void, String> {
	private String mnewsSource;
	private String mCustomTheme;
	/**
	 * Because mContext is static, every new task overwrites the context that all instances share;
	 * the listeners and alarms use whichever context was set last.
	 */
	public static Context mContext;

	public DownloadTaskNTA(Context context, String newsSource, String customTheme) {
		DownloadTaskNTA.mContext = context;
		this.mnewsSource = newsSource;
		this.mCustomTheme = customTheme;
	}

	/**
	 * Shows the progress bar and builds an adapter over the current shared lists, so the list can
	 * be used while the download runs.
	 */
	@Override
	protected void onPreExecute() {
		MainActivity.relativeProgressBar.setVisibility(View.VISIBLE);
		MainActivity.updateListView(mnewsSource);
		MainActivity.mRecyclerView.setHasFixedSize(true);
		MainActivity.mLayoutManager = new LinearLayoutManager(mContext);
		MainActivity.mAdapter = new MainAdapter(MainActivity.newsTitle, MainActivity.newsDescription, mnewsSource, mContext);
		MainActivity.mRecyclerView.setLayoutManager(MainActivity.mLayoutManager);
		// The tapped position indexes newsLink and newsDescription, so those lists must have at
		// least as many entries as the adapter shows rows.
		MainAdapter.setOnEntryClickListener(new MainAdapter.OnEntryClickListener() {
			@Override
			public void onEntryClick(View v, int position) {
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

	@Override
	protected String doInBackground(String... strings) {
		// The feed is parsed into lists of its own. The shared lists stay as the shown rows and their
		// taps read them, until onPostExecute reloads them from the cache on the UI thread.
		ArrayList<Object> allNews = new ArrayList<>(), newsTitle = new ArrayList<>(), newsLink = new ArrayList<>(), newsDescription = new ArrayList<>();
		try {
			// A malformed address throws MalformedURLException, which is caught below, so nothing
			// is saved.
			URL url = new URL(strings[0]);
			BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
			StringBuilder stringBuilder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// Lines are joined without separators, since readLine drops line endings and '.'
				// in the patterns does not match a newline.
				stringBuilder.append(line);
			}
			reader.close();
			String htmlString = stringBuilder.toString();

			//Titles
			String title = "<title>(.*?)</title>";
			final Matcher matcherTitle = Pattern.compile(title).matcher(htmlString);
			allNews.clear();
			newsTitle.clear();
			// Titles are collected in document order, each find resuming after the previous match.
			while (matcherTitle.find()) {
				String fixTitle = HtmlEscape.unescapeHtml(matcherTitle.group(1));
				newsTitle.add(fixTitle); //Get all titles from the html page.
			}
			// Drops the channel's title so that item titles start at index 0; an empty result
			// throws here, and the last catch takes it.
			newsTitle.remove(0); //Remove the first entry from the list.
			System.out.println("title "+ newsTitle.size());
			// This is the item count stored with the cache row.
			MainActivity.newsTitleSize = newsTitle.size();
			allNews.addAll(newsTitle);

			//Links
			String link = "<link>(.*?)</link>";
			// As with titles, the first link found is the one dropped further down, so links and
			// titles share indices.
			Matcher matcherLink = Pattern.compile(link).matcher(htmlString);
			newsLink.clear();
			while (matcherLink.find()) {
				// A malformed %-escape throws IllegalArgumentException here, which the last catch
				// takes, and the cache is not updated.
				String fixLink = URLDecoder.decode(matcherLink.group(1), "UTF-8");
				newsLink.add(fixLink); //Get all links from the html page.
			}
			// With no links this throws IndexOutOfBoundsException, and the last catch takes it.
			newsLink.remove(0); //Remove the first entry from the list.
			System.out.println("link "+ newsLink.size());
			allNews.addAll(newsLink);


			//Descriptions
			String content = "<description><!\\[CDATA\\[(.*?)\\]\\]";
			// Only descriptions whose CDATA section follows the tag directly are matched, and the
			// lazy group stops at the first "]]". A plain-text description is therefore not
			// counted, the counts then differ, and the cache is not written.
			Matcher matcherContent = Pattern.compile(content).matcher(htmlString);
			newsDescription.clear();
			while (matcherContent.find()) {
				// Every '[' in the captured text is removed before unescaping; for example "a [b]
				// c" becomes "a b] c".
				String fixContent = HtmlEscape.unescapeHtml(matcherContent.group(1).replace("[", ""));
				newsDescription.add(fixContent + " [ ...appeared first on n t a]"); //Get all descriptions from the html page.
			}
			System.out.println("content "+ newsDescription.size());
			allNews.addAll(newsDescription);

			//Save to local Database
			if (newsTitle.size() == newsLink.size()&& newsLink.size() == newsDescription.size()) {
				Gson gsonNTA = new Gson();
				String jsonAllNews = gsonNTA.toJson(allNews);

				SQLiteDatabase db = MainActivity.helper.getWritableDatabase();
				// Removing the source's previous row before inserting gives one row per source
				// from this code.
				db.delete(DatabaseHelper.tableName, "newsSource = ?", new String[]{String.valueOf(mnewsSource)});
				ContentValues values = new ContentValues();
				values.put("newsSource", mnewsSource);
				values.put("newsTitleSize", MainActivity.newsTitleSize);
				values.put("newsContent", jsonAllNews);
				// The JSON array holds the title, link and description blocks back to back, each
				// as long as the stored count.
				db.insert(DatabaseHelper.tableName,null,values);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException | IndexOutOfBoundsException | IllegalArgumentException e) {
			e.printStackTrace();
		}
		return null;
	}



	/**
	 * Runs on the UI thread even when parsing failed; an exception skips the rest, including
	 * hiding the progress bar.
	 */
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
					intent.putExtra("description", (String) MainActivity.newsDescription.get(position));
					intent.putExtra("customTheme", mCustomTheme);
					mContext.startActivity(intent);
				}
			});
			MainActivity.mRecyclerView.setAdapter(MainActivity.mAdapter);
			MainActivity.relativeProgressBar.setVisibility(View.GONE);
			// alarmService reads the lists that updateListView has just reloaded, so it runs last.
			alarmService();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPostExecute(s);
	}


	//AlarmMngr Method//
	public void alarmService() {
		try {
			// When the title list is empty, the bound below is 0 and nextInt throws
			// IllegalArgumentException; the catch takes it and no alarm is set.
			Random random = new Random();
			// The range is 0 to 9, or below the item count if there are fewer.
			int randomPosition = random.nextInt(Math.min(10, MainActivity.newsTitle.size()));
			String extractTitle = MainActivity.newsTitle.get(randomPosition).toString();
			String extractLink = MainActivity.newsLink.get(randomPosition).toString();

			Intent myIntent = new Intent(mContext, AlarmReciever.class);
			myIntent.putExtra("title", extractTitle);
			myIntent.putExtra("link", extractLink);
			myIntent.putExtra("customTheme", mCustomTheme);
			// Intent extras do not take part in PendingIntent matching, so request code 0 for
			// AlarmReciever always yields the same PendingIntent, and FLAG_UPDATE_CURRENT
			// overwrites its extras with this pick.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0 , myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
			Calendar cl = Calendar.getInstance();
			cl.setTimeInMillis(System.currentTimeMillis());
			// Today's 08:30 local time; if that time has passed, tomorrow's.
			cl.set(Calendar.HOUR_OF_DAY, 8);
			cl.set(Calendar.MINUTE, 30);
			if (cl.getTimeInMillis() < System.currentTimeMillis()) cl.add(Calendar.DAY_OF_MONTH, 1);

			// Setting an alarm for a matching PendingIntent cancels the earlier one, so the
			// repeating daily alarm from the next line is the one left.
			alarmManager.set(AlarmManager.RTC_WAKEUP, cl.getTimeInMillis(), pendingIntent);
			alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, cl.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
