/*
 * Drives the binding flow for a card the server does not know, through MainActivity's verification
 * and password dialogs, against the accounts in start-server.json. setUp builds a fresh AppDriver
 * and launches the app, so each test starts on the main screen with the verDialog fragment open.
 * The helpers find views by fragment tag and id, type into them, click, then idle the looper so
 * posted work and server replies land. assertBound checks what a finished binding leaves: the
 * success toast, both dialogs gone and two SpCache keys written.
 */
package com.fentalio.simaid;

import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.fentalio.simaid.ui.MainActivity;
import com.fentalio.simaid.ui.UserPWDialog;
import com.fentalio.simaid.ui.UserVerDialog;
import com.vise.xsnow.cache.SpCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.card.FilmCard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The default card is unknown to start-server.json: 13900000001 has no account, 13900000002 an account with no
 * card, 13900000003 an account with another card (password 654321). */
@RunWith(RobolectricTestRunner.class)
public class BindingTest {
    private AppDriver driver;
    private MainActivity main;
    /**
     * Taken from the launched MainActivity. It must be fetched again after recreate, because the
     * old manager belongs to the destroyed activity.
     */
    private FragmentManager fm;

    @Before
    public void setUp() {
        driver = new AppDriver(null, "src/test/resources/start-server.json");
        main = AppDriver.launch();
        fm = main.getSupportFragmentManager();
    }

    @After
    public void tearDown() {
        driver.stop();
        // Only the verification dialog needs this; a test may already have closed it, hence the
        // lookup first.
        if (fm != null && fm.findFragmentByTag("verDialog") != null) {
            ((UserVerDialog) fm.findFragmentByTag("verDialog")).dismiss(); // ends its countdown
            AppDriver.idle(100);
        }
    }

    private static SpCache sp() {
        return MyApplication.get().getSpCache();
    }

    private View view(String tag, int id) {
        // Throws NullPointerException when no fragment has the tag, so a missing dialog fails the
        // test at the lookup.
        return fm.findFragmentByTag(tag).getView().findViewById(id);
    }

    private void type(String tag, int id, String text) {
        ((TextView) view(tag, id)).setText(text);
    }

    private void click(String tag, int id) {
        view(tag, id).performClick();
        // 300 ms of app clock lets work posted by the click handler run before the next assertion.
        AppDriver.idle(300);
    }

