/*
 * Drives the Square tab's screens under Robolectric against a backend whose rows live in
 * `server.db`. Each test seeds or edits rows, sets shared state in the `GlobalDataManager`
 * singleton (device position, selected shop), opens a screen and polls with `waitFor` until
 * asynchronous answers show. It then asserts on views, started intents, dialogs, toasts and the
 * rows the backend wrote. The private helpers read and click list rows through their adapters and
 * run the main looper after each click, so posted work has finished before the next check.
 */
package com.calravia.smp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TimePicker;

import com.calravia.smp.square.CarrierListActivity;
import com.calravia.smp.square.DriverListActivity;
import com.calravia.smp.square.QRCodeCaptureActivity;
import com.calravia.smp.square.ShopDetailActivity;
import com.calravia.smp.square.SquareClassificationActivity;
import com.calravia.smp.square.news.MySysNotificationActivity;
import com.calravia.smp.square.taskcenter.TaskCenterActivity;
import com.calravia.smp.theme.GoodsDetailActivity;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * `server`, `open`, `openTab`, `tabBar`, `openNext`, `waitFor`, `click`, `type`, `text`, `alert`,
 * `shownAlert`, `toast` and `logIn` are inherited. Tests share the `GlobalDataManager` singleton,
 * so a test that reads a selected shop clears or sets it first.
 */
public class SquareJobsTest extends BackendTest {

    /** The device's location is known, as the tab bar's location listener sets it. */
    private static void standAt(double latitude, double longitude) {
        // The fields are written directly on the singleton, so a later test sees whatever position
        // an earlier one left unless it calls this again.
        GlobalDataManager gdm = GlobalDataManager.getSharedGlobalDataManager();
        gdm.mLatitude = latitude;
        gdm.mLongitude = longitude;
        // The coordinates alone leave the known flag as it was, so it is raised here as well.
        gdm.isKnownLocation = true;
    }

    /** The tab bar on the Square tab, at a located device. */
    private FragmentActivity openHome(double latitude, double longitude) throws Exception {
        // The position is set before the tab bar opens, so it is already in place when the tab
        // starts its first loads.
        standAt(latitude, longitude);
        return openTab(0);
    }

    /** The text of a view in the list's row at that position, as the list draws it. */
    private static String rowText(Activity activity, int listId, int position, int id) {
        ListView list = (ListView) activity.findViewById(listId);
        // With a null convertView the adapter builds a fresh row, so this reads the data at any
        // position, including rows scrolled out of view.
        return text(list.getAdapter().getView(position, null, list), id);
    }

    private static int count(Activity activity, int listId) {
        // This is the adapter's item count, not the number of rows on screen.
        return ((ListView) activity.findViewById(listId)).getAdapter().getCount();
    }

    private void clickRow(Activity activity, int listId, int position) {
        ListView list = (ListView) activity.findViewById(listId);
        // `performItemClick` calls the list's item listener with id 0, as a tap would. Idling
        // afterwards runs whatever the listener posted.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String started(Activity from) {
        // `getNextStartedActivity` removes the intent it returns, so each call reports the next
        // started screen. It gives null when none is pending.
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private ShopDetailActivity openShop(String id) throws Exception {
        standAt(39.9087, 116.46);
        // The shop row is turned into a string and parsed again, so the screen gets its own
        // `JSONObject`, and changes it makes never reach the stored row.
        GlobalDataManager.getSharedGlobalDataManager().selectedShopDetailObj = new JSONObject(server.db.find("shops", "id", id).toString());
        return open(ShopDetailActivity.class);
    }

    private SquareClassificationActivity openCategory(String name, String mainId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SquareClassificationActivity.class);
        // A sub id of "-1" is passed with the main category id and name.
        intent.putExtra("category", name).putExtra("shop_main_id", mainId).putExtra("shop_sub_id", "-1");
        return open(SquareClassificationActivity.class, intent);
    }

