/*
 * Covers the book page, built either from the intent a ranking row starts (BookinfoActivity) or
 * from a book and category id (BookinfoByIDActivity), together with its buy screen and its chapter
 * list, against the API server of Host. Each page is built from the real row intent, so its extras
 * are the ones the app sends; texts lays out the window and gathers all its text for contains
 * checks. Tests register fresh users through the server's API, then read or change server.state
 * (catalogue, collections, grades, counts, orders, confirmed payments) to set up cases or check
 * results, and they put any removed book back in finally.
 */
package com.velrelor.app.xwywuxtfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.velrelor.app.xwywuxtfc.activity.BookBuyActivity;
import com.velrelor.app.xwywuxtfc.activity.BookinfoActivity;
import com.velrelor.app.xwywuxtfc.activity.BookinfoByIDActivity;
import com.velrelor.app.xwywuxtfc.activity.BooklistByRankingActivity;
import com.velrelor.app.xwywuxtfc.activity.DownAllActivity;
import com.velrelor.app.xwywuxtfc.commons.Urls;
import com.velrelor.app.xwywuxtfc.fragment.BookInfoListFragment;
import com.velrelor.app.xwywuxtfc.my.widget.MineActivity;
import com.velrelor.app.xwywuxtfc.service.MediaService;
import com.velrelor.app.xwywuxtfc.service.MusicPlayer;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.State;

public class BookPageTest extends AppTestBase {
    /**
     * Seeded from the clock so that phone numbers differ from those of other runs sharing server
     * state.
     */
    private static int phones = (int) (System.nanoTime() % 9_000_000);

    private static int newUser() throws IOException {
        // Gives a seven-digit tail after 1580; for example, phones = 42 gives 1_000_042 and the
        // number 15801000042.
        return registerUser("1580" + (1_000_000 + phones++ % 9_000_000), "secret1");
    }

