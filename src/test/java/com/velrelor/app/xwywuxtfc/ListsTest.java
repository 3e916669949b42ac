/*
 * Robolectric tests open the list screens reached from the home tabs, the banner and the search
 * screen, and check the rules for empty input, ranking order, categories without tags, unknown
 * categories and screens left mid-load. Expected values come from `server.state` wherever
 * possible: book names by gid, ranking order from the same server paths, and the book-page extras
 * from the stored book. This way the checks follow the catalogue. `rows` waits for an exact
 * adapter count and lays the list out so rows can be read and clicked by index. Tests that edit
 * the catalogue restore it in `finally`.
 */
package com.velrelor.app.xwywuxtfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.velrelor.app.xwywuxtfc.activity.BookinfoActivity;
import com.velrelor.app.xwywuxtfc.activity.BookinfoByIDActivity;
import com.velrelor.app.xwywuxtfc.activity.BooklistByCateActivity;
import com.velrelor.app.xwywuxtfc.activity.BooklistByRankingActivity;
import com.velrelor.app.xwywuxtfc.activity.BooklistBySpeakerActivity;
import com.velrelor.app.xwywuxtfc.activity.CatelistActivity;
import com.velrelor.app.xwywuxtfc.activity.MainActivity;
import com.velrelor.app.xwywuxtfc.activity.NetSearchWordsActivity;
import com.velrelor.app.xwywuxtfc.commons.Urls;
import com.velrelor.app.xwywuxtfc.fragmentnet.SearchBookFragment;
import com.velrelor.app.xwywuxtfc.json.BookTagInfo;
import com.youth.banner.Banner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.State;

/**
 * Uses `server`, `post`, `waitFor` and `drain` from `AppTestBase` and shares one server state
 * across tests.
 */
public class ListsTest extends AppTestBase {

    // ---- the user's part ----

    /** The start: the launcher activity, Agree on the privacy dialog, the home tabs. */
    private static MainActivity home() {
        // The latest dialog after launch is taken to be the privacy dialog, and its positive
        // button is clicked once it is an `AlertDialog`.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> a.findViewById(R.id.net_viewpager) != null);
        return a;
    }

    /**
     * `setup()` leaves the screen resumed, with its first load already requested.
     */
    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Consumes the oldest started intent, so each call checks the next screen in the order the
     * clicks were made.
     */
    private static Intent next(Activity a, Class<?> expected) {
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(expected.getName(), it.getComponent().getClassName());
        return it;
    }

    /** The list once its adapter holds count rows, laid out so each row is a child. */
    private static RecyclerView rows(Supplier<View> list, int count) {
        // The count must match exactly, so a list that keeps growing past `count` ends the wait
        // only if it passes that number while the check runs.
        waitFor(() -> list.get() != null && ((RecyclerView) list.get()).getAdapter() != null
                && ((RecyclerView) list.get()).getAdapter().getItemCount() == count);
        RecyclerView rv = (RecyclerView) list.get();
        // Without a measure and layout pass a RecyclerView has no child views, and `getChildAt`
        // would return nothing. At 1080 by 6000 with nothing scrolled, child index i is adapter
        // position i for the first rows.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 6000);
        return rv;
    }

    private static List<String> titles(RecyclerView rv, int id) {
        List<String> out = new ArrayList<>();
        // Reads the TextView with the given id in each laid-out child, in child order from the
        // top.
        for (int i = 0; i < rv.getChildCount(); i++) out.add(((TextView) rv.getChildAt(i).findViewById(id)).getText().toString());
        return out;
    }

    private static List<String> books(RecyclerView rv) {
        return titles(rv, R.id.title_listfragment);
    }

    private static List<String> names(int... gids) {
        List<String> out = new ArrayList<>();
        // Names come from the server's book records, so a test keeps passing if titles change.
        for (int g : gids) out.add(server.state.book(g).name);
        return out;
    }

    /** The names of a ranking as the stand-in ranks it now. */
    private static List<String> ranking(String path) throws IOException {
        List<String> out = new ArrayList<>();
        // The path is posted with `language=cn`, and the `name` of each entry in the `list` array
        // is kept in the order the server returns.
        for (JsonElement e : JsonParser.parseString(post(path, "language=cn")).getAsJsonObject().getAsJsonArray("list"))
            out.add(e.getAsJsonObject().get("name").getAsString());
        return out;
    }

