// Stand-in: widget feeds (weather-data.php, news-feed.php, instagram-feed.php and their images), computed from the data folder's widgets/.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * weather.json: labels{lang{condition: text}} and cities[]; a city's hours[] follow the current hour and its
 * days[] start today, in its own zone. news.json: items[] filtered by source and category. instagram.json:
 * feeds{key: posts[]}. Image and video names point into widgets/media/, served by the *-image / -media routes.
 */
final class WidgetRoutes {
    private static final String WIDGETS = "https://widgets.example/player/sitedemo/widgets/";
    private static final String NEWS = "https://www.newsfeed.example/player/sitedemo/widgets/";
    private static final String PANEL = "https://www.panel.example/player/api/v2/device/";

    private WidgetRoutes() {}

    static void register() {
        StandInServer.route("POST", WIDGETS + "weather-data.php", WidgetRoutes::weather);
        StandInServer.route("POST", NEWS + "news-feed.php", WidgetRoutes::news);
        StandInServer.route("GET", NEWS + "news-image.php", WidgetRoutes::media);
        StandInServer.route("GET", PANEL + "instagram-feed.php", WidgetRoutes::instagram);
        StandInServer.route("GET", PANEL + "instagram-media.php", WidgetRoutes::media);
    }

    private static JSONObject widgetFile(String name) throws Exception {
        return new JSONObject(Files.readString(StandInServer.data().resolve("widgets").resolve(name)));
    }

