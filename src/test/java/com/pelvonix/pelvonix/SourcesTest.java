/*
 * Checks each drawer source end to end: a feed shaped as that source's parser expects is served at
 * its URL, the source is tapped, and the action bar title, rows, cached database row and link
 * opened by each row are compared with formats over three headlines. reads holds this shared path
 * and then serves an error page to show that a failed fetch keeps the rows; the per-source tests
 * differ only in the feed's shape and the expected formats. The last tests cover an unreachable
 * source, taps made while a refresh is pending, and a start that uses a cached source and fetches
 * nothing.
 */
package com.pelvonix.pelvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Each drawer source: its task reads a feed shaped as its code parses it, lists it, caches it, and a row opens its link. */
@RunWith(RobolectricTestRunner.class)
public class SourcesTest {
    /** Three headlines, as a feed escapes them and as a row shows them. */
    static final String[] ESCAPED = {"Senate passes budget", "Naira &amp; dollar", "Eagles win"};
    /**
     * HEADLINES[i] is ESCAPED[i] with &amp; decoded, the form that rows and cache hold; index i is
     * item number i + 1.
     */
    static final String[] HEADLINES = {"Senate passes budget", "Naira & dollar", "Eagles win"};
    /** A channel with one title and link of its own, and one with an image block that adds another. */
    static final String CHANNEL = "<rss><channel><title>Site</title><link>https://site.ng</link><description>News</description>";
    /**
     * The image block gives the feed a second channel-level title and link besides the channel's
     * own, before any item.
     */
    static final String IMAGE = CHANNEL + "<image><title>Site</title><link>https://site.ng</link></image>";

    /**
     * A fresh folder for each test, so feeds served by one test are gone in the next.
     */
    @Rule
    public TemporaryFolder sites = new TemporaryFolder();

    @Before
    public void setUp() {
        // Clears MainActivity's static lists and points the feed folder at this test's folder
        // before anything is served.
        Host.prepare(sites.getRoot().getPath());
    }

