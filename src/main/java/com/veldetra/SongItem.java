/*
 * Holds a song name and an optional path, parsed from text of the form name#path.
 */
package com.veldetra;

public class SongItem {
    public String name = "";
    public String path = "";
    public boolean selected = false;
    /**
     * Splits at the first '#': "song#dir" gives name "song" and path "dir", while "song" leaves
     * path empty.
     */
    public SongItem (String s) {
        int pos;
        pos = s.indexOf ("#");
        if (pos == -1) {
            name = s;
        } else {
            name = s.substring (0, pos);
            path = s.substring (pos+1);
        }
    }
    public SongItem (String name, String path) {
        this.name = name;
        this.path = path;
    }
}
