/*
 * Drives the VIP and purchase flows against the test server's state: users and paid orders are
 * inserted straight into server.state, screens are built with Robolectric, and results are read
 * from views, toasts, started intents, logs and the server's order and payment records. An order
 * counts as paid only once its code is in confirmedPayments, so tests set that to open VIP and
 * leave it out to check that an unconfirmed payment changes nothing. Toast, renewing flag and
 * BillingClient purchases are reset around each test because they are static and would otherwise
 * carry over.
 */
package com.velrelor.app.xwywuxtfc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.velrelor.app.xwywuxtfc.activity.BookinfoActivity;
import com.velrelor.app.xwywuxtfc.commons.Common;
import com.velrelor.app.xwywuxtfc.my.widget.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.State;

public class VipTest extends AppTestBase {

    /**
     * One day in seconds, the unit of State.now() and create_time.
     */
    private static final long DAY = 86400;

    private static State.User user(String nickname) {
        // The user is written into the server state directly and then logged in, with a phone
        // number derived from the id, for example id 7 gives "13900007".
        State.User u = new State.User();
        u.id = server.state.nextUserId.getAndIncrement();
        u.phone = "1390000" + u.id;
        u.password = "secret1";
        u.nickname = nickname;
        server.state.users.put(u.id, u);
        logIn(u.id);
        return u;
    }

    /** A VIP order paid (confirmed here, by the test) daysAgo days ago. */
    private static State.Order paidOrder(State.User u, String product, int daysAgo) {
        State.Order o = new State.Order();
        o.id = server.state.nextOrderId.getAndIncrement();
        o.uid = u.id;
        o.order_code = "TEST" + o.id;
        // Buy type "1" with a product id makes the order a VIP order.
        o.buy_type = "1";
        o.buy_type_id = product;
        o.create_time = State.now() - daysAgo * DAY;
        server.state.orders.add(o);
        // Only order codes listed here count as paid.
        server.state.confirmedPayments.add(o.order_code);
        return o;
    }

    private static String str(int id) { return RuntimeEnvironment.getApplication().getString(id); }

    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /**
     * Waits until the latest toast carries exactly s, since toasts arrive after replies come in.
     */
    private static void toastIs(String s) { waitFor(() -> s.equals(ShadowToast.getTextOfLatestToast())); }

    private static Activity next(Activity from, Class<? extends Activity> cls) {
        Intent it = shadowOf(from).getNextStartedActivity();
        // Checks which screen was started before building it from that intent.
        assertEquals(cls.getName(), it.getComponent().getClassName());
        return Robolectric.buildActivity(cls, it).setup().get();
    }

    private static RecyclerView orders(Activity a, int count) {
        // Waits for the order list to show count rows, then lays it out so its rows exist as
        // children.
        waitFor(() -> ((RecyclerView) a.findViewById(R.id.rv_order_list)).getAdapter().getItemCount() == count);
        RecyclerView rv = a.findViewById(R.id.rv_order_list);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv;
    }

    private static String row(RecyclerView rv, int i, int id) {
        return ((TextView) rv.getChildAt(i).findViewById(id)).getText().toString();
    }

    private static void click(Dialog d, int which) {
        ((AlertDialog) d).getButton(which).performClick();
    }

