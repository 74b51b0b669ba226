/*
 * Drives the profile tab's screens (personal info, addresses, cart, checkout and payment,
 * favourites, orders) against the stub backend and checks both what the screens show and the rows
 * the server's db holds afterwards. The private helpers wrap the usual steps: log in and open the
 * profile tab, lay out list rows so they can be read or tapped, fill a cart straight into the db,
 * check out, type a six-digit pay password, and hand a finished child screen's result back to its
 * parent. Each step that makes the app start a request is followed by a waitFor on a visible sign
 * (text, toast, alert, finishing), because replies reach the screens only when the main looper is
 * idled.
 */
package com.calravia.smp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;

import com.calravia.smp.myprofile.PersonalInfoActivity;
import com.calravia.smp.myprofile.address.AddressManagementActivity;
import com.calravia.smp.myprofile.cart.ConfirmOrderActivity;
import com.calravia.smp.myprofile.cart.ShoppingCartActivity;
import com.calravia.smp.myprofile.order.GoodsOrderDetailActivity;
import com.calravia.smp.myprofile.order.OrderManagementActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

public class ProfileJobsTest extends BackendTest {

    /** The tab bar on the profile tab, after member_detail has filled it. */
    private FragmentActivity profileTab(String memberId) throws Exception {
        // Log-in state must be in place before the tab bar is built, so the profile tab loads this
        // member's details.
        logIn(memberId);
        FragmentActivity tabs = openTab(3);
        // An empty name view means the member details have not arrived yet.
        waitFor(() -> !text(tabs, R.id.name_view).isEmpty());
        return tabs;
    }

    /** The row at position of a list on screen, once the list has it. */
    private View row(Activity activity, int listId, int position) {
        ListView list = (ListView) activity.findViewById(listId);
        // Waits until the adapter holds the row, since list data arrives through the looper after
        // a server reply.
        waitFor(() -> list.getCount() > position);
        // Measuring and laying out at a fixed 480x2000 makes the ListView create its child views;
        // without it getChildAt returns null. getChildAt counts from the first visible row, so
        // this only works while the wanted position is on screen, which holds for the short lists
        // used here.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.getChildAt(position);
    }