    /** The twelve extras of a book row, as the stand-in describes the book. */
    private static void assertBookExtras(Intent it, int gid) {
        // Extras are checked against the stored book. The image gets the `Urls.NET_IMG` prefix,
        // the grade comes from `gradeText`, and the open count is the current count as a string (0
        // if none). Integer extras default to -1, so a missing extra fails. Only the presence of
        // `booktaginfo` is checked here.
        State.Book b = server.state.book(gid);
        assertEquals(BookinfoActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("" + gid, it.getStringExtra("bookid"));
        assertEquals(b.name, it.getStringExtra("bookname"));
        assertEquals(Urls.NET_IMG + b.img, it.getStringExtra("bookimg"));
        assertEquals(server.state.gradeText(b), it.getStringExtra("bookgrade"));
        assertEquals(b.spetcher, it.getStringExtra("bookspetcher"));
        assertEquals(b.description, it.getStringExtra("bookdescription"));
        assertEquals(b.categoryid, it.getIntExtra("bookcategoryid", -1));
        assertTrue(it.hasExtra("booktaginfo"));
        assertEquals("" + server.state.openCounts.getOrDefault(gid, 0), it.getStringExtra("bookopencount"));
        assertEquals(b.price, it.getIntExtra("bookprice", -1));
        assertEquals(b.cash, it.getIntExtra("bookcash", -1));
        assertEquals(b.CNcash, it.getStringExtra("bookcncash"));
    }

    /** The book list of the pager's page i, once that page's view exists. */
    private static View pageList(FragmentActivity a, int i) {
        ViewPager vp = a.findViewById(R.id.viewpager);
        // Returns null until the adapter is set and the page's view exists, and `rows` keeps
        // waiting on null.
        View v = vp.getAdapter() == null ? null : ((FragmentPagerAdapter) vp.getAdapter()).getItem(i).getView();
        return v == null ? null : v.findViewById(R.id.rv_booklist);
    }

    // ---- opening the lists ----

    @Test
    public void categoryTapListsItsBooksARowOpensTheBookPageAndSearchIsOnTheToolbar() {
        MainActivity home = home();
        ((ViewPager) home.findViewById(R.id.net_viewpager)).setCurrentItem(1);
        // The fourth category row (index 3) carries id "4".
        rows(() -> home.findViewById(R.id.categoty_all_recyclerview), 4).getChildAt(3).performClick();
        Intent cate = next(home, BooklistByCateActivity.class);
        assertEquals("4", cate.getStringExtra("cateid"));
        assertEquals("相声评书", cate.getStringExtra("catename"));

        BooklistByCateActivity a = open(BooklistByCateActivity.class, cate);
        RecyclerView list = rows(() -> a.findViewById(R.id.rv_speaker_booklist), 3);
        // The category list shows books 12, 13 and 14 in that order.
        assertEquals(names(12, 13, 14), books(list));
        list.getChildAt(1).performClick();
        Intent book = shadowOf(a).getNextStartedActivity();
        assertBookExtras(book, 13);
        // The open count is read before the book page opens. A rise shows that the page asked for
        // the book's details, which are served by `Index/goodsdetail` and counted there (see
        // `rankingsFollowNewestMostSharedAndMostOpened`).
        int opens = server.state.openCounts.getOrDefault(13, 0);
        BookinfoActivity page = open(BookinfoActivity.class, book);
        assertTrue(Host.texts(page.getWindow().getDecorView(), new StringBuilder()).toString().contains("岳飞传"));
        waitFor(() -> server.state.openCounts.getOrDefault(13, 0) > opens);   // its chapters loaded

        // The toolbar search item on the list screen opens the search screen.
        shadowOf(a).clickMenuItem(R.id.ab_search);
        next(a, NetSearchWordsActivity.class);
    }

    @Test
    public void rankingBlocksOpenTheirFullListsInTheStandInsOrder() throws IOException {
        MainActivity home = home();
        ((ViewPager) home.findViewById(R.id.net_viewpager)).setCurrentItem(2);
        // The first line of the newest ranking reads "1. " plus its top title once page 2 has
        // loaded.
        waitFor(() -> ((TextView) home.findViewById(R.id.rank_new_1)) != null
                && ((TextView) home.findViewById(R.id.rank_new_1)).getText().toString().equals("1. 相声小段合集"));
        // `blocks` and `paths` line up by index, and that index is also the `rankingTag` the block
        // sends.
        int[] blocks = {R.id.lay_new, R.id.lay_share, R.id.lay_hot};
        String[] paths = {"Info/show_new_list", "Info/show_share_list", "Info/show_open_list"};
        for (int tag = 0; tag < 3; tag++) {
            home.findViewById(blocks[tag]).performClick();
            Intent it = next(home, BooklistByRankingActivity.class);
            assertEquals(tag, it.getIntExtra("rankingTag", -1));
            BooklistByRankingActivity a = open(BooklistByRankingActivity.class, it);
            // Each full ranking shows 14 rows, in the same order the path returns.
            RecyclerView list = rows(() -> a.findViewById(R.id.rv_speaker_booklist), 14);
            assertEquals(ranking(paths[tag]), books(list));
            if (tag == 0) {
                list.getChildAt(0).performClick();
                Intent book = shadowOf(a).getNextStartedActivity();
                assertBookExtras(book, 14);
                // The first tag of book 14 carries ctid "402".
                assertEquals("402", ((ArrayList<BookTagInfo>) book.getSerializableExtra("booktaginfo")).get(0).getCtid());
            }
        }
    }

    @Test
    public void emptyRankingsShowTheRetryAreaAndRetryShowsTwoBooksOnTwoLines() throws IOException {
        // A copy is kept before clearing so `finally` can restore the full catalogue.
        List<State.Book> all = new ArrayList<>(server.state.catalogue.books);
        server.state.catalogue.books.clear();
        try {
            MainActivity home = home();
            ViewPager pager = home.findViewById(R.id.net_viewpager);
            Supplier<View> page = () -> ((FragmentPagerAdapter) pager.getAdapter()).getItem(2).getView();
            // With no books, the ranking page shows its retry area.
            waitFor(() -> page.get().findViewById(R.id.state_container) != null
                    && page.get().findViewById(R.id.state_container).getVisibility() == View.VISIBLE);
            // Only the first two books are added back before tapping retry.
            server.state.catalogue.books.addAll(all.subList(0, 2));
            page.get().findViewById(R.id.state_container).performClick();
            List<String> newest = ranking("Info/show_new_list");
            waitFor(() -> page.get().findViewById(R.id.rank_new_1) != null
                    && ((TextView) page.get().findViewById(R.id.rank_new_1)).getText().toString().equals("1. " + newest.get(0)));
            assertEquals("2. " + newest.get(1), ((TextView) page.get().findViewById(R.id.rank_new_2)).getText().toString());
            // With two books, the third ranking line stays empty.
            assertEquals("", ((TextView) page.get().findViewById(R.id.rank_new_3)).getText().toString());
        } finally {
            server.state.catalogue.books.clear();
            server.state.catalogue.books.addAll(all);
        }
    }

    @Test
    public void speakerTapShowsHeaderBlurredBackdropTheirBooksAndShares() {
        MainActivity home = home();
        ((ViewPager) home.findViewById(R.id.net_viewpager)).setCurrentItem(3);
        // The fourth speaker row (index 3) carries id "4".
        rows(() -> home.findViewById(R.id.speaker_all_recyclerview), 4).getChildAt(3).performClick();
        Intent it = next(home, BooklistBySpeakerActivity.class);
        assertEquals("4", it.getStringExtra("speakerid"));
        assertEquals("王守正", it.getStringExtra("speakername"));
        // The image URL is built on `server.base()`.
        assertEquals(server.base() + "/files/cms/speaker.png", it.getStringExtra("speakerimg"));

        BooklistBySpeakerActivity a = open(BooklistBySpeakerActivity.class, it);
        assertEquals("王守正", ((TextView) a.findViewById(R.id.speaker_name)).getText().toString());
        // The details text is whatever `speakerdes` the home row passed along.
        assertEquals(it.getStringExtra("speakerdes"), ((TextView) a.findViewById(R.id.speaker_details)).getText().toString());
        ImageView backdrop = a.findViewById(R.id.speaker_art);
        // The backdrop gets a drawable once the speaker image has loaded.
        waitFor(() -> backdrop.getDrawable() != null);
        RecyclerView list = rows(() -> a.findViewById(R.id.rv_speaker_booklist), 4);
        // The speaker's list shows books 7, 11, 12 and 13 in that order.
        assertEquals(names(7, 11, 12, 13), books(list));
        list.getChildAt(0).performClick();
        assertBookExtras(shadowOf(a).getNextStartedActivity(), 7);

        shadowOf(a).clickMenuItem(R.id.ab_share);
        // The share item wraps an `ACTION_SEND` intent in a chooser, and the shared text holds the
        // app's package name.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(a.getPackageName()));
    }

    @Test
    public void catelistShowsTheCategoryTagsAsTabsOfTheirBooks() {
        State.Tag shortTag = new State.Tag();          // "10" lies inside 101, 102 and 103
        shortTag.id = "10";
        shortTag.name = "短篇";
        server.state.category(1).tags.add(shortTag);
        // Book 2 is the only one tagged "10". The fourth tab may list only book 2, which needs tag
        // ids to match whole, not as substrings.
        server.state.book(2).tags.add("10");
        try {
            CatelistActivity a = open(CatelistActivity.class, new Intent().putExtra("cateid", "1").putExtra("catename", "有声小说"));
            TabLayout tabs = a.findViewById(R.id.sliding_tabs);
            // The category's three tags plus the added one give 4 tabs.
            waitFor(() -> tabs.getTabCount() == 4);
            assertEquals(Arrays.asList("都市", "武侠", "悬疑"), Arrays.asList(
                    tabs.getTabAt(0).getText().toString(), tabs.getTabAt(1).getText().toString(), tabs.getTabAt(2).getText().toString()));
            // The first tab lists books 2 and 4.
            assertEquals(names(2, 4), books(rows(() -> pageList(a, 0), 2)));
            tabs.getTabAt(2).select();
            RecyclerView third = rows(() -> pageList(a, 2), 2);
            assertEquals(names(3, 4), books(third));
            third.getChildAt(0).performClick();
            assertBookExtras(shadowOf(a).getNextStartedActivity(), 3);
            tabs.getTabAt(3).select();
            assertEquals(names(2), books(rows(() -> pageList(a, 3), 1)));
        } finally {
            server.state.category(1).tags.remove(shortTag);
            server.state.book(2).tags.remove("10");
        }
    }

    @Test
    public void bannerWithABookOpensItByIdAndALinkBannerOpensTheBrowser() {
        MainActivity home = home();
        Banner banner = home.findViewById(R.id.banner_view);
        // The banner holds 3 real items, while its inner RecyclerView adapter is waited on at 5
        // items. Positions 1 and 3 are clicked after jumping there without animation.
        waitFor(() -> banner.getAdapter() != null && banner.getRealCount() == 3);
        RecyclerView pages = (RecyclerView) banner.getViewPager2().getChildAt(0);
        banner.setCurrentItem(1, false);
        rows(() -> pages, 5).findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent byId = next(home, BookinfoByIDActivity.class);
        // A banner tied to a book opens the by-id book page with its id and category.
        assertEquals("3", byId.getStringExtra("bookid"));
        assertEquals(1, byId.getIntExtra("bookcategoryid", 0));

        banner.setCurrentItem(3, false);
        rows(() -> pages, 5).findViewHolderForAdapterPosition(3).itemView.performClick();
        Intent link = shadowOf(home).getNextStartedActivity();
        // A link banner opens its page on the server with `ACTION_VIEW`.
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse(server.base() + "/files/cms/about.html"), link.getData());
    }