    /** The x-www-form-urlencoded request body. */
    private static Map<String, String> form(HttpExchange exchange) throws Exception {
        Map<String, String> form = new HashMap<>();
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8).trim());
        }
        return form;
    }

    private static void fail(HttpExchange exchange, int status, String message) throws Exception {
        StandInServer.json(exchange, status, new JSONObject().put("ok", false).put("error", message));
    }

    /** Lower case without accents, so "sao paulo" finds "São Paulo". */
    private static String plain(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").trim().toLowerCase(Locale.ROOT);
    }

    /** The city by lat/lon (nearest) or by city and uf; temperatures in °C and wind in km/h in the file. */
    private static void weather(HttpExchange exchange) throws Exception {
        Map<String, String> form = form(exchange);
        JSONObject data = widgetFile("weather.json");
        JSONArray cities = data.getJSONArray("cities");
        JSONObject city = null;
        if (form.containsKey("lat") && form.containsKey("lon")) {
            double lat = Double.parseDouble(form.get("lat")), lon = Double.parseDouble(form.get("lon"));
            double best = Double.MAX_VALUE;
            for (int i = 0; i < cities.length(); i++) {
                JSONObject c = cities.getJSONObject(i);
                double dLat = c.getDouble("lat") - lat;
                double dLon = (c.getDouble("lon") - lon) * Math.cos(Math.toRadians(lat));
                if (dLat * dLat + dLon * dLon < best) { best = dLat * dLat + dLon * dLon; city = c; }
            }
        } else {
            for (int i = 0; i < cities.length() && city == null; i++) {
                JSONObject c = cities.getJSONObject(i);
                if (plain(c.getString("city")).equals(plain(form.getOrDefault("city", "")))
                        && c.getString("uf").equalsIgnoreCase(form.getOrDefault("uf", ""))) city = c;
            }
        }
        if (city == null) {
            fail(exchange, 404, "Cidade não encontrada.");
            return;
        }
        JSONObject labels = data.getJSONObject("labels").optJSONObject(form.getOrDefault("lang", "pt"));
        if (labels == null) labels = data.getJSONObject("labels").getJSONObject("pt");
        boolean imperial = "imperial".equals(form.get("units"));
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of(city.getString("tz")));
        LocalTime sunrise = LocalTime.parse(city.getString("sunrise")), sunset = LocalTime.parse(city.getString("sunset"));
        String condition = city.getString("condition");

        JSONArray hourly = new JSONArray();
        String rainNext = null;
        JSONArray hours = city.getJSONArray("hours");
        for (int i = 0; i < hours.length(); i++) {
            JSONArray h = hours.getJSONArray(i);
            String time = now.plusHours(i + 1).format(DateTimeFormatter.ofPattern("HH:00"));
            if (rainNext == null && (h.getString(0).equals("rain") || h.getString(0).equals("storm"))) rainNext = time;
            hourly.put(new JSONObject().put("time", time).put("condition", h.getString(0))
                    .put("temp", temperature(h.getDouble(1), imperial)));
        }
        JSONArray forecast = new JSONArray();
        JSONArray days = city.getJSONArray("days");
        for (int i = 0; i < days.length(); i++) {
            JSONArray d = days.getJSONArray(i);
            forecast.put(new JSONObject().put("date", now.toLocalDate().plusDays(i).toString())
                    .put("condition", d.getString(0))
                    .put("max", temperature(d.getDouble(1), imperial)).put("min", temperature(d.getDouble(2), imperial)));
        }
        JSONArray today = days.getJSONArray(0);
        StandInServer.json(exchange, 200, new JSONObject().put("ok", true)
                .put("city", city.getString("city")).put("uf", city.getString("uf"))
                .put("temperature", temperature(city.getDouble("temperature"), imperial))
                .put("apparent_temperature", temperature(city.getDouble("apparent"), imperial))
                .put("condition", condition).put("condition_label", labels.optString(condition))
                .put("is_day", !now.toLocalTime().isBefore(sunrise) && now.toLocalTime().isBefore(sunset) ? 1 : 0)
                .put("max", temperature(today.getDouble(1), imperial)).put("min", temperature(today.getDouble(2), imperial))
                .put("humidity", city.getInt("humidity"))
                .put("wind_speed", Math.round(imperial ? city.getDouble("wind_kmh") / 1.609344 : city.getDouble("wind_kmh")))
                .put("uv_max", city.getDouble("uv_max"))
                .put("sunrise_time", city.getString("sunrise")).put("sunset_time", city.getString("sunset"))
                .put("rain_now", condition.equals("rain") || condition.equals("storm"))
                .put("rain_next", rainNext == null ? JSONObject.NULL : rainNext)
                .put("units", imperial ? "imperial" : "metric")
                .put("updated_at", now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
                .put("hourly", hourly).put("forecast", forecast));
    }

    private static long temperature(double celsius, boolean imperial) {
        return Math.round(imperial ? celsius * 9 / 5 + 32 : celsius);
    }

    /** Items whose source and category are among those asked (comma lists), at most count. */
    private static void news(HttpExchange exchange) throws Exception {
        Map<String, String> form = form(exchange);
        List<String> sources = Arrays.asList(form.getOrDefault("sources", "").split(","));
        List<String> categories = Arrays.asList(form.getOrDefault("categories", "").split(","));
        int count = Math.max(1, Math.min(10, Integer.parseInt(form.getOrDefault("count", "5"))));
        JSONArray all = widgetFile("news.json").getJSONArray("items");
        JSONArray items = new JSONArray();
        for (int i = 0; i < all.length() && items.length() < count; i++) {
            JSONObject item = all.getJSONObject(i);
            if (!sources.contains(item.getString("source")) || !categories.contains(item.getString("category"))) continue;
            items.put(new JSONObject().put("title", item.getString("title")).put("summary", item.getString("summary"))
                    .put("source_name", item.getString("source_name"))
                    .put("image", NEWS + "news-image.php?f=" + item.getString("image"))
                    .put("url", "https://www.newsfeed.example/noticias/" + item.getInt("id")));
        }
        StandInServer.json(exchange, 200, new JSONObject().put("ok", true).put("items", items));
    }

    /** The posts of the feed named by ?key=, with image and video names turned into URLs. */
    private static void instagram(HttpExchange exchange) throws Exception {
        JSONArray posts = widgetFile("instagram.json").getJSONObject("feeds")
                .optJSONArray(StandInServer.query(exchange, "key").toLowerCase(Locale.ROOT));
        if (posts == null) {
            fail(exchange, 404, "Feed não encontrado.");
            return;
        }
        JSONArray items = new JSONArray();
        for (int i = 0; i < posts.length(); i++) {
            JSONObject post = posts.getJSONObject(i);
            JSONObject item = new JSONObject().put("id", post.getString("id")).put("caption", post.getString("caption"))
                    .put("image", PANEL + "instagram-media.php?f=" + post.getString("image"));
            if (post.has("video")) item.put("video", PANEL + "instagram-media.php?f=" + post.getString("video"));
            items.put(item);
        }
        StandInServer.json(exchange, 200, new JSONObject().put("ok", true).put("items", items));
    }

    /** A file of widgets/media/ by ?f=<name>. */
    private static void media(HttpExchange exchange) throws Exception {
        String name = StandInServer.query(exchange, "f");
        Path file = StandInServer.data().resolve("widgets").resolve("media").resolve(name);
        if (!name.matches("[A-Za-z0-9_.-]+") || !Files.isRegularFile(file)) {
            StandInServer.error(exchange, 404, "Arquivo não encontrado.");
            return;
        }
        StandInServer.file(exchange, file);
    }
}
