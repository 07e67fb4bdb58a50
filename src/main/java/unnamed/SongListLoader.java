/*
 * Runs as a thread that fetches a song list over HTTP from AppConfig.songListUrl and shows it. The
 * body is read into a buffer grown up to Content-Length + 1. The text is split at CRLF, and each
 * non-empty line becomes a SongItem. The array is stored in main.listNewSong before
 * main.showListNewSong is called. Each failure path goes through showError, and the stream and
 * connection are closed in finally.
 */
package unnamed;

import com.veldetra.KaraokeMain;
import com.veldetra.SongItem;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class SongListLoader extends Thread {

    private KaraokeMain main = null;
    public Connection connection = null;
    public HttpConnection httpConnection = null;

    public SongListLoader (KaraokeMain main) {
        this.main = main;
    }

    private void loadSongList (String url) {
        if (!main.isDisplayBusy()) {
            // The progress gauge is shown only when main does not report the display as busy.
            main.showGauge ("Get list song", "Dang ket noi de tai danh sach bai hat..");
        }
        InputStream inputStream = null;
        try {
            connection = Connector.open (url, Connector.READ, true);
            if (connection == null) {
                showError ("Loi ket noi", "Khong ket noi duoc GPRS hoac duong dan download sai!");
                return;
            }
            // A URL that opens a non-HTTP connection makes this cast throw, which lands in the
            // last catch below.
            httpConnection = (HttpConnection)connection;
            httpConnection.setRequestMethod (HttpConnection.GET);
            httpConnection.setRequestProperty ("User-Agent", "SingAlongClient");
            // The header is required: if it is missing or empty, the check below reports an error,
            // even when the response code is OK.
            String header = httpConnection.getHeaderField ("Content-Length");
            if (httpConnection.getResponseCode () != HttpConnection.HTTP_OK) {
                showError ("Loi ket noi", "Loi ket noi GPRS! Response message: " + httpConnection.getResponseMessage ());
                return;
            }
            inputStream = httpConnection.openInputStream ();
            if ((inputStream == null) || (header == null) || (header.equals (""))) {
                showError ("Loi ket noi", "Loi ket noi GPRS! Khong nhan duoc luong du lieu.");
                return;
            } else {
                // A header that is not a number throws NumberFormatException, caught by the outer
                // generic catch. One spare byte is added, so "2999" gives 3000.
                int contentLength = Integer.parseInt (header) + 1;
                if (contentLength < 1) {
                    showError ("Loi ket noi", "Loi ket noi GPRS! Khong nhan duoc du lieu.");
                    return;
                }
                // With Content-Length 2999, the buffer grows 1024, then 2048, then 3000. A step
                // doubles the size unless doubling would pass contentLength, in which case it
                // jumps straight to contentLength.
                byte[] buff = new byte [Math.min (contentLength, 1024)];
                int total = 0;
                while (true) {
                    try {
                        if (total == buff.length) {
                            // The loop stops when the full contentLength has been read, or earlier
                            // when read returns -1.
                            if (buff.length == contentLength) {
                                break;
                            }
                            int newSize = (buff.length > contentLength - buff.length) ? contentLength : buff.length * 2;
                            byte[] grown = new byte [newSize];
                            System.arraycopy (buff, 0, grown, 0, total);
                            buff = grown;
                        }
                        int read = inputStream.read (buff, total, buff.length - total);
                        if (read == -1) {
                            break;
                        }
                        total += read;
                    } catch (IOException e) {
                        showError ("Loi ket noi", "Loi ket noi GPRS! Error: " + e.toString());
                        return;
                    }
                }
                if (total == 0) {
                    showError ("Loi ket noi", "Loi ket noi GPRS! Khong nhan duoc du lieu.");
                    return;
                }
                // Decodes with the platform's default character encoding.
                String data = new String (buff, 0, total);
                try {
                    // read in lines
                    // Load song url into an array
                    String[] urls = new String [30];
                    String line;
                    int numUrls = 0;
                    int end = -1;
                    // "a#x\r\n\r\nb" gives the line "a#x", then an empty line, then the leftover
                    // "b", so numUrls becomes 2.
                    while ((end = data.indexOf ("\r\n")) != -1) {
                        line = data.substring (0, end);
                        data = data.substring (end + 2);
                        // Grows the array before each write, so index numUrls is always valid.
                        urls = ensureCapacity (urls, numUrls);
                        urls [numUrls] = line;
                        // An empty line is written into the slot but not counted, so the next line
                        // overwrites it.
                        if (end > 0) {
                            numUrls++;
                        }
                    }
                    // Text after the last CRLF is kept as a final line.
                    if (!data.equals ("")) {
                        urls = ensureCapacity (urls, numUrls);
                        urls [numUrls] = data;
                        numUrls++;
                    }
                    if (numUrls > 0) {
                        SongItem[] listSong = new SongItem [numUrls];
                        for (int a = 0; a < numUrls; a++) {
                            listSong[a] = new SongItem (urls[a]);
                        }
                        main.listNewSong = listSong;
                        // The list is already stored before this wait. An interrupt here reaches
                        // the generic catch and is shown as an error.
                        while (main.isDisplayBusy()) {
                            Thread.sleep (50);
                        }
                        main.showListNewSong ();
                    }
                } catch (IllegalArgumentException e) {
                    showError ("Loi chuong trinh", "Loi chuong trinh! Error: " + e.toString ());
                } catch (Exception e) {
                    showError ("Loi chuong trinh",
                            "Loi chuong trinh! Error: " + e.toString ());
                }
            }
        } catch (IOException e) {
            showError ("Loi ket noi", "Loi ket noi GPRS! Error: " + e.toString ());
        } catch (NullPointerException e) {
            showError ("Loi ket noi", "Loi ket noi GPRS! Error: " + e.toString ());
        } catch (Exception e) {
            showError ("Loi ket noi", "Loi ket noi GPRS! Error: " + e.toString ());
        } finally {
            // Runs after every path, including the early returns, and close failures are ignored.
            if (inputStream != null) {
                try {
                    inputStream.close ();
                } catch (Exception e) {}
            }
            if (httpConnection != null) {
                try {
                    httpConnection.close ();
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Returns the same array while index fits. Otherwise it returns a copy of twice the length, so
     * 30 becomes 60. One doubling is enough because callers never pass an index past the current
     * length.
     */
    private static String[] ensureCapacity (String[] array, int index) {
        if (index < array.length) {
            return array;
        }
        String[] grown = new String [array.length * 2];
        System.arraycopy (array, 0, grown, 0, array.length);
        return grown;
    }

    /**
     * Polls every 50 ms until main reports the display as free, then shows the alert. An interrupt
     * ends the wait early, and the alert is still shown.
     */
    private void showError (String title, String message) {
        try {
            while (main.isDisplayBusy()) {
                Thread.sleep (50);
            }
        } catch (Exception e) {
        }
        main.showAlert (title, message);
    }

    /**
     * The thread's entry point, which performs one download of the configured list URL.
     */
    public final void run() {
        loadSongList (AppConfig.songListUrl);
    }
}