    @Test
    public void hotKeywordFillsTheSearchAndAResultOpensTheBookPage() {
        NetSearchWordsActivity a = open(NetSearchWordsActivity.class, new Intent().setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
        RecyclerView words = rows(() -> a.findViewById(R.id.rv_hot_words), 5);
        // The hot words appear in the same order as the catalogue's `hot_keywords`.
        assertEquals(server.state.catalogue.hot_keywords, titles(words, R.id.tv_search_word));
        words.getChildAt(3).performClick();                  // 林清远
        assertEquals("林清远", ((EditText) a.findViewById(R.id.edit_search)).getText().toString());
        // Tapping a word fills the field and runs the search, and four results replace the
        // hot-word area.
        RecyclerView results = rows(() -> result(a), 4);
        assertEquals(names(1, 5, 6, 14), books(results));
        assertEquals(View.GONE, a.findViewById(R.id.lay_hot_words).getVisibility());
        results.getChildAt(2).performClick();
        assertBookExtras(shadowOf(a).getNextStartedActivity(), 6);
    }

    /**
     * Returns null until the result fragment is a `SearchBookFragment` with a view, so `rows`
     * keeps waiting.
     */
    private static View result(NetSearchWordsActivity a) {
        Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.frame_search_result);
        return f instanceof SearchBookFragment && f.getView() != null ? f.getView().findViewById(R.id.recyclerview) : null;
    }

