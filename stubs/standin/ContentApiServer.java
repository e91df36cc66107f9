/*
 * Stand-in for the app's content back-end (the MMVApi calls that LoadingTask makes), on
 * 127.0.0.1. It answers from the files in a data folder: groups.json, themes.json (each theme
 * with the "GroupIds" it belongs to), calendar.json, messages.json, pages.json, contact.json and
 * the images in media/. In the files, {host} stands for this server's address and {today+N} or
 * {today-N} for the date N days from today (yyyy-MM-dd).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

public class ContentApiServer {

    private static final String API_PATH = "/umbraco/Api/MMVApi/";
    private static final Pattern TODAY = Pattern.compile("\\{today([+-]\\d+)\\}");

    private final File dataDir;
    private final ObjectMapper mapper = new ObjectMapper();
    private HttpServer server;
    private String host;

    public ContentApiServer(File dataDir) {
        this.dataDir = dataDir;
    }

    /**
     * Starts the server on a free port.
     *
     * @return the base URL of the API, for the knmg.api.url property.
     */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", new Handler());
        server.start();
        return host + API_PATH;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private class Handler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] body = null;
            String type = "application/json; charset=utf-8";
            int status = 200;
            try {
                if (path.startsWith(API_PATH)) {
                    JsonNode answer = answer(path.substring(API_PATH.length()), query);
                    if (answer != null)
                        body = mapper.writeValueAsBytes(answer);
                } else if (path.startsWith("/media/")) {
                    File image = new File(new File(dataDir, "media"), path.substring(path.lastIndexOf('/') + 1));
                    if (image.isFile()) {
                        body = Files.readAllBytes(image.toPath());
                        type = "image/png";
                    }
                }
                if (body == null) {
                    status = 404;
                    body = "Not found".getBytes("UTF-8");
                    type = "text/plain";
                }
            } catch (Exception e) {
                status = 500;
                body = ("Server error: " + e).getBytes("UTF-8");
                type = "text/plain";
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private JsonNode answer(String call, Map<String, String> query) throws IOException {
        if (call.equals("GetGroups"))
            return read("groups.json");
        if (call.equals("GetThemes"))
            return themes(Integer.parseInt(query.get("groupId")), query.get("date"));
        if (call.equals("GetCalendarV3"))
            return calendar(query.get("date"));
        if (call.equals("GetMessages"))
            return read("messages.json");
        if (call.equals("GetAppPages"))
            return read("pages.json");
        if (call.equals("GetContactInfo"))
            return read("contact.json");
        return null;
    }

    /**
     * The themes of one group, without their "GroupIds"; with a date, only the articles updated
     * on or after it.
     */
    private JsonNode themes(int groupId, String date) throws IOException {
        ArrayNode result = mapper.createArrayNode();
        for (JsonNode theme : read("themes.json")) {
            boolean inGroup = false;
            for (JsonNode id : theme.get("GroupIds"))
                if (id.getIntValue() == groupId)
                    inGroup = true;
            if (!inGroup)
                continue;
            ((ObjectNode) theme).remove("GroupIds");
            for (JsonNode tag : theme.get("Tags"))
                removeBefore(tag.get("Articles"), "UpdateDate", date);
            result.add(theme);
        }
        return result;
    }

    /**
     * The calendar; with a date, only the events that end on or after it.
     */
    private JsonNode calendar(String date) throws IOException {
        JsonNode calendar = read("calendar.json");
        removeBefore(calendar.get("Events"), "EndDate", date);
        return calendar;
    }

    private void removeBefore(JsonNode items, String field, String date) {
        if (date == null)
            return;
        Iterator<JsonNode> it = items.getElements();
        while (it.hasNext())
            if (it.next().get(field).getTextValue().substring(0, 10).compareTo(date) < 0)
                it.remove();
    }

    private JsonNode read(String name) throws IOException {
        String text = new String(Files.readAllBytes(new File(dataDir, name).toPath()), "UTF-8");
        text = text.replace("{host}", host);
        Matcher m = TODAY.matcher(text);
        StringBuffer sb = new StringBuffer();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        while (m.find()) {
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(1).replace("+", "")));
            m.appendReplacement(sb, format.format(day.getTime()));
        }
        m.appendTail(sb);
        return mapper.readTree(sb.toString());
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> result = new HashMap<String, String>();
        if (query == null)
            return result;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                result.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return result;
    }
}
