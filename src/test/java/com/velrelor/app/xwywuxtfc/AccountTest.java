/*
 * Drives the account screens end to end under Robolectric against the shared server state st. Each
 * test seeds users, codes, orders, collections or notices into st, builds an activity, types into
 * fragment fields and clicks, then checks toasts, field errors, the next started activity, and
 * what st and MainApplication hold afterwards. The login flow chains helpers: openLogin builds
 * MineActivity into the fields mine and a, enter picks the phone or email path, and
 * logInThroughApp types the password. tap, enter and recreate all read the fragment through f(),
 * so openLogin must run first. Several tests destroy a screen before its reply and then call
 * answered(), checking that a late reply still takes effect or does no harm.
 */
package com.velrelor.app.xwywuxtfc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.*;
import android.os.Looper;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.velrelor.app.xwywuxtfc.activity.*;
import com.velrelor.app.xwywuxtfc.commons.SharedPreManager;
import com.velrelor.app.xwywuxtfc.info.MusicInfo;
import com.velrelor.app.xwywuxtfc.service.MediaService;
import com.velrelor.app.xwywuxtfc.my.widget.*;

import java.time.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import standin.State;

/** Account screens: login, register, reset, the account page, bind, password, feedback, settings, lists, notices. */
public class AccountTest extends AppTestBase {
    /**
     * Tests write to this state directly to seed data, and read it afterwards to see what the
     * app's requests changed.
     */
    private static final State st = server.state;
    /**
     * One counter feeds both phone() and email(), so each call in a run yields an account no
     * earlier call used.
     */
    private static int next = 100;

    /**
     * The counter is padded to four digits, so a value of 100 gives "13987650100".
     */
    private static String phone() { return "1398765" + String.format("%04d", next++); }
    private static String email() { return "acct" + (next++) + "@mail.com"; }

    /**
     * The id comes from the state's own counter, and the user is stored in st.users before it is
     * returned. Later asserts on u.password or u.email see the server's changes because they read
     * this same stored object.
     */
    private static State.User user(String phone, String email, String pass) {
        State.User u = new State.User();
        u.id = st.nextUserId.getAndIncrement();
        u.phone = phone;
        u.email = email;
        u.password = pass;
        st.users.put(u.id, u);
        return u;
    }

    /**
     * A phone-only account with the password "secret1", which the feedback, bind and
     * change-password tests rely on.
     */
    private static State.User loggedIn() {
        State.User u = user(phone(), null, "secret1");
        logIn(u.id);
        return u;
    }

    private static MainApplication app() { return MainApplication.getInstance(); }
    /**
     * Reads the user id the app saved under USER_KEY; logging out must leave -1 here.
     */
    private static int stored() { return new SharedPreManager(app()).getInt(SharedPreManager.USER_KEY); }
    /**
     * setup() carries the activity through create, start and resume before it is returned.
     */
    private static <T extends Activity> T start(Class<T> cls) { return Robolectric.buildActivity(cls).setup().get(); }
    /**
     * Returns whatever fragment the container holds now, or null when it holds none.
     */
    private static Fragment shown(FragmentActivity a, int frame) { return a.getSupportFragmentManager().findFragmentById(frame); }
    private static View v(Fragment f, int id) { return f.requireView().findViewById(id); }
    private static void click(Fragment f, int id) { v(f, id).performClick(); }

    /**
     * Clicks, then waits until the latest toast shows the expected string.
     */
    private static void submit(Fragment f, int id, int toast) {
        click(f, id);
        toastIs(toast);
    }

    private static void type(Fragment f, int id, String text) { ((EditText) v(f, id)).setText(text); }
    private static String text(Fragment f, int id) { return ((TextView) v(f, id)).getText().toString(); }
    /**
     * String.valueOf turns a missing error into "null", so an assert against a message string
     * fails instead of throwing.
     */
    private static String error(Fragment f, int id) { return String.valueOf(((EditText) v(f, id)).getError()); }
    private static String str(int id) { return RuntimeEnvironment.getApplication().getString(id); }
    /**
     * Polls through waitFor rather than checking once, because some toasts appear only after a
     * server reply.
     */
    private static void toastIs(int id) { waitFor(() -> str(id).equals(ShadowToast.getTextOfLatestToast())); }

    /**
     * Waits until the server has recorded a code for this account, then returns that code's text.
     */
    private static String code(String account) {
        waitFor(() -> st.codes.get(account) != null);
        return st.codes.get(account).code;
    }