    // ---- rules ----

    @Test
    public void emptyFieldIsRefusedTypedKeywordSearchesAndNoMatchSaysSo() {
        NetSearchWordsActivity a = open(NetSearchWordsActivity.class, new Intent());
        EditText field = a.findViewById(R.id.edit_search);
        // A field holding only spaces gives the `search_null` toast and places no result fragment.
        field.setText("   ");
        shadowOf(a).clickMenuItem(R.id.ab_search);
        waitFor(() -> true);
        assertEquals(a.getString(R.string.search_null), ShadowToast.getTextOfLatestToast());
        assertNull(a.getSupportFragmentManager().findFragmentById(R.id.frame_search_result));

        field.setText("迷雾");
        // The keyboard's search action runs the same search as the toolbar item.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(names(3), books(rows(() -> result(a), 1)));

        field.setText("没有这本书");
        shadowOf(a).clickMenuItem(R.id.ab_search);
        // A keyword with no match gives the `search_empty` toast and leaves the result list empty.
        waitFor(() -> a.getString(R.string.search_empty).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((RecyclerView) result(a)).getAdapter().getItemCount());
    }

    @Test
    public void rankingsFollowNewestMostSharedAndMostOpened() throws IOException {
        // One more share than the current maximum makes gid 10 the most shared. If the maximum is
        // 3, for example, 4 share logs are posted.
        int shares = server.state.shareCounts.values().stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
        for (int i = 0; i < shares; i++) post("Userlog/share_log", "gid=10&type_id=1&num=1&uid=0");
        // In the same way, one more open than the current maximum puts gid 11 first in the
        // most-opened ranking.
        int opens = server.state.openCounts.values().stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
        for (int i = 0; i < opens; i++) post("Index/goodsdetail", "language=cn&gid=11");
        String[] first = {"相声小段合集", "月亮上的兔子", "伊索寓言精选"};
        // Only the newest ranking has its second entry checked, and null skips the check for the
        // other two.
        String[] second = {"丝路往事", null, null};
        for (int tag = 0; tag < 3; tag++) {
            BooklistByRankingActivity a = open(BooklistByRankingActivity.class, new Intent().putExtra("rankingTag", tag));
            List<String> shown = books(rows(() -> a.findViewById(R.id.rv_speaker_booklist), 14));
            assertEquals(first[tag], shown.get(0));
            if (second[tag] != null) assertEquals(second[tag], shown.get(1));
        }
    }

