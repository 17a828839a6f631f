// Stand-in for the app's backend (the "processor"): not part of the app; only for local runs and tests.
package com.solrafen.norranex.backend;

import com.google.common.io.BaseEncoding;
import com.google.common.io.ByteStreams;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.solrafen.norranex.utils.Encryptor;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/**
 * A small working replacement for the processor: every call is a POST to /processor with "cmd".
 * Requests come as the app sends them: "request" = Encryptor.Encrypt(url-encoded query), files as
 * multipart parts beside it (or, unencrypted, the parameters themselves). Answers are JSON, encrypted
 * and base64-encoded when the request was, and compressed (int32 little-endian length + GZIP) when the
 * query asks "useCompression=true". Errors answer with a non-200 status and
 * {"error":{"code","message","internalErrorInfo"}}, as NorranexApiExceptionHelper reads them.
 * Stored files are served by GET /processor/files/&lt;id&gt;. The same server answers, as {@link GoogleSearch},
 * for Google's Places web service and web search service over the places it keeps.
 * <p>
 * Start: java ... com.solrafen.norranex.backend.BackendServer [port] [config.json]
 * (or -Dbackend.port=..., -Dbackend.config=...); the port defaults to 8765, the address is 127.0.0.1.
 */
public class BackendServer {

    static final String PATH = "/processor";

    private final HttpServer httpServer;
    private final JsonObject config;
    private final Users users = new Users();
    private final DataSources dataSources = new DataSources(this);
    private final Forms forms = new Forms();
    private final Community community = new Community(users);
    private final Coupons coupons = new Coupons(this);
    private final Deals deals = new Deals();
    private final Places places = new Places(users);
    private final Lists lists = new Lists(this);
    private final Payments payments = new Payments(this);
    private final Map<String, String> identities = new HashMap<>();
    private final List<String> userActions = new ArrayList<>();
    private final Map<String, String> pushTokens = new HashMap<>();

    private BackendServer(int port, JsonObject config) throws IOException {
        this.config = config;
        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        httpServer.createContext(PATH, this::handle);
        GoogleSearch googleSearch = new GoogleSearch(places);
        httpServer.createContext(GoogleSearch.PLACES_PATH, googleSearch::handlePlaces);
        httpServer.createContext(GoogleSearch.WEB_SEARCH_PATH, googleSearch::handleWebSearch);
    }

