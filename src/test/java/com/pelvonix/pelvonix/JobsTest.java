/*
 * Drives MainActivity and NewsActivity under Robolectric as a user would: opening an article
 * online and offline, going back, the trending page, choosing a theme, the dialogs, sharing and
 * rating, the daily headline alarm, and the swipe and drawer controls. Before each test, setUp
 * clears the app's static lists through Host.prepare and serves a ten-item feed at the thisDay
 * URL, so the load that Host.open waits for has rows to list. Intents that the main screen starts
 * are read back from its shadow and opened in NewsActivity with openArticle. tearDown undoes the
 * time zone that the alarm test sets.
 */
package com.pelvonix.pelvonix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The app's jobs besides reading a source, each started as a user starts it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * A fresh folder for each test holds the served feeds, so a feed written by one test cannot be
     * read by another.
     */
    @Rule
    public TemporaryFolder sites = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // Host.prepare has to come before serve: it sets the feed folder that serve writes into
        // and clears MainActivity's static lists, which would otherwise keep rows from an earlier
        // test.
        Host.prepare(sites.getRoot().getPath());
        StringBuilder feed = new StringBuilder("<rss><channel><title>THISDAYLIVE</title><link>https://thisday.ng</link>");
        for (int i = 0; i < 10; i++) {
            feed.append("<item><title>Story ").append(i).append("</title><link>https://thisday.ng/").append(i)
                    .append("/</link><description><![CDATA[<p>About ").append(i).append("</p>]]></description></item>");
        }
        // This is the feed that the first load reads when nothing is cached, so it supplies the
        // rows that these tests tap.
        Host.serve("https://www.thisdaylive.com/index.php/feed/", feed + "</channel></rss>");
    }

    @After
    public void tearDown() {
        // Passing null restores the JVM's own default zone, undoing the fixed zone set by the
        // daily headline test before the next test computes any time.
        TimeZone.setDefault(null);
    }

    /**
     * Takes the next intent that the activity started off the shadow's queue, so a second call
     * returns the intent after it, or null.
     */
    static Intent nextStarted(MainActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Runs NewsActivity through create, start, resume and visible with the given intent, as the
     * platform does when that intent is started.
     */
    static NewsActivity openArticle(Intent intent) {
        return Robolectric.buildActivity(NewsActivity.class, intent).setup().get();
    }

    /**
     * With the third argument true, a colorPrimary that is a reference is followed to its final
     * value, so data holds the color itself.
     */
    static int colorPrimary(android.app.Activity activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }

    /** The drawer slides as the window draws: lets the slide's time pass, then draws. */
    static void slide(MainActivity activity) {
        // Lets a second of main-looper time pass, covering the drawer's slide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Draws the whole window into a 1080 by 1920 bitmap to run a draw pass, then idles the
        // looper so that anything posted during drawing also runs.
        activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aRowOpensItsArticleOnlineAndItsDescriptionOffline() {
        MainActivity activity = Host.open();
        Host.rowViews().get(1).performClick();
        Intent intent = nextStarted(activity);

        WebView webView = openArticle(intent).findViewById(R.id.webView);
        assertEquals("https://thisday.ng/1/", shadowOf(webView).getLastLoadedUrl());

        // A null active network makes the device look offline when the article screen is created.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        NewsActivity offline = openArticle(intent);
        // Offline, the paragraph tags are stripped from the description, the source's suffix is
        // added to it, and the WebView is given no URL.
        assertEquals("About 1 [ ...appeared first on this day]", ((TextView) offline.findViewById(R.id.textView)).getText().toString());
        assertEquals(null, shadowOf((WebView) offline.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInTheArticleThenClosesIt() {
        // A hand-made intent with an empty customTheme is enough to open an article, without
        // building the main screen.
        NewsActivity article = openArticle(new Intent().putExtra("link", "https://thisday.ng/1/").putExtra("customTheme", ""));
        WebView webView = article.findViewById(R.id.webView);
        // When the page has history, back goes to the WebView: one goBack call and the activity
        // stays open; once there is no history, back finishes it.
        shadowOf(webView).setCanGoBack(true);
        article.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(article.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        article.onBackPressed();
        assertTrue(article.isFinishing());
    }

    @Test
    public void trendingOpensGoogleNewsInTheCurrentTheme() {
        // commit writes the preference synchronously, so the saved theme is in place before the
        // activity reads it at creation.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.pelvonix.pelvonix", Context.MODE_PRIVATE).edit().putString("customThemes", "blue").commit();
        MainActivity activity = Host.open();
        Host.tap(activity, R.id.trending);

        Intent intent = nextStarted(activity);
        // Trending opens the in-app article screen rather than a browser, and passes the saved
        // theme name on as customTheme.
        assertEquals(NewsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("blue", intent.getStringExtra("customTheme"));
        WebView webView = openArticle(intent).findViewById(R.id.webView);
        assertEquals("https://news.google.com.ng/", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aChosenThemeIsSavedAndAppliedToBothScreens() {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("com.pelvonix.pelvonix", Context.MODE_PRIVATE).edit().putString("customThemes", "blue").commit();
        // The controller is kept because, after the theme is changed, its get returns the
        // recreated activity and not the one created here.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Host.finishTasks();
        assertEquals(app.getColor(R.color.bluePrimary), colorPrimary(controller.get()));

        Host.tap(controller.get(), R.id.settingsss);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Themes", shadowOf(dialog).getTitle());
        assertArrayEquals(new CharSequence[]{"Green", "Brown", "Blue", "Dracula"}, shadowOf(dialog).getItems());
        // Position 2 is Blue, the theme saved above, so the dialog opens with the current choice
        // checked.
        assertEquals(2, dialog.getListView().getCheckedItemPosition());

        // Clicking Dracula, item 3, saves "dracula" at once, before any button is pressed.
        shadowOf(dialog).clickOnItem(3);
        assertEquals("dracula", app.getSharedPreferences("com.pelvonix.pelvonix", Context.MODE_PRIVATE).getString("customThemes", ""));
        // After the positive button, idling the looper lets the activity be recreated, and
        // finishTasks completes the new activity's load so that its rows exist.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Host.finishTasks();

        MainActivity recreated = controller.get();
        assertEquals(app.getColor(R.color.draculaPrimary), colorPrimary(recreated));
        // An article opened from the recreated screen also takes the Dracula primary color, so the
        // theme reaches NewsActivity through the intent.
        Host.rowViews().get(0).performClick();
        assertEquals(app.getColor(R.color.draculaPrimary), colorPrimary(openArticle(nextStarted(recreated))));
    }

    @Test
    public void creditsAndAboutUsShowTheirDialogs() {
        // Checks only each dialog's title and its items or the start of its message, reading each
        // dialog as the latest one shown.
        MainActivity activity = Host.open();
        Host.tap(activity, R.id.credits);
        AlertDialog credits = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Credits", shadowOf(credits).getTitle());
        assertArrayEquals(new CharSequence[]{"Sam Rivers", "Jordan Blake", "Casey Lane", "Robin Hale", "Taylor Quinn", "Morgan Ellis"}, shadowOf(credits).getItems());

        Host.tap(activity, R.id.aboutUs);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("About All News Nigeria", shadowOf(about).getTitle());
        assertTrue(shadowOf(about).getMessage().toString().startsWith("All News Nigeria is a news reader application"));
    }

    @Test
    public void shareSendsTheStoreLinkAndRateOpensTheMarket() {
        MainActivity activity = Host.open();
        Host.tap(activity, R.id.nav_share);
        // Share wraps a plain-text ACTION_SEND in a chooser; the inner intent is read from the
        // chooser's EXTRA_INTENT.
        Intent chooser = nextStarted(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("https://play.google.com/store/apps/details?id=com.pelvonix.pelvonix", send.getStringExtra(Intent.EXTRA_TEXT));

        Host.tap(activity, R.id.nav_rate);
        Intent rate = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(Uri.parse("market://details?id=com.pelvonix.pelvonix"), rate.getData());
    }

    @Test
    public void theDailyHeadlineIsNotifiedAndOpensItsArticle() {
        // A zone where it is now 14:30, after the day's 8:30: the alarm is set for the next morning.
        long now = System.currentTimeMillis(), hour = 3600000;
        // The offset is ((14.5h - now + 12h) mod 24h) - 12h, which lies in [-12h, 12h) and puts
        // local time at 14:30; for example, with UTC time of day 10:00 it gives (14.5 - 10 + 12)
        // mod 24 - 12 = +4.5h, which fits in an int in milliseconds.
        TimeZone.setDefault(new SimpleTimeZone((int) (Math.floorMod(14 * hour + hour / 2 - now + 12 * hour, 24 * hour) - 12 * hour), "14:30"));
        MainActivity activity = Host.open();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Calendar.getInstance uses the new default zone, so the hour and minute read here are
        // local to that zone.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        // A trigger within 24 hours after now means the next morning's 8:30, since today's 8:30
        // passed at 14:30; INTERVAL_DAY makes the alarm repeat daily.
        assertTrue(alarm.getTriggerAtMs() > now && alarm.getTriggerAtMs() < now + 24 * hour);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

        // Idling the main looper after the alarm fires lets the work it starts run and post its
        // notification.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        String headline = notification.extras.getString(Notification.EXTRA_TEXT);
        assertTrue(headline, headline.matches("Story \\d"));
        // getSavedIntent returns the intent that the notification's PendingIntent would start.
        Intent article = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NewsActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("https://thisday.ng/" + headline.substring(6) + "/", article.getStringExtra("link"));
    }

    @Test
    public void swipeHidesTheSpinnerAfterFiveSecondsAndHomeTogglesTheDrawer() {
        MainActivity activity = Host.open();
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeToRefresh);
        swipe.setRefreshing(true);
        // The refresh listener is taken from the mListener field by reflection and called
        // directly, as a swipe does; setRefreshing(true) first shows the spinner that it must
        // hide.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        // Still refreshing at 4900 ms and stopped 100 ms later pins the hide delay at five
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertTrue(swipe.isRefreshing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(swipe.isRefreshing());

        // Each home click toggles the drawer, and slide lets the animation finish before
        // isDrawerOpen is read.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        slide(activity);
        assertTrue(activity.mDrawerLayout.isDrawerOpen(GravityCompat.START));
        shadowOf(activity).clickMenuItem(android.R.id.home);
        slide(activity);
        assertFalse(activity.mDrawerLayout.isDrawerOpen(GravityCompat.START));
    }
}