    private boolean toast(String text) {
        // Compares the whole text of the latest toast and waits up to 10 s, because toasts that
        // follow a server reply arrive later.
        return AppDriver.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Gets a code for the phone and waits for the countdown to show. */
    private void sendCode(String phone) {
        type("verDialog", R.id.dialog_phone, phone);
        click("verDialog", R.id.dialog_ver_send);
        TextView send = (TextView) view("verDialog", R.id.dialog_ver_send);
        // The countdown label reaching 59s shows that the code request was accepted; the send
        // button then stays locked until the countdown ends.
        assertTrue(AppDriver.idleUntil(() -> "59s".equals(send.getText().toString())));
        assertFalse(send.isClickable());
    }

    private void submitCode(String phone) {
        sendCode(phone);
        // The code is the one the server holds for this phone, as codeFor reports it, so the
        // submit passes only if the phone field still holds that number.
        type("verDialog", R.id.dialog_ver, driver.server.codeFor(phone));
        click("verDialog", R.id.dialog_submit);
    }

    private void assertBound() {
        assertTrue(toast("绑定成功！"));
        AppDriver.idle(500);
        assertNull(fm.findFragmentByTag("verDialog"));
        assertNull(fm.findFragmentByTag("pwDialog"));
        // The default true makes the check fail when the key was never written, not only when it
        // is true.
        assertFalse(sp().get("SP_DUOSIMNEWUSER", true));
        // The list data may be saved after the toast, so it is polled instead of read once.
        assertTrue(AppDriver.idleUntil(() -> sp().get("SP_DUOSIMDATA", null) != null));
    }

    @Test
    public void unknownCardOpensMainWithVerificationDialogAgainOnCachedStart() {
        // On the first launch with an unknown card, the app opens the verification dialog by
        // itself.
        assertTrue(fm.findFragmentByTag("verDialog") instanceof UserVerDialog);
        assertTrue(AppDriver.dialogTexts().contains("绑定手机号码"));
        assertNull(sp().get("SP_DUOSIMDATA", null));

        // not yet bound: the next start registers the cached card again, without reading it
        FilmCard.get().load("src/test/resources/nocard.json");
        // Cleared so the null check below sees only toasts from this second start.
        ShadowToast.reset();
        Intent intent = AppDriver.startCover();
        assertNotNull(intent);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The extra's default 0 is returned only when the extra is absent, so a missing status
        // also fails this check.
        assertEquals(2, intent.getIntExtra("status", 0));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void verificationBindsNewPhoneAndLoadsList() {
        submitCode("13900000001");
        assertBound();
    }

    @Test
    public void verificationRejectsEmptyPhoneAndWrongCode() {
        // With the phone field empty, the send click is refused at once, so the toast is checked
        // without waiting.
        click("verDialog", R.id.dialog_ver_send);
        assertEquals("手机号码不能为空！", ShadowToast.getTextOfLatestToast());
        sendCode("13900000001");
        // A code the server never issued, so the wrong-code toast follows.
        type("verDialog", R.id.dialog_ver, "1234567");
        click("verDialog", R.id.dialog_submit);
        assertEquals("验证码错误，请重新获取！", ShadowToast.getTextOfLatestToast());
        // the right code, but the phone was edited after it was sent
        type("verDialog", R.id.dialog_ver, driver.server.codeFor("13900000001"));
        type("verDialog", R.id.dialog_phone, "13900000002");
        // Cleared so the same wrong-code text must come from this submit and not from the previous
        // one.
        ShadowToast.reset();
        click("verDialog", R.id.dialog_submit);
        assertEquals("验证码错误，请重新获取！", ShadowToast.getTextOfLatestToast());
        // After a rejection the dialog stays open, submit can be tapped again and no password
        // dialog opens. The new-user flag is still stored as true; the false default would fail
        // the check for a missing key.
        assertTrue(view("verDialog", R.id.dialog_submit).isClickable());
        assertNotNull(fm.findFragmentByTag("verDialog"));
        assertNull(fm.findFragmentByTag("pwDialog"));
        assertTrue(sp().get("SP_DUOSIMNEWUSER", false));
    }

    @Test
    public void accountWithoutCardIsLinked() {
        submitCode("13900000002");
        assertTrue(AppDriver.idleUntil(() -> fm.findFragmentByTag("pwDialog") instanceof UserPWDialog));
        assertTrue(AppDriver.dialogTexts().contains("您输入的账户未关联过薄膜卡，是否进行关联!"));
        // An account without a card needs no password, so the field stays hidden and submit alone
        // links the card.
        assertFalse(view("pwDialog", R.id.dialog_pw).isShown());
        click("pwDialog", R.id.dialog_submit);
        assertBound();
    }

    @Test
    public void passwordDialogKeepsItsAccountWhenRecreated() {
        submitCode("13900000003");
        assertTrue(AppDriver.idleUntil(() -> fm.findFragmentByTag("pwDialog") instanceof UserPWDialog));
        // Rebuilds the activity as a rotation would. The restored password dialog must still know
        // which account it serves, as its hint text shows.
        main = AppDriver.recreate();
        fm = main.getSupportFragmentManager();
        AppDriver.idle(300);
        assertEquals("您输入的账户已经关联过薄膜卡，是否输入密码，替换成新的薄膜卡？", ((TextView) view("pwDialog", R.id.dialog_hint)).getText().toString());
        type("pwDialog", R.id.dialog_pw, "654321");
        click("pwDialog", R.id.dialog_submit);
        assertTrue(toast("绑定成功！"));
    }

    @Test
    public void accountWithOtherCardNeedsItsPassword() {
        submitCode("13900000003");
        assertTrue(AppDriver.idleUntil(() -> fm.findFragmentByTag("pwDialog") instanceof UserPWDialog));
        assertTrue(AppDriver.dialogTexts().contains("您输入的账户已经关联过薄膜卡，是否输入密码，替换成新的薄膜卡？"));
        // Five characters fail the local length check at once, so that toast is read straight
        // away. Seven pass it and reach the server, whose rejection comes later and is waited for.
        type("pwDialog", R.id.dialog_pw, "65432");
        click("pwDialog", R.id.dialog_submit);
        assertEquals("密码长度不能小于六位！", ShadowToast.getTextOfLatestToast());
        type("pwDialog", R.id.dialog_pw, "6543210");
        click("pwDialog", R.id.dialog_submit);
        assertTrue(toast("密码错误！"));
        // A wrong password leaves the dialog open for another try.
        assertNotNull(fm.findFragmentByTag("pwDialog"));
        type("pwDialog", R.id.dialog_pw, "654321");
        click("pwDialog", R.id.dialog_submit);
        assertBound();
    }
}
