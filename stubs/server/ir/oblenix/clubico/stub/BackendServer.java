/*
 * A small stand-in for the app's backend (the server behind WebModule), written from the app's
 * requests and the parsers in its screens. The real server can't be had here, so this one answers
 * every WebModule request on 127.0.0.1 (a free port) from the data file it ships
 * (stubs/server/backend-data.json), computing each answer from the request: sign-in with a printed
 * SMS code, tokens that expire, paging, search and filters, discount arithmetic, card-number
 * checks, cards per member, and payment pages that stay unpaid until a test marks them paid.
 */
package ir.oblenix.clubico.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * The backend stand-in. {@link #start()} binds it and points the app at it through the
 * "clubico.api.root" system property, which the app's Url class reads once when it loads, so a
 * test starts the server before the app. Every reply is
 * {"result": bool, "message": "...", "data": [...]}, shaped as the app's parsers read it.
 */
public class BackendServer {

    /** Read by the app's Url class as its ROOT. */
    public static final String ROOT_PROPERTY = "clubico.api.root";
    /** Optional path of another data file. */
    public static final String DATA_PROPERTY = "clubico.stub.data";
    /** Optional lifetime of an access token in seconds (else the data file's setting). */
    public static final String TOKEN_SECONDS_PROPERTY = "clubico.stub.tokenSeconds";

    private static final int[] PALETTE = {0xE57373, 0x64B5F6, 0x81C784, 0xFFB74D, 0xBA68C8, 0x4DB6AC, 0xF06292, 0x90A4AE};

    private final HttpServer server;
    private final ExecutorService executor;
    private final String base;
    private final JsonObject data;
    private final long tokenMillis;
    private final SecureRandom random = new SecureRandom();

    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Member> membersByMobile = new HashMap<>();
    private final Map<String, Session> sessionsByAccess = new HashMap<>();
    private final Map<String, Session> sessionsByRefresh = new HashMap<>();
    private final Map<String, Payment> payments = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private int nextMemberId = 1001;
    private int nextCardId = 1;
    private int nextPaymentId = 5001;
    private volatile int failStatus = -1;
    private volatile String failPath;

    private static class Member {
        int id;
        String mobile;
        JsonObject profile = new JsonObject();
        List<Integer> organizations = new ArrayList<>();
        int packageId = -1;
        List<JsonObject> cards = new ArrayList<>();
        String fcmToken;
    }

    private static class Session {
        Member member;
        String accessToken;
        String refreshToken;
        long accessExpires;
    }

    private static class Payment {
        String id;
        String title;
        long amount;
        boolean paid;
        /** What the member gets once paid (a membership or a plan), or null. */
        Runnable grant;
    }

    /** An error reply: the status code and the message put in the body. */
    private static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private BackendServer(JsonObject data) throws IOException {
        this.data = data;
        long seconds = Long.getLong(TOKEN_SECONDS_PROPERTY, settings().get("tokenSeconds").getAsLong());
        this.tokenMillis = seconds * 1000;
        server = bind();
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "backend-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Binds 127.0.0.1 on the port of an earlier start in this JVM when it is free again (the app's
     * Url constants keep the address they read first), else on a free port.
     */
    private static HttpServer bind() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        String previous = System.getProperty(ROOT_PROPERTY, "");
        if (previous.matches("http://127\\.0\\.0\\.1:\\d+")) {
            try {
                return HttpServer.create(new InetSocketAddress(loopback, Integer.parseInt(previous.substring(previous.lastIndexOf(':') + 1))), 0);
            } catch (BindException e) {
                // still taken: fall through to a free port
            }
        }
        return HttpServer.create(new InetSocketAddress(loopback, 0), 0);
    }

    //region API for tests and the start

    /**
     * Loads the data file, binds 127.0.0.1 (see bind), starts serving and sets "clubico.api.root"
     * to this server's address. Start it before the app's Url class loads.
     */
    public static BackendServer start() {
        String override = System.getProperty(DATA_PROPERTY);
        File file = override != null ? new File(override) : new File(System.getProperty("user.dir"), "stubs/server/backend-data.json");
        try {
            JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            BackendServer backend = new BackendServer(data);
            backend.server.start();
            System.setProperty(ROOT_PROPERTY, backend.base);
            return backend;
        } catch (IOException e) {
            throw new IllegalStateException("Backend stand-in could not start with " + file, e);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** This server's address, e.g. http://127.0.0.1:40123 (no trailing slash). */
    public String baseUrl() {
        return base;
    }

    /** The sign-in code last made for this number until it is used, or null. */
    public synchronized String lastCode(String mobile) {
        return codes.get(mobile);
    }

    /** Marks a payment paid; the id is the last segment of its payment URL. */
    public synchronized void markPaid(String paymentId) {
        Payment payment = payments.get(paymentId);
        if (payment == null)
            throw new IllegalArgumentException("No payment " + paymentId);
        payment.paid = true;
        if (payment.grant != null)
            payment.grant.run();
    }

    /** Makes every access token issued so far expired, so the next request gets 401. */
    public synchronized void expireTokens() {
        for (Session session : sessionsByAccess.values())
            session.accessExpires = 0;
    }

    /**
     * For tests of the app's error handling: every API reply from now on carries this status (0:
     * the connection is closed with no reply) until it is called with -1.
     */
    public void failWith(int status) {
        failWith(status, null);
    }

    /** As failWith(status), for the replies to this API path alone (e.g. "/user/info"). */
    public void failWith(int status, String path) {
        failPath = path;
        failStatus = status;
    }

    /** The FCM token the app sent for this member, or null. */
    public synchronized String fcmToken(int memberId) {
        for (Member member : membersByMobile.values())
            if (member.id == memberId)
                return member.fcmToken;
        return null;
    }

    /** The FCM token the app sent for the member with this number, or null. */
    public synchronized String fcmToken(String mobile) {
        Member member = membersByMobile.get(mobile);
        return member == null ? null : member.fcmToken;
    }
    //endregion

    //region HTTP
    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/images/")) {
                send(exchange, 200, "image/png", image(path));
            } else if (path.startsWith("/gateway/")) {
                send(exchange, 200, "text/html; charset=utf-8", gatewayPage(path.substring("/gateway/".length())));
            } else if (failStatus == 0 && (failPath == null || failPath.equals(path))) {
                return;
            } else if (failStatus > 0 && (failPath == null || failPath.equals(path))) {
                throw new Fail(failStatus, "خطای آزمایشی");
            } else {
                JsonObject body = readBody(exchange);
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                JsonObject reply;
                synchronized (this) {
                    reply = route(path, body, auth);
                }
                sendJson(exchange, 200, reply);
            }
        } catch (Fail fail) {
            JsonObject reply = new JsonObject();
            reply.addProperty("result", false);
            reply.addProperty("message", fail.getMessage());
            reply.add("data", new JsonArray());
            sendJson(exchange, fail.status, reply);
        } catch (RuntimeException e) {
            e.printStackTrace();
            JsonObject reply = new JsonObject();
            reply.addProperty("result", false);
            reply.addProperty("message", "خطای سرور");
            reply.add("data", new JsonArray());
            sendJson(exchange, 500, reply);
        } finally {
            exchange.close();
        }
    }

    private static JsonObject readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            if (text.isEmpty())
                return new JsonObject();
            try {
                JsonElement element = JsonParser.parseString(text);
                return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) {
                throw new Fail(400, "درخواست نامعتبر است");
            }
        }
    }

    private static void sendJson(HttpExchange exchange, int status, JsonObject reply) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject route(String path, JsonObject body, String auth) {
        switch (path) {
            case "/user/checkPhone":
                return checkPhone(body);
            case "/user/verification":
                return verification(body);
            case "/user/refreshToken":
                return refreshToken(body);
            case "/user/logout":
                return logout(body);
            default:
                break;
        }
        Member member = member(auth);
        switch (path) {
            case "/user/info":
                return ok(userInfo(member));
            case "/user/update":
                return update(member, body);
            case "/user/fcmToken":
                member.fcmToken = text(body, "token");
                return ok();
            case "/organization/base":
                return organizationDetail(member, -1);
            case "/discount/check":
                return checkDiscount(body);
            case "/discount/select":
                return selectDiscount(member, body);
            case "/package/listof":
                return packages();
            case "/package/choose":
                return choosePackage(member, body);
            case "/club/listof":
                return clubs(body, false);
            case "/inclub/listof":
                return clubs(body, true);
            case "/clubcategory/listof":
                return categories(false);
            case "/inclubcategory/listof":
                return categories(true);
            case "/club/baseInfo":
                return clubInfo(body);
            case "/clubProduct/listof":
                return products(body);
            case "/city/listof":
                return cities();
            case "/member/bankcards":
                return bankCards(member);
            case "/memberbankcard/create":
                return addBankCard(member, body);
            case "/eway/products":
                return chargeList();
            case "/eway/getCharge":
                return buyCharge(body);
            case "/eway/bill":
                return bill(body);
            case "/payment/request":
                return paymentRequest(member, body);
            case "/payment/chargeCard":
                return chargeCard(member, body);
            default:
                break;
        }
        if (path.startsWith("/organization/base/"))
            return organizationDetail(member, number(path.substring("/organization/base/".length())));
        if (path.startsWith("/bankcard/check/"))
            return checkBankCard(path.substring("/bankcard/check/".length()));
        if (path.equals("/bankcard/check"))
            throw new Fail(400, "شماره کارت وارد نشده است");
        throw new Fail(404, "یافت نشد");
    }
    //endregion

    //region Sign-in and session
    private JsonObject checkPhone(JsonObject body) {
        String mobile = digits(text(body, "mobileNumber"));
        if (!mobile.matches("09\\d{9}"))
            throw new Fail(400, "شماره موبایل صحیح نیست");
        String code = String.valueOf(10000 + random.nextInt(90000));
        codes.put(mobile, code);
        // The code goes only to standard output, where a test can read it or fetch it through
        // lastCode. No SMS is sent to the number, as a phone sign-in service would do.
        System.out.println("SMS stand-in: code for " + mobile + " is " + code);
        return ok();
    }

    private JsonObject verification(JsonObject body) {
        String mobile = digits(text(body, "mobileNumber"));
        String code = digits(text(body, "verificationCode"));
        if (code.isEmpty() || !code.equals(codes.get(mobile)))
            throw new Fail(401, "کد تایید اشتباه است");
        codes.remove(mobile);
        Member member = membersByMobile.get(mobile);
        if (member == null) {
            member = new Member();
            member.id = nextMemberId++;
            member.mobile = mobile;
            for (String key : new String[]{"firstName", "lastName", "firstNameEn", "lastNameEn", "fatherName", "nationalCode", "address", "birthdate"})
                member.profile.addProperty(key, "");
            member.profile.addProperty("gender", 0);
            membersByMobile.put(mobile, member);
        }
        Session session = new Session();
        session.member = member;
        session.refreshToken = token();
        sessionsByRefresh.put(session.refreshToken, session);
        newAccessToken(session);

        JsonObject item = new JsonObject();
        item.addProperty("accessToken", session.accessToken);
        item.addProperty("refreshToken", session.refreshToken);
        return ok(item);
    }

    private JsonObject refreshToken(JsonObject body) {
        Session session = sessionsByRefresh.get(text(body, "refreshToken"));
        if (session == null)
            throw new Fail(401, "نشست معتبر نیست");
        sessionsByAccess.remove(session.accessToken);
        newAccessToken(session);
        JsonObject item = new JsonObject();
        item.addProperty("accessToken", session.accessToken);
        return ok(item);
    }

    private JsonObject logout(JsonObject body) {
        Session session = sessionsByRefresh.remove(text(body, "refreshToken"));
        if (session == null)
            throw new Fail(401, "نشست معتبر نیست");
        sessionsByAccess.remove(session.accessToken);
        return ok();
    }

    private void newAccessToken(Session session) {
        session.accessToken = token();
        session.accessExpires = System.currentTimeMillis() + tokenMillis;
        sessionsByAccess.put(session.accessToken, session);
    }

    /** The member of a valid, unexpired Bearer token; otherwise 401. */
    private Member member(String auth) {
        Session session = null;
        if (auth != null && auth.startsWith("Bearer "))
            session = sessionsByAccess.get(auth.substring("Bearer ".length()).trim());
        if (session == null || System.currentTimeMillis() > session.accessExpires)
            throw new Fail(401, "توکن دسترسی معتبر نیست");
        return session.member;
    }

    private String token() {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes)
            builder.append(String.format("%02x", b));
        return builder.toString();
    }
    //endregion

    //region Member, organization and plan
    private JsonObject userInfo(Member member) {
        JsonObject jsonMember = member.profile.deepCopy();
        jsonMember.addProperty("id", member.id);
        jsonMember.addProperty("isRegistered", !text(member.profile, "firstName").isEmpty()
                && !text(member.profile, "lastName").isEmpty() && !text(member.profile, "nationalCode").isEmpty());

        JsonArray organizations = new JsonArray();
        for (int id : member.organizations)
            organizations.add(organizationHeader(find("organizations", "id", id)));

        JsonObject item = new JsonObject();
        item.add("member", jsonMember);
        item.add("organizations", organizations);
        JsonObject pack = find("packages", "id", member.packageId);
        item.add("package", pack == null ? null : pack.deepCopy());
        return item;
    }

    private JsonObject update(Member member, JsonObject body) {
        for (String key : new String[]{"firstName", "lastName", "firstNameEn", "lastNameEn", "fatherName", "nationalCode", "address", "birthdate"})
            if (body.has(key) && !body.get(key).isJsonNull())
                member.profile.addProperty(key, body.get(key).getAsString().trim());
        if (body.has("gender") && !body.get("gender").isJsonNull())
            member.profile.addProperty("gender", number(body.get("gender").getAsString()));
        return ok(userInfo(member));
    }

    private static JsonObject organizationHeader(JsonObject organization) {
        JsonObject header = new JsonObject();
        for (String key : new String[]{"id", "parent", "name", "organization", "logo"})
            header.add(key, organization.get(key));
        return header;
    }

    /** One organization with its covers and news; without an id, the member's latest one. */
    private JsonObject organizationDetail(Member member, int id) {
        if (id == -1 && !member.organizations.isEmpty())
            id = member.organizations.get(member.organizations.size() - 1);
        JsonObject organization = find("organizations", "id", id);
        if (organization == null)
            throw new Fail(404, "سازمان یافت نشد");
        JsonObject item = new JsonObject();
        item.add("organization", organizationHeader(organization));
        item.add("covers", organization.get("covers").deepCopy());
        item.add("news", organization.get("news").deepCopy());
        return ok(item);
    }

    private JsonObject discount(String code) {
        JsonObject discount = find("discounts", "code", code.trim());
        if (discount == null)
            throw new Fail(400, "کد تخفیف معتبر نیست");
        return discount;
    }

    /** Price after the discount's percent and then its constant, never below zero. */
    private static long discounted(long price, JsonObject discount) {
        double rest = price * (1 - discount.get("percent").getAsDouble() / 100) - discount.get("constant").getAsLong();
        return Math.max(0, Math.round(rest));
    }

    private JsonObject checkDiscount(JsonObject body) {
        JsonObject discount = discount(text(body, "code"));
        JsonObject jsonDiscount = new JsonObject();
        jsonDiscount.add("amount", discount.get("amount"));
        jsonDiscount.add("percent", discount.get("percent"));
        jsonDiscount.add("constant", discount.get("constant"));
        jsonDiscount.addProperty("payable", discounted(discount.get("amount").getAsLong(), discount));
        JsonObject item = new JsonObject();
        item.add("organization", find("organizations", "id", discount.get("organization").getAsInt()).get("organization"));
        item.add("discount", jsonDiscount);
        return ok(item);
    }

    /**
     * Joins the member to the discount's organization and plan; an empty code joins the general
     * organization with the default plan. When something is due, only a payment URL is returned:
     * the member joins once that payment is marked paid.
     */
    private JsonObject selectDiscount(Member member, JsonObject body) {
        String code = text(body, "code").trim();
        JsonObject item = new JsonObject();
        if (code.isEmpty()) {
            join(member, settings().get("defaultOrganization").getAsInt());
            member.packageId = settings().get("defaultPackage").getAsInt();
        } else {
            JsonObject discount = discount(code);
            Runnable grant = () -> {
                join(member, discount.get("organization").getAsInt());
                member.packageId = discount.get("package").getAsInt();
            };
            long payable = discounted(discount.get("amount").getAsLong(), discount);
            if (payable > 0)
                item.addProperty("paymentUrl", payment("عضویت در " + text(find("organizations", "id", discount.get("organization").getAsInt()), "organization"), payable, grant));
            else
                grant.run();
        }
        return ok(item);
    }

    private static void join(Member member, int organization) {
        member.organizations.remove(Integer.valueOf(organization));
        member.organizations.add(organization);
    }

    private JsonObject packages() {
        JsonArray list = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("packages")) {
            JsonObject pack = element.getAsJsonObject();
            JsonObject row = new JsonObject();
            for (String key : new String[]{"id", "title", "price", "color", "icon"})
                row.add(key, pack.get(key));
            List<String> features = new ArrayList<>();
            for (JsonElement feature : pack.getAsJsonArray("features"))
                features.add(feature.getAsString());
            row.addProperty("propertiesDescription", String.join(",", features));
            list.add(row);
        }
        JsonObject item = new JsonObject();
        item.add("packages", list);
        return ok(item);
    }

    private JsonObject choosePackage(Member member, JsonObject body) {
        JsonObject pack = find("packages", "id", number(text(body, "package")));
        if (pack == null)
            throw new Fail(400, "طرح یافت نشد");
        long price = pack.get("price").getAsLong();
        if (!text(body, "discount").trim().isEmpty())
            price = discounted(price, discount(text(body, "discount")));
        member.packageId = pack.get("id").getAsInt();
        JsonObject item = new JsonObject();
        if (price > 0)
            item.addProperty("paymentUrl", payment("طرح " + text(pack, "title"), price));
        return ok(item);
    }
    //endregion

    //region Clubs, categories, cities and products
    /** A page of clubs of one city (the default city when none is sent), filtered and sorted. */
    private JsonObject clubs(JsonObject body, boolean installment) {
        int cityId = body.has("city") ? number(text(body, "city")) : settings().get("defaultCity").getAsInt();
        JsonObject city = find("cities", "id", cityId);
        if (city == null)
            throw new Fail(400, "شهر یافت نشد");
        String search = text(body, "search").trim();
        int category = body.has("clubCategory") ? number(text(body, "clubCategory")) : -1;
        int subCategory = body.has("clubSubCategory") ? number(text(body, "clubSubCategory")) : -1;
        int organization = body.has("organization") ? number(text(body, "organization")) : -1;

        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray(installment ? "inClubs" : "clubs")) {
            JsonObject club = element.getAsJsonObject();
            if (club.get("city").getAsInt() != cityId)
                continue;
            if (!search.isEmpty() && !text(club, "name").contains(search))
                continue;
            if (category != -1 && club.get("category").getAsInt() != category)
                continue;
            if (subCategory != -1 && (!club.has("subCategory") || club.get("subCategory").getAsInt() != subCategory))
                continue;
            if (organization != -1 && club.has("organizations") && !club.getAsJsonArray("organizations").contains(new JsonPrimitive(organization)))
                continue;
            rows.add(clubRow(club, installment));
        }

        JsonObject item = new JsonObject();
        JsonObject jsonCity = new JsonObject();
        jsonCity.add("id", city.get("id"));
        jsonCity.add("title", city.get("title"));
        item.add("city", jsonCity);
        item.add("rows", page(rows, body));
        return ok(item);
    }

    /** A club as the lists parse it: category by name, logos as server paths, loyalty records. */
    private JsonObject clubRow(JsonObject club, boolean installment) {
        JsonObject category = find(installment ? "inClubCategories" : "clubCategories", "id", club.get("category").getAsInt());
        JsonObject row = new JsonObject();
        for (String key : new String[]{"id", "name", "area", "latitude", "longitude", "isActive"})
            row.add(key, club.get(key));
        row.addProperty("clubCategory", text(category, "name"));
        row.addProperty("logo", text(club, "logo"));
        row.addProperty("defaultLogo", text(category, "logo"));
        if (installment) {
            for (String key : new String[]{"brief", "description", "descriptionSpecial", "inWage", "inProfit", "inCount"})
                row.add(key, club.get(key));
        } else {
            JsonObject loyalty = new JsonObject();
            loyalty.add("records", club.get("loyalty").deepCopy());
            row.add("loyalty", loyalty);
        }
        return row;
    }

    /** Sorts rows by the requested id direction and cuts page `current` (1-based) of `rowCount`. */
    private static JsonArray page(List<JsonObject> rows, JsonObject body) {
        boolean descending = false;
        if (body.has("sort") && body.get("sort").isJsonArray()) {
            for (JsonElement element : body.getAsJsonArray("sort"))
                if (element.isJsonObject() && element.getAsJsonObject().has("id"))
                    descending = "desc".equalsIgnoreCase(element.getAsJsonObject().get("id").getAsString());
        }
        Comparator<JsonObject> byId = Comparator.comparingInt(row -> row.get("id").getAsInt());
        rows.sort(descending ? byId.reversed() : byId);

        int current = Math.max(1, body.has("current") ? number(text(body, "current")) : 1);
        int rowCount = Math.max(1, body.has("rowCount") ? number(text(body, "rowCount")) : 20);
        JsonArray page = new JsonArray();
        for (int i = (current - 1) * rowCount; i < rows.size() && i < current * rowCount; i++)
            page.add(rows.get(i));
        return page;
    }

    private JsonObject categories(boolean installment) {
        JsonObject item = new JsonObject();
        item.add("clubCategories", data.get(installment ? "inClubCategories" : "clubCategories").deepCopy());
        if (installment)
            item.add("clubSubCategories", data.get("inClubSubCategories").deepCopy());
        return ok(item);
    }

    /** The active club with this payment code; an unknown code answers with no club. */
    private JsonObject clubInfo(JsonObject body) {
        String code = digits(text(body, "code"));
        JsonObject item = new JsonObject();
        for (String list : new String[]{"clubs", "inClubs"})
            for (JsonElement element : data.getAsJsonArray(list)) {
                JsonObject club = element.getAsJsonObject();
                if (text(club, "code").equals(code) && club.get("isActive").getAsInt() == 1)
                    item.add("club", clubRow(club, list.equals("inClubs")));
            }
        return ok(item);
    }

    private JsonObject products(JsonObject body) {
        int club = number(text(body, "club"));
        String search = text(body, "search").trim();
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray("products")) {
            JsonObject product = element.getAsJsonObject();
            if (product.get("club").getAsInt() != club || (!search.isEmpty() && !text(product, "name").contains(search)))
                continue;
            JsonObject row = new JsonObject();
            for (String key : new String[]{"id", "name", "price", "stock"})
                row.add(key, product.get(key));
            rows.add(row);
        }
        JsonObject item = new JsonObject();
        item.add("rows", page(rows, body));
        return ok(item);
    }

    /** Every city as its own data item, as the city dialog iterates data. */
    private JsonObject cities() {
        JsonObject reply = ok();
        reply.add("data", data.get("cities").deepCopy());
        return reply;
    }
    //endregion

    //region Bank cards
    private JsonObject bank(String cardNumber) {
        String number = digits(cardNumber);
        for (JsonElement element : data.getAsJsonArray("banks"))
            if (number.length() >= 6 && number.startsWith(text(element.getAsJsonObject(), "prefix")))
                return element.getAsJsonObject();
        return null;
    }

    /** The bank of a card's first six digits; an unknown prefix answers an empty bank. */
    private JsonObject checkBankCard(String cardNumber) {
        JsonObject bank = bank(cardNumber);
        JsonObject item = new JsonObject();
        item.addProperty("bankName", bank == null ? "" : text(bank, "name"));
        item.addProperty("bankLogo", bank == null ? "" : text(bank, "logo"));
        JsonObject reply = ok(item);
        if (bank == null)
            reply.addProperty("message", "بانک این کارت شناخته نشد");
        return reply;
    }

    private JsonObject bankCards(Member member) {
        JsonArray cards = new JsonArray();
        for (JsonObject card : member.cards)
            cards.add(card);
        JsonObject item = new JsonObject();
        item.add("bankCards", cards);
        return ok(item);
    }

    private JsonObject addBankCard(Member member, JsonObject body) {
        String number = digits(text(body, "bankCardNumber"));
        JsonObject bank = bank(number);
        if (bank == null || (number.length() != 16 && number.length() != 20))
            throw new Fail(400, "شماره کارت صحیح نیست");
        int organizationId = number(text(body, "organization"));
        if (!member.organizations.contains(organizationId))
            throw new Fail(400, "سازمان انتخاب‌شده از سازمان‌های شما نیست");
        for (JsonObject card : member.cards)
            if (text(card, "bankCardNumber").equals(number))
                throw new Fail(400, "این کارت قبلا ثبت شده است");

        JsonObject card = new JsonObject();
        card.addProperty("id", nextCardId++);
        card.addProperty("bankCardNumber", number);
        card.addProperty("bankName", text(bank, "name"));
        card.addProperty("bankLogo", text(bank, "logo"));
        card.addProperty("organization", text(find("organizations", "id", organizationId), "organization"));
        card.addProperty("isInstallmentCard", body.has("isInstallmentCard") && body.get("isInstallmentCard").getAsBoolean() ? 1 : 0);
        member.cards.add(card);
        return ok(card.deepCopy());
    }
    //endregion

    //region Charge, bills and payments
    /** Operators with their products, payment gateways and bill types; logos as full URLs. */
    private JsonObject chargeList() {
        JsonArray operators = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("operators")) {
            JsonObject operator = element.getAsJsonObject().deepCopy();
            operator.remove("prefixes");
            operator.addProperty("logo", base + text(operator, "logo"));
            operators.add(operator);
        }
        JsonArray banks = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("gateways")) {
            JsonObject gateway = element.getAsJsonObject().deepCopy();
            gateway.addProperty("logo", base + text(gateway, "logo"));
            banks.add(gateway);
        }
        JsonObject item = new JsonObject();
        item.add("operators", operators);
        item.add("banks", banks);
        item.add("pins", data.get("pins").deepCopy());
        return ok(item);
    }

    private JsonObject gateway(JsonObject body) {
        JsonObject gateway = find("gateways", "gid", number(text(body, "bank")));
        if (gateway == null)
            throw new Fail(400, "درگاه پرداخت انتخاب نشده است");
        return gateway;
    }

    private JsonObject buyCharge(JsonObject body) {
        gateway(body);
        int productId = number(text(body, "id"));
        String phone = digits(text(body, "phone"));
        for (JsonElement element : data.getAsJsonArray("operators")) {
            JsonObject operator = element.getAsJsonObject();
            for (JsonElement productElement : operator.getAsJsonArray("products")) {
                JsonObject product = productElement.getAsJsonObject();
                if (product.get("id").getAsInt() != productId)
                    continue;
                boolean prefixMatches = false;
                for (JsonElement prefix : operator.getAsJsonArray("prefixes"))
                    prefixMatches |= phone.startsWith(prefix.getAsString());
                if (!phone.matches("09\\d{9}") || !prefixMatches)
                    throw new Fail(400, "شماره موبایل با اپراتور این محصول نمی‌خواند");
                JsonObject item = new JsonObject();
                item.addProperty("paymentUrl", payment(text(product, "title") + " برای " + phone, number(text(product, "price"))));
                return ok(item);
            }
        }
        throw new Fail(400, "محصول یافت نشد");
    }

    /** A bill's amount is its payment id without the last five digits, in thousands of rials. */
    private JsonObject bill(JsonObject body) {
        gateway(body);
        JsonObject pin = find("pins", "id", number(text(body, "id")));
        String billId = digits(text(body, "billId"));
        String payId = digits(text(body, "payId"));
        if (pin == null || billId.length() < 6 || payId.length() < 6)
            throw new Fail(400, "شناسه قبض یا پرداخت صحیح نیست");
        long amount = Long.parseLong(payId.substring(0, payId.length() - 5)) * 1000;
        if (amount <= 0)
            throw new Fail(400, "شناسه پرداخت صحیح نیست");
        JsonObject item = new JsonObject();
        item.addProperty("paymentUrl", payment(text(pin, "title") + " " + billId, amount));
        return ok(item);
    }

    /**
     * A purchase at a club: the discount is the rate of the member's plan in the club's loyalty
     * records (else its highest rate); the rest is due.
     */
    private JsonObject paymentRequest(Member member, JsonObject body) {
        JsonObject club = find("clubs", "id", number(text(body, "club")));
        if (club == null || club.get("isActive").getAsInt() != 1)
            throw new Fail(400, "فروشگاه یافت نشد");
        long amount = amount(text(body, "amount"));

        double rate = 0;
        double planRate = -1;
        for (JsonElement element : club.getAsJsonArray("loyalty")) {
            JsonObject record = element.getAsJsonObject();
            double recordRate = Double.parseDouble(text(record, "discountRate"));
            rate = Math.max(rate, recordRate);
            if (record.get("packageId").getAsInt() == member.packageId)
                planRate = recordRate;
        }
        if (planRate >= 0)
            rate = planRate;
        long discount = Math.round(amount * rate / 100);

        JsonObject item = new JsonObject();
        item.addProperty("discountAmount", String.valueOf(discount));
        item.addProperty("amount", String.valueOf(amount - discount));
        item.addProperty("paymentUrl", payment("خرید از " + text(club, "name"), amount - discount));
        return ok(item);
    }

    private JsonObject chargeCard(Member member, JsonObject body) {
        int cardId = number(text(body, "card"));
        JsonObject card = null;
        for (JsonObject memberCard : member.cards)
            if (memberCard.get("id").getAsInt() == cardId)
                card = memberCard;
        if (card == null)
            throw new Fail(400, "کارت یافت نشد");
        JsonObject item = new JsonObject();
        item.addProperty("paymentUrl", payment("شارژ کارت " + text(card, "bankCardNumber"), amount(text(body, "amount"))));
        return ok(item);
    }

    /** Records a payment and returns its URL on this server. */
    private String payment(String title, long amount) {
        return payment(title, amount, null);
    }

    private String payment(String title, long amount, Runnable grant) {
        Payment payment = new Payment();
        payment.grant = grant;
        payment.id = String.valueOf(nextPaymentId++);
        payment.title = title;
        payment.amount = amount;
        payments.put(payment.id, payment);
        return base + "/gateway/" + payment.id;
    }

    private synchronized byte[] gatewayPage(String id) {
        Payment payment = payments.get(id);
        if (payment == null)
            throw new Fail(404, "پرداخت یافت نشد");
        // The page only shows the payment's title, amount and state, and offers no way to pay. A
        // bank gateway takes the payment itself, but here a payment becomes paid only when a test
        // calls markPaid.
        String html = "<!DOCTYPE html><html dir=\"rtl\" lang=\"fa\"><head><meta charset=\"utf-8\"><title>درگاه پرداخت</title></head><body>"
                + "<h3>درگاه پرداخت (جایگزین آزمایشی)</h3>"
                + "<p>" + escape(payment.title) + "</p>"
                + "<p>مبلغ: " + payment.amount + " ریال</p>"
                + "<p id=\"status\">" + (payment.paid ? "پرداخت شده" : "پرداخت نشده") + "</p>"
                + "</body></html>";
        return html.getBytes(StandardCharsets.UTF_8);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
    //endregion

    //region Images
    /** A small solid-colour PNG for any image path; the colour follows the path. */
    private synchronized byte[] image(String path) throws IOException {
        byte[] bytes = images.get(path);
        if (bytes == null) {
            bytes = png(PALETTE[Math.floorMod(path.hashCode(), PALETTE.length)], 64);
            images.put(path, bytes);
        }
        return bytes;
    }

    private static byte[] png(int rgb, int size) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < size; y++) {
                deflater.write(0);
                for (int x = 0; x < size; x++) {
                    deflater.write(rgb >> 16);
                    deflater.write(rgb >> 8);
                    deflater.write(rgb);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream png = new DataOutputStream(out);
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(png, "IDAT", pixels.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream png, String type, byte[] body) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(body);
        png.writeInt(body.length);
        png.write(name);
        png.write(body);
        png.writeInt((int) crc.getValue());
    }
    //endregion

    //region Helpers
    private static JsonObject ok(JsonObject... items) {
        JsonObject reply = new JsonObject();
        reply.addProperty("result", true);
        reply.addProperty("message", "");
        JsonArray list = new JsonArray();
        for (JsonObject item : items)
            list.add(item);
        reply.add("data", list);
        return reply;
    }

    private JsonObject settings() {
        return data.getAsJsonObject("settings");
    }

    /** The element of a top-level data list whose key equals the value, or null. */
    private JsonObject find(String list, String key, Object value) {
        for (JsonElement element : data.getAsJsonArray(list)) {
            JsonObject object = element.getAsJsonObject();
            JsonElement field = object.get(key);
            if (field != null && (value instanceof Integer ? field.getAsInt() == (Integer) value : field.getAsString().equals(value)))
                return object;
        }
        return null;
    }

    /** A string field, "" when absent or null. */
    private static String text(JsonObject object, String key) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull())
            return "";
        JsonElement element = object.get(key);
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }

    /** Persian and Arabic-Indic digits as ASCII, other characters dropped. */
    private static String digits(String text) {
        StringBuilder builder = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c >= '0' && c <= '9')
                builder.append(c);
            else if (c >= '\u06f0' && c <= '\u06f9')
                builder.append((char) ('0' + c - '\u06f0'));
            else if (c >= '\u0660' && c <= '\u0669')
                builder.append((char) ('0' + c - '\u0660'));
        }
        return builder.toString();
    }

    private static int number(String text) {
        String trimmed = text.trim();
        try {
            return trimmed.startsWith("-") ? -Integer.parseInt(digits(trimmed)) : Integer.parseInt(digits(trimmed));
        } catch (NumberFormatException e) {
            throw new Fail(400, "عدد نامعتبر است");
        }
    }

    private static long amount(String text) {
        String value = digits(text);
        if (value.isEmpty() || value.length() > 15 || Long.parseLong(value) <= 0)
            throw new Fail(400, "مبلغ صحیح نیست");
        return Long.parseLong(value);
    }
    //endregion
}
