/*
 * Robolectric tests of the theme tab, the shop, the categories, goods details, group-buy
 * activities, bill payment and sharing, run against the stub backend's database. The helpers read
 * screens by their text: texts turns the visible TextViews into strings such as "a|b|", which the
 * assertions match. The tap helper presses the innermost clickable view showing a text, or else
 * the list row that shows it. pass moves the main looper's clock forward so that countdown timers
 * fire. goodsDetail, activity and phoneTopUp put these together into common paths. Tests also
 * change rows in server.db directly to set up states such as ended activities or existing likes.
 */
package com.calravia.smp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calravia.smp.myprofile.cart.ShoppingCartActivity;
import com.calravia.smp.theme.AllActiveGoodsActivity;
import com.calravia.smp.theme.GoodsDetailActivity;
import com.calravia.smp.theme.ThemeClassificationActivity;
import com.calravia.smp.theme.ThemeShopActivity;
import com.calravia.smp.theme.life.LifeContributionActivity;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class ThemeJobsTest extends BackendTest {

    /** The visible texts under the view, each followed by "|". */
    private static String texts(View view) {
        // A view that is not VISIBLE gives nothing, and neither do its children, so both hidden
        // and gone subtrees are left out.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // Any TextView counts as one text, buttons and edit fields included, and its children are
        // not visited. The "|" after each text lets "手机|耳机|" match texts that sit next to each
        // other in that order.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder all = new StringBuilder();
        // The instanceof test in the loop condition ends the loop at once for a leaf that is not a
        // TextView, and such a leaf gives "".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    private static String texts(Activity activity, int id) {
        // findViewById returns null for an id not in the layout, and texts would then throw.
        return texts(activity.findViewById(id));
    }

    /** The innermost view under this one that shows the text and takes a tap, or null. */
    private static View tappable(View view, String text) {
        // isShown also needs every ancestor visible. The match uses text + "|", so it finds a text
        // that ends with the one given: "红色" also matches "正红色|".
        if (!view.isShown() || !texts(view).contains(text + "|")) {
            return null;
        }
        // Children are searched first, in order, so the innermost match wins and the first such
        // child is the one returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = tappable(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        // A view that matches but has no click listener returns null, so the search falls back to
        // the nearest ancestor that has one.
        return view.hasOnClickListeners() ? view : null;
    }

    /** Taps the text shown under the view: the innermost view that takes a tap, or the list row holding it. */
    private static void tap(View root, String text) {
        View tapped = tappable(root, text);
        if (tapped != null) {
            tapped.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        // The fallback casts root to an AdapterView, because list rows take item clicks rather
        // than listeners. Any other root with no match throws ClassCastException here.
        AdapterView<?> list = (AdapterView<?>) root;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text + "|")) {
                // Only rows that are laid out are searched. The adapter position is the first
                // visible position plus the child index: with 3 first visible and child 2, the
                // click goes to position 5, with id 0.
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("not shown: " + text);
    }

    /** Lets the given seconds pass on the app's clock, running the timers due. */
    private static void pass(int seconds) {
        // idleFor moves Robolectric's clock forward and runs the tasks that come due, such as the
        // countdown updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static int image(Activity activity, int id) {
        // Gives the resource id the drawable was made from, so tests can compare it with
        // R.drawable constants.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String nextScreen(Activity from) {
        // Peek leaves the intent in the queue for a later getNextStartedActivity or openNext; the
        // result is null when nothing was started.
        Intent next = shadowOf(from).peekNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private GoodsDetailActivity goodsDetail(String goodsId) throws Exception {
        // The stub row is copied through its string form, so changes the screen makes to the
        // selected object do not reach the database row.
        GlobalDataManager.getSharedGlobalDataManager().selectedGoodsDetailObj = new JSONObject(server.db.find("cgoods", "id", goodsId).toString());
        // Threads that exist before the screen opens are recorded, so waitForThreads waits only on
        // the ones the screen starts.
        java.util.Set<Thread> running = Thread.getAllStackTraces().keySet();
        GoodsDetailActivity detail = open(GoodsDetailActivity.class);
        // The rating text, such as "4.0分", shows once the goods answer has been drawn.
        waitFor(() -> texts(detail, R.id.listView).contains("分|"));
        // the screen's own calls (the like check among them) have answered, as a user sees before tapping
        waitForThreads(running);
        // A final waitFor with a check that is already true, so whatever waitFor does before
        // checking runs once more after the threads end.
        waitFor(() -> true);
        return detail;
    }

    private void chooseAndAdd(Activity screen, int openId, int addId, String... chips) {
        // openId brings up the choose panel. Chips can only be tapped once it is shown, because
        // tappable needs isShown.
        click(screen, openId);
        waitFor(() -> screen.findViewById(R.id.chooseColorSizeLayout).isShown());
        for (String chip : chips) {
            tap(screen.findViewById(R.id.chooseColorSizeLayout), chip);
        }
        click(screen, addId);
    }

    private static void typePassword(Activity screen, String password) {
        // The password takes six one-character fields, so it must be at least six characters long
        // or substring throws.
        int[] fields = {R.id.passField1, R.id.passField2, R.id.passField3, R.id.passField4, R.id.passField5, R.id.passField6};
        for (int field : fields) {
            // All fields are cleared first, so a second try (123456, then 666666 in t8Bills)
            // starts from empty fields.
            type(screen, field, "");
        }
        for (int i = 0; i < fields.length; i++) {
            type(screen, fields[i], password.substring(i, i + 1));
        }
    }

    private String wallAfter(FragmentActivity tab, String shown) {
        // The array lets the lambda keep the last text it read, and the caller gets the very text
        // that matched.
        String[] wall = {null};
        waitFor(() -> {
            // Each try moves the clock one second, so the countdowns and the list's updates go on
            // while waiting.
            pass(1);
            return (wall[0] = texts(tab, R.id.actionWallListView)).contains(shown);
        });
        return wall[0];
    }

    /** Opens the activity wall (or its joined tab) and the activity whose row shows the text. */
    private Activity activity(boolean joinedTab, String shown) {
        Activity wall = open(AllActiveGoodsActivity.class);
        // The joined tab is chosen before waiting, so the row is looked for in that list.
        if (joinedTab) {
            click(wall, R.id.joinedBtn);
        }
        waitFor(() -> {
            pass(1);
            return texts(wall, R.id.listView).contains(shown);
        });
        tap(wall.findViewById(R.id.listView), shown);
        // The tapped row starts the activity's screen, and openNext opens it.
        return openNext(wall);
    }

    /** Waits until the app's request threads started after the given moment have ended. */
    private void waitForThreads(java.util.Set<Thread> running) {
        // Unnamed Java threads get names starting with "Thread-". The wait lasts until no such
        // thread outside the snapshot is alive.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Thread-") && !running.contains(t)));
    }

    @Test
    public void t1ThemeTab() throws Exception {
        FragmentActivity tab = openTab(1);
        // The last seconds digit is left out, so any of 50 to 59 seconds matches the countdown
        // text.
        String wall = wallAfter(tab, "剩于1天 23:59:5");
        assertTrue(wall, wall.contains("活动进行中  |剩于1天 23:59:5") && wall.contains("¥1999.00|  已降 |¥400.00|") && wall.contains("|112|"));
        assertTrue(wall, wall.contains("活动进行中  |剩于0天 23:59:5") && wall.contains("¥129.00|  已降 |¥40.00|") && wall.contains("|34|"));
        // Two more seconds must change the wall's text, which shows that the countdown runs.
        pass(2);
        assertNotEquals(wall, texts(tab, R.id.actionWallListView));

        tap(tab.findViewById(R.id.actionWallListView), "¥129.00");
        Activity detail = openNext(tab);
        assertEquals("我要参加", ((TextView) detail.findViewById(R.id.actionBtn)).getText().toString());
        // The price shown is the wall's ¥129.00 less the ¥40.00 reduction, that is ¥89.00.
        assertEquals("¥89.00", ((TextView) detail.findViewById(R.id.goodsPriceView)).getText().toString());
        click(tab, R.id.ucoinGoBtn);
        // The ucoin button starts a screen whose intent has isUGoods set to true.
        assertTrue(shadowOf(tab).getNextStartedActivity().getBooleanExtra("isUGoods", false));
    }

    @Test
    public void themeScreensLeftBeforeTheirAnswersComeCrashNothing() throws Exception {
        // The snapshot taken before the tab bar lets the first wait cover only the threads the tab
        // bar starts.
        java.util.Set<Thread> running = Thread.getAllStackTraces().keySet();
        GlobalDataManager.getSharedGlobalDataManager().isKnownLocation = true;
        ActivityController<TabBarActivity> tabs = tabBar(0);
        waitForThreads(running);
        // the stub answers no request while the screens open and close
        synchronized (server.db) {
            tabs.get().mTabHost.setCurrentTab(1);
            shadowOf(Looper.getMainLooper()).idle();
            // The screens are destroyed while their requests are held back. After the lock is
            // released, the answers come back to screens that are gone, and the test passes if
            // nothing throws.
            tabs.destroy();
            Robolectric.buildActivity(AllActiveGoodsActivity.class).setup().destroy();
            Robolectric.buildActivity(ThemeShopActivity.class).setup().destroy();
        }
        waitForThreads(running);
        waitFor(() -> true);
    }

    @Test
    public void t2Mall() throws Exception {
        ThemeShopActivity shop = open(ThemeShopActivity.class);
        waitFor(() -> texts(shop, R.id.listView).contains("智能手机X1|¥ 1999|"));
        // The banner pager ends up with one page.
        waitFor(() -> ((android.support.v4.view.ViewPager) shop.findViewById(R.id.view_pager)).getAdapter().getCount() == 1);
        click(shop, R.id.uGoodsBtn);
        waitFor(() -> texts(shop, R.id.listView).contains("悠优帆布袋|U 300|"));
        // The U goods list replaces the C goods list rather than adding to it, and the U goods
        // banner is shown.
        assertFalse(texts(shop, R.id.listView).contains("智能手机X1"));
        assertTrue(shop.findViewById(R.id.ugoodsTopBannerView).isShown());

        click(shop, R.id.cGoodsBtn);
        Intent[] next = {null};
        // The click is repeated until the started intent has mainCategoryId "4", because earlier
        // clicks can start a screen without that id.
        waitFor(() -> {
            click(shop, R.id.makeupItemLayout);
            next[0] = shadowOf(shop).getNextStartedActivity();
            return "4".equals(next[0].getStringExtra("mainCategoryId"));
        });
        Activity categories = open(ThemeClassificationActivity.class, next[0]);
        waitFor(() -> texts(categories, R.id.gridView).contains("口红|"));
        // The categories screen opened with that intent is titled 彩妆 and lists 口红.
        assertEquals("彩妆", ((TextView) categories.findViewById(R.id.categoryTitleView)).getText().toString());
    }

    @Test
    public void t3GoodsByCategory() throws Exception {
        Activity categories = open(ThemeClassificationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ThemeClassificationActivity.class).putExtra("mainCategoryId", "1"));
        waitFor(() -> texts(categories, R.id.gridView).contains("手机|耳机|"));
        // Tapping a main category in the side list reloads the grid with its sub-categories.
        tap(categories.findViewById(R.id.mainCategoryListView), "生活用品");
        waitFor(() -> texts(categories, R.id.gridView).contains("厨房用品|洗护|"));
        tap(categories.findViewById(R.id.gridView), "厨房用品");
        Activity goods = openNext(categories);
        waitFor(() -> texts(goods, R.id.gridView).contains("不粘炒锅|¥ 129|"));
        // The goods list holds only the chosen sub-category, so the earphones are left out.
        assertFalse(texts(goods, R.id.gridView).contains("蓝牙耳机"));
        tap(goods.findViewById(R.id.gridView), "不粘炒锅");
        assertEquals(GoodsDetailActivity.class.getName(), nextScreen(goods));
        // Tapping a goods item stores it as the selected goods, and peeking leaves the detail
        // intent queued.
        assertEquals("不粘炒锅", GlobalDataManager.getSharedGlobalDataManager().selectedGoodsDetailObj.getString("name"));
    }

    @Test
    public void t4GoodsDetail() throws Exception {
        ThemeShopActivity shop = open(ThemeShopActivity.class);
        waitFor(() -> texts(shop, R.id.listView).contains("智能手机X1"));
        tap(shop.findViewById(R.id.listView), "智能手机X1");
        Activity detail = openNext(shop);
        waitFor(() -> texts(detail, R.id.listView).contains("4.0分"));
        String shown = texts(detail, R.id.listView);
        assertTrue(shown, shown.contains("智能手机X1|¥1999|已售:120|"));
        assertTrue(shown, shown.contains("张*|2016-05-11 09:00:00|运行流畅，很满意。|") && shown.contains("李*|2016-05-12 14:00:00|物流有点慢。|"));
        ListView list = (ListView) detail.findViewById(R.id.listView);
        waitFor(() -> {
            // Selecting the last row makes the ListView lay out the bottom rows, because texts
            // reads only laid-out children.
            list.setSelection(list.getCount() - 1);
            return texts(list).contains("老人手机|¥ 299|");
        });
        assertFalse(texts(list).contains("蓝牙耳机"));

        click(detail, R.id.gotoDetailImgView);
        Activity images = openNext(detail);
        assertTrue(texts(images.getWindow().getDecorView()).contains("智能手机X1|6.1英寸全面屏，八核处理器，4000毫安电池。|"));
        // The image screen shows four images in imagesLayout.
        assertEquals(4, ((ViewGroup) images.findViewById(R.id.imagesLayout)).getChildCount());
    }

    private static long goodsLikes(String goodsId) {
        // Counts the favors rows of kind cgoods whose item_id is the goods id.
        return server.db.where("favors", "kind", "cgoods").stream().filter(f -> f.optString("item_id").equals(goodsId)).count();
    }

    @Test
    public void t5LikeGoods() throws Exception {
        logIn("1");
        GoodsDetailActivity detail = goodsDetail("1");
        click(detail, R.id.likeBtnLayout);
        waitFor(() -> image(detail, R.id.likeFlagView) == R.drawable.ic_heart_red1);
        // A like adds one favors row and raises favor_number from 2 to 3; a second tap takes both
        // back.
        assertEquals(1, goodsLikes("1"));
        assertEquals(3, server.db.find("cgoods", "id", "1").getInt("favor_number"));

        click(detail, R.id.likeBtnLayout);
        waitFor(() -> image(detail, R.id.likeFlagView) == R.drawable.ic_heart2);
        assertEquals(0, goodsLikes("1"));
        assertEquals(2, server.db.find("cgoods", "id", "1").getInt("favor_number"));
    }

    @Test
    public void t6CartAndBuyNow() throws Exception {
        logIn("1");
        GoodsDetailActivity detail = goodsDetail("3");
        click(detail, R.id.addToCartBtn);
        waitFor(() -> detail.findViewById(R.id.chooseColorSizeLayout).isShown());
        tap(detail.findViewById(R.id.sizeItemsView), "28厘米");
        // The confirm button stays disabled until both a size and a color are chosen.
        assertFalse(detail.findViewById(R.id.addToCartBtn1).isEnabled());
        tap(detail.findViewById(R.id.colorItemsView), "红色");
        click(detail, R.id.plusBtn);
        click(detail, R.id.addToCartBtn1);
        waitFor(() -> "成功加入购物车".equals(alert()));
        JSONObject row = server.db.find("carts", "member_id", "1");
        // plusBtn makes the count 2, and "other" is empty, so the joined string ends in "|".
        assertEquals("3|cgoods|2|28厘米|红色|", row.getString("goods_id") + "|" + row.getString("kind") + "|" + row.getInt("count") + "|"
                + row.getString("size") + "|" + row.getString("color") + "|" + row.getString("other"));

        shownAlert().dismiss();
        // Buy now with the same choices adds one more to the same cart row (2 + 1 = 3) and opens
        // the cart with isCGoods set.
        chooseAndAdd(detail, R.id.buyBtn, R.id.buyBtn1, "28厘米", "红色");
        waitFor(() -> nextScreen(detail) != null);
        Intent cart = shadowOf(detail).getNextStartedActivity();
        assertEquals(ShoppingCartActivity.class.getName(), cart.getComponent().getClassName());
        assertTrue(cart.getBooleanExtra("isCGoods", false));
        assertEquals(3, server.db.find("carts", "member_id", "1").getInt("count"));
    }

    @Test
    public void t7GroupBuy() throws Exception {
        logIn("1");
        Activity detail = activity(false, "¥129.00");
        chooseAndAdd(detail, R.id.actionBtn, R.id.joinBtn, "28厘米", "红色");
        waitFor(() -> "成功参加活动".equals(alert()));
        assertEquals("等待付款", ((TextView) detail.findViewById(R.id.actionBtn)).getText().toString());
        // Joining raises the activity's member count, here to 31.
        assertEquals(31, server.db.find("acts", "id", "2").getInt("mem_count"));

        // Setting end_at to now ends the activity and starts its payment phase; num 2 makes the
        // join cover two items.
        server.db.find("acts", "id", "2").put("end_at", System.currentTimeMillis());
        server.db.find("act_joins", "member_id", "1").put("num", 2);
        Activity paying = activity(true, "支付进行中  ");
        assertEquals("立即付款", ((TextView) paying.findViewById(R.id.actionBtn)).getText().toString());
        click(paying, R.id.actionBtn);
        waitFor(() -> nextScreen(paying) != null);
        Activity confirm = openNext(paying);
        waitFor(() -> texts(confirm.getWindow().getDecorView()).contains("收件人: 张伟|"));
        assertTrue(texts(confirm, R.id.listView).contains("炒锅限时团|颜色:红色,   尺寸:28厘米|"));
        assertTrue(texts(confirm, R.id.listView).contains("X2|"));
        click(confirm, R.id.confirmBtn);
        waitFor(() -> confirm.findViewById(R.id.paymentPassInputLayout).isShown());
        typePassword(confirm, "666666");
        waitFor(() -> confirm.findViewById(R.id.okBtn).isEnabled());
        click(confirm, R.id.okBtn);
        waitFor(() -> nextScreen(confirm) != null);
        // Two items at ¥89.00 come to ¥178.00, and member 1's cash goes from 500 to 322.
        assertEquals("¥ 178.00", shadowOf(confirm).getNextStartedActivity().getStringExtra("paymentAmount"));
        assertEquals(322, server.db.find("members", "id", "1").getInt("cash"));
        // The stock of detail row 4 is checked after the purchase.
        assertEquals(28, server.db.find("cgoods_details", "id", "4").getInt("number"));

        Activity bought = activity(true, "¥129.00");
        assertEquals("支付完成", ((TextView) bought.findViewById(R.id.actionBtn)).getText().toString());
        // A paid activity shows 支付完成 with its button disabled.
        assertFalse(bought.findViewById(R.id.actionBtn).isEnabled());
    }

    private LifeContributionActivity phoneTopUp(String member) throws Exception {
        logIn(member);
        LifeContributionActivity life = open(LifeContributionActivity.class);
        type(life, R.id.phoneNumberEdit, "13800000001");
        // button4 picks a preset amount, which t8Bills shows to be 50.
        click(life, R.id.button4);
        click(life, R.id.rechargeBtn);
        return life;
    }

    @Test
    public void t8Bills() throws Exception {
        LifeContributionActivity life = phoneTopUp("1");
        waitFor(() -> life.findViewById(R.id.paymentPassInputLayout).isShown());
        typePassword(life, "123456");
        // A wrong password gives the field row its error background, and OK stays disabled.
        waitFor(() -> shadowOf(life.findViewById(R.id.passFieldLayout).getBackground()).getCreatedFromResId() == R.drawable.change_paymentpass_field_error_bg);
        assertFalse(life.findViewById(R.id.okBtn).isEnabled());

        typePassword(life, "666666");
        waitFor(() -> life.findViewById(R.id.okBtn).isEnabled());
        click(life, R.id.okBtn);
        waitFor(() -> nextScreen(life) != null);
        Activity success = openNext(life);
        assertEquals("电话号码|13800000001|50|", texts(success, R.id.numberTypeView) + texts(success, R.id.numberView) + texts(success, R.id.paymentAmountView));
        // A top-up of 50 takes member 1's cash from 500 to 450 and records the number in
        // bill_payments.
        assertEquals(450, server.db.find("members", "id", "1").getInt("cash"));
        assertEquals("13800000001", server.db.find("bill_payments", "member_id", "1").getString("number"));
    }

    @Test
    public void t9Share() throws Exception {
        GoodsDetailActivity detail = goodsDetail("1");
        click(detail, R.id.shareBtn);
        CharSequence[] platforms = shadowOf(shownAlert()).getItems();
        // The share dialog offers five platforms in this order, and choosing the first one shows
        // the 分享成功 toast.
        assertEquals("[微信, 朋友圈, QQ, QQ空间, 新浪微博]", java.util.Arrays.toString(platforms));
        shadowOf(shownAlert()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("分享成功", toast());
    }

    @Test
    public void themeTabTellsPaymentWindowFromRunning() throws Exception {
        logIn("1");
        // An unbought join of member 1 in activity 1, together with end_at set to now, puts that
        // activity in its payment window.
        server.db.insert("act_joins", new JSONObject().put("member_id", 1).put("act_id", 1).put("detail_id", 1).put("num", 1).put("bought", false));
        server.db.find("acts", "id", "1").put("end_at", System.currentTimeMillis());
        ActivityController<TabBarActivity> controller = tabBar(1);
        String wall = wallAfter(controller.get(), "剩于0天 23:59:5");
        // The payment countdown shows under an hour left, while the other activity is still
        // running.
        assertTrue(wall, wall.contains("支付进行中  |剩于0天 00:59:5") && wall.contains("活动进行中  |剩于0天 23:59:5"));

        // 7200000 ms is two hours, which puts the end after the payment window; after pause and
        // resume the ¥1999.00 row leaves the wall.
        server.db.find("acts", "id", "1").put("end_at", System.currentTimeMillis() - 7200000);
        controller.pause().resume();
        waitFor(() -> {
            pass(1);
            String shown = texts(controller.get(), R.id.actionWallListView);
            return shown.contains("¥129.00") && !shown.contains("¥1999.00");
        });
        wall = texts(controller.get(), R.id.actionWallListView);
        assertEquals(wall, -1, wall.indexOf("支付进行中"));
        assertTrue(wall, wall.contains("活动进行中  |剩于0天 23:59:5"));
    }

    @Test
    public void cartAddsKeepToTheStock() throws Exception {
        logIn("1");
        GoodsDetailActivity detail = goodsDetail("5");
        chooseAndAdd(detail, R.id.addToCartBtn, R.id.addToCartBtn1, "正红");
        waitFor(() -> "成功加入购物车".equals(alert()));
        shownAlert().dismiss();
        chooseAndAdd(detail, R.id.addToCartBtn, R.id.addToCartBtn1, "正红");
        // The second add of the same chip is refused for lack of stock, so the cart count stays at
        // 1.
        waitFor(() -> "商品不足，我们还有其他商品".equals(alert()));
        assertEquals(1, server.db.find("carts", "member_id", "1").getInt("count"));
    }

    @Test
    public void goodsDetailShowsReviewsOnceAndTheLikeKept() throws Exception {
        logIn("1");
        // An existing like must show as the red heart as soon as the screen opens.
        server.db.insert("favors", new JSONObject().put("member_id", "1").put("kind", "cgoods").put("item_id", "1"));
        GlobalDataManager.getSharedGlobalDataManager().selectedGoodsDetailObj = new JSONObject(server.db.find("cgoods", "id", "1").toString());
        ActivityController<GoodsDetailActivity> controller = Robolectric.buildActivity(GoodsDetailActivity.class).setup();
        GoodsDetailActivity detail = controller.get();
        waitFor(() -> image(detail, R.id.likeFlagView) == R.drawable.ic_heart_red1
                && ((ViewGroup) detail.findViewById(R.id.commentsLayout)).getChildCount() == 2);
        // Comment 2 is copied to make a third comment. After pause and resume, 3 are shown rather
        // than 5, so the reload replaces the comments rather than adding to them.
        server.db.insert("cgoods_comments", new JSONObject(server.db.find("cgoods_comments", "id", "2").toString()));
        controller.pause().resume();
        waitFor(() -> ((ViewGroup) detail.findViewById(R.id.commentsLayout)).getChildCount() == 3);
        click(detail, R.id.likeBtnLayout);
        waitFor(() -> image(detail, R.id.likeFlagView) == R.drawable.ic_heart2);
        assertEquals(0, goodsLikes("1"));
    }

    @Test
    public void groupBuyJoinsAfterSignInAndNeedsTheCash() throws Exception {
        Activity detail = activity(false, "¥1999.00");
        click(detail, R.id.actionBtn);
        Intent signin = shadowOf(detail).getNextStartedActivity();
        assertEquals(SigninActivity.class.getName(), signin.getComponent().getClassName());
        logIn("1");
        // Result code 1 from the sign-in screen brings the join chooser back, with the member now
        // logged in.
        shadowOf(detail).receiveResult(signin, 1, null);
        waitFor(() -> detail.findViewById(R.id.chooseColorSizeLayout).isShown());
        assertEquals("我要参加", ((TextView) detail.findViewById(R.id.actionBtn)).getText().toString());
        tap(detail.findViewById(R.id.sizeItemsView), "64G");
        tap(detail.findViewById(R.id.colorItemsView), "黑色");
        click(detail, R.id.joinBtn);
        waitFor(() -> "您的余额不足".equals(alert()));
        // Joining fails for lack of cash, and no act_joins row is written.
        assertTrue(server.db.rows("act_joins").isEmpty());
    }

    @Test
    public void billsNeedAPayPasswordAndTheCash() throws Exception {
        phoneTopUp("2");
        // Member 2 has no payment password and is sent to set one in settings.
        waitFor(() -> "请到［我的－设置］中设置支付密码".equals(alert()));

        LifeContributionActivity life = phoneTopUp("1");
        // An amount of 600 is more than member 1's cash of 500, so the payment is refused, the
        // cash stays at 500 and no screen is started.
        type(life, R.id.phoneRechargeAmountEdit, "600");
        waitFor(() -> life.findViewById(R.id.paymentPassInputLayout).isShown());
        typePassword(life, "666666");
        waitFor(() -> life.findViewById(R.id.okBtn).isEnabled());
        click(life, R.id.okBtn);
        waitFor(() -> "您的余额不足".equals(alert()));
        assertEquals(500, server.db.find("members", "id", "1").getInt("cash"));
        assertNull(nextScreen(life));
    }
}
