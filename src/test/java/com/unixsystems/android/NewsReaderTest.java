/*
 * Drives the whole app end to end. Each test copies the sample feeds into a fresh temporary
 * folder, serves them through NewsSites as the HTTP proxy, starts MainActivity and reads the pages
 * back as text through Start's page, screen and settle. A test changes what the sites return
 * before a download: it rewrites or deletes files under that folder, stops the server or points
 * the proxy port elsewhere. page() or settle() must follow anything that starts a download,
 * because screen() reads the views as they stand. Expected cards are strings in screen()'s format.
 */
package com.unixsystems.android;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.Start.page;
import static stubs.Start.screen;
import static stubs.Start.settle;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.brameza.subpages.Distros;
import com.brameza.subpages.HotTopics;
import com.brameza.subpages.OtherNews;
import com.brameza.subpages.Security;
import com.sun.net.httpserver.HttpServer;
import com.unixsystems.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.stream.Stream;

// The app as it is joined: MainActivity under Robolectric, with the news sites' stand-in serving
// the sample feeds of stubs/feeds (one for each page) plus a second Hot Topics feed.
@RunWith(RobolectricTestRunner.class)
public class NewsReaderTest {
    /**
     * A pubDate element spliced into items that tests write. Its cards show the date without the
     * weekday on Hot Topics (see PATCH) and with the offset on Distros.
     */
    static final String DATE = "<pubDate>Wed, 16 Dec 2026 08:00:00 +0000</pubDate>";
    /**
     * Hot Topics' expected cards from the sample Linux feed. The first has header and source both
     * Linux; the second has only four fields because its header is hidden.
     */
    static final List<String> LINUX = asList(
            "Linux | Linux | 15 Dec 2026 09:30:00 | Kernel 7.2 brings a faster scheduler | The new release lands this week. Details at http://www.zdnet.com/topic/linux/",
            "Open Source | 14 Dec 2026 17:05:00 | Why the desktop's year came quietly | More users than ever run it at home.");
    /**
     * The only card from the second feed that serve() writes. It is that feed's first card, so it
     * shows the header; its body holds no link, which the long-press test relies on.
     */
    static final String PATCH = "Security | Security | 16 Dec 2026 08:00:00 | Patch day | No link here.";
    /**
     * Distros' expected cards. The date field keeps a leading space and its offset, so these
     * strings must match exactly, spaces included.
     */
    static final List<String> UBUNTU = asList(
            "Ubuntu | Ubuntu |  15 Dec 2026 06:00:00 +0000 | USN-8123-1: OpenSSL vulnerabilities | Several security issues were fixed in OpenSSL.",
            "Ubuntu |  14 Dec 2026 22:40:00 +0000 | USN-8124-1: curl vulnerability | curl could be made to crash.");

    /**
     * A new folder per test, so a feed that one test rewrites or deletes is back to the sample for
     * the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * The proxy for the current test; stop() ends it after each test.
     */
    HttpServer sites;

    @Before
    public void serve() throws IOException {
        // Files.walk gives the start folder first, and skip(1) drops it: relativized it is an
        // empty name, and copying onto the existing root would fail. Walk order puts each folder
        // before its files, so Files.copy creates the folder, empty, before its files arrive.
        Path sample = Paths.get("stubs/feeds");
        try (Stream<Path> files = Files.walk(sample).skip(1)) {
            // A plain loop lets the IOException from Files.copy leave serve(), which a lambda
            // passed to forEach could not do.
            for (Path file : (Iterable<Path>) files::iterator)
                Files.copy(file, folder.getRoot().toPath().resolve(sample.relativize(file).toString()));
        }
        // Hot Topics' second feed: a card without a link and with two plain categories, and an
        // item without a guid.
        feed("www.zdnet.com/topic/security/mediafed.xml", "ZDNet - Security",
                "<item><guid>1</guid><title>Patch day</title>" + DATE
                + "<category>Security</category><category>Patches</category><description>No link here.</description></item>"
                + "<item><title>Not a card</title><link>http://x/</link></item>");
        // Started only once all files are in place. It also sets the http.proxyHost and
        // http.proxyPort properties, so the app's downloads reach it.
        sites = stubs.NewsSites.start(folder.getRoot());
    }

    @After
    public void stop() {
        // Zero means no wait for open exchanges. The proxy properties stay set until the next
        // test's serve() overwrites them.
        sites.stop(0);
    }