    @Test
    public void categoryWithoutTagsHasOneAllTabOfAllItsBooks() {
        State.Category c = server.state.category(4);
        List<State.Tag> tags = new ArrayList<>(c.tags);
        // The tags are cleared and a copy is kept, so `finally` restores the category.
        c.tags.clear();
        try {
            CatelistActivity a = open(CatelistActivity.class, new Intent().putExtra("cateid", "4").putExtra("catename", "相声评书"));
            TabLayout tabs = a.findViewById(R.id.sliding_tabs);
            // With no tags, a single `str_all` tab lists all of the category's books.
            waitFor(() -> tabs.getTabCount() == 1);
            assertEquals(a.getString(R.string.str_all), tabs.getTabAt(0).getText().toString());
            assertEquals(names(12, 13, 14), books(rows(() -> pageList(a, 0), 3)));
        } finally {
            c.tags.addAll(tags);
        }
    }

    @Test
    public void unknownCategoryShowsTheRetryAreaAndRetryLoadsItOnceKnown() {
        // Category 99 is not in the catalogue.
        Intent unknown = new Intent().putExtra("cateid", "99").putExtra("catename", "无");
        CatelistActivity tags = open(CatelistActivity.class, unknown);
        // The tag screen shows its retry area and no tabs.
        waitFor(() -> tags.findViewById(R.id.state_container).getVisibility() == View.VISIBLE);
        assertEquals(0, ((TabLayout) tags.findViewById(R.id.sliding_tabs)).getTabCount());

        BooklistByCateActivity a = open(BooklistByCateActivity.class, unknown);
        View retry = a.findViewById(R.id.state_container);
        View list = a.findViewById(R.id.rv_speaker_booklist);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        // The book list screen shows the `load_nodata` toast and its retry area, and hides the
        // list.
        assertEquals(a.getString(R.string.load_nodata), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, list.getVisibility());

        // Adding category 99 with no books makes the retry succeed: the list becomes visible with
        // 0 rows and the retry area is hidden.
        State.Category empty = new State.Category();
        empty.id = 99;
        empty.name = "无";
        server.state.catalogue.categories.add(empty);
        try {
            retry.performClick();
            waitFor(() -> list.getVisibility() == View.VISIBLE);    // known now, and empty
            assertEquals(View.GONE, retry.getVisibility());
            assertEquals(0, ((RecyclerView) list).getAdapter().getItemCount());
        } finally {
            server.state.catalogue.categories.remove(empty);
        }
    }