    /**
     * Always returns a six-digit code that differs from the real one: "000000", or "111111" when
     * the real code is itself "000000".
     */
    private static String wrong(String code) { return code.equals("000000") ? "111111" : "000000"; }
    /**
     * Advances the main looper's clock and runs the tasks due in that span, which drives the
     * resend countdown and the sleep timer without real waiting.
     */
    private static void idleFor(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }
    /**
     * getNextStartedActivity removes the intent from the recorded queue, so consecutive calls
     * report consecutive starts.
     */
    private static String next(Activity from) { return shadowOf(from).getNextStartedActivity().getComponent().getClassName(); }
    /**
     * Cast to the androidx AlertDialog; prompt() instead looks for a platform
     * android.app.AlertDialog.
     */
    private static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    /**
     * Waits for an adapter with exactly the given row count, then measures and lays the list out
     * at 720 by 720. Without the layout pass the RecyclerView has no child views, and getChildAt
     * would return null.
     */
    private static RecyclerView laidOut(RecyclerView rv, int rows) {
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == rows);
        int size = View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY);
        rv.measure(size, size);
        rv.layout(0, 0, 720, 720);
        return rv;
    }

    /**
     * Set by openLogin and replaced by recreate; f() always reads the fragment of the current a.
     */
    private ActivityController<MineActivity> mine;
    private MineActivity a;

    private Fragment f() { return shown(a, R.id.frame_mine); }

    /** The system re-creates the activity from its saved state (a rotation, say). */
    private Fragment recreate(Class<? extends Fragment> shown) {
        // recreate() yields a new activity instance, so a must be updated or f() would go on
        // reading the old one.
        a = mine.recreate().get();
        // Waiting only for the fragment instance is not enough, because the fields read next
        // belong to its view.
        waitFor(() -> shown.isInstance(f()) && f().getView() != null);
        return f();
    }

    /** Taps a view of the shown fragment and waits for the fragment it leads to. */
    private Fragment tap(int id, Class<? extends Fragment> to) {
        // Waits for both the expected class and its view, since the fragment transaction and the
        // view creation may land later than the click.
        click(f(), id);
        waitFor(() -> to.isInstance(f()) && f().getView() != null);
        return f();
    }

    private Fragment openLogin() {
        // A fresh MineActivity shows NoLoginFragment until someone logs in; tapping the account
        // name leads to LoginRegFragment.
        a = (mine = Robolectric.buildActivity(MineActivity.class).setup()).get();
        waitFor(() -> f() instanceof NoLoginFragment);
        return tap(R.id.no_my_account_name, LoginRegFragment.class);
    }

    /**
     * Any "@" chooses the email path, so "nobody@" goes there, while "" and "1234567" take the
     * phone path. The same button id is clicked twice: first on LoginRegFragment to open the
     * sub-screen, then on the sub-screen to submit the account.
     */
    private Fragment enter(String account) {
        boolean mail = account.contains("@");
        Fragment s = tap(mail ? R.id.login_reg_email_btn : R.id.login_reg_phone_btn, mail ? LoginRegEmailFragment.class : LoginRegPhoneFragment.class);
        type(s, mail ? R.id.regist_email_edit : R.id.regist_phone_edit, account);
        click(s, mail ? R.id.login_reg_email_btn : R.id.login_reg_phone_btn);
        return s;
    }

    /**
     * The password screen is LoginPhoneFragment for both phone and email accounts. A successful
     * login finishes the activity, which is the signal waited for.
     */
    private void logInThroughApp(String account, String pass) {
        enter(account);
        waitFor(() -> f() instanceof LoginPhoneFragment);
        assertEquals(account, text(f(), R.id.account_txt));
        type(f(), R.id.login_psw_edit, pass);
        click(f(), R.id.login_btn);
        waitFor(a::isFinishing);
    }

    /**
     * With no paid order, the login leaves isPaid false and sets result code 0.
     */
    @Test
    public void logInWithPhone() {
        State.User u = user(phone(), null, "secret1");
        openLogin();
        logInThroughApp(u.phone, "secret1");
        toastIs(R.string.login_success);
        assertEquals(u.id, app().mUserId);
        assertEquals(u.id, stored());
        assertEquals(0, shadowOf(a).getResultCode());
        assertFalse(app().isPaid);
    }

    /**
     * A confirmed order for this user turns the login result code to 1 and sets isPaid.
     */
    @Test
    public void logInWithEmailHandsBackTheVipFlag() {
        State.User u = user(null, email(), "secret1");
        // Gson's lenient reading accepts the unquoted names and single quotes here; the order code
        // includes the user id, so each run gets a distinct one.
        State.Order o = new Gson().fromJson("{buy_type:'1',buy_type_id:'xuweicn12',order_code:'TEST" + u.id + "'}", State.Order.class);
        o.uid = u.id;
        o.create_time = State.now();
        st.orders.add(o);
        st.confirmedPayments.add(o.order_code);   // a paid VIP year: only a test confirms a payment
        openLogin();
        logInThroughApp(u.email, "secret1");
        assertEquals(1, shadowOf(a).getResultCode());
        assertTrue(app().isPaid);
    }

    /**
     * Walks the refusals in turn: an empty account, a seven-digit phone, a five-character password
     * (error_length), a wrong password (psw_error), and an account deleted after its password
     * screen opened (account_null). None of them may close the screen.
     */
    @Test
    public void loginRefusesMalformedInputWrongPasswordAndUnknownAccount() {
        State.User u = user(phone(), null, "secret1");
        openLogin();
        Fragment s = enter("");
        assertEquals(str(R.string.error_account_not_empty), error(s, R.id.regist_phone_edit));
        type(s, R.id.regist_phone_edit, "1234567");
        click(s, R.id.login_reg_phone_btn);
        assertEquals("非手機號", error(s, R.id.regist_phone_edit));
        type(s, R.id.regist_phone_edit, u.phone);
        Fragment p = tap(R.id.login_reg_phone_btn, LoginPhoneFragment.class);
        type(p, R.id.login_psw_edit, "12345");
        click(p, R.id.login_btn);
        assertEquals(str(R.string.error_length), error(p, R.id.login_psw_edit));
        type(p, R.id.login_psw_edit, "wrong12");
        submit(p, R.id.login_btn, R.string.psw_error);
        // The account vanishes between the password screen opening and the submit, so the server
        // must answer "unknown account" for a correct password.
        st.users.remove(u.id);
        type(p, R.id.login_psw_edit, "secret1");
        submit(p, R.id.login_btn, R.string.account_null);
        assertFalse(a.isFinishing());
    }

    /**
     * An unknown phone leads to RegistPhoneFragment, which asks the server for a code on its own.
     * On this screen the new password goes into regist_phone_edit.
     */
    @Test
    public void registerWithPhone() {
        String phone = phone();
        openLogin();
        enter(phone);
        waitFor(() -> f() instanceof RegistPhoneFragment);
        Fragment r = f();
        String code = code(phone);
        toastIs(R.string.check_phone);
        type(r, R.id.regist_code_edit, code);
        type(r, R.id.regist_phone_edit, "newpass1");
        click(r, R.id.reg_phone_btn);
        waitFor(a::isFinishing);
        toastIs(R.string.register_success);
        State.User u = st.userByLogin(phone);
        assertEquals("newpass1", u.password);
        assertEquals(u.id, app().mUserId);
    }

    /**
     * Covers the email path's format error, the 60 s resend countdown, a password of the wrong
     * length, a wrong code, a resend after the countdown, and an address taken by someone else
     * meanwhile.
     */
    @Test
    public void registerWithEmailCountdownAndRefusals() {
        String mail = email();
        openLogin();
        Fragment s = enter("nobody@");
        assertEquals(str(R.string.bind_format_email), error(s, R.id.regist_email_edit));
        type(s, R.id.regist_email_edit, mail);
        Fragment r = tap(R.id.login_reg_email_btn, RegistEmailFragment.class);
        code(mail);
        State.Code first = st.codes.get(mail);
        toastIs(R.string.check_email);
        idleFor(1);
        // One second into the countdown, the label can read 59 or 58 depending on how the ticks
        // fall, so both are accepted.
        assertTrue(text(r, R.id.reg_getcode).matches("5[89]" + str(R.string.reg_timer_down_2)));
        click(r, R.id.reg_getcode);   // ignored while the 60 s countdown runs
        type(r, R.id.regist_email_edit, "abcdefghijklm");
        click(r, R.id.reg_email_btn);
        assertEquals(str(R.string.error_length), error(r, R.id.regist_email_edit));
        type(r, R.id.regist_email_edit, "newpass1");
        type(r, R.id.regist_code_edit, wrong(first.code));
        submit(r, R.id.reg_email_btn, R.string.code_error);
        // The same Code object proves that neither the tap during the countdown nor the refused
        // submit asked for a new code.
        assertSame(first, st.codes.get(mail));
        idleFor(60);
        assertEquals(str(R.string.btn_code_get_again), text(r, R.id.reg_getcode));
        click(r, R.id.reg_getcode);
        // Compared by identity: a resend stores a new Code object, even though its text could
        // happen to match the old one.
        waitFor(() -> st.codes.get(mail) != first);
        String code2 = st.codes.get(mail).code;
        // Taking the address after the code was sent makes the submit hit the server's duplicate
        // check, not the screen's.
        State.User other = user(null, mail, "other12");   // taken meanwhile
        type(r, R.id.regist_code_edit, code2);
        submit(r, R.id.reg_email_btn, R.string.account_has);
        st.users.remove(other.id);
        // Once the clashing user is gone, the same inputs succeed without a new code.
        click(r, R.id.reg_email_btn);
        waitFor(a::isFinishing);
        assertEquals("newpass1", st.userByLogin(mail).password);
    }

    /**
     * After re-creation the register screen still shows the address, and it asks for a code again.
     * A registration whose reply comes after the screen was destroyed must still log the user in.
     */
    @Test
    public void registerScreenKeepsTheEmailOnRecreationAndAReplyAfterLeavingStillLogsIn() {
        String mail = email();
        openLogin();
        enter(mail);
        waitFor(() -> f() instanceof RegistEmailFragment);
        Fragment r = recreate(RegistEmailFragment.class);
        assertEquals(mail, text(r, R.id.account_txt));
        answered();     // the code it asked for again
        type(r, R.id.regist_code_edit, st.codes.get(mail).code);
        type(r, R.id.regist_email_edit, "newpass1");
        click(r, R.id.reg_email_btn);
        mine.pause().stop().destroy();     // left before the reply
        answered();
        assertEquals(st.userByLogin(mail).id, app().mUserId);
    }

    /**
     * Taps again on buttons whose move is already underway must still end on a single expected
     * fragment. Re-creation keeps the account on the login and reset screens, and a reset whose
     * reply arrives after leaving still changes the password. The last part leaves during a lookup
     * of an unknown account and only requires that the late reply does not fail.
     */
    @Test
    public void loginAndResetScreensSurviveRecreationDoubleTapsAndLeaving() {
        State.User u = user(null, email(), "oldpass1");
        click(openLogin(), R.id.login_reg_email_btn);     // double taps here and below
        enter(u.email);
        waitFor(() -> f() instanceof LoginPhoneFragment);
        assertEquals(u.email, text(recreate(LoginPhoneFragment.class), R.id.account_txt));
        click(f(), R.id.forgot_psw_txt);
        Fragment find = tap(R.id.forgot_psw_txt, FindPswFragment.class);
        type(find, R.id.find_psw_edit_edit, u.email);
        click(find, R.id.find_psw_confirm_btn);
        tap(R.id.find_psw_confirm_btn, FindPswEmailFragment.class);
        Fragment r = recreate(FindPswEmailFragment.class);
        assertEquals(u.email, text(r, R.id.account_txt));
        answered();
        type(r, R.id.find_psw_code_edit, st.codes.get(u.email).code);
        type(r, R.id.find_psw_email_edit, "newpass1");
        click(r, R.id.find_psw_email_btn);
        mine.pause().stop().destroy();     // left before the reply
        answered();
        assertEquals("newpass1", u.password);
        openLogin();
        type(tap(R.id.forgot_psw_txt, FindPswFragment.class), R.id.find_psw_edit_edit, email());  // no such account
        click(f(), R.id.find_psw_confirm_btn);
        mine.pause().stop().destroy();
        answered();
    }

    /**
     * The account is checked in order: a bad format gives regist_account_format_error, an unknown
     * phone gives account_null, and a known one moves on to FindPswPhoneFragment. A wrong code is
     * refused; the right one returns to LoginRegFragment with find_success, from where the new
     * password logs in.
     */
    @Test
    public void resetPasswordByPhoneThenTheNewOneLogsIn() {
        State.User u = user(phone(), null, "oldpass1");
        openLogin();
        Fragment find = tap(R.id.forgot_psw_txt, FindPswFragment.class);
        type(find, R.id.find_psw_edit_edit, "not-an-account");
        submit(find, R.id.find_psw_confirm_btn, R.string.regist_account_format_error);
        type(find, R.id.find_psw_edit_edit, phone());
        submit(find, R.id.find_psw_confirm_btn, R.string.account_null);
        type(find, R.id.find_psw_edit_edit, u.phone);
        Fragment r = tap(R.id.find_psw_confirm_btn, FindPswPhoneFragment.class);
        String code = code(u.phone);
        toastIs(R.string.check_phone);
        type(r, R.id.find_psw_code_edit, wrong(code));
        type(r, R.id.find_psw_email_edit, "newpass1");
        submit(r, R.id.find_psw_email_btn, R.string.code_error);
        type(r, R.id.find_psw_code_edit, code);
        tap(R.id.find_psw_email_btn, LoginRegFragment.class);
        toastIs(R.string.find_success);
        logInThroughApp(u.phone, "newpass1");
        assertEquals(u.id, app().mUserId);
    }

    /**
     * Reusing the old password is refused with changepsw_oldpsw_same. After the account is
     * deleted, 61 idle seconds end the 60 s countdown, so a new code can be asked for, and the
     * server answers account_null.
     */
    @Test
    public void resetPasswordByEmailRefusesTheOldOneAndAnAccountGoneMeanwhile() {
        State.User u = user(null, email(), "oldpass1");
        openLogin();
        type(tap(R.id.forgot_psw_txt, FindPswFragment.class), R.id.find_psw_edit_edit, u.email);
        Fragment r = tap(R.id.find_psw_confirm_btn, FindPswEmailFragment.class);
        type(r, R.id.find_psw_code_edit, code(u.email));
        toastIs(R.string.check_email);
        type(r, R.id.find_psw_email_edit, "oldpass1");
        submit(r, R.id.find_psw_email_btn, R.string.changepsw_oldpsw_same);
        st.users.remove(u.id);
        idleFor(61);
        submit(r, R.id.find_getcode, R.string.account_null);
    }

    /**
     * The page waits until the bound email shows, because that text comes from the server. The
     * stale isPaid flag is reset to false since the user has no paid order. The two arrays pair
     * each row with the activity it opens, by index. Logging out through the dialog's positive
     * button clears the stored id to -1.
     */
    @Test
    public void accountPageShowsTheUserOpensItsRowsAndLogsOut() {
        State.User u = user(phone(), email(), "secret1");
        u.nickname = "小明";
        logIn(u.id);
        app().isPaid = true;
        a = start(MineActivity.class);
        waitFor(() -> f() instanceof AccountFragment && u.email.equals(text(f(), R.id.bind_email_state)));
        Fragment acc = f();
        assertEquals("小明", text(acc, R.id.my_account_name));
        assertEquals(u.phone, text(acc, R.id.bind_phone_state));
        assertFalse(v(acc, R.id.my_phone_bind).isEnabled());
        assertFalse(app().isPaid);
        int[] rows = {R.id.my_history, R.id.my_collect, R.id.my_down, R.id.my_bodan, R.id.my_feedback, R.id.my_set,
                R.id.my_vip, R.id.changepwd_account_btn, R.id.my_email_bind};
        Class<?>[] opens = {RecordActivity.class, CollectActivity.class, DownActivity.class, MybodanActivity.class,
                CommentActivity.class, SetActivity.class, SubscriptionActivity.class, ChangePswActivity.class, BindAcountActivity.class};
        for (int i = 0; i < rows.length; i++) {
            click(acc, rows[i]);
            assertEquals(opens[i].getName(), next(a));
        }
        click(acc, R.id.exit_account_btn);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> f() instanceof NoLoginFragment);
        assertEquals(-1, stored());
        assertTrue(app().mUserId <= 0);
    }

    /**
     * Builds the activity with the given intent and returns the fragment in its fram_base
     * container.
     */
    private static Fragment hosted(Class<? extends FragmentActivity> cls, Intent it) {
        return hosted(Robolectric.buildActivity(cls, it).setup());
    }

    /**
     * The fragment is looked up once, right after setup; only its view is waited for.
     */
    private static Fragment hosted(ActivityController<? extends FragmentActivity> c) {
        Fragment f = shown(c.get(), R.id.fram_base);
        waitFor(() -> f.getView() != null);
        return f;
    }

    /**
     * The account page is paused and stopped while BindAcountActivity runs, then restarted. It
     * must then show the new address on the same fragment instance it showed before.
     */
    @Test
    public void bindAnEmailThenTheAccountPageShowsIt() {
        State.User u = loggedIn();
        ActivityController<MineActivity> c = Robolectric.buildActivity(MineActivity.class).setup();
        a = c.get();
        waitFor(() -> f() instanceof AccountFragment && u.phone.equals(text(f(), R.id.bind_phone_state)));
        Fragment acc = f();
        click(acc, R.id.my_email_bind);
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals("email", it.getStringExtra("bind_type"));
        c.pause().stop();
        Fragment b = hosted(BindAcountActivity.class, it);
        String mail = email();
        // A second fresh address, distinct from mail, already belongs to another user, so the code
        // request is refused with account_has.
        type(b, R.id.acount_bind_act, user(null, email(), "other12").email);   // taken
        submit(b, R.id.get_code_bind_btn, R.string.account_has);
        type(b, R.id.acount_bind_act, mail);
        click(b, R.id.get_code_bind_btn);
        String code = code(mail);
        toastIs(R.string.check_email);
        // The password field is shown once the code is sent, and binding checks it: a wrong
        // password gives psw_null before the code is even judged.
        assertEquals(View.VISIBLE, v(b, R.id.psw_bind_edit).getVisibility());
        type(b, R.id.code_bind_edit, code);
        type(b, R.id.psw_bind_edit, "wrong12");
        submit(b, R.id.bind_submit_btn, R.string.psw_null);
        type(b, R.id.psw_bind_edit, "secret1");
        type(b, R.id.code_bind_edit, wrong(code));
        submit(b, R.id.bind_submit_btn, R.string.code_error);
        type(b, R.id.code_bind_edit, code);
        click(b, R.id.bind_submit_btn);
        waitFor(b.requireActivity()::isFinishing);
        toastIs(R.string.bind_success);
        assertEquals(mail, u.email);
        c.restart().start().resume();
        waitFor(() -> mail.equals(text(acc, R.id.bind_email_state)));
    }

    /**
     * The bind type passed in the intent sets the field's hint, and both hint and typed text
     * survive re-creation. A code request or a bind whose reply comes after the screen was
     * destroyed must do no harm, and a later bind still takes effect. A BindFragment made with no
     * arguments keeps the layout's own hint.
     */
    @Test
    public void bindScreenKeepsTypeAndInputOnRecreationAndRepliesAfterLeavingDoNoHarm() {
        State.User u = loggedIn();
        Intent it = new Intent().putExtra("bind_type", "email");
        ActivityController<BindAcountActivity> c = Robolectric.buildActivity(BindAcountActivity.class, it).setup();
        String mail = email();
        type(hosted(c), R.id.acount_bind_act, mail);
        Fragment b = hosted(c.recreate());
        assertEquals(str(R.string.bind_input_email), String.valueOf(((TextView) v(b, R.id.acount_bind_act)).getHint()));
        assertEquals(mail, text(b, R.id.acount_bind_act));
        click(b, R.id.get_code_bind_btn);
        c.pause().stop().destroy();     // left before the code was sent
        answered();
        // Two idle seconds let the late code request settle before a new screen asks for the code.
        idleFor(2);
        c = Robolectric.buildActivity(BindAcountActivity.class, it).setup();
        b = hosted(c);
        type(b, R.id.acount_bind_act, mail);
        type(b, R.id.code_bind_edit, code(mail));
        type(b, R.id.psw_bind_edit, "secret1");
        click(b, R.id.bind_submit_btn);
        c.pause().stop().destroy();     // left before the bind reply
        answered();
        assertEquals(mail, u.email);
        c = Robolectric.buildActivity(BindAcountActivity.class, it).setup();
        c.get().getSupportFragmentManager().beginTransaction().replace(R.id.fram_base, BindFragment.newInstance()).commitNow();
        assertEquals(str(R.string.hint_account), String.valueOf(((TextView) v(hosted(c), R.id.acount_bind_act)).getHint()));   // no type: the layout's hint
    }

    /**
     * The first four cases are refused on the screen itself, with errors on specific fields. A
     * wrong old password and an unknown user id 999999 are refused by the server, with toasts.
     * After a success, a second change is sent just before the screen is destroyed, and the server
     * must still apply it.
     */
    @Test
    public void changePasswordRulesAndAnswers() {
        State.User u = loggedIn();
        Fragment c = hosted(ChangePswActivity.class, new Intent());
        refused(c, "secret1", "newpass1", "newpass2", R.id.psw2_changepsw_edit, R.string.regist_error_psw_not_same);
        refused(c, "secret1", "secret1", "secret1", R.id.psw2_changepsw_edit, R.string.psw_same);
        refused(c, "secret1", "new1", "new1", R.id.psw_changepsw_edit, R.string.error_length);
        refused(c, "", "newpass1", "newpass1", R.id.oldpsw_changepsw_edit, R.string.error_psw_not_empty);
        type(c, R.id.oldpsw_changepsw_edit, "wrong12");
        submit(c, R.id.changepsw_button, R.string.changepsw_oldpsw_error);
        type(c, R.id.oldpsw_changepsw_edit, "secret1");
        // An id with no user makes the server fail the change even though the old password is
        // right.
        app().mUserId = 999999;
        submit(c, R.id.changepsw_button, R.string.changepsw_fail);
        app().mUserId = u.id;
        click(c, R.id.changepsw_button);
        waitFor(c.requireActivity()::isFinishing);
        toastIs(R.string.changepsw_sucess);
        assertEquals("newpass1", u.password);
        ActivityController<ChangePswActivity> again = Robolectric.buildActivity(ChangePswActivity.class).setup();
        c = hosted(again);
        type(c, R.id.oldpsw_changepsw_edit, "newpass1");
        type(c, R.id.psw_changepsw_edit, "newpass2");
        type(c, R.id.psw2_changepsw_edit, "newpass2");
        click(c, R.id.changepsw_button);
        again.pause().stop().destroy();     // left before the reply
        answered();
        assertEquals("newpass2", u.password);
    }

    /**
     * Fills all three fields afresh, so earlier cases leave nothing behind, then expects the given
     * error on the given field.
     */
    private static void refused(Fragment c, String old, String psw, String again, int field, int message) {
        type(c, R.id.oldpsw_changepsw_edit, old);
        type(c, R.id.psw_changepsw_edit, psw);
        type(c, R.id.psw2_changepsw_edit, again);
        click(c, R.id.changepsw_button);
        assertEquals(str(message), error(c, field));
    }

    /**
     * An empty remark is refused on the field. The sent one is read at index before, since the
     * server appends each feedback to the list.
     */
    @Test
    public void feedbackIsSentAndEmptyRefused() {
        State.User u = loggedIn();
        CommentActivity c = start(CommentActivity.class);
        int before = st.feedback.size();
        EditText remark = c.findViewById(R.id.edit_remark);
        c.findViewById(R.id.btn_submit_commnet).performClick();
        assertEquals(str(R.string.feedback_null), String.valueOf(remark.getError()));
        remark.setText("希望多些评书");
        c.findViewById(R.id.btn_submit_commnet).performClick();
        toastIs(R.string.feedback_success);
        State.Feedback fb = st.feedback.get(before);
        // The server records the user id, the text and the device string "Android".
        assertEquals(List.of(u.id, "希望多些评书", "Android"), List.of(fb.uid(), fb.content(), fb.device()));
    }

    /**
     * The network switch starts checked; one click stores NET_LIMIT 1 and clears net_limit.
     * Feedback requires a login. The notice dialog loads its HTML into a WebView. The sleep timer
     * is then set, cancelled, and set for 10 minutes.
     */
    @Test
    public void settings() {
        Fragment s = hosted(SetActivity.class, new Intent());
        Activity set = s.requireActivity();
        Switch net = (Switch) v(s, R.id.net_switch);
        assertTrue(net.isChecked());
        net.performClick();
        assertEquals(1, new SharedPreManager(set).getInt("NET_LIMIT"));
        assertFalse(app().net_limit);
        click(s, R.id.set_about);
        assertEquals("有声书 版本 1.0", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        submit(s, R.id.set_feedback, R.string.feedback_need_login);
        loggedIn();
        click(s, R.id.set_feedback);
        assertEquals(CommentActivity.class.getName(), next(set));
        click(s, R.id.set_notice);
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dia_notice_content) != null);
        WebView web = ShadowDialog.getLatestDialog().findViewById(R.id.dia_notice_content);
        assertTrue(shadowOf(web).getLastLoadData().data.contains("系统维护"));
        // sleep timer: set then cancelled, then set for 10 minutes, when every registered activity closes
        // and playback stops
        click(s, R.id.set_close);
        // Item 0 sets the 10-minute timer and item 5 cancels it; 601 seconds later nothing has
        // closed.
        dialog().getListView().performItemClick(null, 0, 0);
        click(s, R.id.set_close);
        dialog().getListView().performItemClick(null, 5, 5);
        toastIs(R.string.set_cancel_close);
        assertEquals(str(R.string.set_no_set), text(s, R.id.close_str));
        idleFor(601);
        assertFalse(set.isFinishing());
        // A second activity registered with the app must also close when the timer fires.
        CommentActivity other = start(CommentActivity.class);
        app().addActivity(other);
        // Each media file reports a one-hour duration and no preparation delay, so playback is
        // still running when the timer fires.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        MediaService player = standin.Host.service(MediaService.class);
        MusicInfo chapter = new MusicInfo();
        chapter.id = 101;
        chapter.url = "audio/tone_c.wav";
        player.open(new HashMap<>(Map.of(101L, chapter)), new long[] {101}, 0);
        click(s, R.id.set_close);
        dialog().getListView().performItemClick(null, 0, 0);
        // mClose_time is about now plus 600000 ms; the 5 s margin absorbs the time the test itself
        // takes.
        assertTrue(Math.abs(MainApplication.mClose_time - System.currentTimeMillis() - 600000) < 5000);
        assertTrue(text(s, R.id.close_str).endsWith(str(R.string.set_close)));
        idleFor(599);
        assertFalse(set.isFinishing() || other.isFinishing());
        assertTrue(player.isPlaying());
        // 599 plus 2 seconds passes the 600 s mark, so the timer has fired, and it resets
        // mClose_time to 0.
        idleFor(2);
        assertTrue(set.isFinishing() && other.isFinishing());
        waitFor(() -> !player.isPlaying());     // and playback stops with them
        assertEquals(0, MainApplication.mClose_time);
        // Leaving before the notice arrives must not fail when its reply comes.
        ActivityController<SetActivity> again = Robolectric.buildActivity(SetActivity.class).setup();
        click(hosted(again), R.id.set_notice);
        again.pause().stop().destroy();     // left before the notice came
        answered();
    }

    /**
     * Rows follow the stored order [3, 1], so row 1 opens book 1. Row 0's menu removes book 3
     * after the confirm dialog, leaving [1] on the screen and on the server.
     */
    @Test
    public void collectionsOpenAndRemove() {
        State.User u = loggedIn();
        st.collections.put(u.id, new CopyOnWriteArrayList<>(List.of(3, 1)));
        CollectActivity c = start(CollectActivity.class);
        RecyclerView rv = laidOut(c.findViewById(R.id.rv_collect_booklist), 2);
        rv.getChildAt(1).performClick();
        assertEquals("1", book(c).getStringExtra("bookid"));
        rv.getChildAt(0).findViewById(R.id.menu_listfragment).performClick();
        // The popup is the newest window root, so its ListView is searched for under the last root
        // name.
        String[] roots = WindowManagerGlobal.getInstance().getViewRootNames();   // the row's popup menu
        ListView menu = find(WindowManagerGlobal.getInstance().getRootView(roots[roots.length - 1]), ListView.class);
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toastIs(R.string.collection_cancel_success);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals(List.of(1), st.collections.get(u.id));
    }

    /**
     * Asserts that the next start is BookinfoActivity and returns its intent for the extras.
     */
    private static Intent book(Activity from) {
        Intent it = shadowOf(from).getNextStartedActivity();
        assertEquals(BookinfoActivity.class.getName(), it.getComponent().getClassName());
        return it;
    }

    /**
     * Depth-first, in child order; returns the view itself if it matches, the first matching
     * descendant otherwise, or null.
     */
    private static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), cls);
            if (t != null) return t;
        }
        return null;
    }

    /**
     * Book 4 is played later than book 2, so it must be row 0.
     */
    @Test
    public void listeningRecordsNewestFirstOpenTheBook() {
        State.User u = loggedIn();
        Map<Integer, Long> rec = Collections.synchronizedMap(new LinkedHashMap<>());
        rec.put(2, State.now() - 60);
        rec.put(4, State.now());
        st.playRecords.put(u.id, rec);
        RecordActivity r = start(RecordActivity.class);
        laidOut(r.findViewById(R.id.rv_collect_booklist), 2).getChildAt(0).performClick();
        assertEquals("4", book(r).getStringExtra("bookid"));
    }

    /**
     * The fresh notice is one hour old, the newest of three official notices. With two welcome
     * messages the badge starts at 5. Reading a notice or a message lowers the count by one, and a
     * second read does not. The finally block removes the notice from the shared catalogue so
     * later tests don't see it.
     */
    @Test
    public void noticesMarkReadAndTheHomeBadgeCountsDown() throws Exception {
        int uid = registerUser(phone(), "secret1");   // with its two welcome messages
        logIn(uid);
        State.Notice fresh = new Gson().fromJson("{id:99,type_id:2,title:'今日新书',context:'<p style=\\'color:#c00\\'>新书 9.5%</p>',img:'cms/notice.png'}", State.Notice.class);
        fresh.create_time = OffsetDateTime.now().minusHours(1).toString();
        st.catalogue.notices.add(fresh);
        try {
            // Setting the first-entry flag before MainActivity starts is part of the setup for the
            // new-message prompt.
            new SharedPreManager(RuntimeEnvironment.getApplication()).saveBoolean("SP_IS_FIRST_ENTER_APP", true);
            ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("inapp", true)).setup();
            Activity main = c.get();
            waitFor(() -> app().mMsgCount == 5);   // 3 official notices, 2 messages
            // the new-message prompt and the message icon both open the notices
            waitFor(() -> prompt() != null);
            prompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the main-thread work the dialog click posted, so the start of NoticeActivity is
            // recorded before it is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(NoticeActivity.class.getName(), next(main));
            main.findViewById(R.id.img_ab_msg).performClick();
            Intent it = shadowOf(main).getNextStartedActivity();
            c.pause().stop();
            NoticeActivity n = Robolectric.buildActivity(NoticeActivity.class, it).setup().get();
            RecyclerView official = laidOut(noticeList(n, 0), 3);
            official.getChildAt(0).performClick();      // newest first: the fresh one
            WebView web = ShadowDialog.getLatestDialog().findViewById(R.id.dia_notice_content);
            // The HTML with its quotes, '#' and '%' must reach loadDataWithBaseURL unchanged.
            assertEquals(fresh.context, shadowOf(web).getLastLoadDataWithBaseURL().data);   // '#' and '%' as they are
            waitFor(() -> st.noticesRead.getOrDefault(uid, Set.of()).contains(99));
            assertEquals(4, app().mMsgCount);
            official.getChildAt(0).performClick();      // already read: counted once
            assertEquals(4, app().mMsgCount);
            ((TabLayout) n.findViewById(R.id.sliding_tabs)).getTabAt(1).select();
            laidOut(noticeList(n, 1), 2).getChildAt(0).performClick();
            waitFor(() -> st.messages.stream().filter(m -> m.uid == uid && m.status == 1).count() == 1);
            web = ShadowDialog.getLatestDialog().findViewById(R.id.dia_notice_content);
            assertEquals(st.messages.stream().filter(m -> m.uid == uid && m.status == 1).findFirst().get().content,
                    shadowOf(web).getLastLoadDataWithBaseURL().data);
            // Detaching and attaching rebuilds each page's view; the lists must refill to 3
            // official notices and 2 messages.
            for (int page = 0; page < 2; page++) {     // a page whose view is made again shows its list again
                Fragment f = n.getSupportFragmentManager().findFragmentByTag("f" + page);
                n.getSupportFragmentManager().beginTransaction().detach(f).commitNow();
                n.getSupportFragmentManager().beginTransaction().attach(f).commitNow();
                assertEquals(3 - page, noticeList(n, page).getAdapter().getItemCount());
            }
            // One notice and one message read: 5 minus 2 gives 3.
            assertEquals(3, app().mMsgCount);
            n.finish();
            // A wrong value proves that coming back home reloads the count from the server.
            app().mMsgCount = 99;
            c.restart().start().resume();                  // back home: the count comes again from the server
            waitFor(() -> app().mMsgCount == 3);
        } finally {
            st.catalogue.notices.remove(fresh);
        }
    }

    /**
     * Searches every shown dialog, because other dialogs may be opened later than the prompt.
     */
    private static android.app.AlertDialog prompt() {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && str(R.string.notice_new).equals(String.valueOf(d.<TextView>findViewById(android.R.id.message).getText())))
                return (android.app.AlertDialog) d;
        return null;
    }

    /**
     * The one-element array lets the lambda hand its fragment out. The wait ends only once page
     * "f" plus page exists and its view holds the list.
     */
    private static RecyclerView noticeList(FragmentActivity n, int page) {
        Fragment[] p = new Fragment[1];
        waitFor(() -> (p[0] = n.getSupportFragmentManager().findFragmentByTag("f" + page)) != null
                && p[0].getView() != null && p[0].getView().findViewById(R.id.notice_official_recyclerview) != null);
        return p[0].requireView().findViewById(R.id.notice_official_recyclerview);
    }

    /**
     * While the thread holds st's monitor the server cannot answer, so the screen starts with an
     * empty list and is filled only on the main thread. A screen destroyed during its load must
     * close its progress dialog and never fill its list.
     */
    @Test
    public void collectionsFillOnTheMainThreadAndLeavingMidLoadDropsTheLoad() throws Exception {
        State.User u = loggedIn();
        st.collections.put(u.id, new CopyOnWriteArrayList<>(List.of(3, 1)));
        CollectActivity c;
        synchronized (st) { c = start(CollectActivity.class); }     // the stand-in answers once the screen is up
        drain();                                                    // loaded, and not yet handed to the main thread
        RecyclerView rv = c.findViewById(R.id.rv_collect_booklist);
        // The load is done but not yet applied, so the adapter still holds no rows.
        assertEquals(0, rv.getAdapter().getItemCount());
        laidOut(rv, 2);

        ActivityController<CollectActivity> gone;
        Dialog progress;
        // The screen is built and destroyed while the server is still blocked, so its answer can
        // only arrive after the destroy.
        synchronized (st) {
            gone = Robolectric.buildActivity(CollectActivity.class).setup();
            progress = ShadowDialog.getLatestDialog();
            gone.destroy();                                         // the user leaves before the answer
        }
        assertFalse(progress.isShowing());
        drain();
        // The condition always holds, so only what waitFor does between checks matters; the
        // destroyed screen's adapter must still be empty afterwards.
        waitFor(() -> true);
        assertEquals(0, ((RecyclerView) gone.get().findViewById(R.id.rv_collect_booklist)).getAdapter().getItemCount());
    }
}
