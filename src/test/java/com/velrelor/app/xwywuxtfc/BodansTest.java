/*
 * Drives the app's bodan screens under Robolectric against the API server of Host: the all and
 * recommended grids, one bodan's details, the user's own bodans with rename and delete, a bodan's
 * book list, and the add-to-bodan dialog reached from a chapter row. Tests seed users and bodans
 * straight into server.state, act through clicks, and then check both the views and that same
 * state. Lists are read only after rows has waited for the expected adapter count and laid the
 * RecyclerView out, because only laid-out rows exist as children. Dialogs are told apart by
 * comparing ShadowDialog's latest dialog before and after each action.
 */
package com.velrelor.app.xwywuxtfc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.velrelor.app.xwywuxtfc.activity.BoDaninfoActivity;
import com.velrelor.app.xwywuxtfc.activity.BodanActivity;
import com.velrelor.app.xwywuxtfc.activity.BodanRecommendActivity;
import com.velrelor.app.xwywuxtfc.activity.BookinfoActivity;
import com.velrelor.app.xwywuxtfc.activity.BooklistByBodanActivity;
import com.velrelor.app.xwywuxtfc.activity.MainActivity;
import com.velrelor.app.xwywuxtfc.activity.MybodanActivity;
import com.velrelor.app.xwywuxtfc.activity.NetSearchWordsActivity;
import com.velrelor.app.xwywuxtfc.dialog.AddNetPlaylistDialog;
import com.velrelor.app.xwywuxtfc.fragment.BookInfoListFragment;
import com.velrelor.app.xwywuxtfc.my.widget.MineActivity;
import com.velrelor.app.xwywuxtfc.service.MediaService;
import com.velrelor.app.xwywuxtfc.service.MusicPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.State;

public class BodansTest extends AppTestBase {
    /**
     * Counts the users this class registers so that each one gets its own phone number; it is
     * static, so numbers keep rising across the tests of a run, and the first user gets
     * 13700000001.
     */
    private static int phones = 0;

    @Before
    public void hostPlayer() {
        // Drops toasts left by earlier tests, so toastIs and getTextOfLatestToast see only this
        // test's toasts.
        ShadowToast.reset();
        // Every data source is reported as 5000 ms long with no preparation delay, so any chapter
        // URL the player is handed can be prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // MediaService is set up through Host before any test plays a book; the MusicPlayer queue
        // and playing checks below depend on it.
        Host.service(MediaService.class);
    }

    /**
     * Registers the next phone number through the server's own code and register calls, then
     * stores the id both in shared preferences and in MainApplication.mUserId, as the app's login
     * does.
     */
    private static int user() throws Exception {
        int uid = registerUser("1370000" + String.format("%04d", ++phones), "secret1");
        logIn(uid);
        return uid;
    }

    /**
     * Writes a bodan straight into server state without going through the app; its id comes from
     * nextBodanId, and its books keep argument order, so bodan(uid, "x", 1, 6) holds [1, 6].
     */
    private static State.UserBodan bodan(int uid, String name, Integer... books) {
        State.UserBodan b = new State.UserBodan();
        b.id = server.state.nextBodanId.getAndIncrement();
        b.uid = uid;
        b.name = name;
        b.books.addAll(Arrays.asList(books));
        server.state.bodans.put(b.id, b);
        return b;
    }

    private static String str(int id) { return RuntimeEnvironment.getApplication().getString(id); }

    /**
     * Passes as soon as the newest toast has that text, so an earlier toast with the same text
     * would satisfy it; tests reset ShadowToast where that matters.
     */
    private static void toastIs(int id) { waitFor(() -> str(id).equals(ShadowToast.getTextOfLatestToast())); }

    /**
     * Moves the paused main looper's clock forward and runs whatever falls due, which lets delayed
     * player and UI tasks run inside polling loops.
     */
    private static void elapse(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /**
     * Waits for the view, its adapter and an exact item count, then measures and lays the list out
     * at 1080 by 4000 pixels; without that pass the RecyclerView has no child rows to read or
     * click.
     */
    private static RecyclerView rows(View root, int id, int count) {
        // The view is looked up again on every poll because a fragment may replace its view while
        // the load is running.
        waitFor(() -> root.findViewById(id) != null && ((RecyclerView) root.findViewById(id)).getAdapter() != null
                && ((RecyclerView) root.findViewById(id)).getAdapter().getItemCount() == count);
        RecyclerView rv = root.findViewById(id);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv;
    }

    private static RecyclerView rows(Activity a, int id, int count) { return rows(a.getWindow().getDecorView(), id, count); }

    private static String text(View row, int id) { return ((TextView) row.findViewById(id)).getText().toString(); }

    /**
     * Reads one text per laid-out child, in child order; this matches adapter order only while
     * every row fits in the 4000 pixel height.
     */
    private static List<String> names(RecyclerView rv, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) out.add(text(rv.getChildAt(i), id));
        return out;
    }