    private static void enterCode(Activity a, String code) {
        // The toast is reset first so that toastIs cannot match a toast left by an earlier entry.
        ShadowToast.reset();
        a.findViewById(R.id.open_code).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.edit_nickname)).setText(code);
        click(d, DialogInterface.BUTTON_POSITIVE);
    }

    private static Purchase purchase(String orderId) {
        try {
            // Builds a purchase from the JSON the billing library parses, with a fixed product id,
            // a token derived from the order id and acknowledged false; the order id is what the
            // server is later asked to confirm.
            return new Purchase("{\"orderId\":\"" + orderId + "\",\"productId\":\"sub_xuwei001\",\"purchaseTime\":"
                    + System.currentTimeMillis() + ",\"purchaseToken\":\"tok-" + orderId
                    + "\",\"autoRenewing\":true,\"acknowledged\":false}", "sig");
        } catch (org.json.JSONException e) {
            // A malformed JSON string fails the test at once.
            throw new AssertionError(e);
        }
    }

    /** A priced book's page (迷雾山庄, 9.9). */
    private static Activity bookPage() {
        Intent it = new Intent().putExtra("bookid", "3").putExtra("bookname", "迷雾山庄")
                .putExtra("bookimg", "covers/cover_red.png").putExtra("bookgrade", "8")
                .putExtra("bookspetcher", "x").putExtra("bookdescription", "d")
                .putExtra("bookcategoryid", 1).putExtra("bookopencount", "0")
                .putExtra("bookprice", 0).putExtra("bookcash", 0).putExtra("bookcncash", "9.9");
        return Robolectric.buildActivity(BookinfoActivity.class, it).setup().get();
    }

    /** Taps the positive button of the shown prompt, which must carry message; returns what it started. */
    private static Intent confirm(Activity a, int message) {
        // The platform AlertDialog is read here, not the androidx one that click expects.
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(message), shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the click's posted work start its activity before the intent
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(a).getNextStartedActivity();
    }

    /** The account page's VIP entry: SubscriptionActivity, once it shows the user's state. */
    private static Activity subscriptionPage() {
        Activity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
        waitFor(() -> mine.findViewById(R.id.my_vip) != null);
        mine.findViewById(R.id.my_vip).performClick();
        Activity a = next(mine, SubscriptionActivity.class);
        // Both the VIP state text and the plan text must be filled before the page counts as
        // loaded, since they arrive from separate replies.
        waitFor(() -> text(a, R.id.txt_vip_state).length() > 0 && text(a, R.id.tv_state).length() > 0);
        return a;
    }

    private static Activity vipPage() {
        Activity a = Robolectric.buildActivity(VipActivity.class).setup().get();
        waitFor(() -> text(a, R.id.tv_state).length() > 0);
        return a;
    }

    @Before
    public void reset() {
        ShadowToast.reset();
        // isGoogleRenewing is static and would carry a subscription state from one test into the
        // next.
        MainApplication.isGoogleRenewing = false;
    }

    @After
    public void clearPurchases() {
        // The static list of purchases is cleared so that one test's purchases never reach
        // another's billing queries.
        BillingClient.purchases.clear();
    }

    @Test
    public void ordersAndStateNewestFirst() {
        State.User u = user("abcdefgh");
        // A year order 100 days ago and a 6-month order 10 days ago.
        State.Order year = paidOrder(u, "xuweicn12", 100);
        paidOrder(u, "velrelor03", 10);
        Activity a = subscriptionPage();
        RecyclerView rv = orders(a, 2);
        // Newest first, so the 6-month order leads and the year order follows.
        assertEquals("6个月会员", row(rv, 0, R.id.order_pay_type));
        assertEquals("12个月会员", row(rv, 1, R.id.order_pay_type));
        assertEquals(Common.getTimeFromParses(year.create_time), row(rv, 1, R.id.order_pay_time));
        // The nickname is masked in the middle, "abcdefgh" becoming "abc****h".
        assertEquals("abc****h", text(a, R.id.txt_vip_account_name));
        // The two plans stack: the end date is the year order's start plus 365 and 183 days.
        assertEquals(str(R.string.vip_title) + Common.getTimeFromParses(year.create_time + (365 + 183) * DAY),
                text(a, R.id.txt_vip_state));
        assertEquals(str(R.string.vip_paid_type_other), text(a, R.id.tv_state));
        assertEquals(View.GONE, a.findViewById(R.id.lay_sub_state).getVisibility());
        assertTrue(MainApplication.getInstance().isPaid);
        a.findViewById(R.id.open_vip).performClick();
        ActivityController<VipActivity> c = Robolectric.buildActivity(VipActivity.class, shadowOf(a).getNextStartedActivity()).setup();
        answered();
        // After the reply arrives, a recreated VipActivity must still show the 6-month plan.
        Activity vip = c.recreate().get();     // a rotation, say
        waitFor(() -> text(vip, R.id.tv_state).equals(str(R.string.vip_paid_type_6m)));
    }

    @Test
    public void subscriptionPageLeftBeforeItsRepliesCome() {
        State.User u = user("carol");
        ActivityController<SubscriptionActivity> c = Robolectric.buildActivity(SubscriptionActivity.class).create().start().resume();
        // The page is destroyed once the account name shows and before the state reply comes, and
        // the later answered() call must deliver it to a screen already gone.
        waitFor(() -> text(c.get(), R.id.txt_vip_account_name).length() > 0);     // the state is asked next
        c.pause().stop().destroy();
        answered();
        paidOrder(u, "xuweicn12", 1);       // a paid user's title shows the end date; left before any reply
        // A paid user's page is left before any reply, covering the path that shows the end date.
        Robolectric.buildActivity(SubscriptionActivity.class).create().start().resume().pause().stop().destroy();
        answered();
    }

    @Test
    public void activationCodeIsRefusedWithItsMessage() {
        State.User u = user("alice");
        Activity a = subscriptionPage();
        // A five-letter name keeps two letters at each end, "alice" becoming "al**ce".
        assertEquals("al**ce", text(a, R.id.txt_vip_account_name));
        a.findViewById(R.id.open_code).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // Confirming an empty code shows the empty-code toast.
        click(d, DialogInterface.BUTTON_POSITIVE);
        toastIs(str(R.string.des_code_null));

        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm.getActiveNetworkInfo();
        // With no active network the code is refused locally; the network is restored afterwards
        // for the server's own refusal.
        shadowOf(cm).setActiveNetworkInfo(null);
        enterCode(a, "VIP-2024-FREE");
        toastIs(str(R.string.no_net));
        shadowOf(cm).setActiveNetworkInfo(net);
        enterCode(a, "VIP-2024-FREE");
        toastIs(str(R.string.code_0x0018));
        // A refused code creates no paid order and leaves isPaid false.
        assertTrue(server.state.paidOrders(u.id).isEmpty());
        assertFalse(MainApplication.getInstance().isPaid);
    }

    @Test
    public void vipPlansOpenPayWithTheChosenPlanAndTheSubscriptionGoesToGoogle() {
        user("bob");
        Activity a = vipPage();
        assertEquals(str(R.string.vip_title_no), text(a, R.id.txt_vip_state));
        assertEquals(str(R.string.vip_paid_type_no), text(a, R.id.tv_state));
        a.findViewById(R.id.btn_openvip).performClick();
        Intent year = shadowOf(a).getNextStartedActivity();
        // With no plan chosen the year plan is the default, priced 178 with product xuweicn12.
        assertEquals("178", year.getStringExtra("vipprice"));
        assertEquals("xuweicn12", year.getStringExtra("vipproductid"));
        a.findViewById(R.id.img_vip_month6).performClick();
        a.findViewById(R.id.btn_openvip).performClick();
        Intent half = shadowOf(a).getNextStartedActivity();
        assertEquals(VipPayActivity.class.getName(), half.getComponent().getClassName());
        assertEquals("18.99", half.getStringExtra("vipprice"));
        assertEquals("velrelor03", half.getStringExtra("vipproductid"));
        a.findViewById(R.id.img_vip_year).performClick();
        ImageView month6 = a.findViewById(R.id.img_vip_month6);
        // Choosing the year plan again returns the 6-month image to its unselected drawable.
        assertEquals(R.drawable.icon_month6, shadowOf(month6.getDrawable()).getCreatedFromResId());
        a.findViewById(R.id.btn_openvip).performClick();
        year = shadowOf(a).getNextStartedActivity();
        assertEquals("178", year.getStringExtra("vipprice"));
        assertEquals("xuweicn12", year.getStringExtra("vipproductid"));

        a.findViewById(R.id.img_vip_month_sub).performClick();
        a.findViewById(R.id.btn_openvip).performClick();
        // The subscription plan with no purchase in BillingClient ends in the cancel toast and
        // opens no screen.
        toastIs(str(R.string.vip_pay_cancel));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void payForAPlanAliPayAndWechatLeaveItUnpaid() {
        State.User u = user("carol");
        Activity vip = vipPage();
        vip.findViewById(R.id.img_vip_month6).performClick();
        vip.findViewById(R.id.btn_openvip).performClick();
        Activity pay = next(vip, VipPayActivity.class);
        assertEquals(str(R.string.vip_paid_type_6m), text(pay, R.id.text_vip_type));
        // The price is shown with an RMB prefix, "RMB18.99".
        assertEquals("RMB18.99", text(pay, R.id.text_vip_price));
        pay.findViewById(R.id.btn_vip_pay).performClick();
        // The default alipay path fails, yet its order is still written with pay_name alipay.
        toastIs(str(R.string.vip_pay_fail));
        waitFor(() -> server.state.orders.stream().anyMatch(o -> o.uid == u.id && "alipay".equals(o.pay_name)));

        ShadowToast.reset();
        pay.findViewById(R.id.checkbox_wechat).performClick();
        pay.findViewById(R.id.btn_vip_pay).performClick();
        // The wechat path's result is checked through the log: the signed string it logs carries
        // the order's pay_code as prepayId.
        waitFor(() -> ShadowLog.getLogsForTag("VipPayActivity").stream().anyMatch(l -> l.msg.startsWith("wechatPay: orderSign=")));
        State.Order wechat = server.state.orders.stream().filter(o -> o.uid == u.id && "wechat".equals(o.pay_name)).findFirst().get();
        assertTrue(ShadowLog.getLogsForTag("VipPayActivity").stream().anyMatch(l -> l.msg.contains("&prepayId=" + wechat.pay_code + "&")));
        // Both orders keep the chosen plan's product and price.
        for (State.Order o : server.state.orders) {
            if (o.uid == u.id) {
                assertEquals("velrelor03", o.buy_type_id);
                assertEquals("18.99", o.cash);
            }
        }
        // The wechat path shows no toast and leaves the pay page open.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(pay.isFinishing());
        assertTrue(server.state.paidOrders(u.id).isEmpty());
    }

    @Test
    public void needLoginAndNeedPayPromptsLeadToLoginAndVip() {
        // A user id of -1 means no one is logged in.
        MainApplication.getInstance().mUserId = -1;
        Activity book = bookPage();
        RecyclerView rv = book.findViewById(R.id.rv_booklist);
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 1);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        rv.getChildAt(0).findViewById(R.id.select).performClick();
        Intent login = confirm(book, R.string.needlogin_hint);
        assertEquals(MineActivity.class.getName(), login.getComponent().getClassName());
        // The need-login prompt opens MineActivity with toLogin set to 0.
        assertEquals(0, login.getIntExtra("toLogin", -1));

        user("frank");
        book = bookPage();
        book.findViewById(R.id.download_book_button).performClick();
        // A logged-in user without VIP is sent by the need-pay prompt to VipActivity.
        assertEquals(VipActivity.class.getName(), confirm(book, R.string.needpay_hint).getComponent().getClassName());
    }

    @Test
    public void googleSubscriptionOpensVipOnlyForAConfirmedPayment() {
        State.User u = user("grace");
        Activity a = vipPage();
        String orderId = "GPA.3381-" + u.id;
        BillingClient.purchases.add(purchase(orderId));
        a.findViewById(R.id.img_vip_month_sub).performClick();
        a.findViewById(R.id.btn_openvip).performClick();
        toastIs(str(R.string.vip_open_fail));
        // An unconfirmed purchase is reported twice to "Android/con" and opens nothing.
        assertEquals(2, server.state.paymentReports.stream().filter(r -> r.uid() == u.id && r.endpoint().equals("Android/con")).count());
        assertTrue(server.state.paidOrders(u.id).isEmpty());
        assertEquals(str(R.string.vip_title_no), text(a, R.id.txt_vip_state));

        // Once the server lists the order id as confirmed, the same tap succeeds.
        server.state.confirmedPayments.add(orderId);
        ShadowToast.reset();
        a.findViewById(R.id.btn_openvip).performClick();
        toastIs(str(R.string.pay_success));
        waitFor(() -> a.findViewById(R.id.lay_sub_state).getVisibility() == View.VISIBLE);
        assertEquals(str(R.string.vip_sub_state_ing), text(a, R.id.tv_state));
        // The subscription source shows as "Google Play".
        assertEquals("Google Play", text(a, R.id.tv_source));
        assertTrue(text(a, R.id.txt_vip_state).startsWith(str(R.string.vip_title)));
        assertTrue(MainApplication.getInstance().isPaid);
        a.findViewById(R.id.btn_openvip).performClick();
        // A further tap while subscribed shows the already-subscribed toast.
        toastIs(str(R.string.vip_sub_ed));
    }

    @Test
    public void anAlipayOrderOpensTheGatesOnlyOnceATestConfirmsIt() {
        State.User u = user("heidi");
        Activity vip = vipPage();
        vip.findViewById(R.id.btn_openvip).performClick();
        Activity pay = next(vip, VipPayActivity.class);
        pay.findViewById(R.id.btn_vip_pay).performClick();
        toastIs(str(R.string.vip_pay_fail));
        State.Order o = server.state.orders.stream().filter(x -> x.uid == u.id).findFirst().get();
        // With no plan chosen the order is for the year plan.
        assertEquals("xuweicn12", o.buy_type_id);
        assertEquals(str(R.string.vip_paid_type_no), text(vipPage(), R.id.tv_state));
        assertFalse(MainApplication.getInstance().isPaid);
        Activity book = bookPage();
        book.findViewById(R.id.download_book_button).performClick();
        // An unpaid order still leaves the book behind the need-pay prompt.
        confirm(book, R.string.needpay_hint);

        server.state.confirmedPayments.add(o.order_code);
        Activity sub = subscriptionPage();
        assertEquals("12个月会员", row(orders(sub, 1), 0, R.id.order_pay_type));
        // The confirmed year order sets the end date to its start plus 365 days.
        assertEquals(str(R.string.vip_title) + Common.getTimeFromParses(o.create_time + 365 * DAY), text(sub, R.id.txt_vip_state));
        assertTrue(MainApplication.getInstance().isPaid);
        book = bookPage();
        ShadowAlertDialog.reset();
        book.findViewById(R.id.download_book_button).performClick();
        // With VIP open, the download button no longer shows a prompt.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
