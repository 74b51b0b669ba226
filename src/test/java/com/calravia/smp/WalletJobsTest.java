/*
 * Robolectric tests that drive the wallet, bank-card, nearby-shop list and map screens against the
 * rows in server.db, then check views, started intents and stored rows. Each test seeds or edits
 * those rows, opens a screen, types and taps, and polls with waitFor until the screen reacts. The
 * main looper is idled after taps and lookups so that posted UI work runs before anything is
 * asserted. Results of finished screens are handed back by hand, innermost first, because
 * Robolectric does not deliver them between activities.
 */
package com.calravia.smp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.calravia.smp.myprofile.setting.ChangePaymentPasswordActivity;
import com.calravia.smp.myprofile.wallet.MyBankCardActivity;
import com.calravia.smp.myprofile.wallet.VerifyPhoneNumberActivity;
import com.calravia.smp.myprofile.wallet.WalletManagementActivity;
import com.calravia.smp.myprofile.wallet.WalletServiceAgreementActivity;
import com.calravia.smp.myprofile.wallet.WalletWithdrawalActivity;
import com.calravia.smp.myprofile.wallet.WithdrawalSuccessActivity;
import com.calravia.smp.square.ShopDetailActivity;
import com.calravia.smp.vicinity.VicinityMapActivity;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class WalletJobsTest extends BackendTest {

    /** Whether a text on the screen contains the words. */
    private static boolean shows(View view, String words) {
        // A hidden or gone view never matches, and because the recursion starts here, nothing
        // inside a hidden group is searched either.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(words)) {
            return true;
        }
        // The instanceof test in the loop condition gives zero passes for a plain view. The search
        // is depth-first and stops at the first match.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), words)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Polls until from has queued a start. peekNextStartedActivity leaves that intent in the
     * queue, so openNext can still take it.
     */
    private Activity next(final Activity from) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return openNext(from);
    }

    /** Hands the finished activity's result back to the one that started it, as Android would. */
    private void back(Activity from, Activity to) {
        // Fails at once if from did not finish, so a screen that stayed open is caught here rather
        // than later.
        assertTrue(from.isFinishing());
        // receiveResult matches from's starting intent to its request code and calls to's
        // onActivityResult. Idling then runs whatever that callback posted.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tapRow(ListView list, int position) {
        // The row view is freshly inflated (null convertView) and passed with id 0, so the click
        // listener gets a view that is not attached to the list.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView list(Activity activity, int id) {
        return (ListView) activity.findViewById(id);
    }

    private static void payPassword(Activity activity, String digits) {
        int[] fields = {R.id.passField1, R.id.passField2, R.id.passField3, R.id.passField4, R.id.passField5, R.id.passField6};
        // All six fields are emptied from the last back to the first, so a second entry starts
        // clean. The digits then go in one per field from left to right, and a string shorter than
        // six characters throws StringIndexOutOfBoundsException.
        for (int i = 5; i >= 0; i--) {
            type(activity, fields[i], "");
        }
        for (int i = 0; i < 6; i++) {
            type(activity, fields[i], digits.substring(i, i + 1));
        }
    }

    private static boolean busy() {
        // The check for isShowing is needed because a dialog that has been shown can stay in this
        // list after it is dismissed.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    private static boolean background(Activity activity, int id, int drawable) {
        View view = activity.findViewById(id);
        // getDrawable returns a new Drawable on each call, so identity never matches. Drawables
        // loaded from the same resource share one ConstantState, and that shared state is what
        // gets compared.
        return view.getBackground().getConstantState() == view.getResources().getDrawable(drawable).getConstantState();
    }

    private WalletWithdrawalActivity withdrawalWithCard(String amount) {
        final WalletWithdrawalActivity withdraw = open(WalletWithdrawalActivity.class);
        // The list must have at least one card row before the picker is opened, otherwise there is
        // no row 0 to tap. The amount is typed but not submitted.
        waitFor(() -> list(withdraw, R.id.cardListView).getAdapter().getCount() > 0);
        click(withdraw, R.id.selectCreditCardLayout);
        tapRow(list(withdraw, R.id.cardListView), 0);
        type(withdraw, R.id.amountEdit, amount);
        return withdraw;
    }

    /** The tab bar on the vicinity tab, at a located device (what TabBarActivity stores from the location fix). */
    private TabBarActivity vicinityTab() throws Exception {
        GlobalDataManager gdm = GlobalDataManager.getSharedGlobalDataManager();
        // These fields are set before the tab opens, so the list query uses this point as the
        // device position.
        gdm.isKnownLocation = true;
        gdm.mLatitude = 39.9087;
        gdm.mLongitude = 116.4601;
        final TabBarActivity tabs = openTab(2);
        waitFor(() -> shops(tabs).getAdapter().getCount() > 0);
        return tabs;
    }

    private static ListView shops(TabBarActivity tabs) {
        // Idles first, so every lookup sees adapter updates that were posted since the last call.
        shadowOf(Looper.getMainLooper()).idle();
        return (ListView) tabs.findViewById(R.id.listView);
    }

    @Test
    public void p11Wallet() throws Exception {
        logIn("1");
        GlobalDataManager.getSharedGlobalDataManager().userCash = 0;
        final WalletManagementActivity wallet = open(WalletManagementActivity.class);
        waitFor(() -> "500.0".equals(text(wallet, R.id.points_view)));
        click(wallet, R.id.walletrules_layout);
        Activity rules = openNext(wallet);
        assertTrue(rules instanceof WalletServiceAgreementActivity);
        assertTrue(shows(rules.getWindow().getDecorView(), "提现需输入支付密码"));

        click(wallet, R.id.withdrawal_layout);
        // getNextStartedActivity removes this intent from the queue. The click is only checked for
        // its target, and withdrawalWithCard then opens a screen of its own.
        assertEquals(WalletWithdrawalActivity.class.getName(), shadowOf(wallet).getNextStartedActivity().getComponent().getClassName());
        final WalletWithdrawalActivity withdraw = withdrawalWithCard("600");
        // The server holds 500 and the user typed 600, so the field is cleared and submit stays
        // disabled.
        assertEquals("", text(withdraw, R.id.amountEdit));
        assertFalse(withdraw.findViewById(R.id.submitBtn).isEnabled());
        assertEquals("张伟 中国建设银行 储蓄卡(1234)", text(withdraw, R.id.cardNameView));

        type(withdraw, R.id.amountEdit, "120");
        click(withdraw, R.id.submitBtn);
        waitFor(() -> withdraw.findViewById(R.id.passwdInputLayout).isShown());
        assertEquals("提现：120", text(withdraw, R.id.withdrawalCashAmountView));
        // 666666 is member 1's pay password; 123456 is rejected in the wrong-password test.
        payPassword(withdraw, "666666");
        waitFor(() -> withdraw.findViewById(R.id.okBtn).isEnabled());
        click(withdraw, R.id.okBtn);
        waitFor(() -> withdraw.isFinishing());
        Activity success = openNext(withdraw);
        assertTrue(success instanceof WithdrawalSuccessActivity);
        assertEquals("张伟 中国建设银行 储蓄卡(1234)", text(success, R.id.cardInfoView));
        assertEquals("120", text(success, R.id.paymentAmountView));
        // 500 − 120 = 380, so the deduction must reach the stored row, not only the screen.
        assertEquals(380, server.db.find("members", "id", "1").getDouble("cash"), 0);
    }

    @Test
    public void p12BankCards() throws Exception {
        logIn("3");
        final MyBankCardActivity cards = open(MyBankCardActivity.class);
        // Member 3 starts with no cards, so the empty-list alert shows.
        waitFor(() -> cards.findViewById(R.id.alertLayout).isShown());
        click(cards, R.id.addcard_btn);
        Activity add = openNext(cards);
        type(add, R.id.nameEdit, "王强");
        type(add, R.id.cardNumberEdit, "6222020000001234567");
        click(add, R.id.nextstep_btn);
        final Activity select = next(add);
        waitFor(() -> list(select, R.id.listView).getAdapter().getCount() == 8);
        // Two taps on the same list, row 1 and then row 7. The fill screen then shows the card
        // type and bank that are asserted below.
        tapRow(list(select, R.id.listView), 1);
        tapRow(list(select, R.id.listView), 7);
        Activity fill = openNext(select);
        assertEquals("储蓄卡", text(fill, R.id.cardTypeView));
        assertEquals("招商银行", text(fill, R.id.bankTypeView));
        type(fill, R.id.phoneNumberEdit, "13800000003");
        click(fill, R.id.nextstep_btn);
        final Activity verify = openNext(fill);
        waitFor(() -> verify.findViewById(R.id.verifyCodeEdit).isFocused());
        // The code typed is read from the server's verifycodes row for this number.
        type(verify, R.id.verifyCodeEdit, server.db.find("verifycodes", "phone_number", "13800000003").getString("code"));
        click(verify, R.id.nextstep_btn);
        waitFor(() -> verify.isFinishing());
        // Results go back from the innermost screen outward. Each call asserts that its screen is
        // finishing, so the chain stops at the first screen that stayed open.
        back(verify, fill);
        back(fill, select);
        back(select, add);
        back(add, cards);
        waitFor(() -> list(cards, R.id.cardListView).getAdapter().getCount() == 1);
        assertFalse(cards.findViewById(R.id.alertLayout).isShown());
        // The card number added above ends in 4567.
        assertTrue(shows(list(cards, R.id.cardListView).getAdapter().getView(0, null, null), "尾号4567 储蓄卡"));

        tapRow(list(cards, R.id.cardListView), 0);
        final Activity detail = openNext(cards);
        assertEquals("招商银行", text(detail, R.id.bankName_textview));
        click(detail, R.id.deleteBtn);
        click(detail, R.id.del_confirm_btn);
        waitFor(() -> detail.findViewById(R.id.paymentPassInputLayout).isShown());
        payPassword(detail, "666666");
        // 666666 is not member 3's pay password: the fields get the error background and OK stays
        // off. After cancelling, 888888 is accepted.
        waitFor(() -> background(detail, R.id.passFieldLayout, R.drawable.change_paymentpass_field_error_bg));
        assertFalse(detail.findViewById(R.id.okBtn).isEnabled());
        click(detail, R.id.cancelBtn);
        click(detail, R.id.del_confirm_btn);
        waitFor(() -> detail.findViewById(R.id.paymentPassInputLayout).isShown());
        payPassword(detail, "888888");
        waitFor(() -> detail.findViewById(R.id.okBtn).isEnabled());
        click(detail, R.id.okBtn);
        waitFor(() -> detail.isFinishing());
        back(detail, cards);
        waitFor(() -> cards.findViewById(R.id.alertLayout).isShown());
        assertEquals("删除成功", toast());
        // getChildCount counts the rows laid out on screen, so the list is given 100 ms to lay out
        // again before it is counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, list(cards, R.id.cardListView).getChildCount());
        assertTrue(server.db.where("member_banks", "member_id", "3").isEmpty());
    }

    @Test
    public void v1VicinityTab() throws Exception {
        // Twenty copies of shop 5 at latitudes 40.01 to 40.20 (40 + i × 0.01), all north of the
        // device at 39.9087. They are farther than the seeded shops, and 远方小店20 is the farthest of
        // all.
        for (int i = 1; i <= 20; i++) {
            // Making a copy through toString keeps the inserted rows from sharing, or changing,
            // shop 5's own object.
            JSONObject far = new JSONObject(server.db.find("shops", "id", "5").toString());
            server.db.insert("shops", far.put("name", "远方小店" + i).put("pos_laltitude", 40 + i * 0.01));
        }
        final TabBarActivity tabs = vicinityTab();
        // The first page holds 20 rows, even though more shops exist.
        assertEquals(20, shops(tabs).getAdapter().getCount());
        View first = shops(tabs).getAdapter().getView(0, null, shops(tabs));
        assertTrue(shows(first, "老成都火锅"));
        assertTrue(shows(first, "<9米"));
        assertTrue(shows(shops(tabs).getAdapter().getView(5, null, shops(tabs)), "洁净洗衣店"));

        // find returns the stored row itself, so the put below changes what the server answers
        // until the old value is restored.
        JSONObject far = server.db.find("shops", "id", "5");
        Object latitude = far.get("pos_laltitude");
        far.put("pos_laltitude", "x");
        // Scrolling to the last row while shop 5's latitude is not a number starts a page load.
        // Once the progress dialog is gone, the latitude is restored.
        shops(tabs).setSelection(19);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitFor(() -> !busy());
        far.put("pos_laltitude", latitude);
        // Scrolling away and back to row 19 must still load the next page after the earlier
        // attempt. That takes the count from 20 to 26, and the last row is the farthest copy.
        shops(tabs).setSelection(0);
        shops(tabs).setSelection(19);
        waitFor(() -> shops(tabs).getAdapter().getCount() == 26);
        assertTrue(shows(shops(tabs).getAdapter().getView(25, null, shops(tabs)), "远方小店20"));

        shops(tabs).setSelection(25);
        // Leaving the tab and coming back must reset the list to the first 20 rows, even though it
        // was scrolled to row 25.
        tabs.mTabHost.setCurrentTab(0);
        tabs.mTabHost.setCurrentTab(2);
        waitFor(() -> shops(tabs).getAdapter().getCount() > 0);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(20, shops(tabs).getAdapter().getCount());
        assertTrue(shows(shops(tabs).getAdapter().getView(0, null, shops(tabs)), "老成都火锅"));

        // Row 1 is 悠优便利店, the shop that the detail screen must name.
        tapRow(shops(tabs), 1);
        Activity detail = openNext(tabs);
        assertTrue(detail instanceof ShopDetailActivity);
        assertTrue(shows(detail.getWindow().getDecorView(), "悠优便利店"));
    }

    @Test
    public void v2Map() throws Exception {
        TabBarActivity tabs = vicinityTab();
        click(tabs, R.id.mapBtn);
        Activity nearby = openNext(tabs);
        assertEquals("附近", text(nearby, R.id.titleView));
        final BaiduMap map = ((MapView) nearby.findViewById(R.id.id_bmapView)).getMap();
        // Seven markers are expected near the device.
        waitFor(() -> map.getMarkers().size() == 7);
        Marker shop = null;
        // The ternary keeps the last marker titled 华联超市. If none has that title, shop stays null
        // and the next line throws.
        for (Marker marker : map.getMarkers()) {
            shop = "华联超市".equals(marker.getTitle()) ? marker : shop;
        }
        assertEquals(39.916, shop.getPosition().latitude, 1e-9);
        // Clicking the marker opens its info window, and clicking the window closes it again.
        map.performMarkerClick(shop);
        assertNotNull(map.getInfoWindow());
        map.performInfoWindowClick();
        assertNull(map.getInfoWindow());

        // The list on the tab bar can still be reached while the map screen is open.
        tapRow(shops(tabs), 0);
        Activity detail = openNext(tabs);
        detail.findViewById(R.id.locationLayout).performClick();
        Activity one = openNext(detail);
        assertTrue(one instanceof VicinityMapActivity);
        final BaiduMap oneMap = ((MapView) one.findViewById(R.id.id_bmapView)).getMap();
        waitFor(() -> oneMap.getMarkers().size() == 1);
        assertEquals("老成都火锅", oneMap.getMarkers().get(0).getTitle());
        oneMap.performMarkerClick(oneMap.getMarkers().get(0));
        assertNotNull(oneMap.getInfoWindow());
    }

    private JSONObject cardOf(String memberId) throws Exception {
        // Copies the stored card with id 1 for another member, so row 1 itself is left unchanged.
        // The new row is returned.
        return server.db.insert("member_banks", new JSONObject(server.db.find("member_banks", "id", "1").toString()).put("member_id", memberId));
    }

    private static void assertAsksToSetAPayPassword(Activity screen) {
        assertEquals("请到［我的－设置］中设置支付密码", alert());
        shownAlert().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChangePaymentPasswordActivity.class.getName(), next.getComponent().getClassName());
        // Passing true as the default makes a missing extra fail, not only an extra that is set to
        // true.
        assertFalse(next.getBooleanExtra("isSetPayPass", true));
    }

    @Test
    public void aMemberWithoutAPayPasswordIsSentToSetOneBeforeWithdrawingOrUnbinding() throws Exception {
        logIn("2");
        // Member 2 needs a card first, or withdrawal and unbinding would have no card to act on.
        cardOf("2");
        GlobalDataManager.getSharedGlobalDataManager().userCash = 50;
        WalletWithdrawalActivity withdraw = withdrawalWithCard("20");
        click(withdraw, R.id.submitBtn);
        waitFor(() -> alert() != null);
        assertAsksToSetAPayPassword(withdraw);

        final MyBankCardActivity cards = open(MyBankCardActivity.class);
        waitFor(() -> list(cards, R.id.cardListView).getAdapter().getCount() == 1);
        tapRow(list(cards, R.id.cardListView), 0);
        Activity detail = openNext(cards);
        click(detail, R.id.deleteBtn);
        click(detail, R.id.del_confirm_btn);
        waitFor(() -> alert() != null);
        assertAsksToSetAPayPassword(detail);
        // Turning to the password screen must leave the card bound.
        assertEquals(1, server.db.where("member_banks", "member_id", "2").size());
    }

    @Test
    public void aWrongPayPasswordOrAnAmountOverTheCashHeldIsRefused() throws Exception {
        logIn("1");
        GlobalDataManager.getSharedGlobalDataManager().userCash = 500;
        final WalletWithdrawalActivity withdraw = withdrawalWithCard("120");
        click(withdraw, R.id.submitBtn);
        waitFor(() -> withdraw.findViewById(R.id.passwdInputLayout).isShown());
        payPassword(withdraw, "123456");
        waitFor(() -> background(withdraw, R.id.passFieldLayout, R.drawable.change_paymentpass_field_error_bg));
        assertFalse(withdraw.findViewById(R.id.okBtn).isEnabled());

        // The stored cash is cut to 100 after the screen has loaded. The 120 then exceeds what the
        // server holds, although the screen was fine with it.
        server.db.find("members", "id", "1").put("cash", 100);
        payPassword(withdraw, "666666");
        waitFor(() -> withdraw.findViewById(R.id.okBtn).isEnabled());
        click(withdraw, R.id.okBtn);
        waitFor(() -> !busy());
        // The refusal reaches the user only as this toast. The screen stays open, nothing is
        // started, cash is unchanged and no withdrawal row is written.
        assertEquals("网络连接错误!", toast());
        assertFalse(withdraw.isFinishing());
        assertNull(shadowOf(withdraw).getNextStartedActivity());
        assertEquals(100, server.db.find("members", "id", "1").getDouble("cash"), 0);
        assertTrue(server.db.rows("withdrawals").isEmpty());
    }

    @Test
    public void aCardIsAddedOnlyWithTheSmsCodeSent() throws Exception {
        logIn("1");
        GlobalDataManager gdm = GlobalDataManager.getSharedGlobalDataManager();
        // The values the add-card screens would have gathered are set directly, so the test can
        // start at the verify screen.
        gdm.tempBankOwnerName = "张伟";
        gdm.tempCardNumber = "6222020000001111";
        gdm.selectedBankCardTypeId = "2";
        gdm.selectedBankTypeId = "1";
        final Activity verify = open(VerifyPhoneNumberActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VerifyPhoneNumberActivity.class).putExtra("phonenumber", "13800000001"));
        waitFor(() -> verify.findViewById(R.id.verifyCodeEdit).isFocused());
        String code = server.db.find("verifycodes", "phone_number", "13800000001").getString("code");
        // Picks a code that is sure to differ from the real one: 111111 when the stored code is
        // 000000, and 000000 otherwise.
        type(verify, R.id.verifyCodeEdit, "000000".equals(code) ? "111111" : "000000");
        click(verify, R.id.nextstep_btn);
        assertEquals("请正确输入验证码", alert());
        shownAlert().dismiss();
        // With the card number cut to 6222, the correct code is sent. The screen stays open with
        // the toast, and member 1 still has only its one card row.
        gdm.tempCardNumber = "6222";
        type(verify, R.id.verifyCodeEdit, code);
        click(verify, R.id.nextstep_btn);
        waitFor(() -> "网络连接错误!".equals(toast()));
        assertFalse(verify.isFinishing());
        assertEquals(1, server.db.where("member_banks", "member_id", "1").size());
    }
}
