/*
 * Robolectric tests that drive the app's book download flows end to end against the test server
 * whose data sits in server.state. The flows covered are the whole-book chapter picker, the
 * per-chapter track menu, the login, payment and metered-network gates, the download manager
 * screens and the download records. Helpers build page intents, log in, set the active network,
 * lay out lists to read their rows, and answer dialogs, using waitFor to wait for asynchronous
 * work. Results are read back through MusicUtils.queryMusic, DownHistory and the server's
 * counters. freshRecords runs before every test, so each test starts with no cached
 * download-records instance.
 */
package com.velrelor.app.xwywuxtfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import com.velrelor.app.xwywuxtfc.activity.BookinfoActivity;
import com.velrelor.app.xwywuxtfc.activity.BookinfoByIDActivity;
import com.velrelor.app.xwywuxtfc.activity.DownActivity;
import com.velrelor.app.xwywuxtfc.activity.DownAlbumActivity;
import com.velrelor.app.xwywuxtfc.activity.DownAllActivity;
import com.velrelor.app.xwywuxtfc.activity.MainActivity;
import com.velrelor.app.xwywuxtfc.commons.SharedPreManager;
import com.velrelor.app.xwywuxtfc.dialog.AddNetPlaylistDialog;
import com.velrelor.app.xwywuxtfc.downmusic.Down;
import com.velrelor.app.xwywuxtfc.downmusic.DownService;
import com.velrelor.app.xwywuxtfc.fragment.AlbumFragment;
import com.velrelor.app.xwywuxtfc.fragment.BookInfoListFragment;
import com.velrelor.app.xwywuxtfc.fragment.DownFragment;
import com.velrelor.app.xwywuxtfc.fragment.NetMoreFragment;
import com.velrelor.app.xwywuxtfc.info.MusicInfo;
import com.velrelor.app.xwywuxtfc.json.BookTagInfo;
import com.velrelor.app.xwywuxtfc.json.VelrelorAlbum;
import com.velrelor.app.xwywuxtfc.provider.DownHistory;
import com.velrelor.app.xwywuxtfc.provider.PlayHistory;
import com.velrelor.app.xwywuxtfc.service.MediaService;
import com.velrelor.app.xwywuxtfc.service.MusicPlayer;
import com.velrelor.app.xwywuxtfc.uitl.MusicUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.Host;
import standin.State;

/**
 * server, registerUser, logIn, post and waitFor are used unqualified and are not imported, so they
 * come from AppTestBase.
 */
public class DownloadsTest extends AppTestBase {
    /**
     * JUnit makes a new instance for each test, so this field is the current test's application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshRecords() throws Exception {
        // The download records are a process-wide singleton; each test has a new application.
        Field f = DownHistory.class.getDeclaredField("sInstance"), helper = DownHistory.class.getDeclaredField("helper");
        f.setAccessible(true);
        helper.setAccessible(true);
        // The old instance's database helper is closed before the reference is dropped, so its
        // connection does not carry into the next test; on the first test there is nothing to
        // close.
        if (f.get(null) != null) ((SQLiteOpenHelper) helper.get(f.get(null))).close();
        // With the static cleared, the next DownHistory.getInstance call builds a fresh instance
        // bound to this test's application.
        f.set(null, null);
    }

    private static int login() throws Exception {
        // Each call registers a distinct 11-digit phone number; for example, nextUserId 5 gives
        // "1370" + "1000005" = "13701000005". The number stays 11 digits while nextUserId is below
        // 9,000,000.
        int uid = registerUser("1370" + (1_000_000 + server.state.nextUserId.get()), "secret1");
        logIn(uid);
        return uid;
    }

    private void network(int type) {
        // Sets the network the app sees as connected, of the given ConnectivityManager type. The
        // tests pair TYPE_MOBILE with net_limit to reach the metered-network notice, and use
        // TYPE_WIFI where that notice should not appear.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The twelve extras a book row puts. */
    private Intent bookPage(int gid) {
        // All values come from the server's record for gid. The id and open count go in as
        // strings, the tag list is empty, and the image is addressed under the server's /files/
        // path.
        State.Book b = server.state.book(gid);
        return new Intent(app, BookinfoActivity.class).putExtra("bookid", "" + gid).putExtra("bookname", b.name)
                .putExtra("bookimg", server.base() + "/files/" + b.img).putExtra("bookgrade", b.grade)
                .putExtra("bookspetcher", b.spetcher).putExtra("bookdescription", b.description)
                .putExtra("bookcategoryid", b.categoryid).putExtra("booktaginfo", new ArrayList<BookTagInfo>())
                .putExtra("bookopencount", "0").putExtra("bookprice", b.price).putExtra("bookcash", b.cash)
                .putExtra("bookcncash", b.CNcash);
    }

