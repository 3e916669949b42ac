/*
 * Stand-in for the audiobook app's API server, for local runs and tests. It answers every
 * endpoint that the app's Urls names (POST <base>/app.php/Controller/action, form fields or
 * query string) from the catalogue file it ships (catalogue.json) and from the state it keeps in
 * memory (State), and serves GET <base>/files/<path> from its files folder.
 *
 * Payments: order endpoints only create unpaid orders, and payment reports are only recorded.
 * An order counts as paid only when its order code or payment id is in state.confirmedPayments,
 * which nothing in this server fills; only test code does.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.State.Book;
import standin.State.Category;
import standin.State.Code;
import standin.State.Order;
import standin.State.Product;
import standin.State.User;
import standin.State.UserBodan;

public final class ApiServer {

    /**
     * A code older than this many seconds is reported expired by useCode. State.now() counts in
     * seconds: subscriptionReport divides Google's millisecond purchaseTime by 1000 before
     * comparing it with State.now().
     */
    static final long CODE_TTL_SECONDS = 600;
    /**
     * Accepts either 11 digits starting with 1 whose second digit is 3, 4, 5, 7, 8 or 9, or 10
     * digits starting with 09. For example, 13800000000 matches and 12000000000 does not.
     */
    static final Pattern PHONE = Pattern.compile("^1[345789]\\d{9}$|^09\\d{8}$");
    /**
     * The local part may use letters, digits, underscore, dot and hyphen. The domain needs at
     * least one dot-terminated label followed by a final label of two or more letters.
     */
    static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9_.\\-]+@([A-Za-z0-9\\-]+\\.)+[A-Za-z]{2,}$");
    /** The answer to every activation code: one of the error codes SubscriptionFragment shows. */
    static final String KEY_CODE_REFUSED = "0x0018";

    /**
     * Public so that test code can read and seed it (for example confirmedPayments). Every route
     * handler runs while holding this object's monitor (see api), so handlers never interleave.
     */
    public final State state;
    /**
     * Absolute and normalised once here, so file() can compare each resolved request path against
     * it with startsWith.
     */
    private final Path files;
    /**
     * Bound to the loopback address only, so the server is reachable solely from this machine.
     */
    private final HttpServer server;
    /**
     * Four worker threads accept exchanges in parallel, but handler work is still serialised on
     * state.
     */
    private final ExecutorService pool;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Supplies the six-digit verification codes and the random six-digit suffix of every order
     * code.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * Maps "Controller/action", the path after /app.php/, to a handler. A handler returning a
     * JsonElement is sent as JSON; any other object (a String from alipay) is sent as its toString
     * text.
     */
    private final Map<String, Function<Req, Object>> routes = new HashMap<>();

    /**
     * Routes are filled in the constructor, before start() calls server.start(), so the map is
     * complete and only read once requests arrive.
     */
    private ApiServer(State state, Path files, int port) throws IOException {
        this.state = state;
        this.files = files.toAbsolutePath().normalize();
        // A backlog of 0 lets the system choose its default. Passing port 0 binds a free port,
        // which port() then reports.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(4);
        server.setExecutor(pool);
        server.createContext("/app.php", this::api);
        server.createContext("/files/", this::file);
        defineRoutes();
    }

    /**
     * The catalogue and files paths come from the system properties standin.catalogue and
     * standin.files. The defaults are relative, so they resolve against the working directory. An
     * unreadable catalogue surfaces as UncheckedIOException.
     */
    public static ApiServer start(int port) {
        Path catalogue = Path.of(System.getProperty("standin.catalogue", "stubs/server/catalogue.json"));
        Path files = Path.of(System.getProperty("standin.files", "stubs/server/files"));
        try {
            State.Catalogue c = new Gson().fromJson(Files.readString(catalogue, StandardCharsets.UTF_8), State.Catalogue.class);
            ApiServer s = new ApiServer(new State(c), files, port);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Reads the port actually bound, which differs from the requested one when start(0) was used.
     */
    public int port() { return server.getAddress().getPort(); }

    public String base() { return "http://127.0.0.1:" + port(); }

    /**
     * An optional first argument sets the port, default 8080. Joining the current thread never
     * returns, so the process keeps serving until it is killed.
     */
    public static void main(String[] args) throws InterruptedException {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stand-in API server at " + s.base() + "  (APP_INDEX = " + s.base() + "/app.php, NET_IMG = NET_MP3 = " + s.base() + "/files/)");
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ routes

    private void defineRoutes() {
        // catalogue
        routes.put("Index/recommend", this::recommend);
        // Newest first by creation time. sortedBooks breaks ties by ascending goodsid, so the
        // order is stable between calls.
        routes.put("Info/show_new_list", r -> list(sortedBooks(Comparator.comparingLong(Book::createdSeconds).reversed())));
        // Most opened first. A book never opened counts as 0, and ties fall back to goodsid.
        routes.put("Info/show_open_list", r -> list(sortedBooks(Comparator.comparingInt((Book b) -> count(state.openCounts, b.goodsid)).reversed())));
        // Most shared first, counted by Userlog/share_log.
        routes.put("Info/show_share_list", r -> list(sortedBooks(Comparator.comparingInt((Book b) -> count(state.shareCounts, b.goodsid)).reversed())));
        routes.put("Info/show_keyword", this::keywords);
        routes.put("Index/search", this::search);
        // The answer is {"Info":[{"Category":[...]},{}]}: a two-element array whose second element
        // is an empty object.
        routes.put("Index/category", r -> obj("Info", arr(obj("Category", map(state.catalogue.categories, this::categoryJson)), obj())));
        routes.put("Index/album", r -> obj("Info", arr(obj("Album", map(state.catalogue.bodans, this::publicBodanJson)), obj())));
        // Speaker ids are sent as strings, and images become absolute /files/ URLs.
        routes.put("Info/lecture", r -> obj("list", map(state.catalogue.speakers, s -> obj("id", "" + s.id, "name", s.name, "content", s.content, "img", fileUrl(s.img)))));
        routes.put("Index/categorydetail", this::categoryDetail);
        routes.put("Index/goodsdetail", this::albumInfo);
        // The public playlist wins over a user playlist with the same id (userFirst is false).
        routes.put("Index/albumdetail", r -> bodanBooks(r.s("cid"), false));
        // per user lists
        routes.put("Index/user_goods_open_log", this::recordList);
        routes.put("Userinfo/del_user_goods_open_log", this::recordDel);
        routes.put("Userinfo/show_collect", r -> list(booksOf(state.collections.get(r.n("uid")))));
        routes.put("Userinfo/addcollect", this::collectAdd);
        routes.put("Userinfo/goods_is_collect", this::collectCheck);
        routes.put("Userinfo/delcollect", this::collectDel);
        routes.put("Userinfo/grade", this::grade);
        routes.put("Userlog/share_log", this::share);
        routes.put("Userlog/user_login_log", this::loginReport);
        routes.put("Userinfo/feedback", this::feedback);
        // user playlists
        routes.put("Useralbum/insert_album", this::bodanAdd);
        routes.put("Useralbum/show_album", this::bodanList);
        routes.put("Useralbum/del_album", this::bodanDel);
        routes.put("Useralbum/add_goods_album", this::bodanAddBook);
        routes.put("Useralbum/show_album_detail", r -> bodanBooks(r.s("albumid"), true));
        routes.put("Useralbum/edit_album", this::bodanEdit);
        routes.put("Useralbum/del_goods_album", this::bodanDelBook);
        // accounts
        routes.put("User/phone_code", r -> issueCode(r.s("phone"), r.s("k"), false));
        routes.put("User/mail_code", r -> issueCode(r.s("email"), r.s("k"), true));
        routes.put("User/register", this::register);
        routes.put("User/account_login", this::login);
        routes.put("User/verify_acount_be", r -> result(state.userByLogin(r.s("login_name")) != null ? 1 : 0));
        routes.put("User/find_pass", this::findPassword);
        routes.put("User/verify_bind", this::verifyBind);
        routes.put("User/bind_acount", this::bind);
        routes.put("User/edit_pass", this::changePassword);
        routes.put("User/edit_user_info", this::changeUserInfo);
        routes.put("User/show_user_info", this::userInfo);
        // notices and messages
        routes.put("News/show_notice_context", this::notice);
        routes.put("News/show_title", this::noticeAll);
        routes.put("News/news_change_status", this::noticeRead);
        routes.put("Usermsg/user_msg_list", this::messages);
        routes.put("Usermsg/user_msg_status", this::messageRead);
        // money
        routes.put("Alipay/order_cash", r -> alipay(newOrder(r, "1")));
        routes.put("Alipay/order_cash_one", r -> alipay(newOrder(r, "3")));
        routes.put("Wechatpay/order_cash", r -> wechat(newOrder(r, "1")));
        routes.put("Wechatpay/order_cash_one", r -> wechat(newOrder(r, "3")));
        routes.put("Order/order_cash", r -> orderCode(newOrder(r, "1")));
        routes.put("Order/order_cash_one", r -> orderCode(newOrder(r, "3")));
        routes.put("Bank/ios_android_pay", r -> payReport(r, "1", "Bank/ios_android_pay"));
        routes.put("Order/ios_android_pay_one", r -> payReport(r, "3", "Order/ios_android_pay_one"));
        routes.put("Bank/ios_android_pay_one", r -> payReport(r, "3", "Bank/ios_android_pay_one"));
        routes.put("Android/con", this::subscriptionReport);
        routes.put("Userinfo/show_order", this::orderList);
        routes.put("Userinfo/goods_is_buy", this::checkBookBuy);
        routes.put("Userinfo/auto_vip_status", this::subState);
        routes.put("Ios/verify_con", r -> result(activeSub(r.i("uid"), "ios") ? 1 : 0));
        routes.put("Order/order_keycode", this::keyCode);
    }

    // ------------------------------------------------------------------ catalogue endpoints

    private Object recommend(Req r) {
        // Keeps catalogue order among the books flagged recommend.
        List<Book> rec = new ArrayList<>();
        for (Book b : state.catalogue.books) if (b.recommend) rec.add(b);
        return obj("Info", arr(
                obj("Recommend", map(rec, this::bookJson)),
                obj("Images", map(state.catalogue.banners, b -> obj("img", fileUrl(b.img), "gid", b.gid, "cid", b.cid,
                        "url", b.url == null ? "" : b.url.startsWith("http") ? b.url : fileUrl(b.url)))),
                obj("Album", map(state.catalogue.bodans, this::publicBodanJson))));
    }

    private Object keywords(Req r) {
        JsonArray a = new JsonArray();
        int id = 1;
        // Ids are numbered from 1 in catalogue order. name and keyword carry the same text.
        for (String k : state.catalogue.hot_keywords) a.add(obj("id", id++, "name", k, "keyword", k));
        return obj("list", a);
    }

    private Object search(Req r) {
        // s() treats empty and "null" as absent, so a blank name falls back to keyword.
        String k = r.s("name") != null ? r.s("name") : r.s("keyword");
        List<Book> found = new ArrayList<>();
        if (k != null) {
            // Matching is a case-insensitive substring test on the title or spetcher. A query that
            // is blank after trimming matches nothing, so "  " gives an empty list.
            String q = k.trim().toLowerCase(Locale.ROOT);
            for (Book b : state.catalogue.books)
                if (!q.isEmpty() && (b.name.toLowerCase(Locale.ROOT).contains(q) || b.spetcher.toLowerCase(Locale.ROOT).contains(q))) found.add(b);
        }
        return list(found);
    }

    /** By gid: that one book (BookinfoByIDActivity reads element 0). Else the books of category cid. */
    private Object categoryDetail(Req r) {
        List<Book> books = new ArrayList<>();
        Category c;
        // gid takes precedence over cid when both are sent.
        if (r.s("gid") != null) {
            Book b = state.book(r.i("gid"));
            // A gid the server doesn't know answers {"result":0}.
            if (b == null) return result(0);
            books.add(b);
            // May be null when the book's categoryid is unknown; the tags then come out empty.
            c = state.category(b.categoryid);
        } else {
            c = state.category(r.i("cid"));
            if (c == null) return result(0);   // a category the server doesn't know
            for (Book b : state.catalogue.books) if (b.categoryid == c.id) books.add(b);
        }
        // c is null only on the gid path. On the cid path an unknown category has already
        // returned.
        JsonArray tags = c == null ? new JsonArray() : map(c.tags, t -> obj("id", t.id, "name", t.name));
        return obj("Info", arr(obj("Categorydetail", map(books, this::bookJson)), obj("Tags", tags)));
    }

    /** The book's chapters; counts one open, and refreshes the play record of a known uid. */
    private Object albumInfo(Req r) {
        // r.i gives null for an absent or non-numeric gid; every answer below then depends on
        // state.book.
        Book b = state.book(r.i("gid"));
        if (b == null) return result(0);   // a book the server doesn't know (or no longer has)
        // Every detail request counts as an open, even without a uid; Info/show_open_list sorts by
        // these counts.
        state.openCounts.merge(b.goodsid, 1, Integer::sum);
        if (state.user(r.i("uid")) != null) {
            // A LinkedHashMap keyed by gid, holding the time of the last open and wrapped for
            // synchronised access, created on a user's first open.
            Map<Integer, Long> rec = state.playRecords.computeIfAbsent(r.i("uid"), k -> Collections.synchronizedMap(new LinkedHashMap<>()));
            // put on an existing key keeps its old position, so the entry is removed first.
            // Example: opens of 5, 7, 5 leave the order 7, 5, which recordList reverses to 5, 7.
            rec.remove(b.goodsid);            // re-insert: the map's order is the order of last opens
            rec.put(b.goodsid, State.now());
        }
        // Each chapter carries its book's goodsid. The url is passed as stored, not through
        // fileUrl.
        return obj("list", map(b.chapters, ch -> obj("id", ch.id, "goodsid", b.goodsid, "name", ch.name, "url", ch.url)));
    }

    /** BODAN_INFO_LIST (public bodans, param cid) and BODAN_DETAIL (user bodans, param albumid). */
    private Object bodanBooks(String idText, boolean userFirst) {
        // toLong gives null for absent, non-numeric or "null" text, and that answers {"result":0}.
        Long id = toLong(idText);
        if (id == null) return result(0);
        UserBodan ub = state.bodans.get(id);
        // For user playlists (userFirst), a user playlist with this id is chosen before a public
        // one with the same id.
        if (userFirst && ub != null) return obj("Albumdetail", map(booksOf(ub.books), this::bookJson));
        for (State.Bodan pb : state.catalogue.bodans)
            if (pb.id == id) return obj("Albumdetail", map(booksOf(pb.books), this::bookJson));
        // Reached only when userFirst is false and no public playlist has the id.
        if (ub != null) return obj("Albumdetail", map(booksOf(ub.books), this::bookJson));
        return result(0);
    }

    // ------------------------------------------------------------------ per-user lists

    private Object recordList(Req r) {
        // An absent uid becomes -1 through n(), finds no record, and gives an empty list.
        List<Integer> gids = new ArrayList<>(state.playRecords.getOrDefault(r.n("uid"), Map.of()).keySet());
        Collections.reverse(gids);        // most recently opened first
        return list(booksOf(gids));
    }

    private Object recordDel(Req r) {
        Map<Integer, Long> rec = state.playRecords.get(r.n("uid"));
        // 1 only when that gid was in the user's record; removing an absent gid answers 0.
        return result(rec != null && r.i("gid") != null && rec.remove(r.i("gid")) != null ? 1 : 0);
    }

    private Object collectAdd(Req r) {
        User u = state.user(r.i("uid"));
        Book b = state.book(r.i("gid"));
        if (u == null || b == null) return result(0);
        // A copy-on-write list lets readers iterate while it changes.
        List<Integer> l = state.collections.computeIfAbsent(u.id, k -> new CopyOnWriteArrayList<>());
        // New collections go to the front, so show_collect lists the newest first. A repeated add
        // still answers 1 but doesn't move the book.
        if (!l.contains(b.goodsid)) l.add(0, b.goodsid);
        return result(1);
    }

    private Object collectCheck(Req r) {
        // 2 marks an unknown user, distinct from 0, which means not collected.
        if (state.user(r.i("uid")) == null) return result(2);
        List<Integer> l = state.collections.get(r.i("uid"));
        return result(l != null && r.i("gid") != null && l.contains(r.i("gid")) ? 1 : 0);
    }

    private Object collectDel(Req r) {
        List<Integer> l = state.collections.get(r.n("uid"));
        // r.i gives a boxed Integer, so List.remove(Object) removes by value, not by index.
        return result(l != null && r.i("gid") != null && l.remove(r.i("gid")) ? 1 : 0);
    }

    private Object grade(Req r) {
        Book b = state.book(r.i("gid"));
        Integer g = r.i("grade");
        // Grades outside 0 to 10 inclusive are refused.
        if (b == null || g == null || g < 0 || g > 10) return result(0);
        // Every grade is appended, so one user may grade the same book many times.
        state.grades.computeIfAbsent(b.goodsid, k -> new CopyOnWriteArrayList<>()).add(g);
        // count is the number of grades including this one. grade is State's text for the book's
        // grade.
        return obj("result", 1, "uid_info", obj("gid", b.goodsid, "grade", state.gradeText(b), "count", state.grades.get(b.goodsid).size()));
    }

    private Object share(Req r) {
        // gid is preferred, and goodsid is read only when gid is absent.
        Book b = state.book(r.i("gid") != null ? r.i("gid") : r.i("goodsid"));
        if (b == null) return result(0);
        state.shareCounts.merge(b.goodsid, 1, Integer::sum);
        return result(1);
    }

    private Object loginReport(Req r) {
        Integer uid = r.i("uid");
        // An anonymous report is stored with uid 0.
        state.loginReports.add(new State.LoginReport(uid == null ? 0 : uid, State.now()));
        return result(1);
    }

    private Object feedback(Req r) {
        String text = r.s("content");
        // Blank or missing feedback text is refused. device is optional and may be null.
        if (text == null || text.isBlank()) return result(0);
        Integer uid = r.i("uid");
        state.feedback.add(new State.Feedback(uid == null ? 0 : uid, text, r.s("device"), State.now()));
        return result(1);
    }

    // ------------------------------------------------------------------ user playlists

    private Object bodanAdd(Req r) {
        User u = state.user(r.i("uid"));
        String name = r.s("name");
        if (u == null || name == null || name.isBlank()) return result(0);
        UserBodan b = new UserBodan();
        // Ids come from a shared counter, so they rise in creation order; bodanList sorts on them.
        b.id = state.nextBodanId.getAndIncrement();
        b.uid = u.id;
        b.name = name.trim();
        state.bodans.put(b.id, b);
        return obj("result", 1, "id", b.id);
    }

    private Object bodanList(Req r) {
        Integer uid = r.i("uid");
        List<UserBodan> mine = new ArrayList<>();
        // A missing uid matches no playlist. Otherwise b.uid == uid unboxes uid.
        for (UserBodan b : state.bodans.values()) if (uid != null && b.uid == uid) mine.add(b);
        // Sorted by id, which gives creation order, because the map's iteration order is not
        // relied on.
        mine.sort(Comparator.comparingLong(b -> b.id));
        return obj("list", map(mine, b -> {
            Book first = b.books.isEmpty() ? null : state.book(b.books.get(0));
            // The cover is the first book's img, or cms/bodan.png for an empty playlist or a first
            // book that is gone.
            return obj("id", b.id, "name", b.name, "img", fileUrl(first != null ? first.img : "cms/bodan.png"));
        }));
    }

    private Object bodanDel(Req r) {
        Long id = toLong(r.s("id"));
        UserBodan b = id == null ? null : state.bodans.get(id);
        // Only the owner may delete: the uid must be given and equal the playlist's uid.
        if (b == null || r.i("uid") == null || b.uid != r.i("uid")) return result(0);
        state.bodans.remove(id);
        return result(1);
    }

    private Object bodanAddBook(Req r) {
        Long id = toLong(r.s("albumid"));
        UserBodan b = id == null ? null : state.bodans.get(id);
        Book book = state.book(r.i("gid"));
        if (b == null || book == null) return result(0);
        // 2 marks a book already in the playlist. Otherwise the book is appended at the end.
        if (b.books.contains(book.goodsid)) return result(2);
        b.books.add(book.goodsid);
        return result(1);
    }

    private Object bodanEdit(Req r) {
        Long id = toLong(r.s("albumid"));
        UserBodan b = id == null ? null : state.bodans.get(id);
        String name = r.s("name");
        if (b == null || name == null || name.isBlank()) return result(0);
        // The name is trimmed; a blank name was refused above.
        b.name = name.trim();
        return result(1);
    }

    private Object bodanDelBook(Req r) {
        Long id = toLong(r.s("albumid"));
        UserBodan b = id == null ? null : state.bodans.get(id);
        // Removal is by value because r.i returns an Integer. A gid not in the playlist answers 0.
        return result(b != null && r.i("gid") != null && b.books.remove(r.i("gid")) ? 1 : 0);
    }

    // ------------------------------------------------------------------ accounts

    /** k "1" (register/bind): the account must be free. k "0" (find password): it must exist. */
    private Object issueCode(String account, String k, boolean email) {
        if (account == null) return result(0);
        // Email accounts are lowercased, matching normalise(), so the code is stored under the
        // same key that register and bind later look up.
        account = email ? account.trim().toLowerCase(Locale.ROOT) : account.trim();
        // 3 marks an account that fails the phone or email format.
        if (!(email ? EMAIL : PHONE).matcher(account).matches()) return result(3);
        // Any k other than "0" is treated as registering or binding.
        boolean recover = "0".equals(k);
        boolean exists = state.userByLogin(account) != null;
        // 2 is returned for an existing account with k not "0", or for a missing account with k
        // "0".
        if (recover != exists) return result(2);
        Code c = new Code();
        c.account = account;
        // Always six digits, zero-padded: a draw of 4211 gives "004211".
        c.code = String.format("%06d", random.nextInt(1_000_000));
        c.k = recover ? "0" : "1";
        c.issued = State.now();
        // One code per account: a new request replaces the earlier code, used or not.
        state.codes.put(account, c);
        // Printed to standard output, since nothing here sends the code to the phone or mailbox.
        System.out.println("[standin] verification code for " + account + " (k=" + c.k + "): " + c.code);
        return result(1);
    }

    /** 0 = good, 4 = wrong or none, 2 = expired. A good code is used up only if consume. */
    private int useCode(String account, String code, String k, boolean consume) {
        Code c = account == null ? null : state.codes.get(account);
        // The code must match the purpose it was issued for, so a find-password code (k "0")
        // cannot register an account. A used code also answers 4.
        if (c == null || c.used || code == null || !c.code.equals(code.trim()) || !c.k.equals(k)) return 4;
        // Expiry is checked only after a match. Example: issued at 1000 and checked at 1601, the
        // age 601 exceeds 600, giving 2.
        if (State.now() - c.issued > CODE_TTL_SECONDS) return 2;
        // With consume false the code stays usable; findPassword checks first and consumes later.
        c.used = consume;
        return 0;
    }

    /** "phone" or "email" from the login_type given (if any) and the name's format; null if they disagree. */
    private static String accountType(String name, String loginType) {
        // A name matching neither pattern, or a null name, gives null.
        String byFormat = name == null ? null : PHONE.matcher(name).matches() ? "phone" : EMAIL.matcher(name).matches() ? "email" : null;
        if (loginType == null) return byFormat;
        // login_type is matched by substring: any text containing "phone" means phone. A
        // login_type of "email" with a phone-shaped name gives null.
        String given = loginType.contains("phone") ? "phone" : loginType.contains("email") ? "email" : null;
        return given != null && given.equals(byFormat) ? given : null;
    }

    private static String normalise(String name, String type) {
        return "email".equals(type) ? name.trim().toLowerCase(Locale.ROOT) : name.trim();
    }

    private Object register(Req r) {
        // The password is taken raw, neither trimmed nor checked for the text "null"; only an
        // absent or empty one is refused.
        String pass = r.raw("login_pass");
        if (pass == null || pass.isEmpty()) return result(0);
        String name = r.s("login_name") == null ? null : r.s("login_name").trim();
        String type = accountType(name, r.s("login_type"));
        // 6 is returned when the account type is missing or contradicts the name's format.
        if (type == null) return result(6);
        name = normalise(name, type);
        // The taken-account check (5) comes before the code check, so it doesn't use up a valid
        // code.
        if (state.userByLogin(name) != null) return result(5);
        // A wrong, expired or wrong-purpose code gives 4. A good code is consumed here, before the
        // user exists.
        if (useCode(name, r.s("code"), "1", true) != 0) return result(4);
        User u = new User();
        u.id = state.nextUserId.getAndIncrement();
        u.password = pass;
        if (type.equals("phone")) u.phone = name; else u.email = name;
        // The default nickname is a fixed prefix plus the new id.
        u.nickname = "听友" + u.id;
        u.create_time = State.now();
        state.users.put(u.id, u);
        // Each new user gets their own copy of every catalogue welcome message, all stamped with
        // the creation time; messages() then orders them by id.
        for (String text : state.catalogue.welcome_messages) {
            State.Message m = new State.Message();
            m.id = state.nextMessageId.getAndIncrement();
            m.uid = u.id;
            m.content = text;
            m.create_time = u.create_time;
            state.messages.add(m);
        }
        return obj("result", 1, "uid_info", obj("uid", u.id));
    }

    private Object login(Req r) {
        String pass = r.raw("login_pass");
        // 2 means no password was given, 3 an unknown login name, and 0 a wrong password.
        if (pass == null || pass.isEmpty()) return result(2);
        // The name is only trimmed here; lookup is left to State.userByLogin.
        User u = state.userByLogin(r.s("login_name") == null ? null : r.s("login_name").trim());
        if (u == null) return result(3);
        if (!pass.equals(u.password)) return result(0);
        return obj("result", 1, "uid_info", obj("uid", u.id));
    }

    private Object findPassword(Req r) {
        String name = r.s("login_name") == null ? null : r.s("login_name").trim();
        User u = state.userByLogin(name);
        String pass = r.raw("login_pass");
        if (u == null || pass == null || pass.isEmpty()) return result(0);
        // Lowercased when the name looks like an email, the same key issueCode stored the code
        // under.
        String account = name.contains("@") ? name.toLowerCase(Locale.ROOT) : name;
        // Checks without consuming. If the new password equals the old one (3), the code is still
        // valid for another try.
        int c = useCode(account, r.s("code"), "0", false);
        // Passes useCode's own answer through: 4 for a wrong code, 2 for an expired one.
        if (c != 0) return result(c);
        if (pass.equals(u.password)) return result(3);
        // Consumes the code that was just verified.
        useCode(account, r.s("code"), "0", true);
        u.password = pass;
        return result(1);
    }

    /** 1 = binding needs no password (the user has none); 0 = the user's password is needed. */
    private Object verifyBind(Req r) {
        User u = state.user(r.i("uid"));
        // An unknown uid also gives 0.
        return result(u != null && (u.password == null || u.password.isEmpty()) ? 1 : 0);
    }

    private Object bind(Req r) {
        User u = state.user(r.i("uid"));
        // 6 covers an unknown user as well as an unusable account name.
        if (u == null) return result(6);
        String name = r.s("login_name") == null ? null : r.s("login_name").trim();
        String type = accountType(name, r.s("login_type"));
        if (type == null) return result(6);
        name = normalise(name, type);
        boolean needsPassword = u.password != null && !u.password.isEmpty();
        // The password is checked only when the user has one; verifyBind tells the app which case
        // applies.
        if (needsPassword && !u.password.equals(r.raw("login_pass"))) return result(0);
        if (state.userByLogin(name) != null) return result(5);
        if (useCode(name, r.s("code"), "1", true) != 0) return result(4);
        // Overwrites any phone or email already bound of the same type.
        if (type.equals("phone")) u.phone = name; else u.email = name;
        return result(1);
    }

    private Object changePassword(Req r) {
        String pass = r.raw("login_pass"), old = r.raw("old_login_pass");
        // 2 is returned for a missing uid or a missing or empty new or old password.
        if (r.i("uid") == null || pass == null || pass.isEmpty() || old == null || old.isEmpty()) return result(2);
        User u = state.user(r.i("uid"));
        if (u == null) return result(0);
        // 4 means the old password doesn't match.
        if (!old.equals(u.password)) return result(4);
        u.password = pass;
        return result(1);
    }

    private Object changeUserInfo(Req r) {
        User u = state.user(r.i("uid"));
        if (u == null) return result(0);
        // Only non-blank fields overwrite, so sending just one field leaves the other as it was.
        if (r.s("nickname") != null) u.nickname = r.s("nickname");
        if (r.s("img") != null) u.img = r.s("img");
        return result(1);
    }

    private Object userInfo(Req r) {
        User u = state.user(r.i("uid"));
        if (u == null) return result(0);
        JsonArray bound = new JsonArray();
        // info_detal lists one entry per bound account, phone first.
        if (u.phone != null) bound.add(obj("login_type", "phone", "login_name", u.phone));
        if (u.email != null) bound.add(obj("login_type", "email", "login_name", u.email));
        return obj("result", 1,
                "info", obj("id", u.id, "img", u.img == null ? "" : u.img, "nickname", u.nickname == null ? "" : u.nickname, "status", u.status),
                "info_vip", obj("vip_end_time", state.vipEnd(u.id), "vip_lift_time", 0),
                "info_detal", bound);
    }

    // ------------------------------------------------------------------ notices and messages

    private Object notice(Req r) {
        Integer type = r.i("type_id");
        State.Notice newest = null;
        for (State.Notice n : state.catalogue.notices)
            if (type != null && n.type_id == type && (newest == null || State.seconds(n.create_time) > State.seconds(newest.create_time))) newest = n;
        if (newest == null) return result(0);
        return obj("result", 1, "Info", obj("id", newest.id, "title", newest.title, "context", newest.context, "create_time", State.seconds(newest.create_time)));
    }

    private Object noticeAll(Req r) {
        // An absent type_id defaults to type 2.
        int type = r.i("type_id") == null ? 2 : r.i("type_id");
        // Without a uid (-1) the read set is empty, so every notice shows is_read 0.
        Set<Integer> read = state.noticesRead.getOrDefault(r.n("uid"), Set.of());
        List<State.Notice> l = new ArrayList<>();
        for (State.Notice n : state.catalogue.notices) if (n.type_id == type) l.add(n);
        // Sorted oldest first by creation time.
        l.sort(Comparator.comparingLong(n -> State.seconds(n.create_time)));
        return obj("news_list", map(l, n -> obj("id", n.id, "title", n.title, "context", n.context, "img", fileUrl(n.img),
                "create_time", State.seconds(n.create_time), "is_read", read.contains(n.id) ? 1 : 0)));
    }

    private Object noticeRead(Req r) {
        User u = state.user(r.i("uid"));
        Integer nid = r.i("nid");
        // nid must belong to a catalogue notice. The lambda can use nid because it is effectively
        // final.
        boolean known = nid != null && state.catalogue.notices.stream().anyMatch(n -> n.id == nid);
        if (u == null || !known) return result(0);
        // A set, so marking the same notice twice is harmless.
        state.noticesRead.computeIfAbsent(u.id, k -> ConcurrentHashMap.newKeySet()).add(nid);
        return result(1);
    }

    private Object messages(Req r) {
        Integer uid = r.i("uid");
        List<State.Message> l = new ArrayList<>();
        for (State.Message m : state.messages) if (uid != null && m.uid == uid) l.add(m);
        // Ordered by time, then id, so messages created in the same second keep their creation
        // order.
        l.sort(Comparator.comparingLong((State.Message m) -> m.create_time).thenComparingInt(m -> m.id));
        return obj("list", map(l, m -> obj("id", m.id, "content", m.content, "create_time", m.create_time, "status", m.status)));
    }

    private Object messageRead(Req r) {
        Integer uid = r.i("uid"), umid = r.i("umid");
        for (State.Message m : state.messages)
            if (uid != null && umid != null && m.uid == uid && m.id == umid) { m.status = 1; return result(1); }
        return result(0);
    }

    // ------------------------------------------------------------------ money

    /** Creates an unpaid order from the content= fields, or returns an error code text. */
    private Object newOrder(Req r, String buyType) {
        // Fields come from the content= query string (with a top-level fallback). buyType "1" buys
        // a product by productId; "3" buys one book by gid.
        Integer uid = r.ci("userId");
        // Errors are returned as code texts, not orders; the callers tell them apart with
        // instanceof Order.
        if (uid == null) return "0x0005";
        if (state.user(uid) == null) return "0x0006";
        String cash = r.c("cash");
        String item = buyType.equals("1") ? r.c("productId") : r.c("gid");
        if (cash == null || item == null) return "0x0007";
        String listPrice;
        if (buyType.equals("1")) {
            Product p = state.product(item);
            if (p == null) return "0x0003";
            listPrice = p.cash;
        } else {
            Book b = state.book(toInt(item));
            if (b == null) return "0x0003";
            // A book that isn't priced, or whose price differs from the one sent, gives 0x0009.
            if (!b.priced()) return "0x0009";
            // A book the user already bought cannot be ordered again.
            if (state.bookBought(uid, b.goodsid)) return "0x0011";
            // The item is canonicalised to the book's own id text, so "007" is stored as "7".
            item = "" + b.goodsid;
            listPrice = b.CNcash;
        }
        // Compared as numbers: "30" equals "30.00", and a non-numeric cash is a mismatch.
        if (!samePrice(cash, listPrice)) return "0x0009";
        Order o = new Order();
        o.id = state.nextOrderId.getAndIncrement();
        o.uid = uid;
        // The order code is "SI", then the current milliseconds, then six random zero-padded
        // digits.
        o.order_code = String.format("SI%d%06d", System.currentTimeMillis(), random.nextInt(1_000_000));
        o.buy_type = buyType;
        o.buy_type_id = item;
        o.cash = cash;
        o.currency = r.c("currency") == null ? "" : r.c("currency");
        o.create_time = State.now();
        // The order stays unpaid until state.isPaid accepts it.
        state.orders.add(o);
        return o;
    }

    private Object alipay(Object made) {
        // An error code text is wrapped as {"result":code}.
        if (!(made instanceof Order o)) return obj("result", made);
        o.pay_name = "alipay";
        // total_amount has two decimals, rounded half up: "30" gives "30.00" and "9.995" gives
        // "10.00".
        JsonObject biz = obj("out_trade_no", o.order_code, "total_amount", new BigDecimal(o.cash).setScale(2, RoundingMode.HALF_UP).toPlainString(),
                "subject", itemName(o), "product_code", "QUICK_MSECURITY_PAY");
        // The answer is a plain String, so api() sends it as text/plain. The timestamp is local
        // time without fractional seconds, with T replaced by a space. Encoded values use form
        // encoding.
        return "app_id=2021000000000000&method=alipay.trade.app.pay&format=JSON&charset=utf-8&sign_type=RSA2&version=1.0"
                + "&timestamp=" + enc(LocalDateTime.now().withNano(0).toString().replace('T', ' '))
                + "&biz_content=" + enc(biz.toString()) + "&sign=standin-unsigned";
    }

    private Object wechat(Object made) {
        if (!(made instanceof Order o)) return obj("result", made);
        o.pay_name = "wechat";
        o.pay_code = "wx" + o.order_code;   // the prepay id doubles as the payment id a test may confirm
        // con is itself JSON, serialised to text and embedded as a string value.
        return obj("con", obj("prepay_id", o.pay_code).toString(), "order_code", o.order_code);
    }

    private Object orderCode(Object made) {
        // On error, order_code is empty. On success the result is "0x0001" together with the new
        // order's code.
        if (!(made instanceof Order o)) return obj("result", made, "order_code", "");
        return obj("result", "0x0001", "order_code", o.order_code);
    }

    /**
     * VIP_PAY / BOOK_PAY: records what the app reports and attaches the payment id to the order.
     * "success" only when that order's payment is in confirmedPayments; else "0x0002" (silent).
     */
    private Object payReport(Req r, String buyType, String endpoint) {
        Integer uid = r.ci("userId");
        String payCode = r.c("pay_code"), orderCode = r.c("order_code");
        String item = buyType.equals("1") ? r.c("productId") : r.c("gid");
        // Recorded before any check, so refused reports are kept too.
        state.paymentReports.add(new State.PaymentReport(endpoint, uid == null ? 0 : uid, orderCode, payCode, r.contentFields(), State.now()));
        if (uid == null) return obj("result", "0x0005");
        if (state.user(uid) == null) return obj("result", "0x0006");
        // payCode is non-null past this point, which the loop's payCode.equals relies on.
        if (payCode == null || item == null) return obj("result", "0x0007");
        // The product or book named must exist for the buy type.
        if (buyType.equals("1") ? state.product(item) == null : state.book(toInt(item)) == null) return obj("result", "0x0003");
        // The order named by order_code (ignored unless it is this user's order for this item), and
        // the order that already carries this payment id; one payment id pays one order only.
        Order byCode = null, byPay = null;
        for (Order x : state.orders) {
            // same holds when the order is this user's, for this buy type and this item.
            boolean same = x.uid == uid && buyType.equals(x.buy_type) && item.equals(x.buy_type_id);
            // An order_code naming a different user's or item's order is ignored, not refused.
            if (orderCode != null && orderCode.equals(x.order_code) && same) byCode = x;
            if (payCode.equals(x.pay_code)) {
                // A payment id already on an order for another user or item is refused.
                if (!same) return obj("result", "0x0011");
                byPay = x;
            }
        }
        // order_code and payment id pointing at two different orders is refused.
        if (byCode != null && byPay != null && byCode != byPay) return obj("result", "0x0011");
        Order o = byCode != null ? byCode : byPay;
        // With no matching order, the payment is attached to a new order built from the report's
        // own cash and currency.
        if (o == null) {
            o = new Order();
            o.id = state.nextOrderId.getAndIncrement();
            o.uid = uid;
            o.order_code = String.format("SI%d%06d", System.currentTimeMillis(), random.nextInt(1_000_000));
            o.buy_type = buyType;
            o.buy_type_id = item;
            o.cash = r.c("cash") == null ? "" : r.c("cash");
            o.currency = r.c("currency") == null ? "" : r.c("currency");
            o.create_time = State.now();
            state.orders.add(o);
        } else if (o.pay_code != null && !o.pay_code.equals(payCode)) {
            return obj("result", "0x0011");
        }
        o.pay_code = payCode;
        o.pay_name = r.c("pay_name") == null ? "" : r.c("pay_name");
        Long t = toLong(r.c("pay_time"));
        // Example: a reported time 100 s ahead of now is stored as now. A missing, zero or
        // non-numeric time also gives now.
        o.pay_time = t != null && t > 0 ? Math.min(t, State.now()) : State.now();   // never in the future
        // Paid or not is decided only by state.isPaid; 0x0002 otherwise.
        return obj("result", state.isPaid(o) ? "success" : "0x0002", "order_code", o.order_code);
    }

    /** VIP_PAY_SUB: con = the Google purchase JSON. 1 only when its orderId is a confirmed payment. */
    private Object subscriptionReport(Req r) {
        Integer uid = r.i("uid");
        JsonObject p;
        try {
            // Any parse failure, including a body that isn't a JSON object, leaves p null.
            p = JsonParser.parseString(r.raw("con")).getAsJsonObject();
        } catch (RuntimeException e) {
            p = null;
        }
        String orderId = p == null ? null : str(p, "orderId");
        String token = p == null ? null : str(p, "purchaseToken");
        String productId = p == null ? null : str(p, "productId");
        // When productId is missing, the first entry of a productIds array is used.
        if (productId == null && p != null && p.has("productIds") && p.get("productIds").isJsonArray() && p.getAsJsonArray("productIds").size() > 0)
            productId = p.getAsJsonArray("productIds").get(0).getAsString();
        // orderId is preferred as the payment id, with purchaseToken as the fallback.
        String payCode = orderId != null ? orderId : token;
        // String.valueOf records an absent con as the text "null".
        state.paymentReports.add(new State.PaymentReport("Android/con", uid == null ? 0 : uid, null, payCode, Map.of("con", String.valueOf(r.raw("con"))), State.now()));
        Product prod = state.product(productId);
        // The user, a payment id and a known product are all required.
        if (state.user(uid) == null || payCode == null || prod == null) return result(0);
        Order o = null;
        // The last order carrying this payment id is taken.
        for (Order x : state.orders) if (payCode.equals(x.pay_code)) o = x;
        // A payment id already used for another user or product answers 0.
        if (o != null && (o.uid != uid || !prod.id.equals(o.buy_type_id))) return result(0);
        if (o == null) {
            o = new Order();
            o.id = state.nextOrderId.getAndIncrement();
            o.uid = uid;
            o.order_code = String.format("SI%d%06d", System.currentTimeMillis(), random.nextInt(1_000_000));
            o.buy_type = "1";
            o.buy_type_id = prod.id;
            o.cash = prod.cash;
            o.currency = "";
            o.pay_name = "google_sub";
            o.pay_code = payCode;
            // purchaseTime is in milliseconds; a value that isn't a number gives null. Example:
            // 5000 ms becomes 5 s, and is capped at the creation time.
            Long ms = p.has("purchaseTime") ? toLong(p.get("purchaseTime").getAsString()) : null;
            o.create_time = State.now();
            o.pay_time = ms != null && ms > 0 ? Math.min(ms / 1000, o.create_time) : o.create_time;
            state.orders.add(o);
        }
        return result(state.isPaid(o) ? 1 : 0);
    }

    private Object orderList(Req r) {
        Integer uid = r.i("uid");
        // Without a uid the list is empty, not an error.
        if (uid == null) return obj("list", new JsonArray());
        // End times keyed by order id. Book orders fall back to 0 in end_time below.
        Map<Integer, Long> ends = state.vipEnds(uid);
        // Oldest first, as stored: SubscriptionFragment reverses the list to show the newest first
        // and takes its first row (the newest order) as the current plan.
        List<Order> paid = state.paidOrders(uid);
        // Only paid orders are listed, and order_status is always 1.
        return obj("list", map(paid, o -> {
            boolean vip = "1".equals(o.buy_type);
            Product p = vip ? state.product(o.buy_type_id) : null;
            // buy_time carries the product id for VIP orders and is empty for books.
            return obj("id", o.id, "order_code", o.order_code, "pay_code", o.pay_code == null ? "" : o.pay_code,
                    "buy_type", o.buy_type, "buy_type_id", o.buy_type_id, "buy_type_name", vip ? "会员" : "图书",
                    "buy_type_id_name", itemName(o), "buy_time", vip ? o.buy_type_id : "", "buy_time_name", p != null ? p.name : "",
                    "cash", o.cash, "pay_time", State.paidFrom(o), "end_time", ends.getOrDefault(o.id, 0L),
                    "create_time", o.create_time, "order_status", 1);
        }));
    }

    private Object checkBookBuy(Req r) {
        Integer uid = r.i("uid");
        // 2 marks an unknown user, distinct from 0, which means not bought.
        if (state.user(uid) == null) return result(2);
        Book b = state.book(r.i("gid"));
        return result(b != null && state.bookBought(uid, b.goodsid) ? 1 : 0);
    }

    private Object subState(Req r) {
        Integer uid = r.i("uid");
        Order sub = uid == null ? null : state.activeSubscription(uid);
        // A pay_name containing "ios" is reported as App Store; any other active subscription as
        // Google Play.
        String source = sub == null ? "" : sub.pay_name != null && sub.pay_name.contains("ios") ? "App Store" : "Google Play";
        return obj("result", 1, "info", obj("status", sub == null ? 0 : 1, "source", source));
    }

    private boolean activeSub(Integer uid, String payName) {
        Order sub = uid == null ? null : state.activeSubscription(uid);
        // For Ios/verify_con, payName "ios" is matched as a substring of the active subscription's
        // pay_name.
        return sub != null && sub.pay_name != null && sub.pay_name.contains(payName);
    }

    /** No activation code is ever valid here: the attempt is logged and refused. */
    private Object keyCode(Req r) {
        // Logged to standard output; the code is never checked against anything.
        System.out.println("[standin] activation code refused for user " + r.c("userId") + ": " + r.c("keycode"));
        return obj("result", KEY_CODE_REFUSED);
    }

    private String itemName(Order o) {
        if ("1".equals(o.buy_type)) {
            Product p = state.product(o.buy_type_id);
            // Falls back to the raw id text when the product or book is unknown.
            return p == null ? o.buy_type_id : p.name;
        }
        Book b = state.book(toInt(o.buy_type_id));
        return b == null ? o.buy_type_id : b.name;
    }

    private static boolean samePrice(String a, String b) {
        try {
            // compareTo ignores scale, so "9.9" equals "9.90". A null or non-numeric side throws,
            // which is caught and counts as different.
            return new BigDecimal(a.trim()).compareTo(new BigDecimal(b.trim())) == 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    // ------------------------------------------------------------------ JSON building

    private JsonObject bookJson(Book b) {
        Category c = state.category(b.categoryid);
        JsonArray tags = new JsonArray();
        for (String t : b.tags) {
            String name = t;
            // Tag ids are resolved to names through the book's category. An id not found there is
            // shown with the id itself as its name.
            if (c != null) for (State.Tag ct : c.tags) if (ct.id.equals(t)) name = ct.name;
            tags.add(obj("ctid", t, "name", name));
        }
        // Ids are sent as strings. img is sent as stored, not through fileUrl.
        return obj("id", "" + b.goodsid, "goodsid", "" + b.goodsid, "name", b.name, "description", b.description,
                "grade", state.gradeText(b), "img", b.img, "thumb_img", b.img, "spetcher", b.spetcher,
                "categoryid", b.categoryid, "cash", b.cash, "CNcash", b.CNcash, "price", b.price,
                "open_count", (long) count(state.openCounts, b.goodsid), "tag", tags);
    }

    private JsonObject categoryJson(Category c) { return obj("id", "" + c.id, "name", c.name, "img", fileUrl(c.img)); }

    private JsonObject publicBodanJson(State.Bodan b) { return obj("id", b.id, "name", b.name, "img", fileUrl(b.img)); }

    private JsonObject list(List<Book> books) { return obj("list", map(books, this::bookJson)); }

    private List<Book> sortedBooks(Comparator<Book> order) {
        // Sorts a copy, so the catalogue's own order is untouched.
        List<Book> l = new ArrayList<>(state.catalogue.books);
        // Ties fall back to ascending goodsid.
        l.sort(order.thenComparingInt(b -> b.goodsid));
        return l;
    }

    private List<Book> booksOf(Collection<Integer> gids) {
        List<Book> l = new ArrayList<>();
        // A null collection gives an empty list, and ids with no book are skipped.
        if (gids != null) for (Integer g : gids) { Book b = state.book(g); if (b != null) l.add(b); }
        return l;
    }

    /**
     * A gid absent from the counts map counts as 0.
     */
    private static int count(Map<Integer, Integer> m, int gid) { return m.getOrDefault(gid, 0); }

    /**
     * A null path gives "" rather than a broken link.
     */
    private String fileUrl(String rel) { return rel == null ? "" : base() + "/files/" + rel; }

    private JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2)
            o.add((String) kv[i], kv[i + 1] instanceof JsonElement e ? e : gson.toJsonTree(kv[i + 1]));
        return o;
    }

    private static JsonArray arr(JsonElement... items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) a.add(e);
        return a;
    }

    private static <T> JsonArray map(Collection<T> items, Function<T, JsonElement> f) {
        JsonArray a = new JsonArray();
        for (T t : items) a.add(f.apply(t));
        return a;
    }

    private JsonObject result(int r) { return obj("result", r); }

    private static String str(JsonObject o, String k) {
        // A missing key or a non-primitive value (object, array or null) gives null.
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : null;
    }

    /**
     * Form encoding, so a space becomes "+".
     */
    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    static Integer toInt(String s) {
        // Trims first. Text that isn't an integer, such as "12a", gives null.
        try { return s == null ? null : Integer.valueOf(s.trim()); } catch (NumberFormatException e) { return null; }
    }

    static Long toLong(String s) {
        // The text "null" also gives null, as Req.s does.
        try { return s == null || s.equals("null") ? null : Long.valueOf(s.trim()); } catch (NumberFormatException e) { return null; }
    }

    // ------------------------------------------------------------------ HTTP

    /** The request's fields: form body, query string (or a JSON object body), plus content= inner fields. */
    static final class Req {
        final Map<String, String> p;
        final Map<String, String> inner;

        /**
         * Built once per request with the merged query and body fields.
         */
        Req(Map<String, String> p) {
            this.p = p;
            inner = new LinkedHashMap<>();
            String content = p.get("content");
            // The app builds content by plain concatenation: split it without decoding.
            if (content != null && content.contains("="))
                for (String part : content.split("&")) {
                    // Splits at the first '=', so "b=x=y" gives key b with value "x=y". Parts with
                    // no key or no '=' are skipped.
                    int eq = part.indexOf('=');
                    if (eq > 0) inner.put(part.substring(0, eq), part.substring(eq + 1));
                }
        }

        /** The value as sent, or null when absent. */
        String raw(String k) { return p.get(k); }

        /** The value, or null when absent, empty or the text "null". */
        String s(String k) { return blank(p.get(k)) ? null : p.get(k); }

        /**
         * Null for absent, blank or non-numeric values.
         */
        Integer i(String k) { return toInt(s(k)); }

        /** An id for map look-ups: the number, or -1 when absent (concurrent maps take no null key). */
        int n(String k) { Integer v = i(k); return v == null ? -1 : v; }

        /** A field of the content= query string (falling back to a top-level field of that name). */
        String c(String k) {
            // A content field present but empty doesn't fall back to the top-level field; it
            // becomes null.
            String v = inner.containsKey(k) ? inner.get(k) : p.get(k);
            return blank(v) ? null : v;
        }

        Integer ci(String k) { return toInt(c(k)); }

        /**
         * An immutable copy stored with the payment report.
         */
        Map<String, String> contentFields() { return Map.copyOf(inner); }

        static boolean blank(String v) { return v == null || v.isEmpty() || v.equals("null"); }
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String part : s.split("&")) {
            if (part.isEmpty()) continue;
            // A part without '=' becomes a key with an empty value.
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            try {
                // Later parts overwrite earlier ones with the same key; the body is parsed after
                // the query, so body fields win.
                into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                // A malformed % escape keeps the raw text instead of failing the request.
                into.put(k, v);
            }
        }
    }

    private void api(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            // "/app.php/User/register/" gives "User/register": leading and trailing slashes are
            // dropped.
            String route = path.replaceFirst("^/app\\.php/*", "").replaceAll("/+$", "");
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // String.valueOf turns a missing header into the text "null", so contains() cannot
            // throw.
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.contains("json") || body.trim().startsWith("{")) {
                try {
                    // Primitive values become their text, JSON null becomes a null value, and
                    // nested values are kept as JSON text.
                    for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet())
                        params.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().isJsonNull() ? null : e.getValue().toString());
                } catch (RuntimeException e) {
                    // A body that looked like JSON but didn't parse as an object is read as a form
                    // instead.
                    parseForm(body, params);
                }
            } else {
                parseForm(body, params);
            }
            Function<Req, Object> handler = routes.get(route);
            Object answer;
            int status = 200;
            // An unknown route answers 404 with {"result":0}.
            if (handler == null) {
                status = 404;
                answer = result(0);
            } else {
                try {
                    // One lock per request, so handlers read and change state one at a time, even
                    // though four threads accept requests.
                    synchronized (state) {
                        answer = handler.apply(new Req(params));
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    status = 500;
                    answer = result(0);
                }
            }
            System.out.println("[standin] " + ex.getRequestMethod() + " /app.php/" + route + " -> " + status);
            // Non-JSON answers, such as the alipay query string, are sent as text.
            boolean json = answer instanceof JsonElement;
            send(ex, status, json ? "application/json; charset=utf-8" : "text/plain; charset=utf-8",
                    (json ? gson.toJson((JsonElement) answer) : answer.toString()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
        // For HTTP HEAD or an empty body, -1 tells the HTTP server that no body follows.
        ex.sendResponseHeaders(status, head ? -1 : body.length == 0 ? -1 : body.length);
        if (!head) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    /**
     * A single range only. A multi-range header like "bytes=0-9,20-" doesn't match, so the whole
     * file is sent.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    /** GET/HEAD /files/<path>, with a single byte range if asked. */
    private void file(HttpExchange ex) throws IOException {
        try (ex) {
            String method = ex.getRequestMethod();
            if (!method.equalsIgnoreCase("GET") && !method.equalsIgnoreCase("HEAD")) {
                send(ex, 405, "text/plain; charset=utf-8", "method not allowed".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String rel = ex.getRequestURI().getPath().substring("/files/".length());
            // A path such as "../x" normalises outside the files folder and is answered 404 below.
            Path f = files.resolve(rel).normalize();
            if (rel.isEmpty() || !f.startsWith(files) || !Files.isRegularFile(f)) {
                send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            long size = Files.size(f);
            long from = 0, to = size - 1;
            int status = 200;
            String range = ex.getRequestHeaders().getFirst("Range");
            Matcher m = range == null ? null : RANGE.matcher(range.trim());
            // "bytes=-" names no range and is ignored.
            if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
                // A suffix range counts from the end: "bytes=-500" on 2000 bytes gives 1500 to
                // 1999. A suffix longer than the file starts at 0.
                if (m.group(1).isEmpty()) from = Math.max(0, size - Long.parseLong(m.group(2)));
                else { from = Long.parseLong(m.group(1)); if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2))); }
                // Example: "bytes=5000-" on a 2000-byte file answers 416 with the total size.
                if (from > to || from >= size) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
                    send(ex, 416, "text/plain; charset=utf-8", new byte[0]);
                    return;
                }
                status = 206;
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
            }
            // Inclusive bounds, so 1500 to 1999 is 500 bytes.
            long length = to - from + 1;
            ex.getResponseHeaders().set("Content-Type", contentType(f.getFileName().toString()));
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            // Set explicitly so that a HEAD answer also reports the length.
            ex.getResponseHeaders().set("Content-Length", String.valueOf(length));
            boolean head = method.equalsIgnoreCase("HEAD");
            ex.sendResponseHeaders(status, head ? -1 : length);
            if (!head) try (InputStream in = Files.newInputStream(f); OutputStream out = ex.getResponseBody()) {
                in.skipNBytes(from);
                byte[] buf = new byte[8192];
                long left = length;
                // Each read is capped at the bytes still owed, so copying stops at the range end.
                for (int n; left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0; left -= n) out.write(buf, 0, n);
            }
        }
    }

    private static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        // Matched by extension, ignoring case. Anything else is sent as application/octet-stream.
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".wav")) return "audio/wav";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".html")) return "text/html; charset=utf-8";
        if (n.endsWith(".json")) return "application/json; charset=utf-8";
        return "application/octet-stream";
    }
}
