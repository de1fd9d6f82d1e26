/*
 * Robolectric tests for the news reader, the subscription editor and the article page, each run
 * against a fresh StubServer with the subscription table emptied first. Helpers collect visible
 * text from a view tree, find the list on a given reader page and unwrap its row adapter. Tests
 * start the activities with Robolectric, wait with until or a fixed settle for background loads,
 * and then check the started intents and services, toasts, the subscription database and the
 * article WebView's shadow. The reader tests depend on the order of the stub's sections and rows,
 * and the subscription test depends on the order of its grid clicks, because each step builds on
 * the state left by the one before.
 */
package com.ixvoro.browser.news;

import static com.ixvoro.browser.TestSupport.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvoro.browser.R;
import com.ixvoro.browser.StartApp;
import com.ixvoro.browser.TestSupport;
import com.ixvoro.browser.db.DBHelper;
import com.ixvoro.browser.db.InfoSubListDB;
import com.ixvoro.browser.download.DownloadTask;
import com.ixvoro.browser.entity.InformationAdItem;
import com.ixvoro.browser.entity.InformationFlow;
import com.ixvoro.browser.entity.InformationFlowType;
import com.ixvoro.browser.model.adapters.InfoFlowListViewAdapter;
import com.ixvoro.browser.stubserver.StubServer;
import com.ixvoro.browser.ui.activities.DetailPageActivity;
import com.ixvoro.browser.ui.activities.InfoFlowMainFragmentActivity;
import com.ixvoro.browser.ui.activities.InfoSubListActivity;
import com.ixvoro.browser.utils.JavaScriptinterface;
import com.ixvoro.browser.view.LoadFailedView;
import com.ixvoro.browser.view.PullRefreshMoreListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The news reader, subscriptions and the article page. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    /**
     * Started in setUp and stopped in tearDown.
     */
    private StubServer server;
    /**
     * Application context used to build intents and to reach system services and the package
     * manager.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        InfoSubListDB.getInstace().deleteAll(); // the database helper outlives a test
    }

    @After
    public void tearDown() throws Exception {
        // Waits for app threads before stopping the server, so pending loads end while it still
        // answers.
        TestSupport.waitFor(TestSupport::appThreadsDone);
        server.stop();
    }

    /**
     * Depth-first and in tree order, it appends the text of every TextView that is itself VISIBLE
     * and has non-empty text. Parent visibility is not checked. It returns the same list it was
     * given.
     */
    private static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    private static List<String> tabs(Activity a) {
        // The category strip's texts, in tree order, are the reader's tab titles.
        return texts(a.findViewById(R.id.category_strip), new ArrayList<String>());
    }

    /**
     * Returns null until the pager has an adapter and the fragment has a view, which lets until()
     * poll on it. It relies on getItem(i) returning the fragment the pager actually shows. The
     * list is the first child of that fragment's root view.
     */
    private static PullRefreshMoreListView page(Activity a, int i) {
        ViewPager pager = (ViewPager) a.findViewById(R.id.view_pager);
        if (pager.getAdapter() == null) {
            return null;
        }
        ViewGroup v = (ViewGroup) ((android.support.v4.app.FragmentStatePagerAdapter) pager.getAdapter())
                .getItem(i).getView();
        return v == null ? null : (PullRefreshMoreListView) v.getChildAt(0);
    }

    private static InfoFlowListViewAdapter rows(Activity a, int i) {
        // The list wraps its adapter for its header and footer rows, so the row adapter is
        // unwrapped before use.
        return (InfoFlowListViewAdapter) ((HeaderViewListAdapter) page(a, i).getAdapter()).getWrappedAdapter();
    }

    private static InformationFlowType type(String id, String title) {
        InformationFlowType t = new InformationFlowType();
        t.section_id = id;
        t.title = title;
        return t;
    }

    @Test
    public void subscriptionReadThatFailsEndsItsTransaction() throws Exception {
        // The row is stored with a null title.
        InfoSubListDB.getInstace().addInfoSubType(type("155", null));
        try {
            InfoSubListDB.getInstace().getInfoSubTypeList();
        } catch (NullPointerException e) {
            // a section stored without a title cannot be shortened for display
        }
        // Even after the read throws, the database must not be left inside a transaction.
        assertFalse(DBHelper.getInstance(app).getWritableDatabase().inTransaction());
    }

    @Test
    public void readerSeedsDefaultSectionsAndShowsFirstPage() throws Exception {
        // Without the subscription extra, the reader seeds its default sections.
        final Activity a = Robolectric.buildActivity(InfoFlowMainFragmentActivity.class).setup().get();
        // Waits until page 0 exists and has rows, since sections load in the background.
        until(() -> page(a, 0) != null && rows(a, 0).getCount() > 0);
        assertEquals(Arrays.asList("精选", "新闻", "娱乐", "科学", "美食"), tabs(a));
        assertEquals(5, InfoSubListDB.getInstace().getInfoSubTypeList().size());
        // Starting the reader also starts a service with the action extra "v".
        assertEquals("v", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("action"));
        // five row layouts: image_type 1 big(2), 2 small(1), 3 three(4), 4 two(3), ad big, no image text(0)
        InfoFlowListViewAdapter rows = rows(a, 0);
        int[] types = new int[rows.getCount()];
        for (int i = 0; i < types.length; i++) {
            types[i] = rows.getItemViewType(i);
        }
        // Six rows in server order. Row 2 is the three-image row (view type 4) used next.
        assertArrayEquals(new int[] { 2, 1, 4, 3, 2, 0 }, types);
        View row = rows.getView(2, null, page(a, 0));
        assertTrue(texts(row, new ArrayList<String>()).contains("三张图看懂城市交通变化"));
        // Tapping the second picture opens the article page with the tapped item and from="flow".
        row.findViewById(R.id.img2).performClick();
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(DetailPageActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("flow", detail.getStringExtra("from"));
        assertEquals("1-1003-1000002", ((InformationFlow) detail.getSerializableExtra("flow")).id);
        // the other sections were loaded too
        until(() -> rows(a, 1).getCount() > 0);
        assertEquals("多地出台政策支持小微企业", ((InformationFlow) rows(a, 1).getItem(0)).title);
        // category icon -> subscriptions with the current list
        a.findViewById(R.id.icon_category).performClick();
        Intent sub = shadowOf(a).getNextStartedActivity();
        assertEquals(InfoSubListActivity.class.getName(), sub.getComponent().getClassName());
        // The subscription screen receives the five current sections as an extra.
        assertEquals(5, ((ArrayList<?>) sub.getSerializableExtra("subedflowTypeList")).size());
    }

    @Test
    public void readerPullRefreshReplacesPageOneAndEmptySectionStaysEmpty() throws Exception {
        // Section 30 returns no rows from the stub and section 22 returns three.
        ArrayList<InformationFlowType> subs = new ArrayList<InformationFlowType>(
                Arrays.asList(type("30", "健康"), type("22", "新闻")));
        Intent intent = new Intent(app, InfoFlowMainFragmentActivity.class).putExtra("subedflowTypeList", subs);
        final Activity a = Robolectric.buildActivity(InfoFlowMainFragmentActivity.class, intent).setup().get();
        until(() -> page(a, 1) != null && rows(a, 1).getCount() > 0);
        assertEquals(Arrays.asList("健康", "新闻"), tabs(a));
        // The empty section's list stays empty after loading.
        assertEquals(0, rows(a, 0).getCount());
        // Subscriptions passed in the intent are not written to the table.
        assertEquals(0, InfoSubListDB.getInstace().getInfoSubTypeList().size());
        final PullRefreshMoreListView list = page(a, 1);
        long t = SystemClock.uptimeMillis();
        // A down at y 0, a move to y 800 and an up form a pull far enough to trigger a refresh.
        // All events share one timestamp.
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 0, 800, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 800, 0));
        assertTrue(texts(list, new ArrayList<String>()).contains("正在刷新..."));
        // The header returns to its idle label once the refresh finishes.
        until(() -> texts(list, new ArrayList<String>()).contains("下拉刷新"));
        // Still three rows after the refresh: page one was replaced, not appended.
        assertEquals(3, rows(a, 1).getCount());
        // the bottom reached with the only page loaded asks for nothing more
        a.getWindow().getDecorView().measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        a.getWindow().getDecorView().layout(0, 0, 720, 4000);
        // Position 4 lies past the three rows, which scrolls the list to its end.
        list.setSelection(4);
        StartApp.settle(500);
        assertEquals(3, rows(a, 1).getCount());
        // The last list item is the footer, which still shows its idle load-more label.
        assertEquals("加载更多", ((TextView) list.getAdapter().getView(list.getCount() - 1, null, list)).getText());
    }

    @Test
    public void subscriptionsAddRemoveKeepLastAndUpdateReaderTabs() throws Exception {
        ArrayList<InformationFlowType> subs = new ArrayList<InformationFlowType>(
                Arrays.asList(type("1000002", "精选"), type("22", "新闻")));
        // The reader is started first so that its tabs can follow the changes made in the
        // subscription screen.
        final Activity reader = Robolectric.buildActivity(InfoFlowMainFragmentActivity.class,
                new Intent(app, InfoFlowMainFragmentActivity.class).putExtra("subedflowTypeList", subs)).setup().get();
        final Activity a = Robolectric.buildActivity(InfoSubListActivity.class,
                new Intent(app, InfoSubListActivity.class).putExtra("subedflowTypeList", subs)).setup().get();
        final AdapterView<?> unsub = (AdapterView<?>) a.findViewById(R.id.unSubGrid);
        AdapterView<?> subed = (AdapterView<?>) a.findViewById(R.id.subedGrid);
        // The unsubscribed list is fetched in the background; the adapter appears once it arrives.
        until(() -> unsub.getAdapter() != null);
        assertEquals(View.GONE, a.findViewById(R.id.load).getVisibility());
        // Eight sections come back that are not among the two passed in.
        assertEquals(8, unsub.getAdapter().getCount());
        assertEquals("娱乐", ((InformationFlowType) unsub.getAdapter().getItem(0)).title);

        // Tapping an unsubscribed section stores it with state "1" and adds it as the last reader
        // tab.
        unsub.performItemClick(null, 0, 0);
        StartApp.settle(100);
        assertEquals("1", InfoSubListDB.getInstace().getSubState("1"));
        assertEquals(Arrays.asList("精选", "新闻", "娱乐"), tabs(reader));

        // Removing the first subscribed section drops its tab and puts it at the end of the
        // unsubscribed grid. That grid has 8 − 1 + 1 = 8 entries, so it sits at index 7.
        subed.performItemClick(null, 0, 0);
        StartApp.settle(100);
        assertEquals(Arrays.asList("新闻", "娱乐"), tabs(reader));
        assertEquals("1000002", ((InformationFlowType) unsub.getAdapter().getItem(7)).section_id);
        subed.performItemClick(null, 1, 0); // 娱乐 removed: DB row gone
        StartApp.settle(100);
        assertEquals("0", InfoSubListDB.getInstace().getSubState("1"));
        assertEquals(Arrays.asList("新闻"), tabs(reader));
        subed.performItemClick(null, 0, 0); // the last one is kept
        StartApp.settle(100);
        // Removing the only remaining section is refused with a toast, and the reader keeps its
        // tab.
        assertEquals("最少保留一个定制内容", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("新闻"), tabs(reader));
        assertEquals(2, subed.getAdapter().getCount());

        // without the extra the subscribed grid comes from the database
        InfoSubListDB.getInstace().addInfoSubType(type("155", "美食"));
        // No extra this time, so the subscribed grid is read from the table.
        final Activity fromDb = Robolectric.buildActivity(InfoSubListActivity.class).setup().get();
        final AdapterView<?> grid = (AdapterView<?>) fromDb.findViewById(R.id.subedGrid);
        until(() -> grid.getAdapter() != null);
        assertEquals("美食", ((InformationFlowType) grid.getAdapter().getItem(0)).title);
        // and the unsubscribed types are fetched against it
        final AdapterView<?> others = (AdapterView<?>) fromDb.findViewById(R.id.unSubGrid);
        until(() -> others.getAdapter() != null);
        assertEquals(View.GONE, fromDb.findViewById(R.id.load).getVisibility());
        // Nine sections are offered against the single stored one.
        assertEquals(9, others.getAdapter().getCount());
    }

    @Test
    public void recycledRowDropsThePreviousItemsSourceAndPendingImage() throws Exception {
        // A bare activity hosts the adapter, so no reader or network load is involved.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        InformationFlow pictured = flow("1", "正文", null);
        pictured.image_type = "2";
        pictured.source = "新华社";
        pictured.imageList.add("http://img.example/a.jpg");
        InformationFlow bare = flow("1", "正文", null);
        bare.image_type = "2";
        // The second item has an image list whose only entry is null, and no source.
        bare.imageList.add(null);
        PullRefreshMoreListView list = new PullRefreshMoreListView(a);
        InfoFlowListViewAdapter rows = new InfoFlowListViewAdapter(a,
                new ArrayList<InformationFlow>(Arrays.asList(pictured, bare)), list);
        View row = rows.getView(0, null, list);
        ImageView img = (ImageView) row.findViewById(R.id.img);
        assertEquals("新华社", ((TextView) row.findViewById(R.id.source)).getText().toString());
        // Binding the first item registers a pending image load for the picture view.
        assertNotNull(ImageLoader.getInstance().getLoadingUriForView(img));
        // The adapter reuses the convertView it is given.
        assertSame(row, rows.getView(1, row, list));
        assertEquals("", ((TextView) row.findViewById(R.id.source)).getText().toString());
        // Rebinding to an item with no image cancels the earlier pending load for that view.
        assertNull(ImageLoader.getInstance().getLoadingUriForView(img));
    }

    /**
     * Builds an item with a fixed id and title. The tests pass type "1" with HTML content, or type
     * "3" with a link.
     */
    private static InformationFlow flow(String type, String content, String url) {
        InformationFlow f = new InformationFlow();
        f.id = "1-1005-1000002";
        f.title = "天天天气";
        f.type = type;
        f.content = content;
        f.url = url;
        return f;
    }

    private static ShadowWebView web(Activity a) {
        // The WebView sits among the children of the first child of lay_detail_container; the
        // helper returns null if there is none.
        ViewGroup c = (ViewGroup) ((ViewGroup) a.findViewById(R.id.lay_detail_container)).getChildAt(0);
        for (int i = 0; i < c.getChildCount(); i++) {
            if (c.getChildAt(i) instanceof WebView) {
                return shadowOf((WebView) c.getChildAt(i));
            }
        }
        return null;
    }

    @Test
    public void articleShowsContentWithFullWidthImagesRefreshesAndGoesBack() throws Exception {
        // The content's image tag uses single quotes and no width.
        Intent intent = new Intent(app, DetailPageActivity.class).putExtra("from", "flow")
                .putExtra("flow", flow("1", "<p>正文</p><img src='http://img.example/a.jpg'>", null));
        ActivityController<DetailPageActivity> c = Robolectric.buildActivity(DetailPageActivity.class, intent).setup();
        DetailPageActivity a = c.get();
        ShadowWebView w = web(a);
        // The page data has the tag rewritten with double quotes and a full-width style.
        assertTrue(w.getLastLoadDataWithBaseURL().data.contains("<img src=\"http://img.example/a.jpg\" style=\"width:100%\">"));
        assertTrue(texts(a.getWindow().getDecorView(), new ArrayList<String>()).contains("天天天气"));
        // The JavaScript bridge under the name "DownLoad" is registered on the article WebView.
        assertNotNull(w.getJavascriptInterface("DownLoad"));
        // a failed load shows the offline view; tapping it opens the Wi-Fi settings
        WebViewClient client = w.getWebViewClient();
        // Error -2 is WebViewClient.ERROR_HOST_LOOKUP; the client does not need the WebView
        // argument.
        client.onReceivedError(null, -2, "offline", "about:blank");
        assertEquals(View.VISIBLE, a.findViewById(R.id.lay_no_net).getVisibility());
        a.findViewById(R.id.lay_no_net).findViewById(R.id.lay_container).performClick();
        assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        // refresh loads it again and brings back the page
        a.findViewById(R.id.refresh_img).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.progressbar).getVisibility());
        // a widget item opens in the same page
        c.newIntent(new Intent(app, DetailPageActivity.class).putExtra("from", "news")
                .putExtra("flow", flow("3", null, "http://ad.example/page")));
        assertEquals("http://ad.example/page", w.getLastLoadedUrl());
        assertEquals(View.GONE, a.findViewById(R.id.lay_no_net).getVisibility());
        // back with no history returns to the reader
        a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(InfoFlowMainFragmentActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void adPageResizesItsImagesOnceLoadedAndFailedViewTakesItsOwnClick() throws Exception {
        // No "from" extra; a type "3" item loads its link directly.
        Activity a = Robolectric.buildActivity(DetailPageActivity.class, new Intent(app, DetailPageActivity.class)
                .putExtra("flow", flow("3", null, "http://ad.example/page"))).setup().get();
        ShadowWebView w = web(a);
        assertEquals("http://ad.example/page", w.getLastLoadedUrl());
        // onPageFinished answers by loading a javascript: URL that resizes the page's images; 724
        // requires that script to be ASCII only.
        w.getWebViewClient().onPageFinished(null, "http://ad.example/page");
        assertTrue(w.getLastLoadedUrl().startsWith("javascript:var imgs = document.getElementsByTagName('img');"));
        assertTrue(w.getLastLoadedUrl().matches("\\p{ASCII}*"));

        // A LoadFailedView made outside the article page hands the inner click to its own
        // listener, and no settings screen is started.
        LoadFailedView failed = new LoadFailedView(a);
        final List<View> clicks = new ArrayList<View>();
        failed.setOnClickListener(clicks::add);
        failed.findViewById(R.id.lay_container).performClick();
        assertEquals(1, clicks.size());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void adDownloadBridgeDownloadsMissingAppStartsInstalledOneAndNeedsNetwork() throws Exception {
        InformationFlow ad = flow("3", null, "http://ad.example/page");
        InformationAdItem item = new InformationAdItem();
        item.itemurl = "http://dl.example/apk/weather.apk";
        item.packagename = "com.example.weather";
        ad.infoAdItem = new ArrayList<InformationAdItem>(Arrays.asList(item));
        Activity a = Robolectric.buildActivity(DetailPageActivity.class,
                new Intent(app, DetailPageActivity.class).putExtra("flow", ad)).setup().get();
        assertEquals("http://ad.example/page", web(a).getLastLoadedUrl());
        JavaScriptinterface bridge = (JavaScriptinterface) web(a).getJavascriptInterface("DownLoad");
        // Earlier service starts are cleared so that the next read returns the one started by
        // Down().
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // Down() needs mounted external storage before it starts a download.
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        bridge.Down();
        DownloadTask task = (DownloadTask) shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()
                .getParcelableExtra("task");
        assertEquals("http://dl.example/apk/weather.apk", task.downloadUrl);
        // The download task carries the ad's link and type 3.
        assertEquals(3, task.type);

        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.example.weather";
        // Once the package is installed and has a launcher activity, Down() starts that app
        // instead of downloading.
        shadowOf(app.getPackageManager()).installPackage(pi);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.example.weather";
        ri.activityInfo.name = "com.example.weather.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.weather"), ri);
        bridge.Down();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals("com.example.weather",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getPackageName());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, Down() shows the no-network toast and starts nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        bridge.Down();
        assertEquals("网络未连接", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
