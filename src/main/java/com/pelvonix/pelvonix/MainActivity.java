/*
 * Shows a navigation-drawer news reader whose screen lists the cached headlines of one feed source
 * and opens an article page when a row is tapped. onCreate first applies the saved colour theme,
 * then builds the drawer, whose items start a per-source download task, open dialogs, or launch
 * other screens. Headline data lives in static lists that the static updateListView fills from the
 * database row for a source, splitting one flattened JSON array into titles, links and
 * descriptions. The list adapter, the row-click handler and the drawer handlers all read the
 * shared static newsSource and lists.
 */
package com.pelvonix.pelvonix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Most of its state is static, so the static updateListView and other classes can read and replace
 * the lists and views without an instance.
 */
public class MainActivity extends AppCompatActivity
{
    /**
     * Assigned in onCreate; updateListView reads it, so calling that method before onCreate has
     * run raises a NullPointerException, which it catches and reports as false.
     */
    public static DatabaseHelper helper;
    DrawerLayout mDrawerLayout;
    NavigationView navigationView;
    ActionBarDrawerToggle mToggle;
    /**
     * Runs in a fixed order: choose and apply the theme, call super and inflate the layout, wire
     * the drawer, show cached or freshly requested news, attach the list adapter, then load the
     * banner ad.
     */
    protected void onCreate(final Bundle savedInstanceState)
    {
        //custom themes
        sharedPreferences = this.getSharedPreferences("com.pelvonix.pelvonix", Context.MODE_PRIVATE);
        // An empty string comes back when no theme was ever saved, and it matches no case below.
        final String customTheme = sharedPreferences.getString("customThemes", "");
        // The first switch turns the stored name into a local code: green 0, blue 1, dracula 2,
        // brown 3, and -1 for anything else.
        int checkedItem = -1;
        switch (customTheme)
        {
            case "green":
                checkedItem = 0;
                break;
            case "blue":
                checkedItem = 1;
                break;
            case "dracula":
                checkedItem = 2;
                break;
            case "brown":
                checkedItem = 3;

        }
        //setting themes based on selected theme
        switch (checkedItem)
        {
            // The second switch applies the style and converts the code into the row index of the
            // Settings dialog list {Green, Brown, Blue, Dracula}. For example, stored "blue" gives
            // code 1, which selects the blue style and becomes index 2, the "Blue" row.
            case 0:
                setTheme(R.style.AppTheme_Green);
                checkedItem = 0;
                break;
            case 1:
                setTheme(R.style.AppTheme_Blue);
                checkedItem = 2;
                break;
            case 2:
                setTheme(R.style.AppTheme_Dark);
                checkedItem = 3;
                break;
            case 3:
                setTheme(R.style.AppTheme);
                checkedItem = 1;
                break;
            // With no saved or known theme, setTheme is never called, so the manifest theme stays
            // in force, yet the Settings dialog still preselects row 0 (Green).
            default:
                checkedItem = 0;
        }
        // Copied into a final local so the anonymous Settings listener can capture it.
        final int newCheckedItem = checkedItem;
        //setting content view
        super.onCreate(savedInstanceState);
        // setTheme above must run before this inflation; a theme set afterwards would not restyle
        // views that already exist.
        setContentView(R.layout.activity_main);
        relativeProgressBar = findViewById(R.id.relativeProgressBar);
        progressBar = findViewById(R.id.progressBar);
        swipeRefreshLayout = findViewById(R.id.swipeToRefresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        mRecyclerView = findViewById(R.id.recyclerView);
        // Assigned to the static field so updateListView, called a few lines below, can reach the
        // database.
        helper = new DatabaseHelper(this);
        // Each task is held in a one-element final array so the anonymous drawer listener can
        // store a new task on every tap, which a captured local variable would not allow.
        final DownloadTask[] task = new DownloadTask[1];
        final DownloadTaskLindaIkeji[] lindaIkejiTask = new DownloadTaskLindaIkeji[1];
        final DownloadTaskLegit[] legitTask = new DownloadTaskLegit[1];
        final DownloadTaskSport[] completeSport = new DownloadTaskSport[1];
        final DownloadTaskSB[] silverBird = new DownloadTaskSB[1];
        final DownloadTaskChannels[] channels = new DownloadTaskChannels[1];
        final DownloadTaskNTA[] nta = new DownloadTaskNTA[1];
        final DownloadTaskSun[] theSun = new DownloadTaskSun[1];
        final DownloadTaskGuardian[] theGuardian = new DownloadTaskGuardian[1];
        final DownloadTaskVanguard[] theVanguard = new DownloadTaskVanguard[1];
        final DownloadTaskThisDay[] thisDay = new DownloadTaskThisDay[1];
        final DownloadTaskPremiumTimes[] premiumTimes = new DownloadTaskPremiumTimes[1];
        final DownloadTaskDailyPost[] dailyPost = new DownloadTaskDailyPost[1];
        final DownloadTaskTheNation[] theNation = new DownloadTaskTheNation[1];
        final DownloadTaskTelegraph[] telegraph = new DownloadTaskTelegraph[1];
        final DownloadTaskIndependent[] independent = new DownloadTaskIndependent[1];
        final DownloadTaskLeadership[] leadership = new DownloadTaskLeadership[1];
        // Any exception thrown from here on is only printed, and every setup step after the
        // failing line is skipped, such as the adapter or the ad.
        try
        {
            mDrawerLayout = findViewById(R.id.drawer);
            mToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.open, R.string.close);
            mDrawerLayout.addDrawerListener(mToggle);
            mToggle.syncState();
            // Throws a NullPointerException if the theme provides no action bar, which lands in
            // the catch below.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            navigationView = findViewById(R.id.navigationView);
            navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener()
            {
                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem item)
                {
                    // Each feed item follows the same steps: set the title, mark the row, store
                    // the source key in newsSource, build a new download task for that key and the
                    // current theme, start it with the feed URL, then close the drawer.
                    switch (item.getItemId())
                    {
                        case R.id.thisDay:
                            getSupportActionBar().setTitle("This Day");
                            item.setChecked(true);
                            newsSource = "thisDay";
                            // A fresh task object is created on each tap because a task instance
                            // can be executed only once.
                            thisDay[0] = new DownloadTaskThisDay(MainActivity.this, newsSource, customTheme);
                            thisDay[0].execute("https://www.thisdaylive.com/index.php/feed/");
                            mDrawerLayout.closeDrawers();
                            break;
                        case R.id.dailyPost:
                            getSupportActionBar().setTitle("Daily Post");
                            item.setChecked(true);
                            newsSource = "dailyPost";
                            dailyPost[0] = new DownloadTaskDailyPost(MainActivity.this, newsSource, customTheme);
                            dailyPost[0].execute("https://dailypost.ng/feed/");
                            mDrawerLayout.closeDrawers();
                            break;
                        case R.id.guardian:
                            getSupportActionBar().setTitle("The Guardian");
                            item.setChecked(true);
                            newsSource = "guardian";
                            theGuardian[0] = new DownloadTaskGuardian(MainActivity.this, newsSource, customTheme);
                            theGuardian[0].execute("https://guardian.ng/feed/");
                            mDrawerLayout.closeDrawers();
                            break;
                        case R.id.silverbird:
                            getSupportActionBar().setTitle("Silverbird");
                            item.setChecked(true);
                            newsSource = "Silverbird";
                            silverBird[0] = new DownloadTaskSB(MainActivity.this, newsSource, customTheme);
                            silverBird[0].execute("https://silverbirdtv.com/feed/");
                            mDrawerLayout.closeDrawers();
                            break;
                        case R.id.credits:
                            getSupportActionBar().setTitle("Credits");
                            item.setChecked(true);
                            // Tapping a name does nothing because the click handler below is
                            // empty; the dialog only lists the entries.
                            String[] developers = {"Sam Rivers", "Jordan Blake","Casey Lane", "Robin Hale", "Taylor Quinn", "Morgan Ellis"};
                            new AlertDialog.Builder(MainActivity.this)
                                    .setTitle("Credits")
                                    .setItems(developers, new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                        }
                                    })
                                    .setNegativeButton("Cancel", null)
                                    .create().show();
                            mDrawerLayout.closeDrawers();
                            break;
                        case R.id.completeSports:
                            getSupportActionBar().setTitle("Complete Sports");
                            item.setChecked(true);
                            newsSource = "completeSports";
                            completeSport[0] = new DownloadTaskSport(MainActivity.this, newsSource, customTheme);
                            completeSport[0].execute("https://www.completesportsnigeria.com/feed/");
                            mDrawerLayout.closeDrawers();
                            break;
                        case R.id.bellaNaija:
                            getSupportActionBar().setTitle("Bella Naija");
                            item.setChecked(true);
                            newsSource = "bellaNaija";
                            task[0] = new DownloadTask(MainActivity.this, newsSource, customTheme);
                            task[0].execute("https://www.bellanaija.com/feed/");
                            mDrawerLayout.closeDrawers();
                            break;
                        case R.id.aboutUs:
                            getSupportActionBar().setTitle("About Us");
                            item.setChecked(true);
                            // Shows a static description only; unlike the feed items, it leaves
                            // newsSource and the list unchanged.
                            new AlertDialog.Builder(MainActivity.this)
                                    .setTitle("About All News Nigeria")
                                    .setMessage("All News Nigeria is a news reader application that comprises of the major blogs and news sources in Nigeria to give users around the world recent Nigerian news.")
                                    .setNegativeButton("Cancel", null)
                                    .create().show();
                            mDrawerLayout.closeDrawers();
                            break;
                        case R.id.theNation:
                            getSupportActionBar().setTitle("The Nation");
                            item.setChecked(true);
                            newsSource = "theNation";
                            theNation[0] = new DownloadTaskTheNation(MainActivity.this, newsSource, customTheme);
                            theNation[0].execute("https://thenationonlineng.net/feed/");
                            mDrawerLayout.closeDrawers();
                            break;
                        case R.id.channels:
                            getSupportActionBar().setTitle("Channels");
                            item.setChecked(true);
                            newsSource = "Channels";
                            channels[0] = new DownloadTaskChannels(MainActivity.this, newsSource, customTheme);
                            channels[0].execute("https://www.channelstv.com/feed/");
                            mDrawerLayout.closeDrawers();
                            break;
                        case R.id.legit:
                            getSupportActionBar().setTitle("Legit");
                            item.setChecked(true);
                            newsSource = "legit";
                            legitTask[0] = new DownloadTaskLegit(MainActivity.this, newsSource, customTheme);
                            legitTask[0].execute("https://www.legit.ng/feed/");
                            mDrawerLayout.closeDrawers();
                            break;
                        case R.id.lindaIkeji:
                            getSupportActionBar().setTitle("Linda Ikeji");
                            item.setChecked(true);
                            newsSource = "lindaIkeji";
                            lindaIkejiTask[0] = new DownloadTaskLindaIkeji(MainActivity.this, newsSource, customTheme);
                            lindaIkejiTask[0].execute("https://www.lindaikejisblog.com/feed");
                            mDrawerLayout.closeDrawers();
                            break;
                        case R.id.trending:
                            getSupportActionBar().setTitle("Trending");
                            item.setChecked(true);
                            // Opens the article screen on a fixed page instead of a feed, passing
                            // the same extras that a list-row tap passes, so NewsActivity handles
                            // both the same way.
                            Intent intent = new Intent(MainActivity.this, NewsActivity.class);
                            intent.putExtra("customTheme", customTheme);
                            intent.putExtra("link", "https://news.google.com.ng/");
                            intent.putExtra("description", "Trending Nigerian New");
                            startActivity(intent);
                            mDrawerLayout.closeDrawers();
                            break;
                        case R.id.sun:
                            getSupportActionBar().setTitle("The Sun");
                            item.setChecked(true);
                            newsSource = "sun";
                            theSun[0] = new DownloadTaskSun(MainActivity.this, newsSource, customTheme);
                            theSun[0].execute("https://www.sunnewsonline.com/comments/feed/");
                            mDrawerLayout.closeDrawers();
                            break;
                        case R.id.vanguard:
                            getSupportActionBar().setTitle("Vanguard");
                            item.setChecked(true);
                            newsSource = "vanguard";
                            theVanguard[0] = new DownloadTaskVanguard(MainActivity.this, newsSource, customTheme);
                            theVanguard[0].execute("https://www.vanguardngr.com/feed/");
                            mDrawerLayout.closeDrawers();
                            break;
                        case R.id.premiumTimes:
                            getSupportActionBar().setTitle("Premium Times");
                            item.setChecked(true);
                            newsSource = "premiumTimes";
                            premiumTimes[0] = new DownloadTaskPremiumTimes(MainActivity.this, newsSource, customTheme);
                            premiumTimes[0].execute("https://www.premiumtimesng.com/feed");
                            mDrawerLayout.closeDrawers();
                            break;
                        case R.id.newTelegraph:
                            getSupportActionBar().setTitle("New Telegraph");
                            item.setChecked(true);
                            newsSource = "newTelegraph";
                            telegraph[0] = new DownloadTaskTelegraph(MainActivity.this, newsSource, customTheme);
                            telegraph[0].execute("https://www.newtelegraphng.com/feed/");
                            mDrawerLayout.closeDrawers();
                            break;
                        case R.id.independent:
                            getSupportActionBar().setTitle("Independent");
                            item.setChecked(true);
                            newsSource = "independent";
                            independent[0] = new DownloadTaskIndependent(MainActivity.this, newsSource, customTheme);
                            independent[0].execute("https://independent.ng/feed/");
                            mDrawerLayout.closeDrawers();
                            break;
                        case R.id.leadership:
                            getSupportActionBar().setTitle("Leadership");
                            item.setChecked(true);
                            newsSource = "leadership";
                            leadership[0] = new DownloadTaskLeadership(MainActivity.this, newsSource, customTheme);
                            leadership[0].execute("https://leadership.ng/feed/");
                            mDrawerLayout.closeDrawers();
                            break;
                        case R.id.nta:
                            getSupportActionBar().setTitle("N T A");
                            item.setChecked(true);
                            newsSource = "NTA";
                            nta[0] = new DownloadTaskNTA(MainActivity.this, newsSource, customTheme);
                            nta[0].execute("https://www.nta.ng/feed/");
                            mDrawerLayout.closeDrawers();
                            break;
                        case R.id.settingsss:
                            getSupportActionBar().setTitle("Settings");
                            item.setChecked(true);
                            // This order must match the indexes that onCreate's second switch
                            // produces; changing it without updating that switch preselects the
                            // wrong row.
                            final String[] theme = {"Green", "Brown", "Blue", "Dracula"};
                            new AlertDialog.Builder(MainActivity.this)
                                    .setTitle("Themes")
                                    .setSingleChoiceItems(theme, newCheckedItem, new DialogInterface.OnClickListener()
                                    {
                                        // Each tap saves the choice at once, so a choice made
                                        // before Cancel still takes effect the next time the
                                        // activity is created.
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int position)
                                        {
                                            // Maps the dialog row to the stored name: 0 green, 1
                                            // brown, 2 blue, 3 dracula. These are the strings that
                                            // onCreate's first switch reads.
                                            switch (position)
                                            {
                                                case 0:
                                                    sharedPreferences.edit().putString("customThemes", "green").apply();
                                                    break;
                                                case 1:
                                                    sharedPreferences.edit().putString("customThemes", "brown").apply();
                                                    break;
                                                case 2:
                                                    sharedPreferences.edit().putString("customThemes", "blue").apply();
                                                    break;
                                                case 3:
                                                    sharedPreferences.edit().putString("customThemes", "dracula").apply();
                                                    break;
                                            }
                                        }
                                    })
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i)
                                        {
                                            // Recreating the activity runs onCreate again, which
                                            // reads the newly saved preference and calls setTheme
                                            // before the layout is inflated.
                                            recreate();
                                        }
                                    }).setNegativeButton("Cancel", null)
                                    .create().show();
                            mDrawerLayout.closeDrawers();
                            break;
                        case R.id.nav_share:
                            item.setChecked(true);
                            // Hands a plain-text subject and store link to any app the user picks
                            // from the chooser. This branch does not close the drawer.
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "All News Nigeria");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.pelvonix.pelvonix");
                            startActivity(Intent.createChooser(shareIntent, "Share using"));
                            break;
                        case R.id.nav_rate:
                            item.setChecked(true);
                            // Uses the market URI scheme, so it needs an app on the device that
                            // handles that scheme.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.pelvonix.pelvonix")));
                            mDrawerLayout.closeDrawers();
                            break;
                    }

                    // Each branch does its own work, and every branch
                    // returns false; the chosen row is marked only by the item.setChecked calls.
                    return false;
                }
            });
            // The default source whose cached headlines are tried first at launch.
            newsSource = "lindaIkeji";
            //show cached news if available, otherwise load This Day
            if (updateListView(newsSource))
            {
                newsSource = "lindaIkeji";
                updateListView(newsSource);
            }
        else
            {
                // When there is no usable cache for the default source, the "This Day" row is
                // marked and its action is performed as if the user had tapped it, which starts
                // that feed's download.
                navigationView.setCheckedItem(R.id.thisDay);
                // performIdentifierAction passes the item to the listener set above, so it must
                // run after setNavigationItemSelectedListener.
                navigationView.getMenu().performIdentifierAction(R.id.thisDay, 0);
            }
            // Tells the RecyclerView that adapter changes do not alter its own size, which lets it
            // skip some re-measuring.
            mRecyclerView.setHasFixedSize(true);
            mLayoutManager = new LinearLayoutManager(this);
            // The adapter receives the list objects held in the static fields at this moment.
            // updateListView later assigns new list objects, so anything keeping these references
            // does not see those later lists.
            mAdapter = new MainAdapter(newsTitle, newsDescription, newsSource, this);
            mRecyclerView.setLayoutManager(mLayoutManager);
            // The click listener is registered through a static method on MainAdapter rather than
            // on this adapter instance.
            MainAdapter.setOnEntryClickListener(new MainAdapter.OnEntryClickListener()
            {
                @Override
                public void onEntryClick(View view, int position)
                {
                    Intent intent = new Intent(getApplicationContext(), NewsActivity.class);
                    // The row position indexes newsLink and newsDescription directly.
                    // updateListView gives all three lists the same length, so a valid title
                    // position is also valid here.
                    intent.putExtra("link", (String) newsLink.get(position));
                    intent.putExtra("description", (String) newsDescription.get(position));
                    intent.putExtra("customTheme", customTheme);
                    startActivity(intent);
                }
            });
            mRecyclerView.setAdapter(mAdapter);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
            {
                @Override
                public void onRefresh()
                {
                    // Refresh does not reload any feed; it only hides the spinner after 5000 ms.
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }, 5000);
                }
            });
            //adding banner ad 
            MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
            // The ad request is built and loaded after the Mobile Ads SDK is initialized on the
            // line above.
            mAdView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
        catch (Exception e)
        {
            // Failures are printed to the log only; the activity stays open with whatever setup
            // finished before the exception.
            e.printStackTrace();
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toggle handles taps on the home icon by opening or closing the drawer, and other
        // items go to the default handling.
        if (mToggle.onOptionsItemSelected(item))
        {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    //loading the cached news of a source into the title, link and description lists
    public static boolean updateListView(String newsSource)
    {
        // Any failure inside, including a missing helper, a null stored value or a short array, is
        // printed and turned into a false return.
        try
        {
            // Opens or reuses the helper's database connection; it is closed below only when no
            // row is found.
            SQLiteDatabase sqLiteDatabase = helper.getReadableDatabase();
            Gson gson = new Gson();
            // The source is bound as a query argument, so its text cannot change the SQL; only the
            // table name is concatenated.
            Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM " + DatabaseHelper.tableName + " WHERE newsSource = ? ", new String[]{newsSource});
            int newsSourceIndex = cursor.getColumnIndex("newsSource");
            int newsTitleSizeIndex = cursor.getColumnIndex("newsTitleSize");
            int newsContentIndex = cursor.getColumnIndex("newsContent");
            // Only the first matching row is read; if several rows share the source, later ones
            // are ignored.
            if (cursor.moveToFirst())
            {
                System.out.println(cursor.getString(newsSourceIndex));
                // Gson decodes the JSON array into a plain ArrayList. A null column value makes
                // fromJson return null, and the toString call below then throws, which is caught
                // and yields false.
                allNews = gson.fromJson(cursor.getString(newsContentIndex), ArrayList.class);
                System.out.println(allNews.toString());
                int titleSize = cursor.getInt(newsTitleSizeIndex);
                System.out.println("title size "+titleSize);
                // The stored array is three equal blocks: titles, links, descriptions. For
                // example, a titleSize of 3 gives titles at 0 to 2, links at 3 to 5 and
                // descriptions at 6 to 8.
                int descriptionStart = titleSize * 2;
                List<Object> titleList = allNews.subList(0,titleSize);
                // subList returns a view onto allNews, so it is copied into a new list that later
                // changes to allNews cannot affect.
                newsTitle = new ArrayList<>(titleList);

                List<Object> linkList = allNews.subList(titleSize, descriptionStart);
                newsLink = new ArrayList<>(linkList);

                // If the stored array holds fewer than titleSize × 3 items, subList throws
                // IndexOutOfBoundsException, so the method returns false after the title and link
                // lists have already been replaced.
                List<Object> descriptionList = allNews.subList(descriptionStart, titleSize * 3);
                newsDescription = new ArrayList<>(descriptionList);

                // On success the cursor is closed but the helper stays open for later reads.
                cursor.close();
                return true;
            }
            // No cached row for this source: resources are released and the lists keep their
            // previous contents.
            cursor.close();
            helper.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        // False means nothing was loaded, so onCreate falls back to downloading a feed.
        return false;
    }
    private AdView mAdView;
    /**
     * Holds the "customThemes" key that both onCreate and the Settings dialog use.
     */
    SharedPreferences sharedPreferences;

    public static int newsTitleSize;
    /**
     * These three lists run in parallel by index: entry i of each describes the same story.
     */
    public static ArrayList<Object> newsTitle = new ArrayList<>();
    public static ArrayList<Object> newsLink = new ArrayList<>();
    public static ArrayList<Object> newsDescription = new ArrayList<>();

    /**
     * Static so that code outside this instance can reach the current list, adapter and layout
     * manager.
     */
    static RecyclerView.Adapter mAdapter;
    static RecyclerView mRecyclerView;
    static RecyclerView.LayoutManager mLayoutManager;

    public static ArrayAdapter<Object> arrayAdapter;

    public static ProgressBar progressBar;
    static RelativeLayout relativeProgressBar;
    /**
     * Holds the whole decoded array from the last successful updateListView call; the three lists
     * above are copied out of it.
     */
    public static ArrayList<Object> allNews = new ArrayList<>();
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The key of the source on display. It is both the database lookup key and the value passed to
     * each download task and to the adapter.
     */
    static String newsSource;
}
