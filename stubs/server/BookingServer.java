/*
 * Stand-in for the booking server (https://api.booking.example) and for the card registration
 * service of the payment provider that it hands out, which can't be had here. JDK only. Its state
 * is kept in memory, seeded from the files beside it: subscribers.txt, pois.json and the form
 * options of each language, formspecifics-<language>.json. It prints one line per request.
 * A refusal is told in the JSON body ("statusCode", "statusMessage"); the subscriber and misc
 * endpoints answer it with HTTP 200, the others with its code as the HTTP status.
 * Start it from the project's root: java stubs/server/BookingServer.java [port]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BookingServer {

    static class Subscriber {
        int id;
        String email, password, akosCBStatus, mobileToken, preferredCard;
        boolean akosCBEnabled, akosCBUser;
        final Map<String, String> cards = new LinkedHashMap<>();
    }

    static class Registration {
        String id, alias, previousCard, registrationData, accessKey, tokenData, lastDigits;
        Subscriber subscriber;
    }

    static class Refusal extends RuntimeException {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** The lines printed, one per request served. */
    public final List<String> served = Collections.synchronizedList(new ArrayList<>());

    private final Path data;
    private final HttpServer http;
    private final Map<Integer, Subscriber> subscribers = new LinkedHashMap<>();
    private final Map<Integer, String> smsOutbox = new HashMap<>();
    private final Map<String, Registration> registrations = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextRegistrationId = 1;
    private String done;

    public BookingServer(Path data, int port) throws IOException {
        this.data = data;
        for (String line : Files.readAllLines(data.resolve("subscribers.txt"))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] field = line.split("\\|");
            Subscriber s = new Subscriber();
            s.id = Integer.parseInt(field[0]);
            s.email = field[1];
            s.password = field[2];
            s.akosCBEnabled = Boolean.parseBoolean(field[3]);
            s.akosCBUser = Boolean.parseBoolean(field[4]);
            s.akosCBStatus = "-".equals(field[5]) ? null : field[5];
            subscribers.put(s.id, s);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public int start() {
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = new BookingServer(Path.of("stubs", "server"), args.length > 0 ? Integer.parseInt(args[0]) : 8080).start();
        System.out.println("Booking server stand-in on http://127.0.0.1:" + port);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String body;
        try {
            body = route(exchange, method, path, readForm(exchange));
        } catch (Refusal refusal) {
            status = refusal.code;
            done = "refused " + status + " " + refusal.getMessage();
            body = "{\"statusCode\":\"" + status + "\",\"statusMessage\":" + quote(refusal.getMessage()) + "}";
        }
        String line = method + " " + path + ": " + done;
        served.add(line);
        System.out.println(line);
        if (path.startsWith("/ws/subscribers/") || path.startsWith("/ws/misc/")) {
            status = 200; // these endpoints tell a refusal in the body alone
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (body.startsWith("{") ? "application/json" : "text/plain") + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String route(HttpExchange exchange, String method, String path, Map<String, String> form) throws IOException {
        Matcher m;
        boolean post = "POST".equals(method);
        if (post && path.equals("/ws/subscribers/login")) {
            for (Subscriber s : subscribers.values()) {
                if (s.email.equalsIgnoreCase(form.get("email")) && s.password.equals(form.get("password"))) {
                    done = "subscriber " + s.id + " signed in";
                    return ok("\"subscriber\":" + json(s));
                }
            }
            throw new Refusal(401, "Bad email or password");
        }
        if (post && path.equals("/ws/subscribers/sendsmscode")) {
            Subscriber s = subscriber(form.get("userId"));
            smsOutbox.put(s.id, String.format("%04d", random.nextInt(10000)));
            done = "SMS code sent to subscriber " + s.id;
            return ok(null);
        }
        if ((m = match("/sms/(\\d+)", path)) != null) {
            String code = smsOutbox.get(subscriber(m.group(1)).id);
            if (code == null) throw new Refusal(404, "No SMS sent");
            done = "SMS code read";
            return code;
        }
        if (post && path.equals("/ws/subscribers/checksmscode")) {
            Subscriber s = subscriber(form.get("userId"));
            if (form.get("smsCode") == null || !form.get("smsCode").equals(smsOutbox.get(s.id))) {
                throw new Refusal(400, "Wrong SMS code");
            }
            smsOutbox.remove(s.id);
            s.password = required(form, "password");
            done = "subscriber " + s.id + " confirmed";
            return ok("\"subscriber\":" + json(s) + ",\"tokenPassword\":" + quote(randomHex(16)));
        }
        if (post && path.equals("/ws/subscribers/setMobileId")) {
            Subscriber s = authenticated(exchange);
            s.mobileToken = required(form, "mobileType") + ":" + required(form, "mobileToken");
            done = "device token " + s.mobileToken + " (version " + form.get("versionNumber") + ") recorded for subscriber " + s.id;
            return ok(null);
        }
        if (path.equals("/ws/misc/pois")) {
            done = "POIs sent";
            return ok("\"pois\":" + Files.readString(data.resolve("pois.json")).trim());
        }
        if (path.equals("/ws/misc/formspecifics")) {
            String language = form.getOrDefault("language", "");
            Path file = data.resolve("formspecifics-" + language + ".json");
            if (!language.matches("[a-z]{2,3}") || !Files.exists(file)) {
                language = "fr";
                file = data.resolve("formspecifics-" + language + ".json");
            }
            done = "form options sent in " + language;
            return ok(Files.readString(file).trim().substring(1).replaceFirst("\\}\\s*$", ""));
        }
        if (path.equals("/ws/akoscbuser")) {
            Subscriber s = authenticated(exchange);
            if (!post) {
                if (!s.akosCBUser || s.akosCBStatus == null) throw new Refusal(404, "No AkosCB account");
                done = "AkosCB status of subscriber " + s.id + ": " + s.akosCBStatus;
                return ok("\"status\":" + quote(s.akosCBStatus));
            }
            for (String name : new String[] {"birthDate", "nationality", "country"}) required(form, name);
            s.akosCBUser = true;
            s.akosCBStatus = "ACTIVE";
            return openRegistration(exchange, s, form, null);
        }
        if (post && path.equals("/ws/cards")) {
            Subscriber s = authenticated(exchange);
            if (!s.akosCBUser) throw new Refusal(404, "No AkosCB account");
            return openRegistration(exchange, s, form, null);
        }
        if (post && (m = match("/ws/cards/(\\d+)/renew-card", path)) != null) {
            Subscriber s = authenticated(exchange);
            if (s != subscriber(m.group(1))) throw new Refusal(401, "Not this subscriber");
            String previousCard = required(form, "previousCard");
            if (!s.cards.containsKey(previousCard)) throw new Refusal(404, "Unknown card " + previousCard);
            return openRegistration(exchange, s, form, previousCard);
        }
        if (post && path.equals("/cardregistration")) {
            Registration r = registrations.get(form.getOrDefault("data", ""));
            if (r == null || !r.accessKey.equals(form.get("accessKeyRef"))) throw new Refusal(401, "Unknown registration or access key");
            String number = form.getOrDefault("cardNumber", "");
            if (!number.matches("\\d{12,19}") || !form.getOrDefault("cardExpirationDate", "").matches("(0[1-9]|1[0-2])\\d\\d")
                    || !form.getOrDefault("cardCvx", "").matches("\\d{3,4}")) {
                throw new Refusal(400, "Invalid card details");
            }
            r.lastDigits = number.substring(number.length() - 4);
            r.tokenData = "data=" + randomHex(24);
            done = "card details of registration " + r.id + " accepted";
            return r.tokenData;
        }
        if (post && (m = match("/ws/card/(\\w+)/confirm", path)) != null) {
            Subscriber s = authenticated(exchange);
            Registration r = null;
            for (Registration candidate : registrations.values()) {
                if (candidate.id.equals(m.group(1)) && candidate.subscriber == s) r = candidate;
            }
            if (r == null) throw new Refusal(404, "Unknown card " + m.group(1));
            if (r.tokenData == null || !r.tokenData.equals(form.get("registrationData"))) throw new Refusal(400, "Invalid registration data");
            registrations.remove(r.registrationData);
            s.cards.put(r.id, r.alias + " ****" + r.lastDigits);
            if (r.previousCard != null) {
                s.cards.remove(r.previousCard);
                if (r.previousCard.equals(s.preferredCard)) s.preferredCard = r.id;
            }
            done = "card " + r.id + " (" + s.cards.get(r.id) + ") saved for subscriber " + s.id
                    + (r.previousCard != null ? ", replacing card " + r.previousCard : "");
            return ok("\"card3DSConfirmationUrl\":" + quote("http://" + exchange.getRequestHeaders().getFirst("Host") + "/3dsecure/" + r.id));
        }
        if (post && (m = match("/ws/cards/(\\w+)/preferredCard", path)) != null) {
            Subscriber s = authenticated(exchange);
            if (!s.cards.containsKey(m.group(1))) throw new Refusal(404, "Unknown card " + m.group(1));
            s.preferredCard = m.group(1);
            done = "card " + s.preferredCard + " is now preferred for subscriber " + s.id;
            return ok(null);
        }
        throw new Refusal(404, "Not found");
    }

    private String openRegistration(HttpExchange exchange, Subscriber s, Map<String, String> form, String previousCard) {
        required(form, "type");
        Registration r = new Registration();
        r.id = String.valueOf(nextRegistrationId++);
        r.subscriber = s;
        r.alias = required(form, "alias");
        r.previousCard = previousCard;
        r.registrationData = randomHex(16);
        r.accessKey = randomHex(8);
        registrations.put(r.registrationData, r);
        done = "card registration " + r.id + " opened for subscriber " + s.id;
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/cardregistration";
        return ok("\"id\":" + quote(r.id) + ",\"cardRegistrationUrl\":" + quote(url)
                + ",\"registrationData\":" + quote(r.registrationData) + ",\"accessKey\":" + quote(r.accessKey));
    }

    private Subscriber subscriber(String id) {
        Subscriber s = id != null && id.matches("\\d+") ? subscribers.get(Integer.parseInt(id)) : null;
        if (s == null) throw new Refusal(404, "Unknown user " + id);
        return s;
    }

    private Subscriber authenticated(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Basic ")) {
            String[] credentials = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            for (Subscriber s : subscribers.values()) {
                if (credentials.length == 2 && s.email.equalsIgnoreCase(credentials[0]) && s.password.equals(credentials[1])) return s;
            }
        }
        throw new Refusal(401, "Authentication required");
    }

    private static String required(Map<String, String> form, String name) {
        String value = form.get(name);
        if (value == null || value.isEmpty()) throw new Refusal(400, "Missing " + name);
        return value;
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static String ok(String members) {
        return "{\"statusCode\":\"200\"" + (members == null ? "" : "," + members) + "}";
    }

    private static String json(Subscriber s) {
        return "{\"id\":" + s.id + ",\"email\":" + quote(s.email) + ",\"akosCBUser\":" + s.akosCBUser
                + ",\"config\":{\"akosCBEnabled\":" + s.akosCBEnabled + "}}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private String randomHex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        StringBuilder hex = new StringBuilder();
        for (byte b : value) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** The query's parameters and a multipart or URL-encoded body's fields. */
    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        if (type != null && type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
            for (String part : body.split(Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
                if (split < 0 || !name.find() || name.start() > split) continue;
                String value = part.substring(split + 4, part.length() - 2);
                form.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        } else if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            query = query == null ? body : query + "&" + body;
        }
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
