/*
 * Robolectric tests drive MainActivity from launch through the permission request, the privacy
 * consent dialog, the splash, the home pager tabs, the menu and toolbar icons, the stored-user
 * sync, the system notices and the theme choice. The helpers build the activity and find dialogs
 * either by a view they contain or by their identity changing. They click dialog buttons and
 * gather every text under the window so a test can wait for content loaded from `server`. Agreeing
 * to the privacy dialog must come before the home fragment is placed. Tests that edit the shared
 * `server.state` put the old values back in `finally`.
 */
package com.velrelor.app.xwywuxtfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.velrelor.app.xwywuxtfc.activity.BodanActivity;
import com.velrelor.app.xwywuxtfc.activity.DownActivity;
import com.velrelor.app.xwywuxtfc.activity.MainActivity;
import com.velrelor.app.xwywuxtfc.activity.NetSearchWordsActivity;
import com.velrelor.app.xwywuxtfc.activity.NoticeActivity;
import com.velrelor.app.xwywuxtfc.fragmentnet.TabNetPagerFragment;
import com.velrelor.app.xwywuxtfc.my.widget.MineActivity;
import com.velrelor.app.xwywuxtfc.uitl.ThemeHelper;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.Host;
import standin.State;

/**
 * Each test starts from `AppTestBase`, whose `server`, `waitFor`, `drain`, `post`, `registerUser`
 * and `logIn` are used throughout.
 */
public class HomeTest extends AppTestBase {

