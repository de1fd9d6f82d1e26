/*
 * Robolectric tests of saving bookmarks in EditBookmarkActivity, of the bookmark grid and history
 * list in BookmarksHistoryActivity, and of how MainActivity records visits. Each test starts the
 * StubServer and a MainActivity. It then drives the UI through clicks, context-menu picks and
 * broadcasts, and checks the provider's rows through rows() and idOf(). Loads run off the main
 * thread, so checks first wait through waitFor. tearDown waits until no app threads remain before
 * it stops the server.
 */
package com.ixvoro.browser.bookmarks;

import static com.ixvoro.browser.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvoro.browser.R;
import com.ixvoro.browser.StartApp;
import com.ixvoro.browser.TestSupport;
import com.ixvoro.browser.providers.BookmarksContentProvider;
import com.ixvoro.browser.stubserver.StubServer;
import com.ixvoro.browser.ui.activities.BookmarkListFragment;
import com.ixvoro.browser.ui.activities.BookmarksHistoryActivity;
import com.ixvoro.browser.ui.activities.EditBookmarkActivity;
import com.ixvoro.browser.ui.activities.MainActivity;
import com.ixvoro.browser.utils.Constants;
import com.ixvoro.browser.utils.IOUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

/** Adding and editing a bookmark, the bookmark list and history. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {
    /**
     * URL of the bookmark the list inserts by default when it first opens.
     */
    private static final String DEFAULT_URL = "http://apps.vendor.example";
    private StubServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets MainActivity's startup work post its results before a test acts.
        StartApp.settle(200);
    }

    @After
    public void tearDown() throws Exception {
        // Waits for background work to end so that none of it posts to the looper or calls the
        // server after this test.
        TestSupport.waitFor(TestSupport::appThreadsDone);
        server.stop();
    }

    /** "title|url|bookmark|visits" of each row, by _id. */
    private String rows() {
        StringBuilder sb = new StringBuilder();
        Cursor c = main.getContentResolver().query(Constants.BOOKMARKS_URI,
                new String[] {"title", "url", "bookmark", "visits"}, null, null, "_id");
        while (c.moveToNext()) {
            sb.append(c.getString(0)).append('|').append(c.getString(1)).append('|').append(c.getInt(2))
                    .append('|').append(c.getInt(3)).append(' ');
        }
        c.close();
        // Trimmed, so an empty table gives an empty string.
        return sb.toString().trim();
    }

    /**
     * _id of the first row with exactly this URL, or -1 if there is none.
     */
    private long idOf(String url) {
        Cursor c = main.getContentResolver().query(Constants.BOOKMARKS_URI, new String[] {"_id"}, "url = ?",
                new String[] {url}, null);
        long id = c.moveToFirst() ? c.getLong(0) : -1;
        c.close();
        return id;
    }

    /**
     * A layout pass makes list views create the child views that getChildAt and context menus
     * need.
     */
    private static void layout(Activity a) {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
    }

    /** Opens EditBookmarkActivity as its callers do, types the fields and taps OK. */
    private EditBookmarkActivity save(int id, String title, String url) {
        // An id of -1 asks for a new bookmark. The title and URL extras start empty and the fields
        // are typed afterwards. The returned activity's isFinishing shows whether the save was
        // accepted.
        Intent i = new Intent(main, EditBookmarkActivity.class).putExtra("EXTRA_ID_BOOKMARK_ID", id)
                .putExtra("EXTRA_ID_BOOKMARK_TITLE", "").putExtra("EXTRA_ID_BOOKMARK_URL", "");
        EditBookmarkActivity edit = Robolectric.buildActivity(EditBookmarkActivity.class, i).setup().get();
        ((EditText) edit.findViewById(R.id.EditBookmarkActivity_TitleValue)).setText(title);
        ((EditText) edit.findViewById(R.id.EditBookmarkActivity_UrlValue)).setText(url);
        edit.findViewById(R.id.EditBookmarkActivity_BtnOk).performClick();
        return edit;
    }

    /**
     * Text of a view in the most recently shown dialog.
     */
    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private static void dialogClick(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    @Test
    public void exportFolderIsMadeOnACardWithoutTheAppFolders() throws Exception {
        // A bare directory as external storage, holding none of the app's folders.
        File card = new File(main.getCacheDir(), "card");
        card.mkdir();
        ShadowEnvironment.setExternalStorageDirectory(card.toPath());
        assertTrue(IOUtils.getBookmarksExportFolder().isDirectory());
    }

    @Test
    public void addBookmarkFromPageMenuStoresBookmarkRow() throws Exception {
        main.findViewById(R.id.QuickBtn).performClick();
        assertFalse(main.findViewById(R.id.tv_menu_add_bookmark).isEnabled()); // home tab
        main.navigateToUrl("http://news.example.com/a");
        main.findViewById(R.id.QuickBtn).performClick();
        assertTrue(main.findViewById(R.id.tv_menu_add_bookmark).isEnabled());
        main.findViewById(R.id.tv_menu_add_bookmark).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(EditBookmarkActivity.class.getName(), next.getComponent().getClassName());
        EditBookmarkActivity edit = Robolectric.buildActivity(EditBookmarkActivity.class, next).setup().get();
        assertEquals("http://news.example.com/a",
                ((EditText) edit.findViewById(R.id.EditBookmarkActivity_UrlValue)).getText().toString());
        edit.findViewById(R.id.EditBookmarkActivity_BtnOk).performClick();
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
        // No page title was received, so the saved title is the URL itself; bookmark 1, visits 0.
        assertEquals("http://news.example.com/a|http://news.example.com/a|1|0", rows());
    }

    @Test
    public void editBookmarkNeedsBothFieldsBlocksDuplicateUrlAndConfirmsDuplicateTitle() throws Exception {
        // An empty title or an empty URL keeps the screen open with a prompt toast and saves
        // nothing.
        assertFalse(save(-1, "", "http://a.example").isFinishing());
        assertEquals("请输入书签名称", ShadowToast.getTextOfLatestToast());
        assertFalse(save(-1, "A", "").isFinishing());
        assertEquals("请输入网址", ShadowToast.getTextOfLatestToast());
        assertEquals("", rows());

        assertTrue(save(-1, "A", "http://a.example").isFinishing());
        // same URL: a notice, nothing saved
        assertFalse(save(-1, "B", "http://a.example ").isFinishing());
        assertEquals("该网址已存在", dialogText(R.id.content));
        // same title: asks; cancel keeps the screen, confirm saves
        EditBookmarkActivity edit = save(-1, "A", "http://b.example.com");
        assertEquals("书签名称已存在，是否继续添加？", dialogText(R.id.content));
        dialogClick(R.id.tv_cancel);
        assertFalse(edit.isFinishing());
        assertEquals("A|http://a.example|1|0", rows());
        // Tapping OK again brings the question back; confirming stores a second row with the same
        // title.
        edit.findViewById(R.id.EditBookmarkActivity_BtnOk).performClick();
        dialogClick(R.id.tv_ensure);
        assertTrue(edit.isFinishing());
        assertEquals("A|http://a.example|1|0 A|http://b.example.com|1|0", rows());

        // editing a row: its own URL does not count as a duplicate, another row's does
        int id = (int) idOf("http://a.example");
        assertTrue(save(id, "A2", "http://a.example").isFinishing());
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        // A3 with another row's URL is refused, and row A2 keeps its values.
        assertFalse(save(id, "A3", "http://b.example.com").isFinishing());
        assertEquals("A2|http://a.example|1|0 A|http://b.example.com|1|0", rows());
    }

    /**
     * The intent MainActivity started for a result, kept so the list's result can be handed back
     * through receiveResult.
     */
    private Intent listRequest;

    /**
     * Opens the list as a user does, from the quick menu's bookmark entry.
     */
    private BookmarksHistoryActivity openList() throws Exception {
        main.findViewById(R.id.QuickBtn).performClick();
        main.findViewById(R.id.tv_menu_bookmark).performClick();
        listRequest = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(BookmarksHistoryActivity.class, listRequest).setup().get();
    }

    /**
     * Waits until the grid's adapter holds count items, then lays it out so its children exist.
     */
    private static GridView grid(Activity a, int count) throws Exception {
        final GridView g = (GridView) a.findViewById(R.id.lk_bookmark_gridview);
        waitFor(() -> g.getAdapter() != null && g.getAdapter().getCount() == count);
        layout(a);
        return g;
    }

    /** Long-presses item pos of the list and picks the context menu entry titled item. */
    private static void contextMenu(AbsListView list, int pos, String item) throws Exception {
        assertTrue(list.showContextMenuForChild(list.getChildAt(pos)));
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (menu.getItemAtPosition(i).toString().equals(item)) {
                menu.performItemClick(null, i, 0);
            }
        }
        // Settles so work started by the picked entry can post back.
        StartApp.settle(50);
    }

    @Test
    public void bookmarkListOpensCopiesEditsDeletesAndClears() throws Exception {
        main.getContentResolver().insert(Constants.BOOKMARKS_URI, values("B", "http://b.example.com"));
        BookmarksHistoryActivity list = openList();
        // Two items: B plus the default bookmark the list inserts.
        GridView g = grid(list, 2); // the default bookmark is added
        assertEquals("B|http://b.example.com|1|0 示例手机助手官方网站|" + DEFAULT_URL + "|1|0", rows());
        // tap: the URL goes back to MainActivity, which opens it in the current tab
        g.performItemClick(g.getChildAt(0), 0, 0);
        // A tap returns the URL with new-tab false and finishes the list.
        Intent result = shadowOf(list).getResultIntent();
        assertFalse(result.getBooleanExtra("EXTRA_ID_NEW_TAB", true));
        assertTrue(list.isFinishing());
        shadowOf(main).receiveResult(listRequest, Activity.RESULT_OK, result);
        assertEquals("http://b.example.com", shadowOf(main.getWebView()).getLastLoadedUrl());

        // a row added elsewhere shows after the refresh broadcast
        list = openList();
        g = grid(list, 2);
        main.getContentResolver().insert(Constants.BOOKMARKS_URI, values("C", "http://c.example.com"));
        // This broadcast makes the open list reload, after which the grid holds 3.
        main.sendBroadcast(new Intent("action.refreshBookmarkList"));
        g = grid(list, 3);

        // Position 1 is C here, as the copy and edit checks confirm.
        contextMenu(g, 1, "复制链接");
        ClipboardManager cm = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://c.example.com", cm.getPrimaryClip().getItemAt(0).getText().toString());
        contextMenu(g, 1, "编辑书签");
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(idOf("http://c.example.com"), edit.getIntExtra("EXTRA_ID_BOOKMARK_ID", -1));
        // A confirmed delete reloads the grid down to 2, and its last broadcast is the history
        // refresh action.
        contextMenu(g, 1, "删除书签");
        dialogClick(R.id.tv_ensure);
        g = grid(list, 2);
        assertTrue(rows(), !rows().contains("http://c.example.com"));
        assertEquals("action.refreshHistorymarkList", lastBroadcast().getAction());
        contextMenu(g, 0, "在新窗口打开");
        result = shadowOf(list).getResultIntent();
        assertTrue(result.getBooleanExtra("EXTRA_ID_NEW_TAB", false));
        assertEquals("http://b.example.com", result.getStringExtra("EXTRA_ID_URL"));
        shadowOf(main).receiveResult(listRequest, Activity.RESULT_OK, result);
        // MainActivity now shows two tabs.
        assertEquals("2", ((TextView) main.findViewById(R.id.newtabtext)).getText().toString());

        // manage: clear all
        list.findViewById(R.id.lk_bookmark_mangage_btn).performClick();
        // Item 1 of the manage menu, confirmed in the next dialog.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        dialogClick(R.id.tv_ensure);
        View empty = list.findViewById(R.id.lk_BookmarksListActivity_EmptyTextView);
        // The empty view appears once the reload after clearing has ended.
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("", rows());
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    /** The bookmark provider, keeping the bookmark-list cursors it hands out; their query waits while gate is held. */
    public static class KeptCursorsProvider extends BookmarksContentProvider {
        /**
         * Cursors from bookmark-list queries, so the test can check later that each was closed.
         */
        final List<Cursor> cursors = new ArrayList<Cursor>();
        /**
         * One permit: a list query takes it and gives it back at once, so the query blocks only
         * while the test holds the permit.
         */
        final Semaphore gate = new Semaphore(1);

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            Cursor c = super.query(uri, projection, selection, args, order);
            // Only queries with the list's selection are held and kept.
            if ("bookmark = 1".equals(selection)) {
                gate.acquireUninterruptibly();
                gate.release();
                cursors.add(c);
            }
            return c;
        }
    }

    @Test
    public void bookmarkListClosesItsCursorsAndALoadEndingAfterTheScreenIsLeftIsDropped() throws Exception {
        // Registers the subclass under the bookmarks authority, so the list queries it.
        KeptCursorsProvider provider = Robolectric.setupContentProvider(KeptCursorsProvider.class,
                Constants.BOOKMARKS_URI.getAuthority());
        ActivityController<BookmarksHistoryActivity> list = Robolectric.buildActivity(BookmarksHistoryActivity.class).setup();
        // First load: one item, the default bookmark.
        grid(list.get(), 1);
        // a refresh starts a load; the user leaves before it ends
        provider.gate.acquire();
        main.sendBroadcast(new Intent("action.refreshBookmarkList"));
        shadowOf(Looper.getMainLooper()).idle();
        // The activity is destroyed while that load is still blocked.
        list.pause().stop().destroy();
        // Releasing lets the load end after the screen is gone.
        provider.gate.release();
        TestSupport.waitFor(TestSupport::appThreadsDone);
        StartApp.settle(50);
        // Two cursors: the first load's and the late refresh's; each must be closed.
        assertEquals(2, provider.cursors.size());
        for (Cursor c : provider.cursors) {
            assertTrue(c.isClosed());
        }
    }

    @Test
    public void openInTabFromTheListInsideMainActivityOpensANewTab() throws Exception {
        main.getContentResolver().insert(Constants.BOOKMARKS_URI, values("B", "http://b.example.com"));
        // Puts the list fragment inside MainActivity instead of in its own activity.
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new BookmarkListFragment()).commit();
        main.getSupportFragmentManager().executePendingTransactions();
        GridView g = grid(main, 2);
        contextMenu(g, 0, "在新窗口打开");
        assertFalse(main.isFinishing());
        // Opening in a new tab here adds a second tab and loads the URL there, without finishing
        // MainActivity.
        assertEquals("2", ((TextView) main.findViewById(R.id.newtabtext)).getText().toString());
        assertEquals("http://b.example.com", shadowOf(main.getWebView()).getLastLoadedUrl());
    }

    /**
     * A bookmarked row with no visits.
     */
    private static android.content.ContentValues values(String title, String url) {
        android.content.ContentValues v = new android.content.ContentValues();
        v.put("title", title);
        v.put("url", url);
        v.put("bookmark", 1);
        v.put("visits", 0);
        return v;
    }

    private Intent lastBroadcast() {
        // Last broadcast the application sent; this fails if none was sent.
        java.util.List<Intent> b = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return b.get(b.size() - 1);
    }

    /**
     * Navigates, then gives the chrome client the page title, as a page load would.
     */
    private void visit(String url, String title) throws Exception {
        main.navigateToUrl(url);
        WebView w = main.getWebView();
        shadowOf(w).getWebChromeClient().onReceivedTitle(w, title);
    }

    @Test
    public void historyCountsVisitsTrimsToHistorySizeAndListsOnRefresh() throws Exception {
        // about:blank is not http, so no row is written.
        visit("about:blank", "blank"); // not http: not recorded
        visit("http://h.example.com/a", "A");
        waitFor(() -> rows().equals("A|http://h.example.com/a|0|1"));  // each visit is recorded on its own thread
        visit("http://h.example.com/a", "A");
        waitFor(() -> rows().equals("A|http://h.example.com/a|0|2"));
        assertEquals("A|http://h.example.com/a|0|2", rows());

        // History size is 2 from here on.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("BrowserHistorySize", "2").commit();
        main.getContentResolver().insert(Constants.BOOKMARKS_URI, values("K", "http://k.example.com"));
        visit("http://k.example.com", "K");
        waitFor(() -> rows().contains("K|http://k.example.com|1|1"));
        // The sleep keeps the visit times apart, so which visit is oldest is clear.
        Thread.sleep(5);
        visit("http://h.example.com/c", "C");
        // Visiting C drops A, the oldest history row; bookmarked K counts toward the limit through
        // its visit.
        waitFor(() -> !rows().contains("http://h.example.com/a"));
        assertEquals("K|http://k.example.com|1|1 C|http://h.example.com/c|0|1", rows());
        Thread.sleep(5);
        visit("http://h.example.com/d", "D");
        // Visiting D resets K's visit count instead of deleting the row, since K is a bookmark; C
        // and D stay as the two history rows.
        waitFor(() -> rows().contains("K|http://k.example.com|1|0"));
        assertEquals("K|http://k.example.com|1|0 C|http://h.example.com/c|0|1 D|http://h.example.com/d|0|1", rows());

        BookmarksHistoryActivity list = openList();
        // Switches to the history page.
        list.findViewById(R.id.bookmark_viewpager_text2).performClick();
        final ListView history = findList((ViewGroup) list.findViewById(R.id.bookmark_history_viewpager));
        waitFor(() -> history.getAdapter().getCount() == 2);
        Cursor first = (Cursor) history.getAdapter().getItem(0);
        // Most recent first, so D leads.
        assertEquals("D", first.getString(first.getColumnIndex("title")));
        main.getContentResolver().delete(Constants.BOOKMARKS_URI, "url = ?", new String[] {"http://h.example.com/d"});
        // After D is deleted, this broadcast reloads the history list to one entry.
        main.sendBroadcast(new Intent("action.refreshHistorymarkList"));
        waitFor(() -> history.getAdapter().getCount() == 1);
        assertEquals(1, history.getAdapter().getCount());
    }

    /**
     * Depth-first search for the first ListView under g; returns null if there is none.
     */
    private static ListView findList(ViewGroup g) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            if (v instanceof ListView) {
                return (ListView) v;
            }
            if (v instanceof ViewGroup && findList((ViewGroup) v) != null) {
                return findList((ViewGroup) v);
            }
        }
        return null;
    }
}
