/*
 * Checks how the app loads the song list over HTTP. Each test starts the phone with Phone.start,
 * waits for the main menu, points AppConfig.songListUrl at a local server and calls
 * downloadListSong, then checks the screen that results. One server gives a list with a blank line
 * and no final CRLF. The other cuts the connection part way through or gives an empty body.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.List;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;
import com.veldetra.KaraokeMain;
import com.veldetra.Phone;

public class SongListLoaderTest {

    @Test
    public void skipsEmptyLinesAndKeepsALastLineWithoutCrlf() throws Exception {
        // Port 0 lets the system pick a free port, which getAddress reads back for the list URL.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            // Three entries are expected from this body: the blank line between A#1 and B#2 is
            // dropped, and C#3 counts even though no CRLF follows it.
            byte[] body = "A#1\r\n\r\nB#2\r\nC#3".getBytes();
            ex.sendResponseHeaders(200, body.length);
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        });
        http.start();
        try {
            final KaraokeMain main = Phone.start();
            Phone.await("the main menu", () -> Phone.screen() == main.menuCanvas);
            AppConfig.songListUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/list";
            main.downloadListSong();
            Phone.awaitScreen("DS bai hat moi");
            List songs = (List) Phone.screen();
            assertEquals(3, songs.size());
            // Each name#code line is shown as name - code, so A#1 becomes A - 1.
            assertEquals("A - 1", songs.getString(0));
            assertEquals("B - 2", songs.getString(1));
            assertEquals("C - 3", songs.getString(2));
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void reportsAResetConnectionAndAnEmptyList() throws Exception {
        final KaraokeMain main = Phone.start();
        Phone.await("the main menu", () -> Phone.screen() == main.menuCanvas);
        // reset after part of the list, then a list with no body
        for (int length : new int[] {100, 0}) {
            AppConfig.songListUrl = "http://127.0.0.1:" + Phone.cutServer(length, length > 0 ? "A#1\r\n" : "", length > 0)
                    + "/list";
            main.downloadListSong();
            Phone.awaitScreen("Loi ket noi");
            Phone.press("OK");
            // The pause gives the app time to act on OK before the screen is checked and the next
            // round starts another download.
            Thread.sleep(500);
            assertEquals(main.menuCanvas, Phone.screen());
        }
    }
}