    /** Items from a template: %1$s is the escaped headline, %2$d the item's number. */
    static String items(String template) {
        // For example, the template "<title>%s</title>" with i = 1 appends "<title>Naira &amp;
        // dollar</title>", because %s takes the first argument and %2$d names the second.
        StringBuilder feed = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            feed.append(String.format(template, ESCAPED[i], i + 1));
        }
        return feed.toString();
    }

    /**
     * Wraps each formatted item in an item element and closes the channel after the head.
     */
    static String rss(String head, String template) {
        return head + items("<item>" + template + "</item>") + "</channel></rss>";
    }

    /**
     * Serves the feed, opens the app and taps the source. Checks the action bar, each row, the cached
     * row and the link that each row's tap hands to NewsActivity, then that an error page keeps those
     * rows; title, link and description are formats over the unescaped headline and the item's number.
     */
    static MainActivity reads(int item, String source, String url, String feed, String title, String link, String description) throws Exception {
        // The tapped source's feed is served before opening, so the tap fetches it.
        Host.serve(url, feed);
        MainActivity activity = Host.open();
        Host.tap(activity, item);

        // The action bar title must equal the tapped menu item's own title.
        assertEquals(activity.navigationView.getMenu().findItem(item).getTitle(), activity.getSupportActionBar().getTitle());
        List<Object> titles = new ArrayList<>(), links = new ArrayList<>(), descriptions = new ArrayList<>();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            titles.add(String.format(title, HEADLINES[i], i + 1));
            links.add(String.format(link, HEADLINES[i], i + 1));
            descriptions.add(String.format(description, HEADLINES[i], i + 1));
            rows.add(titles.get(i) + " | " + (description.startsWith("https://") ? "[image]" : descriptions.get(i)));
        }
        assertEquals(rows, Host.rows());
        // The cached content is one list with all titles, then all links, then all descriptions,
        // and Host.cached prefixes it with the item count, here 3.
        List<Object> all = new ArrayList<>(titles);
        all.addAll(links);
        all.addAll(descriptions);
        assertEquals("3 " + all, Host.cached(source));
        for (int i = 0; i < 3; i++) {
            // Each click's intent is taken off the queue right away, so each iteration reads only
            // the intent from its own row.
            Host.rowViews().get(i).performClick();
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(NewsActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(links.get(i), opened.getStringExtra("link"));
        }
        // An error page in place of the feed: the task fails quietly and the cached rows stay.
        Host.serve(url, "<html><body>Service Unavailable</body></html>");
        // Tapping again fetches the error page; rows equal to before show that the failed parse
        // left the list unchanged.
        Host.tap(activity, item);
        assertEquals(rows, Host.rows());
        return activity;
    }

    @Test
    public void thisDay() throws Exception {
        reads(R.id.thisDay, "thisDay", "https://www.thisdaylive.com/index.php/feed/",
                rss(CHANNEL, "<title>%s</title><link>https://thisday.ng/%2$d/</link><description><![CDATA[<p>Story %2$d</p> [&#8230;]]]></description>"),
                "%s", "https://thisday.ng/%2$d/", "Story %2$d \u2026 [ ...appeared first on this day]");
    }

    @Test
    public void dailyPost() throws Exception {
        // A feed with the extra image-block title and link before the items; rows must still start
        // at the first item.
        reads(R.id.dailyPost, "dailyPost", "https://dailypost.ng/feed/",
                rss(IMAGE, "<title>%s</title><link>https://dailypost.ng/%2$d/</link><description><![CDATA[<p>Story %2$d</p>]]></description>"),
                "%s", "https://dailypost.ng/%2$d/", "Story %2$d [ ...appeared first on daily post]");
    }

    @Test
    public void guardian() throws Exception {
        // Items without descriptions: each expected description is the headline itself with the
        // source's suffix.
        reads(R.id.guardian, "guardian", "https://guardian.ng/feed/",
                rss(CHANNEL, "<title>%s</title><link>https://guardian.ng/%2$d/</link>"),
                "%s", "https://guardian.ng/%2$d/", "%s [ ...appeared first on the guardian]");
    }

    @Test
    public void silverbird() throws Exception {
        // An image head and a bracketed ellipsis with no paragraph tags; the ellipsis shows bare,
        // as in thisDay.
        reads(R.id.silverbird, "Silverbird", "https://silverbirdtv.com/feed/",
                rss(IMAGE, "<title>%s</title><link>https://silverbirdtv.com/%2$d/</link><description><![CDATA[Story %2$d [&#8230;]]]></description>"),
                "%s", "https://silverbirdtv.com/%2$d/", "Story %2$d \u2026 [ ...appeared first on silverbird]");
    }

    @Test
    public void completeSports() throws Exception {
        // The description carries only an img tag and text, so the image's src is the cached
        // description and rows show [image].
        reads(R.id.completeSports, "completeSports", "https://www.completesportsnigeria.com/feed/",
                rss(IMAGE, "<title>%s</title><link>https://cs.ng/%2$d/</link><description><![CDATA[<img src=\"https://cs.ng/%2$d.jpg\" alt=\"\" />Story]]></description>"),
                "%s", "https://cs.ng/%2$d/", "https://cs.ng/%2$d.jpg");
    }

    @Test
    public void bellaNaija() throws Exception {
        reads(R.id.bellaNaija, "bellaNaija", "https://www.bellanaija.com/feed/",
                rss(CHANNEL, "<title>%s</title><link>https://bellanaija.com/%2$d/</link><description><![CDATA[<p>Story %2$d</p>]]></description>"),
                "%s", "https://bellanaija.com/%2$d/", "Story %2$d [ ...appeared first on bella naija]");
    }

    @Test
    public void theNation() throws Exception {
        reads(R.id.theNation, "theNation", "https://thenationonlineng.net/feed/",
                rss(IMAGE, "<title>%s</title><link>https://thenation.ng/%2$d/</link><description><![CDATA[Story %2$d]]></description>"),
                "%s", "https://thenation.ng/%2$d/", "Story %2$d [ ...appeared first on the nation]");
    }

    @Test
    public void channels() throws Exception {
        reads(R.id.channels, "Channels", "https://www.channelstv.com/feed/",
                rss(CHANNEL, "<title>%s</title><link>https://channelstv.com/%2$d/</link><description><![CDATA[Story %2$d]]></description>"),
                "%s", "https://channelstv.com/%2$d/", "Story %2$d [ ...appeared first on channels]");
    }

    @Test
    public void legit() throws Exception {
        // This feed is comma-separated lines of number, quoted headline, link and image URL; the
        // 140 lines after the three items must appear in neither rows nor cache, and the image
        // URLs make each row show [image].
        StringBuilder feed = new StringBuilder(items("%2$d,\"%1$s\",https://legit.ng/%2$d.html,https://legit.ng/%2$d.jpg,\n"));
        for (int i = 0; i < 140; i++) {
            feed.append("0,\"Older\",https://legit.ng/old.html,https://legit.ng/old.jpg,\n");
        }
        reads(R.id.legit, "legit", "https://www.legit.ng/feed/", feed.toString(),
                "%s", "https://legit.ng/%2$d.html", "https://legit.ng/%2$d.jpg");
    }

    @Test
    public void lindaIkeji() throws Exception {
        // An Atom-style feed: entries have an id and a title but no link element, the id serves as
        // the link, and each description is the headline plus suffix.
        reads(R.id.lindaIkeji, "lindaIkeji", "https://www.lindaikejisblog.com/feed",
                "<feed><title type=\"text\">Blog</title><id>https://lindaikejisblog.com/</id>"
                        + items("<entry><id>https://lindaikejisblog.com/%2$d</id><title>%s</title></entry>") + "</feed>",
                "%s", "https://lindaikejisblog.com/%2$d", "%s [ ...appeared first on linda ikeji]");
    }

    @Test
    public void sunLinksStopAtTheirOwnTag() throws Exception {
        // The "Comment on" prefix is removed but the space after it stays, hence " %s", and each
        // link ends before its "#comment-n" part.
        reads(R.id.sun, "sun", "https://www.sunnewsonline.com/comments/feed/",
                rss(CHANNEL, "<title>Comment on %s</title><link>https://sun.ng/%2$d/#comment-%2$d</link><description><![CDATA[<p>Said %2$d</p>]]></description>"),
                " %s", "https://sun.ng/%2$d/", "Said %2$d [ ...appeared first on the sun]");
    }

    @Test
    public void vanguard() throws Exception {
        // The anchor after the story text is dropped from the description.
        reads(R.id.vanguard, "vanguard", "https://www.vanguardngr.com/feed/",
                rss(IMAGE, "<title>%s</title><link>https://vanguardngr.com/%2$d/</link><description><![CDATA[Story %2$d<a href=\"https://vanguardngr.com/%2$d/\">More</a>]]></description>"),
                "%s", "https://vanguardngr.com/%2$d/", "Story %2$d [ ...appeared first on vanguard]");
    }

    @Test
    public void premiumTimes() throws Exception {
        // Only the first paragraph of the description is kept.
        reads(R.id.premiumTimes, "premiumTimes", "https://www.premiumtimesng.com/feed",
                rss(IMAGE, "<title>%s</title><link>https://premiumtimesng.com/%2$d/</link><description><![CDATA[<p>Story %2$d</p><p>More</p>]]></description>"),
                "%s", "https://premiumtimesng.com/%2$d/", "Story %2$d [ ...appeared first on premium times]");
    }

    @Test
    public void newTelegraph() throws Exception {
        reads(R.id.newTelegraph, "newTelegraph", "https://www.newtelegraphng.com/feed/",
                rss(IMAGE, "<title>%s</title><link>https://newtelegraphng.com/%2$d/</link><description><![CDATA[Story %2$d]]></description>"),
                "%s", "https://newtelegraphng.com/%2$d/", "Story %2$d [ ...appeared first on new telegraph]");
    }

    @Test
    public void independent() throws Exception {
        // An img tag carrying a class attribute still yields its src as the description.
        reads(R.id.independent, "independent", "https://independent.ng/feed/",
                rss(IMAGE, "<title>%s</title><link>https://independent.ng/%2$d/</link><description><![CDATA[<img src=\"https://independent.ng/%2$d.jpg\" class=\"wp-post-image\" />Story]]></description>"),
                "%s", "https://independent.ng/%2$d/", "https://independent.ng/%2$d.jpg");
    }

    @Test
    public void nta() throws Exception {
        // A plain head with a bracketed ellipsis; the suffix spells the source's initials with
        // spaces.
        reads(R.id.nta, "NTA", "https://www.nta.ng/feed/",
                rss(CHANNEL, "<title>%s</title><link>https://nta.ng/%2$d/</link><description><![CDATA[Story %2$d [&#8230;]]]></description>"),
                "%s", "https://nta.ng/%2$d/", "Story %2$d \u2026 [ ...appeared first on n t a]");
    }

    @Test
    public void leadership() throws Exception {
        // An image head and items without descriptions, so descriptions are headlines plus suffix.
        reads(R.id.leadership, "leadership", "https://leadership.ng/feed/",
                rss(IMAGE, "<title>%s</title><link>https://leadership.ng/%2$d/</link>"),
                "%s", "https://leadership.ng/%2$d/", "%s [ ...appeared first on leadership]");
    }

    @Test
    public void anUnreachableSourceShowsItsCachedRows() throws Exception {
        MainActivity activity = reads(R.id.guardian, "guardian", "https://guardian.ng/feed/",
                rss(CHANNEL, "<title>%s</title><link>https://guardian.ng/%2$d/</link>"),
                "%s", "https://guardian.ng/%2$d/", "%s [ ...appeared first on the guardian]");
        List<String> rows = Host.rows();
        // A new empty folder serves no feed at any URL, and prepare also clears the static lists,
        // so the rows after the tap can only come from the cache.
        Host.prepare(sites.newFolder().getPath());

        Host.tap(activity, R.id.guardian);

        assertEquals(rows, Host.rows());
    }

    @Test
    public void rowsTappedWhileARefreshIsParsedOpenTheirOwnLinks() throws Exception {
        MainActivity activity = reads(R.id.guardian, "guardian", "https://guardian.ng/feed/",
                rss(CHANNEL, "<title>%s</title><link>https://guardian.ng/%2$d/</link>"),
                "%s", "https://guardian.ng/%2$d/", "%s [ ...appeared first on the guardian]");
        // A one-item feed replaces the three-item one, so a finished refresh lists a single row.
        Host.serve("https://guardian.ng/feed/", CHANNEL + "<item><title>Later</title><link>https://guardian.ng/later/</link></item></channel></rss>");

        // Taps the source without idling the main looper; runAll runs the download's background
        // work, but nothing it posts back to the main thread has run yet.
        activity.navigationView.getMenu().performIdentifierAction(R.id.guardian, 0);
        Host.tasks.runAll();
        // Row 2 still shows the old third item and must open its own link, not one from the
        // pending result.
        Host.rowViews().get(2).performClick();

        assertEquals("https://guardian.ng/3/", shadowOf(activity).getNextStartedActivity().getStringExtra("link"));
        // Idling the looper now delivers the refresh, and the list becomes the single "Later" row.
        Host.finishTasks();
        assertEquals(List.of("Later | Later [ ...appeared first on the guardian]"), Host.rows());
    }

    @Test
    public void startShowsCachedLindaIkejiAndFetchesNothing() throws Exception {
        // This feed has no title element before its entries, and its links use another host.
        reads(R.id.lindaIkeji, "lindaIkeji", "https://www.lindaikejisblog.com/feed",
                "<feed><id>https://lindaikejisblog.com/</id>" + items("<entry><id>https://l.ng/%2$d</id><title>%s</title></entry>") + "</feed>",
                "%s", "https://l.ng/%2$d", "%s [ ...appeared first on linda ikeji]");
        List<String> rows = Host.rows();
        // A feed for the thisDay source is served; a start that fetched it would leave a thisDay
        // cache row.
        Host.serve("https://www.thisdaylive.com/index.php/feed/", rss(CHANNEL, "<title>%s</title><link>https://thisday.ng/%2$d/</link>"));
        // Clearing the title list means the new activity cannot reuse the titles left in memory by
        // the first one.
        MainActivity.newsTitle.clear();

        Host.open();

        // Equal rows and no thisDay cache row show that the start listed the cached source and
        // fetched nothing.
        assertEquals(rows, Host.rows());
        assertNull(Host.cached("thisDay"));
    }
}
