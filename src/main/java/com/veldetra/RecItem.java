/*
 * Holds one record's text split at '#' into name, url, extra and data, plus the RMS record ID set
 * by the reading code in KaraokeRecord.
 */
package com.veldetra;

public class RecItem {
    public String name = "";
    public String url = "";
    public String extra = "";
    public String data = "";
    public int id = 0;
    public RecItem () {
    }
    /**
     * Fills fields in order and stops at the first missing '#', leaving later fields unchanged.
     * "a#b#c#d#e" gives name "a", url "b", extra "c" and data "d#e". "a#b#c" gives extra "c".
     * "a#b" sets only name "a", and text with no '#' changes nothing.
     */
    public final void parseFields (String newdata) {
        int pos;
        pos = newdata.indexOf ("#");
        if (pos != -1) {
            name = newdata.substring (0, pos);
            newdata = newdata.substring (pos + 1);
        } else {
            return;
        }
        pos = newdata.indexOf ("#");
        if (pos != -1) {
            url = newdata.substring (0, pos);
            newdata = newdata.substring (pos + 1);
        } else {
            return;
        }
        pos = newdata.indexOf ("#");
        if (pos != -1) {
            extra = newdata.substring (0, pos);
            newdata = newdata.substring (pos + 1);
            data = newdata;
        } else {
            extra = newdata;
            return;
        }
    }
}
