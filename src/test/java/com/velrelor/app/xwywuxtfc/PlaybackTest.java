/*
 * Drives the playback paths of the app through Robolectric: book and bodan screens start chapters,
 * MediaService and MusicPlayer play them, and the home mini player, player screen, recent-play
 * list and saved queue follow along. ShadowMediaPlayer gives every audio a fixed length, so each
 * test advances the main looper with elapse to let chapters run, end or pass the trial limit. The
 * helpers build and lay out screens in lifecycle order, tap rows, and read state back through
 * MusicPlayer, MusicPlaybackState, PlayHistory and the ring view's private fields.
 */
package com.velrelor.app.xwywuxtfc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.velrelor.app.xwywuxtfc.activity.BoDaninfoActivity;
import com.velrelor.app.xwywuxtfc.activity.BookinfoActivity;
import com.velrelor.app.xwywuxtfc.activity.BookinfoByIDActivity;
import com.velrelor.app.xwywuxtfc.activity.BooklistByBodanActivity;
import com.velrelor.app.xwywuxtfc.activity.MainActivity;
import com.velrelor.app.xwywuxtfc.activity.PlayingActivity;
import com.velrelor.app.xwywuxtfc.activity.RecentPlayActivity;
import com.velrelor.app.xwywuxtfc.fragment.BoDanInfoListFragment;
import com.velrelor.app.xwywuxtfc.fragment.BookInfoListFragment;
import com.velrelor.app.xwywuxtfc.info.MusicInfo;
import com.velrelor.app.xwywuxtfc.provider.MusicPlaybackState;
import com.velrelor.app.xwywuxtfc.provider.PlayHistory;
import com.velrelor.app.xwywuxtfc.service.MediaService;
import com.velrelor.app.xwywuxtfc.service.MusicPlayer;
import com.velrelor.app.xwywuxtfc.widget.CircleBarView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.State;

