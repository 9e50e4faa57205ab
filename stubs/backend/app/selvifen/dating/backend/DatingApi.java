/*
 * Stands in for the dating API under /api/v1/dating on BuildConfig.DATING_API_BASE: options,
 * metros, profile lists with filters and pages, profile details, contacts, views, reports, saved
 * and nearby profiles, saved searches with their matches, notice subscriptions with polling checks,
 * and analytics. Profiles, cities, metros and interests come from the files in stubs/backend/data;
 * each profile's created_at counts seconds from the start of the stand-in, so one joins later and
 * a subscribed installation's check then reports it. Per-installation state is keyed by
 * X-Installation-Key and kept in memory.
 */
package app.selvifen.dating.backend;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DatingApi {
    private static final String BASE = "https://dating-api.example";
    private static final int PAGE_SIZE = 3;
    private static final Pattern PROFILE = Pattern.compile("/api/v1/dating/profiles/([1-9][0-9]{0,15})(/contact|/view|/reveal-contact|/report)?");
    private static final Pattern SEARCH = Pattern.compile("/api/v1/dating/searches/([1-9][0-9]{0,9})(?:/matches/([1-9][0-9]{0,15}))?");

    record Answer(int status, String body) { }

    record Profile(long id, String name, String gender, int age, long cityId, long metroId,
            Set<Long> interests, String about, double latitude, double longitude, int photos,
            String preview, String contact, long createdAt) { }

    private static final class Search {
        final long id;
        final long createdAt = now();
        Map<String, String> filters;
        boolean active = true;
        final Set<Long> dismissed = new HashSet<>();
        final Set<Long> seen = new HashSet<>();

        Search(long id, Map<String, String> filters) {
            this.id = id;
            this.filters = filters;
        }
    }

    private static final class Subscription {
        String token;
        long checkedAt = now();
    }

    private final long startedAt = now();
    private final String options;
    private final JSONObject metros;
    private final Map<Long, Profile> profiles = new LinkedHashMap<>();
    private final Map<Long, Integer> views = new HashMap<>();
    private final Set<String> revealed = new HashSet<>();
    private final List<String> reports = new ArrayList<>();
    private final Map<String, Map<Long, Search>> searches = new HashMap<>();
    private final Map<String, Subscription> subscriptions = new HashMap<>();
    private final List<JSONObject> analytics = new ArrayList<>();
    private long nextSearch = 1;

    DatingApi() {
        try {
            options = Files.readString(BackendStub.DATA.resolve("options.json"));
            metros = new JSONObject(Files.readString(BackendStub.DATA.resolve("metros.json")));
            JSONArray list = new JSONArray(Files.readString(BackendStub.DATA.resolve("profiles.json")));
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                Set<Long> interests = new HashSet<>();
                JSONArray ids = item.getJSONArray("interests");
                for (int k = 0; k < ids.length(); k++) interests.add(ids.getLong(k));
                profiles.put(item.getLong("id"), new Profile(item.getLong("id"), item.getString("name"),
                        item.getString("gender"), item.getInt("age"), item.getLong("city_id"),
                        item.optLong("metro_id"), interests, item.getString("about"),
                        item.getDouble("latitude"), item.getDouble("longitude"), item.getInt("photos"),
                        item.optString("preview", null), item.getString("contact"),
                        startedAt + item.getLong("created_at")));
            }
        } catch (IOException | JSONException failure) {
            throw new IllegalStateException("Stand-in data unreadable", failure);
        }
    }

    static String message(String text) {
        return new JSONObject(Map.of("message", text)).toString();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** A profile that has joined by now, or null. */
    synchronized Profile profile(long id) {
        Profile profile = profiles.get(id);
        return profile == null || profile.createdAt() > now() ? null : profile;
    }

    synchronized Answer handle(String method, URI uri, String key, String body) {
        try {
            return route(method, uri.getRawPath(), query(uri.getRawQuery()), key,
                    body.isBlank() ? new JSONObject() : new JSONObject(body));
        } catch (JSONException | IllegalArgumentException invalid) {
            return new Answer(400, message("Некорректные данные"));
        }
    }

    private Answer route(String method, String path, Map<String, String> query, String key,
            JSONObject body) throws JSONException {
        String api = "/api/v1/dating";
        Matcher profile = PROFILE.matcher(path);
        Matcher search = SEARCH.matcher(path);
        String call = method + " " + path;
        if (call.equals("GET " + api + "/options")) return new Answer(200, options);
        if (call.equals("GET " + api + "/metros")) {
            JSONArray list = metros.optJSONArray(String.valueOf(number(query.get("city_id"), true)));
            return list == null ? notFound("Город не найден") : data(list);
        }
        if (call.equals("GET " + api + "/profiles")) return list(query);
        if (call.equals("POST " + api + "/profiles/saved")) return saved(body.getJSONArray("ids"));
        if (call.equals("POST " + api + "/profiles/nearby")) return nearby(body);
        if (call.equals("POST " + api + "/analytics")) {
            analytics.add(body);
            JSONObject events = body.optJSONObject("events");
            System.out.println("analytics: session " + body.optString("session_id") + ", "
                    + body.optLong("active_seconds") + " s active, events " + (events == null ? "{}" : events));
            return new Answer(202, new JSONObject().put("accepted", analytics.size()).toString());
        }
        if (path.equals(api + "/subscription/check") && method.equals("POST")) return check(key, body);
        if (path.equals(api + "/subscription")) return subscription(method, key, body);
        if (path.equals(api + "/searches")) return searches(method, key, query, body);
        if (search.matches()) return search(method, key, Long.parseLong(search.group(1)),
                search.group(2) == null ? 0 : Long.parseLong(search.group(2)), body);
        if (!profile.matches()) return notFound("Не найдено");
        Profile found = profile(Long.parseLong(profile.group(1)));
        if (found == null) return notFound("Анкета не найдена");
        String action = profile.group(2) == null ? "" : profile.group(2);
        switch (method + " " + action) {
            case "GET " -> {
                return data(detail(found));
            }
            case "GET /contact" -> {
                return revealed.contains(key + ":" + found.id()) ? data(contact(found))
                        : new Answer(403, message("Контакт ещё не открыт"));
            }
            case "POST /reveal-contact" -> {
                revealed.add(key + ":" + found.id());
                return data(contact(found));
            }
            case "POST /view" -> {
                views.merge(found.id(), 1, Integer::sum);
                return data(new JSONObject().put("views", views.get(found.id())));
            }
            case "POST /report" -> {
                String reason = body.optString("reason").trim();
                if (reason.isEmpty() || reason.length() > 500) return new Answer(400, message("Укажите причину жалобы"));
                reports.add(found.id() + ": " + reason);
                return new Answer(201, message("Жалоба отправлена"));
            }
            default -> {
                return new Answer(405, message("Метод не поддерживается"));
            }
        }
    }

    private Answer list(Map<String, String> query) throws JSONException {
        List<Profile> matching = matching(query);
        long page = query.containsKey("page") ? number(query.get("page"), true) : 1;
        int last = Math.max(1, (matching.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        JSONArray items = new JSONArray();
        for (int i = (int) Math.min(Integer.MAX_VALUE, (page - 1) * PAGE_SIZE);
                i < matching.size() && i < page * PAGE_SIZE; i++) {
            items.put(summary(matching.get(i)));
        }
        return new Answer(200, new JSONObject().put("data", items).put("meta", new JSONObject()
                .put("page", page).put("last_page", last).put("total", matching.size())).toString());
    }

    /** Joined profiles that pass city_id, metro_id, gender, age_from, age_to and interest_id. */
    private List<Profile> matching(Map<String, String> filters) {
        long city = number(filters.get("city_id"), false);
        long metro = number(filters.get("metro_id"), false);
        long from = number(filters.get("age_from"), false);
        long to = number(filters.get("age_to"), false);
        long interest = number(filters.get("interest_id"), false);
        String gender = filters.get("gender");
        if (gender != null && !gender.matches("woman|man")) throw new IllegalArgumentException(gender);
        List<Profile> result = new ArrayList<>();
        for (Profile profile : profiles.values()) {
            if (profile.createdAt() > now() || city > 0 && profile.cityId() != city
                    || metro > 0 && profile.metroId() != metro
                    || gender != null && !gender.equals(profile.gender())
                    || from > 0 && profile.age() < from || to > 0 && profile.age() > to
                    || interest > 0 && !profile.interests().contains(interest)) continue;
            result.add(profile);
        }
        result.sort((a, b) -> Long.compare(b.createdAt(), a.createdAt()));
        return result;
    }

    private Answer saved(JSONArray ids) throws JSONException {
        JSONArray items = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            Profile profile = profile(ids.getLong(i));
            if (profile != null) items.put(summary(profile));
        }
        return data(items);
    }

    private Answer nearby(JSONObject body) throws JSONException {
        double latitude = body.getDouble("latitude");
        double longitude = body.getDouble("longitude");
        double radius = body.optDouble("radius_km", 25);
        if (Math.abs(latitude) > 90 || Math.abs(longitude) > 180 || !(radius > 0 && radius <= 500)) {
            return new Answer(400, message("Некорректные координаты"));
        }
        List<JSONObject> items = new ArrayList<>();
        for (Profile profile : matching(Map.of())) {
            double distance = kilometres(latitude, longitude, profile.latitude(), profile.longitude());
            if (distance <= radius) items.add(summary(profile).put("distance_km", Math.round(distance * 10) / 10.0));
        }
        items.sort((a, b) -> Double.compare(a.optDouble("distance_km"), b.optDouble("distance_km")));
        return data(new JSONArray(items));
    }

    private static double kilometres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private Answer subscription(String method, String key, JSONObject body) {
        if (key == null) return new Answer(401, message("Нужен ключ установки"));
        if (method.equals("DELETE")) {
            return subscriptions.remove(key) == null ? notFound("Подписка не найдена") : new Answer(204, "");
        }
        String token = body.optString("token").trim();
        if (token.isEmpty() || token.length() > 4096) return new Answer(400, message("Нет токена"));
        Subscription subscription = subscriptions.computeIfAbsent(key, ignored -> new Subscription());
        subscription.token = token;
        return data(new JSONObject(Map.of("subscribed", true)));
    }

    /** Reports the first profile that joined after this installation's previous check. */
    private Answer check(String key, JSONObject body) throws JSONException {
        if (key == null) return new Answer(401, message("Нужен ключ установки"));
        Subscription subscription = subscriptions.get(key);
        if (subscription == null) return notFound("Подписка не найдена");
        long now = now();
        JSONObject reply = new JSONObject().put("notify", false);
        if (body.optBoolean("test")) {
            reply.put("notify", true).put("test", true).put("notification_id", "test-" + now)
                    .put("expires_at", now + 3600);
        }
        for (Profile profile : profiles.values()) {
            if (profile.createdAt() > subscription.checkedAt && profile.createdAt() <= now) {
                reply.put("notify", true).put("notification_id", "profile-" + profile.id())
                        .put("expires_at", now + 86400).put("profile_id", profile.id());
                break;
            }
        }
        subscription.checkedAt = now;
        return new Answer(200, reply.toString());
    }

    private Answer searches(String method, String key, Map<String, String> query, JSONObject body)
            throws JSONException {
        if (key == null) return new Answer(401, message("Нужен ключ установки"));
        Map<Long, Search> own = searches.computeIfAbsent(key, ignored -> new LinkedHashMap<>());
        if (method.equals("POST")) {
            Map<String, String> filters = filters(body);
            matching(filters);
            Search search = new Search(nextSearch++, filters);
            own.put(search.id, search);
            return new Answer(201, new JSONObject().put("data", json(search, true)).toString());
        }
        if (!method.equals("GET")) return new Answer(405, message("Метод не поддерживается"));
        boolean live = "1".equals(query.get("live"));
        boolean activeOnly = "1".equals(query.get("status"));
        long page = query.containsKey("page") ? number(query.get("page"), true) : 1;
        List<Search> chosen = new ArrayList<>();
        for (Search search : own.values()) if (!activeOnly || search.active) chosen.add(search);
        JSONArray items = new JSONArray();
        for (int i = (int) Math.min(Integer.MAX_VALUE, (page - 1) * PAGE_SIZE);
                i < chosen.size() && i < page * PAGE_SIZE; i++) {
            items.put(json(chosen.get(i), live));
        }
        return new Answer(200, new JSONObject().put("data", items).put("meta", new JSONObject()
                .put("page", page).put("total", chosen.size())).toString());
    }

    private Answer search(String method, String key, long id, long match, JSONObject body) throws JSONException {
        if (key == null) return new Answer(401, message("Нужен ключ установки"));
        Search search = searches.getOrDefault(key, Map.of()).get(id);
        if (search == null) return notFound("Поиск не найден");
        if (match > 0) {
            Profile profile = profile(match);
            if (profile == null || !matching(search.filters).contains(profile)) return notFound("Совпадение не найдено");
            if (method.equals("DELETE")) search.dismissed.add(match);
            else search.seen.add(match);
            return method.equals("DELETE") ? new Answer(204, "") : data(json(search, true));
        }
        if (method.equals("DELETE")) {
            searches.get(key).remove(id);
            return new Answer(204, "");
        }
        if (body.has("filters")) {
            Map<String, String> filters = filters(body.getJSONObject("filters"));
            matching(filters);
            search.filters = filters;
        }
        if (body.has("active")) search.active = body.getBoolean("active");
        return data(json(search, true));
    }

    private JSONObject json(Search search, boolean withMatches) throws JSONException {
        JSONObject item = new JSONObject().put("id", search.id).put("active", search.active)
                .put("filters", new JSONObject(search.filters)).put("created_at", search.createdAt);
        if (!withMatches) return item;
        JSONArray matches = new JSONArray();
        for (Profile profile : matching(search.filters)) {
            if (!search.dismissed.contains(profile.id())) {
                matches.put(summary(profile).put("seen", search.seen.contains(profile.id())));
            }
        }
        return item.put("matches", matches).put("matches_count", matches.length());
    }

    private static Map<String, String> filters(JSONObject body) {
        Map<String, String> filters = new LinkedHashMap<>();
        for (String name : new String[] {"city_id", "metro_id", "gender", "age_from", "age_to", "interest_id"}) {
            if (body.has(name) && !body.isNull(name)) filters.put(name, body.optString(name));
        }
        return filters;
    }

    private JSONObject summary(Profile profile) throws JSONException {
        JSONArray photos = new JSONArray();
        for (int n = 1; n <= profile.photos(); n++) photos.put(BASE + "/dating/photo/" + profile.id() + "/" + n);
        String fallback = BASE + "/img/profile-default-" + profile.gender() + ".webp";
        JSONObject interests = new JSONObject(options);
        JSONArray names = new JSONArray();
        JSONArray all = interests.getJSONArray("interests");
        for (int i = 0; i < all.length(); i++) {
            if (profile.interests().contains(all.getJSONObject(i).getLong("id"))) names.put(all.getJSONObject(i).getString("name"));
        }
        return new JSONObject().put("id", profile.id()).put("name", profile.name())
                .put("age", profile.age()).put("gender", profile.gender()).put("city_id", profile.cityId())
                .put("about", profile.about()).put("interests", names).put("photos", photos)
                .put("photo_url", photos.length() > 0 ? photos.getString(0) : fallback)
                .put("fallback_photo_url", fallback);
    }

    private JSONObject detail(Profile profile) throws JSONException {
        JSONObject detail = summary(profile).put("views", views.getOrDefault(profile.id(), 0));
        if (profile.preview() != null) detail.put("preview_url", BASE + "/storage/profile_previews/" + profile.preview());
        return detail;
    }

    private static JSONObject contact(Profile profile) throws JSONException {
        String link = profile.contact();
        return new JSONObject().put("contact", link)
                .put("type", link.startsWith("tel:") ? "phone" : link.startsWith("mailto:") ? "email" : "chat");
    }

    private static Answer data(Object value) {
        try {
            return new Answer(200, new JSONObject().put("data", value).toString());
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static Answer notFound(String text) {
        return new Answer(404, message(text));
    }

    /** A positive whole number; a missing one is 0 unless required; anything else is refused. */
    private static long number(String value, boolean required) {
        if (value == null && !required) return 0;
        if (value == null || !value.matches("[1-9][0-9]{0,9}")) throw new IllegalArgumentException(value);
        return Long.parseLong(value);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts[0].isEmpty()) continue;
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        return values;
    }
}
