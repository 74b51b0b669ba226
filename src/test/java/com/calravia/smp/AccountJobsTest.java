/*
 * Robolectric tests of the account flows. They drive SigninActivity, ForgotPasswordActivity and
 * MultiLoginChecker against the backend kept by BackendTest, using its open, type, click, waitFor,
 * toast and alert helpers. SMS codes are read straight from the server's "verifycodes" table, so
 * registration and reset can finish without a real message. The tests assume the backend starts
 * with members 13800000001 and 13800000002, both with password 123456, and that the first has id
 * "1".
 */
package com.calravia.smp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AccountJobsTest extends BackendTest {

    /**
     * Returns "" when no code row exists, so a caller types an empty code and the screen rejects
     * it, instead of the helper throwing.
     */
    private String smsCode(String phone) throws Exception {
        org.json.JSONObject sms = server.db.find("verifycodes", "phone_number", phone);
        return sms == null ? "" : sms.getString("code");
    }

    private SigninActivity logInWith(String phone, String password) {
        SigninActivity signin = open(SigninActivity.class);
        type(signin, R.id.name_editText, phone);
        type(signin, R.id.pwd_editText, password);
        // click does not wait for the server; callers poll with waitFor for the outcome.
        click(signin, R.id.submit_btn);
        return signin;
    }

    private void assertLogsIn(String phone, String password) {
        final SigninActivity signin = logInWith(phone, password);
        waitFor(() -> signin.isFinishing());
        // 1 is Activity.RESULT_FIRST_USER, the result the sign-in screen finishes with after a
        // successful login or registration.
        assertEquals(1, shadowOf(signin).getResultCode());
    }

    private SigninActivity registerUpToPassword(String phone) throws Exception {
        final SigninActivity signin = open(SigninActivity.class);
        click(signin, R.id.registerItem_view);
        type(signin, R.id.name_editText, phone);
        click(signin, R.id.getcode_btn);
        // Returns only once submit is enabled after the code request, so callers can type the code
        // and submit without racing it.
        waitFor(() -> signin.findViewById(R.id.submit_btn).isEnabled());
        return signin;
    }

    @Test
    public void a2Register() throws Exception {
        final SigninActivity signin = registerUpToPassword("13900000009");
        type(signin, R.id.securitycode_editText, smsCode("13900000009"));
        click(signin, R.id.submit_btn);
        // A correct code moves the screen to its second step, where the confirm-password layout
        // appears.
        assertTrue(signin.findViewById(R.id.confirmpwd_layout).isShown());
        type(signin, R.id.pwd_editText, "abc123");
        type(signin, R.id.confirmPwd_editText, "abc123");
        click(signin, R.id.submit_btn);
        waitFor(() -> signin.isFinishing());
        assertEquals(1, shadowOf(signin).getResultCode());
        // Checks that the member row was actually stored, then proves the new password works by
        // logging in with it.
        assertNotNull(server.db.find("members", "phone_number", "13900000009"));
        assertLogsIn("13900000009", "abc123");
    }

    @Test
    public void registeringRefusesACodeThatDoesNotMatchAndPasswordsThatDiffer() throws Exception {
        SigninActivity signin = registerUpToPassword("13900000008");
        // Picks a code that is sure to be wrong: "000000", or "111111" if "000000" happens to be
        // the real code.
        type(signin, R.id.securitycode_editText, "000000".equals(smsCode("13900000008")) ? "111111" : "000000");
        click(signin, R.id.submit_btn);
        assertEquals("验证码输入错误", toast());
        type(signin, R.id.securitycode_editText, smsCode("13900000008"));
        click(signin, R.id.submit_btn);
        type(signin, R.id.pwd_editText, "abc123");
        type(signin, R.id.confirmPwd_editText, "abc124");
        click(signin, R.id.submit_btn);
        assertEquals("确认密码不正确", toast());
        // Neither the wrong code nor the mismatched passwords may create a member row.
        assertEquals(null, server.db.find("members", "phone_number", "13900000008"));
        click(signin, R.id.loginItem_view);
        assertTrue(signin.findViewById(R.id.phonenumberLayout).isShown());
    }

    @Test
    public void registeringAKnownPhoneTurnsToLogIn() throws Exception {
        final SigninActivity signin = open(SigninActivity.class);
        click(signin, R.id.registerItem_view);
        type(signin, R.id.name_editText, "13800000001");
        // Typing a known phone is enough to raise the alert; no button is pressed.
        waitFor(() -> alert() != null);
        assertEquals("您已经是悠优会员，请直接登录", alert());
    }

    @Test
    public void a3LogIn() throws Exception {
        assertLogsIn("13800000001", "123456");
        // A successful login stores the flag and the user id in the default SharedPreferences; "1"
        // is the seeded member's id.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("isUserLoggedIn", false));
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("userId", null));

        logInWith("13800000001", "wrong1");
        waitFor(() -> alert() != null);
        assertEquals("您输入的登录密码错误，请重新输入", alert());
        logInWith("13911111111", "123456");
        // This compares the text because the wrong-password alert from the step above may still be
        // the one alert() returns, so a non-null check would pass at once.
        waitFor(() -> "您尚未注册会员，请注册".equals(alert()));
    }

    @Test
    public void a4ForgotPassword() throws Exception {
        final ForgotPasswordActivity forgot = open(ForgotPasswordActivity.class);
        type(forgot, R.id.phoneNumberEdit_view, "13800000002");
        click(forgot, R.id.getcode_btn);
        type(forgot, R.id.newPwdEdit_view, "newpass1");
        type(forgot, R.id.confirmPwdEdit_view, "newpass1");
        // The code is retyped on every poll because its row appears only after the getcode request
        // finishes; the loop ends once finish is enabled.
        waitFor(() -> {
            type(forgot, R.id.codeEdit_view, smsCode("13800000002"));
            return forgot.findViewById(R.id.finish_btn).isEnabled();
        });
        click(forgot, R.id.finish_btn);
        waitFor(() -> forgot.isFinishing());
        assertLogsIn("13800000002", "newpass1");
        // After the reset, the old password 123456 must be refused.
        logInWith("13800000002", "123456");
        waitFor(() -> "您输入的登录密码错误，请重新输入".equals(alert()));
    }

    @Test
    public void a5LoggedInOnAnotherDevice() throws Exception {
        // logIn comes from BackendTest and marks member "1" as logged in before the device check.
        logIn("1");
        Activity screen = open(SigninActivity.class);
        final boolean[] finished = {false};
        server.db.rows("members").add(0, null); // the check's handler fails: HTTP 500
        // With the broken row, the check only toasts, and the callback must not run.
        MultiLoginChecker.check(screen, () -> finished[0] = true);
        waitFor(() -> "网络连接错误!".equals(toast()));
        server.db.rows("members").remove(0);
        // Member 1 is given a device id other than the one the check expects, so the next check
        // reports a login on another device.
        server.db.find("members", "id", "1").put("deviceid", "device-2");
        MultiLoginChecker.check(screen, () -> finished[0] = true);
        waitFor(() -> alert() != null);
        assertEquals("您的账号已在另一台设备上登录，如不是本人操作，请您及时修改密码！", alert());
        // Pressing the positive button logs the user out and sends them to the sign-in screen;
        // idling the main looper lets that work finish before the asserts.
        shownAlert().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(GlobalDataManager.getSharedGlobalDataManager().isLoggedIn);
        assertEquals(SigninActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The callback passed to check ran in neither the error case nor the other-device case.
        assertFalse(finished[0]);
    }
}
