/*
 * Stand-in for the audiobook app's API server, for local runs and tests: the catalogue types
 * (read from catalogue.json) and the in-memory state the server keeps. All collections are public
 * and mutable so a test can read them (e.g. a verification code) or set them (e.g. confirm a
 * payment). Nothing in the server itself ever adds to confirmedPayments.
 */
package standin;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class State {

    // ---- catalogue (catalogue.json) ----

    public static final class Catalogue {
        public List<Category> categories = new ArrayList<>();
        public List<Speaker> speakers = new ArrayList<>();
        public List<Book> books = new ArrayList<>();
        public List<Bodan> bodans = new ArrayList<>();
        public List<Banner> banners = new ArrayList<>();
        public List<Notice> notices = new ArrayList<>();
        public List<String> welcome_messages = new ArrayList<>();
        public List<String> hot_keywords = new ArrayList<>();
        public List<Product> vip_products = new ArrayList<>();
    }

    public static final class Category { public int id; public String name, img; public List<Tag> tags = new ArrayList<>(); }
    public static final class Tag { public String id, name; }
    public static final class Speaker { public int id; public String name, img, content; }
    public static final class Chapter { public int id; public String name, url; }
    public static final class Bodan { public long id; public String name, img; public List<Integer> books = new ArrayList<>(); }
    public static final class Banner { public String img, url; public int gid, cid; }
    public static final class Notice { public int id, type_id; public String title, context, img, create_time; }
    /** A VIP plan: price text as the app sends it, and how many days it adds. */
    public static final class Product { public String id, name, cash; public int days; public boolean subscription; }

    public static final class Book {
        public int goodsid, categoryid, cash, price;
        public String name, description, spetcher, img, CNcash, grade, created;
        public boolean recommend;
        public List<String> tags = new ArrayList<>();
        public List<Chapter> chapters = new ArrayList<>();
        public long createdSeconds() { return seconds(created); }
        public boolean priced() { return Double.parseDouble(CNcash) > 0; }
    }

    // ---- state kept in memory ----

    public static final class User {
        public int id;
        public String password, phone, email, nickname = "", img = "";
        public int status = 1;
        public long create_time;
    }

    /** The last code issued for one phone or e-mail; k is "1" (register/bind) or "0" (find password). */
    public static final class Code {
        public String account, code, k;
        public long issued;          // unix seconds
        public boolean used;
    }

    public static final class UserBodan {
        public long id;
        public int uid;
        public String name;
        public final List<Integer> books = new CopyOnWriteArrayList<>();
    }

    /**
     * An order. It is paid only when its order_code or its pay_code is in confirmedPayments
     * (see isPaid); the server never puts anything there. buy_type "1" = VIP, "3" = book.
     */
    public static final class Order {
        public int id, uid;
        public String order_code, buy_type, buy_type_id, cash, currency, pay_name, pay_code;
        public long create_time, pay_time;    // unix seconds; pay_time 0 until a payment is reported
    }

    public static final class Message { public int id, uid, status; public String content; public long create_time; }
    public record Feedback(int uid, String content, String device, long time) { }
    public record LoginReport(int uid, long time) { }
    /** A payment report as sent by the app (VIP_PAY, VIP_PAY_SUB, BOOK_PAY): kept, not trusted. */
    public record PaymentReport(String endpoint, int uid, String orderCode, String payCode, Map<String, String> fields, long time) { }

    public final Catalogue catalogue;
    public final Map<Integer, User> users = new ConcurrentHashMap<>();
    /** Key: the phone number or the lower-case e-mail address the code was sent to. */
    public final Map<String, Code> codes = new ConcurrentHashMap<>();
    /** uid -> collected book ids, newest first. */
    public final Map<Integer, List<Integer>> collections = new ConcurrentHashMap<>();
    /** uid -> (book id -> last open, unix seconds), in the order of last opens (oldest first). */
    public final Map<Integer, Map<Integer, Long>> playRecords = new ConcurrentHashMap<>();
    /** User playlists by id (ids start at 10001, apart from the catalogue's public bodans). */
    public final Map<Long, UserBodan> bodans = new ConcurrentHashMap<>();
    public final List<Order> orders = new CopyOnWriteArrayList<>();
    /** Confirmed payments: order codes or payment ids (pay_code). Only test code adds to this. */
    public final Set<String> confirmedPayments = ConcurrentHashMap.newKeySet();
    public final List<PaymentReport> paymentReports = new CopyOnWriteArrayList<>();
    public final List<Message> messages = new CopyOnWriteArrayList<>();
    /** uid -> ids of the notices that user has read. */
    public final Map<Integer, Set<Integer>> noticesRead = new ConcurrentHashMap<>();
    /** book id -> grades given (0..10). */
    public final Map<Integer, List<Integer>> grades = new ConcurrentHashMap<>();
    public final Map<Integer, Integer> shareCounts = new ConcurrentHashMap<>();
    public final Map<Integer, Integer> openCounts = new ConcurrentHashMap<>();
    public final List<Feedback> feedback = new CopyOnWriteArrayList<>();
    public final List<LoginReport> loginReports = new CopyOnWriteArrayList<>();

    public final AtomicInteger nextUserId = new AtomicInteger(1001);
    public final AtomicInteger nextOrderId = new AtomicInteger(1);
    public final AtomicInteger nextMessageId = new AtomicInteger(1);
    public final AtomicLong nextBodanId = new AtomicLong(10001);

    public State(Catalogue catalogue) { this.catalogue = catalogue; }

    // ---- look-ups and derived values ----

    public static long now() { return System.currentTimeMillis() / 1000; }

    public static long seconds(String isoTime) {
        return isoTime == null ? 0 : OffsetDateTime.parse(isoTime).toEpochSecond();
    }

    public Book book(Integer gid) {
        if (gid == null) return null;
        for (Book b : catalogue.books) if (b.goodsid == gid) return b;
        return null;
    }

    public Category category(Integer cid) {
        if (cid == null) return null;
        for (Category c : catalogue.categories) if (c.id == cid) return c;
        return null;
    }

    public Product product(String id) {
        for (Product p : catalogue.vip_products) if (p.id.equals(id)) return p;
        return null;
    }

    public User user(Integer uid) { return uid == null ? null : users.get(uid); }

    public User userByLogin(String name) {
        if (name == null) return null;
        for (User u : users.values())
            if (name.equals(u.phone) || name.toLowerCase(Locale.ROOT).equals(u.email)) return u;
        return null;
    }

    /** Average of the grades given, one decimal; the catalogue's grade when there are none. */
    public String gradeText(Book b) {
        List<Integer> g = grades.get(b.goodsid);
        if (g == null || g.isEmpty()) return b.grade;
        return String.format(Locale.ROOT, "%.1f", g.stream().mapToInt(Integer::intValue).average().orElse(0));
    }

    /** A reported payment id counts only if it is not another order's order code. */
    public boolean isPaid(Order o) {
        return (o.order_code != null && confirmedPayments.contains(o.order_code))
                || (o.pay_code != null && confirmedPayments.contains(o.pay_code)
                        && orders.stream().noneMatch(x -> x != o && o.pay_code.equals(x.order_code)));
    }

    /** When a paid order counts from: the reported payment time, else the order's creation. */
    public static long paidFrom(Order o) { return o.pay_time > 0 ? o.pay_time : o.create_time; }

    /** The user's paid orders, oldest payment first. */
    public List<Order> paidOrders(int uid) {
        List<Order> out = new ArrayList<>();
        for (Order o : orders) if (o.uid == uid && isPaid(o)) out.add(o);
        out.sort(Comparator.comparingLong(State::paidFrom).thenComparingInt(o -> o.id));
        return out;
    }

    /**
     * Order id -> end of the VIP time that order bought (unix seconds). Paid VIP orders are
     * chained: each adds its plan's days from the later of its payment and the previous end.
     */
    public Map<Integer, Long> vipEnds(int uid) {
        Map<Integer, Long> ends = new ConcurrentHashMap<>();
        long end = 0;
        for (Order o : paidOrders(uid)) {
            if (!"1".equals(o.buy_type)) continue;
            Product p = product(o.buy_type_id);
            if (p == null) continue;
            end = Math.max(end, paidFrom(o)) + p.days * 86400L;
            ends.put(o.id, end);
        }
        return ends;
    }

    public long vipEnd(int uid) {
        return vipEnds(uid).values().stream().mapToLong(Long::longValue).max().orElse(0);
    }

    /** The paid subscription order whose time is still running, or null. */
    public Order activeSubscription(int uid) {
        Map<Integer, Long> ends = vipEnds(uid);
        for (Order o : paidOrders(uid)) {
            Product p = "1".equals(o.buy_type) ? product(o.buy_type_id) : null;
            if (p != null && p.subscription && ends.getOrDefault(o.id, 0L) > now()) return o;
        }
        return null;
    }

    public boolean bookBought(int uid, int gid) {
        for (Order o : paidOrders(uid))
            if ("3".equals(o.buy_type) && String.valueOf(gid).equals(o.buy_type_id)) return true;
        return false;
    }
}