    @Test
    public void listsChangeOnTheMainThreadAndLeavingMidLoadDropsTheLoadAndItsDialog() throws Exception {
        BooklistByRankingActivity ranking;
        // Holding the state's monitor during `setup` keeps the answer from arriving while the
        // screen is built.
        synchronized (server.state) {           // the stand-in answers once the screen is up
            ranking = open(BooklistByRankingActivity.class, new Intent().putExtra("rankingTag", 0));
        }
        // After `drain`, the answer has been loaded but not yet delivered to the main thread, so
        // the adapter is still empty. Only the main looper fills it.
        drain();                                // loaded, and not yet handed to the main thread
        assertEquals(0, ((RecyclerView) ranking.findViewById(R.id.rv_speaker_booklist)).getAdapter().getItemCount());
        rows(() -> ranking.findViewById(R.id.rv_speaker_booklist), 14);

        Intent cate = new Intent().putExtra("cateid", "4").putExtra("catename", "相声评书");
        // Each entry pairs a screen class with the intent it opens with.
        Object[][] screens = {{BooklistByRankingActivity.class, new Intent().putExtra("rankingTag", 1)},
                {BooklistByCateActivity.class, cate}, {CatelistActivity.class, cate},
                {BooklistBySpeakerActivity.class, new Intent().putExtra("speakername", "王守正")}};
        for (Object[] screen : screens) {
            ActivityController<? extends Activity> c;
            Dialog progress;
            synchronized (server.state) {
                c = Robolectric.buildActivity(((Class<?>) screen[0]).asSubclass(Activity.class), (Intent) screen[1]).setup();
                // The latest dialog after `setup` is taken as the screen's progress dialog, and
                // destroying the screen must dismiss it.
                progress = ShadowDialog.getLatestDialog();
                c.destroy();                    // the user leaves before the answer
            }
            assertFalse(progress.isShowing());
            drain();
            waitFor(() -> true);
            // After the answer arrives, a destroyed screen still shows nothing. CatelistActivity
            // has no `rv_speaker_booklist`, so its tab count is checked instead.
            View list = c.get().findViewById(R.id.rv_speaker_booklist);
            assertEquals(0, list != null ? ((RecyclerView) list).getAdapter().getItemCount()
                    : ((TabLayout) c.get().findViewById(R.id.sliding_tabs)).getTabCount());
        }
    }
}
