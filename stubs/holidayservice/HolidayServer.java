/* Stand-in for the holiday web service that HolidayLoader asks: a small local HTTP server answering from a table of fixed-date public holidays. */
package holidayservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Answers GET ...?action=getPublicHolidaysForYear&amp;year=YYYY&amp;country=CC&amp;region= with a JSON
 * array of {"date":{"day","month","year","dayOfWeek"},"englishName"}, one per public
 * holiday of the country in that year, in date order. Requests come as proxy requests carrying the
 * absolute URI (callers set http.proxyHost=127.0.0.1 and http.proxyPort to {@link #port()}), or
 * plain ones; only the query matters. Country codes are ISO 3166-1 two-letter codes in lower case
 * (upper case is taken too). An unknown country answers 404, a bad request 400.
 * Run for a session of the calendar screen: java holidayservice.HolidayServer [port] (default 8089).
 */
public final class HolidayServer {

    /** Fixed-date public holidays by country code: "MM-DD|name". */
    private static final Map<String, String[]> HOLIDAYS = new LinkedHashMap<String, String[]>();

    static {
        HOLIDAYS.put("us", new String[] {"01-01|New Year's Day", "07-04|Independence Day", "11-11|Veterans Day", "12-25|Christmas Day"});
        HOLIDAYS.put("ca", new String[] {"01-01|New Year's Day", "07-01|Canada Day", "12-25|Christmas Day"});
        HOLIDAYS.put("mx", new String[] {"01-01|New Year's Day", "05-01|Labour Day", "09-16|Independence Day", "12-25|Christmas Day"});
        HOLIDAYS.put("br", new String[] {"01-01|New Year's Day", "04-21|Tiradentes' Day", "05-01|Labour Day", "09-07|Independence Day",
                "10-12|Our Lady of Aparecida", "11-02|All Souls' Day", "11-15|Republic Proclamation Day", "12-25|Christmas Day"});
        HOLIDAYS.put("gb", new String[] {"01-01|New Year's Day", "12-25|Christmas Day", "12-26|Boxing Day"});
        HOLIDAYS.put("de", new String[] {"01-01|New Year's Day", "05-01|Labour Day", "10-03|Day of German Unity", "12-25|Christmas Day",
                "12-26|St. Stephen's Day"});
        HOLIDAYS.put("fr", new String[] {"01-01|New Year's Day", "05-01|Labour Day", "05-08|Victory in Europe Day", "07-14|Bastille Day",
                "08-15|Assumption Day", "11-01|All Saints' Day", "11-11|Armistice Day", "12-25|Christmas Day"});
        HOLIDAYS.put("it", new String[] {"01-01|New Year's Day", "01-06|Epiphany", "04-25|Liberation Day", "05-01|Labour Day",
                "06-02|Republic Day", "08-15|Assumption Day", "11-01|All Saints' Day", "12-08|Immaculate Conception",
                "12-25|Christmas Day", "12-26|St. Stephen's Day"});
        HOLIDAYS.put("es", new String[] {"01-01|New Year's Day", "01-06|Epiphany", "05-01|Labour Day", "08-15|Assumption Day",
                "10-12|National Day", "11-01|All Saints' Day", "12-06|Constitution Day", "12-08|Immaculate Conception",
                "12-25|Christmas Day"});
        HOLIDAYS.put("pt", new String[] {"01-01|New Year's Day", "04-25|Freedom Day", "05-01|Labour Day", "06-10|Portugal Day",
                "08-15|Assumption Day", "10-05|Republic Day", "11-01|All Saints' Day", "12-01|Restoration of Independence",
                "12-08|Immaculate Conception", "12-25|Christmas Day"});
        HOLIDAYS.put("nl", new String[] {"01-01|New Year's Day", "04-27|King's Day", "12-25|Christmas Day", "12-26|Second Day of Christmas"});
        HOLIDAYS.put("au", new String[] {"01-01|New Year's Day", "01-26|Australia Day", "04-25|Anzac Day", "12-25|Christmas Day",
                "12-26|Boxing Day"});
    }

    private final HttpServer server;

    private HolidayServer(HttpServer server) {
        this.server = server;
    }

    /** Starts a server on the loopback address; port 0 takes any free port. */
    public static HolidayServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
        return new HolidayServer(server);
    }

    /** The port the server listens on. */
    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HolidayServer holidayServer = start(port);
        System.out.println("Holiday stand-in listening on 127.0.0.1:" + holidayServer.port()
                + " (use -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + holidayServer.port() + ")");
        // The server's own thread keeps the process alive until it is stopped.
    }

    private static void answer(HttpExchange exchange) throws IOException {
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "{\"error\":\"Only GET is served\"}");
                return;
            }
            Map<String, String> query = parseQuery(exchange.getRequestURI());
            if (!"getPublicHolidaysForYear".equals(query.get("action"))) {
                send(exchange, 400, "{\"error\":\"Unknown action\"}");
                return;
            }
            int year;
            try {
                year = Integer.parseInt(query.get("year"));
            } catch (NumberFormatException e) {
                send(exchange, 400, "{\"error\":\"Bad year\"}");
                return;
            }
            if (year < 1 || year > 9999) {
                send(exchange, 400, "{\"error\":\"Bad year\"}");
                return;
            }
            String country = query.get("country");
            String[] table = country == null ? null : HOLIDAYS.get(country.toLowerCase(Locale.ROOT));
            if (table == null) {
                send(exchange, 404, "{\"error\":\"Unknown country\"}");
                return;
            }
            send(exchange, 200, holidaysJson(table, year));
        } finally {
            exchange.close();
        }
    }

    /** The JSON array of the table's holidays in the year, in date order. */
    private static String holidaysJson(String[] table, int year) {
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < table.length; i++) {
            String entry = table[i];
            int month = Integer.parseInt(entry.substring(0, 2));
            int day = Integer.parseInt(entry.substring(3, 5));
            String name = entry.substring(6);
            LocalDate date = LocalDate.of(year, month, day);
            if (json.length() > 1)
                json.append(',');
            json.append("{\"date\":{\"day\":").append(day)
                    .append(",\"month\":").append(month)
                    .append(",\"year\":").append(year)
                    .append(",\"dayOfWeek\":").append(date.getDayOfWeek().getValue())
                    .append("},\"englishName\":\"").append(escape(name)).append("\"}");
        }
        return json.append(']').toString();
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static Map<String, String> parseQuery(URI uri) {
        Map<String, String> result = new HashMap<String, String>();
        String query = uri.getRawQuery();
        if (query == null)
            return result;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            result.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return result;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
