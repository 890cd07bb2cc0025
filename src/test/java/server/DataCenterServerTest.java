package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataCenterServerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private DataCenterServer server;
    private File data;

    @Before
    public void start() throws Exception {
        data = tmp.getRoot();
        write("forms/Inspections/safety.xml", "<h:html><h:head><h:title>Safety check</h:title></h:head>"
                + "<instance>jr://file-csv/sites</instance></h:html>");
        write("lookups/sites.csv", "id,name\n1,North\n");
        write("accounts/acme.json", "{\"mobileNumber\":\"5551234567\",\"mobilePin\":\"1234\",\"MobileKey\":\"K-1\"}");
        server = new DataCenterServer(data, 0);
        server.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void formListDownloadAndSubmissionRoundTrip() throws Exception {
        String list = new String(call("GET", "/formList2?id=u1&CarrierNetwork=x&start=0", null, null, 200), StandardCharsets.UTF_8);
        assertTrue(list, list.contains("formId=\"safety\"") && list.contains(">Safety check</form>"));
        assertTrue(list, list.contains("continue=\"false\"") && list.contains("/client/lookupXml?id=sites&amp;version="));
        Matcher url = Pattern.compile("url=\"([^\"]+)\"").matcher(list);
        assertTrue(url.find());
        byte[] form = call("GET", url.group(1).replace("&amp;", "&").substring(server.baseUrl().length()), null, null, 200);
        assertEquals(new String(Files.readAllBytes(new File(data, "forms/Inspections/safety.xml").toPath())),
                new String(form, StandardCharsets.UTF_8));
        call("GET", "/client/lookupXml2?kind=MakeLookupCache&lookupMstKey=sites&customerKey=c", null, null, 200);
        org.json.JSONObject page = new org.json.JSONObject(new String(call("GET", "/client/lookupXml2?kind=1&id=sites&page=0", null, null, 200)));
        org.json.JSONArray bytes = page.getJSONArray("FTData");
        byte[] zipped = new byte[bytes.length()];
        for (int i = 0; i < zipped.length; i++) zipped[i] = (byte) bytes.getInt(i);
        String rows = new String(new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(zipped)).readAllBytes());
        assertEquals("[{\"Column_0\":\"id\",\"Column_1\":\"name\"},{\"Column_0\":\"1\",\"Column_1\":\"North\"}]", rows);
        assertTrue(!page.getBoolean("MoreRecord"));

        String body = "--XyZ\r\nContent-Disposition: form-data; name=\"xml_submission_file\"; filename=\"safety_1.xml\"\r\n"
                + "Content-Type: text/xml\r\n\r\n<data>ok</data>\r\n--XyZ\r\nContent-Disposition: form-data; name=\"mobileKey\"\r\n\r\nK-1\r\n--XyZ--\r\n";
        call("POST", "/submission", "multipart/form-data; boundary=XyZ", body.getBytes(StandardCharsets.UTF_8), 201);
        File[] stored = new File(data, "uploads/submission").listFiles();
        assertEquals(1, stored.length);
        assertEquals("<data>ok</data>", new String(Files.readAllBytes(new File(stored[0], "safety_1.xml").toPath())));
        assertEquals("K-1", new String(Files.readAllBytes(new File(stored[0], "mobileKey").toPath())));
    }

    @Test
    public void accountCheckMatchesNumberAndPinAndIntegrityIsRefused() throws Exception {
        String ok = new String(call("POST", "/clientMobileSetup", "application/json",
                ("{\"encrypt_mobile\":true,\"mobileNumber\":\"" + appEncrypted("5551234567") + "\",\"mobilePin\":\""
                        + appEncrypted("1234") + "\",\"deviceId\":\"d1\"}").getBytes(), 200));
        assertTrue(ok, ok.contains("\"MobileKey\":\"K-1\"") && !ok.contains("mobilePin"));
        byte[] wrongPin = call("POST", "/clientMobileSetup", "application/json",
                "{\"mobileNumber\":\"5551234567\",\"mobilePin\":\"9999\"}".getBytes(), 200);
        assertEquals(0, wrongPin.length);
        assertEquals("{\"DeviceIntegrity\":false}", new String(
                call("POST", "/PlayIntegrityVerifierServlet?action=IntegrityToken&integrityToken=t", null, new byte[0], 200)));
    }

    @Test
    public void dispatchStatusAndGetDataSearchWorkOnTheFolder() throws Exception {
        write("records/r1.json", "{\"projectId\":\"P\",\"formId\":\"f\",\"recordName\":\"Job 1\"}");
        write("getdata/g1.json", "{\"formKey\":\"P/f\",\"recordName\":\"A\",\"answers\":{\"site\":\"North\"}}");
        write("getdata/g2.json", "{\"formKey\":\"P/f\",\"recordName\":\"B\",\"answers\":{\"site\":\"South\"}}");
        assertTrue(new String(call("GET", "/recordList2?id=u1", null, null, 200)).contains("url=\"" + server.baseUrl() + "/records/r1.xml\""));
        call("GET", "/updateDispatchStatus?id=r1&status=recalled", null, null, 200);
        call("GET", "/updateDispatchStatus?id=nope&status=done", null, null, 901);
        assertTrue(!new String(call("GET", "/recordList2?id=u1", null, null, 200)).contains("r1"));
        assertTrue(new String(call("GET", "/recordList2?type=recalled&id=u1", null, null, 200)).contains("id=\"r1\""));
        String found = new String(call("POST", "/getDataRecordList2", "application/json",
                "{\"formkey\":\"P/f\",\"question\":\"site\",\"answer\":\"north\",\"question1\":\"\"}".getBytes(), 200));
        assertTrue(found, found.contains("recordName=\"A\"") && !found.contains("recordName=\"B\"") && !found.contains("answers"));
    }

    /** As the app's FormEncryption.encryptDefault sends the number and PIN. */
    private static String appEncrypted(String text) throws Exception {
        javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(DataCenterServer.WIRE_KEY.getBytes(), "AES"),
                new javax.crypto.spec.IvParameterSpec(DataCenterServer.WIRE_IV.getBytes()));
        StringBuilder hex = new StringBuilder();
        for (byte b : c.doFinal(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private void write(String path, String text) throws Exception {
        File f = new File(data, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private byte[] call(String method, String path, String type, byte[] body, int expected) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            if (type != null) c.setRequestProperty("Content-Type", type);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        assertEquals(expected, c.getResponseCode());
        try (InputStream in = expected < 400 ? c.getInputStream() : c.getErrorStream()) {
            return in == null ? new byte[0] : in.readAllBytes();
        }
    }
}