    /**
     * `setup()` runs create, start and resume, so the returned activity is resumed with its
     * privacy dialog still waiting for an answer.
     */
    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The latest dialog once it differs from the one shown before. */
    private static AlertDialog nextDialog(Dialog before) {
        // Comparing by identity lets the caller skip a dialog already on screen; with `before`
        // null the wait ends at the first dialog shown.
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Waits until any shown dialog matches and then returns the first match in `getShownDialogs`
     * order. The cast means the match must be an `AlertDialog`.
     */
    private static AlertDialog shownDialog(java.util.function.Predicate<Dialog> which) {
        waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(which));
        return (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(which).findFirst().get();
    }

    private static AlertDialog privacyDialog() {
        // The privacy dialog is recognised by holding a `tv_1` view rather than by being the
        // latest dialog, because a settings or notice dialog can be shown around it.
        return shownDialog(d -> d.findViewById(R.id.tv_1) != null);
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        waitFor(() -> true);
    }

    private static MainActivity home() {
        MainActivity a = launch();
        // Agreeing here is what lets the home fragment be placed; `privacyCancelClosesTheApp`
        // shows that `main_content` stays empty without it.
        click(privacyDialog(), DialogInterface.BUTTON_POSITIVE);
        return a;
    }

    private static String texts(MainActivity a) {
        // All text in the window's view tree is joined into one string, so `contains` finds a
        // title wherever it is displayed.
        return Host.texts(a.getWindow().getDecorView(), new StringBuilder()).toString();
    }

    private static void waitForText(MainActivity a, String text) {
        waitFor(() -> texts(a).contains(text));
    }

    @Test
    public void permissionGateThenPrivacyAgreeShowsTheHomeRecommendation() {
        // The permissions are denied before launch so that MainActivity has to request them. Index
        // 1 of the request is write storage, which means the request holds at least two
        // permissions.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(MainActivity.permissionsREAD);
        MainActivity a = launch();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[1]);
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // Both results are denied, one entry per requested permission. This must bring up the
        // settings dialog, which is the first dialog, so `nextDialog(null)` is enough.
        a.onRequestPermissionsResult(0, MainActivity.permissionsREAD, denied);
        AlertDialog settings = nextDialog(null);
        assertTrue(shadowOf(settings).getMessage().toString().contains(a.getString(R.string.dialog_permission_con)));

        // Granting through `Host` first and then redelivering a granted result lets the activity
        // pass the gate and show the privacy dialog.
        Host.grant(MainActivity.permissionsREAD);
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        a.onRequestPermissionsResult(0, MainActivity.permissionsREAD, granted);
        click(privacyDialog(), DialogInterface.BUTTON_POSITIVE);

        // After agreeing, the home pager fragment fills `main_content` and the first tab loads its
        // recommended books and bodan lists from the server.
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof TabNetPagerFragment);
        waitForText(a, "江湖夜雨十年灯");   // a recommended book
        assertTrue(texts(a).contains("睡前故事合集"));  // a recommended bodan
    }

    @Test
    public void privacyCancelClosesTheApp() {
        MainActivity a = launch();
        // The negative button finishes the activity before any fragment is placed in
        // `main_content`.
        click(privacyDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
        assertNull(a.getSupportFragmentManager().findFragmentById(R.id.main_content));
    }

    @Test
    public void splashGoesAndAgreeIsRemembered() {
        MainActivity a = launch();
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        int withSplash = decor.getChildCount();
        // Moving the main looper clock 4 seconds ahead runs the delayed splash removal, so the
        // decor view has fewer children afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(decor.getChildCount() < withSplash);
        click(privacyDialog(), DialogInterface.BUTTON_POSITIVE);
        // A second launch in the same test checks that the consent was kept.
        MainActivity again = launch();      // consent was saved: straight to the home screen
        assertTrue(again.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof TabNetPagerFragment);
        waitForText(again, "江湖夜雨十年灯");
        // A count of 1 means only the first launch showed a privacy dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.tv_1) != null).count());
    }

    @Test
    public void tabsLoadCategoriesRankingsAndSpeakersAndHomeMenuGoesBack() {
        MainActivity a = home();
        ViewPager pager = a.findViewById(R.id.net_viewpager);
        // Each page fills from the server once it is selected: page 1 with categories, page 2 with
        // rankings and page 3 with speakers.
        pager.setCurrentItem(1);
        waitForText(a, "相声评书");
        pager.setCurrentItem(2);
        waitForText(a, "热播榜");
        pager.setCurrentItem(3);
        waitForText(a, "王守正");
        // Both the home menu entry and the toolbar logo must bring the pager back to page 0. The
        // second check starts from page 2, so the logo's effect can be seen.
        a.findViewById(R.id.lay_menu_home).performClick();
        assertEquals(0, pager.getCurrentItem());
        pager.setCurrentItem(2);
        a.findViewById(R.id.ab_logo).performClick();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void tabsShowTheirContentOnceWhenTheirViewsAreMadeAgainAndAfterARecreate() {
        // The controller is kept so the activity can be recreated at the end.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        click(privacyDialog(), DialogInterface.BUTTON_POSITIVE);
        ViewPager pager = c.get().findViewById(R.id.net_viewpager);
        // Going to page 3 selects the last tab, and each page's expected text must then appear in
        // the window.
        pager.setCurrentItem(3);
        String[] shown = {"睡前故事合集", "相声评书", "新书榜", "林清远"};
        for (String text : shown) waitForText(c.get(), text);
        for (int i = 0; i < shown.length; i++) {
            Fragment f = ((FragmentPagerAdapter) pager.getAdapter()).getItem(i);
            // Detaching and then attaching destroys and rebuilds the fragment's view. The text is
            // checked inside that fragment's own view, so each page has to fill its new view
            // again.
            f.getParentFragmentManager().beginTransaction().detach(f).commitNow();
            f.getParentFragmentManager().beginTransaction().attach(f).commitNow();
            String text = shown[i];
            waitFor(() -> Host.texts(f.requireView(), new StringBuilder()).toString().contains(text));
        }
        RecyclerView bodans = ((FragmentPagerAdapter) pager.getAdapter()).getItem(0).requireView().findViewById(R.id.recommend_newalbums_recyclerview);
        // Exactly 3 bodan rows after the rebuild shows the rows were not added a second time.
        assertEquals(3, bodans.getAdapter().getItemCount());

        // `recreate` destroys and rebuilds the whole activity; the home recommendation must appear
        // again.
        c.recreate();
        waitForText(c.get(), "江湖夜雨十年灯");
    }

    @Test
    public void tabsArrivingAfterTheHomeScreenClosedAreDropped() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        // The task blocks on AsyncTask's serial executor until the latch opens, so any work queued
        // behind it on that executor waits.
        AsyncTask.execute(() -> { try { gate.await(); } catch (InterruptedException e) { } });  // holds the loads back
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        click(privacyDialog(), DialogInterface.BUTTON_POSITIVE);
        ((ViewPager) c.get().findViewById(R.id.net_viewpager)).setCurrentItem(3);
        // The activity is torn down while the loads are held. Releasing the gate afterwards lets
        // them finish and post to the main looper after destroy, and the test passes if nothing
        // throws.
        c.pause().stop().destroy();
        gate.countDown();
        drain();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void menuSearchAndMessageIconOpenTheirScreens() {
        MainActivity a = home();
        // Each call pops the oldest started intent, so the checks below must follow the order of
        // the clicks.
        Supplier<Intent> next = () -> shadowOf(a).getNextStartedActivity();
        a.findViewById(R.id.lay_menu_bodan).performClick();
        assertEquals(BodanActivity.class.getName(), next.get().getComponent().getClassName());
        a.findViewById(R.id.lay_menu_mine).performClick();
        Intent mine = next.get();
        assertEquals(MineActivity.class.getName(), mine.getComponent().getClassName());
        // The mine entry asks the profile screen for the login view with `toLogin` = 1.
        assertEquals(1, mine.getIntExtra("toLogin", 0));
        a.findViewById(R.id.lay_menu_down).performClick();
        assertEquals(DownActivity.class.getName(), next.get().getComponent().getClassName());
        a.findViewById(R.id.btn_search).performClick();
        assertEquals(NetSearchWordsActivity.class.getName(), next.get().getComponent().getClassName());

        // The dialog shown before is remembered so `nextDialog` waits for the one this click
        // opens.
        Dialog before = ShadowDialog.getLatestDialog();
        a.findViewById(R.id.img_ab_msg).performClick();   // logged out: the need-login dialog
        AlertDialog needLogin = nextDialog(before);
        // Agreeing in the need-login dialog starts MineActivity.
        click(needLogin, DialogInterface.BUTTON_POSITIVE);
        assertEquals(MineActivity.class.getName(), next.get().getComponent().getClassName());

        // With `mUserId` set, the same icon opens the notices directly, without a dialog.
        MainApplication.getInstance().mUserId = 5;         // logged in: the notices
        a.findViewById(R.id.img_ab_msg).performClick();
        assertEquals(NoticeActivity.class.getName(), next.get().getComponent().getClassName());
    }

    @Test
    public void storedUserLaunchSyncsVipOrdersBadgeAndLoginReport() throws Exception {
        // One membership order and one single-book order for gid 3 are placed. Only this user's
        // orders are marked as confirmed payments, and then the user is stored as logged in.
        int uid = registerUser("13900000001", "secret1");
        post("Alipay/order_cash", "content=userId=" + uid + "&cash=178&currency=RMB&productId=xuweicn12");
        post("Alipay/order_cash_one", "content=userId=" + uid + "&cash=9.9&currency=RMB&gid=3");
        for (State.Order o : server.state.orders) if (o.uid == uid) server.state.confirmedPayments.add(o.order_code);
        logIn(uid);

        MainActivity a = home();
        MainApplication app = MainApplication.getInstance();
        // Launching syncs the paid state, the book list containing "3" and a message count of 4
        // into the application singleton.
        waitFor(() -> app.isPaid && app.bookPaidID.contains("3") && app.mMsgCount == 4);
        // The launch must also file a login report for this user on the server.
        waitFor(() -> server.state.loginReports.stream().anyMatch(r -> r.uid() == uid));
    }

    @Test
    public void unpaidStoredUserStaysUnpaid() throws Exception {
        int uid = registerUser("13900000002", "secret2");
        // The order is placed but never confirmed.
        post("Alipay/order_cash", "content=userId=" + uid + "&cash=178&currency=RMB&productId=xuweicn12");
        logIn(uid);
        home();
        MainApplication app = MainApplication.getInstance();
        // Waiting for the message count first ensures the sync has run before the negative checks
        // below.
        waitFor(() -> app.mMsgCount == 4);
        assertFalse(app.isPaid);
        assertTrue(app.bookPaidID.isEmpty());
    }

    @Test
    public void systemNoticeShowsOncePerCreateTimeAndNewMessagePrompts() throws Exception {
        MainActivity a = home();
        // The first home launch shows the system notice dialog, found by its content view.
        AlertDialog notice = shownDialog(d -> d.findViewById(R.id.dia_notice_content) != null);
        click(notice, DialogInterface.BUTTON_POSITIVE);

        // Notice 2 gets a creation time of now. The old value is put back in `finally` because the
        // catalogue is shared with later tests.
        State.Notice news = server.state.catalogue.notices.get(2);
        String created = news.create_time;
        news.create_time = OffsetDateTime.now().toString();
        try {
            logIn(registerUser("13900000003", "secret3"));
            MainActivity again = launch();     // the same notice is not shown again; the new message is
            // The prompt is matched on its message equal to `notice_new`. The cast in the
            // predicate means every shown dialog must be an `AlertDialog`.
            AlertDialog prompt = shownDialog(d -> a.getString(R.string.notice_new).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())));
            // No notice dialog other than the first one may have been shown.
            assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d != notice && d.findViewById(R.id.dia_notice_content) != null));
            click(prompt, DialogInterface.BUTTON_POSITIVE);
            // Agreeing to the prompt opens the notices screen.
            assertEquals(NoticeActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        } finally {
            news.create_time = created;
        }
    }

    @Test
    public void themeConfirmKeepsTheChosenTheme() {
        MainActivity a = home();
        // `getTheme` reads back the saved choice, so the chosen theme must be stored when it is
        // confirmed.
        a.onConfirm(ThemeHelper.CARD_STORM);
        assertEquals(ThemeHelper.CARD_STORM, ThemeHelper.getTheme(a));
    }
}
