/*
 * Stand-in for the karaoke server and the operator's SMS gateway behind the short code 8599 (see
 * README). One small HTTP server on 127.0.0.1 serves the catalogue folder (list.txt with lines
 * "name#code", and <code>.mid for each song):
 *   GET  /karaoke/songlist.txt           the song list, CRLF-separated "name#code" lines
 *   GET  /karaoke/pushkaraoke?auth=TOKEN  the song a token was issued for, with a Song-Name header
 *   POST /sms/8599                       an SMS to the gateway; the body of the answer is the SMS
 *                                        that it sends back to the phone's port in Reply-Port
 * Usage: java server.KaraokeServer <catalogue folder> <port>
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class KaraokeServer {

    /** The SMS port that the MIDlet suite registers (SMS-Port in its JAD). */
    public static final int PHONE_PORT = 7500;

    private static final Pattern ORDER = Pattern.compile("MK (\\S+)mk(?: (\\S+))?");

    private final File folder;

    private final Map<String, String> names = new LinkedHashMap<String, String>();

    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

    private final Random random = new Random();

    private HttpServer http;

    public KaraokeServer(File folder) throws IOException {
        this.folder = folder;
        for (String line : Files.readAllLines(new File(folder, "list.txt").toPath())) {
            int pos = line.indexOf('#');
            if (pos > 0) {
                names.put(line.substring(pos + 1).trim(), line.substring(0, pos));
            }
        }
    }

    /** Starts on 127.0.0.1 at the given port (0 picks a free one) and returns the port. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/karaoke/songlist.txt", this::songList);
        http.createContext("/karaoke/pushkaraoke", this::song);
        http.createContext("/sms/", this::sms);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void songList(HttpExchange ex) throws IOException {
        StringBuilder list = new StringBuilder();
        for (Map.Entry<String, String> song : names.entrySet()) {
            list.append(song.getValue()).append('#').append(song.getKey()).append("\r\n");
        }
        answer(ex, 200, list.toString().getBytes("UTF-8"));
    }

    private void song(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getQuery();
        String code = query != null && query.startsWith("auth=") ? tokens.get(query.substring(5)) : null;
        if (code == null) {
            answer(ex, 404, "unknown token".getBytes("UTF-8"));
            return;
        }
        ex.getResponseHeaders().set("Song-Name", names.get(code) + "#" + code);
        answer(ex, 200, Files.readAllBytes(new File(folder, code + ".mid").toPath()));
    }

    private void sms(HttpExchange ex) throws IOException {
        String number = ex.getRequestURI().getPath().substring("/sms/".length());
        String text = new String(readAll(ex.getRequestBody()), "UTF-8");
        System.out.println("SMS to " + number + ": " + text);
        if (!number.equals("8599")) {
            answer(ex, 404, ("no gateway at " + number).getBytes("UTF-8"));
            return;
        }
        ex.getResponseHeaders().set("Reply-Port", String.valueOf(PHONE_PORT));
        answer(ex, 200, reply(text).getBytes("UTF-8"));
    }

    /** The gateway's answer to an SMS sent to 8599. */
    String reply(String text) {
        Matcher order = ORDER.matcher(text.trim());
        if (!order.matches()) {
            return "Karaoke$Tin nhan sai cu phap: " + text;
        }
        String code = order.group(1);
        String phone = order.group(2);
        String name = names.get(code);
        if (name == null) {
            return "Karaoke$Khong co bai hat ma so " + code;
        }
        if (phone != null) {
            return "Karaoke$Ban da gui tang bai hat " + name + " (ma so " + code + ") den so " + phone;
        }
        String token = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        tokens.put(token, code);
        return name + "#" + code + ":" + token;
    }

    private static void answer(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buf = new byte[512];
        int n;
        while ((n = in.read(buf)) > 0) {
            all.write(buf, 0, n);
        }
        return all.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        KaraokeServer server = new KaraokeServer(new File(args[0]));
        System.out.println("Karaoke server on 127.0.0.1:" + server.start(Integer.parseInt(args[1])));
    }
}
