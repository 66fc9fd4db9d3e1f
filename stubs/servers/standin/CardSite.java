/*
 * Stand-in for the card operator's web site, for tests and local runs only (not the real site).
 * It serves what the app's LoginHelper, UpdateHelper and ParseCardHelper read: the login page and
 * its form, the "reizen en transacties" page with its two forms (card and period), the
 * transaction table and the page links. Every page is computed from the data file (see
 * cardsite.txt for its format), the server's current date and the session's state.
 *
 * JDK only. Run: java stubs/servers/standin/CardSite.java [port] [datafile]
 * Tests call CardSite.start(port, dataFile) and stop the returned server. It listens on the
 * loopback address only. Requests are handled one at a time (the server's default executor), so
 * the session state needs no locking.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CardSite {
    public static final int DEFAULT_PORT = 18089;
    public static final String DEFAULT_DATA = "stubs/servers/standin/cardsite.txt";
    public static final int ROWS_PER_PAGE = 10;

    /** The page the app opens first; it is the login page until the session is logged in. */
    public static final String TRANSACTIONS_PATH =
            "/mijnovchipkaart/reizenentransacties/mijnreizenentransacties/toonreizenentransacties/";
    /** Target of the login form. */
    public static final String LOGIN_PATH = "/inloggen";
    /** Target of both transaction forms (POST) and of the page links (GET). */
    public static final String LIST_PATH = "/mijnovchipkaart/transacties";

    // Form actions are written relative to the transactions page: four "../" lead to the root.
    private static final String UP = "../../../../";
    private static final String COOKIE = "JSESSIONID";
    private static final String PAGE_PARAMETER = "pagina";
    private static final String PAGE_PREFIX = "navigation:";

    /** Period codes the period form accepts, with their labels. */
    private static final Map<Integer, String> PERIODS = new LinkedHashMap<>();
    private static final int DEFAULT_PERIOD = 2;

    static {
        PERIODS.put(0, "Laatste 10 transacties");
        PERIODS.put(2, "Afgelopen week");
        PERIODS.put(3, "Deze maand");
        PERIODS.put(7, "Vorige maand");
        PERIODS.put(8, "Twee maanden geleden");
        PERIODS.put(16, "Dit jaar");
        PERIODS.put(17, "Vorig jaar");
    }

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");
    private static final String EURO = "\u20ac";
    private static final String SHIELDED = "afgeschermd";

    private final Map<String, String> passwords = new LinkedHashMap<>();
    private final Map<String, Card> cards = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int rowCount;

    private static final class Card {
        final String id;
        final String account;
        final String number;
        final BigDecimal balance;
        final int balanceDaysAgo;
        final LocalTime balanceTime;
        final List<Row> rows = new ArrayList<>();

        Card(String id, String account, String number, BigDecimal balance, int balanceDaysAgo, LocalTime balanceTime) {
            this.id = id;
            this.account = account;
            this.number = number;
            this.balance = balance;
            this.balanceDaysAgo = balanceDaysAgo;
            this.balanceTime = balanceTime;
        }
    }

    /** One table row; description is HTML with lines separated by br elements. */
    private static final class Row {
        final int daysAgo;
        final LocalTime time;
        final int sequence;
        final String description;
        final String amount;

        Row(int daysAgo, LocalTime time, int sequence, String description, String amount) {
            this.daysAgo = daysAgo;
            this.time = time;
            this.sequence = sequence;
            this.description = description;
            this.amount = amount;
        }
    }

    private static final class Session {
        final String id;
        final String token;
        String account;
        String cardId;
        int period = DEFAULT_PERIOD;
        int page;

        Session(String id, String token) {
            this.id = id;
            this.token = token;
        }
    }

    private CardSite(Path dataFile) throws IOException {
        List<String> lines = Files.readAllLines(dataFile, StandardCharsets.UTF_8);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            try {
                readRecord(line.split("\\|", -1));
            } catch (IllegalArgumentException | DateTimeParseException | ArithmeticException e) {
                throw new IllegalArgumentException(dataFile + ":" + (i + 1) + ": " + e.getMessage(), e);
            }
        }
        Comparator<Row> newestFirst = Comparator.<Row>comparingInt(r -> r.daysAgo)
                .thenComparing((Row r) -> r.time, Comparator.reverseOrder())
                .thenComparing((Row r) -> r.sequence, Comparator.reverseOrder());
        for (Card card : cards.values()) {
            card.rows.sort(newestFirst);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path dataFile = Paths.get(args.length > 1 ? args[1] : DEFAULT_DATA);
        HttpServer server = start(port, dataFile);
        System.out.println("Card site stand-in listening on " + server.getAddress().getHostString()
                + ":" + server.getAddress().getPort());
    }

    /** Loads the data file and starts the server (port 0 picks a free port); the caller stops it. */
    public static HttpServer start(int port, Path dataFile) throws IOException {
        return listen(port, new CardSite(dataFile)::handle);
    }

    /** Serves every path with the handler on the loopback address. */
    static HttpServer listen(int port, HttpHandler handler) throws IOException {
        // Unlike the real site, which is served over HTTPS on a public host, this listens only on
        // the loopback address and speaks plain HTTP.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    // ---- data file ----

    private void readRecord(String[] raw) {
        String[] f = new String[raw.length];
        for (int i = 0; i < raw.length; i++) {
            f[i] = raw[i].trim();
        }
        switch (f[0]) {
            case "account":
                fields(f, 3);
                if (f[1].isEmpty() || f[2].isEmpty()) {
                    throw new IllegalArgumentException("empty username or password");
                }
                passwords.put(f[1], f[2]);
                break;
            case "card":
                readCard(f);
                break;
            case "reis":
                readTrip(f);
                break;
            case "afgeschermd":
                readShieldedTrip(f);
                break;
            case "opladen":
                fields(f, 6);
                addRow(card(f[1]), days(f[2]), time(f[3]),
                        "Saldo opgeladen<br />" + TIME.format(time(f[3])) + "<br />Gekocht bij " + name(f[4]),
                        money(f[5]));
                break;
            case "automatisch":
                fields(f, 5);
                addRow(card(f[1]), days(f[2]), time(f[3]), "Saldo automatisch opgeladen", money(f[4]));
                break;
            case "product":
                fields(f, 7);
                String details = f[6].equals("-") ? "" : "<br />" + name(f[6]);
                addRow(card(f[1]), days(f[2]), time(f[3]),
                        "Product op kaart geladen<br />" + name(f[4]) + details + "<br />"
                                + TIME.format(time(f[3])) + "<br />Gekocht bij " + name(f[5]),
                        "");
                break;
            default:
                throw new IllegalArgumentException("unknown record '" + f[0] + "'");
        }
    }

    private void readCard(String[] f) {
        fields(f, 7);
        if (!passwords.containsKey(f[2])) {
            throw new IllegalArgumentException("unknown account '" + f[2] + "'");
        }
        if (f[1].isEmpty() || cards.containsKey(f[1])) {
            throw new IllegalArgumentException("empty or repeated card id '" + f[1] + "'");
        }
        if (!f[3].matches("[0-9]{16}")) {
            throw new IllegalArgumentException("card number must have 16 digits");
        }
        String number = f[3].substring(0, 4) + " " + f[3].substring(4, 8) + " "
                + f[3].substring(8, 12) + " " + f[3].substring(12);
        if (f[4].equals(SHIELDED)) {
            cards.put(f[1], new Card(f[1], f[2], number, null, 0, null));
        } else {
            BigDecimal balance = new BigDecimal(f[4]).setScale(2);
            cards.put(f[1], new Card(f[1], f[2], number, balance, days(f[5]), time(f[6])));
        }
    }

    private void readTrip(String[] f) {
        fields(f, 11);
        Card card = card(f[1]);
        int days = days(f[2]);
        LocalTime in = time(f[3]);
        String from = name(f[5]);
        String company = name(f[7]);
        addRow(card, days, in, "Check-in " + TIME.format(in) + " " + from + " bij " + company, money(f[9]));
        if (f[4].equals("-")) {
            return;
        }
        LocalTime out = time(f[4]);
        if (!out.isAfter(in)) {
            throw new IllegalArgumentException("check-out must be later on the same day");
        }
        String product = f[8].equals("-") ? "" : "<br />Product: " + name(f[8]);
        String fare = money(f[10]);
        addRow(card, days, out, "Check-uit " + TIME.format(out) + " " + name(f[6]) + " bij " + company
                + "<br />Check-in " + from + " bij " + company + product
                + "<br />Reiskosten: " + EURO + " " + fare, fare);
    }

    private void readShieldedTrip(String[] f) {
        fields(f, 7);
        Card card = card(f[1]);
        int days = days(f[2]);
        LocalTime in = time(f[3]);
        addRow(card, days, in, "Check-in " + TIME.format(in) + " Locatie " + SHIELDED, money(f[5]));
        if (f[4].equals("-")) {
            return;
        }
        LocalTime out = time(f[4]);
        if (!out.isAfter(in)) {
            throw new IllegalArgumentException("check-out must be later on the same day");
        }
        String fare = money(f[6]);
        addRow(card, days, out, "Check-uit " + TIME.format(out) + " Locatie " + SHIELDED
                + "<br />Check-in Locatie " + SHIELDED + "<br />Reiskosten: " + EURO + " " + fare, fare);
    }

    private void addRow(Card card, int daysAgo, LocalTime time, String description, String amount) {
        card.rows.add(new Row(daysAgo, time, rowCount++, description, amount));
    }

    private static void fields(String[] f, int count) {
        if (f.length != count) {
            throw new IllegalArgumentException("'" + f[0] + "' needs " + count + " fields, has " + f.length);
        }
    }

    private Card card(String id) {
        Card card = cards.get(id);
        if (card == null) {
            throw new IllegalArgumentException("unknown card '" + id + "'");
        }
        return card;
    }

    private static int days(String value) {
        int days = Integer.parseInt(value);
        if (days < 0) {
            throw new IllegalArgumentException("days ago must not be negative");
        }
        return days;
    }

    private static LocalTime time(String value) {
        return LocalTime.parse(value, TIME);
    }

    /** "7.5" in the file becomes "7,50" on the page. */
    private static String money(String value) {
        BigDecimal amount = new BigDecimal(value).setScale(2);
        if (amount.signum() < 0) {
            throw new IllegalArgumentException("amounts are written without sign");
        }
        return amount.toPlainString().replace('.', ',');
    }

    /** A place, company or product name, HTML-escaped; "bij" is reserved as the separator word. */
    private static String name(String value) {
        if (value.isEmpty() || value.equals("-")) {
            throw new IllegalArgumentException("missing name");
        }
        if (value.contains("bij") || value.contains(SHIELDED)) {
            throw new IllegalArgumentException("name '" + value + "' contains 'bij' or '" + SHIELDED + "'");
        }
        return escape(value);
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            boolean transactions = path.equals(TRANSACTIONS_PATH)
                    || path.equals(TRANSACTIONS_PATH.substring(0, TRANSACTIONS_PATH.length() - 1));
            boolean login = path.equals(LOGIN_PATH);
            boolean list = path.equals(LIST_PATH);
            // The real site serves many more pages, images and scripts; here every path but these
            // three gets a plain 404.
            if (!transactions && !login && !list) {
                sendText(exchange, 404, "Not found");
                return;
            }
            if ((transactions && !method.equals("GET")) || (login && !method.equals("POST"))
                    || (list && !method.equals("GET") && !method.equals("POST"))) {
                sendText(exchange, 405, "Method not allowed");
                return;
            }

            Session session = session(exchange);
            if (login) {
                handleLogin(exchange, session);
            } else if (session.account == null) {
                sendHtml(exchange, loginPage(session, false));
            } else if (transactions) {
                session.page = 0;
                sendHtml(exchange, transactionsPage(session));
            } else if (method.equals("GET")) {
                handlePageLink(exchange, session);
            } else {
                handleForm(exchange, session);
            }
        } finally {
            exchange.close();
        }
    }

    private void handleLogin(HttpExchange exchange, Session session) throws IOException {
        Map<String, String> form = readForm(exchange);
        String username = form.get("gebruikersnaam:input");
        String password = form.get("wachtwoord:input");
        boolean valid = session.token.equals(form.get("token"))
                && username != null && password != null && password.equals(passwords.get(username));
        if (!valid) {
            session.account = null;
            sendHtml(exchange, loginPage(session, true));
            return;
        }
        session.account = username;
        session.cardId = null;
        for (Card card : cards.values()) {
            if (card.account.equals(username)) {
                session.cardId = card.id;
                break;
            }
        }
        session.period = DEFAULT_PERIOD;
        session.page = 0;
        sendHtml(exchange, transactionsPage(session));
    }

    private void handlePageLink(HttpExchange exchange, Session session) throws IOException {
        String value = parseForm(exchange.getRequestURI().getRawQuery()).get(PAGE_PARAMETER);
        if (value == null || !value.matches(PAGE_PREFIX + "[0-9]{1,6}")) {
            sendText(exchange, 400, "Bad page parameter");
            return;
        }
        session.page = Integer.parseInt(value.substring(PAGE_PREFIX.length()));
        sendHtml(exchange, transactionsPage(session));
    }

    private void handleForm(HttpExchange exchange, Session session) throws IOException {
        Map<String, String> form = readForm(exchange);
        if (!session.token.equals(form.get("token"))) {
            sendText(exchange, 400, "Bad or missing form token");
            return;
        }
        String which = form.getOrDefault("formulier", "");
        if (which.equals("kaartkeuze")) {
            Card card = cards.get(form.getOrDefault("kaarten", ""));
            if (card == null || !card.account.equals(session.account)) {
                sendText(exchange, 400, "Unknown card");
                return;
            }
            session.cardId = card.id;
        } else if (which.equals("periodekeuze")) {
            String period = form.getOrDefault("periodes", "");
            // Only transaction type 0 (all transactions) exists.
            if (!period.matches("[0-9]{1,2}") || !PERIODS.containsKey(Integer.parseInt(period))
                    || !"0".equals(form.get("transactieTypes"))) {
                sendText(exchange, 400, "Unknown period or transaction type");
                return;
            }
            session.period = Integer.parseInt(period);
        } else {
            sendText(exchange, 400, "Unknown form");
            return;
        }
        session.page = 0;
        sendHtml(exchange, transactionsPage(session));
    }

    /** The session named by the JSESSIONID cookie, or a new one that is sent as a cookie. */
    private Session session(HttpExchange exchange) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String cookie : header.split(";")) {
                    String[] pair = cookie.trim().split("=", 2);
                    if (pair.length == 2 && pair[0].equals(COOKIE) && sessions.containsKey(pair[1])) {
                        return sessions.get(pair[1]);
                    }
                }
            }
        }
        Session session = new Session(randomHex(16), randomHex(8));
        sessions.put(session.id, session);
        exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session.id + "; Path=/; HttpOnly");
        return session;
    }

    private String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        return parseForm(new String(body, StandardCharsets.UTF_8));
    }

    /** Parses application/x-www-form-urlencoded text; a bad escape leaves the field out. */
    static Map<String, String> parseForm(String text) {
        Map<String, String> form = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return form;
        }
        for (String part : text.split("&")) {
            String[] pair = part.split("=", 2);
            try {
                String key = URLDecoder.decode(pair[0], StandardCharsets.UTF_8);
                form.put(key, pair.length == 2 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
            } catch (IllegalArgumentException e) {
                // skipped
            }
        }
        return form;
    }

    private static void sendHtml(HttpExchange exchange, String html) throws IOException {
        send(exchange, 200, "text/html; charset=UTF-8", html);
    }

    private static void sendText(HttpExchange exchange, int status, String text) throws IOException {
        send(exchange, status, "text/plain; charset=UTF-8", text + "\n");
    }

    static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- pages ----

    private static String page(String title, boolean loggedIn, String body) {
        // These menu entries are bare text without links, so unlike the real site there is no way
        // here to log out or register.
        String nav = loggedIn ? "<li>Uitloggen</li>\n" : "<li>Inloggen</li>\n<li>Registreren</li>\n";
        return "<!DOCTYPE html>\n<html lang=\"nl\">\n<head>\n<meta charset=\"UTF-8\">\n<title>" + title
                + "</title>\n</head>\n<body>\n<header>\n<nav class=\"global\">\n<ul>\n" + nav
                + "</ul>\n</nav>\n</header>\n<main>\n<h1>" + title + "</h1>\n" + body + "</main>\n</body>\n</html>\n";
    }

    private static String loginPage(Session session, boolean failed) {
        StringBuilder body = new StringBuilder();
        if (failed) {
            body.append("<p class=\"melding\">Gebruikersnaam of wachtwoord onjuist.</p>\n");
        }
        body.append("<form class=\"inloggen\" method=\"post\" action=\"").append(UP).append(LOGIN_PATH.substring(1))
                .append("\">\n")
                .append(hidden("token", session.token))
                .append("<label for=\"gebruikersnaam\">Gebruikersnaam</label>\n")
                .append("<input type=\"text\" id=\"gebruikersnaam\" name=\"gebruikersnaam:input\">\n")
                .append("<label for=\"wachtwoord\">Wachtwoord</label>\n")
                .append("<input type=\"password\" id=\"wachtwoord\" name=\"wachtwoord:input\">\n")
                .append("<button type=\"submit\" name=\"inloggen:verzenden\" value=\"Inloggen\">Inloggen</button>\n")
                .append("</form>\n");
        return page("Inloggen", false, body.toString());
    }

    private String transactionsPage(Session session) {
        LocalDate today = LocalDate.now();
        Card current = cards.get(session.cardId);
        List<Row> rows = current == null ? new ArrayList<>() : rowsInPeriod(current, session.period, today);
        int pages = Math.max(1, (rows.size() + ROWS_PER_PAGE - 1) / ROWS_PER_PAGE);
        session.page = Math.max(0, Math.min(session.page, pages - 1));
        String action = UP + LIST_PATH.substring(1);

        StringBuilder body = new StringBuilder();
        body.append("<form class=\"transactieoverzicht\" method=\"post\" action=\"").append(action).append("\">\n")
                .append(hidden("formulier", "kaartkeuze"))
                .append(hidden("token", session.token))
                .append("<fieldset>\n<legend>Kaart</legend>\n")
                .append("<div><label for=\"kaarten\">Kies een kaart</label> <select id=\"kaarten\" name=\"kaarten\">\n");
        for (Card card : cards.values()) {
            if (card.account.equals(session.account)) {
                body.append(option(card.id, card.number, card == current));
            }
        }
        body.append("</select></div>\n");
        if (current != null) {
            body.append("<div><label>Kaartnummer</label> <span class=\"text\">").append(current.number)
                    .append("</span></div>\n")
                    .append("<div><label>Saldo</label> <span class=\"text\">").append(balance(current, today))
                    .append("</span></div>\n");
        }
        body.append("<button type=\"submit\" name=\"kaartkeuze:toon\" value=\"Toon\">Toon</button>\n")
                .append("</fieldset>\n</form>\n");

        body.append("<form class=\"transactieoverzicht\" method=\"post\" action=\"").append(action).append("\">\n")
                .append(hidden("formulier", "periodekeuze"))
                .append(hidden("token", session.token))
                .append("<fieldset>\n<legend>Periode</legend>\n")
                .append("<label for=\"periodes\">Periode</label> <select id=\"periodes\" name=\"periodes\">\n");
        for (Map.Entry<Integer, String> period : PERIODS.entrySet()) {
            body.append(option(String.valueOf(period.getKey()), period.getValue(), period.getKey() == session.period));
        }
        body.append("</select>\n")
                .append("<label for=\"transactieTypes\">Soort</label> <select id=\"transactieTypes\" name=\"transactieTypes\">\n")
                .append(option("0", "Alle transacties", true))
                .append("</select>\n")
                .append("<button type=\"submit\" name=\"periodekeuze:toon\" value=\"Toon\">Toon</button>\n")
                .append("</fieldset>\n</form>\n");

        body.append("<table class=\"transacties\">\n<tr><th>Datum</th><th>Omschrijving</th><th>Bedrag</th></tr>\n");
        int end = Math.min(rows.size(), (session.page + 1) * ROWS_PER_PAGE);
        for (Row row : rows.subList(session.page * ROWS_PER_PAGE, end)) {
            body.append("<tr><td>").append(DATE.format(today.minusDays(row.daysAgo))).append("</td><td>")
                    .append(row.description).append("</td><td>").append(row.amount).append("</td></tr>\n");
        }
        body.append("</table>\n");

        if (pages > 1) {
            body.append("<ul class=\"paginering\">\n");
            if (session.page > 0) {
                body.append(pageLink("vorige", session.page - 1, "Vorige"));
            }
            for (int i = 0; i < pages; i++) {
                body.append(pageLink(i == session.page ? "actief" : null, i, String.valueOf(i + 1)));
            }
            if (session.page < pages - 1) {
                body.append(pageLink("volgende", session.page + 1, "Volgende"));
            }
            body.append("</ul>\n");
        }
        return page("Mijn reizen en transacties", true, body.toString());
    }

    /** The card's rows in the period, newest first; period 0 is the newest ten rows. */
    private static List<Row> rowsInPeriod(Card card, int period, LocalDate today) {
        List<Row> result = new ArrayList<>();
        for (Row row : card.rows) {
            if (inPeriod(today.minusDays(row.daysAgo), period, today)) {
                result.add(row);
            }
        }
        if (period == 0 && result.size() > ROWS_PER_PAGE) {
            return new ArrayList<>(result.subList(0, ROWS_PER_PAGE));
        }
        return result;
    }

    private static boolean inPeriod(LocalDate date, int period, LocalDate today) {
        switch (period) {
            case 2:
                return !date.isBefore(today.minusDays(7)) && !date.isAfter(today);
            case 3:
                return YearMonth.from(date).equals(YearMonth.from(today));
            case 7:
                return YearMonth.from(date).equals(YearMonth.from(today).minusMonths(1));
            case 8:
                return YearMonth.from(date).equals(YearMonth.from(today).minusMonths(2));
            case 16:
                return date.getYear() == today.getYear();
            case 17:
                return date.getYear() == today.getYear() - 1;
            default:
                return !date.isAfter(today);
        }
    }

    private static String balance(Card card, LocalDate today) {
        if (card.balance == null) {
            return SHIELDED;
        }
        return EURO + " " + card.balance.toPlainString().replace('.', ',') + " ("
                + DATE.format(today.minusDays(card.balanceDaysAgo)) + " " + TIME.format(card.balanceTime) + ")";
    }

    private static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + escape(name) + "\" value=\"" + escape(value) + "\">\n";
    }

    private static String option(String value, String text, boolean selected) {
        return "<option value=\"" + escape(value) + "\"" + (selected ? " selected=\"selected\"" : "") + ">"
                + escape(text) + "</option>\n";
    }

    private static String pageLink(String cssClass, int page, String text) {
        String li = cssClass == null ? "<li>" : "<li class=\"" + cssClass + "\">";
        return li + "<a href=\"" + LIST_PATH.substring(1) + "?" + PAGE_PARAMETER + "=" + PAGE_PREFIX + page + "\">"
                + text + "</a></li>\n";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
