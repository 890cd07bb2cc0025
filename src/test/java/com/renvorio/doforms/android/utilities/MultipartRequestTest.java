package com.renvorio.doforms.android.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import multipart.FilePart;
import multipart.StringPart;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MultipartRequestTest {

    @Test
    public void readsTheResponseOfTheServer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/formList", exchange -> {
            byte[] body = "<forms/>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            MultipartRequest request = new MultipartRequest(
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/formList", HttpConnUtil.METHOD.GET);
            request.execute();
            assertEquals(200, request.getResponseCode());
            assertEquals("<forms/>", request.getResponseText());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aRawBodyIsSentInUtf8() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String[] received = {null};
        server.createContext("/getdata", exchange -> {
            received[0] = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            MultipartRequest request = new MultipartRequest(
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/getdata", HttpConnUtil.METHOD.POST, 0);
            request.writeRawBody("{\"search\":\"Caf\u00e9 M\u00fcller\"}");
            request.execute();
            assertEquals(200, request.getResponseCode());
            assertEquals("{\"search\":\"Caf\u00e9 M\u00fcller\"}", received[0]);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aFailedConnectionReachesTheCaller() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        MultipartRequest request = new MultipartRequest("http://127.0.0.1:" + port + "/formList",
                HttpConnUtil.METHOD.GET, 2000, 2000);
        try {
            request.execute();
            fail("nothing listens on the port");
        } catch (IOException expected) {
            // the callers tell time-outs and refused connections apart from a server's answer
        }
    }

    @Test
    public void aFilePartWhoseFileIsGoneFailsTheRequest() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/submission", exchange -> {
            exchange.sendResponseHeaders(201, -1);
            exchange.close();
        });
        server.start();
        try {
            File record = File.createTempFile("record", ".xml");
            record.delete(); // the record's file was removed before its upload
            MultipartRequest request = new MultipartRequest(
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/submission");
            request.addPart("id", new StringPart("5551234567"));
            try {
                request.addPart("xml_submission_file", new FilePart(record, "text/xml"));
                fail("the upload goes on without its file");
            } catch (RuntimeException expected) {
                assertTrue(expected.getCause() instanceof FileNotFoundException);
            }
        } finally {
            server.stop(0);
        }
    }
}