    /**
     * Taps a list row the way a user would, which fires the list's item-click listener with the
     * real child view, then lets the resulting work run.
     */
    private void tapRow(Activity activity, int listId, int position) {
        ListView list = (ListView) activity.findViewById(listId);
        list.performItemClick(row(activity, listId, position), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for an alert and presses its positive button; used after delete buttons, whose alert
     * asks for confirmation.
     */
    private void confirmAlert() {
        waitFor(() -> shownAlert() != null);
        tap(shownAlert().getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** Hands the child's result to the parent that started it, as Android does when the child finishes. */
    private void returnResult(Activity parent, Activity child) {
        // Only a finishing child has set its result, so the assertion catches a screen that never
        // closed.
        assertTrue(child.isFinishing());
        // The child's own intent is passed as the request because it is the intent the parent
        // started.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes a cart row straight into the stub db, so the cart screen finds it when it loads; kind
     * picks the cash store or the U-point store.
     */
    private void cart(String memberId, String kind, int goodsId, String size, String color, String other, int count) throws Exception {
        server.db.insert("carts", new JSONObject().put("member_id", Integer.parseInt(memberId)).put("goods_id", goodsId).put("kind", kind)
                .put("count", count).put("size", size).put("color", color).put("other", other));
    }

    /**
     * Opens the cart for one store, waits for its first row, selects all and settles, then opens
     * the confirm-order screen the cart started.
     */
    private ConfirmOrderActivity checkout(boolean uGoods) {
        ShoppingCartActivity cart = open(ShoppingCartActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ShoppingCartActivity.class).putExtra("isCGoods", !uGoods));
        row(cart, R.id.goodslistView, 0);
        click(cart, R.id.selectall_btn);
        click(cart, R.id.settlement_btn);
        ConfirmOrderActivity confirm = (ConfirmOrderActivity) openNext(cart);
        // The wait ends either on the recipient prefix in the name view or on an alert, because a
        // member with no delivery address gets an alert instead.
        waitFor(() -> text(confirm, R.id.nameView).startsWith("收件人") || alert() != null);
        return confirm;
    }

    /**
     * Presses confirm and types the password one character per field, once the password input is
     * shown; the password must have at least six characters or substring throws.
     */
    private void payWith(ConfirmOrderActivity confirm, String password) {
        click(confirm, R.id.confirmBtn);
        waitFor(() -> confirm.findViewById(R.id.paymentPassInputLayout).isShown());
        int[] fields = {R.id.passField1, R.id.passField2, R.id.passField3, R.id.passField4, R.id.passField5, R.id.passField6};
        for (int i = 0; i < 6; i++) {
            type(confirm, fields[i], password.substring(i, i + 1));
        }
    }

    private void waitForProgress() {
        // Done only when no progress dialog is still showing, which marks the end of the screen's
        // request.
        waitFor(() -> {
            for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                    return false;
                }
            }
            return true;
        });
    }

    /**
     * Resource id the drawable was created from, so images can be compared with R.drawable ids.
     */
    private static int drawable(android.graphics.drawable.Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    private double cash(String memberId) throws Exception {
        // Reads the member's cash straight from the stub db, not from the screen.
        return server.db.find("members", "id", memberId).getDouble("cash");
    }

    /**
     * Member 3 sees the seller-management entry and member 1 does not; cash is shown with a yuan
     * suffix and U-points as a decimal.
     */
    @Test
    public void p1ProfileTab() throws Exception {
        FragmentActivity tabs = profileTab("3");
        assertEquals("王强", text(tabs, R.id.name_view));
        assertEquals("1200.5元", text(tabs, R.id.cashValueView));
        assertEquals("350.0", text(tabs, R.id.upointView));
        assertTrue(tabs.findViewById(R.id.sellermanagement_layout).isShown());

        tabs = profileTab("1");
        assertEquals("500.0元", text(tabs, R.id.cashValueView));
        assertFalse(tabs.findViewById(R.id.sellermanagement_layout).isShown());
    }

    /**
     * Native graphics mode runs Android's real graphics under Robolectric for the picked JPEG.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void p2PersonalInfo() throws Exception {
        FragmentActivity tabs = profileTab("1");
        click(tabs, R.id.pinfo_layout);
        PersonalInfoActivity info = (PersonalInfoActivity) openNext(tabs);
        assertEquals("男", text(info, R.id.sexView));
        type(info, R.id.name_edit, "张小伟");
        click(info, R.id.sex_layout);
        click(info, R.id.womentLayout);
        assertEquals("女", text(info, R.id.sexView));
        click(info, R.id.birthday_layout);
        // Cancel must close the date dialog without changing the birthday; updateDate takes a
        // zero-based month, so 0 becomes the "01" in the expected text.
        click(info, R.id.dateCancelBtn);
        assertFalse(info.findViewById(R.id.dialogLayout).isShown());
        click(info, R.id.birthday_layout);
        ((DatePicker) info.findViewById(R.id.datePicker)).updateDate(1990, 0, 2);
        click(info, R.id.okBtn);
        assertEquals("1990-01-02", text(info, R.id.birthdayView));

        click(info, R.id.photo_view);
        click(info, R.id.libraryItemBtn);
        Intent pick = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A real 16x16 JPEG is written so the upload holds decodable image data.
        File jpeg = File.createTempFile("picked", ".jpg");
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // Hands the picked file back as the gallery's result, as the system picker would.
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));

        click(info, R.id.submit_btn);
        // The screen finishes once the server has taken the submitted profile.
        waitFor(() -> info.isFinishing());
        JSONObject member = server.db.find("members", "id", "1");
        assertEquals("张小伟", member.getString("name"));
        // Choosing the women's option is stored as sex "2".
        assertEquals("2", member.getString("sex"));
        assertEquals("1990-01-02", member.getString("birthday"));
        // The uploaded photo is read back over HTTP, and its width must be the 16 pixels written
        // above.
        assertEquals(16, ImageIO.read(new URL("http://203.0.113.10" + member.getString("photo_url"))).getWidth());
    }

    /**
     * The first half checks that a cancelled pick after a recreate removes the temp file named in
     * the gallery intent's EXTRA_OUTPUT; the second checks that an empty file leaves photo_url
     * unchanged.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoOutlivesARecreatedScreenAndAnUnreadableOneIsLeftOut() throws Exception {
        profileTab("1");
        ActivityController<PersonalInfoActivity> controller = Robolectric.buildActivity(PersonalInfoActivity.class).setup();
        click(controller.get(), R.id.photo_view);
        click(controller.get(), R.id.libraryItemBtn);
        Intent gallery = shadowOf(controller.get()).getNextStartedActivity();
        File temp = new File(((Uri) gallery.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // Recreating the activity before the result comes back means the new instance has to know
        // the temp file path.
        controller.recreate();
        PersonalInfoActivity info = controller.get();
        shadowOf(info).receiveResult(gallery, Activity.RESULT_CANCELED, null);
        assertFalse(temp.exists());

        click(info, R.id.photo_view);
        click(info, R.id.libraryItemBtn);
        Intent pick = shadowOf(info).getNextStartedActivity();
        // createTempFile makes a zero-length file, which cannot be decoded as an image.
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(File.createTempFile("empty", ".jpg"))));
        click(info, R.id.submit_btn);
        waitFor(() -> info.isFinishing());
        assertEquals("/uploads/member1.png", server.db.find("members", "id", "1").getString("photo_url"));
    }

    /**
     * Adds a second address, picks it on the confirm-order screen, then deletes it from the same
     * address list.
     */
    @Test
    public void p3Addresses() throws Exception {
        FragmentActivity tabs = profileTab("1");
        click(tabs, R.id.addressmanagement_layout);
        AddressManagementActivity addresses = (AddressManagementActivity) openNext(tabs);
        assertEquals("收件人: 张伟", text(row(addresses, R.id.address_listview, 0), R.id.nameView));
        click(addresses, R.id.newAddress_btn);
        Activity add = openNext(addresses);
        type(add, R.id.nickname_edit, "王芳");
        type(add, R.id.phonenumber_edit, "13900000021");
        type(add, R.id.region_edit, "上海市浦东新区");
        type(add, R.id.addressDetails_edit, "世纪大道100号");
        click(add, R.id.submit_btn);
        waitFor(() -> add.isFinishing());
        // Member 1 starts with one delivery address, so the new one makes two.
        assertEquals(2, server.db.where("deliveries", "member_id", "1").size());

        cart("1", "cgoods", 3, "28厘米", "红色", "", 1);
        ConfirmOrderActivity confirm = checkout(false);
        assertEquals("收件人: 张伟", text(confirm, R.id.nameView));
        click(confirm, R.id.addressInfoLayout);
        AddressManagementActivity pick = (AddressManagementActivity) openNext(confirm);
        // The address list opened from checkout marks the address in use, which is row 0 here.
        assertTrue(row(pick, R.id.address_listview, 0).findViewById(R.id.checkView).isShown());
        tapRow(pick, R.id.address_listview, 1);
        returnResult(confirm, pick);
        assertEquals("收件人: 王芳", text(confirm, R.id.nameView));
        assertEquals("上海市浦东新区世纪大道100号", text(confirm, R.id.address_txt_view));

        // The picker screen is finished but its views are still readable, so its delete button can
        // still be tapped.
        tap(row(pick, R.id.address_listview, 1).findViewById(R.id.delete_btn));
        confirmAlert();
        waitFor(() -> "删除成功".equals(toast()));
        assertEquals(1, server.db.where("deliveries", "member_id", "1").size());
        assertEquals(1, ((ListView) pick.findViewById(R.id.address_listview)).getCount());
    }

    /**
     * Two cash-store items: deleting the first leaves one cart row, and the second's count goes
     * from 1 to 2.
     */
    @Test
    public void p4Cart() throws Exception {
        cart("1", "cgoods", 1, "64G", "黑色", "", 1);
        cart("1", "cgoods", 2, "", "白色", "", 1);
        FragmentActivity tabs = profileTab("1");
        click(tabs, R.id.cart_layout);
        ShoppingCartActivity cart = (ShoppingCartActivity) openNext(tabs);
        View first = row(cart, R.id.goodslistView, 0);
        assertEquals("智能手机X1", text(first, R.id.title_view));
        tap(first.findViewById(R.id.check_view));
        // Only the first item is checked, so the total is its single price.
        assertEquals("¥1999.0", text(cart, R.id.totalprice_view));
        tap(first.findViewById(R.id.deleteBtn));
        confirmAlert();
        waitFor(() -> "删除成功".equals(toast()));
        assertEquals(1, server.db.rows("carts").size());

        View second = row(cart, R.id.goodslistView, 0);
        assertEquals("蓝牙耳机", text(second, R.id.title_view));
        tap(second.findViewById(R.id.editBtn));
        tap(second.findViewById(R.id.plusBtn));
        waitFor(() -> "2".equals(text(second, R.id.counterEdit)));
        tap(second.findViewById(R.id.finishBtn));
        waitFor(() -> "x2".equals(text(second, R.id.amountView)));
        // The new count is checked in the db, not just on screen.
        assertEquals(2, server.db.rows("carts").get(0).getInt("count"));

        tap(second.findViewById(R.id.check_view));
        assertEquals(R.drawable.select_on, drawable(((ImageView) cart.findViewById(R.id.selectall_btn)).getDrawable()));
        // With the one remaining item checked the total is 2 x 199 = 398, and select-all turns on
        // because every row is checked.
        assertEquals("¥398.0", text(cart, R.id.totalprice_view));
        click(cart, R.id.ucoinStore_btn);
        // The U-point store has nothing selected, so the total is U0.0 and select-all turns off;
        // going back to the cash store restores ¥398.0.
        assertEquals("U0.0", text(cart, R.id.totalprice_view));
        assertEquals(R.drawable.select_off, drawable(((ImageView) cart.findViewById(R.id.selectall_btn)).getDrawable()));
        click(cart, R.id.themeMall_btn);
        assertEquals("¥398.0", text(cart, R.id.totalprice_view));
    }

    /**
     * Buys from the cash store, then the U-point store, then tries an item costing more than the
     * cash left.
     */
    @Test
    public void p5ConfirmOrderAndPay() throws Exception {
        logIn("1");
        cart("1", "cgoods", 4, "900克", "", "1段", 1);
        ConfirmOrderActivity confirm = checkout(false);
        payWith(confirm, "666666");
        waitFor(() -> confirm.findViewById(R.id.okBtn).isEnabled());
        click(confirm, R.id.okBtn);
        waitFor(() -> shadowOf(confirm).peekNextStartedActivity() != null);
        Activity success = openNext(confirm);
        assertEquals("¥ 268.00", text(success, R.id.paymentAmountView));
        // Member 1's cash of 500 drops by the 268 paid, leaving 232.
        assertEquals(232, cash("1"), 0.001);
        // A paid order clears its cart row.
        assertTrue(server.db.rows("carts").isEmpty());
        assertEquals(39, server.db.find("cgoods_details", "id", "5").getInt("number"));

        OrderManagementActivity orders = open(OrderManagementActivity.class);
        click(orders, R.id.mallOrder_btn);
        // Row 2 is the new order, after the two orders member 1 already has.
        View order = row(orders, R.id.mallOrder_listview, 2);
        assertEquals("婴儿奶粉900克", text(order, R.id.title_view));
        assertEquals("运送中", text(order, R.id.deliveryStatusBtn));

        cart("1", "ugoods", 3, "1米", "", "安卓", 1);
        ConfirmOrderActivity uConfirm = checkout(true);
        payWith(uConfirm, "666666");
        waitFor(() -> uConfirm.findViewById(R.id.okBtn).isEnabled());
        click(uConfirm, R.id.okBtn);
        waitFor(() -> shadowOf(uConfirm).peekNextStartedActivity() != null);
        // The U-point price goes to the success screen as an intent extra; 200 U-points minus 150
        // leaves 50.
        assertEquals("U 150.00", shadowOf(uConfirm).getNextStartedActivity().getStringExtra("paymentAmount"));
        assertEquals(50, server.db.find("members", "id", "1").getDouble("upoint"), 0.001);

        cart("1", "cgoods", 1, "64G", "黑色", "", 1);
        ConfirmOrderActivity tooDear = checkout(false);
        payWith(tooDear, "666666");
        waitFor(() -> tooDear.findViewById(R.id.okBtn).isEnabled());
        click(tooDear, R.id.okBtn);
        waitFor(() -> "您的余额不足".equals(alert()));
        // The failed payment leaves cash at 232 and keeps the cart row.
        assertEquals(232, cash("1"), 0.001);
        assertEquals(1, server.db.rows("carts").size());
    }

    /**
     * Opens a favourite shop and a favourite goods item, then deletes that goods favourite in
     * delete mode.
     */
    @Test
    public void p6Favourites() throws Exception {
        FragmentActivity tabs = profileTab("1");
        click(tabs, R.id.mycollection_layout);
        Activity favorites = openNext(tabs);
        assertEquals("老成都火锅", text(row(favorites, R.id.shopListView, 0), R.id.title_view));
        tapRow(favorites, R.id.shopListView, 0);
        Activity shop = openNext(favorites);
        assertEquals("老成都火锅", text(shop, R.id.shopNameView));

        click(favorites, R.id.collectionGoods_btn);
        tapRow(favorites, R.id.goodsListView, 0);
        Activity goods = openNext(favorites);
        assertEquals("蓝牙耳机", text(goods, R.id.goodsNameView));
        // The delete button switches the list into selection mode, where tapping a row selects it
        // rather than opening it.
        click(favorites, R.id.delete_btn);
        tapRow(favorites, R.id.goodsListView, 0);
        click(favorites, R.id.del_confirm_btn);
        confirmAlert();
        waitFor(() -> "删除成功".equals(toast()));
        assertEquals(0, ((ListView) favorites.findViewById(R.id.goodsListView)).getCount());
        assertTrue(server.db.where("favors", "kind", "cgoods").isEmpty());
        // Removing the favourite is also reflected in the goods' favor_number.
        assertEquals(3, server.db.find("cgoods", "id", "2").getInt("favor_number"));
    }

    /**
     * Refunds order 2 and comments on order 1, then deletes it; then member 2 comments on a shop
     * order.
     */
    @Test
    public void p7Orders() throws Exception {
        FragmentActivity tabs = profileTab("1");
        click(tabs, R.id.order_layout);
        OrderManagementActivity orders = (OrderManagementActivity) openNext(tabs);
        click(orders, R.id.mallOrder_btn);
        tapRow(orders, R.id.mallOrder_listview, 1);
        GoodsOrderDetailActivity detail = (GoodsOrderDetailActivity) openNext(orders);
        click(detail, R.id.refundBtn);
        Activity refunding = openNext(detail);
        // The refund amount is filled in from the order's price.
        assertEquals("￥129.0", text(refunding, R.id.amountEditText));
        type(refunding, R.id.descriptionEditText, "不想要了");
        click(refunding, R.id.submitBtn);
        waitFor(() -> refunding.isFinishing());
        // The refund screen starts another screen as it finishes; that screen shows the order
        // number.
        assertEquals("UU201605110002", text(openNext(refunding), R.id.numberView));
        returnResult(detail, refunding);
        assertEquals("退款中", text(detail, R.id.refundBtn));
        // A refund request sets delivery_status to 4 and reject_amount to the full 129.
        assertEquals(4, server.db.find("cgoods_orders", "id", "2").getInt("delivery_status"));
        assertEquals(129, server.db.find("cgoods_orders", "id", "2").getDouble("reject_amount"), 0.001);

        tap(row(orders, R.id.mallOrder_listview, 0).findViewById(R.id.evaluateBtn));
        Activity rateGoods = openNext(orders);
        click(rateGoods, R.id.star_view5);
        type(rateGoods, R.id.commentEditText, "音质很好");
        click(rateGoods, R.id.submitBtn);
        waitFor(() -> "评论完成".equals(alert()));
        confirmAlert();
        returnResult(orders, rateGoods);
        // Once commented, the order's evaluate button is disabled.
        assertFalse(row(orders, R.id.mallOrder_listview, 0).findViewById(R.id.evaluateBtn).isEnabled());
        assertTrue(server.db.find("cgoods_orders", "id", "1").getBoolean("is_commented"));
        assertEquals("音质很好", server.db.find("cgoods_comments", "cgoods_id", "2").getString("content"));

        tap(row(orders, R.id.mallOrder_listview, 0).findViewById(R.id.deleteBtn));
        confirmAlert();
        waitFor(() -> "删除成功".equals(toast()));
        assertNull(server.db.find("cgoods_orders", "id", "1"));

        // Logging in as another member in the same test switches the account the next screens use.
        logIn("2");
        OrderManagementActivity plaza = open(OrderManagementActivity.class);
        tap(row(plaza, R.id.squareOrder_listview, 1).findViewById(R.id.evaluateBtn));
        Activity rateShop = openNext(plaza);
        click(rateShop, R.id.star_view4);
        type(rateShop, R.id.commentEditText, "服务不错");
        click(rateShop, R.id.submitBtn);
        waitFor(() -> "评论完成".equals(alert()));
        assertTrue(server.db.find("deposit_cash_history", "id", "4").getBoolean("is_commented"));
        // Tapping the fourth star stores a rating of 4.
        assertEquals(4, server.db.find("shop_comments", "content", "服务不错").getInt("star"));
    }

    /**
     * Removing one field from order 2 makes that order fail to load: a toast is shown and only the
     * other order is listed.
     */
    @Test
    public void anOrderMissingAFieldIsToldAndTheOthersShow() throws Exception {
        logIn("1");
        server.db.find("cgoods_orders", "id", "2").remove("delivery_address");
        OrderManagementActivity orders = open(OrderManagementActivity.class);
        click(orders, R.id.mallOrder_btn);
        waitFor(() -> "网络连接错误!".equals(toast()));
        assertEquals(1, ((ListView) orders.findViewById(R.id.mallOrder_listview)).getCount());
    }

    /**
     * Each failed check stops the purchase before anything is charged, as the asserts at the end
     * show.
     */
    @Test
    public void buyingNeedsAnAddressAPayPasswordEnoughUPointsAndStock() throws Exception {
        logIn("2");
        cart("2", "cgoods", 2, "", "白色", "", 1);
        ConfirmOrderActivity confirm = checkout(false);
        // Member 2 has no delivery address, so checkout gives an alert straight away, and
        // confirming then asks for a pay password to be set first.
        assertEquals("未填写送货地址", alert());
        confirmAlert();
        click(confirm, R.id.confirmBtn);
        waitFor(() -> "请到［我的－设置］中设置支付密码".equals(alert()));

        logIn("1");
        cart("1", "ugoods", 1, "", "米白", "", 1);
        ConfirmOrderActivity uConfirm = checkout(true);
        payWith(uConfirm, "123456");
        View field = uConfirm.findViewById(R.id.passFieldLayout);
        // A wrong password marks the field with the error background and keeps OK disabled; cancel
        // clears it for a second try.
        waitFor(() -> drawable(field.getBackground()) == R.drawable.change_paymentpass_field_error_bg);
        assertFalse(uConfirm.findViewById(R.id.okBtn).isEnabled());
        click(uConfirm, R.id.cancelBtn);
        payWith(uConfirm, "666666");
        waitFor(() -> uConfirm.findViewById(R.id.okBtn).isEnabled());
        click(uConfirm, R.id.okBtn);
        // The U-point item costs more than member 1's 200 U-points.
        waitFor(() -> "您的U币不足".equals(alert()));
        confirmAlert();

        // A count of 2 is more than the stock of this item, so the server refuses the order.
        cart("1", "cgoods", 5, "", "正红", "", 2);
        ConfirmOrderActivity cConfirm = checkout(false);
        payWith(cConfirm, "666666");
        waitFor(() -> cConfirm.findViewById(R.id.okBtn).isEnabled());
        click(cConfirm, R.id.okBtn);
        waitFor(() -> "商品数量不足".equals(alert()));
        assertEquals(500, cash("1"), 0.001);
        assertEquals(200, server.db.find("members", "id", "1").getDouble("upoint"), 0.001);
        // Cash, U-points and the order count all keep their starting values.
        assertEquals(2, server.db.rows("cgoods_orders").size());
    }

    /**
     * A U-point cart with a count of 20 shows its row, and plus does not raise the count.
     */
    @Test
    public void uPointCartShowsOverAnEmptyCashCartAndStopsAtStock() throws Exception {
        logIn("1");
        cart("1", "ugoods", 2, "500毫升", "蓝色", "", 20);
        ShoppingCartActivity cart = open(ShoppingCartActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ShoppingCartActivity.class).putExtra("isCGoods", false));
        View item = row(cart, R.id.goodslistView, 0);
        // The progress dialog is gone only once the cart's data has been applied, so the views
        // checked next are final.
        waitForProgress();
        assertFalse(cart.findViewById(R.id.emptyShowingView).isShown());
        assertTrue(cart.findViewById(R.id.settlement_btn).isShown());
        assertEquals("保温水杯", text(item, R.id.title_view));
        tap(item.findViewById(R.id.editBtn));
        tap(item.findViewById(R.id.plusBtn));
        waitForProgress();
        // After a plus tap the counter still reads 20.
        assertEquals("20", text(item, R.id.counterEdit));

        click(cart, R.id.themeMall_btn);
        // The cash cart of the same member has no rows, so its empty view shows.
        assertTrue(cart.findViewById(R.id.emptyShowingView).isShown());
    }

    /**
     * Backing out of the refund screen keeps the refund button label and delivery_status 1;
     * submitting an empty name gives an alert and keeps the old name.
     */
    @Test
    public void aCancelledRefundAndAnEmptyNameChangeNothing() throws Exception {
        logIn("1");
        OrderManagementActivity orders = open(OrderManagementActivity.class);
        click(orders, R.id.mallOrder_btn);
        tapRow(orders, R.id.mallOrder_listview, 1);
        GoodsOrderDetailActivity detail = (GoodsOrderDetailActivity) openNext(orders);
        click(detail, R.id.refundBtn);
        Activity refunding = openNext(detail);
        click(refunding, R.id.back_btn);
        returnResult(detail, refunding);
        assertEquals("退款", text(detail, R.id.refundBtn));
        assertEquals(1, server.db.find("cgoods_orders", "id", "2").getInt("delivery_status"));

        // The name field is filled from the global data manager, so it is set to match the db
        // before the screen opens.
        GlobalDataManager.getSharedGlobalDataManager().username = "张伟";
        PersonalInfoActivity info = open(PersonalInfoActivity.class);
        type(info, R.id.name_edit, "");
        click(info, R.id.submit_btn);
        waitFor(() -> "请填写所有信息".equals(alert()));
        assertEquals("张伟", server.db.find("members", "id", "1").getString("name"));
    }
}