    private static Intent started(Activity from) {
        // getNextStartedActivity removes the intent it returns, so a second call waits for the
        // next activity started.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    private static List<View> rows(RecyclerView rv) {
        // A RecyclerView creates its rows only during measure and layout. Laying it out at a fixed
        // 1080x1920 size binds only the rows that fit, so a longer list would return just its
        // visible part.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) out.add(rv.getChildAt(i));
        return out;
    }

    private static String text(View root, int id) {
        // Throws if id is missing from root or is not a TextView, which makes the test fail at the
        // wrong screen rather than pass silently.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The user orders the book at the server, unpaid; only a test confirms the payment. */
    private static void buy(int uid, int gid) throws Exception {
        // The cash sent is the book's CNcash, so the order matches the book's listed price in RMB.
        post("Alipay/order_cash_one", "content=userId=" + uid + "&cash=" + server.state.book(gid).CNcash + "&currency=RMB&gid=" + gid);
        // Every order of this user is marked confirmed, including any placed earlier in the same
        // test.
        for (State.Order o : server.state.orders) if (o.uid == uid) server.state.confirmedPayments.add(o.order_code);
    }

    private static <T extends Fragment> T fragment(FragmentActivity a, Class<T> cls) {
        waitFor(() -> a.getSupportFragmentManager().getFragments().stream().anyMatch(cls::isInstance));
        // The get() cannot fail here, because the wait above has already seen a matching fragment.
        return a.getSupportFragmentManager().getFragments().stream().filter(cls::isInstance).map(cls::cast).findFirst().get();
    }

    /** The rows of a book's chapter list once loaded; row 0 is the play-all header. */
    private List<View> chapterRows(FragmentActivity page, int gid) {
        View list = fragment(page, BookInfoListFragment.class).getView();
        // One row per chapter plus the header; for a book with 5 chapters the list must reach 6
        // rows before it counts as loaded.
        int n = server.state.book(gid).chapters.size() + 1;
        // The list view may not exist yet when the fragment does, so both its presence and its row
        // count are awaited.
        waitFor(() -> list.findViewById(R.id.rv_booklist) != null && rows(list.findViewById(R.id.rv_booklist)).size() == n);
        return rows(list.findViewById(R.id.rv_booklist));
    }

    /** Opens the track menu of chapter i from its overflow and taps the menu's row k. */
    private void trackMenu(FragmentActivity page, int gid, int i, int k) {
        // i + 1 skips the play-all header, so i is the chapter's index in the book.
        chapterRows(page, gid).get(i + 1).findViewById(R.id.popup_menu).performClick();
        // The menu is a DialogFragment added under the tag "music".
        waitFor(() -> page.getSupportFragmentManager().findFragmentByTag("music") != null);
        DialogFragment menu = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("music");
        rows(menu.getDialog().findViewById(R.id.pop_list)).get(k).performClick();
        // Each row the tests tap closes the menu. Waiting for that keeps the next trackMenu call
        // from finding the old menu under the same tag.
        waitFor(() -> page.getSupportFragmentManager().findFragmentByTag("music") == null);
    }

    /** The texts of the dialog now showing, or "". */
    private static String shown() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dismissed dialog can still be the latest one, so isShowing is checked as well; this
        // lets waitFor use an empty result to mean no dialog is up.
        return d != null && d.isShowing() ? Host.texts(d.getWindow().getDecorView(), new StringBuilder()).toString() : "";
    }

