/*
 * Checks a first start with an empty cache: the app opens on the thisDay source, lists its two
 * served items, titles the action bar "This Day" and caches both items.
 */
package com.pelvonix.pelvonix;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public TemporaryFolder sites = new TemporaryFolder();

    @Before
    public void setUp() {
        Host.prepare(sites.getRoot().getPath());
    }

    @Test
    public void opensOnThisDayWhenNothingIsCached() throws Exception {
        // The first title holds an escaped ampersand, which both rows and cache must show decoded
        // as &.
        Host.serve("https://www.thisdaylive.com/index.php/feed/", "<rss><channel><title>THISDAYLIVE</title><link>https://www.thisdaylive.com</link>"
                + "<item><title>Budget &amp; Senate</title><link>https://t.ng/1</link><description><![CDATA[<p>Passed.</p>]]></description></item>"
                + "<item><title>Naira</title><link>https://t.ng/2</link><description><![CDATA[<p>Steady.</p>]]></description></item>"
                + "</channel></rss>");

        MainActivity activity = Host.open();

        assertEquals("This Day", activity.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Budget & Senate | Passed. [ ...appeared first on this day]",
                "Naira | Steady. [ ...appeared first on this day]"), Host.rows());
        // The cache row holds the count 2, then both titles, both links and both descriptions,
        // each description carrying the suffix.
        assertEquals("2 [Budget & Senate, Naira, https://t.ng/1, https://t.ng/2, Passed. [ ...appeared first on this day], "
                + "Steady. [ ...appeared first on this day]]", Host.cached("thisDay"));
    }
}
