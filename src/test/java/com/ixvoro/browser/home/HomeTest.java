/*
 * Robolectric tests that drive the home tab through the app's real start sequence against a local
 * StubServer. home() starts the server, runs WelcomeActivity until the shared preferences stop
 * growing and every card has its material flag, then builds MainActivity and polls until the last
 * background writes show up. It ends by laying the window out at a fixed size so pager pages, list
 * rows and grid cells have real positions and children. Tests then check the result through
 * visible views, the "browser_spref" preferences, GridViewListDB and the bodies posted to
 * reclaim.json, which lastReclaim waits for. Every test sets server, either through home() or
 * directly, because the @After hook stops it unconditionally.
 */
package com.ixvoro.browser.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvoro.browser.MyApp;
import com.ixvoro.browser.R;
import com.ixvoro.browser.StartApp;
import com.ixvoro.browser.TestSupport;
import com.ixvoro.browser.db.GridViewListDB;
import com.ixvoro.browser.entity.HotWebInfo;
import com.ixvoro.browser.model.adapters.tctq.GridViewImageAdapter0db;
import com.ixvoro.browser.model.adapters.tctq.GridViewImageAdapter10ys;
import com.ixvoro.browser.model.adapters.tctq.GridViewImageAdapter12yyyx;
import com.ixvoro.browser.model.adapters.tctq.GridViewImageAdapter1dh;
import com.ixvoro.browser.model.adapters.tctq.GridViewImageAdapter5ssfw;
import com.ixvoro.browser.model.adapters.tctq.GridViewImageAdapter6rqxs;
import com.ixvoro.browser.model.adapters.tctq.GridViewImageAdapter7gwjx;
import com.ixvoro.browser.model.adapters.tctq.GridViewImageAdapter7gwjxTag;
import com.ixvoro.browser.model.adapters.tctq.GridViewImageAdapter8yx;
import com.ixvoro.browser.model.adapters.tctq.GridViewImageAdapter9mn;
import com.ixvoro.browser.model.adapters.tctq.GridViewTagImgAdapter12yyyx;
import com.ixvoro.browser.model.adapters.tctq.ListAdapter3mrtt;
import com.ixvoro.browser.model.adapters.tctq.ListAdapter7gwjx;
import com.ixvoro.browser.model.adapters.tctq.ListAdapter8yx;
import com.ixvoro.browser.model.adapters.tctq.TctqWebPageAdapter;
import com.ixvoro.browser.model.items.GridNavigateWebPage;
import com.ixvoro.browser.model.items.NavigateWebPage;
import com.ixvoro.browser.model.items.TabMain;
import com.ixvoro.browser.model.items.TctqWebPage;
import com.ixvoro.browser.stubserver.StubServer;
import com.ixvoro.browser.ui.activities.MainActivity;
import com.ixvoro.browser.ui.activities.WelcomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/** The home tab's pager, left page, portal cards, weather card and speed-dial grid. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeTest {
    /**
     * Set by home() or by the test itself; stop() dereferences it, so a test that never starts a
     * server would fail in teardown with a NullPointerException.
     */
    private StubServer server;
    /**
     * The same preference file the app writes to, opened in private mode (0), so tests both seed
     * state before startup and observe what the app stored.
     */
    private final SharedPreferences sp = MyApp.getInstance().getSharedPreferences("browser_spref", 0);

    @After
    public void stop() throws Exception {
        // Waits for the app's worker threads before stopping the stub, so pending requests finish
        // while the server still answers.
        TestSupport.waitFor(TestSupport::appThreadsDone);
        server.stop();
    }

    /** The start as the user sees it: WelcomeActivity loads the card list and material, then MainActivity. */
    private MainActivity home() throws Exception {
        server = StubServer.start(0);
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        // Runs at most 150 rounds of 200 ms. It stops early only once loaded() holds and the
        // preference count has been equal on three reads in a row. n starts at -1, so the first
        // round always sets same to 0. Example: sizes 10, 12, 12, 12, 12 give same = 0, 0, 1, 2,
        // 3, and the loop exits on the next check.
        for (int i = 0, n = -1, same = 0; i < 150 && !(loaded() && same >= 3); i++) {
            same = n == sp.getAll().size() ? same + 1 : 0;
            n = sp.getAll().size();
            StartApp.settle(200);
        }
        // MainActivity is built only after the welcome screen has stored the card list, so it
        // starts from that stored state.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the last effects of the grid, left page, weather and first page report
        for (int i = 0; i < 200 && (!sp.getBoolean("isLoaded", false) || !sp.contains("searchlastupdatetime")
                || sp.getString("searchurl", "").isEmpty() || !"http://nav.example:8085/".equals(sp.getString("v_left_linkurl", ""))
                || !"18~26℃".equals(sp.getString("V_PREFERENCE_TEMPERATURE", "")) || StubServer.bodies("reclaim.json").isEmpty()); i++) {
            // At most 200 rounds of 50 ms. A timeout does not fail here; the test's own assertions
            // report whichever value never arrived.
            StartApp.settle(50);
        }
        // A final fixed settle gives main-thread work posted by those last writes time to run
        // before layout.
        StartApp.settle(500);
        layout(a);
        return a;
    }

    /** Every card's material is arriving (the flag is written first). */
    private boolean loaded() {
        // Reads the card count and each card's id, then checks for that id's banner key. Example:
        // MODE_LIST_LENGTH 2 with MODE_LIST_ID0 = 3 and MODE_LIST_ID1 = 7 needs both
        // MODE_DATE_BANNER_IS_EXIST3 and MODE_DATE_BANNER_IS_EXIST7. A count of 0 returns false,
        // so an empty store never counts as loaded.
        int n = sp.getInt("MODE_LIST_LENGTH", 0);
        for (int i = 0; i < n; i++) {
            if (!sp.contains("MODE_DATE_BANNER_IS_EXIST" + sp.getInt("MODE_LIST_ID" + i, 0))) {
                return false;
            }
        }
        return n > 0;
    }

    /**
     * 720 px is the configured 360dp at xhdpi (2x). The 20000 px height lays out every list row
     * and grid cell at once, so getChildAt reaches all of them instead of only the first screen.
     */
    private static void layout(MainActivity a) {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 20000);
    }

    /**
     * Depth-first search that returns the first TextView whose whole text equals the argument.
     * isShown() makes it skip views that are hidden directly or through a hidden ancestor. It
     * returns null when nothing matches.
     */
    private static TextView find(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
            return (TextView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /**
     * The URL last loaded into the main browser WebView according to its Robolectric shadow; null
     * when nothing has been loaded yet.
     */
    private static String lastUrl(MainActivity a) {
        return shadowOf(a.getWebView()).getLastLoadedUrl();
    }

    /**
     * Remembers the current report count and waits up to 100 × 50 ms for a new one. If none
     * arrives it returns the previous last body, and with no body at all b.get(-1) throws
     * IndexOutOfBoundsException.
     */
    private static String lastReclaim() throws InterruptedException {
        int n = StubServer.bodies("reclaim.json").size();
        for (int i = 0; i < 100 && StubServer.bodies("reclaim.json").size() == n; i++) {
            StartApp.settle(50);
        }
        List<String> b = StubServer.bodies("reclaim.json");
        return b.get(b.size() - 1);
    }

    /** Page classes of the ViewPager children, left to right. */
    private static List<Class<?>> order(ViewPager vp) {
        // Child order inside the ViewPager need not match page position, so pages are sorted by
        // their left edge after layout.
        List<View> pages = new ArrayList<View>();
        for (int i = 0; i < vp.getChildCount(); i++) {
            pages.add(vp.getChildAt(i));
        }
        Collections.sort(pages, new Comparator<View>() {
            public int compare(View x, View y) {
                return x.getLeft() - y.getLeft();
            }
        });
        List<Class<?>> order = new ArrayList<Class<?>>();
        for (View v : pages) {
            order.add(v.getClass());
        }
        return order;
    }

    @Test
    public void pagerStartsOnPortalInServerOrderAndReportsEachPage() throws Exception {
        MainActivity a = home();
        ViewPager vp = a.getTabMain().getViewPager();
        assertEquals(720, vp.getWidth());
        // Item 1 is the middle page, so the tab opens on the portal rather than the left page.
        assertEquals(1, vp.getCurrentItem());
        assertEquals(listOf(TctqWebPage.class, NavigateWebPage.class, GridNavigateWebPage.class), order(vp));
        // The start report uses channel -1, the portal's channel; the later steps show the left
        // page sends 20 and the grid 22.
        assertTrue(StubServer.bodies("reclaim.json").get(0).contains("channel_id=-1&"));

        ImageView index = (ImageView) a.getTabMain().findViewById(R.id.iv_page_index);
        vp.setCurrentItem(0);
        assertTrue(lastReclaim().contains("channel_id=20&"));
        assertTrue(TabMain.isFirstPage);
        // The page indicator switches to the first-page drawable when the left page is current.
        assertEquals(R.drawable.iv_tab_1, shadowOf(index.getDrawable()).getCreatedFromResId());
        vp.setCurrentItem(2);
        String body = lastReclaim();
        // The body is passed as the assertion message, so a failure prints the whole report.
        assertTrue(body, body.contains("channel_id=22&") && body.contains("status=0"));
        assertFalse(TabMain.isFirstPage);

        // With navigateindex set to "1", a new tab puts the grid page before the portal. The new
        // tab has its own pager, so layout and the pager lookup are repeated.
        sp.edit().putString("navigateindex", "1").commit();
        a.addTab(false, -1);
        layout(a);
        vp = a.getTabMain().getViewPager();
        assertEquals(listOf(TctqWebPage.class, GridNavigateWebPage.class, NavigateWebPage.class), order(vp));
        // each page still reports its own channel
        vp.setCurrentItem(2);
        // After the swap, position 2 holds the portal and still reports -1, and position 1 holds
        // the grid and still reports 22.
        assertTrue(lastReclaim().contains("channel_id=-1&"));
        vp.setCurrentItem(1);
        assertTrue(lastReclaim().contains("channel_id=22&"));
    }

    @SafeVarargs
    private static <T> List<T> listOf(T... c) {
        return Arrays.asList(c);
    }

    @Test
    public void leftPageShowsStoredLinkFetchesTheNextAndHandsLinksToTheBrowser() throws Exception {
        // A stored link from an earlier run, seeded before startup.
        sp.edit().putString("v_left_linkurl", "http://nav.example:8085/old").commit();
        MainActivity a = home();
        WebView left = (WebView) a.getTabMain().findViewById(R.id.index_zero_webview);
        // The left page loads the stored link at once, while the link fetched from the server
        // replaces the stored value for the next start.
        assertEquals("http://nav.example:8085/old", shadowOf(left).getLastLoadedUrl());
        assertTrue(left.getSettings().getJavaScriptEnabled() && left.getSettings().getDomStorageEnabled());
        assertEquals("20", sp.getString("CHINNEL_ID_LEFT", ""));
        assertEquals("http://nav.example:8085/", sp.getString("v_left_linkurl", ""));

        WebViewClient client = shadowOf(left).getWebViewClient();
        a.getTabMain().getViewPager().setCurrentItem(2);
        // When the left page is not the current item, the client returns false and lets the left
        // WebView load the link itself.
        assertFalse(client.shouldOverrideUrlLoading(left, "http://news.example/a"));
        a.getTabMain().getViewPager().setCurrentItem(0);
        // On the left page the client returns true and passes the link to the main browser
        // WebView.
        assertTrue(client.shouldOverrideUrlLoading(left, "http://news.example/b"));
        assertTrue(lastUrl(a), lastUrl(a).endsWith("http://news.example/b"));
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; the client answers it with the load-failure
        // toast.
        client.onReceivedError(left, -2, "offline", "http://nav.example:8085/");
        assertEquals("当前网络加载失败，请稍后重试。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void portalCardsShowMaterialAndTapsNavigateRefreshAndReport() throws Exception {
        MainActivity a = home();
        // NavigateWebPage.list is a static view, so it holds the portal of the most recently built
        // tab.
        View list = NavigateWebPage.list;
        for (String t : new String[] {"热门搜索", "春运火车票", "每日头条", "多地迎来今年首场降雪", "精选阅读", "我的书架",
                "¥39", "消消乐", "纪录片：长江", "天天天气"}) {
            assertNotNull(t, find(list, t));
        }
        // Two levels up from the title text is the card view that holds its refresh and more
        // buttons.
        View card = (View) find(list, "每日头条").getParent().getParent();
        find(list, "明日天气").performClick();
        assertTrue(lastUrl(a), lastUrl(a).startsWith("http://search.example/s?word="));
        String body = lastReclaim();
        // A tap on a card entry reports its page, channel, position and entry ids together with
        // status=1.
        assertTrue(body, body.contains("pageid=3&channel_id=3&pos_id=301&id=311&") && body.contains("status=1"));

        // 每日头条 "换一换": the second batch starts one item later
        card.findViewById(R.id.tq_tag_refresh).performClick();
        a.showOrhideTab(false);
        // Layout is repeated so the card's list gets rows to read after the refresh.
        layout(a);
        android.widget.ListView rows = (android.widget.ListView) card.findViewById(R.id.tq_item_mrtt_listview);
        // the batch is saved on a worker thread, then the list is refreshed on the main thread
        for (int i = 0; i < 100 && !"国产大飞机完成新一轮试飞".equals(
                ((TextView) rows.getChildAt(0).findViewById(R.id.tq_mrtt_item_title)).getText().toString()); i++) {
            StartApp.settle(50);
            layout(a);
        }
        assertEquals("国产大飞机完成新一轮试飞", ((TextView) rows.getChildAt(0).findViewById(R.id.tq_mrtt_item_title)).getText());
        // The more button opens the card's own link in the main browser.
        card.findViewById(R.id.tq_tag_more).performClick();
        assertTrue(lastUrl(a), lastUrl(a).endsWith("http://news.example/"));
    }

    @Test
    public void weatherCardShowsCityWeatherAndStoresItWhenNoCardIsShown() throws Exception {
        MainActivity a = home();
        TextView now = find(NavigateWebPage.list, "23°");
        assertNotNull(now);
        // The current temperature uses a typeface set in code, not the default one.
        assertTrue(now.getTypeface() != null && now.getTypeface() != android.graphics.Typeface.DEFAULT);
        assertNotNull(find(NavigateWebPage.list, "多云转晴"));
        assertNotNull(find(NavigateWebPage.list, "北京"));
        assertEquals("18~26℃", sp.getString("V_PREFERENCE_TEMPERATURE", ""));

        // an adapter with no card drawn yet stores the answer for the card drawn later
        sp.edit().putString("北京市", "广州").commit();
        // The adapter is built without being attached to any card, which is the case this block
        // checks.
        new TctqWebPageAdapter();
        // waitFor blocks until the new range is stored; the asserts after it check all three
        // weather values written for that answer.
        TestSupport.waitFor(() -> "25~32℃".equals(sp.getString("V_PREFERENCE_TEMPERATURE", "")));
        assertEquals("雷阵雨", sp.getString("V_PREFERENCE_WEATHER", ""));
        assertEquals("30°", sp.getString("V_PREFERENCE_NOW_Temperature", ""));
        assertEquals("25~32℃", sp.getString("V_PREFERENCE_TEMPERATURE", ""));

        // a new tab draws its card before the answer comes
        sp.edit().putString("北京市", "上海市").putString("location_district", "上海").commit();
        a.addTab(false, -1);
        layout(a);
        // Polls until the new weather is stored, then checks the card drawn by the new tab shows
        // it.
        for (int i = 0; i < 100 && !"小雨".equals(sp.getString("V_PREFERENCE_WEATHER", "")); i++) {
            StartApp.settle(50);
        }
        assertNotNull(find(NavigateWebPage.list, "24°"));
        assertNotNull(find(NavigateWebPage.list, "上海"));
    }

    @Test
    public void cardRowsWithoutPictureOrLinkShowNoneAndOpenNothing() throws Exception {
        // No welcome screen here: MainActivity starts straight away and card 99 is seeded by hand
        // below.
        server = StubServer.start(0);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int g = 1; g <= 3; g++) {
            // Card 99 gets three groups of one entry each, with only a title "t" and no picture or
            // link keys.
            sp.edit().putInt("MODE_DATE_LENGTH99MODE_DATE_GROUP" + g, 1).putString("MODE_DATE_TITLE99MODE_DATE_GROUP" + g + "0", "t").commit();
        }
        // group 1's only entry is the card's picture, so the list under it has no row
        assertEquals(0, new ListAdapter3mrtt(99).getCount());

        // a reused row or cell that showed a picture shows none for an entry without one
        BaseAdapter[] adapters = {new ListAdapter7gwjx(99), new GridViewImageAdapter10ys(99), new GridViewImageAdapter9mn(99),
                new ListAdapter8yx(99), new GridViewImageAdapter0db(99), new GridViewImageAdapter7gwjx(99),
                new GridViewImageAdapter1dh(99), new GridViewImageAdapter5ssfw(99), new GridViewImageAdapter6rqxs(99),
                new GridViewImageAdapter7gwjxTag(99), new GridViewImageAdapter8yx(99), new GridViewImageAdapter12yyyx(99),
                new GridViewTagImgAdapter12yyyx(99)};
        // Parallel to adapters: images[i] is the picture view id inside adapters[i]'s row.
        int[] images = {R.id.tq_item2_gwjx_list_img, R.id.tq_item2_img3_img, R.id.tq_item2_img3_img, R.id.tq_item2_game_img,
                R.id.tq_item2_tag_img, R.id.tq_item2_gwjx_img, R.id.tq_item2_dh2_img, R.id.tq_item2_dh2_img,
                R.id.tq_item2_img3_img, R.id.tq_item2_gwjx_tag_img, R.id.tq_item2_img2_img, R.id.tq_item2_img2_img,
                R.id.tq_item2_xh_img};
        for (int i = 0; i < adapters.length; i++) {
            // The first getView inflates a row. The test then puts a drawable into it and passes
            // it back as convertView, as a list does when recycling a row.
            View row = adapters[i].getView(0, null, null);
            ImageView image = (ImageView) row.findViewById(images[i]);
            image.setImageResource(R.drawable.icon);
            adapters[i].getView(0, row, null);
            assertEquals(adapters[i].getClass().getSimpleName(), null, image.getDrawable());
        }

        // a row without a link opens nothing
        String url = lastUrl(a);
        // adapters[3] is the ListAdapter8yx row, whose start button gets no link from the seeded
        // entry.
        adapters[3].getView(0, null, null).findViewById(R.id.tq_item2_game_start_layout).performClick();
        assertEquals(url, lastUrl(a));
    }

    /**
     * Keeps table order and filters by both type and delete flag, so rows marked deleted do not
     * show up in the non-deleted list.
     */
    private static List<String> titles(List<HotWebInfo> rows, int type, boolean deleted) {
        List<String> t = new ArrayList<String>();
        for (HotWebInfo r : rows) {
            if (r.type == type && r.isdelete == deleted) {
                t.add(r.title);
            }
        }
        return t;
    }

    /**
     * Always acts on the latest dialog, so several calls in a row all go to the same add-site
     * dialog unless the app shows another one.
     */
    private static void dialogInput(String name, String url) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.addweb_name)).setText(name);
        ((EditText) d.findViewById(R.id.addweb_url)).setText(url);
        d.findViewById(R.id.tv_ensure).performClick();
    }

    @Test
    public void speedDialTakesServerSitesEditsAddsAndOpens() throws Exception {
        MainActivity a = home();
        GridNavigateWebPage page = a.getGridNavigateWebPage();
        GridView grid = (GridView) page.findViewById(R.id.gridview);
        GridViewListDB db = new GridViewListDB(a);
        // Type 1 marks sites that came from the server.
        assertEquals(listOf("新闻头条", "优选商城", "视频大全", "小说书城"), titles(db.getWebInfoList(), 1, false));
        // Four server sites plus the "+" tile at the end, which the test later reaches as the last
        // child.
        assertEquals(5, grid.getCount());

        // edit mode: long press, delete the first site, Back ends editing and rewrites the table
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        assertTrue(page.getIsEditState());
        ((com.ixvoro.browser.model.items.MyDragGridView) grid).stop();
        layout(a);
        grid.getChildAt(0).findViewById(R.id.iv_deleteweb).performClick();
        // Confirms the delete in the dialog the delete icon opens.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_ensure).performClick();
        // Back is sent as a down and an up event, the pair that ends edit mode.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(page.getIsEditState());
        // The table is rewritten off the main thread, so the test polls for the deleted row.
        for (int i = 0; i < 100 && titles(db.getWebInfoList(), 1, true).isEmpty(); i++) {
            StartApp.settle(50);
        }
        // The site stays in the table with isdelete set, not removed.
        assertEquals(listOf("新闻头条"), titles(db.getWebInfoList(), 1, true));

        // "+" tile: incomplete and duplicate input refused, a new site is stored as type 2
        layout(a);
        grid.performItemClick(grid.getChildAt(grid.getCount() - 1), grid.getCount() - 1, 0);
        dialogInput("", "http://my.example/");
        // An empty name is refused with the incomplete-input toast.
        assertEquals("请输入完整信息", ShadowToast.getTextOfLatestToast());
        dialogInput("我的网站", "http://shop.example/");
        assertEquals("网址已存在", ShadowToast.getTextOfLatestToast());
        dialogInput("我的网站", "http://my.example/");
        // Sites added by the user are stored as type 2.
        assertEquals(listOf("我的网站"), titles(db.getWebInfoList(), 2, false));

        // tap: open the site and report it on the grid channel
        layout(a);
        // With the first site deleted, cell 0 is now the shop site.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertTrue(lastUrl(a), lastUrl(a).endsWith("http://shop.example/"));
        String body = lastReclaim();
        assertTrue(body, body.contains("pageid=-1&channel_id=22&pos_id=2201&id=2211&material_id=92211&"));
    }

    @Test
    public void speedDialOfflineShowsShippedSitesAndRefusesTaps() throws Exception {
        server = StubServer.start(0);
        ConnectivityManager cm = (ConnectivityManager) MyApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see itself as offline from startup.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridViewListDB db = new GridViewListDB(a);
        for (int i = 0; i < 100 && db.getWebInfoList().isEmpty(); i++) {
            StartApp.settle(50);
        }
        // Offline, the table is filled with six type-3 entries, and isLoaded stays false.
        assertEquals(6, titles(db.getWebInfoList(), 3, false).size());
        assertFalse(sp.getBoolean("isLoaded", false));
        layout(a);
        GridView grid = (GridView) a.getGridNavigateWebPage().findViewById(R.id.gridview);
        assertEquals("新闻头条", ((TextView) grid.getChildAt(0).findViewById(R.id.tv_title)).getText());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // A tap while offline shows the no-network toast and loads nothing into the browser.
        assertEquals("网络未连接", ShadowToast.getTextOfLatestToast());
        assertEquals(null, lastUrl(a));
    }

    @Test
    public void speedDialTableOnAnEmptyTableLeavesNoCursorOpen() throws Exception {
        server = StubServer.start(0);
        // Waits for startup threads first so nothing else touches the table while guards are
        // counted.
        TestSupport.waitFor(TestSupport::appThreadsDone);
        GridViewListDB db = new GridViewListDB(MyApp.getInstance());
        // Snapshot of Android CloseGuards still open; the same count afterwards means every cursor
        // these calls opened was closed.
        Set<?> guards = TestSupport.openCloseGuards();
        int open = guards.size();
        assertTrue(db.getWebInfoList().isEmpty());
        // getLastID returns 0 on an empty table.
        assertEquals(0, db.getLastID());
        HotWebInfo site = new HotWebInfo();
        site.title = "我的网站";
        site.url = "http://my.example/";
        db.addAll(listOf(site));
        assertEquals(open, guards.size());
    }
}
