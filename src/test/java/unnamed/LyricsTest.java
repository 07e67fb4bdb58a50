/*
 * Builds small two-track MIDI files byte by byte, stores them as songs and checks what Lyrics.open
 * reads from them: the title, the lyric texts and each lyric's time in microseconds. The times are
 * tested across a tempo change, running status and a note-off written as a note-on with velocity
 * 0. open returns 0 for a readable song and 2 for a store that has no record.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.veldetra.Phone;

public class LyricsTest {

    /**
     * Writes the low byte of each int.
     */
    private static void add(ByteArrayOutputStream out, int... bytes) {
        for (int b : bytes) {
            out.write(b);
        }
    }

    /**
     * A lyric meta event FF 05 with a one-byte length, so the text must be short ASCII for the
     * char count and the byte count to agree.
     */
    private static void add(ByteArrayOutputStream out, String text) {
        add(out, 0xFF, 0x05, text.length());
        out.write(text.getBytes(), 0, text.length());
    }

    private static void track(ByteArrayOutputStream song, ByteArrayOutputStream track) {
        byte[] bytes = track.toByteArray();
        song.write("MTrk".getBytes(), 0, 4);
        // A four-byte big-endian length whose top two bytes are written as zero, so a track must
        // stay under 65536 bytes.
        add(song, 0, 0, bytes.length >> 8, bytes.length & 0xFF);
        song.write(bytes, 0, bytes.length);
    }

    /** The header of a song of two tracks, 480 ticks a quarter note. */
    private static ByteArrayOutputStream header() {
        ByteArrayOutputStream song = new ByteArrayOutputStream();
        song.write("MThd".getBytes(), 0, 4);
        // Length 6, format 1, two tracks, division 0x01E0 = 480.
        add(song, 0, 0, 0, 6, 0, 1, 0, 2, 0x01, 0xE0);
        return song;
    }

    @Test
    public void timesTheLyricsOverATempoChangeRunningStatusAndNoteOffs() throws Exception {
        ByteArrayOutputStream song = header();
        ByteArrayOutputStream first = new ByteArrayOutputStream();
        add(first, 0, 0xFF, 0x03, 4);
        first.write("Test".getBytes(), 0, 4);
        // Tempo 0x07A120 = 500000 us per quarter note.
        add(first, 0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20);
        // The delta 0x87 0x40 is variable-length 7 * 128 + 64 = 960 ticks, where the tempo becomes
        // 0x03D090 = 250000.
        add(first, 0x87, 0x40, 0xFF, 0x51, 3, 0x03, 0xD0, 0x90);
        add(first, 0, 0xFF, 0x2F, 0);
        track(song, first);
        ByteArrayOutputStream second = new ByteArrayOutputStream();
        add(second, 0, 0xC0, 0);
        // The delta 0x83 0x60 is 3 * 128 + 96 = 480 ticks, so "La " sits at tick 480.
        add(second, 0x83, 0x60);
        add(second, "La ");
        add(second, 0, 0x90, 0x3C, 0x64);
        // A note-off 480 ticks later, at tick 960, where "la." follows.
        add(second, 0x83, 0x60, 0x80, 0x3C, 0x40);
        add(second, 0);
        add(second, "la.");
        add(second, 0, 0x90, 0x3E, 0x64);
        // After 240 ticks, "0x3E 0" reuses the 0x90 status with velocity 0, so "Hat" lands at tick
        // 1200.
        add(second, 0x81, 0x70, 0x3E, 0);
        add(second, 0);
        add(second, "Hat");
        add(second, 0, 0xFF, 0x2F, 0);
        track(song, second);

        Phone.setUp();
        Phone.store("VASC_Test#1", song.toByteArray());

        Lyrics lyrics = new Lyrics();
        assertEquals(0, lyrics.open("VASC_Test#1"));
        assertEquals("Test", lyrics.title);
        assertEquals(3, lyrics.lyricCount);
        // The times checked next use whole microseconds per tick, truncated: 500000 / 480 = 1041
        // and 250000 / 480 = 520, so "Hat" comes at 960 * 1041 + 240 * 520 = 1124160.
        assertArrayEquals(new String[] {"La ", "la.", "Hat"}, new String[] {lyrics.lyricTexts[0], lyrics.lyricTexts[1],
                lyrics.lyricTexts[2]});
        // 480 ticks at 500000 us a quarter of 480 ticks, 480 more, then 240 at 250000
        assertArrayEquals(new long[] {480 * 1041, 960 * 1041, 960 * 1041 + 240 * 520}, new long[] {
                lyrics.lyricTimes[0], lyrics.lyricTimes[1], lyrics.lyricTimes[2]});
    }

    @Test
    public void timesLyricsAtTheDefaultTempoAndRefusesAStoreWithNoSong() throws Exception {
        ByteArrayOutputStream song = header();
        ByteArrayOutputStream first = new ByteArrayOutputStream();
        add(first, 0, 0xFF, 0x2F, 0);
        track(song, first);
        ByteArrayOutputStream second = new ByteArrayOutputStream();
        add(second, 0x83, 0x60);
        add(second, "La ");
        add(second, 0, 0xFF, 0x2F, 0);
        track(song, second);

        Phone.setUp();
        Phone.store("VASC_Test#1", song.toByteArray());
        // A store created with no record in it.
        RecordStore.openRecordStore("VASC_Rong#2", true).closeRecordStore();

        Lyrics lyrics = new Lyrics();
        assertEquals(0, lyrics.open("VASC_Test#1"));
        // no tempo event: 500000 us a quarter of 480 ticks
        assertEquals(1, lyrics.lyricCount);
        // At 1041 us per tick, tick 480 gives 499680.
        assertEquals(480 * 1041, lyrics.lyricTimes[0]);
        assertEquals(2, lyrics.open("VASC_Rong#2"));
    }
}