    /** Scrolls the list to its last row, as a user reaching the bottom does. */
    private void scrollToEnd(Activity activity, int listId) {
        ListView list = (ListView) activity.findViewById(listId);
        // Selecting the last row is the scroll to the end. For a list of 20 rows this selects
        // position 19. The 100 ms idle lets the scroll callbacks and any page request they post
        // run.
        list.setSelection(list.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Picks an entry of the list dialog showing now (a share platform, a complaint kind). */
    private void choose(int position) {
        // This works only while a list dialog is showing, since it reads the list of
        // `shownAlert()`.
        ListView items = shownAlert().getListView();
        items.performItemClick(items.getAdapter().getView(position, null, items), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void addShops(int n, String name, String feature, String reg) throws Exception {
        for (int i = 1; i <= n; i++) {
            // Each copy is parsed fresh from shop 1, so all `n` new rows are separate objects that
            // keep shop 1's other fields.
            JSONObject shop = new JSONObject(server.db.find("shops", "id", "1").toString());
            // Row i gets the name suffix i and `favor_number` i. With `n` = 21, 川味小馆21 has the
            // most favors and 川味小馆1 the fewest, which fixes their order when shops are sorted by
            // popularity.
            server.db.insert("shops", shop.put("name", name + i).put("feature", feature).put("favor_number", i)
                    .put("shop_category_sub_id", 2).put("pos_laltitude", 39.95).put("reg_date", reg));
        }
    }

    private int done(String memberId, String kind) {
        int n = 0;
        // Counts one member's sign records of one kind. `optString` gives an empty string for a
        // row without a kind, so such rows never count.
        for (JSONObject r : server.db.where("sign_records", "member_id", memberId)) {
            n += r.optString("kind").equals(kind) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void s1HomeTab() throws Exception {
        // Cleared so the name checked after the ad tap can only come from that tap.
        GlobalDataManager.getSharedGlobalDataManager().selectedShopDetailObj = null;
        FragmentActivity tabs = openHome(39.983, 116.315);
        waitFor(() -> count(tabs, R.id.listView) == 7);
        assertEquals("洁净洗衣店", rowText(tabs, R.id.listView, 1, R.id.title_view));
        ViewPager ads = (ViewPager) tabs.findViewById(R.id.view_pager);
        waitFor(() -> ads.getAdapter().getCount() == 4);

        // The click is repeated on each poll until the started intent carries main id "1" and
        // category 美食.
        waitFor(() -> {
            click(tabs, R.id.foodItemLayout);
            Intent next = shadowOf(tabs).getNextStartedActivity();
            return "1".equals(next.getStringExtra("shop_main_id")) && "美食".equals(next.getStringExtra("category"));
        });
        click(tabs, R.id.taskCenterBtn);
        assertEquals(TaskCenterActivity.class.getName(), started(tabs));
        click(tabs, R.id.driverItemBtn);
        assertEquals(DriverListActivity.class.getName(), started(tabs));
        click(tabs, R.id.carrierItemBtn);
        assertEquals(CarrierListActivity.class.getName(), started(tabs));

        // Ad page 0 selects the shop 老成都火锅. Page 2 opens a goods detail instead.
        tapAd(tabs, ads, 0);
        assertEquals(ShopDetailActivity.class.getName(), started(tabs));
        assertEquals("老成都火锅", GlobalDataManager.getSharedGlobalDataManager().selectedShopDetailObj.getString("name"));
        tapAd(tabs, ads, 2);
        assertEquals(GoodsDetailActivity.class.getName(), started(tabs));
        assertEquals("智能手机X1", GlobalDataManager.getSharedGlobalDataManager().selectedGoodsDetailObj.getString("name"));
    }

    /** Taps the carousel's ad at that page, and waits for the screen it opens. */
    private void tapAd(FragmentActivity tabs, ViewPager ads, int page) {
        // This waits with `peek`, which leaves the intent in place for `started()` to read and
        // remove.
        touchAd(ads, page);
        waitFor(() -> shadowOf(tabs).peekNextStartedActivity() != null);
    }

    private void touchAd(ViewPager ads, int page) {
        // Without smooth scrolling the page becomes current at once, before the touch arrives.
        ads.setCurrentItem(page, false);
        long now = SystemClock.uptimeMillis();
        // The down and up at one point, 50 ms apart, form a tap. The 500 ms idle lets the click
        // handler and its request callbacks run.
        ads.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ads.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void answersAfterTheTabBarClosedOpenAndLoadNothing() throws Exception {
        // Cleared so that a non-null value later can only come from this test's ad tap.
        GlobalDataManager.getSharedGlobalDataManager().selectedShopDetailObj = null;
        standAt(39.983, 116.315);
        ActivityController<TabBarActivity> tabs = tabBar(0);
        ViewPager ads = (ViewPager) tabs.get().findViewById(R.id.view_pager);
        waitFor(() -> ads.getAdapter().getCount() == 4);
        // The tap and both destroys happen while this thread holds the db's monitor, so any server
        // work that synchronizes on the db waits until both tab bars are gone.
        synchronized (server.db) {
            touchAd(ads, 0);
            tabs.pause().stop().destroy();
            // a tab bar closed before its images answer
            tabBar(0).pause().stop().destroy();
        }
        // The selected shop turning non-null shows the ad's answer arrived after the close. The
        // second of sleep and the idle let any late callbacks run, and none of them may start a
        // screen.
        waitFor(() -> GlobalDataManager.getSharedGlobalDataManager().selectedShopDetailObj != null);
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(tabs.get()).getNextStartedActivity());
    }

    @Test
    public void s2ShopsOfACategory() throws Exception {
        // Adds 21 shops to main category 1. The first page shows 20 rows, and scrolling loads the
        // other 2, for 22 in all.
        addShops(21, "川味小馆", "家常川菜", "2016-05-01");
        standAt(39.9087, 116.46);
        SquareClassificationActivity shops = openCategory("美食", "1");
        waitFor(() -> count(shops, R.id.listView) == 20);
        assertEquals("老成都火锅", rowText(shops, R.id.listView, 0, R.id.title_view));

        waitFor(() -> "距离最近".equals(text(shops, R.id.smartFilterTitleView)));
        click(shops, R.id.smartFilter_view);
        // Filter row 1 is 人气最高, so 川味小馆21, with 21 favors, moves to the top.
        clickRow(shops, R.id.smartFilterListView, 1);
        waitFor(() -> "川味小馆21".equals(rowText(shops, R.id.listView, 0, R.id.title_view)));
        assertEquals("人气最高", text(shops, R.id.smartFilterTitleView));

        scrollToEnd(shops, R.id.listView);
        // The second page adds 2 rows to the first 20, and the least-favored shop, 川味小馆1, ends up
        // last at index 21.
        waitFor(() -> count(shops, R.id.listView) == 22);
        assertEquals("川味小馆1", rowText(shops, R.id.listView, 21, R.id.title_view));

        click(shops, R.id.search_btn);
        type(shops, R.id.searchKeyEditText, "火锅");
        waitFor(() -> count(shops, R.id.listView) == 1);
        assertEquals("老成都火锅", rowText(shops, R.id.listView, 0, R.id.title_view));
        clickRow(shops, R.id.listView, 0);
        assertEquals(ShopDetailActivity.class.getName(), started(shops));
        assertEquals("1", GlobalDataManager.getSharedGlobalDataManager().selectedShopDetailObj.getString("id"));
    }

    @Test
    public void s3ShopDetail() throws Exception {
        ShopDetailActivity detail;
        // The shop opens while the db's monitor is held, so the single row counted there is what
        // the list shows before any answer is served.
        synchronized (server.db) {
            detail = openShop("1");
            assertEquals(1, count(detail, R.id.listView));
        }
        waitFor(() -> count(detail, R.id.listView) == 6);
        assertEquals("悠优便利店", rowText(detail, R.id.listView, 1, R.id.title_view));
        waitFor(() -> "4.5分".equals(text(detail, R.id.markView)));
        LinearLayout comments = (LinearLayout) detail.findViewById(R.id.commentsLayout);
        assertEquals(2, comments.getChildCount());
        assertEquals("李*", text(comments.getChildAt(0), R.id.nameView));
        assertEquals("老成都火锅", text(detail, R.id.shopNameView));
        assertEquals("WIFI账号: UU-1", text(detail, R.id.wifiIDView));
        // Opening the shop raises its stored view count to 11.
        waitFor(() -> server.db.find("shops", "id", "1").getInt("view_number") == 11);

        click(detail, R.id.telephoneBtn);
        assertEquals("010-65001001", alert());
        shownAlert().dismiss();

        click(detail, R.id.shareBtn);
        // The share dialog lists five platforms in this order. Entry 0 is 微信.
        assertEquals("[微信, 朋友圈, QQ, QQ空间, 新浪微博]", java.util.Arrays.toString(shadowOf(shownAlert()).getItems()));
        choose(0);
        waitFor(() -> "分享成功".equals(toast()));
    }

    @Test
    public void s4AllReviews() throws Exception {
        ShopDetailActivity detail = openShop("1");
        waitFor(() -> "4.5分".equals(text(detail, R.id.markView)));
        click(detail, R.id.viewAllCommentsView);
        Activity reviews = openNext(detail);
        assertEquals(2, count(reviews, R.id.reviewListView));
        assertEquals("4.5分", text(reviews, R.id.markView));
        assertEquals("味道不错，就是人有点多。", rowText(reviews, R.id.reviewListView, 0, R.id.commentContentView));
    }

    @Test
    public void s5LikeAndUnlike() throws Exception {
        ShopDetailActivity detail = openShop("1");
        // With no member logged in, liking first starts the sign-in screen.
        click(detail, R.id.likeBtn);
        Intent signin = shadowOf(detail).getNextStartedActivity();
        assertEquals(SigninActivity.class.getName(), signin.getComponent().getClassName());
        logIn("2");
        // After `logIn("2")`, result code 1 tells the detail screen the sign-in succeeded. The
        // like then goes through, taking the count from 3 to 4 and adding one favor row.
        shadowOf(detail).receiveResult(signin, 1, null);
        waitFor(() -> "4".equals(text(detail, R.id.likeCountView)));
        assertEquals(4, server.db.find("shops", "id", "1").getInt("favor_number"));
        assertEquals(1, server.db.where("favors", "member_id", "2").size());

        ShopDetailActivity again = openShop("1");
        ImageView heart = (ImageView) again.findViewById(R.id.likeBtn);
        waitFor(() -> shadowOf(heart.getDrawable()).getCreatedFromResId() == R.drawable.ic_heart_red1);
        // The red heart shows the shop is already liked, so this click removes the like, and the
        // count goes back to 3.
        click(again, R.id.likeBtn);
        waitFor(() -> "3".equals(text(again, R.id.likeCountView)));
        assertEquals(0, server.db.where("favors", "member_id", "2").size());
        assertEquals(3, server.db.find("shops", "id", "1").getInt("favor_number"));
    }

    private Activity complainAt(int hour) throws Exception {
        logIn("1");
        ShopDetailActivity detail = openShop("1");
        click(detail, R.id.complainBtn);
        Activity complain = openNext(detail);
        waitFor(() -> "服务态度差".equals(text(complain, R.id.reasonTextView)));
        click(complain, R.id.reasonField);
        // Entry 1 of the complaint-kind dialog is stored as 商品质量问题.
        choose(1);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        click(complain, R.id.dateView);
        ((DatePicker) complain.findViewById(R.id.datePicker)).updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        click(complain, R.id.okBtn);
        click(complain, R.id.timeView);
        ((TimePicker) complain.findViewById(R.id.timePicker)).setHour(hour);
        ((TimePicker) complain.findViewById(R.id.timePicker)).setMinute(30);
        click(complain, R.id.okBtn);
        type(complain, R.id.amountEditText, "88");
        type(complain, R.id.detailEditText, "上菜太慢");
        click(complain, R.id.submitBtn);
        return complain;
    }

    @Test
    public void s6Complain() throws Exception {
        Activity complain = complainAt(12);
        waitFor(() -> complain.isFinishing());
        // Result code 1 is what the complaint screen sets after a successful submit.
        assertEquals(1, shadowOf(complain).getResultCode());
        JSONObject stored = server.db.find("complaints", "member_id", "1");
        assertEquals("商品质量问题", stored.getString("kind"));
        assertTrue(stored.getString("spend_date").endsWith(" 12:30"));
        assertEquals(88, stored.getInt("spend_money"));
        assertEquals("上菜太慢", stored.getString("content"));
    }

    @Test
    public void s7DriversAndErrandRunners() throws Exception {
        Activity drivers = open(DriverListActivity.class);
        waitFor(() -> count(drivers, R.id.driverListView) == 2);
        clickRow(drivers, R.id.driverListView, 0);
        assertEquals(View.VISIBLE, drivers.findViewById(R.id.driverInfoDetailsLayout).getVisibility());
        assertEquals("赵师傅", text(drivers, R.id.nameView));
        assertEquals("十年驾龄，熟悉城区道路。", text(drivers, R.id.introductionView));
        click(drivers, R.id.callBtnLayout);
        assertEquals("13900000001", alert());
        // Confirming the number dialog starts an `ACTION_CALL` intent for that number.
        shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(drivers).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13900000001", call.getDataString());

        Activity runners = open(CarrierListActivity.class);
        waitFor(() -> count(runners, R.id.carrierListView) == 2);
        clickRow(runners, R.id.carrierListView, 1);
        assertEquals("吴快递", text(runners, R.id.nameView));
    }

    @Test
    public void s8SystemNotices() throws Exception {
        logIn("1");
        Activity notices = open(MySysNotificationActivity.class);
        // Three notices are listed. Opening the first one marks its state "read" in
        // `notice_states`.
        waitFor(() -> count(notices, R.id.sysmsg_listview) == 3);
        clickRow(notices, R.id.sysmsg_listview, 0);
        Activity notice = openNext(notices);
        assertEquals("悠优平台上线公告: 2016-05-01~2016-12-31", text(notice, R.id.msg_title_view));
        waitFor(() -> server.db.find("notice_states", "notice_id", "1") != null);
        assertEquals("read", server.db.find("notice_states", "notice_id", "1").getString("state"));

        // The delete button switches the list into selection, where row clicks mark rows 0 and 1
        // for deletion.
        click(notices, R.id.delete_btn);
        clickRow(notices, R.id.sysmsg_listview, 0);
        clickRow(notices, R.id.sysmsg_listview, 1);
        click(notices, R.id.del_confirm_btn);
        assertEquals("确认删除系统消息", alert());
        // Confirming deletes both selected notices, leaving one row, and stores notice 2's state
        // as "deleted".
        shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> count(notices, R.id.sysmsg_listview) == 1);
        assertEquals("删除成功", toast());
        assertEquals("系统维护通知", rowText(notices, R.id.sysmsg_listview, 0, R.id.title_view).split(":")[0]);
        assertEquals("deleted", server.db.find("notice_states", "notice_id", "2").getString("state"));

        FragmentActivity home = openHome(39.9087, 116.46);
        // The home tab's badge shows the count of one remaining.
        waitFor(() -> home.findViewById(R.id.badgeCountLayout).getVisibility() == View.VISIBLE);
        assertEquals("1", text(home, R.id.badgeCountView));
    }

    @Test
    public void s9TaskCentre() throws Exception {
        logIn("1");
        TaskCenterActivity tasks = open(TaskCenterActivity.class);
        waitFor(() -> "+5".equals(text(tasks, R.id.answerPointView)));
        click(tasks, R.id.answerLayout);
        waitFor(() -> shadowOf(tasks).peekNextStartedActivity() != null);
        // The quiz intent is peeked before `openNext` takes it, so it can be handed back with the
        // quiz's result in `receiveResult`.
        Intent quizIntent = shadowOf(tasks).peekNextStartedActivity();
        Activity quiz = openNext(tasks);
        for (int question = 1; question <= 3; question++) {
            // The chosen answer layouts are 1, 3 and 2 for questions one to three.
            int answer = new int[] {1, 3, 2}[question - 1];
            String number = question + ". ";
            // The next answer is clicked only once the question text starts with its number, such
            // as "2. ", and the previous result dialog has closed.
            waitFor(() -> text(quiz, R.id.questionTextView).startsWith(number) && quiz.findViewById(R.id.resultDlgLayout).getVisibility() != View.VISIBLE);
            click(quiz, answer == 1 ? R.id.answerLayout1 : answer == 2 ? R.id.answerLayout2 : R.id.answerLayout3);
            click(quiz, R.id.continueBtn);
        }
        waitFor(() -> quiz.isFinishing());
        assertEquals(1, shadowOf(quiz).getResultCode());
        shadowOf(tasks).receiveResult(quizIntent, 1, shadowOf(quiz).getResultIntent());
        waitFor(() -> "已完成".equals(text(tasks, R.id.answerPointView)));
        assertEquals("3", text(tasks, R.id.answerNumView));
        assertEquals("5", text(tasks, R.id.qaUpointView));
        assertEquals(View.VISIBLE, tasks.findViewById(R.id.qaResultLayout).getVisibility());
        assertNull(shadowOf(tasks).getNextStartedActivity());
        // Completing the quiz brings the member's points to 205. The later share adds 5 more, for
        // 210.
        assertEquals(205, server.db.find("members", "id", "1").getInt("upoint"));

        click(tasks, R.id.closeBtn);
        click(tasks, R.id.shareLayout);
        waitFor(() -> shownAlert() != null);
        choose(0);
        waitFor(() -> "2".equals(text(tasks, R.id.remainShareNumView)));
        assertTrue(tasks.findViewById(R.id.shareResultLayout).isShown());
        assertEquals(210, server.db.find("members", "id", "1").getInt("upoint"));
    }

    @Test
    public void s10ChooseACity() throws Exception {
        FragmentActivity home = openHome(39.9087, 116.46);
        click(home, R.id.address_title_view);
        Activity cities = openNext(home);
        waitFor(() -> count(cities, R.id.provinceListView) == 3);
        // Province row 2 has two cities, and city row 1 is 深圳市. Picking it sets region code "4"
        // and finishes the screen.
        clickRow(cities, R.id.provinceListView, 2);
        waitFor(() -> count(cities, R.id.cityListView) == 2);
        assertEquals("深圳市", ((ListView) cities.findViewById(R.id.cityListView)).getAdapter().getItem(1));
        clickRow(cities, R.id.cityListView, 1);
        assertEquals("4", GlobalDataManager.getSharedGlobalDataManager().regionCode);
        assertTrue(cities.isFinishing());
    }

    @Test
    public void s11ScanScreen() throws Exception {
        FragmentActivity home = openHome(39.9087, 116.46);
        click(home, R.id.qrscanBtn);
        Activity scan = openNext(home);
        assertEquals(QRCodeCaptureActivity.class, scan.getClass());
        click(scan, R.id.back_btn);
        assertTrue(scan.isFinishing());
    }

    @Test
    public void searchingAgainAndTodaysNewShopsListEachShopOnce() throws Exception {
        addShops(21, "川味小馆", "家常川菜", "2016-05-01");
        // This shop's registration date is today's, formatted as yyyy-MM-dd.
        addShops(1, "新开张小馆", "今日开业", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        SquareClassificationActivity shops = openCategory("美食", "1");
        waitFor(() -> count(shops, R.id.listView) == 20);
        click(shops, R.id.search_btn);
        // Two searches are typed in a row. The 300 ms wait and idle give any late answer to the
        // first search time to arrive, and the list must still hold one row.
        type(shops, R.id.searchKeyEditText, "火");
        type(shops, R.id.searchKeyEditText, "火锅");
        waitFor(() -> count(shops, R.id.listView) == 1);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count(shops, R.id.listView));
        // The two clicks on the search button leave the first 20-row page in the list again. The
        // third closes search before the category picker is used.
        click(shops, R.id.search_btn);
        click(shops, R.id.search_btn);
        assertEquals(20, count(shops, R.id.listView));
        click(shops, R.id.search_btn);

        waitFor(() -> count(shops, R.id.mainCategoryListView) == 7);
        click(shops, R.id.categorySort_view);
        // Main category row 1 lists only today's new shop. Scrolling to the end must not add it a
        // second time.
        clickRow(shops, R.id.mainCategoryListView, 1);
        waitFor(() -> count(shops, R.id.listView) == 1);
        assertEquals("新开张小馆1", rowText(shops, R.id.listView, 0, R.id.title_view));
        scrollToEnd(shops, R.id.listView);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count(shops, R.id.listView));
    }

    @Test
    public void aFailedPageLeavesLaterLoadsReplacingTheList() throws Exception {
        addShops(21, "川味小馆", "家常川菜", "2016-05-01");
        standAt(39.9087, 116.46);
        SquareClassificationActivity shops = openCategory("美食", "1");
        waitFor(() -> count(shops, R.id.listView) == 20 && "距离最近".equals(text(shops, R.id.smartFilterTitleView)));
        // a shop without a position: the next page answers 500
        JSONObject broken = server.db.insert("shops", new JSONObject(server.db.find("shops", "id", "1").toString()).put("pos_laltitude", "?"));
        scrollToEnd(shops, R.id.listView);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // With the broken row removed, re-sorting must replace the list with a fresh first page of
        // 20 rather than add to it.
        server.db.rows("shops").remove(broken);
        click(shops, R.id.smartFilter_view);
        clickRow(shops, R.id.smartFilterListView, 1);
        waitFor(() -> "川味小馆21".equals(rowText(shops, R.id.listView, 0, R.id.title_view)));
        assertEquals(20, count(shops, R.id.listView));
    }

    @Test
    public void aCategoryShowsItsOwnSubCategoriesWhenAnotherFailed() throws Exception {
        // 美食's sub categories can't be sent: that one request answers 500
        server.db.insert("shop_sub_categories", new JSONObject().put("main_id", 1).put("category", new Object() {
            @Override
            public String toString() {
                throw new IllegalStateException();
            }
        }));
        SquareClassificationActivity shops = openCategory("美食", "1");
        waitFor(() -> count(shops, R.id.mainCategoryListView) == 7);
        click(shops, R.id.categorySort_view);
        waitFor(() -> {
            // The click on main category row 3 is repeated on each poll until its own sub
            // categories, led by KTV, are listed.
            clickRow(shops, R.id.mainCategoryListView, 3);
            return count(shops, R.id.subCategoryListView) > 0 && "KTV".equals(rowText(shops, R.id.subCategoryListView, 0, R.id.categoryNameView));
        });
    }

    @Test
    public void supermarketsListNearestFirstWithCall() throws Exception {
        // From this position 华联超市 is nearest and is listed first. Clicking row 1 shows that shop's
        // telephone number.
        standAt(39.916, 116.461);
        SquareClassificationActivity markets = openCategory("超市", "3");
        waitFor(() -> count(markets, R.id.supermarketListView) == 2);
        assertEquals("华联超市", rowText(markets, R.id.supermarketListView, 0, R.id.titleView));
        clickRow(markets, R.id.supermarketListView, 1);
        assertEquals("010-65001002", alert());
        shownAlert().dismiss();

        waitFor(() -> count(markets, R.id.mainCategoryListView) == 7);
        click(markets, R.id.categorySort_view);
        clickRow(markets, R.id.mainCategoryListView, 0);
        // After choosing main category 0 from the supermarket screen, the search button shows the
        // white search icon.
        assertEquals(R.drawable.ic_search_white, shadowOf(((ImageView) markets.findViewById(R.id.search_btn)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aComplaintOutsideTheShopsHoursIsRefused() throws Exception {
        // At 3:30 the time is outside the shop's hours, so the screen stays open, shows a toast
        // and stores no complaint.
        Activity complain = complainAt(3);
        waitFor(() -> "您所选的营业时间有误".equals(toast()));
        assertTrue(!complain.isFinishing());
        assertNull(server.db.find("complaints", "member_id", "1"));
    }

    @Test
    public void aComplaintWithNoKindsToChooseAsksForOne() throws Exception {
        // With no complaint kinds on the server, no kind is ever chosen, and submitting asks for
        // one.
        server.db.rows("complain_kinds").clear();
        logIn("1");
        ShopDetailActivity detail = openShop("1");
        click(detail, R.id.complainBtn);
        Activity complain = openNext(detail);
        type(complain, R.id.amountEditText, "88");
        type(complain, R.id.detailEditText, "上菜太慢");
        click(complain, R.id.submitBtn);
        assertEquals("请选择投诉类型", toast());
    }

    @Test
    public void aNoticeMissingAFieldIsToldAndTheOthersShown() throws Exception {
        logIn("1");
        // This notice has only a title. Loading shows the network error toast, yet the other three
        // notices are still listed.
        server.db.insert("notices", new JSONObject().put("title", "无内容的通知"));
        Activity notices = open(MySysNotificationActivity.class);
        waitFor(() -> "网络连接错误!".equals(toast()));
        assertEquals(3, ((ListView) notices.findViewById(R.id.sysmsg_listview)).getCount());
    }

    @Test
    public void sharesAndInvitesCountAgainstTheDaysAllowance() throws Exception {
        logIn("1");
        TaskCenterActivity tasks = open(TaskCenterActivity.class);
        waitFor(() -> "+20".equals(text(tasks, R.id.invitePointView)));
        click(tasks, R.id.inviteFriendsLayout);
        waitFor(() -> shownAlert() != null);
        // One invite leaves 2 of the day's invites and adds one "invite" record.
        choose(0);
        waitFor(() -> "2".equals(text(tasks, R.id.remainInviteNumView)));
        assertTrue(tasks.findViewById(R.id.inviteResultLayout).isShown());
        assertEquals(1, done("1", "invite"));

        // Two shares already recorded for today, plus the one made below, make 3 "share" records.
        // At that total the task shows as done, and a fourth try gets only the finished message.
        for (int i = 0; i < 2; i++) {
            server.db.insert("sign_records", new JSONObject().put("member_id", 1).put("kind", "share")
                    .put("date", new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
        }
        click(tasks, R.id.closeBtn);
        click(tasks, R.id.shareLayout);
        waitFor(() -> shownAlert() != null);
        choose(0);
        waitFor(() -> "已完成".equals(text(tasks, R.id.sharePointView)));
        assertTrue(tasks.findViewById(R.id.endShareNotifyView).isShown());
        assertTrue(!tasks.findViewById(R.id.remainShareNumLayout).isShown());
        click(tasks, R.id.closeBtn);
        click(tasks, R.id.shareLayout);
        waitFor(() -> alert() != null);
        assertEquals("今天的任务已经完成了\n 明天再继续吧~", alert());
        assertEquals(3, done("1", "share"));
    }
}