    /**
     * @param port   0 for any free port
     * @param config the app configuration the server keeps and serves
     */
    public static BackendServer start(int port, JsonObject config) throws IOException {
        BackendServer server = new BackendServer(port, config);
        server.httpServer.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("backend.port", "8765"));
        String configPath = args.length > 1 ? args[1] : System.getProperty("backend.config");
        JsonObject config = configPath == null ? new JsonObject()
                : new JsonParser().parse(new String(Files.readAllBytes(new File(configPath).toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        BackendServer server = start(port, config);
        System.out.println("Backend stand-in listening on " + server.getUrl());
    }

    public int getPort() {
        return httpServer.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + PATH;
    }

    public void stop() {
        httpServer.stop(0);
    }

    public Users users() {
        return users;
    }

    public Forms forms() {
        return forms;
    }

    public Coupons coupons() {
        return coupons;
    }

    public Deals deals() {
        return deals;
    }

    public Places places() {
        return places;
    }

    public Payments payments() {
        return payments;
    }

    JsonObject getConfig() {
        return config;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if ("GET".equals(exchange.getRequestMethod()) && exchange.getRequestURI().getPath().startsWith(PATH + "/files/")) {
                Forms.StoredFile file = forms.getFile(exchange.getRequestURI().getPath().substring((PATH + "/files/").length()));
                if (file == null) {
                    respond(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    respond(exchange, 200, file.contentType, file.data);
                }
                return;
            }
            Request request = Request.read(exchange);
            boolean encrypted = request.params.has("request");
            if (encrypted) {
                String query = Encryptor.decryptToString(request.params.get("request").getAsString());
                if (query.isEmpty()) {
                    throw new ApiError(400, 0, "The request cannot be decrypted");
                }
                request.params = parseQuery(query);
            }
            byte[] body = execute(Json.string(request.params, "cmd", null), request).toString().getBytes(StandardCharsets.UTF_8);
            if ("true".equals(Json.string(request.params, "useCompression", null))) {
                body = compress(body);
            }
            if (encrypted) {
                body = BaseEncoding.base64().encode(Encryptor.encrypt(body)).getBytes(StandardCharsets.US_ASCII);
            }
            respond(exchange, 200, "text/plain; charset=utf-8", body);
        } catch (Exception e) {
            ApiError error = e instanceof ApiError ? (ApiError) e : new ApiError(500, 0, String.valueOf(e));
            respond(exchange, error.status, "application/json; charset=utf-8", error.toJson().toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private Object execute(String cmd, Request request) {
        Json.Params p = new Json.Params(request.params);
        switch (String.valueOf(cmd)) {
            case "getAppVersion":
                return getAppVersion(p);
            case "getAppConfigExt":
                checkApp(p.string("appDbId"));
                return getConfig();
            case "getAmazonToken":
                return getAmazonToken(p);
            case "postActions":
                return postActions(p);
            case "registerForNotification":
                return registerForNotification(p);
            case "addUser":
                return users.addUser(p);
            case "login":
                return users.login(p);
            case "customLogin":
                return users.customLogin(p);
            case "logout":
                return users.logout(p);
            case "updateUser":
                return users.updateUser(p);
            case "forgotPassword":
                return users.forgotPassword(p);
            case "removeUser":
                return users.removeUser(p);
            case "listOperation":
                return dataSources.listOperation(p, request.files.get("file"));
            case "packageRequest":
                return dataSources.packageRequest(p);
            case "listCustomOperation":
                return dataSources.listCustomOperation(p);
            case "submitForm":
                return forms.submitForm(p, request.baseUrl);
            case "pdfFormSubmit":
                return forms.pdfFormSubmit(p, request.files, request.baseUrl);
            case "getReportLink":
                return forms.getReportLink(p);
            case "getQRCodes":
                checkApp(p.string("appDbId"));
                return coupons.getQRCodes(p);
            case "getCoupon":
                checkApp(p.string("appDbId"));
                return coupons.getCoupon(p);
            case "scanCoupon":
                checkApp(p.string("appDbId"));
                return coupons.scanCoupon(p);
            case "getListData":
                checkApp(p.string("appDbId"));
                return lists.getListData(p);
            case "getDeals":
                return deals.getDeals(p);
            case "getNearbyCategories":
                return places.getNearbyCategories(p);
            case "getBusinesses":
                return places.getBusinesses(p);
            case "getReviews":
                return places.getReviews(p);
            case "addReview":
                return places.addReview(p);
            case "getTaxAndShippingAmount":
                checkApp(p.string("appDbId"));
                return payments.getTaxAndShippingAmount(p);
            case "makePayment":
                checkApp(p.string("appDbId"));
                return payments.makePayment(p);
            case "saveCard":
                checkApp(p.string("appDbId"));
                return payments.saveCard(p);
            case "editCard":
                checkApp(p.string("appDbId"));
                return payments.editCard(p);
            case "deleteSavedCard":
                checkApp(p.string("appDbId"));
                return payments.deleteSavedCard(p);
            case "getUserCards":
                checkApp(p.string("appDbId"));
                return payments.getUserCards(p);
            case "getQuestions":
                return community.getQuestions(p);
            case "addQuestion":
                return community.addQuestion(p);
            case "getResponses":
                return community.getResponses(p);
            case "addResponse":
                return community.addResponse(p);
            default:
                throw new ApiError(400, 0, "Unknown command: " + cmd);
        }
    }

    private JsonObject getAppVersion(Json.Params p) {
        checkApp(p.string("appDbId"));
        JsonObject config = getConfig();
        JsonObject version = new JsonObject();
        version.addProperty("value", Long.parseLong(Json.string(config, "appVersion", "0")));
        version.addProperty("forceUpdate", "1".equals(Json.string(config, "forceUpdate", "0")));
        JsonObject result = new JsonObject();
        result.add("version", version);
        return result;
    }

    private synchronized JsonObject postActions(Json.Params p) {
        userActions.add(p.required("actions"));
        return Json.result("value", "Success");
    }

    private synchronized JsonObject getAmazonToken(Json.Params p) {
        checkApp(p.string("appDbId"));
        String deviceId = p.required("deviceId");
        if (!identities.containsKey(deviceId)) {
            identities.put(deviceId, "us-east-1:" + UUID.randomUUID());
        }
        JsonObject result = new JsonObject();
        result.addProperty("identityId", identities.get(deviceId));
        result.addProperty("token", UUID.randomUUID().toString().replace("-", ""));
        JsonObject answer = new JsonObject();
        answer.add("result", result);
        return answer;
    }

    public synchronized List<String> getUserActions() {
        return new ArrayList<>(userActions);
    }

    /**
     * Keeps the push token of the device (the app's RegistrationIntentService sends it unencrypted; a device
     * without an Android id, as under Robolectric, sends an empty device id).
     */
    private synchronized JsonObject registerForNotification(Json.Params p) {
        pushTokens.put(Json.string(p.values, "deviceId", ""), p.required("deviceToken"));
        return Json.result("value", "Success");
    }

    /** @return the push token the device registered, or null */
    public synchronized String getPushToken(String deviceId) {
        return pushTokens.get(deviceId);
    }

    private void checkApp(String appDbId) {
        String own = Json.string(getConfig(), "appDbId", null);
        if (appDbId == null || !appDbId.equals(own)) {
            throw new ApiError(404, 0, "Application " + appDbId + " not found");
        }
    }

    private static byte[] compress(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int n = data.length;
        out.write(new byte[]{(byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24)});
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(data);
        }
        return out.toByteArray();
    }

    private static void respond(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static JsonObject parseQuery(String query) throws UnsupportedEncodingException {
        JsonObject params = new JsonObject();
        for (String pair : query.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                params.addProperty(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    /** An uploaded file part. */
    static class Upload {
        final String fileName;
        final byte[] data;

        Upload(String fileName, byte[] data) {
            this.fileName = fileName;
            this.data = data;
        }
    }

    /** A POST body: its text parameters and its file parts. */
    static class Request {
        JsonObject params = new JsonObject();
        final Map<String, Upload> files = new HashMap<>();
        String baseUrl;

        static Request read(HttpExchange exchange) throws IOException {
            Request request = new Request();
            request.baseUrl = "http://" + exchange.getRequestHeaders().getFirst("Host") + PATH;
            byte[] body = ByteStreams.toByteArray(exchange.getRequestBody());
            String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            if (contentType.startsWith("multipart/")) {
                request.readMultipart(body, contentType.substring(contentType.indexOf("boundary=") + "boundary=".length()));
            } else {
                request.params = parseQuery(new String(body, StandardCharsets.UTF_8));
            }
            return request;
        }

        private void readMultipart(byte[] body, String boundary) {
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split(Pattern.quote("--" + boundary))) {
                int headerEnd = part.indexOf("\r\n\r\n");
                if (headerEnd < 0) {
                    continue;
                }
                String headers = part.substring(0, headerEnd);
                String content = part.substring(headerEnd + 4, Math.max(headerEnd + 4, part.length() - 2));
                String name = headerValue(headers, "name");
                String fileName = headerValue(headers, "filename");
                if (fileName != null) {
                    files.put(name, new Upload(fileName, content.getBytes(StandardCharsets.ISO_8859_1)));
                } else if (!files.containsKey(name)) {
                    // a File parameter goes as its file part and then a text part holding its own name
                    params.add(name, new JsonPrimitive(new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)));
                }
            }
        }

        private static String headerValue(String headers, String name) {
            int at = headers.indexOf("; " + name + "=\"");
            if (at < 0) {
                return null;
            }
            int start = at + name.length() + 4;
            return headers.substring(start, headers.indexOf('"', start));
        }
    }

    /** An error answer: HTTP status, the API error code and message, and an optional internal code. */
    static class ApiError extends RuntimeException {
        final int status;
        final int code;
        final Integer internalCode;

        ApiError(int status, int code, String message) {
            this(status, code, message, null);
        }

        ApiError(int status, int code, String message, Integer internalCode) {
            super(message);
            this.status = status;
            this.code = code;
            this.internalCode = internalCode;
        }

        JsonObject toJson() {
            JsonObject error = new JsonObject();
            error.addProperty("code", code);
            error.addProperty("message", getMessage());
            if (internalCode != null) {
                JsonObject internal = new JsonObject();
                internal.addProperty("code", internalCode);
                error.add("internalErrorInfo", internal);
            }
            JsonObject answer = new JsonObject();
            answer.add("error", error);
            return answer;
        }
    }
}
