/*
 * Stand-in for the app's data-center server (the real one can't be had): a small HTTP server
 * (com.sun.net.httpserver) that answers the paths the app calls from the files in a data folder
 * the user names, and stores what the app sends there. Start it with
 *     java -cp target/classes server.DataCenterServer DATA_FOLDER [PORT]
 * and point the app at it with the preference data_center_url = http://127.0.0.1:PORT.
 *
 * Data folder:
 *   accounts/NAME.json     one account: mobileNumber, mobilePin (or emailAddress, password: the
 *                          e-mail sign-in), MobileKey and the settings the
 *                          app copies (mb_header_color, show_dispatch_btn, DemoPaidStatus ...);
 *                          with demoIndustry it is that industry's demo account (/getMobileDemoAccount);
 *                          its userVariables (Caption, ID, Type, Edit, Sync, Value, ValueVersion ...)
 *                          are what /ClientVariableServlet gives and takes
 *                          (/customer/customerService MOBILEADD writes a new one here)
 *   industries.csv         the industries offered at sign-up and for a demo, a line each: value,name
 *   forms/PROJECT/FORM.xml the XForms offered in /formList2 (project id/name = folder name); the app
 *                          sends a form's record only with <mobilekey/> in its instance and an
 *                          encrypt attribute on its root, data (README: a minimal form)
 *   lookups/ID.csv         lookups, listed on the forms whose text names ID; each line is a row,
 *                          sent in the app's paged form (gzip JSON rows Column_0..N, 1000 a page);
 *                          /RetrieveModifyWidgetServlet sets its colN=VALUE parameters in the rows of
 *                          lookups/lookupKey.csv whose fieldName column (colN) holds fieldValue;
 *                          /RetrieveWidgetServlet gives those rows (listDestination: colN values,
 *                          recordKey the key field's value)
 *   media/FILE             media files, served under /media/FILE
 *   records/ID.json        a dispatch record for /recordList2: the attributes of its <record>
 *                          (projectId, projectName, formId, formName, formKey, recordName ...);
 *                          records/ID.xml is its data; its status updates go to ID.status
 *                          (one the device Completed, Rejected or Acknowledged is not listed again);
 *                          its "geofences" (Key, Name, Location, Description, Radius, Latitude,
 *                          Longitude) answer /GeoFencesServlet
 *                          "status":"recalled" (and recalledBy) recalls it, whatever statuses
 *                          came before: it is listed for type=recalled (with its own status and
 *                          smskey, the ID), and a status sent for it but Acknowledged gets error 988
 *   getdata/ID.json        a Get Data record, the same way, plus "answers": {question: value}
 *                          that /getDataRecordList2 searches and its "date" (yyyy-MM-dd...) that
 *                          the search's date range takes; getdata/ID.xml is its data; the list
 *                          comes 50 records a page (Position: where the next page starts)
 *   notices/ID.txt         notices for /mobilenoticelist (first line title, the rest body)
 *   settings/NAME.json     answers for the other calls, by the path's last segment, or
 *                          NAME-VALUE.json for its appName/Kind/fnId/fnID/fId/FID/action/Industry
 *                          (WhiteLableServlet-PACKAGE.json, settinginfo-1.json, notifyApp-get.json,
 *                          updateDispatchsStatus-getResult.json: the results of the bulk status
 *                          request a push's reqID names, record key: OK or NG ...);
 *                          what other calls POST is kept in uploads/PATH/ too
 *   uploads/PATH/N/...     written by the server: each multipart upload, one file a part
 *   refuse/PATH            while it is there, uploads to PATH (submission, submissionlog ...) are
 *                          refused: HTTP 500 with the file's text, nothing stored
 *   uploads/blobs/KEY/FILE a record's media file, PUT to the upload URL /dataview/imageLabel gave
 *   shippo/carriers.csv    the shipping services Shippo's REST API (under /shippo, the app's
 *                          -Dshippo.api.base) quotes, a line each: provider,service name,service
 *                          token,base amount,amount per weight unit,days,currency; a shipment's rate
 *                          is base + per unit x the parcel's weight; none when an address has no zip.
 *                          It takes only the token the data center gives (settings/
 *                          InitializeShippoMobileServlet-get-access-token.json). Written by the
 *                          server: shippo/shipments/ID.json (what was sent, with its rates),
 *                          shippo/transactions/ID.json and the label shippo/labels/ID.pdf (served)
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataCenterServer {
    private static final int FORMS_PER_PAGE = 50;
    private static final int RECORDS_PER_PAGE = 50;
    private static final List<String> UPLOAD_PATHS = Arrays.asList("/submission", "/submissionlog",
            "/submissionGPS", "/submissionGeofences", "/submissionStatusToGPS", "/updateDispatchsStatus");
    /** The statuses by which the device finishes a job: done and sent, rejected, a recall acknowledged. */
    private static final List<String> FINISHED = Arrays.asList("Completed", "Rejected", "Acknowledged");

    private final File data;
    private final HttpServer http;
    private final AtomicInteger uploadCount = new AtomicInteger();
    /** Form list page each client (id) reads next: start=0 resets, start=1 moves on. */
    private final Map<String, Integer> formListPage = new HashMap<>();

    public DataCenterServer(File dataFolder, int port) throws IOException {
        data = dataFolder;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: DataCenterServer DATA_FOLDER [PORT]");
            System.exit(2);
        }
        DataCenterServer server = new DataCenterServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        server.start();
        System.out.println("data center stand-in on " + server.baseUrl() + " serving " + new File(args[0]).getAbsolutePath());
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                query.putAll(parseQuery(new String(body, StandardCharsets.UTF_8)));
            }
            route(ex, path, query, body, type);
        } catch (RuntimeException | JSONException e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String path, Map<String, String> q, byte[] body, String type)
            throws IOException, JSONException {
        File refusal = new File(data, "refuse" + path);
        if (UPLOAD_PATHS.contains(path) && refusal.isFile()) {
            // the data center refuses this kind of upload while refuse/PATH is there: its text is the answer
            send(ex, 500, "text/plain", read(refusal));
        } else if (UPLOAD_PATHS.contains(path) && "POST".equals(ex.getRequestMethod()) && !"getResult".equals(q.get("fnID"))) {
            File dir = storeUpload(path, q, body, type);
            File sentKey = new File(dir, "smskey");
            if ("/updateDispatchsStatus".equals(path) && "updateStatus".equals(q.get("fnID"))) {
                // a bulk status: each record key the server holds takes it (OK), the others are NG
                JSONObject results = new JSONObject();
                for (String id : q.getOrDefault("recordKeys", "").split(",")) {
                    if (!id.isEmpty()) {
                        results.put(id, writeStatus("records", id, q.get("status")) ? "OK" : "NG");
                    }
                }
                send(ex, 200, "application/json", results.toString());
            } else if ("/submission".equals(path)) {
                // the app reads the record's key back; a new record gets the upload's folder name
                String key = sentKey.exists() && sentKey.length() > 0 ? read(sentKey) : dir.getName();
                send(ex, 201, "application/json", new JSONObject().put("smskey", key).toString());
            } else if ("/submissionlog".equals(path)) {
                // the support log's sender reads the key the log is kept under
                send(ex, 200, "application/json", new JSONObject().put("clientLogKey", dir.getName()).toString());
            } else {
                // the GPS, geofence and status uploads are taken as created, as their senders expect
                send(ex, path.startsWith("/submission") ? 201 : 200, "text/plain", "stored " + dir.getName());
            }
        } else if (path.equals("/clientMobileSetup")) {
            clientMobileSetup(ex, new JSONObject(new String(body, StandardCharsets.UTF_8)));
        } else if (path.equals("/formList2") || path.equals("/formList")) {
            send(ex, 200, "text/xml; charset=utf-8", formList(q));
        } else if (path.startsWith("/forms/") || path.startsWith("/media/") || path.startsWith("/records/")
                || path.startsWith("/getdata/")) {
            sendFile(ex, new File(data, path.substring(1)));
        } else if (path.equals("/client/lookupXml2")) {
            lookup(ex, q);
        } else if (path.equals("/RetrieveWidgetServlet")) {
            send(ex, 200, "application/json", retrieveLookup(q).toString());
        } else if (path.equals("/RetrieveModifyWidgetServlet")) {
            storeUpload(path, q, body, type);
            send(ex, 200, "text/plain", "modified " + modifyLookup(q));
        } else if (path.equals("/recordList2")) {
            boolean recalled = "recalled".equals(q.get("type"));
            send(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<records moreRecords=\"false\">\n"
                    + String.join("", records("records", r -> recalled == "recalled".equalsIgnoreCase(r.optString("status")))) + "</records>\n");
        } else if (path.equals("/getDataRecordList2")) {
            JSONObject search = new JSONObject(body.length == 0 ? "{}" : new String(body, StandardCharsets.UTF_8));
            String form = search.optString("formkey");
            List<String> found = records("getdata", r -> (form.isEmpty() || form.equals(r.optString("formKey")))
                    && answers(r, search, "question", "answer")
                    && answers(r, search, "question1", "answer1") && inDateRange(r, search));
            // a page of RECORDS_PER_PAGE from the continue position; the position of the next page, or 0 after the last
            int from = Math.min(Math.max(search.optInt("continueposition", 0), 0), found.size());
            int to = Math.min(from + RECORDS_PER_PAGE, found.size());
            send(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<records>\n  <Form>"
                    + attr(form) + "</Form>\n  <Position>" + (to < found.size() ? to : 0) + "</Position>\n"
                    + String.join("", found.subList(from, to)) + "</records>\n");
        } else if (path.equals("/updateDispatchStatus") || path.equals("/UpdateGetDataStatus")) {
            String folder = path.equals("/UpdateGetDataStatus") ? "getdata" : "records";
            // the app takes only "Successful" as done; 901 tells it the record is gone
            boolean known = writeStatus(folder, q.get("id"), q.get("status"));
            JSONObject recalled = known && folder.equals("records") ? new JSONObject(read(new File(data, "records/" + q.get("id") + ".json"))) : null;
            if (recalled != null && "recalled".equalsIgnoreCase(recalled.optString("status")) && !"Acknowledged".equals(q.get("status"))) {
                // a job the office recalled: any status but the device's acknowledgement gets the recall (error 988)
                send(ex, 200, "application/json", new JSONObject().put("errorcode", "988")
                        .put("recalledby", recalled.optString("recalledBy", "office")).toString());
                return;
            }
            send(ex, known ? 200 : 901, "text/plain", known ? "Successful" : "no record " + q.get("id"));
        } else if (path.equals("/dataview/imageLabel") && "POST".equals(ex.getRequestMethod())) {
            // a record's media file: the request is kept, the file goes to an upload URL of this server
            File dir = storeUpload(path, q, body, type);
            JSONObject file = new JSONObject(new String(body, StandardCharsets.UTF_8));
            send(ex, 200, "application/json", new JSONObject().put("FileName", file.optString("fileName"))
                    .put("BlobKey", dir.getName()).put("UploadUrl", baseUrl() + "/blobs/" + dir.getName()).toString());
        } else if (path.startsWith("/blobs/") && "PUT".equals(ex.getRequestMethod())) {
            // the media file PUT to its upload URL lands in uploads/blobs/KEY/ under its file name
            Matcher name = Pattern.compile("filename=\"([^\"/\\\\]+)\"").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Disposition")));
            String key = path.substring("/blobs/".length());
            if (key.isEmpty() || key.contains("/") || !name.find()) {
                send(ex, 400, "text/plain", "no file name");
                return;
            }
            File dir = new File(data, "uploads/blobs/" + key);
            dir.mkdirs();
            Files.write(new File(dir, name.group(1)).toPath(), body);
            send(ex, 200, "text/plain", "stored " + key);
        } else if (path.equals("/mobilenoticelist")) {
            send(ex, 200, "application/json", notices().toString());
        } else if (path.equals("/GeoFencesServlet") && "GET_GEOFENCES_RECORDS".equals(q.get("fnID"))
                && !settingsFile(path, q).isFile()) {
            send(ex, 200, "application/json", geofences(q.getOrDefault("recordKey", "")).toString());
        } else if (path.equals("/customer/customerService") && "CHK".equals(q.get("FID"))) {
            // a website (account) name is free when no account has it
            String name = q.getOrDefault("WebsiteName", "");
            boolean taken = accountNamed(name) != null;
            send(ex, taken ? 409 : 200, "application/json", new JSONObject().put("WebsiteName", name).toString());
        } else if (path.equals("/customer/customerService") && "POST".equals(ex.getRequestMethod())) {
            customerAdd(ex, new JSONObject(body.length == 0 ? "{}" : new String(body, StandardCharsets.UTF_8)));
        } else if (path.equals("/ClientVariableServlet")) {
            userVariables(ex, q);
        } else if (path.equals("/LibrarySkinTemplateServlet") && "list_industry_4mb".equals(q.get("action"))) {
            send(ex, 200, "application/json", industries().toString());
        } else if (path.equals("/getMobileDemoAccount")) {
            JSONObject demo = demoAccount(q.getOrDefault("Industry", ""));
            send(ex, demo == null ? 404 : 200, "application/json", demo == null ? "" : demo.toString());
        } else if (path.startsWith("/shippo/")) {
            shippo(ex, path.substring("/shippo".length()), body);
        } else if (path.startsWith("/PlayIntegrityVerifierServlet")) {
            // The verifier always refuses: the verdict says the device's integrity is not met.
            send(ex, 200, "application/json", "{\"DeviceIntegrity\":false}");
        } else {
            // Other calls: what is posted is kept; the answer is the settings file for the call.
            File stored = "POST".equals(ex.getRequestMethod()) ? storeUpload(path, q, body, type) : null;
            File settings = settingsFile(path, q);
            if (settings != null && settings.isFile()) {
                sendFile(ex, settings);
            } else if (stored != null) {
                send(ex, 200, "application/json", new JSONObject().put("stored", stored.getName()).toString());
            } else {
                send(ex, 404, "text/plain", "not found: " + path);
            }
        }
    }

    // ---- device setup and the account checks ----

    private void clientMobileSetup(HttpExchange ex, JSONObject request) throws IOException, JSONException {
        boolean encrypted = request.optBoolean("encrypt_mobile");
        String number = decodeField(request.optString("mobileNumber"), encrypted);
        String pin = decodeField(request.optString("mobilePin"), encrypted);
        String wanted = request.optString("mdtaccount", "");
        // with an e-mail address and password the app signs in by them, else by the number and PIN
        String email = request.optString("emailAddress");
        String password = request.optString("password");
        boolean byEmail = !email.isEmpty();
        boolean known = false;
        List<JSONObject> matches = new ArrayList<>();
        for (File f : list("accounts", ".json")) {
            JSONObject account = new JSONObject(read(f));
            account.put("mdtaccount", account.optString("mdtaccount", strip(f.getName(), ".json")));
            // the account's name, which the app keeps (Account), is its mdtaccount unless the file names it
            account.put("Account", account.optString("Account", account.getString("mdtaccount")));
            boolean user = byEmail ? email.equalsIgnoreCase(account.optString("emailAddress")) : number.equals(account.optString("mobileNumber"));
            known |= user;
            if (user && (byEmail ? password.equals(account.optString("password")) : pin.equals(account.optString("mobilePin")))
                    && (wanted.isEmpty() || wanted.equals(account.getString("mdtaccount")))) {
                matches.add(account);
            }
        }
        if (matches.isEmpty()) {
            // the app reads a mismatch by its status (and reads the body sent with it): 918 a number this
            // data center does not know (it looks at the other data centers' answers first), 941 a wrong
            // PIN; 405 and 406 the same for an e-mail address and password
            send(ex, byEmail ? (known ? 406 : 405) : (known ? 941 : 918), "application/json",
                    new JSONObject().put("message", byEmail ? "email address or password not right" : "number or PIN not right").toString());
        } else if (matches.size() == 1 || !wanted.isEmpty()) {
            JSONObject answer = matches.get(0);
            // the device keeps the number, PIN and nickname the answer gives back (by e-mail: the account's)
            answer.put("MobileNumber", byEmail ? answer.optString("mobileNumber") : number)
                    .put("Pin", byEmail ? answer.optString("mobilePin") : pin);
            answer.remove("mobilePin");
            answer.remove("password");
            if (!request.optString("mobileNickname").isEmpty()) {
                answer.put("Nickname", request.optString("mobileNickname"));
            }
            if (request.has("deviceId")) {
                answer.put("registeredDeviceId", request.get("deviceId"));
            }
            send(ex, 200, "application/json", answer.toString());
        } else {
            // the accounts of this number and PIN, keyed acc_0, acc_1 ... as the app reads the list
            JSONObject names = new JSONObject();
            for (int i = 0; i < matches.size(); i++) {
                names.put("acc_" + i, matches.get(i).getString("mdtaccount"));
            }
            send(ex, 200, "application/json", names.toString());
        }
    }

    /** The account file whose account name (mdtaccount, else the file's name) is that name. */
    private File accountNamed(String name) throws IOException, JSONException {
        for (File f : list("accounts", ".json")) {
            if (name.equalsIgnoreCase(new JSONObject(read(f)).optString("mdtaccount", strip(f.getName(), ".json")))) {
                return f;
            }
        }
        return null;
    }

    /**
     * MOBILEADD: a new account for the e-mail address, named after its company (else the address),
     * signed in with the mobile number and PIN sent; an address already signed up is refused.
     */
    private synchronized void customerAdd(HttpExchange ex, JSONObject request) throws IOException, JSONException {
        String email = request.optString("emailAddress");
        for (File f : list("accounts", ".json")) {
            if (!email.isEmpty() && email.equalsIgnoreCase(new JSONObject(read(f)).optString("emailAddress"))) {
                send(ex, 409, "application/json", new JSONObject().put("message", "An account exists for " + email).toString());
                return;
            }
        }
        if (!"MOBILEADD".equals(request.optString("action")) || email.isEmpty()) {
            send(ex, 900, "application/json", new JSONObject().put("message", "not a sign-up").toString());
            return;
        }
        String company = request.optString("companyName");
        String base = (company.isEmpty() ? email.replaceAll("@.*", "") : company).replaceAll("[^A-Za-z0-9]", "").toLowerCase();
        String name = base.isEmpty() ? "account" : base;
        for (int i = 2; accountNamed(name) != null; i++) {
            name = base + i;
        }
        String key = name + "-" + Long.toString(System.currentTimeMillis(), 36);
        JSONObject account = new JSONObject().put("mdtaccount", name).put("Account", name)
                .put("mobileNumber", request.optString("mobileNumber")).put("mobilePin", request.optString("pin"))
                .put("MobileKey", key).put("emailAddress", email).put("firstName", request.optString("firstName"))
                .put("lastName", request.optString("lastName")).put("industry", request.optString("industry"));
        File dir = new File(data, "accounts");
        dir.mkdirs();
        Files.write(new File(dir, name + ".json").toPath(), account.toString(2).getBytes(StandardCharsets.UTF_8));
        send(ex, 200, "application/json", new JSONObject().put("mobileKey", key).put("WebsiteName", name).toString());
    }

    /**
     * The user variables of the account whose MobileKey is id (its "userVariables" list):
     * GET_VARIABLE gives them; SET_VARIABLE_DATA takes VariableN as the value of the variable with
     * Index N-1 (else the N-th), a version newer than the one it had.
     */
    private synchronized void userVariables(HttpExchange ex, Map<String, String> q) throws IOException, JSONException {
        File file = null;
        JSONObject account = null;
        for (File f : list("accounts", ".json")) {
            JSONObject a = new JSONObject(read(f));
            if (a.optString("MobileKey").equals(q.get("id"))) {
                file = f;
                account = a;
            }
        }
        if (account == null) {
            send(ex, 404, "text/plain", "no mobile " + q.get("id"));
            return;
        }
        JSONArray variables = account.optJSONArray("userVariables");
        variables = variables == null ? new JSONArray() : variables;
        if ("SET_VARIABLE_DATA".equals(q.get("fnId"))) {
            for (int i = 0; i < variables.length(); i++) {
                JSONObject variable = variables.getJSONObject(i);
                String value = q.get("Variable" + (variable.optInt("Index", i) + 1));
                if (value != null) {
                    variable.put("Value", value).put("ValueVersion", variable.optInt("ValueVersion", 0) + 1);
                }
            }
            Files.write(file.toPath(), account.put("userVariables", variables).toString(2).getBytes(StandardCharsets.UTF_8));
            send(ex, 200, "text/plain", "OK");
        } else {
            send(ex, 200, "application/json", new JSONObject().put("Variables", variables).toString());
        }
    }

    /** The industries of industries.csv (a line each: value,name) as the app's list. */
    private JSONObject industries() throws IOException, JSONException {
        JSONArray list = new JSONArray();
        File file = new File(data, "industries.csv");
        for (String line : file.isFile() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : Collections.<String>emptyList()) {
            List<String> cells = csvCells(line);
            if (!line.trim().isEmpty()) {
                list.put(new JSONObject().put("value", cells.get(0)).put("name", cells.size() > 1 ? cells.get(1) : cells.get(0)));
            }
        }
        return new JSONObject().put("listIndustry", list);
    }

    /** The demo account of an industry: the first account whose demoIndustry is that value. */
    private JSONObject demoAccount(String industry) throws IOException, JSONException {
        for (File f : list("accounts", ".json")) {
            JSONObject account = new JSONObject(read(f));
            if (!industry.isEmpty() && industry.equals(account.optString("demoIndustry"))) {
                return new JSONObject().put("Account", account.optString("mdtaccount", strip(f.getName(), ".json")))
                        .put("MobileNumber", account.optString("mobileNumber")).put("Pin", account.optString("mobilePin"));
            }
        }
        return null;
    }

    /**
     * With encrypt_mobile the app sends the number and PIN encrypted as its wire format has them
     * (FormEncryption.encryptDefault: AES/CBC/PKCS5Padding under the app's default key and IV, hex);
     * without it, plain.
     */
    private static String decodeField(String value, boolean encrypted) {
        if (!encrypted || value.isEmpty() || value.length() % 2 != 0 || !value.matches("[0-9a-fA-F]+")) {
            return value;
        }
        try {
            byte[] bytes = new byte[value.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(value.substring(2 * i, 2 * i + 2), 16);
            }
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE,
                    new javax.crypto.spec.SecretKeySpec(WIRE_KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                    new javax.crypto.spec.IvParameterSpec(WIRE_IV.getBytes(StandardCharsets.UTF_8)));
            return new String(cipher.doFinal(bytes), StandardCharsets.UTF_8);
        } catch (java.security.GeneralSecurityException e) {
            return value;
        }
    }

    /** The app's default key and IV for the fields it sends encrypted (FormEncryption). */
    static final String WIRE_KEY = "YOUR_AES_KEY_16B";
    static final String WIRE_IV = "abcdefghijklmnop";

    // ---- form list, forms, lookups ----

    private synchronized String formList(Map<String, String> q) throws IOException {
        String client = q.getOrDefault("id", "");
        int page = "0".equals(q.getOrDefault("start", "0")) ? 0 : formListPage.getOrDefault(client, 0);
        List<File> forms = new ArrayList<>();
        File root = new File(data, "forms");
        File[] projects = root.listFiles(File::isDirectory);
        if (projects != null) {
            Arrays.sort(projects);
            for (File project : projects) {
                File[] files = project.listFiles((d, n) -> n.endsWith(".xml"));
                if (files != null) {
                    Arrays.sort(files);
                    forms.addAll(Arrays.asList(files));
                }
            }
        }
        int from = Math.min(page * FORMS_PER_PAGE, forms.size());
        int to = Math.min(from + FORMS_PER_PAGE, forms.size());
        boolean more = to < forms.size();
        formListPage.put(client, more ? page + 1 : 0);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<forms continue=\"")
                .append(more).append("\">\n");
        for (File form : forms.subList(from, to)) {
            String project = form.getParentFile().getName();
            String formId = strip(form.getName(), ".xml");
            String text = read(form);
            StringBuilder lookups = new StringBuilder();
            for (File lookup : list("lookups", ".csv")) {
                String id = strip(lookup.getName(), ".csv");
                if (text.contains(id)) {
                    lookups.append(lookups.length() > 0 ? "," : "").append(baseUrl())
                            .append("/client/lookupXml?id=").append(id).append("&version=").append(lookup.lastModified());
                }
            }
            // a project's or form's name may hold spaces ("Main project", the sample forms' project): the URL has them encoded
            xml.append("  <form url=\"").append(attr(baseUrl() + "/forms/" + pathSegment(project) + "/" + pathSegment(form.getName())
                    + "?version=" + form.lastModified())).append("\" projectId=\"").append(attr(project))
                    .append("\" projectName=\"").append(attr(project)).append("\" formId=\"").append(attr(formId))
                    .append("\" formKey=\"").append(attr(project + "/" + formId)).append('"');
            if (lookups.length() > 0) {
                xml.append(" lookupUrls=\"").append(attr(lookups.toString())).append('"');
            }
            xml.append(">").append(attr(formTitle(text, formId))).append("</form>\n");
        }
        return xml.append("</forms>\n").toString();
    }

    private static String formTitle(String xform, String fallback) {
        Matcher m = Pattern.compile("<h:title>([^<]*)</h:title>|<title>([^<]*)</title>").matcher(xform);
        if (m.find()) {
            return m.group(1) != null ? m.group(1) : m.group(2);
        }
        return fallback;
    }

    private static final int LOOKUP_ROWS_PER_PAGE = 1000;

    /** kind=MakeLookupCache checks the lookup is there; kind=1 sends a page of its rows; else the file. */
    private void lookup(HttpExchange ex, Map<String, String> q) throws IOException, JSONException {
        String id = "MakeLookupCache".equals(q.get("kind")) ? q.get("lookupMstKey") : q.get("id");
        File file = new File(data, "lookups/" + id + ".csv");
        if (id == null || id.contains("/") || !file.isFile()) {
            send(ex, 404, "text/plain", "no lookup " + id);
        } else if ("MakeLookupCache".equals(q.get("kind"))) {
            send(ex, 200, "application/json", "{\"mustCreateNewCache\":false}");
        } else if ("1".equals(q.get("kind"))) {
            List<String> lines = new ArrayList<>();
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty()) {
                    lines.add(line);
                }
            }
            int page = Math.max(0, Integer.parseInt(q.getOrDefault("page", "0")));
            int from = Math.min(page * LOOKUP_ROWS_PER_PAGE, lines.size());
            int to = Math.min(from + LOOKUP_ROWS_PER_PAGE, lines.size());
            JSONArray rows = new JSONArray();
            for (String line : lines.subList(from, to)) {
                JSONObject row = new JSONObject();
                List<String> cells = csvCells(line);
                for (int i = 0; i < cells.size(); i++) {
                    row.put("Column_" + i, cells.get(i));
                }
                rows.put(row);
            }
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (java.util.zip.GZIPOutputStream gz = new java.util.zip.GZIPOutputStream(zipped)) {
                gz.write(rows.toString().getBytes(StandardCharsets.UTF_8));
            }
            JSONArray bytes = new JSONArray();
            for (byte b : zipped.toByteArray()) {
                bytes.put(b & 0xff);
            }
            boolean more = to < lines.size();
            send(ex, 200, "application/json", new JSONObject().put("MoreRecord", more).put("nextPage", page + 1)
                    .put("FTData", bytes).toString());
        } else {
            sendFile(ex, file);
        }
    }

    /** The lookup's rows whose fieldName column (colN) holds fieldValue, as colN values with their key field's value as recordKey. */
    private JSONObject retrieveLookup(Map<String, String> q) throws IOException, JSONException {
        File file = new File(data, "lookups/" + q.getOrDefault("lookupKey", "") + ".csv");
        Matcher key = Pattern.compile("col(\\d+)").matcher(q.getOrDefault("fieldName", ""));
        JSONArray rows = new JSONArray();
        for (String line : file.isFile() && key.matches() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>()) {
            List<String> cells = csvCells(line);
            int k = Integer.parseInt(key.group(1)) - 1;
            if (k < cells.size() && cells.get(k).equals(q.get("fieldValue"))) {
                JSONObject row = new JSONObject().put("recordKey", cells.get(k));
                for (int c = 0; c < cells.size(); c++) {
                    row.put("col" + (c + 1), cells.get(c));
                }
                rows.put(row);
            }
        }
        return new JSONObject().put("listDestination", rows);
    }

    /** Sets the colN=VALUE parameters in the lookup's rows whose fieldName column holds fieldValue; the rows changed. */
    private int modifyLookup(Map<String, String> q) throws IOException {
        File file = new File(data, "lookups/" + q.getOrDefault("lookupKey", "") + ".csv");
        Matcher key = Pattern.compile("col(\\d+)").matcher(q.getOrDefault("fieldName", ""));
        if (!file.isFile() || !key.matches()) {
            return 0;
        }
        List<String> rows = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        int changed = 0;
        for (int r = 0; r < rows.size(); r++) {
            List<String> cells = csvCells(rows.get(r));
            int k = Integer.parseInt(key.group(1)) - 1;
            if (k >= cells.size() || !cells.get(k).equals(q.get("fieldValue"))) {
                continue;
            }
            for (Map.Entry<String, String> e : q.entrySet()) {
                Matcher col = Pattern.compile("col(\\d+)").matcher(e.getKey());
                if (col.matches()) {
                    int c = Integer.parseInt(col.group(1)) - 1;
                    while (cells.size() <= c) {
                        cells.add("");
                    }
                    cells.set(c, e.getValue());
                }
            }
            for (int c = 0; c < cells.size(); c++) {
                String cell = cells.get(c);
                cells.set(c, cell.contains(",") || cell.contains("\"") ? "\"" + cell.replace("\"", "\"\"") + "\"" : cell);
            }
            rows.set(r, String.join(",", cells));
            changed++;
        }
        Files.write(file.toPath(), rows, StandardCharsets.UTF_8);
        return changed;
    }

    /** The cells of one CSV line; a quoted cell may hold commas and doubled quotes. */
    static List<String> csvCells(String line) {
        List<String> cells = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted) {
                if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    cell.append('"');
                    i++;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    cell.append(c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                cells.add(cell.toString());
                cell.setLength(0);
            } else {
                cell.append(c);
            }
        }
        cells.add(cell.toString());
        return cells;
    }

    // ---- dispatch and Get Data records ----

    /** The folder's records that match, each a <record .../> line; one the device finished (a status sent) is left out. */
    private List<String> records(String folder, java.util.function.Predicate<JSONObject> match) throws IOException, JSONException {
        List<String> out = new ArrayList<>();
        for (File f : list(folder, ".json")) {
            JSONObject record = new JSONObject(read(f));
            String id = strip(f.getName(), ".json");
            File status = new File(f.getParentFile(), id + ".status");
            if (!match.test(record) || (status.isFile()
                    && !Collections.disjoint(Files.readAllLines(status.toPath(), StandardCharsets.UTF_8), FINISHED))) {
                continue;
            }
            record.put("id", record.optString("id", id));
            record.put("smskey", record.optString("smskey", record.getString("id"))); // a recall is kept by it
            record.put("url", baseUrl() + "/" + folder + "/" + id + ".xml");
            StringBuilder xml = new StringBuilder("  <record");
            for (java.util.Iterator<String> keys = record.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!"answers".equals(key)) {
                    xml.append(' ').append(key).append("=\"").append(attr(record.optString(key))).append('"');
                }
            }
            out.add(xml.append("/>\n").toString());
        }
        return out;
    }

    /**
     * No question asked (a question with no name or value: the app sends null for the one left unused),
     * or the record's answer to it equals the one searched (case aside).
     */
    private static boolean answers(JSONObject record, JSONObject search, String questionKey, String answerKey) {
        String question = search.isNull(questionKey) ? "" : search.optString(questionKey);
        String answer = search.isNull(answerKey) ? "" : search.optString(answerKey);
        JSONObject answers = record.optJSONObject("answers");
        return question.isEmpty() || answer.isEmpty() || (answers != null && answer.equalsIgnoreCase(answers.optString(question, null)));
    }

    /**
     * The record's date ("date", e.g. 2026-12-01 or 2026-12-01T09:30:00) in the date range searched:
     * daterangetype all (or none), today, yesterday, this_month, or custom with daterange FROM$TO
     * (yyyy-MM-dd, either end may be empty); a record without a date is only in "all".
     */
    private static boolean inDateRange(JSONObject record, JSONObject search) {
        String type = search.optString("daterangetype", "all");
        if (type.isEmpty() || "all".equals(type)) {
            return true;
        }
        String date = record.optString("date");
        if (date.length() < 10) {
            return false;
        }
        java.time.LocalDate day = java.time.LocalDate.parse(date.substring(0, 10));
        java.time.LocalDate today = java.time.LocalDate.now();
        switch (type) {
            case "today":
                return day.equals(today);
            case "yesterday":
                return day.equals(today.minusDays(1));
            case "this_month":
                return day.getYear() == today.getYear() && day.getMonth() == today.getMonth();
            case "custom":
                String[] range = search.optString("daterange").split("\\$", -1);
                String fromDay = range[0].length() >= 10 ? range[0].substring(0, 10) : "";
                String toDay = range.length > 1 && range[1].length() >= 10 ? range[1].substring(0, 10) : "";
                return (fromDay.isEmpty() || !day.isBefore(java.time.LocalDate.parse(fromDay)))
                        && (toDay.isEmpty() || !day.isAfter(java.time.LocalDate.parse(toDay)));
            default:
                return true;
        }
    }

    private boolean writeStatus(String folder, String id, String status) throws IOException {
        if (id == null || id.contains("/") || !new File(data, folder + "/" + id + ".json").isFile()) {
            return false;
        }
        Files.write(new File(data, folder + "/" + id + ".status").toPath(),
                ((status == null ? "" : status) + "\n").getBytes(StandardCharsets.UTF_8),
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        return true;
    }

    /** A dispatch record's geofences (its "geofences" list: Key, Name, Location, Radius ...) as rows G_1..G_N. */
    private JSONObject geofences(String recordKey) throws IOException, JSONException {
        File record = new File(data, "records/" + recordKey + ".json");
        JSONArray list = recordKey.contains("/") || !record.isFile() ? null : new JSONObject(read(record)).optJSONArray("geofences");
        JSONObject rows = new JSONObject();
        for (int i = 0; list != null && i < list.length(); i++) {
            rows.put("G_" + (i + 1), list.getJSONObject(i));
        }
        return new JSONObject().put("rowsDataLength", rows.length()).put("rowsData", rows);
    }

    /**
     * The notices by their place in the list (the app reads the names as numbers and shows the
     * notices in that order): Key (the file's name), Title, Body and updateDate (its last change).
     */
    private JSONObject notices() throws IOException, JSONException {
        JSONObject out = new JSONObject();
        int index = 0;
        for (File f : list("notices", ".txt")) {
            String text = read(f);
            int nl = text.indexOf('\n');
            String key = strip(f.getName(), ".txt");
            out.put(String.valueOf(++index), new JSONObject().put("Key", key)
                    .put("Title", nl < 0 ? text.trim() : text.substring(0, nl).trim())
                    .put("Body", nl < 0 ? "" : text.substring(nl + 1).trim())
                    .put("updateDate", String.valueOf(f.lastModified())));
        }
        return out;
    }

    /** settings/NAME.json for the settings calls: the last path segment, with appName/Kind when given. */
    private File settingsFile(String path, Map<String, String> q) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        for (String key : new String[] {"appName", "Kind", "fnId", "fnID", "fId", "FID", "action", "Industry"}) {
            if (q.containsKey(key)) {
                File specific = new File(data, "settings/" + name + "-" + q.get(key) + ".json");
                if (specific.isFile()) {
                    return specific;
                }
            }
        }
        return name.isEmpty() ? null : new File(data, "settings/" + name + ".json");
    }

    // ---- Shippo's REST API: rates for a shipment, a label bought for a rate ----

    private synchronized void shippo(HttpExchange ex, String path, byte[] body) throws IOException, JSONException {
        if (path.startsWith("/labels/")) {
            sendFile(ex, new File(data, "shippo" + path));
            return;
        }
        File tokenFile = new File(data, "settings/InitializeShippoMobileServlet-get-access-token.json");
        String token = tokenFile.isFile() ? new JSONObject(read(tokenFile)).optString("shippoAccessToken") : "";
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        if (token.isEmpty() || !auth.substring(auth.indexOf(' ') + 1).equals(token)) {
            send(ex, 401, "application/json", new JSONObject().put("detail", "Invalid token.").toString());
            return;
        }
        JSONObject sent = new JSONObject(new String(body, StandardCharsets.UTF_8));
        File dir = new File(data, "shippo");
        if (path.equals("/shipments/")) {
            String id = "shp_" + System.currentTimeMillis() + uploadCount.incrementAndGet();
            Object parcels = sent.opt("parcels");
            JSONObject parcel = parcels instanceof JSONArray ? ((JSONArray) parcels).getJSONObject(0) : (JSONObject) parcels;
            JSONArray rates = new JSONArray();
            JSONArray messages = new JSONArray();
            if (sent.getJSONObject("address_from").optString("zip").isEmpty() || sent.getJSONObject("address_to").optString("zip").isEmpty()) {
                messages.put(new JSONObject().put("text", "An address has no zip code"));
            } else {
                double weight = Double.parseDouble(parcel.optString("weight", "0"));
                File carriers = new File(dir, "carriers.csv");
                for (String line : carriers.isFile() ? read(carriers).split("\n") : new String[0]) {
                    List<String> c = csvCells(line.trim());
                    if (c.size() < 7) {
                        continue;
                    }
                    double amount = Double.parseDouble(c.get(3)) + Double.parseDouble(c.get(4)) * weight;
                    rates.put(new JSONObject().put("object_id", id + "_" + rates.length()).put("provider", c.get(0))
                            .put("servicelevel", new JSONObject().put("name", c.get(1)).put("token", c.get(2)))
                            .put("amount", String.format(java.util.Locale.US, "%.2f", amount)).put("currency", c.get(6))
                            .put("days", Integer.parseInt(c.get(5))).put("carrier_account", c.get(0).toLowerCase()));
                }
            }
            JSONObject shipment = sent.put("object_id", id).put("status", "SUCCESS").put("rates", rates).put("messages", messages);
            new File(dir, "shipments").mkdirs();
            Files.write(new File(dir, "shipments/" + id + ".json").toPath(), shipment.toString().getBytes(StandardCharsets.UTF_8));
            send(ex, 201, "application/json", shipment.toString());
        } else if (path.equals("/transactions/")) {
            // the rate bought is one of a shipment quoted here: its id is the shipment's and its place
            String rateId = sent.optString("rate");
            File shipment = new File(dir, "shipments/" + rateId.replaceAll("_\\d+$", "") + ".json");
            JSONObject rate = null;
            JSONArray rates = shipment.isFile() ? new JSONObject(read(shipment)).getJSONArray("rates") : new JSONArray();
            for (int i = 0; i < rates.length(); i++) {
                rate = rateId.equals(rates.getJSONObject(i).getString("object_id")) ? rates.getJSONObject(i) : rate;
            }
            if (rate == null) {
                send(ex, 400, "application/json", new JSONObject().put("rate", "Rate not found: " + rateId).toString());
                return;
            }
            String id = "txn_" + System.currentTimeMillis() + uploadCount.incrementAndGet();
            String tracking = rate.getJSONObject("servicelevel").getString("token").toUpperCase() + id.substring(4);
            JSONObject from = new JSONObject(read(shipment)).getJSONObject("address_from");
            JSONObject to = new JSONObject(read(shipment)).getJSONObject("address_to");
            new File(dir, "labels").mkdirs();
            try (org.apache.pdfbox.pdmodel.PDDocument pdf = new org.apache.pdfbox.pdmodel.PDDocument()) {
                org.apache.pdfbox.pdmodel.PDPage page = new org.apache.pdfbox.pdmodel.PDPage(new org.apache.pdfbox.pdmodel.common.PDRectangle(288, 432));
                pdf.addPage(page);
                try (org.apache.pdfbox.pdmodel.PDPageContentStream text = new org.apache.pdfbox.pdmodel.PDPageContentStream(pdf, page)) {
                    text.beginText();
                    text.setFont(org.apache.pdfbox.pdmodel.font.PDType1Font.HELVETICA, 10);
                    text.setLeading(14);
                    text.newLineAtOffset(18, 400);
                    for (String line : new String[] {rate.getString("provider") + " " + rate.getJSONObject("servicelevel").getString("name"),
                            "FROM " + from.optString("name") + ", " + from.optString("street1") + ", " + from.optString("city") + " " + from.optString("zip"),
                            "TO " + to.optString("name") + ", " + to.optString("street1") + ", " + to.optString("city") + " " + to.optString("zip"),
                            "TRACKING " + tracking}) {
                        text.showText(line);
                        text.newLine();
                    }
                    text.endText();
                }
                pdf.save(new File(dir, "labels/" + id + ".pdf"));
            }
            JSONObject transaction = new JSONObject().put("object_id", id).put("status", "SUCCESS").put("rate", rateId)
                    .put("label_url", baseUrl() + "/shippo/labels/" + id + ".pdf").put("tracking_number", tracking)
                    .put("tracking_url_provider", "").put("messages", new JSONArray()).put("label_file_type", sent.optString("label_file_type"));
            new File(dir, "transactions").mkdirs();
            Files.write(new File(dir, "transactions/" + id + ".json").toPath(), transaction.toString().getBytes(StandardCharsets.UTF_8));
            send(ex, 201, "application/json", transaction.toString());
        } else {
            send(ex, 404, "application/json", new JSONObject().put("detail", "Not found.").toString());
        }
    }

    // ---- uploads ----

    private File storeUpload(String path, Map<String, String> q, byte[] body, String type) throws IOException {
        File dir = new File(data, "uploads" + path + "/" + System.currentTimeMillis() + "-" + uploadCount.incrementAndGet());
        if (!dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        if (!q.isEmpty()) {
            StringBuilder params = new StringBuilder();
            for (Map.Entry<String, String> e : q.entrySet()) {
                params.append(e.getKey()).append('=').append(e.getValue()).append('\n');
            }
            Files.write(new File(dir, "query.txt").toPath(), params.toString().getBytes(StandardCharsets.UTF_8));
        }
        Matcher boundary = type == null ? null : Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (boundary == null || !boundary.find()) {
            Files.write(new File(dir, "body").toPath(), body);
            return dir;
        }
        int n = 0;
        for (Map.Entry<String, byte[]> part : multipart(body, boundary.group(1)).entrySet()) {
            String name = part.getKey().replaceAll("[^A-Za-z0-9._-]", "_");
            File target = new File(dir, name);
            while (target.exists()) {
                target = new File(dir, (++n) + "-" + name);
            }
            Files.write(target.toPath(), part.getValue());
        }
        return dir;
    }

    /** The parts of a multipart body by file name (else field name), in order. */
    static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        int unnamed = 0;
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, start);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int end = next - 2 >= headersEnd + 4 ? next - 2 : next;
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            Matcher field = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headers);
            String name = file.find() && !file.group(1).isEmpty() ? file.group(1)
                    : field.find() ? field.group(1) : "part" + (++unnamed);
            String key = name;
            for (int i = 2; parts.containsKey(key); i++) {
                key = i + "-" + name;
            }
            parts.put(key, Arrays.copyOfRange(body, headersEnd + 4, end));
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- helpers ----

    private List<File> list(String folder, String suffix) {
        File[] files = new File(data, folder).listFiles((d, n) -> n.endsWith(suffix));
        if (files == null) {
            return Collections.emptyList();
        }
        Arrays.sort(files);
        return Arrays.asList(files);
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static String strip(String name, String suffix) {
        return name.endsWith(suffix) ? name.substring(0, name.length() - suffix.length()) : name;
    }

    /** A name as one segment of a URL's path: encoded, a space as %20. */
    private static String pathSegment(String name) throws IOException {
        return java.net.URLEncoder.encode(name, "UTF-8").replace("+", "%20");
    }

    private static String attr(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private void sendFile(HttpExchange ex, File f) throws IOException {
        File canonical = f.getCanonicalFile();
        if (!canonical.getPath().startsWith(data.getCanonicalPath() + File.separator) || !canonical.isFile()) {
            send(ex, 404, "text/plain", "not found: " + ex.getRequestURI().getPath());
            return;
        }
        String name = canonical.getName();
        String type = name.endsWith(".xml") ? "text/xml; charset=utf-8" : name.endsWith(".json")
                ? "application/json" : name.endsWith(".csv") ? "text/csv; charset=utf-8" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(canonical.toPath()));
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        send(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