    /** Taps v and returns the texts of the dialog it opens. */
    private static String tap(View v) {
        v.performClick();
        // Waits because the dialog may open only after asynchronous checks.
        waitFor(() -> !shown().isEmpty());
        return shown();
    }

    private static void answer(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(which)).performClick();
        // Waiting for the dismissal keeps the next shown() from reporting this dialog again.
        waitFor(() -> !d.isShowing());
    }

    /** The DownAllActivity the screen opened, with the chapters it hands on. */
    private static Intent picker(Activity from) {
        // Consumes the started intent, so it must be called once for each tap that opens the
        // picker.
        Intent pick = started(from);
        assertEquals(DownAllActivity.class.getName(), pick.getComponent().getClassName());
        return pick;
    }

    /** The first n chapters of a book, handed to Down.downBook as the app's screens hand them. */
    private static void downBook(int gid, int n) {
        State.Book b = server.state.book(gid);
        // subList throws if n exceeds the book's chapter count. Each chapter goes in with its
        // relative url, its id as a string, the book's spetcher as artist and the book's name as
        // album.
        for (State.Chapter ch : b.chapters.subList(0, n)) Down.downBook(RuntimeEnvironment.getApplication(), ch.url, "" + ch.id, ch.name, b.spetcher, b.name);
    }

    /** Download in the track menu of a book's first chapter, confirmed: the texts of what comes next. */
    private String trackDownload(FragmentActivity page, int gid) {
        // Row 2 of the track menu is the download entry; the tests use row 0 for adding to a list
        // and row 1 for sharing.
        trackMenu(page, gid, 0, 2);
        // Download first asks for confirmation with the down_notice text; the gates, if any, come
        // only after this.
        assertTrue(shown().contains(app.getString(R.string.down_notice)));
        answer(DialogInterface.BUTTON_POSITIVE);
        // Whatever dialog follows confirmation, such as a login, payment or network gate, is what
        // this method returns.
        waitFor(() -> !shown().isEmpty());
        return shown();
    }

    @Test
    public void downloadWholeBookFromItsPage() throws Exception {
        login();
        network(ConnectivityManager.TYPE_WIFI);
        // The page is opened as a book row would open it, with every extra already filled in.
        BookinfoActivity page = Robolectric.buildActivity(BookinfoActivity.class, bookPage(2)).setup().get();
        page.findViewById(R.id.download_book_button).performClick();
        DownAllActivity all = Robolectric.buildActivity(DownAllActivity.class, picker(page)).setup().get();
        List<View> chapters = rows(all.findViewById(R.id.down_all_list));
        assertEquals("第一章 老街", text(chapters.get(0), R.id.down_all_item_title));
        // Tapping a chapter row selects it, and the count label then shows one of three.
        chapters.get(1).performClick();
        assertEquals("已选1/3集", text(all.getWindow().getDecorView(), R.id.down_all_count));
        // Select-all selects the remaining chapters, so the label counts all three.
        all.findViewById(R.id.down_all_select).performClick();
        assertEquals("已选3/3集", text(all.getWindow().getDecorView(), R.id.down_all_count));
        all.findViewById(R.id.down_all_button).performClick();
        // The toast reports the number of download tasks queued.
        assertEquals("已添加3个下载任务", ShadowToast.getTextOfLatestToast());

        // Both conditions are needed: an empty task queue alone could mean downloads have not
        // started yet.
        waitFor(() -> DownService.getTasks().isEmpty() && MusicUtils.queryMusic(app, 3).size() == 3);
        List<MusicInfo> got = MusicUtils.queryMusic(app, 3);
        // This relies on queryMusic returning the files in chapter order.
        for (int i = 0; i < 3; i++) {
            State.Chapter ch = server.state.book(2).chapters.get(i);
            MusicInfo m = got.get(i);
            assertEquals(ch.id, m.id);
            assertEquals(ch.name + "|苏晚晴|城南旧梦", m.name + "|" + m.artist + "|" + m.albumName);
            // Files are saved under the app's external files directory.
            assertTrue(m.data.startsWith(app.getExternalFilesDir(null).getPath()));
            // Each saved file must match the server's source file byte for byte.
            assertArrayEquals(Files.readAllBytes(Path.of("stubs/server/files", ch.url)),
                    Files.readAllBytes(new File(m.data).toPath()));
        }
    }

    @Test
    public void wholeBookGates() throws Exception {
        // A mobile network with net_limit on enables the third gate, the metered-network notice.
        network(ConnectivityManager.TYPE_MOBILE);
        MainApplication.getInstance().net_limit = true;
        String login = app.getString(R.string.needlogin_hint), pay = app.getString(R.string.needpay_hint),
                net = app.getString(R.string.net_limit_notice_msg);
        // This page gets only the id and category, and loads the rest of the book from the server.
        Intent byId = new Intent(app, BookinfoByIDActivity.class).putExtra("bookid", "3").putExtra("bookcategoryid", 1);
        BookinfoByIDActivity page = Robolectric.buildActivity(BookinfoByIDActivity.class, byId).setup().get();
        View icon = page.findViewById(R.id.download_book_button);
        // The list header's select control is a second entry point that must pass the same gates
        // as the download icon.
        View header = chapterRows(page, 3).get(0).findViewById(R.id.select);

        // With no user logged in, both entry points stop at the login gate; declining closes it
        // without opening anything.
        assertTrue(tap(icon).contains(login));
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(tap(header).contains(login));
        answer(DialogInterface.BUTTON_NEGATIVE);

        int uid = login();
        // Logged in but without VIP status or a purchase, both entry points stop at the payment
        // gate.
        assertTrue(tap(icon).contains(pay));
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(tap(header).contains(pay));
        answer(DialogInterface.BUTTON_NEGATIVE);

        MainApplication.getInstance().isPaid = true; // VIP, as the app's sync of the user info sets it
        assertTrue(tap(icon).contains(net));
        answer(DialogInterface.BUTTON_POSITIVE);
        // Accepting the network notice opens the picker with all 5 chapters of book 3 in its "ids"
        // extra.
        assertEquals(5, picker(page).getParcelableArrayListExtra("ids").size());
        assertTrue(tap(header).contains(net));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(5, picker(page).getParcelableArrayListExtra("ids").size());

        // Not VIP but bought: the page learns the purchase from the server when it opens.
        MainApplication.getInstance().isPaid = false;
        // buy confirms the order at the server only, so the page must learn of it by asking.
        buy(uid, 3);
        BookinfoByIDActivity again = Robolectric.buildActivity(BookinfoByIDActivity.class, byId).setup().get();
        waitFor(() -> MainApplication.getInstance().bookPaidID.contains("3"));
        // With the purchase known, the only gate left is the network notice.
        assertTrue(tap(again.findViewById(R.id.download_book_button)).contains(net));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(5, picker(again).getParcelableArrayListExtra("ids").size());
    }

    @Test
    public void trackMenuAddsToBodanSharesAndDownloadsOneChapter() throws Exception {
        login();
        network(ConnectivityManager.TYPE_WIFI);
        BookinfoActivity page = Robolectric.buildActivity(BookinfoActivity.class, bookPage(1)).setup().get();
        // Row 0 opens the add-to-list dialog under the tag "add". Dismissing it clears the way for
        // the next menu.
        trackMenu(page, 1, 0, 0);
        waitFor(() -> page.getSupportFragmentManager().findFragmentByTag("add") instanceof AddNetPlaylistDialog);
        ((DialogFragment) page.getSupportFragmentManager().findFragmentByTag("add")).dismiss();

        // The book's share count is read before sharing, so the test checks an increase rather
        // than an absolute value.
        int shares = server.state.shareCounts.getOrDefault(1, 0);
        trackMenu(page, 1, 0, 1);
        Intent share = started(page);
        // Sharing opens a system chooser that wraps the text to share.
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("江湖夜雨十年灯"));
        // Sharing also reports to the server, which raises book 1's count by one.
        waitFor(() -> server.state.shareCounts.getOrDefault(1, 0) == shares + 1);

        // On WiFi and logged in, confirming the notice starts the download of chapter index 1
        // directly.
        trackMenu(page, 1, 1, 2);
        assertTrue(shown().contains(app.getString(R.string.down_notice)));
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> MusicUtils.queryMusic(app, 3).size() == 1);
        assertEquals("第二章 渡口", MusicUtils.queryMusic(app, 3).get(0).name);

        // A chapter already downloaded gets only the down_ed_str toast, with no confirmation
        // dialog.
        trackMenu(page, 1, 1, 2);
        assertEquals(app.getString(R.string.down_ed_str), ShadowToast.getTextOfLatestToast());
        assertEquals("", shown());
    }

    @Test
    public void aTrackMenuMadeWithoutItsBookUsesTheTracksBookAndOneWithoutATrackCloses() throws Exception {
        login();
        BookinfoActivity page = Robolectric.buildActivity(BookinfoActivity.class, bookPage(1)).setup().get();
        chapterRows(page, 1).get(1).findViewById(R.id.popup_menu).performClick();
        waitFor(() -> page.getSupportFragmentManager().findFragmentByTag("music") != null);
        DialogFragment withBook = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("music");
        // The track the page's own menu received, reused to build menus that carry no book.
        MusicInfo track = withBook.getArguments().getParcelable("music");
        withBook.dismiss();

        // Built from the track alone, the menu still passes book id 1 to the add dialog, taken
        // from the track.
        sheetRow(page, NetMoreFragment.newInstance(track, 0), 0);
        waitFor(() -> page.getSupportFragmentManager().findFragmentByTag("add") != null);
        assertEquals(1, page.getSupportFragmentManager().findFragmentByTag("add").getArguments().getInt("booid"));
        ((DialogFragment) page.getSupportFragmentManager().findFragmentByTag("add")).dismiss();
        int shares = server.state.shareCounts.getOrDefault(1, 0);
        // Sharing from a bookless menu still counts against the track's book at the server.
        sheetRow(page, NetMoreFragment.newInstance(track, 0), 1);
        assertTrue(((Intent) started(page).getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("江湖夜雨十年灯"));
        waitFor(() -> server.state.shareCounts.getOrDefault(1, 0) == shares + 1);

        // A menu built from an empty album or from a bare id string has no track, and each closes
        // itself once shown.
        for (DialogFragment none : new DialogFragment[] {NetMoreFragment.newInstance(new VelrelorAlbum(), 0), NetMoreFragment.newInstance("1", 0)}) {
            none.show(page.getSupportFragmentManager(), "music");
            waitFor(() -> page.getSupportFragmentManager().findFragmentByTag("music") == null);
        }
    }

    /** Shows a track menu made by one of its factories and taps its row k. */
    private static void sheetRow(FragmentActivity page, DialogFragment sheet, int k) {
        // Shown under "music", so the wait at the end sees it leave in the same way as the page's
        // own menus.
        sheet.show(page.getSupportFragmentManager(), "music");
        // The dialog and its list exist only after the fragment transaction runs, so both are
        // awaited before tapping.
        waitFor(() -> sheet.getDialog() != null && sheet.getDialog().findViewById(R.id.pop_list) != null);
        rows(sheet.getDialog().findViewById(R.id.pop_list)).get(k).performClick();
        waitFor(() -> page.getSupportFragmentManager().findFragmentByTag("music") == null);
    }

    @Test
    public void trackMenuDownloadGates() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        MainApplication.getInstance().net_limit = true;
        // The controller is kept so the page can later be paused and resumed.
        ActivityController<BookinfoActivity> c = Robolectric.buildActivity(BookinfoActivity.class, bookPage(3)).setup();
        BookinfoActivity page = c.get();
        // Without a user logged in, the login gate appears after confirmation.
        assertTrue(trackDownload(page, 3).contains(app.getString(R.string.needlogin_hint)));
        answer(DialogInterface.BUTTON_NEGATIVE);
        int uid = login();
        assertTrue(trackDownload(page, 3).contains(app.getString(R.string.needpay_hint)));
        answer(DialogInterface.BUTTON_NEGATIVE);

        buy(uid, 3);
        c.pause().resume(); // the page asks the server whether the book is bought
        waitFor(() -> MainApplication.getInstance().bookPaidID.contains("3"));
        assertTrue(trackDownload(page, 3).contains(app.getString(R.string.net_limit_notice_msg)));
        // While the network notice is showing, nothing has been queued or saved.
        assertTrue(DownService.getTasks().isEmpty() && MusicUtils.queryMusic(app, 3).isEmpty());
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> MusicUtils.queryMusic(app, 3).size() == 1);
        // The saved file is book 3's first chapter.
        assertEquals(301, MusicUtils.queryMusic(app, 3).get(0).id);
    }

    @Test
    public void downloadManagerShowsTasksThenBooksThatPlayFromTheirFiles() {
        new SharedPreManager(app).saveBoolean("SP_IS_FIRST_ENTER_APP", true); // the privacy terms were agreed before
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.lay_menu_down).performClick();
        // The home screen's download entry opens DownActivity.
        Intent manage = started(home);
        assertEquals(DownActivity.class.getName(), manage.getComponent().getClassName());

        DownActivity down;
        // Holding the records' lock stops the worker just before it records a finished file, so
        // the tasks under way stay in view.
        synchronized (DownHistory.getInstance(app)) {
            // Queues book 4's first two chapters while the lock is held.
            downBook(4, 2);
            down = Robolectric.buildActivity(DownActivity.class, manage).setup().get();
            TabLayout tabs = down.findViewById(R.id.tabs);
            assertEquals("已下载|下载中", tabs.getTabAt(0).getText() + "|" + tabs.getTabAt(1).getText());
            assertEquals(app.getColor(R.color.text_color), tabs.getTabTextColors().getDefaultColor());
            // The second tab lists the tasks under way.
            tabs.getTabAt(1).select();
            RecyclerView ing = fragment(down, DownFragment.class).getView().findViewById(R.id.down_list);
            // The first task reaches 100% but cannot be recorded while the lock is held; the
            // second still waits.
            waitFor(() -> rows(ing).size() == 2 && text(rows(ing).get(0), R.id.down_task_size).endsWith("100%"));
            View first = rows(ing).get(0), second = rows(ing).get(1);
            assertEquals("第一章 实习", text(first, R.id.down_task_title));
            assertEquals(100, ((ProgressBar) first.findViewById(R.id.down_task_progress)).getProgress());
            assertEquals("第二章 线索|等待下载", text(second, R.id.down_task_title) + "|" + text(second, R.id.down_task_size));
        }
        // Once the lock is released, the worker records both files and the queue empties.
        waitFor(() -> DownService.getTasks().isEmpty());
        View ingEmpty = fragment(down, DownFragment.class).getView().findViewById(R.id.down_empty);
        waitFor(() -> ingEmpty.getVisibility() == View.VISIBLE);
        RecyclerView done = fragment(down, AlbumFragment.class).getView().findViewById(R.id.down_list);
        // The finished files form one album row for the book, showing the chapter count and
        // artist.
        waitFor(() -> rows(done).size() == 1);
        assertEquals("长街灯火|2集 苏晚晴", text(rows(done).get(0), R.id.down_album_title) + "|"
                + text(rows(done).get(0), R.id.down_album_info));
        rows(done).get(0).performClick();
        Intent album = started(down);
        assertEquals(DownAlbumActivity.class.getName(), album.getComponent().getClassName());
        List<MusicInfo> files = MusicUtils.queryMusic(app, 3);
        // The album row hands on the stored album id of the downloaded files.
        assertEquals(files.get(0).albumId, album.getLongExtra("album_id", -1));
        assertEquals("长街灯火", album.getStringExtra("album_name"));

        List<DataSource> handed = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> { // the host's part: the player learns each audio's duration
            handed.add(ds);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        // Starts the media service before playback is requested.
        Host.service(MediaService.class);
        DownAlbumActivity chapters = Robolectric.buildActivity(DownAlbumActivity.class, album).setup().get();
        List<View> rows = rows(chapters.findViewById(R.id.down_list));
        assertEquals("第一章 实习|第二章 线索", text(rows.get(0), R.id.down_chapter_title) + "|" + text(rows.get(1), R.id.down_chapter_title));
        rows.get(1).performClick();
        // Waits for the second chapter's id to become current and for playback to start.
        waitFor(() -> MusicPlayer.getCurrentAudioId() == 402 && MusicPlayer.isPlaying());
        // The player is handed the local file saved for the chapter, not the server url.
        assertEquals(DataSource.toDataSource(files.get(1).data), handed.get(handed.size() - 1));
        assertEquals(0, PlayHistory.getInstance(app).getRecentPlayID().size());   // no book id: not recorded
    }

    @Test
    public void namesTravelEncryptedAndAMissingFileFailsAsNotFound() throws Exception {
        Down.downBook(app, "audio/tone_e.wav", "801", "第一讲 长安", "陈子墨", "丝路往事");
        // peekNextStartedService leaves the intent queued, so the download service still receives
        // it.
        Intent sent = shadowOf(app).peekNextStartedService();
        // The relative url is sent resolved against the server's /files/ path.
        assertEquals(server.base() + "/files/audio/tone_e.wav", sent.getStringExtra("url"));
        // The name, artist and album are not sent to the service in plain form.
        assertNotEquals("第一讲 长安", sent.getStringExtra("name"));
        assertNotEquals("陈子墨", sent.getStringExtra("artist"));
        assertNotEquals("丝路往事", sent.getStringExtra("album"));
        waitFor(() -> MusicUtils.queryMusic(app, 3).size() == 1);
        MusicInfo m = MusicUtils.queryMusic(app, 3).get(0);
        // The stored entry holds the names in plain form again.
        assertEquals("第一讲 长安|陈子墨|丝路往事", m.name + "|" + m.artist + "|" + m.albumName);
        // The records list the downloaded chapter by name.
        assertEquals(List.of("第一讲 长安"), DownHistory.getInstance(app).getRecentDown());

        Down.downBook(app, "audio/no_such.wav", "802", "第二讲 敦煌", "陈子墨", "丝路往事");
        // A missing server file ends the task with a failure toast that names the chapter.
        waitFor(() -> DownService.getTasks().isEmpty() && ShadowToast.shownToastCount() > 0);
        assertEquals("下载失败，文件不存在：第二讲 敦煌", ShadowToast.getTextOfLatestToast());
        // The failed download adds no entry.
        assertEquals(1, MusicUtils.queryMusic(app, 3).size());
        // The folder holds only the finished file, named from the chapter id and the url's
        // extension; the failed one left no file behind.
        assertEquals(List.of("801.wav"), List.of(new File(m.data).getParentFile().list()));
    }

    @Test
    public void historyIsRebuiltFromTheDownloadsAtLaunch() {
        // Downloads book 7's first two chapters.
        downBook(7, 2);
        waitFor(() -> MusicUtils.queryMusic(app, 3).size() == 2);
        // Deleting the first file outside the app makes it a record with no file.
        assertTrue(new File(MusicUtils.queryMusic(app, 3).get(0).data).delete()); // removed outside the app
        // Adds a stale name that matches no download.
        DownHistory.getInstance(app).addAudioName("旧的记录");
        // Marks the first launch as done, so the home screen opens directly.
        new SharedPreManager(app).saveBoolean("SP_IS_FIRST_ENTER_APP", true);
        Robolectric.buildActivity(MainActivity.class).setup();
        // After launch, the records hold only the chapter whose file still exists; both the stale
        // name and the deleted file's chapter are gone.
        assertEquals(List.of("第二讲 柳宗元"), DownHistory.getInstance(app).getRecentDown());
    }
}
