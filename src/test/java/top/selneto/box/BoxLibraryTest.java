/*
 * Runs JUnit checks on a set of library utilities by calling each one directly and asserting on
 * its result. The covered utilities are the XMap key list, separator printing, bounded random
 * numbers, a run flag, stack-trace text, an HTTP POST builder, random strings, SHA-1, file-size
 * text and charset detection. The POST test starts an in-process HttpServer on a free loopback
 * port, has its handler record what arrived into a map shared with the test thread, and stops the
 * server in a finally block.
 */
package top.selneto.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

import top.selneto.box.io.XStream;
import top.selneto.box.io.base.ByteArrayOutputStreamUtils;
import top.selneto.box.io.os.XFileTool;
import top.selneto.box.lang.XString;
import top.selneto.box.net.XURLConnectionTool;
import top.selneto.box.statics.XStaticFixedValue;
import top.selneto.box.util.XDigest;
import top.selneto.box.util.XEncodingDetect;
import top.selneto.box.util.XExceptionTool;
import top.selneto.box.util.XMap;
import top.selneto.box.util.XPrintTool;
import top.selneto.box.util.XRandom;
import top.selneto.box.util.XRunStateManager;

public class BoxLibraryTest {

    @Test
    public void utilityCalls() {
        XMap<Integer> map = new XMap<>();
        // An empty XMap must return the shared XStaticFixedValue.nullList object itself, so this
        // checks identity rather than equality.
        assertSame(XStaticFixedValue.nullList, map.keys());
        map.put("a", 1);
        List<String> keys = map.keys();
        map.put("b", 2);
        // The list taken after putting "a" must still equal ["a"] after "b" is added, so keys()
        // may not return a live view of the map.
        assertEquals(Arrays.asList("a"), keys);

        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        XPrintTool.append(new PrintStream(printed, true), Arrays.asList("x", null, 3), ",");
        XPrintTool.append(new PrintStream(printed, true), new Object[]{"y"}, ";");
        // Both calls write into one buffer. The separator follows every element, the last one
        // included, and null prints as "null", which gives "x,null,3,y;".
        assertEquals("x,null,3,y;", printed.toString());

        // Equal bounds must yield that bound, so both ends of the range are inclusive.
        assertEquals(4, XRandom.getRandomInt(4, 4));
        Set<Integer> spread = new HashSet<>();
        for (int i = 0; i < 200; i++) {
            int n = XRandom.getRandomInt(0, 2);
            int m = XRandom.getRandomInt(5, 10);
            assertTrue(n >= 0 && n <= 2 && m >= 5 && m <= 10);
            int k = XRandom.getRandomInt(-3, -1);
            assertTrue(k >= -3 && k <= -1);
            spread.add(XRandom.getRandomInt(-2, 1));
        }
        // All four values of [-2, 1] must appear in 200 draws, which fails if either end is
        // excluded. The chance of missing one by luck is about 4·(3/4)^200, which is negligible.
        assertEquals(new HashSet<>(Arrays.asList(-2, -1, 0, 1)), spread);

        XRunStateManager state = new XRunStateManager();
        assertEquals(false, state.getRunState());
        state.setRunState(true);
        assertEquals(true, state.getRunState());

        // A null throwable gives the empty string instead of an exception.
        assertEquals("", XExceptionTool.StackTraceToString(null));
        assertTrue(XExceptionTool.StackTraceToString(new IOException("lost")).startsWith("java.io.IOException: lost"));
    }

    @Test
    public void postSendsTheHeaderLinesAndTheBodyAndReadsTheReply() throws Exception {
        Map<String, String> seen = new ConcurrentHashMap<>();
        // Port 0 lets the system pick a free port, which the test then reads back through
        // getAddress to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The handler runs on a server thread while the test thread reads seen afterwards, hence
        // the ConcurrentHashMap.
        server.createContext("/", exchange -> {
            seen.put("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
            seen.put("Referer", exchange.getRequestHeaders().getFirst("Referer"));
            seen.put("Content-Length", exchange.getRequestHeaders().getFirst("Content-Length"));
            seen.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII));
            byte[] reply = "{\"msg\":\"ok\"}".getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ocr";
        try {
            ByteArrayOutputStreamUtils reply = new ByteArrayOutputStreamUtils();
            // ua takes several header lines joined by "\n", each sent as its own request header,
            // as the asserts below check. The second write sends only the first 3 bytes, "bod", so
            // the body is "head" plus "bod", 7 bytes, matching the declared Content-Length.
            new XURLConnectionTool.post(url)
                .ua("Content-Type: multipart/form-data; boundary=b\nReferer: http://x/y\nContent-Length: 7")
                .connectTimeout(5000).readTimeout(5000)
                .write(XStream.wrapInputStream("head".getBytes()))
                .write(XStream.wrapInputStream("bodyMORE".getBytes()), 3)
                .read2(reply);

            assertEquals("{\"msg\":\"ok\"}", reply.toString());
            assertEquals("multipart/form-data; boundary=b", seen.get("Content-Type"));
            assertEquals("http://x/y", seen.get("Referer"));
            assertEquals("7", seen.get("Content-Length"));
            assertEquals("headbod", seen.get("body"));

            try {
                // The request declares 9 bytes but sends only the 5 of "short", so it must end in
                // an IOException; reaching fail means the mismatch went through.
                new XURLConnectionTool.post(url).ua("Content-Length: 9")
                    .write(XStream.wrapInputStream("short".getBytes())).read2(new ByteArrayOutputStream());
                fail("a body shorter than its Content-Length was sent");
            } catch (IOException expected) {
            }
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            server.stop(0);
        }
    }

    @Test
    public void randomNamesDigestsSizesAndCharsets() {
        // The string has 40 characters from a three-letter set, and the test needs all three
        // letters to appear. The chance that one is missing by luck is about 3·(2/3)^40, roughly
        // 3e-7.
        String name = XString.getRandomString("ab1".toCharArray(), 40);
        assertEquals(40, name.length());
        assertTrue(name.matches("[ab1]+") && name.contains("a") && name.contains("b") && name.contains("1"));
        // assertNotSame checks only that two distinct String objects come back, not that their
        // contents differ.
        assertNotSame(name, XString.getRandomString("ab1".toCharArray(), 40));

        // SHA-1 of "abc" is the standard test vector, expected as lowercase hex.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", XDigest.Digest.getSHA1("abc".getBytes()));

        // Sizes below 1024 print as whole bytes. Larger sizes are scaled by 1024 with one decimal:
        // 1536/1024 gives "1.5 KB", and 3·1024·1024 gives "3.0 MB".
        assertEquals("512 B", XFileTool.fileFormatSize(512));
        assertEquals("1.5 KB", XFileTool.fileFormatSize(1536));
        assertEquals("3.0 MB", XFileTool.fileFormatSize(3 * 1024 * 1024));

        String reply = "{\"result\":[{\"content\":\"识别的文字结果，识别的文字结果，中文内容\"}]}";
        // The detected charset must decode both the UTF-8 and the GBK bytes of the same Chinese
        // reply back to the original text.
        assertEquals(reply, new String(reply.getBytes(StandardCharsets.UTF_8),
            XEncodingDetect.getJavaEncode2Charset(reply.getBytes(StandardCharsets.UTF_8))));
        byte[] gbk = reply.getBytes(java.nio.charset.Charset.forName("GBK"));
        assertEquals(reply, new String(gbk, XEncodingDetect.getJavaEncode2Charset(gbk)));
    }
}
