/*
 * Downloads one news source's feed in the background, pulls titles and ids out of it with regular
 * expressions, and caches them as one JSON row per source in the local SQLite table. Before and
 * after the download, the UI-thread callbacks call updateListView and build a new adapter over
 * MainActivity's static lists. Rows open NewsActivity when tapped. After the refresh, a daily
 * broadcast alarm carrying one random title and link is set. The background step and the UI
 * callbacks share data only through those static fields and the database.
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

 /**
  * mnewsSource is the key of the cache row and is also passed to updateListView and MainAdapter;
  * mCustomTheme is only forwarded in intents.
  */
 public class DownloadTaskLindaIkeji extends AsyncTask<String, Void, String> {
	private String mnewsSource;
	private String mCustomTheme;
	private Context mContext;

	public DownloadTaskLindaIkeji(Context context, String newsSource, String customTheme) {
		this.mContext = context;
		this.mnewsSource = newsSource;
		this.mCustomTheme = customTheme;
	}

	/**
	 * Shows the progress bar and builds an adapter over the current shared lists, so the list can
	 * be tapped while the fetch runs.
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
			// strings[0] is the feed address; a malformed one throws MalformedURLException, which
			// is caught below, so nothing is parsed or saved.
			URL url = new URL(strings[0]);
			BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
			StringBuilder stringBuilder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine drops line endings, so the lines are joined with no separator; the
				// patterns below can then match tags that were split across lines, since '.' does
				// not match a newline.
				stringBuilder.append(line);
			}
			reader.close();
			String htmlString = stringBuilder.toString();

			//Titles
			String title = "<title>(.*?)</title>";
			final Matcher matcherTitle = Pattern.compile(title).matcher(htmlString);
			allNews.clear();
			newsTitle.clear();
			// Each find resumes after the previous match, so titles stay in document order.
			while (matcherTitle.find()) {
				String fixTitle = HtmlEscape.unescapeHtml(matcherTitle.group(1));
				newsTitle.add(fixTitle); //Get all titles from the html page.
			}
			System.out.println("title "+ newsTitle.size());
			// This count, taken before links are parsed, is the one stored with the cache row.
			MainActivity.newsTitleSize = newsTitle.size();
			allNews.addAll(newsTitle);


			//Links
			String link = "<id>(.*?)</id>";
			Matcher matcherLink = Pattern.compile(link).matcher(htmlString);
			newsLink.clear();
			while (matcherLink.find()) {
				// decode turns %XX escapes and '+' into characters; a malformed escape throws
				// IllegalArgumentException, which the last catch takes, so no row is saved.
				String fixLink = URLDecoder.decode(matcherLink.group(1), "UTF-8");
				newsLink.add(fixLink); //Get all links from the html page.
			}
			// The feed's own id comes first, with no matching item, so it is removed to line links
			// up with titles. On an empty result this throws, and the catch below takes it.
			newsLink.remove(0); //Remove the first entry from the list.
			System.out.println("link "+ newsLink.size());
			allNews.addAll(newsLink);


			//Descriptions
			String content = "<title>(.*?)</title>";
			// The description pattern is the same as the title pattern, so each description is its
			// title plus a fixed suffix, and the two counts are always equal.
			Matcher matcherContent = Pattern.compile(content).matcher(htmlString);
			newsDescription.clear();
			while (matcherContent.find()) {
				String fixContent = HtmlEscape.unescapeHtml(matcherContent.group(1));
				newsDescription.add(fixContent + " [ ...appeared first on linda ikeji]"); //Get all descriptions from the html page.
			}
			System.out.println("content "+ newsDescription.size());
			allNews.addAll(newsDescription);

			//Save to local Database
			if (newsTitle.size() == newsLink.size()&& newsLink.size() == newsDescription.size()) {
				Gson gsonLindaIkeji = new Gson();
				String jsonAllNews = gsonLindaIkeji.toJson(allNews);

				SQLiteDatabase db = MainActivity.helper.getWritableDatabase();
				// The old row for this source is removed before the insert, so this code writes
				// one row per source.
				db.delete(DatabaseHelper.tableName, "newsSource = ?", new String[]{String.valueOf(mnewsSource)});
				ContentValues values = new ContentValues();
				values.put("newsSource", mnewsSource);
				// allNews holds all titles, then all links, then all descriptions; because the
				// save condition makes the three counts equal, this count is the length of each
				// block in the JSON array.
				values.put("newsTitleSize", MainActivity.newsTitleSize);
				values.put("newsContent", jsonAllNews);
				db.insert(DatabaseHelper.tableName,null,values);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException | IndexOutOfBoundsException | IllegalArgumentException e) {
			e.printStackTrace();
		}
		// The result is always null, and onPostExecute does not read it.
		return null;
	}



	/**
	 * Runs on the UI thread even when the background step failed, so the list then shows whatever
	 * updateListView loads. An exception skips the remaining steps, including hiding the progress
	 * bar.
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
			// alarmService reads the shared lists that updateListView has just reloaded, so it has
			// to run after it.
			alarmService();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPostExecute(s);
	}


	//AlarmMngr Method//
	public void alarmService() {
		try {
			// With an empty title list the bound below is 0 and nextInt throws
			// IllegalArgumentException; the catch takes it and no alarm is set.
			Random random = new Random();
			// Picks among the first 20 titles and links, or all of them if there are fewer.
			int randomPosition = random.nextInt(Math.min(20, MainActivity.newsTitle.size()));
			String extractTitle = MainActivity.newsTitle.get(randomPosition).toString();
			String extractLink = MainActivity.newsLink.get(randomPosition).toString();

			Intent myIntent = new Intent(mContext, AlarmReciever.class);
			myIntent.putExtra("title", extractTitle);
			myIntent.putExtra("link", extractLink);
			myIntent.putExtra("customTheme", mCustomTheme);
			// Extras are not part of PendingIntent matching, so each call with request code 0 for
			// AlarmReciever gets the same PendingIntent, and FLAG_UPDATE_CURRENT replaces its
			// title, link and theme with the newest pick.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0 , myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
			Calendar cl = Calendar.getInstance();
			cl.setTimeInMillis(System.currentTimeMillis());
			// This is today's 08:30, or tomorrow's once it has passed; the alarm repeats roughly
			// daily.
			cl.set(Calendar.HOUR_OF_DAY, 8);
			cl.set(Calendar.MINUTE, 30);
			if (cl.getTimeInMillis() < System.currentTimeMillis()) cl.add(Calendar.DAY_OF_MONTH, 1);

			// Both calls use the same PendingIntent, and AlarmManager cancels an earlier alarm for
			// a matching PendingIntent when a new one is set, so the repeating alarm from the next
			// line is the one kept.
			alarmManager.set(AlarmManager.RTC_WAKEUP, cl.getTimeInMillis(), pendingIntent);
			alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, cl.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
