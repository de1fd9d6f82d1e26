/*
 * Drives MainActivity under Robolectric through its browsing features and checks the results
 * through shadows of the WebView, the activity, toasts and dialogs, and through the report bodies
 * the stub server records. Each test starts a StubServer in setUp, opens the activity through open
 * with the list-update time and today's date already stored, then acts through helpers that type
 * into the URL bar, click views, press keys or call the WebViewClient directly. Helpers read state
 * back: the last URL the shadowed WebView loaded, the tab count shown on the new-tab button, and
 * whether the home tab is showing. tearDown waits for the app's threads before it stops the
 * server.
 */
package com.ixvoro.browser.browse;

import static com.ixvoro.browser.TestSupport.stats;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.os.Looper;
import android.net.http.SslError;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.ixvoro.browser.R;
import com.ixvoro.browser.StartApp;
import com.ixvoro.browser.TestSupport;
import com.ixvoro.browser.controllers.Controller;
import com.ixvoro.browser.entity.InsertHtml;
import com.ixvoro.browser.model.adapters.MyGalleryAdapter;
import com.ixvoro.browser.stubserver.StubServer;
import com.ixvoro.browser.ui.activities.MainActivity;
import com.ixvoro.browser.ui.activities.QrcodeActivity;
import com.ixvoro.browser.ui.components.CustomWebView;
import com.ixvoro.browser.ui.components.CustomWebViewClient;
import com.ixvoro.browser.utils.Constants;
import com.ixvoro.browser.utils.SPUtil;
import com.ixvoro.browser.utils.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The URL bar, suggestions, navigation, tabs, context menu, find, share, QR code, web client, JS bridge, outside URLs. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    /**
     * Prefix the URL bar and the client's search action use for searches; tests expect the query
     * appended to it, percent-encoded where it is multi-byte.
     */
    private static final String BAIDU = "https://m.baidu.com/s?from=YOUR_BAIDU_FROM_ID&word=";
    /**
     * Started anew for each test; the bodies it receives are read back through the static
     * StubServer.bodies.
     */
    private StubServer server;
    /**
     * Kept so tests can drive the lifecycle, as with pause, and deliver new intents to the same
     * activity.
     */
    private ActivityController<MainActivity> ctl;
    private MainActivity a;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port.
        server = StubServer.start(0);
    }

    @After
    public void tearDown() throws Exception {
        // This is TestSupport's own waitFor, not the local one; the server is stopped only after
        // appThreadsDone holds.
        TestSupport.waitFor(TestSupport::appThreadsDone);
        server.stop();
    }

    /** Starts MainActivity as after a fetch of the server lists within the hour and on a day already seen. */
    private MainActivity open(Intent intent) throws Exception {
        // Stored before the activity exists, hence the null context, so onCreate sees both values
        // at start.
        SPUtil.getInstant(null).save("searchlastupdatetime", System.currentTimeMillis());
        SPUtil.getInstant(null).save(Constants.DATE_MAIN, Util.getCurrentDate(null));
        // setup() takes the activity through create, start, resume and visible, and intent may be
        // null for a plain launch.
        ctl = Robolectric.buildActivity(MainActivity.class, intent).setup();
        a = ctl.get();
        StartApp.settle(100);
        return a;
    }

    private AutoCompleteTextView bar() {
        return (AutoCompleteTextView) a.findViewById(R.id.UrlText);
    }

    /** The user taps the URL bar, types, and presses Enter. */
    private String enter(String text) {
        bar().requestFocus();
        bar().setText(text);
        // Only ACTION_DOWN of Enter is sent. When nothing loads, enter returns the URL loaded
        // before, which the blank-input check relies on.
        bar().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        return loaded();
    }

    private String loaded() {
        return shadowOf(a.getWebView()).getLastLoadedUrl();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
    }

    private int tabs() {
        // The count is parsed from the text the user sees, so it follows the button label;
        // parseInt throws if that text is not a plain integer.
        return Integer.parseInt(((TextView) a.findViewById(R.id.newtabtext)).getText().toString());
    }

    private boolean home() {
        // Home means the tab view shows while the WebView does not, so a page behind a hidden
        // WebView counts as home.
        return a.isTabVisible() && a.getWebView().getVisibility() != View.VISIBLE;
    }

    private void key(int code) {
        // Down then up, as a real press gives them; the activity may act on either half.
        a.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        // Up to 200 rounds of settle(50), then one final check, so a condition that never holds
        // fails the test instead of hanging it.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            StartApp.settle(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private WebViewClient client() {
        // Tests call the client's callbacks directly rather than loading real pages.
        return shadowOf(a.getWebView()).getWebViewClient();
    }

    private Intent started() {
        // Each call takes the next started intent off the queue and returns null when none is
        // left, so a second call never sees the same intent.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void goButtonOpensTypedAddressLogsWordAndReportsClick() throws Exception {
        open(null);
        // The value 101 stored under this key comes back as id=101 in the click report checked
        // below.
        SPUtil.getInstant(a).save("MODE_DATE_ID1MODE_DATE_GROUP20", "101");
        waitFor(() -> !StubServer.bodies("reclaim").isEmpty());  // the home page's own report at the start
        // Posts already received, so the click's report is the one at this index.
        int posts = StubServer.bodies("reclaim").size();
        bar().requestFocus();
        bar().setText("news.example.com/a");
        click(R.id.btn_into);
        assertEquals("http://news.example.com/a", loaded());
        assertEquals(View.VISIBLE, a.getWebView().getVisibility());
        // The go button logs the typed text, with a trailing underscore, under 4009.
        assertEquals("[news.example.com/a_]", stats(4009).toString());
        // off focus the bar's white text stands on a field dark enough for a 4.5:1 contrast
        bar().requestFocus();
        bar().clearFocus();
        GradientDrawable field = (GradientDrawable) a.findViewById(R.id.edittext_layout).getBackground();
        assertEquals(Color.WHITE, bar().getCurrentTextColor());
        // White has luminance 1.0, and (1.0 + 0.05) / (L + 0.05) >= 4.5 needs L <= 0.183, so L
        // below 0.18 meets the ratio.
        assertTrue(Color.luminance(field.getColor().getDefaultColor()) < 0.18f);
        waitFor(() -> StubServer.bodies("reclaim").size() > posts);
        String body = StubServer.bodies("reclaim").get(posts);
        assertTrue(body, body.contains("pageid=1") && body.contains("id=101") && body.contains("status=1"));
    }

    @Test
    public void urlBarTellsAddressesFromSearchesAndPicksTheSearchEngine() throws Exception {
        open(null);
        assertEquals("http://192.168.1.20", enter("192.168.1.20"));
        assertEquals("https://shop.example.net/x", enter("https://shop.example.net/x"));
        // neither an address nor a listed suffix: searched, multi-byte runs encoded
        assertEquals(BAIDU + "%E5%A4%A9%E6%B0%94abc", enter("天气abc"));
        // .org is not taken as an address suffix, so example.org is searched as text.
        assertEquals(BAIDU + "example.org", enter("example.org"));
        // a server search URL switches to the date1 search prefix, and back to Baidu when that is empty
        SPUtil.getInstant(a).save("searchurl", "http://search.example/");
        SPUtil.getInstant(a).save("MODE_DATE_LINKURL1MODE_DATE_GROUP20", "http://www.example.com/s?word=");
        assertEquals("http://www.example.com/s?word=tv", enter("tv"));
        SPUtil.getInstant(a).save("MODE_DATE_LINKURL1MODE_DATE_GROUP20", "");
        assertEquals(BAIDU + "tv2", enter("tv2"));
        // mobile-view sites go through the Google proxy
        List<String> mobile = Controller.getInstance().getMobileViewUrlList(a);
        // The list is the Controller singleton's own, changed in place, so the finally block
        // restores it for the tests that follow.
        mobile.add("wap.example.com");
        try {
            assertEquals("http://www.google.com/gwt/x?u=http://wap.example.com/n", enter("wap.example.com/n"));
        } finally {
            mobile.remove("wap.example.com");
        }
        // about:start shows the home tab; an empty bar loads nothing
        enter("about:start");
        assertTrue(home());
        String before = loaded();
        enter("   ");
        // Blank input after trimming loads nothing, so the last loaded URL stays the same.
        assertEquals(before, loaded());
        assertTrue(home());
        // Navigations made with Enter log nothing under 4009, unlike the go button.
        assertTrue(stats(4009).isEmpty());
    }

    @Test
    public void suggestionsComeFromBookmarksAndHistoryAndOpenWhenTapped() throws Exception {
        open(null);
        insertBookmark("Example news", "http://news.example.com/", 1, 0);
        insertBookmark("Shop", "http://shop.example.com/", 0, 3);
        // A row neither bookmarked nor visited, which the query leaves out even though its URL
        // matches.
        insertBookmark("Never seen", "http://never.example.com/", 0, 0);
        bar().requestFocus();
        bar().setText("example");
        CursorAdapter adapter = (CursorAdapter) bar().getAdapter();
        // Only the bookmarked and the visited rows match, and the query runs off the main thread,
        // hence the wait.
        waitFor(() -> adapter.getCount() == 2);
        Cursor row = (Cursor) adapter.getItem(0);
        // The bookmarked row comes first.
        assertEquals("Example news", row.getString(row.getColumnIndex("URL_SUGGESTION_TITLE")));
        // Tapping position 1, the visited row, loads its URL.
        bar().getOnItemClickListener().onItemClick(null, null, 1, 0);
        assertEquals("http://shop.example.com/", loaded());
        // nothing matches, and an empty constraint gives no rows
        assertEquals(0, adapter.runQueryOnBackgroundThread("nomatch").getCount());
        assertEquals(0, adapter.runQueryOnBackgroundThread("").getCount());
    }

    private void insertBookmark(String title, String url, int bookmark, int visits) {
        // Columns the bookmarks provider takes: a bookmark flag of 0 or 1, a visit count and the
        // current time as the date.
        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("url", url);
        v.put("bookmark", bookmark);
        v.put("visits", visits);
        v.put("date", System.currentTimeMillis());
        a.getContentResolver().insert(Constants.BOOKMARKS_URI, v);
    }

    @Test
    public void barButtonsRefreshClearGoBackForwardAndHome() throws Exception {
        open(null);
        enter("news.example.com");
        click(R.id.btn_refresh_url);
        assertEquals(1, shadowOf(a.getWebView()).getReloadInvocations());
        // Clearing is done with the bar focused, as a user would have it after tapping.
        bar().requestFocus();
        click(R.id.btn_clear_url);
        assertEquals("", bar().getText().toString());
        shadowOf(a.getWebView()).setCanGoBack(true);
        // With history, Previous calls goBack and the page stays shown.
        click(R.id.PreviousBtn);
        assertEquals(1, shadowOf(a.getWebView()).getGoBackInvocations());
        assertFalse(home());
        shadowOf(a.getWebView()).setCanGoBack(false);
        // Without history, Previous returns to the home tab.
        click(R.id.PreviousBtn);
        assertTrue(home());
        // Next from the home tab shows the page again.
        click(R.id.NextBtn);
        assertFalse(home());
        click(R.id.lk_home);
        assertTrue(home());
    }

    @Test
    public void menuAndBackKeysCloseMenuGoBackThenHomeThenExitOnSecondPress() throws Exception {
        open(null);
        enter("news.example.com");
        shadowOf(a.getWebView()).setCanGoBack(true);
        View menu = a.findViewById(R.id.menu_full);
        click(R.id.QuickBtn);
        assertEquals(View.VISIBLE, menu.getVisibility());
        // One Menu press both closes the open menu and hides the bars.
        key(KeyEvent.KEYCODE_MENU);
        assertEquals(View.GONE, menu.getVisibility());
        // the Menu key hides both bars, and brings them back
        View top = a.findViewById(R.id.BarLayout);
        View bottom = a.findViewById(R.id.BottomBarLayout);
        assertEquals(View.GONE, top.getVisibility());
        // The top bar hides at once; the bottom bar is waited for, since it reaches GONE later.
        waitFor(() -> bottom.getVisibility() == View.GONE);
        key(KeyEvent.KEYCODE_MENU);
        assertEquals(View.VISIBLE, top.getVisibility());
        assertEquals(View.VISIBLE, bottom.getVisibility());
        click(R.id.QuickBtn);
        // Back while the menu is open only closes it; goBack is not called.
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, menu.getVisibility());
        assertEquals(0, shadowOf(a.getWebView()).getGoBackInvocations());
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(1, shadowOf(a.getWebView()).getGoBackInvocations());
        shadowOf(a.getWebView()).setCanGoBack(false);
        // With no history left, Back shows the home tab instead of going back.
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(home());
        key(KeyEvent.KEYCODE_BACK);
        // On the home tab the first Back only shows the click-again toast; the second finishes the
        // activity.
        assertEquals(a.getString(R.string.click_again), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(a.isFinishing());
    }

    @Test
    public void tabsAreAddedSwitchedClosedAndLimitedToTen() throws Exception {
        open(null);
        Gallery gallery = (Gallery) a.findViewById(R.id.mygallery);
        // Opening the tab gallery shows it.
        click(R.id.NewTabBtn);
        assertEquals(View.VISIBLE, gallery.getVisibility());
        CustomWebView first = a.getWebView();
        for (int i = 1; i < 10; i++) {
            // The add tile is last, so with i tabs it sits at position i and each click adds one
            // tab; at ten tabs the gallery closes.
            gallery.performItemClick(null, i, i);
        }
        assertEquals(10, tabs());
        assertEquals(View.GONE, gallery.getVisibility());
        // Position 10 is the add tile again, but the limit holds the count at 10 and a toast
        // reports it.
        gallery.performItemClick(null, 10, 10);
        assertEquals(10, tabs());
        assertEquals(a.getString(R.string.lk_full), ShadowToast.getTextOfLatestToast());
        gallery.performItemClick(null, 0, 0);
        // Switching back shows the same WebView object, not a new one.
        assertSame(first, a.getWebView());
        // Deleting position 0 removes the first tab; the close-page menu item then removes the
        // shown one.
        a.deleteWebPage(0);
        assertEquals(9, tabs());
        click(R.id.tv_menu_close_page);
        assertEquals(8, tabs());
        // closing a tab left of the one shown keeps that one on screen
        gallery.performItemClick(null, 2, 2);
        a.deleteWebPage(0);
        ViewFlipper flipper = (ViewFlipper) a.findViewById(R.id.ViewFlipper);
        // The shown tab's main view is still the flipper's current child after a tab to its left
        // is deleted.
        assertSame(flipper.getCurrentView(), a.getTabMain().getParent());
        // a tile view reused for the add tile, then for another page, shows neither the border nor a hidden delete
        MyGalleryAdapter tiles = (MyGalleryAdapter) gallery.getAdapter();
        // tiles.index is the shown tab, whose tile has the border background.
        View tile = tiles.getView(tiles.index, null, gallery);
        assertNotNull(tile.findViewById(R.id.lk_gallery_relayout).getBackground());
        // Reusing that view for the add tile clears the border.
        tiles.getView(tiles.getCount() - 1, tile, gallery);
        assertNull(tile.findViewById(R.id.lk_gallery_relayout).getBackground());
        // Reusing it for another page leaves the border off and the delete button visible.
        tiles.getView(tiles.index == 0 ? 1 : 0, tile, gallery);
        assertNull(tile.findViewById(R.id.lk_gallery_relayout).getBackground());
        assertEquals(View.VISIBLE, tile.findViewById(R.id.lk_gally_webImg_del).getVisibility());
        // a page opened from a tab's home is still that tab's page after switching away and back
        SPUtil.getInstant(a).save("GeneralVolumeKeysBehaviour", "SWITCH_TABS");
        enter("news.example.com");
        CustomWebView page = a.getWebView();
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        // Volume down moves to a different tab; volume up returns to the same page object that was
        // loaded from the home tab.
        assertNotSame(page, a.getWebView());
        key(KeyEvent.KEYCODE_VOLUME_UP);
        assertSame(page, a.getWebView());
    }

    private ContextMenuBuilder longPress(int type, String extra) {
        // The hit test result set on the shadow is what the WebView's context-menu code reads, as
        // after a long press.
        shadowOf(a.getWebView()).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        a.getWebView().createContextMenu(menu);
        return menu;
    }

    @Test
    public void linkImageAndMailContextMenus() throws Exception {
        open(null);
        enter("news.example.com");
        ContextMenuBuilder menu = longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://link.example.com/a");
        // A link gives five items, headed by the link's URL.
        assertEquals(5, menu.size());
        assertEquals("http://link.example.com/a", menu.getHeaderTitle().toString());
        // Item 14 copies the link to the clipboard and shows a toast.
        a.onContextItemSelected(menu.findItem(14));
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://link.example.com/a", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(a.getString(R.string.Commons_UrlCopyToastMessage), ShadowToast.getTextOfLatestToast());
        // Item 16 starts a chooser whose wrapped intent carries the link as text.
        a.onContextItemSelected(menu.findItem(16));
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://link.example.com/a", share.getStringExtra(Intent.EXTRA_TEXT));
        // Item 12 opens the link in a new tab, so the count goes to 2.
        a.onContextItemSelected(menu.findItem(12));
        assertEquals(2, tabs());
        assertEquals("http://link.example.com/a", loaded());
        // Item 11 on an image loads the image's URL.
        a.onContextItemSelected(longPress(WebView.HitTestResult.IMAGE_TYPE, "http://img.example.com/p.png").findItem(11));
        assertEquals("http://img.example.com/p.png", loaded());
        menu = longPress(WebView.HitTestResult.EMAIL_TYPE, "me@example.com");
        assertEquals(3, menu.size());
        // An email address gives three items; item 15 starts a VIEW on a mailto URI with
        // FLAG_ACTIVITY_NEW_TASK.
        menu.performIdentifierAction(15, 0);
        Intent mail = started();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:me@example.com", mail.getDataString());
        assertTrue((mail.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // plain text gives no menu
        assertEquals(0, longPress(WebView.HitTestResult.UNKNOWN_TYPE, null).size());
    }

    /** findAll counts the characters of the query, so "ab" has two matches. */
    @Implements(WebView.class)
    public static class FindingShadowWebView extends ShadowWebView {
        /**
         * Records findAll queries and findNext directions in call order; it is static, so each
         * test using it must clear it first.
         */
        static final List<String> FOUND = new ArrayList<String>();

        /**
         * Returning the query's length makes the match count predictable: "ab" gives 2 and "a"
         * gives 1.
         */
        @Implementation
        protected int findAll(String find) {
            FOUND.add(find);
            return find.length();
        }

        @Implementation
        protected void findNext(boolean forward) {
            FOUND.add(forward ? "next" : "previous");
        }
    }

    @Test
    @Config(shadows = FindingShadowWebView.class)
    public void searchKeyOpensFindBarAndEnablesStepsOnTwoMatches() throws Exception {
        // Cleared before open so entries from earlier tests do not remain.
        FindingShadowWebView.FOUND.clear();
        open(null);
        enter("news.example.com");
        View bar = a.findViewById(R.id.findControls);
        EditText find = (EditText) a.findViewById(R.id.find_value);
        View next = a.findViewById(R.id.find_next);
        key(KeyEvent.KEYCODE_SEARCH);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The search key opens the bar without searching, and the steps stay disabled.
        assertFalse(next.isEnabled());
        assertTrue(FindingShadowWebView.FOUND.isEmpty());
        // typing searches; the steps go forward and back
        find.setText("ab");
        View previous = a.findViewById(R.id.find_previous);
        // Typing calls findAll, and its two matches enable both steps.
        assertTrue(next.isEnabled() && previous.isEnabled());
        next.performClick();
        previous.performClick();
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, bar.getVisibility());
        // Reopening repeats findAll with the kept text, hence the second "ab" in the record.
        key(KeyEvent.KEYCODE_SEARCH);
        assertEquals("[ab, next, previous, ab]", FindingShadowWebView.FOUND.toString());
        assertTrue(next.isEnabled() && previous.isEnabled());
        key(KeyEvent.KEYCODE_BACK);
        find.setText("a");
        key(KeyEvent.KEYCODE_SEARCH);
        // A single match leaves the next step disabled, so two or more matches are needed.
        assertFalse(next.isEnabled());
    }

    @Test
    public void shareSendsPageTitleAndUrlOrNothingFromHome() throws Exception {
        open(null);
        click(R.id.tv_menu_share);
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // From the home tab the share text is empty.
        assertEquals("", share.getStringExtra(Intent.EXTRA_TEXT));
        enter("news.example.com");
        click(R.id.tv_menu_share);
        share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        // On a page the share text is the WebView's URL.
        assertEquals(a.getWebView().getUrl(), share.getStringExtra(Intent.EXTRA_TEXT));
        assertNotNull(share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void qrCodeResultIsOpened() throws Exception {
        open(null);
        click(R.id.btn_qrcode);
        Intent scan = started();
        assertEquals(QrcodeActivity.class.getName(), scan.getComponent().getClassName());
        // A cancelled scan loads nothing and stays on the home tab.
        shadowOf(a).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertTrue(home());
        // An OK result loads the URI from its data and shows the page.
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().setData(Uri.parse("http://qr.example.com/p")));
        assertEquals("http://qr.example.com/p", loaded());
        assertFalse(home());
    }

    @Test
    public void clientHandsOtherSchemesMailAndSearchActionsOn() throws Exception {
        open(null);
        CustomWebView view = a.getWebView();
        WebViewClient client = client();
        // A market URI is handed to another activity, and true means the WebView does not load it.
        assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=com.example"));
        assertEquals("market://details?id=com.example", started().getDataString());
        // about:blank is taken by the client and loads nothing in the WebView.
        assertTrue(client.shouldOverrideUrlLoading(view, "about:blank"));
        // An action:search URL loads the search prefix with its q value.
        assertTrue(client.shouldOverrideUrlLoading(view, "action:search?q=abc"));
        assertEquals(BAIDU + "abc", shadowOf(view).getLastLoadedUrl());
        // Plain http is left to the WebView, and no activity starts.
        assertFalse(client.shouldOverrideUrlLoading(view, "http://next.example.com/"));
        assertNull(started());
        // a site on the mobile-view list opens through the mobile-view address
        Controller.getInstance().getMobileViewUrlList(a).add("mobile.example.com");
        assertTrue(client.shouldOverrideUrlLoading(view, "http://mobile.example.com/"));
        Controller.getInstance().getMobileViewUrlList(a).remove("mobile.example.com");
        // The list entry is removed before the check; the proxy URL was already loaded.
        assertEquals("http://www.google.com/gwt/x?u=http://mobile.example.com/", shadowOf(view).getLastLoadedUrl());
        shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.EMAIL_TYPE, "x"));
        // A mailto link starts a VIEW on the same URI.
        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:me@example.com"));
        assertEquals("mailto:me@example.com", started().getDataString());
        // in the background nothing is opened
        ctl.pause();
        // Once paused, the client still takes the URI but starts no activity.
        assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=com.example"));
        assertNull(started());
    }

    private static void press(int button) {
        // -1 and -2 are DialogInterface's positive and negative buttons; the main looper is idled
        // so work posted by the click runs before the test reads results.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sslAndHttpAuthDialogsProceedOrCancel() throws Exception {
        open(null);
        CustomWebView view = a.getWebView();
        final List<String> calls = new ArrayList<String>();
        SslCertificate cert = new SslCertificate("x.example.com", "ca", "", "");
        SslErrorHandler ssl = new SslErrorHandler() {
            public void proceed() { calls.add("proceed"); }
            public void cancel() { calls.add("cancel"); }
        };
        client().onReceivedSslError(view, ssl, new SslError(SslError.SSL_EXPIRED, cert, "https://x.example.com/"));
        // The expired-certificate error puts the expired message in the dialog.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains(a.getString(R.string.Commons_SslExpired)));
        // Negative cancels the expired request; positive on the untrusted one proceeds.
        press(-2);
        client().onReceivedSslError(view, ssl, new SslError(SslError.SSL_UNTRUSTED, cert, "https://x.example.com/"));
        press(-1);
        HttpAuthHandler auth = new HttpAuthHandler() {
            // Returning true lets the dialog be used to collect a name and password.
            public boolean useHttpAuthUsernamePassword() { return true; }
            public void proceed(String user, String password) { calls.add(user + ":" + password); }
            public void cancel() { calls.add("auth-cancel"); }
        };
        client().onReceivedHttpAuthRequest(view, auth, "auth.example.com", "realm");
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.username_edit)).setText("bob");
        ((EditText) dialog.findViewById(R.id.password_edit)).setText("pw");
        // Positive passes the typed name and password to proceed; negative calls cancel.
        press(-1);
        client().onReceivedHttpAuthRequest(view, auth, "auth.example.com", "realm");
        press(-2);
        assertEquals("[cancel, proceed, bob:pw, auth-cancel]", calls.toString());
    }

    @Test
    public void pageStartFinishAndOfflineErrorView() throws Exception {
        open(null);
        enter("news.example.com");
        CustomWebView view = a.getWebView();
        View progress = a.findViewById(R.id.WebViewProgress);
        View failed = a.findViewById(R.id.tv_failed_msg);
        a.getTabMain().setBannerViewVisibility(View.VISIBLE);
        client().onPageStarted(view, "http://news.example.com/", null);
        // A page start hides the banner, shows progress and marks the view as loading; the finish
        // clears both.
        assertEquals(View.GONE, a.findViewById(R.id.banner).getVisibility());
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(view.isLoading());
        client().onPageFinished(view, "http://news.example.com/");
        assertEquals(View.GONE, progress.getVisibility());
        assertFalse(view.isLoading());
        // online error: no notice
        client().onReceivedError(view, -2, "fail", "http://news.example.com/");
        // While a network is active, an error shows no notice.
        assertEquals(View.GONE, failed.getVisibility());
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the device counts as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        client().onReceivedError(view, -2, "fail", "http://news.example.com/");
        assertEquals(View.VISIBLE, failed.getVisibility());
        // Offline, the error shows the failed view and loads local data with a not-found page.
        assertTrue(shadowOf(view).getLastLoadData().data.contains("Page Not Found"));
        failed.performClick();
        // Tapping the failed view opens Wi-Fi settings.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started().getAction());
    }

    @Test
    public void bridgeInsertsRecommendationOnceIntoSearchResultPages() throws Exception {
        open(null);
        enter("news.example.com");
        CustomWebView view = a.getWebView();
        InsertHtml html = new InsertHtml();
        html.packageName = "com.example.app";
        html.html = "<b>ad</b>";
        // showtimes 2 limits how many times this html is inserted.
        html.showtimes = 2;
        InsertHtml.insert(html);
        // A JSON list of element ids the insertion can target.
        SPUtil.getInstant(a).save(Constants.INSERT_LOCATION, "[\"x\",\"res-top\"]");
        CustomWebViewClient.JavaScriptinterface bridge =
                (CustomWebViewClient.JavaScriptinterface) shadowOf(view).getJavascriptInterface("android");
        String results = "<html><div id=\"results\" class=\"results\"></div></html>";
        client().onPageStarted(view, "http://s.example.com/?q=1", null);
        // A source with the onlyshow element, and one without the results element, insert nothing,
        // so the news page stays the last load.
        bridge.showSource("<html><div id=\"page\" class=\"onlyshow\"></div>" + results);
        bridge.showSource("<html>no results</html>");
        StartApp.settle(50);
        assertEquals("http://news.example.com", shadowOf(view).getLastLoadedUrl());
        bridge.showSource(results);
        // Two sources for the same page start give a single insertion, which prepends the html to
        // res-top and sets showcount to 1.
        bridge.showSource(results);
        StartApp.settle(50);
        assertEquals("javascript:document.getElementById('res-top').innerHTML = '<b>ad</b>' + "
                + "document.getElementById('res-top').innerHTML;", shadowOf(view).getLastLoadedUrl());
        assertEquals(1, InsertHtml.queryAll().get(0).showcount);
        // the show callback inserts too, while the recommendation has shows left
        client().onPageStarted(view, "http://s.example.com/?q=2", null);
        // The show callback, after a new page start, inserts into page-res.
        bridge.show(results);
        StartApp.settle(50);
        assertEquals("javascript:document.getElementById('page-res').innerHTML = '<b>ad</b>' + "
                + "document.getElementById('page-res').innerHTML;", shadowOf(view).getLastLoadedUrl());
        client().onPageStarted(view, "http://s.example.com/?q=3", null);
        bridge.show(results);
        StartApp.settle(50);
        // After a third search page the count ends at 2, the showtimes value.
        assertEquals(2, InsertHtml.queryAll().get(0).showcount);
    }

    @Test
    public void outsideUrlsOpenInNewTabsAndWidgetOpensATab() throws Exception {
        open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://ext.example.com/a")));
        // A VIEW intent at launch loads in the first tab.
        assertEquals("http://ext.example.com/a", loaded());
        assertEquals(1, tabs());
        // A new VIEW intent opens its URL in a new tab.
        ctl.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://ext.example.com/b")));
        assertEquals("http://ext.example.com/b", loaded());
        assertEquals(2, tabs());
        Intent widget = new Intent().putExtra("from", "widget");
        for (int i = 3; i <= 10; i++) {
            // Each widget intent adds a tab, up to ten, ending on the home tab.
            ctl.newIntent(widget);
        }
        assertEquals(10, tabs());
        assertTrue(home());
        // Another from value adds no tab.
        ctl.newIntent(new Intent().putExtra("from", "other"));
        assertEquals(10, tabs());
        enter("news.example.com");
        // With ten tabs a widget intent adds none, but it still brings the home tab back from a
        // page.
        ctl.newIntent(widget);
        assertEquals(10, tabs());
        assertTrue(home());
    }
}
