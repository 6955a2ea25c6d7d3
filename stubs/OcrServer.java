/*
 * Stand-in for the two OCR web services the app posts to, which can't be reached here:
 * http://ai.qq.com/cgi-bin/appdemo_generalocr (multipart field "image_file") and
 * https://ocr.shouji.sogou.com/v2/ocr/json (multipart field "pic"). It listens on this machine
 * only (port 80, and 443 with the key store given as the first argument), recognizes the uploaded
 * image with Debian's tesseract-ocr and answers in the JSON shape each client reads, one item per
 * recognized line. Run: java stubs/OcrServer.java <server.p12> (password changeit).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class OcrServer {

    /** One recognized line: its text and its box. */
    record Line(String text, int x, int y, int w, int h) {}

    public static void main(String[] args) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();

        HttpServer qq = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        qq.createContext("/cgi-bin/appdemo_generalocr", exchange -> answer(exchange, "image_file", true));
        qq.start();

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer sogou = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        sogou.setHttpsConfigurator(new HttpsConfigurator(ssl));
        sogou.createContext("/v2/ocr/json", exchange -> answer(exchange, "pic", false));
        sogou.start();
        System.out.println("OCR stand-in listening on 80 and 443");
    }

    static void answer(HttpExchange exchange, String field, boolean qqShape) throws IOException {
        String reply;
        try {
            byte[] image = part(exchange.getRequestBody().readAllBytes(),
                exchange.getRequestHeaders().getFirst("Content-Type"), field);
            List<Line> lines = image == null ? null : recognize(image);
            reply = qqShape ? qqReply(lines) : sogouReply(lines);
        } catch (Exception e) {
            e.printStackTrace();
            reply = qqShape ? qqReply(null) : sogouReply(null);
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The bytes of the multipart part named field, or null when there is none. */
    static byte[] part(byte[] body, String contentType, String field) {
        if (contentType == null || !contentType.contains("boundary=")) {
            return null;
        }
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] partEnd = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headersEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int dataStart = indexOf(body, headersEnd, start);
            int next = dataStart < 0 ? -1 : indexOf(body, partEnd, dataStart);
            if (next < 0) {
                return null;
            }
            String headers = new String(body, start, dataStart - start, StandardCharsets.ISO_8859_1);
            if (headers.contains("name=\"" + field + "\"")) {
                byte[] data = new byte[next - dataStart - 4];
                System.arraycopy(body, dataStart + 4, data, 0, data.length);
                return data;
            }
            start = next + 2;
        }
        return null;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** The lines tesseract reads in the image, or null when it can't read the image. */
    static List<Line> recognize(byte[] image) throws IOException, InterruptedException {
        File file = File.createTempFile("ocr", ".img");
        try {
            Files.write(file.toPath(), image);
            ProcessBuilder pb = new ProcessBuilder("tesseract", file.getAbsolutePath(), "stdout", "-l", "eng", "tsv");
            pb.environment().put("OMP_THREAD_LIMIT", "1");
            pb.redirectError(ProcessBuilder.Redirect.DISCARD);
            Process process = pb.start();
            String tsv = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) {
                return null;
            }
            // Columns: level page block par line word left top width height conf text.
            // Level 4 rows give each line's box, level 5 rows its words.
            Map<String, int[]> boxes = new LinkedHashMap<>();
            Map<String, StringBuilder> texts = new LinkedHashMap<>();
            for (String row : tsv.split("\n")) {
                String[] c = row.split("\t", -1);
                if (c.length < 12 || !c[0].matches("\\d+")) {
                    continue;
                }
                String key = c[2] + "." + c[3] + "." + c[4];
                if (c[0].equals("4")) {
                    boxes.put(key, new int[]{Integer.parseInt(c[6]), Integer.parseInt(c[7]),
                        Integer.parseInt(c[8]), Integer.parseInt(c[9])});
                } else if (c[0].equals("5") && !c[11].trim().isEmpty()) {
                    StringBuilder text = texts.computeIfAbsent(key, k -> new StringBuilder());
                    text.append(text.length() == 0 ? "" : " ").append(c[11].trim());
                }
            }
            List<Line> lines = new ArrayList<>();
            for (Map.Entry<String, StringBuilder> t : texts.entrySet()) {
                int[] b = boxes.getOrDefault(t.getKey(), new int[4]);
                lines.add(new Line(t.getValue().toString(), b[0], b[1], b[2], b[3]));
            }
            return lines;
        } finally {
            file.delete();
        }
    }

    static String qqReply(List<Line> lines) {
        if (lines == null) {
            return "{\"ret\":16404,\"msg\":\"image not recognized\",\"data\":{\"item_list\":[]}}";
        }
        StringBuilder items = new StringBuilder();
        for (Line l : lines) {
            items.append(items.length() == 0 ? "" : ",")
                .append("{\"itemstring\":").append(quote(l.text()))
                .append(",\"itemcoord\":{\"x\":\"").append(l.x()).append("\",\"y\":\"").append(l.y())
                .append("\",\"w\":\"").append(l.w()).append("\",\"h\":\"").append(l.h()).append("\"}}");
        }
        return "{\"ret\":0,\"msg\":\"ok\",\"data\":{\"item_list\":[" + items + "]}}";
    }

    static String sogouReply(List<Line> lines) {
        if (lines == null) {
            return "{\"success\":0,\"result\":[]}";
        }
        StringBuilder items = new StringBuilder();
        for (Line l : lines) {
            items.append(items.length() == 0 ? "" : ",")
                .append("{\"content\":").append(quote(l.text()))
                .append(",\"frame\":\"").append(l.x()).append(',').append(l.y()).append(',')
                .append(l.w()).append(',').append(l.h()).append("\"}");
        }
        return "{\"success\":1,\"result\":[" + items + "]}";
    }

    static String quote(String s) {
        StringBuilder q = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                q.append('\\').append(ch);
            } else if (ch < 0x20) {
                q.append(String.format("\\u%04x", (int) ch));
            } else {
                q.append(ch);
            }
        }
        return q.append('"').toString();
    }
}
