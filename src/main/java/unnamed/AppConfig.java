/*
 * Holds the program's static settings (screen and menu sizes, record-store names and keys, server
 * URLs), all set once in the static initializer, and builds a readable time string from the
 * current calendar. The server host is read from the karaoke.server system property when it is
 * set, and both URLs are built from it.
 */
package unnamed;

import java.util.Calendar;

public final class AppConfig {
    public static String demoFileName;
    public static String demoCodeName;
    public static String filePrefix;
    public static int screenWidth;
    public static int screenHeight;
    public static int itemHeight;
    public static int menuTopY;
    public static String recordStoreName;
    public static String volumeKey;
    public static String songUrlKey;
    public static String sentItemKey;
    public static String pushUrl;
    public static String songListUrl;

    static {
        demoFileName = "File-demo";
        demoCodeName = "Code-demo";
        filePrefix = "VASC_";
        screenWidth = 176;
        screenHeight = 208; //176x208
        itemHeight = 34;
        menuTopY = 25;
        recordStoreName = "MyList";
        volumeKey = "Volume";
        songUrlKey = "SongUrl";
        sentItemKey = "SentItem";
        // host[:port] of the karaoke server; the system property karaoke.server sets another one
        String server = System.getProperty("karaoke.server");
        if (server == null) {
            server = "203.0.113.10";
        }
        // The URL ends in "auth=", so the caller appends the song name directly to form the
        // download request.
        pushUrl = "http://" + server + "/karaoke/pushkaraoke?auth=";
        songListUrl = "http://" + server + "/karaoke/songlist.txt";
    }

    /**
     * Calendar.MONTH is zero-based, so the third month (2) prints as 3. No field is zero-padded,
     * so 9:07:03 prints as "9:7:3".
     */
    public static String currentTimestamp() {
        Calendar calendar = Calendar.getInstance();
        String day = Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));

        String month = "" + (calendar.get(Calendar.MONTH) + 1);
        String year = "" + calendar.get(Calendar.YEAR);
        String timestamp = day + "/" + month + "/" + year;
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        timestamp += " " + hour + ":" + minute + ":" + second;
        return timestamp;
    }

}