    /**
     * A fixed 720 by 4000 pixel layout makes RecyclerViews create their rows, so that texts and
     * row can see them.
     */
    private static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 720, 4000);
    }

    /**
     * Lays out again on each call so rows bound since the last call are included in the text.
     */
    private static String texts(Activity a) {
        layout(a.getWindow().getDecorView());
        return Host.texts(a.getWindow().getDecorView(), new StringBuilder()).toString();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Idles the main looper after the click so the work the click posts has run before the test
     * goes on.
     */
    private static void yes(android.app.Dialog d) {
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void toast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The intent a tap on the book's row in the newest-books ranking starts. */
    private static Intent rowIntent(String name) {
        // Tag 0 opens the newest-books ranking.
        Activity list = Robolectric.buildActivity(BooklistByRankingActivity.class, new Intent().putExtra("rankingTag", 0)).setup().get();
        RecyclerView rv = list.findViewById(R.id.rv_speaker_booklist);
        waitFor(() -> rv.getAdapter().getItemCount() > 0);
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            // Scrolls each position into view and lays out again so its holder exists; positions
            // with no holder are skipped, and the test fails if no row has the name.
            rv.scrollToPosition(i);
            layout(rv);
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
            if (h != null && name.equals(((TextView) h.itemView.findViewById(R.id.title_listfragment)).getText().toString())) {
                h.itemView.performClick();
                return shadowOf(list).getNextStartedActivity();
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Returns only once the chapter count text is on the page, that is, once the chapter list has
     * loaded.
     */
    private static ActivityController<BookinfoActivity> page(String name) {
        ActivityController<BookinfoActivity> c = Robolectric.buildActivity(BookinfoActivity.class, rowIntent(name)).setup();
        waitFor(() -> texts(c.get()).contains("（共"));
        return c;
    }

    private static BookinfoByIDActivity byId(int gid, int cid) {
        // The book id goes in as a string and the category id as an int.
        Intent in = new Intent().putExtra("bookid", "" + gid).putExtra("bookcategoryid", cid);
        return Robolectric.buildActivity(BookinfoByIDActivity.class, in).setup().get();
    }

    private static View chapters(FragmentActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof BookInfoListFragment) return f.getView();
        throw new AssertionError("no chapter list");
    }

    /** A grade out of 10 as the header's half-step stars. */
    private static float stars(String grade) {
        // Rounds the grade, then halves it: "7.3" gives 7 and 3.5 stars, and "8.5" gives 9 and 4.5
        // stars.
        return Math.round(Float.parseFloat(grade)) / 2f;
    }

    private static State.Book book(int gid) {
        return server.state.book(gid);
    }

    private static JSONArray list(String path, String form) throws Exception {
        return new JSONObject(post(path, form)).getJSONArray("list");
    }

    /** The book is in the ranking, and no book ranked before it has a lower count. */
    private static void assertRanked(JSONArray ranking, java.util.Map<Integer, Integer> counts, int gid) throws Exception {
        // Each book ranked before gid must have a count at least as high as gid's, with a missing
        // count taken as 0; for example, with counts {4: 3, 7: 5}, the order [7, 4] passes and [9,
        // 4] fails.
        boolean seen = false;
        for (int i = 0; i < ranking.length(); i++) {
            int g = ranking.getJSONObject(i).getInt("goodsid");
            if (g == gid) seen = true;
            else if (!seen) assertTrue(counts.getOrDefault(g, 0) >= counts.get(gid));
        }
        assertTrue(seen);
    }

    @Test
    public void aRowOpensTheBookPageWithHeaderChaptersAndTags() throws Exception {
        int uid = newUser();
        logIn(uid);
        // Book 3, opened from its ranking row by a logged-in user.
        BookinfoActivity a = page("迷雾山庄").get();
        String t = texts(a);
        for (String s : new String[]{"迷雾山庄", "陈子墨", "9.9元", "购买", "（共5集）", "第一章 来客", "第五章 真相", "目录", "详情",
                "暴雨之夜，山庄里的七位客人一个接一个消失。", "悬疑"})
            assertTrue(s + " in " + t, t.contains(s));
        assertEquals(View.VISIBLE, a.findViewById(R.id.book_buy_btn).getVisibility());
        // The header's stars come from the server's grade text, converted the same way as in
        // stars.
        assertEquals(stars(server.state.gradeText(book(3))), ((RatingBar) a.findViewById(R.id.book_score)).getRating(), 0.01);
        // The cover counts as loaded once it has been decoded into a bitmap.
        waitFor(() -> ((ImageView) a.findViewById(R.id.book_art)).getDrawable() instanceof BitmapDrawable);
        // the chapters were asked for with the user's uid
        assertTrue(server.state.playRecords.get(uid).containsKey(3));
    }

    @Test
    public void byIdTheBookComesFromCategoryInfoAndOnlyAPricedBookHasABuyButton() {
        // Book 8 in category 2: its details come from the category info, and the page lists both
        // of its categories.
        BookinfoByIDActivity a = byId(8, 2);
        waitFor(() -> texts(a).contains("（共4集）"));
        String t = texts(a);
        for (String s : new String[]{"丝路往事", "陈子墨", "6元", "第一", "中国历史", "世界历史"})
            assertTrue(s + " in " + t, t.contains(s));
        assertEquals(View.VISIBLE, a.findViewById(R.id.book_buy_btn).getVisibility());
        assertEquals(stars(server.state.gradeText(book(8))), ((RatingBar) a.findViewById(R.id.book_score)).getRating(), 0.01);
        String opens = ((TextView) a.findViewById(R.id.album_play_count)).getText().toString();
        // The listen count shows the same open count as album_play_count, after the prefix.
        assertEquals("icon " + opens, ((TextView) a.findViewById(R.id.playlist_listen_count)).getText().toString());

        // Book 1 is free, so its buy button and price are hidden.
        BookinfoByIDActivity free = byId(1, 1);
        waitFor(() -> texts(free).contains("江湖夜雨十年灯"));
        assertEquals(View.INVISIBLE, free.findViewById(R.id.book_buy_btn).getVisibility());
        assertEquals(View.INVISIBLE, free.findViewById(R.id.view_price).getVisibility());
    }

    @Test
    public void aBookTheServerNoLongerHasFailsToLoadAndRetryRecovers() throws Exception {
        logIn(newUser());
        // The row intent is taken first, while book 14 is still listed; its index is kept so that
        // putting it back restores the catalogue order.
        Intent row = rowIntent("相声小段合集");
        State.Book gone = book(14);
        int at = server.state.catalogue.books.indexOf(gone);
        // Catalogue changes are made under the server.state monitor.
        synchronized (server.state) { server.state.catalogue.books.remove(gone); }
        BookinfoByIDActivity byId;
        BookinfoActivity a;
        try {
            byId = byId(14, 4);
            toast("暂无数据");
            assertEquals(View.VISIBLE, byId.findViewById(R.id.state_container).getVisibility());

            ShadowToast.reset();
            a = Robolectric.buildActivity(BookinfoActivity.class, row).setup().get();
            toast("暂无数据");
            assertEquals(View.VISIBLE, chapters(a).findViewById(R.id.state_container).getVisibility());
            // With the book gone, collecting and rating both fail on the server side.
            click(a, R.id.book_collect_button);
            toast("收藏失败");
            click(a, R.id.view_score);
            ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            toast("评分失败");
        } finally {
            synchronized (server.state) { server.state.catalogue.books.add(at, gone); }
        }
        // Tapping the state view retries the load; with the book restored, both pages show its
        // three chapters.
        click(byId, R.id.state_container);
        waitFor(() -> texts(byId).contains("（共3集）"));
        chapters(a).findViewById(R.id.state_container).performClick();
        waitFor(() -> texts(a).contains("（共3集）"));
    }

    @Test
    public void collectBuyAndDownloadNeedALogin() {
        BookinfoActivity a = page("剑影流年").get();
        // The dialog record is reset before each button so the latest dialog is the one that
        // button opened.
        for (int id : new int[]{R.id.book_collect_button, R.id.book_buy_btn, R.id.download_book_button}) {
            ShadowAlertDialog.reset();
            click(a, id);
            assertEquals("您还没有登录，是否现在登录？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
        yes(ShadowAlertDialog.getLatestAlertDialog());
        Intent login = shadowOf(a).getNextStartedActivity();
        assertEquals(MineActivity.class.getName(), login.getComponent().getClassName());
        // The login screen is opened with toLogin set to 0.
        assertEquals(0, login.getIntExtra("toLogin", -1));

        BookinfoByIDActivity b = byId(8, 2);
        waitFor(() -> texts(b).contains("丝路往事"));
        click(b, R.id.book_collect_button);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您还没有登录，是否现在登录？", shadowOf(d).getMessage().toString());
        yes(d);
        assertEquals(MineActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void collectTogglesAndTheLabelFollowsTheServer() throws Exception {
        int uid = newUser();
        logIn(uid);
        // The book is collected through the API before the page opens, so the label must come from
        // the server.
        post("Userinfo/addcollect", "uid=" + uid + "&gid=2&cid=1");
        BookinfoActivity a = page("城南旧梦").get();
        TextView label = a.findViewById(R.id.book_collect_txt);
        waitFor(() -> "已收藏".equals(label.getText().toString()));

        // Each tap flips the collection on the server, and the label follows the reply.
        click(a, R.id.book_collect_button);
        toast("已取消收藏");
        assertEquals("收藏", label.getText().toString());
        assertFalse(server.state.collections.get(uid).contains(2));

        click(a, R.id.book_collect_button);
        toast("收藏成功");
        assertEquals("已收藏", label.getText().toString());
        assertTrue(server.state.collections.get(uid).contains(2));

        // The page opened by id reads the same collection state.
        BookinfoByIDActivity b = byId(2, 1);
        waitFor(() -> "已收藏".equals(((TextView) b.findViewById(R.id.book_collect_txt)).getText().toString()));
    }

    @Test
    public void rateSendsTheStarsAsAGradeAndTheBookGradeFollows() {
        BookinfoActivity a = page("岳飞传").get();
        click(a, R.id.view_score);
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((RatingBar) d.findViewById(R.id.book_do_score)).setRating(3.5f);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toast("评分成功");
        List<Integer> given = server.state.grades.get(13);
        assertEquals(7, (int) given.get(given.size() - 1));
        // The expected grade is the mean of every grade given to book 13, with one decimal in the
        // ROOT locale so the decimal mark is a dot.
        String grade = String.format(java.util.Locale.ROOT, "%.1f", given.stream().mapToInt(Integer::intValue).average().getAsDouble());

        // The reopened page shows that mean as stars.
        BookinfoActivity again = page("岳飞传").get();
        assertEquals(stars(grade), ((RatingBar) again.findViewById(R.id.book_score)).getRating(), 0.01);
    }

    @Test
    public void shareReportsTheShareAndOpensTheShareSheetWithTheBookLink() throws Exception {
        int before = server.state.shareCounts.getOrDefault(4, 0);
        BookinfoActivity a = page("长街灯火").get();
        click(a, R.id.share_book_button);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text holds the share URL with category 1 and book 4.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(Urls.SHARE_URL + "1/gid/4"));
        // The share is reported in the background, so the test waits for the server count to grow
        // by one.
        waitFor(() -> server.state.shareCounts.getOrDefault(4, 0) == before + 1);
        assertRanked(list("Info/show_share_list", "language=cn"), server.state.shareCounts, 4);
    }

    @Test
    public void openingAPageCountsAnOpenAndRecordsItForALoggedInUser() throws Exception {
        int before = server.state.openCounts.getOrDefault(11, 0);
        int uid = newUser();
        // Opening the page counts an open even without a login, but adds nothing to this user's
        // open log.
        page("伊索寓言精选");
        assertEquals(before + 1, (int) server.state.openCounts.get(11));
        assertEquals(0, list("Index/user_goods_open_log", "language=cn&uid=" + uid).length());

        logIn(uid);
        BookinfoActivity a = page("伊索寓言精选").get();
        // After logIn the same page counts a second open and puts book 11 first in the user's log.
        assertEquals(before + 2, (int) server.state.openCounts.get(11));
        assertEquals(11, list("Index/user_goods_open_log", "language=cn&uid=" + uid).getJSONObject(0).getInt("goodsid"));
        assertRanked(list("Info/show_open_list", "language=cn"), server.state.openCounts, 11);
        // the row carried the count of opens so far
        assertEquals("" + (before + 1), ((TextView) a.findViewById(R.id.album_play_count)).getText().toString());
    }

    /**
     * Clicks buy, checks that the buy screen was started, and builds it from that intent.
     */
    private static BookBuyActivity buyScreen(BookinfoActivity page) {
        click(page, R.id.book_buy_btn);
        Intent buy = shadowOf(page).getNextStartedActivity();
        assertEquals(BookBuyActivity.class.getName(), buy.getComponent().getClassName());
        return Robolectric.buildActivity(BookBuyActivity.class, buy).setup().get();
    }

    @Test
    public void buyingOrdersThroughAlipayAndWechatButNothingIsPaid() throws Exception {
        int uid = newUser();
        logIn(uid);
        BookBuyActivity buy = buyScreen(page("剑影流年").get());
        assertTrue(texts(buy).contains("19.9元"));
        click(buy, R.id.btn_buy_book_buy);
        // Alipay is checked by default; the order is placed, but the payment fails here.
        toast("支付失败");
        State.Order ali = server.state.orders.stream().filter(o -> o.uid == uid).findFirst().get();
        assertEquals("alipay", ali.pay_name);
        // The order carries buy type 3 and book id 5.
        assertEquals("3", ali.buy_type);
        assertEquals("5", ali.buy_type_id);

        ((CheckBox) buy.findViewById(R.id.checkbox_wechat)).setChecked(true);
        assertFalse(((CheckBox) buy.findViewById(R.id.checkbox_alipay)).isChecked());
        click(buy, R.id.btn_buy_book_buy);
        waitFor(() -> server.state.orders.stream().anyMatch(o -> o.uid == uid && "wechat".equals(o.pay_name)));
        // the PayReq reached the WeChat SDK, which finds no WeChat app here
        waitFor(() -> ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream().anyMatch(l -> l.msg.contains("sendReq")));
        // No payment is confirmed, so the book is not bought and the buy screen stays open.
        assertFalse(server.state.bookBought(uid, 5));
        assertFalse(buy.isFinishing());
    }

    @Test
    public void aConfirmedPaymentShowsTheBookAsBoughtAndOpensItsDownload() throws Exception {
        int uid = newUser();
        logIn(uid);
        ActivityController<BookinfoActivity> c = page("迷雾山庄");
        BookinfoActivity page = c.get();
        click(page, R.id.download_book_button);
        // Before buying, the download button asks whether to open VIP.
        assertEquals("该内容需要购买或开通VIP后才能收听，是否开通VIP？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        click(buyScreen(page), R.id.btn_buy_book_buy);
        toast("支付失败");
        State.Order order = server.state.orders.stream().filter(o -> o.uid == uid).findFirst().get();
        // Adding the order code to confirmedPayments is what makes the server report this book as
        // bought.
        server.state.confirmedPayments.add(order.order_code);   // the payment, confirmed by the test alone

        // Pausing and resuming makes the page check the purchase again.
        c.pause().resume();
        Button btn = page.findViewById(R.id.book_buy_btn);
        waitFor(() -> "已购买".equals(btn.getText().toString()));
        // Once bought, the button shows its bought label and stops taking clicks.
        assertFalse(btn.isClickable());
        assertTrue(MainApplication.getInstance().bookPaidID.contains("3"));
        click(page, R.id.download_book_button);
        waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent down = shadowOf(page).getNextStartedActivity();
        assertEquals(DownAllActivity.class.getName(), down.getComponent().getClassName());
        // The download screen gets all 5 of book 3's chapter ids.
        assertEquals(5, down.getParcelableArrayListExtra("ids").size());

        // The page opened by id also shows the book as bought.
        BookinfoByIDActivity b = byId(3, 1);
        waitFor(() -> texts(b).contains("已购买"));
    }

    /**
     * Lays out first because the holder exists only once its row has been laid out.
     */
    private static View row(RecyclerView rv, int position) {
        layout(rv);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void chapterRowsPlayAndTheListHeaderDownloads() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));   // the host's part
        Host.service(MediaService.class);
        BookinfoActivity a = page("江湖夜雨十年灯").get();
        RecyclerView rv = chapters(a).findViewById(R.id.rv_booklist);
        // Row 0 is the list header, so row 3 is chapter index 2; 100 ms on the main clock lets the
        // player start it.
        row(rv, 3).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(book(1).chapters.get(2).id, MusicPlayer.getCurrentAudioId());
        // The header's play-all control starts chapter index 0.
        row(rv, 0).findViewById(R.id.play_all_layout).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(book(1).chapters.get(0).id, MusicPlayer.getCurrentAudioId());

        // The header's select control downloads the book; without a login it shows the login
        // prompt instead.
        View download = row(rv, 0).findViewById(R.id.select);
        download.performClick();
        assertEquals("您还没有登录，是否现在登录？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        logIn(newUser());
        // After login the same control opens the download screen with book 1's 4 chapter ids.
        download.performClick();
        Intent down = shadowOf(a).getNextStartedActivity();
        assertNotNull(down);
        assertEquals(DownAllActivity.class.getName(), down.getComponent().getClassName());
        assertEquals(4, down.getParcelableArrayListExtra("ids").size());
    }

    @Test
    public void downloadTappedTwiceOnTheByIdPageHandsOnEachChapterOnce() throws Exception {
        logIn(newUser());
        BookinfoByIDActivity b = byId(1, 1);
        waitFor(() -> texts(b).contains("江湖夜雨十年灯"));
        // Each of the two taps hands on 4 ids, not 8, so the second tap does not add the chapters
        // again.
        for (int tap = 0; tap < 2; tap++) {
            click(b, R.id.download_book_button);
            waitFor(() -> shadowOf(b).peekNextStartedActivity() != null);
            assertEquals(4, shadowOf(b).getNextStartedActivity().getParcelableArrayListExtra("ids").size());
        }
    }
}