    /**
     * Writes an RSS document with one channel of the given title around the raw items, at the
     * host/path layout that NewsSites maps requests to. An existing file is replaced, and an empty
     * items string gives a channel with no items.
     */
    void feed(String path, String title, String items) throws IOException {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("<rss><channel><title>" + title + "</title>" + items + "</channel></rss>").getBytes("UTF-8"));
    }

    /**
     * setup() takes the activity through create, start and resume and makes it visible, so the
     * pager has built its first pages; their downloads may still be running.
     */
    MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Works only while the search item sits in the action bar as an ActionMenuItemView.
     */
    MenuItem search(MainActivity activity) {
        return ((ActionMenuItemView) activity.findViewById(R.id.action_search)).getItemData();
    }

    MenuItem search(MainActivity activity, String text) {
        MenuItem search = search(activity);
        // Expanding first provides the action view. setQuery with submit false fires only the
        // text-change listener, so filtering follows typed text, not a submitted search.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery(text, false);
        return search;
    }

    View card(Fragment page, int position) {
        // getChildAt counts laid-out rows, so position equals the adapter position only while the
        // list starts at its first item.
        return ((RecyclerView) page.getView().findViewById(R.id.recyclerview)).getChildAt(position);
    }

    void longPress(Fragment page, int position) {
        View card = card(page, position);
        long now = SystemClock.uptimeMillis();
        ((View) card.getParent()).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, card.getX() + 1, card.getY() + 1, 0));
        // Moving the main looper's clock one second, past the long-press timeout, runs that
        // pending check and opens the options dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Clicks a row of the newest dialog's list as a tap would, with position and id both set to
     * option and no row view. The tests use option 0 to read more and option 1 to share.
     */
    void pickOption(int option) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option, option);
    }

    void refresh(Fragment page) {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) page.getView().findViewById(R.id.swipeRefreshLayout);
        // setRefreshing(true) shows the spinner but does not call the listener. The private
        // listener is therefore read by reflection and called, as a swipe would do.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
    }

    @Test
    public void startShowsTheSearchActionAndAPagerOfTheFourPages() throws Exception {
        MainActivity activity = start();
        // Selecting page 0 waits out the first downloads before the action bar and search item are
        // read.
        page(activity, 0);
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals("Search", search(activity).getTitle());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        Class<?>[] pages = { HotTopics.class, Distros.class, Security.class, OtherNews.class };
        assertEquals(pages.length, pager.getAdapter().getCount());
        // page() selects each position so the pager has created its fragment before the tag
        // lookup.
        for (int i = 0; i < pages.length; i++)
            assertEquals(pages[i], page(activity, i).getClass());
    }

    @Test
    public void hotTopicsListsEachItemOnceWithTheHeaderOnItsFeedsFirstCard() throws Exception {
        Fragment page = page(start(), 0);
        // The item without a guid makes no card, and each remaining item appears once.
        assertEquals(asList(LINUX.get(0), LINUX.get(1), PATCH), screen(page));
        TextView body = (TextView) card(page, 0).findViewById(R.id.bodyInfo);
        // The address in the body text became a URLSpan, and LinkMovementMethod makes it respond
        // to taps.
        assertEquals("http://www.zdnet.com/topic/linux/", ((Spanned) body.getText()).getSpans(0, body.length(), URLSpan.class)[0].getURL());
        assertTrue(body.getMovementMethod() instanceof LinkMovementMethod);
    }

    @Test
    public void distrosReadHeaderAndSourceAfterTheColon() throws Exception {
        assertEquals(UBUNTU, screen(page(start(), 1)));
    }

    @Test
    public void securityKeepsTheBodyAfterTheFirstColonAndNamesItsLinks() throws Exception {
        // The body starts after the first colon of its text while headlines keep their own colons,
        // and the first description's link appears by name in the body.
        assertEquals(asList(
                "Advisories | Advisories | 15 Dec 2026 07:20:00 | Debian: DSA-6001-1: nginx security update | A flaw was found in This is a nginx Link.",
                "Advisories | 14 Dec 2026 19:10:00 | Fedora 43: sudo update | The sudo package fixes a local privilege issue."),
                screen(page(start(), 2)));
    }

    @Test
    public void otherNewsKeepsItsIphoneFeedApartFromHotTopicsLinuxFeed() throws Exception {
        // An item without a link, written twice into Other News' iOS feed. Both copies are
        // expected as cards, the first with the header.
        String item = "<item><guid>3</guid><title>iOS 27</title><pubDate>16 Dec 2026 08:00:00 +0000</pubDate><category>iOS</category><description>d</description></item>";
        feed("www.zdnet.com/topic/ios/mediafed.xml", "ZDNet - iOS", item + item);
        MainActivity activity = start();
        // Order matters here: Other News stores its feeds first and Hot Topics stores after it. If
        // both used one storage name, the fallback below would give the Linux cards.
        page(activity, 3);
        Fragment hot = page(activity, 0);
        refresh(hot);
        settle();
        assertEquals(asList(LINUX.get(0), LINUX.get(1), PATCH), screen(hot));
        // Its download now fails, so Other News lists what it stored under its own name.
        new File(folder.getRoot(), "www.zdnet.com/topic/iphone/mediafed.xml").delete();
        Fragment other = page(activity, 3);
        refresh(other);
        settle();
        // The stored iPhone cards come first, then the freshly downloaded iOS ones, each feed with
        // the header on its own first card.
        assertEquals(asList(
                "iPhone | iPhone | 15 Dec 2026 11:00:00 | The new iPhone battery test | Two days on one charge, see http://www.zdnet.com/topic/iphone/",
                "Mobility | 13 Dec 2026 08:15:00 | Apps that moved to the web | A look at five of them.",
                "iOS | iOS | 16 Dec 2026 08:00:00 | iOS 27 | d", "iOS | 16 Dec 2026 08:00:00 | iOS 27 | d"),
                screen(other));
    }

    @Test
    public void offlineShowsTheStoredFeedsOrNewsIsUnavailable() throws Exception {
        start();
        // The first activity's pager creates only the current page and its neighbour, ViewPager's
        // default offscreen limit being one. So only Hot Topics and Distros download and store
        // their feeds.
        settle();
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        sites.stop(0);
        MainActivity activity = start();
        assertEquals(UBUNTU, screen(page(activity, 1)));
        // Security never stored anything, so its list is hidden and the status text shows instead.
        assertEquals(asList("News is Unavailable"), screen(page(activity, 2)));
    }

    @Test
    public void refreshAfterASearchShowsTheChangedFeeds() throws Exception {
        MainActivity activity = start();
        Fragment page = page(activity, 1);
        // The search is opened and closed before the refresh, so the refreshed list must be
        // neither filtered nor stale.
        search(activity, "curl").collapseActionView();
        String item = "<item><guid>9</guid><title>USN-9001-1: new</title>" + DATE + "<description>d</description></item>";
        // Replaces the Distros feed with two copies of one item.
        feed("www.linuxsecurity.com/static-content/ubuntu.rss", "LinuxSecurity.com: Ubuntu", item + item);
        refresh(page);
        settle();
        String card = " 16 Dec 2026 08:00:00 +0000 | USN-9001-1: new | d";
        assertEquals(asList("Ubuntu | Ubuntu | " + card, "Ubuntu | " + card), screen(page));
        // The refresh must end by turning the spinner off.
        assertFalse(((SwipeRefreshLayout) page.getView().findViewById(R.id.swipeRefreshLayout)).isRefreshing());
    }

    @Test
    public void searchKeepsHeadlinesHoldingTheTextInAnyCaseAndClosingRestores() throws Exception {
        MainActivity activity = start();
        Fragment page = page(activity, 0);
        MenuItem search = search(activity, "KERNEL");
        // Upper-case text still matches the Kernel headline, and no other headline contains it.
        assertEquals(asList(LINUX.get(0)), screen(page));
        search.collapseActionView();
        // Closing the search restores the full list in its first order.
        assertEquals(asList(LINUX.get(0), LINUX.get(1), PATCH), screen(page));
    }

    @Test
    public void longPressSharesHeadlineAndLinkAndOffersNothingWithoutALink() throws Exception {
        MainActivity activity = start();
        Fragment page = page(activity, 0);
        // Card 0 of Hot Topics has a link, so the long press opens the options, and option 1
        // shares.
        longPress(page, 0);
        pickOption(1);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Kernel 7.2 brings a faster scheduler\nhttp://www.zdnet.com/article/kernel-7-2-brings-a-faster-scheduler/",
                share.getStringExtra(Intent.EXTRA_TEXT));
        // Card 2 is PATCH, whose item has no link. Pressing it must open no dialog, so the count
        // of shown dialogs stays the same.
        int shown = ShadowDialog.getShownDialogs().size();
        longPress(page, 2);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void readMoreOpensTheArticleScreenOnTheCardsLink() throws Exception {
        MainActivity activity = start();
        // Card 1 of Other News; option 0 reads more.
        longPress(page(activity, 3), 1);
        pickOption(0);
        // The intent the activity started is fed to a new NewsDetail, whose WebView is the only
        // child of the content frame.
        NewsDetail detail = Robolectric.buildActivity(NewsDetail.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        WebView web = (WebView) ((ViewGroup) detail.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://www.zdnet.com/article/apps-that-moved-to-the-web/", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void loaderShowsWhileFeedsDownloadAndAFailedDownloadListsTheStoredFeeds() throws Exception {
        MainActivity activity = start();
        Fragment page = page(activity, 1);
        // A loopback socket that queues connections in its backlog but never reads or answers, so
        // a download through it hangs while the checks below run.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // Only the port changes, so requests still go to loopback, now to this socket.
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            refresh(page);
            assertEquals(View.VISIBLE, page.getView().findViewById(R.id.pgloader).getVisibility());
            assertEquals("Connecting...", ((TextView) page.getView().findViewById(R.id.loader)).getText().toString());
            assertEquals(View.GONE, page.getView().findViewById(R.id.recyclerview).getVisibility());
        }
        // Closing the socket makes the hung download fail. settle() waits for the download thread
        // to end, and the page then lists its stored feed.
        settle();
        assertEquals(UBUNTU, screen(page));
    }

    @Test
    public void feedsNotShapedAsRssChannelItemsAreSkipped() throws Exception {
        // A channel with no items and a document that is not RSS at all. The page must still show
        // the three cards of its other feeds.
        feed("www.zdnet.com/topic/networking/mediafed.xml", "ZDNet - Networking", "");
        Files.write(new File(folder.getRoot(), "www.zdnet.com/rss.xml").toPath(),
                "<feed><title>Atom</title><entry><title>An entry</title></entry></feed>".getBytes("UTF-8"));
        assertEquals(asList(LINUX.get(0), LINUX.get(1), PATCH), screen(page(start(), 0)));
    }
}