public class PlaybackTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The host's part: the player learns each audio's length (5 s) when it is handed the audio. */
    @Before
    public void hostPlayer() {
        // Every audio gets a length of 5000 ms, so the tests below use elapse(5100) to push a
        // chapter past its end; the priced-chapter test replaces this with a longer length.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Host.service is handed MediaService before each test, ahead of any screen that plays.
        Host.service(MediaService.class);
    }

    /**
     * Advances the main looper's clock by ms and runs whatever is posted within that time, which
     * is what lets playback progress, chapter ends and delayed UI updates happen.
     */
    private static void elapse(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Like waitFor, with the clock moving too (for the screens' delayed posts). */
    private static void waitTicking(BooleanSupplier c) {
        // Each check first moves the clock 20 ms, so conditions that depend on posted, delayed
        // work can become true between polls.
        waitFor(() -> { elapse(20); return c.getAsBoolean(); });
    }

    /**
     * A RecyclerView creates its child rows only once it is measured and laid out, so getChildAt
     * would return null without this step; 1080 by 4000 pixels is tall enough for every list the
     * tests read.
     */
    private static RecyclerView laidOut(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv;
    }

    private static RecyclerView rows(View root, int id, int count) {
        // Waits until the list exists and its adapter reports exactly count items, so rows loaded
        // asynchronously are in place before any is tapped.
        waitFor(() -> root.findViewById(id) != null && ((RecyclerView) root.findViewById(id)).getAdapter().getItemCount() == count);
        return laidOut(root.findViewById(id));
    }

    /** The list of a fragment of the activity, once it shows count rows. */
    private static RecyclerView rows(FragmentActivity a, Class<? extends Fragment> cls, int id, int count) {
        // Fragments attach and inflate after the activity's setup, so this waits until a fragment
        // of cls has a view before searching for its list.
        waitFor(() -> a.getSupportFragmentManager().getFragments().stream().anyMatch(f -> cls.isInstance(f) && f.getView() != null));
        // Takes the first fragment of that class; the tests rely on each screen holding one.
        Fragment f = a.getSupportFragmentManager().getFragments().stream().filter(cls::isInstance).findFirst().get();
        return rows(f.getView(), id, count);
    }

    private static Intent book(String id, String name, int cate) {
        // The extras the book screen reads; price and cash are 0 here, so the book is free unless
        // a caller overrides those extras.
        return new Intent().putExtra("bookid", id).putExtra("bookname", name)
                .putExtra("bookimg", "covers/cover_red.png").putExtra("bookgrade", "8")
                .putExtra("bookspetcher", "x").putExtra("bookdescription", "d")
                .putExtra("bookcategoryid", cate).putExtra("bookopencount", "0")
                .putExtra("bookprice", 0).putExtra("bookcash", 0).putExtra("bookcncash", "0");
    }

    /** Opens the book page, taps the chapter row (0: the play-all header) and lets it start. */
    private ActivityController<BookinfoActivity> playFromBook(Intent book, int chapters, int row) {
        // The list holds chapters + 1 rows because row 0 is the play-all header; for example 4
        // chapters give 5 rows, and row 3 is the third chapter.
        ActivityController<BookinfoActivity> c = Robolectric.buildActivity(BookinfoActivity.class, book).setup();
        RecyclerView rv = rows(c.get(), BookInfoListFragment.class, R.id.rv_booklist, chapters + 1);
        (row == 0 ? rv.getChildAt(0).findViewById(R.id.play_all_layout) : rv.getChildAt(row)).performClick();
        // Gives the click's posted work 100 ms to reach the service and start playback.
        elapse(100);
        return c;
    }

    /** The home screen after the user agreed to the privacy dialog. */
    private ActivityController<MainActivity> home() {
        // Starts MainActivity the way the launcher would, with the package's launch intent.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        // The privacy dialog appears after setup, so the test waits for it before agreeing with
        // its positive button.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog privacy = (AlertDialog) ShadowDialog.getLatestDialog();
        privacy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !privacy.isShowing());
        return c;
    }

    /** From the home screen to a book page, a chapter played, and back home. */
    private MainActivity homeAfterPlaying(int row) {
        ActivityController<MainActivity> main = home();
        // MainActivity is paused and stopped first, as if the user left it for the book page, so
        // the later restart runs the real return path.
        main.pause().stop();
        // The book page is torn down completely while playback continues in the service.
        playFromBook(book("1", "江湖夜雨十年灯", 1), 4, row).pause().stop().destroy();
        // Returning to home in this order lets the mini player pick up the chapter already
        // playing.
        main.restart().start().resume();
        return main.get();
    }

    /**
     * Static so each call of logIn registers a new phone number within the test run.
     */
    private static int phones = 0;

    private static int logIn() throws Exception {
        // Phone numbers are "1377700" plus a four-digit counter, so the first call registers
        // 13777000001 and the next 13777000002.
        int uid = registerUser("1377700" + String.format("%04d", ++phones), "secret1");
        logIn(uid);
        return uid;
    }

    private List<Long> savedQueue() {
        List<Long> ids = new ArrayList<>();
        // Reads the queue as MusicPlaybackState stored it, which checks what was persisted rather
        // than what the player holds in memory.
        for (MusicInfo m : MusicPlaybackState.getInstance(app).getQueue()) ids.add(m.id);
        return ids;
    }

    /**
     * Reads a private field of the ring view by reflection, since the ring's maximum and progress
     * are checked through its fields mMaxNum and mProgressNum.
     */
    private static float ring(CircleBarView v, String field) throws Exception {
        java.lang.reflect.Field f = CircleBarView.class.getDeclaredField(field);
        f.setAccessible(true);
        return ((Number) f.get(v)).floatValue();
    }

    @Test
    public void chapterRowPlaysFromItAndMarksItsRowToTheEndOfTheQueue() {
        // Row 3 of a four-chapter book is the third chapter, which plays audio 103.
        BookinfoActivity a = playFromBook(book("1", "江湖夜雨十年灯", 1), 4, 3).get();
        assertEquals(103, MusicPlayer.getCurrentAudioId());
        assertTrue(MusicPlayer.isPlaying());
        assertEquals(Arrays.asList(101L, 102L, 103L, 104L), savedQueue());
        // The whole book is queued and the position is zero-based, so chapter 103 sits at index 2.
        assertEquals(2, MusicPlaybackState.getInstance(app).getQueuePosition());
        // The list is laid out again so its rows reflect the current playing mark.
        RecyclerView rv = laidOut(a.findViewById(R.id.rv_booklist));
        assertEquals(View.VISIBLE, rv.getChildAt(3).findViewById(R.id.play_state).getVisibility());
        assertEquals(View.GONE, rv.getChildAt(2).findViewById(R.id.play_state).getVisibility());

        // Past the 5000 ms length, the service moves on to the next queued chapter, 104.
        elapse(5100);   // the chapter ends: the next one plays and the mark moves with it
        assertEquals(104, MusicPlayer.getCurrentAudioId());
        assertTrue(MusicPlayer.isPlaying());
        rv = laidOut(a.findViewById(R.id.rv_booklist));
        assertEquals(View.VISIBLE, rv.getChildAt(4).findViewById(R.id.play_state).getVisibility());
        assertEquals(View.GONE, rv.getChildAt(3).findViewById(R.id.play_state).getVisibility());
        // 104 is the last entry in the queue, so its end stops playback without wrapping around to
        // the first chapter.
        elapse(5100);   // the last chapter ends: playback stops there
        assertEquals(104, MusicPlayer.getCurrentAudioId());
        assertFalse(MusicPlayer.isPlaying());

        // The play-all header restarts the book from its first chapter, 101.
        laidOut(rv).getChildAt(0).findViewById(R.id.play_all_layout).performClick();
        elapse(100);
        assertEquals(101, MusicPlayer.getCurrentAudioId());
        assertTrue(MusicPlayer.isPlaying());
    }

    @Test
    public void publicBodanPlaysBehindLoginAndItsPricedBooksBehindVip() throws Exception {
        Intent it = new Intent().putExtra("BoDanid", "1").putExtra("BoDanname", "睡前故事合集").putExtra("BoDanimg", "cms/bodan.png");
        BoDaninfoActivity a = Robolectric.buildActivity(BoDaninfoActivity.class, it).setup().get();
        RecyclerView rv = rows(a, BoDanInfoListFragment.class, R.id.rv_booklist, 3);
        rv.getChildAt(1).performClick();
        elapse(100);
        // Without a login, tapping a bodan shows the need-login dialog and plays nothing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(a.getString(R.string.needlogin_hint), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        logIn();
        // A new screen is built after login, so it starts with the logged-in state.
        a = Robolectric.buildActivity(BoDaninfoActivity.class, it).setup().get();
        rows(a, BoDanInfoListFragment.class, R.id.rv_booklist, 3).getChildAt(2).performClick();
        waitTicking(() -> MusicPlayer.isPlaying());     // all its books are free: no VIP needed
        // The queue holds all three books' chapters in the bodan's order, and playback begins at
        // its first entry, 901, even though row 2 was tapped.
        assertEquals(Arrays.asList(901L, 902L, 903L, 1001L, 1002L, 1003L, 1101L, 1102L, 1103L, 1104L), savedQueue());
        assertEquals(901, MusicPlayer.getCurrentAudioId());
        assertEquals("小狐狸的冬天", MusicPlayer.getAlbumName());

        it.putExtra("BoDanid", "2").putExtra("BoDanname", "刀光剑影武侠单");     // holds 剑影流年, priced
        a = Robolectric.buildActivity(BoDaninfoActivity.class, it).setup().get();
        rows(a, BoDanInfoListFragment.class, R.id.rv_booklist, 3).getChildAt(1).performClick();
        elapse(100);
        // A bodan holding a priced book is refused with a toast for a user without VIP, and the
        // chapter already playing stays current.
        assertEquals(a.getString(R.string.bodan_need_buy_vip), ShadowToast.getTextOfLatestToast());
        assertEquals(901, MusicPlayer.getCurrentAudioId());
        // Setting isPaid directly marks the user as a VIP.
        MainApplication.getInstance().isPaid = true;    // a VIP, as the login stores it
        a = Robolectric.buildActivity(BoDaninfoActivity.class, it).setup().get();
        rows(a, BoDanInfoListFragment.class, R.id.rv_booklist, 3).getChildAt(1).performClick();
        waitTicking(() -> MusicPlayer.getCurrentAudioId() == 101 && MusicPlayer.isPlaying());
        // After the VIP check passes, the whole bodan is queued, 13 chapters in all.
        assertEquals(13, MusicPlayer.getQueueSize());
    }

    @Test
    public void myBodanPlaysOnceEachPricedBookIsBought() throws Exception {
        int uid = logIn();
        State.UserBodan b = new State.UserBodan();
        // The user's own bodan is placed straight into the server state, with the next free id.
        b.id = server.state.nextBodanId.getAndIncrement();
        b.uid = uid;
        b.name = "mine";
        b.books.addAll(Arrays.asList(3, 8, 1));         // two priced, one free
        server.state.bodans.put(b.id, b);
        BooklistByBodanActivity a = Robolectric.buildActivity(BooklistByBodanActivity.class,
                new Intent().putExtra("bodanid", "" + b.id).putExtra("bodanname", "mine")).setup().get();
        View row = rows(a.getWindow().getDecorView(), R.id.rv_speaker_booklist, 3).getChildAt(0);
        // Only book 3 is bought while book 8 is still priced, so the tap must be refused and
        // nothing is queued.
        MainApplication.getInstance().bookPaidID.add("3");     // one bought: refused
        row.performClick();
        elapse(100);
        assertEquals(a.getString(R.string.bodan_need_buy_vip), ShadowToast.getTextOfLatestToast());
        assertEquals(0, MusicPlayer.getQueueSize());

        MainApplication.getInstance().bookPaidID.add("8");     // both bought
        row.performClick();
        waitTicking(() -> MusicPlayer.isPlaying());
        // Once both priced books are bought, the queue follows the bodan's book order 3, 8, 1 and
        // starts at 301.
        assertEquals(Arrays.asList(301L, 302L, 303L, 304L, 305L, 801L, 802L, 803L, 804L, 101L, 102L, 103L, 104L), savedQueue());
        assertEquals(301, MusicPlayer.getCurrentAudioId());
    }

    @Test
    public void pricedChapterPlaysOnlyItsTrialUnlessBoughtOrVip() {
        // A 120000 ms length keeps the chapters running long enough that only the trial limit, not
        // the audio's end, can stop them.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        // Book 1 is free, so it keeps playing past TRIAL_MILLIS.
        playFromBook(book("1", "江湖夜雨十年灯", 1), 4, 1);     // free: plays past the trial's end
        elapse(MediaService.TRIAL_MILLIS + 1000);
        assertTrue(MusicPlayer.isPlaying());

        // Book 3 is made priced through its price, cash and display-price extras.
        Intent priced = book("3", "迷雾山庄", 1).putExtra("bookprice", 990).putExtra("bookcash", 990).putExtra("bookcncash", "9.9");
        BookinfoActivity a = playFromBook(priced, 5, 2).get();
        // One second before the trial limit the priced chapter is still playing; 1100 ms later it
        // has stopped on the same chapter, 302, with the trial-end dialog shown.
        elapse(MediaService.TRIAL_MILLIS - 1000);
        assertTrue(MusicPlayer.isPlaying());
        elapse(1100);
        assertFalse(MusicPlayer.isPlaying());
        assertEquals(302, MusicPlayer.getCurrentAudioId());
        assertEquals(a.getString(R.string.shiting_hint), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        // Adding the book id to bookPaidID marks it as bought, which lifts the trial limit.
        MainApplication.getInstance().bookPaidID.add("3");     // bought
        playFromBook(priced, 5, 2);
        elapse(MediaService.TRIAL_MILLIS + 1000);
        assertTrue(MusicPlayer.isPlaying());
        // The purchase is cleared so that VIP status alone is what lets chapter 303 play through.
        MainApplication.getInstance().bookPaidID.clear();
        MainApplication.getInstance().isPaid = true;            // a VIP
        playFromBook(priced, 5, 3);
        elapse(MediaService.TRIAL_MILLIS + 1000);
        assertTrue(MusicPlayer.isPlaying());
        assertEquals(303, MusicPlayer.getCurrentAudioId());
    }

    @Test
    public void miniPlayerFollowsPlaybackAndOpensThePlayer() throws Exception {
        MainActivity empty = home().get();
        empty.findViewById(R.id.menu_player).performClick();
        // With nothing queued, tapping the mini player starts no activity.
        assertNull(shadowOf(empty).getNextStartedActivity());   // nothing queued: nothing opens

        MainActivity main = homeAfterPlaying(1);
        ImageView album = main.findViewById(R.id.iv_album);
        // While a chapter plays, the mini player's album image shows the pause icon.
        assertEquals(R.drawable.menu_player_pause, shadowOf(album.getDrawable()).getCreatedFromResId());
        CircleBarView ring = main.findViewById(R.id.progress_view);
        // The ring's maximum is the audio length, 5000 ms.
        assertEquals(5000, ring(ring, "mMaxNum"), 0);
        elapse(2000);
        // After 2000 ms the ring's progress is within 1000 ms of the player's position and at
        // least 1000, so it is refreshed while playback runs.
        assertEquals(MusicPlayer.position(), ring(ring, "mProgressNum"), 1000);
        assertTrue(ring(ring, "mProgressNum") >= 1000);

        main.findViewById(R.id.menu_player).performClick();
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayingActivity.class.getName(), player.getComponent().getClassName());

        Robolectric.buildActivity(PlayingActivity.class, player).setup().get()
                .findViewById(R.id.playing_play_pause).performClick();     // paused there: the icon goes back
        elapse(10);
        // Once playback is paused, the mini player's icon switches back to the surround drawable.
        assertEquals(R.drawable.menu_player_surround, shadowOf(album.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void playerScreenShowsTheChapterItsProgressAndPausesAndResumes() {
        MainActivity main = homeAfterPlaying(2);
        main.findViewById(R.id.menu_player).performClick();
        PlayingActivity p = Robolectric.buildActivity(PlayingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        elapse(10);
        // Row 2 is the second chapter, audio 102, and the player screen shows its chapter title
        // and book name.
        assertEquals("第二章 渡口", ((TextView) p.findViewById(R.id.playing_track_name)).getText().toString());
        assertEquals("江湖夜雨十年灯", ((TextView) p.findViewById(R.id.playing_album_name)).getText().toString());
        elapse(2000);
        SeekBar bar = p.findViewById(R.id.playing_seekbar);
        assertEquals(5000, bar.getMax());
        assertEquals(MusicPlayer.position(), bar.getProgress(), 1000);
        // The 5000 ms length is shown as "00:05".
        assertEquals("00:05", ((TextView) p.findViewById(R.id.playing_duration)).getText().toString());

        p.findViewById(R.id.playing_play_pause).performClick();
        elapse(10);
        assertFalse(MusicPlayer.isPlaying());
        // While paused, the position must not move; after two seconds both the player and the seek
        // bar still read this value.
        long at = MusicPlayer.position();
        elapse(2000);
        assertEquals(at, MusicPlayer.position());
        assertEquals(at, bar.getProgress());
        p.findViewById(R.id.playing_play_pause).performClick();
        elapse(1000);
        assertTrue(MusicPlayer.isPlaying());
        assertEquals(102, MusicPlayer.getCurrentAudioId());
        // Resuming continues the same chapter from where it stopped rather than starting it again.
        assertTrue(MusicPlayer.position() > at);
    }

    @Test
    public void backTwiceQuicklyOnHomeStopsPlaybackThroughTheStopAction() throws Exception {
        MainActivity main = homeAfterPlaying(1);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(main.getString(R.string.exit_str), ShadowToast.getTextOfLatestToast());
        // The double-press window is measured by the wall clock, which elapse does not move, so
        // the test really sleeps past the one-second gap.
        Thread.sleep(1100);     // the app times the presses by the wall clock
        // This press falls outside the window, so it counts as a fresh first press and only the
        // toast shows again.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);       // too slow: only the toast again
        waitFor(() -> true);
        assertTrue(MusicPlayer.isPlaying());
        assertFalse(main.isFinishing());

        // A second press within the window sends STOP_ACTION to MediaService and finishes
        // MainActivity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        Intent stop = shadowOf(app).peekNextStartedService();
        assertEquals(MediaService.STOP_ACTION, stop.getAction());
        waitFor(() -> !MusicPlayer.isPlaying());
        assertTrue(main.isFinishing());
        // Stopping keeps the four-chapter queue in place.
        assertEquals(4, MusicPlayer.getQueueSize());        // the queue is kept
    }

    @Test
    public void savedQueueComesBackInANewServiceAtItsChapter() {
        playFromBook(book("1", "江湖夜雨十年灯", 1), 4, 2);
        // A second service instance, created after the first played, must restore the stored queue
        // on its own.
        MediaService again = Robolectric.buildService(MediaService.class).create().get();
        assertEquals(4, again.getQueueSize());
        assertEquals(102, again.getAudioId());
        assertEquals("第二章 渡口", again.getCurrentInfo().musicName);
        // The restored service sits on chapter 102 without playing until play is called.
        assertFalse(again.isPlaying());
        again.play();
        elapse(10);
        assertTrue(again.isPlaying());
    }

    @Test
    public void recentlyPlayedListsTheBooksOpensOneAndDeletesAnEntry() {
        playFromBook(book("1", "江湖夜雨十年灯", 1), 4, 1);
        playFromBook(book("6", "大汉风云", 2), 3, 0);
        // Playing book 1 again moves it back to the top of the history instead of adding a second
        // entry.
        playFromBook(book("1", "江湖夜雨十年灯", 1), 4, 1);     // played again: back on top
        // Moving on to chapter 102 of the same book adds no new entry.
        elapse(5100);     // on to 102: still one entry for the book
        PlayHistory h = PlayHistory.getInstance(app);
        assertEquals(Arrays.asList("江湖夜雨十年灯", "大汉风云"), h.getRecentPlay());
        assertEquals(Arrays.asList("1", "6"), h.getRecentPlayID());
        // Category ids are kept in the same order as the book ids, so entry "6" maps to category
        // "2".
        assertEquals(Arrays.asList("1", "2"), h.getRecentPlayCateID());

        RecentPlayActivity r = Robolectric.buildActivity(RecentPlayActivity.class).setup().get();
        RecyclerView rv = rows(r.getWindow().getDecorView(), R.id.recyclerview, 2);
        assertEquals("大汉风云", ((TextView) rv.getChildAt(1).findViewById(R.id.title)).getText().toString());
        rv.getChildAt(1).performClick();
        Intent open = shadowOf(r).getNextStartedActivity();
        // Tapping a history row opens the book by its id, passing the stored category.
        assertEquals(BookinfoByIDActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("6", open.getStringExtra("bookid"));
        assertEquals(2, open.getIntExtra("bookcategoryid", 0));

        // The row's menu button deletes that entry, and the list is read again once it shows one
        // row.
        rv.getChildAt(0).findViewById(R.id.menu).performClick();
        rv = rows(r.getWindow().getDecorView(), R.id.recyclerview, 1);
        assertEquals("大汉风云", ((TextView) rv.getChildAt(0).findViewById(R.id.title)).getText().toString());
        rv.getChildAt(0).performClick();
        open = shadowOf(r).getNextStartedActivity();
        assertEquals("6", open.getStringExtra("bookid"));
        assertEquals(2, open.getIntExtra("bookcategoryid", 0));
        // The deletion removes the entry from the stored history as well as from the list.
        assertEquals(Arrays.asList("6"), h.getRecentPlayID());
        assertEquals(Arrays.asList("2"), h.getRecentPlayCateID());
    }

    @Test
    public void homeLeftWhilePlayingStopsUpdatingTheMiniPlayer() throws Exception {
        ActivityController<MainActivity> main = home();
        main.pause().stop();
        // The book page is only stopped, not destroyed, so the player keeps running.
        playFromBook(book("1", "江湖夜雨十年灯", 1), 4, 1).pause().stop();     // still bound to the player
        main.restart().start().resume();
        CircleBarView ring = main.get().findViewById(R.id.progress_view);
        elapse(1000);
        // Once home is destroyed the ring's progress must freeze while audio still plays, which
        // shows its updates stop with the screen.
        main.pause().stop().destroy();
        float at = ring(ring, "mProgressNum");
        elapse(2000);
        assertTrue(MusicPlayer.isPlaying());
        assertEquals(at, ring(ring, "mProgressNum"), 0);
    }
}