    /**
     * Takes the next started intent, which consumes it, checks its target class and builds that
     * activity from the same intent, so its extras are the ones the app actually sent.
     */
    private static <T extends Activity> T open(Activity from, Class<T> cls) {
        Intent it = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), it.getComponent().getClassName());
        return Robolectric.buildActivity(cls, it).setup().get();
    }

    /**
     * Waits for a dialog other than the one given; passing null accepts any dialog at all.
     */
    private static Dialog nextDialog(Dialog before) {
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    /** The list shown in the newest popup window of the activity (a PopupMenu's items). */
    private static ListView popupList(Activity a) {
        // Views added to the activity's window manager include popup windows, and the last one
        // added is the newest popup.
        List<View> views = ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(a.getWindowManager())).getViews();
        return find(views.get(views.size() - 1), ListView.class);
    }

    /**
     * Depth-first search in pre-order that returns the first view of the class, or null when the
     * tree has none.
     */
    private static <V> V find(View v, Class<V> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                V f = find(((ViewGroup) v).getChildAt(i), cls);
                if (f != null) return f;
            }
        return null;
    }

    /** Clicks the view and returns the dialog it shows. */
    private static Dialog dialogOf(View v) {
        // The dialog showing before the click is recorded so that it cannot be mistaken for the
        // one the click opens.
        Dialog before = ShadowDialog.getLatestDialog();
        v.performClick();
        return nextDialog(before);
    }

    /** Picks an item of a list dialog and returns the dialog that item shows. */
    private static Dialog pick(AlertDialog list, int item) {
        // Clicks the list position, then waits for a dialog other than the list dialog itself.
        shadowOf(list.getListView()).performItemClick(item);
        return nextDialog(list);
    }

    /**
     * Builds the home screen and confirms the first dialog it shows with its positive button
     * before any test touches the menu.
     */
    private static MainActivity home() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((android.app.AlertDialog) nextDialog(null)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        return a;
    }

    @Test
    public void allBodansFromTheHomeMenuShowHeaderAndGridAndOpenOne() {
        MainActivity main = home();
        main.findViewById(R.id.lay_menu_bodan).performClick();
        BodanActivity a = open(main, BodanActivity.class);
        // The server seeds three bodans; the header shows the first and the grid lists all three
        // in id order.
        RecyclerView grid = rows(a, R.id.bodan_all_recyclerview, 3);
        assertEquals("睡前故事合集", text(a.getWindow().getDecorView(), R.id.bodan_head_name));
        assertEquals(Arrays.asList("睡前故事合集", "刀光剑影武侠单", "历史爱好者必听"), names(grid, R.id.bodan_name));
        // The third cell opens bodan 3, with its id, name and cover passed as string extras.
        grid.getChildAt(2).performClick();
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(BoDaninfoActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("3", it.getStringExtra("BoDanid"));
        assertEquals("历史爱好者必听", it.getStringExtra("BoDanname"));
        // The cover extra is the server's base URL joined with the file path of the bodan image.
        assertEquals(server.base() + "/files/cms/bodan.png", it.getStringExtra("BoDanimg"));
        // A tap on the header opens the first bodan, id 1.
        a.findViewById(R.id.bodan_head_img).performClick();
        assertEquals("1", shadowOf(a).getNextStartedActivity().getStringExtra("BoDanid"));
    }

    @Test
    public void bodanGridsShowEachBodanOnceWhenTheirViewIsMadeAgain() {
        // Both screens share the same grid fragment layout and are checked in the same way.
        for (Class<? extends FragmentActivity> cls : List.of(BodanActivity.class, BodanRecommendActivity.class)) {
            FragmentActivity a = Robolectric.buildActivity(cls).setup().get();
            rows(a, R.id.bodan_all_recyclerview, 3);
            Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.fram_base);
            // Detaching and attaching again destroys and rebuilds the fragment's view while
            // keeping the fragment itself, so the view setup and the load run a second time.
            a.getSupportFragmentManager().beginTransaction().detach(f).commitNow();
            a.getSupportFragmentManager().beginTransaction().attach(f).commitNow();
            RecyclerView grid = rows(f.requireView(), R.id.bodan_all_recyclerview, 3);
            // Still three names, not six: the second load replaces the rows instead of adding to
            // them.
            assertEquals(Arrays.asList("睡前故事合集", "刀光剑影武侠单", "历史爱好者必听"), names(grid, R.id.bodan_name));
        }
    }

    @Test
    public void recommendedBodansArrivingAfterTheScreenClosedAreDropped() throws Exception {
        // AsyncTask.execute uses the serial executor, so this blocked task holds back the screen's
        // load until the screen has been destroyed.
        CountDownLatch gate = new CountDownLatch(1);
        AsyncTask.execute(() -> { try { gate.await(); } catch (InterruptedException e) { } });  // holds the load back
        Robolectric.buildActivity(BodanRecommendActivity.class).setup().pause().stop().destroy();
        gate.countDown();
        // The load then runs, and idling the main looper delivers its result to the destroyed
        // screen; the test passes if nothing throws.
        drain();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void oneBodanShowsItsCoverBlurredCoverAndBooksAndSharesTheApp() {
        BodanActivity all = Robolectric.buildActivity(BodanActivity.class).setup().get();
        // The second cell opens bodan 2, whose details and book list follow.
        rows(all, R.id.bodan_all_recyclerview, 3).getChildAt(1).performClick();
        BoDaninfoActivity a = open(all, BoDaninfoActivity.class);
        assertEquals("刀光剑影武侠单", text(a.getWindow().getDecorView(), R.id.bodan_title));
        RecyclerView rv = rows(a, R.id.rv_booklist, 3);
        assertEquals(Arrays.asList("江湖夜雨十年灯", "剑影流年", "岳飞传"), names(rv, R.id.title_listfragment));
        // The blurred cover is set on bodan_art only once the image has loaded, so the test waits
        // for a drawable.
        waitFor(() -> ((ImageView) a.findViewById(R.id.bodan_art)).getDrawable() != null);

        // The share action wraps an ACTION_SEND intent in a chooser, and the text it sends names
        // the app's package.
        shadowOf(a).clickMenuItem(R.id.ab_share);
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(a.getPackageName()));
    }

    @Test
    public void aBodanShownAgainListsItsBooksOnceAndARowPlaysThoseThatLoad() throws Exception {
        // The play tap below needs a logged-in user.
        user();
        BoDaninfoActivity a = Robolectric.buildActivity(BoDaninfoActivity.class, new Intent().putExtra("BoDanid", "1")).setup().get();
        rows(a, R.id.rv_booklist, 3);
        Fragment list = a.getSupportFragmentManager().findFragmentById(R.id.fram_bodan_content);
        // Detaching and attaching rebuilds the list fragment's view, so the books are requested
        // again.
        a.getSupportFragmentManager().beginTransaction().detach(list).commitNow();
        a.getSupportFragmentManager().beginTransaction().attach(list).commitNow();   // its view again
        // A one-element array is used because the anonymous observer can only capture effectively
        // final locals; it is registered on the new view's adapter and sets the flag when the
        // reload notifies it.
        boolean[] loaded = {false};
        ((RecyclerView) list.getView().findViewById(R.id.rv_booklist)).getAdapter().registerAdapterDataObserver(
                new RecyclerView.AdapterDataObserver() { @Override public void onChanged() { loaded[0] = true; } });
        waitFor(() -> loaded[0]);
        // Three rows after the reload, not six.
        RecyclerView rv = rows(a, R.id.rv_booklist, 3);

        State.Book failing = server.state.book(10);
        List<State.Chapter> chapters = failing.chapters;
        failing.chapters = null;                     // its chapter request answers 500
        try {
            rv.getChildAt(0).performClick();
            // Each poll advances the clock by 20 ms so the chapter loads and player preparation
            // can finish.
            waitFor(() -> { elapse(20); return MusicPlayer.isPlaying(); });
            assertEquals(7, MusicPlayer.getQueueSize());  // books 9 and 11
            // The loading dialog is closed even though one book's request failed.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // server.state is shared by every test, so the book's chapters are put back even when
            // an assertion fails.
            failing.chapters = chapters;
        }
    }

    @Test
    public void recommendedBodansOpenOneAndSearch() {
        BodanRecommendActivity a = Robolectric.buildActivity(BodanRecommendActivity.class).setup().get();
        RecyclerView grid = rows(a, R.id.bodan_all_recyclerview, 3);
        assertEquals("睡前故事合集", text(a.getWindow().getDecorView(), R.id.bodan_head_name));
        grid.getChildAt(1).performClick();
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(BoDaninfoActivity.class.getName(), it.getComponent().getClassName());
        // The second cell opens bodan 2, and the search action opens the search words screen.
        assertEquals("2", it.getStringExtra("BoDanid"));
        assertEquals("刀光剑影武侠单", it.getStringExtra("BoDanname"));
        shadowOf(a).clickMenuItem(R.id.ab_search);
        assertEquals(NetSearchWordsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void myBodansFromTheAccountPageRenameDeleteAndOpenOne() throws Exception {
        int uid = user();
        // The first bodan holds books 1 and 6 and the second holds book 9; both belong to the new
        // user.
        State.UserBodan first = bodan(uid, "通勤听", 1, 6);
        State.UserBodan second = bodan(uid, "睡前", 9);
        MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
        // The account page adds the my_bodan entry only after it has built its content, so the
        // test waits for it.
        waitFor(() -> mine.findViewById(R.id.my_bodan) != null);
        mine.findViewById(R.id.my_bodan).performClick();
        MybodanActivity a = open(mine, MybodanActivity.class);
        RecyclerView rv = rows(a, R.id.rv_collect_booklist, 2);
        assertEquals(Arrays.asList("通勤听", "睡前"), names(rv, R.id.bodan_name_listfragment));

        // In the row menu, item 0 renames the bodan and item 1 deletes it.
        AlertDialog menu = (AlertDialog) dialogOf(rv.getChildAt(0).findViewById(R.id.my_bodan_item_menu));
        AlertDialog rename = (AlertDialog) pick(menu, 0);
        ((EditText) rename.findViewById(R.id.edit_nickname)).setText("上班路上");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toastIs(R.string.bodan_edit_success);
        // The new name has reached server state, not only the screen.
        assertEquals("上班路上", first.name);
        // rows is called again on each poll so the list is laid out afresh after it reloads.
        waitFor(() -> names(rows(a, R.id.rv_collect_booklist, 2), R.id.bodan_name_listfragment).contains("上班路上"));

        rv = rows(a, R.id.rv_collect_booklist, 2);
        menu = (AlertDialog) dialogOf(rv.getChildAt(1).findViewById(R.id.my_bodan_item_menu));
        AlertDialog sure = (AlertDialog) pick(menu, 1);
        sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toastIs(R.string.bodan_del_success);
        // The second bodan is gone from the server and the list shrinks to one row.
        assertNull(server.state.bodans.get(second.id));
        rv = rows(a, R.id.rv_collect_booklist, 1);

        rv.getChildAt(0).performClick();
        BooklistByBodanActivity books = open(a, BooklistByBodanActivity.class);
        // The remaining bodan opens with its new name as the title and its two books, 1 and 6.
        assertEquals("上班路上", books.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("江湖夜雨十年灯", "大汉风云"), names(rows(books, R.id.rv_speaker_booklist, 2), R.id.title_listfragment));
    }

    @Test
    public void renameRefusesAnEmptyNameAndNoNetwork() throws Exception {
        int uid = user();
        State.UserBodan b = bodan(uid, "通勤听");
        MybodanActivity a = Robolectric.buildActivity(MybodanActivity.class).setup().get();
        RecyclerView rv = rows(a, R.id.rv_collect_booklist, 1);
        // First round: online with an empty name, which gives the no-change toast; second round: a
        // new name with no active network, which gives the no-network toast.
        for (boolean online : new boolean[] {true, false}) {
            AlertDialog menu = (AlertDialog) dialogOf(rv.getChildAt(0).findViewById(R.id.my_bodan_item_menu));
            AlertDialog rename = (AlertDialog) pick(menu, 0);
            ((EditText) rename.findViewById(R.id.edit_nickname)).setText(online ? "" : "新名字");
            // With a null active network the app sees no connection; this stays in force for the
            // rest of the test.
            if (!online) shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
            rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            toastIs(online ? R.string.bodan_edit_title_no_change : R.string.no_net);
        }
        waitFor(() -> true);
        // Neither attempt changed the stored name.
        assertEquals("通勤听", b.name);
    }

    @Test
    public void myBodanRefusesPlayWithAnUnboughtBookPlaysAsVipAndRemovesABook() throws Exception {
        int uid = user();
        // Books [3, 1]: row 0 is book 3, which has a price, and row 1 is book 1, which is free.
        State.UserBodan b = bodan(uid, "mine", 3, 1);
        BooklistByBodanActivity a = Robolectric.buildActivity(BooklistByBodanActivity.class,
                new Intent().putExtra("bodanid", "" + b.id).putExtra("bodanname", "mine")).setup().get();
        RecyclerView rv = rows(a, R.id.rv_speaker_booklist, 2);
        // Tapping even the free book is refused, because the bodan holds a book the user has not
        // bought, and nothing is queued.
        rv.getChildAt(1).performClick();
        assertEquals(str(R.string.bodan_need_buy_vip), ShadowToast.getTextOfLatestToast());
        assertEquals(0, MusicPlayer.getQueueSize());
        // With the application's isPaid flag set, the same tap plays the whole bodan.
        MainApplication.getInstance().isPaid = true;
        rv.getChildAt(1).performClick();
        waitFor(() -> { elapse(20); return MusicPlayer.isPlaying(); });
        // The queue holds 9 chapters: book 3's 5 plus book 1's 4.
        assertEquals(9, MusicPlayer.getQueueSize());

        // The row's menu button opens a PopupMenu; its item 0 asks to remove the book.
        rv.getChildAt(0).findViewById(R.id.menu_listfragment).performClick();
        waitFor(() -> true);
        Dialog before = ShadowDialog.getLatestDialog();
        popupList(a).performItemClick(null, 0, 0);
        AlertDialog sure = (AlertDialog) nextDialog(before);
        sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toastIs(R.string.bodan_book_del_success);
        // Only book 1 is left, on the server and in the list.
        assertEquals(Arrays.asList(1), b.books);
        assertEquals(Arrays.asList("江湖夜雨十年灯"), names(rows(a, R.id.rv_speaker_booklist, 1), R.id.title_listfragment));
    }

    /** On the page of book 1, a chapter row's menu, then its add-to-bodan row, as the user goes there. */
    private static BookinfoActivity tapAddToBodan() {
        // The extras that BookinfoActivity reads for book 1.
        Intent book = new Intent().putExtra("bookid", "1").putExtra("bookname", "江湖夜雨十年灯")
                .putExtra("bookimg", "covers/cover_red.png").putExtra("bookgrade", "8")
                .putExtra("bookspetcher", "x").putExtra("bookdescription", "d")
                .putExtra("bookcategoryid", 1).putExtra("bookopencount", "0")
                .putExtra("bookprice", 0).putExtra("bookcash", 0).putExtra("bookcncash", "0");
        BookinfoActivity a = Robolectric.buildActivity(BookinfoActivity.class, book).setup().get();
        waitFor(() -> a.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof BookInfoListFragment && f.getView() != null));
        // Five rows: row 0 is the list header and rows 1 to 4 are book 1's chapters, so child 1 is
        // the first chapter; its popup fragment, tagged music, has four rows, and row 0 of that
        // list opens the add fragment.
        rows(a, R.id.rv_booklist, 5).getChildAt(1).findViewById(R.id.popup_menu).performClick();
        rows(fragment(a, "music").getView(), R.id.pop_list, 4).getChildAt(0).performClick();
        return a;
    }

    /**
     * Each call goes the whole way again and builds a new book page.
     */
    private static AddNetPlaylistDialog addDialog() { return (AddNetPlaylistDialog) fragment(tapAddToBodan(), "add"); }

    /**
     * Waits until the tagged fragment exists and has created its view.
     */
    private static Fragment fragment(FragmentActivity a, String tag) {
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag(tag) != null
                && a.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void addABookToMyBodanOnceAndCreateABodan() throws Exception {
        int uid = user();
        State.UserBodan b = bodan(uid, "通勤听", 6);
        bodan(uid, "睡前");
        // Adding the same book twice: the first round succeeds, the second reports it is already
        // there, and book 1 is appended only once after book 6.
        for (int round = 0; round < 2; round++) {
            RecyclerView rv = rows(addDialog().getView(), R.id.add_playlist_recyclerview, 2);
            assertEquals(Arrays.asList("通勤听", "睡前"), names(rv, R.id.add_playlist_toptext));
            rv.getChildAt(0).performClick();
            toastIs(round == 0 ? R.string.bodan_add_success : R.string.bodan_add_had);
            assertEquals(Arrays.asList(6, 1), b.books);
            // Cleared so that the second round waits for its own toast.
            ShadowToast.reset();
        }

        Dialog create = dialogOf(addDialog().getView().findViewById(R.id.create_new_playlist));
        ((EditText) create.findViewById(R.id.message)).setText("新播单");
        // The negativeButton view is the one that submits the new name.
        create.findViewById(R.id.negativeButton).performClick();
        toastIs(R.string.bodan_create_success);
        assertTrue(server.state.bodans.values().stream().anyMatch(x -> x.uid == uid && x.name.equals("新播单")));
    }

    @Test
    public void addingNeedsALoginFailsForAGoneBodanAndCreatingNeedsAName() throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        BookinfoActivity page = tapAddToBodan();
        // Without a login the add path shows the login prompt and never adds the add fragment.
        assertEquals(str(R.string.needlogin_hint), shadowOf((android.app.AlertDialog) nextDialog(before)).getMessage().toString());
        assertNull(page.getSupportFragmentManager().findFragmentByTag("add"));

        int uid = user();
        State.UserBodan b = bodan(uid, "通勤听");
        RecyclerView rv = rows(addDialog().getView(), R.id.add_playlist_recyclerview, 1);
        // Removing the bodan from the server after the list has loaded makes the add request fail.
        server.state.bodans.remove(b.id);        // deleted meanwhile (another device)
        rv.getChildAt(0).performClick();
        toastIs(R.string.bodan_add_fail);

        ShadowToast.reset();
        Dialog create = dialogOf(addDialog().getView().findViewById(R.id.create_new_playlist));
        // Submitting an empty name shows no toast and creates no bodan; the removed bodan also
        // means no bodan of this user is left at all.
        create.findViewById(R.id.negativeButton).performClick();
        Thread.sleep(500);                       // time for a request, were one sent
        waitFor(() -> true);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(server.state.bodans.values().stream().anyMatch(x -> x.uid == uid));
    }

    @Test
    public void myBodansAndTheirBooksFillOnTheMainThreadAndARowPlaysThoseThatLoad() throws Exception {
        int uid = user();
        bodan(uid, "通勤听", 1, 6);
        MybodanActivity mine;
        // Setup runs while this thread holds the server.state monitor.
        synchronized (server.state) { mine = Robolectric.buildActivity(MybodanActivity.class).setup().get(); }
        drain();                                // loaded, and not yet handed to the main thread
        // The load has finished, yet the adapter is still empty: its result reaches the list only
        // when the main looper runs.
        assertEquals(0, ((RecyclerView) mine.findViewById(R.id.rv_collect_booklist)).getAdapter().getItemCount());
        rows(mine, R.id.rv_collect_booklist, 1).getChildAt(0).performClick();
        BooklistByBodanActivity a;
        // The book list screen is opened the same way, and its result also waits for the main
        // thread.
        synchronized (server.state) { a = open(mine, BooklistByBodanActivity.class); }
        drain();
        assertEquals(0, ((RecyclerView) a.findViewById(R.id.rv_speaker_booklist)).getAdapter().getItemCount());
        RecyclerView rv = rows(a, R.id.rv_speaker_booklist, 2);

        MainApplication.getInstance().isPaid = true;
        // Book 6's chapter request fails while the row plays; book 1 alone then fills the queue.
        State.Book second = server.state.book(6);
        List<State.Chapter> chapters = second.chapters;
        second.chapters = null;                 // the stand-in fails this book's chapter request
        try {
            rv.getChildAt(0).performClick();
            waitFor(() -> { elapse(20); return MusicPlayer.isPlaying(); });
            assertEquals(4, MusicPlayer.getQueueSize());  // book 1's chapters
            // The loading dialog is closed despite the failure, and the chapters are put back in
            // finally for later tests.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            second.chapters = chapters;
        }
    }
}
