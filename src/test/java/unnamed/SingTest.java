/*
 * Plays songs on the karaoke canvas and checks the lyric timing, the drawn title, the control bar,
 * the failure alerts and the recovery after a pause. Songs come from MIDI files under stubs/songs,
 * stored as VASC_ record stores. The canvas's private state (selected control, current line,
 * loaded song) is read by reflection, so renaming one of those fields makes these tests fail at
 * run time. Most steps send a key and then poll, because the canvas reacts on its own thread.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import com.veldetra.KaraokeMain;
import com.veldetra.Phone;

public class SingTest {

    private KaraokeMain main;

    private KaraokeCanvas canvas;

    /** Starts with the demo and two stored songs; the demo alone is selected. */
    private void start() throws Exception {
        Phone.setUp();
        for (String code : new String[] {"1001", "1002"}) {
            // Store names follow VASC_name#code, and the bytes are the MIDI file with the same
            // code.
            Phone.store("VASC_" + (code.equals("1001") ? "Mua xuan ve" : "Bien xanh") + "#" + code,
                    Files.readAllBytes(Paths.get("stubs/songs/" + code + ".mid")));
        }
        main = Phone.launch();
        canvas = main.karaokeCanvas;
        Phone.await("the main menu", () -> Phone.screen() == main.menuCanvas);
    }

    private void control(int gameAction) throws Exception {
        Phone.key(canvas.getKeyCode(gameAction));
        // Gives the canvas thread time to handle the key before the next one is sent.
        Thread.sleep(250);
    }

    /** Moves the control bar's selection one step at a time, LEFT or RIGHT. */
    private void select(int gameAction, final int control) throws Exception {
        Phone.key(canvas.getKeyCode(gameAction));
        // A reflection error counts as "not yet", so a failure here shows up only as a timeout.
        Phone.await("control " + control, () -> {
            try {
                return ((Integer) Phone.field(canvas, "selectedControl")).intValue() == control;
            } catch (Exception e) {
                return false;
            }
        });
    }

    private String title() throws Exception {
        return ((Lyrics) Phone.field(canvas, "song")).title;
    }

    private void awaitPlaying(final String title) throws Exception {
        Phone.await("playing " + title, () -> {
            try {
                // All three must hold: the canvas flag, the player state and the loaded song's
                // title.
                return canvas.playing && canvas.p.getState() == Player.STARTED && title().equals(title);
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void singsTheDemoWithItsLyricsInTime() throws Exception {
        start();
        // FIRE on the first menu item starts the demo.
        Phone.key(main.menuCanvas.getKeyCode(Canvas.FIRE));
        awaitPlaying("Hat cung nhau");
        Lyrics song = (Lyrics) Phone.field(canvas, "song");
        assertEquals(17, song.lyricCount);
        assertEquals("La ", song.lyricTexts[0]);
        Phone.await("the second lyric", () -> {
            try {
                return ((Integer) Phone.field(canvas, "currentLineIndex")).intValue() >= 1;
            } catch (Exception e) {
                return false;
            }
        });
        // Read again after the wait, since the line may have moved on.
        int index = ((Integer) Phone.field(canvas, "currentLineIndex")).intValue();
        long time = canvas.p.getMediaTime();
        assertTrue(song.lyricTimes[index] <= time);
        // The media time must be past the current line's start and under the next line's start
        // plus 300000 us, which allows for polling delay.
        assertTrue(song.lyricTimes[index + 1] + 300000 > time);

        // the title is drawn in yellow on the singing screen, and paint shows it
        Image shot = Image.createImage(AppConfig.screenWidth, AppConfig.screenHeight);
        canvas.paint(shot.getGraphics());
        // Twenty rows from y = 25 are checked for pure yellow, with alpha masked off.
        int[] row = new int[AppConfig.screenWidth * 20];
        shot.getRGB(row, 0, AppConfig.screenWidth, 0, 25, AppConfig.screenWidth, 20);
        boolean yellow = false;
        for (int i = 0; i < row.length; i++) {
            yellow |= (row[i] & 0xffffff) == 0xffff00;
        }
        assertTrue(yellow);
    }

    @Test
    public void controlsPauseSkipVolumeAndExit() throws Exception {
        start();
        // the demo and the last song are selected, the one between them is not
        main.ListSongName[2].selected = true;
        String last = main.ListSongName[2].name;
        // Playback begins at the first selected song, the demo.
        main.setActiveCanvas();
        awaitPlaying("Hat cung nhau");

        // On control 0, FIRE toggles between pause and play.
        control(Canvas.FIRE);
        Phone.await("pause", () -> canvas.p.getState() != Player.STARTED && !canvas.playing);
        control(Canvas.FIRE);
        awaitPlaying("Hat cung nhau");

        control(Canvas.DOWN);
        Phone.await("volume 95", () -> canvas.volume == 95);
        // Volume moves in steps of 5 and stops at 100, so two UPs from 95 give 100, not 105.
        control(Canvas.UP);
        control(Canvas.UP);
        Phone.await("volume 100", () -> canvas.volume == 100);

        select(Canvas.RIGHT, 1);
        select(Canvas.RIGHT, 2);
        // On control 2, FIRE skips the unselected middle song to reach the last one, then wraps
        // back to the demo.
        control(Canvas.FIRE);
        awaitPlaying(last);
        control(Canvas.FIRE);
        awaitPlaying("Hat cung nhau");
        select(Canvas.RIGHT, 3);
        // From the demo, control 3 also reaches the last song.
        control(Canvas.FIRE);
        awaitPlaying(last);

        select(Canvas.LEFT, 2);
        select(Canvas.LEFT, 1);
        select(Canvas.LEFT, 0);
        // LEFT from control 0 wraps to control 5, the exit.
        select(Canvas.LEFT, 5);
        // a held key: the menu, which acts on release, must not take it as its own
        int fire = canvas.getKeyCode(Canvas.FIRE);
        // Kept before exiting, so its end can still be awaited afterwards.
        final Thread loop = canvas.playThread;
        Phone.display().keyPressed(fire);
        Thread.sleep(300);
        Phone.display().keyReleased(fire);
        Phone.await("the main menu", () -> Phone.screen() == main.menuCanvas);
        // A release that the menu handled late would change the screen within this pause.
        Thread.sleep(300);
        assertEquals(main.menuCanvas, Phone.screen());
        Phone.await("the singing loop to end", () -> !loop.isAlive());
        assertFalse(canvas.playing);
        assertFalse(canvas.running);
    }

    @Test
    public void warnsWhenNothingIsSelectedAndWhenASongFailsToLoad() throws Exception {
        Phone.setUp();
        // Bytes that are not MIDI here, and an empty store next, give two different ways for a
        // load to fail.
        Phone.store("VASC_Hong#2000", "not a song");
        RecordStore.openRecordStore("VASC_Rong#3000", true).closeRecordStore();
        // Selects index 1, the song with the bad bytes.
        Phone.store("MyList", "1");
        main = Phone.launch();
        canvas = main.karaokeCanvas;
        Phone.await("the main menu", () -> Phone.screen() == main.menuCanvas);
        main.ListSongName[1].selected = false;
        main.setActiveCanvas();
        Phone.awaitScreen("DS bai hat");
        // With nothing selected, an alert titled "DS bai hat" asks for a song, and nothing plays.
        assertEquals("Xin chon bai hat truoc khi play", Phone.text());
        Thread.sleep(500);
        assertFalse(canvas.playing);
        Phone.press("OK");
        // main.alert is the screen being shown, and OK must replace it.
        Phone.await("the alert to close", () -> Phone.screen() != main.alert);

        main.ListSongName[1].selected = true;
        main.setActiveCanvas();
        Phone.awaitScreen("Thong bao");
        // A song whose bytes fail to load brings this alert, which offers a way back to the main
        // menu.
        assertTrue(Phone.text().startsWith("May ban ko ho tro viec play nhac"));
        Phone.press("Man hinh chinh");
        Phone.await("the main menu", () -> Phone.screen() == main.menuCanvas);

        // a store with no record leaves no player, and a touch on play/pause does nothing
        main.ListSongName[1].selected = false;
        main.ListSongName[2].selected = true;
        main.setActiveCanvas();
        Phone.await("the status form", () -> Phone.text().contains("Co the da bi hong"));
        canvas.pointerPressed(1, AppConfig.screenHeight - 1);
    }

    @Test
    public void spacesTheLinesOfAWrappedTitleEvenly() throws Exception {
        start();
        ((Lyrics) Phone.field(canvas, "song")).title = "MOT HAI BA BON NAM SAU BAY TAM CHIN MUOI MUOI MOT MUOI HAI";
        Image shot = Image.createImage(AppConfig.screenWidth, AppConfig.screenHeight);
        // drawLyrics is private, so it is called by reflection on a fresh image, with the long
        // title set just before.
        Method drawLyrics = KaraokeCanvas.class.getDeclaredMethod("drawLyrics", Graphics.class, int.class);
        drawLyrics.setAccessible(true);
        drawLyrics.invoke(canvas, shot.getGraphics(), 25);
        // the first row of each line of yellow text
        java.util.List tops = new java.util.ArrayList();
        int[] row = new int[AppConfig.screenWidth];
        boolean above = false;
        // A row counts as yellow if any pixel in it is pure yellow; a yellow row after a
        // non-yellow one marks the top of a text line.
        for (int y = 0; y < AppConfig.screenHeight; y++) {
            shot.getRGB(row, 0, AppConfig.screenWidth, 0, y, AppConfig.screenWidth, 1);
            boolean yellow = false;
            for (int i = 0; i < row.length; i++) {
                yellow |= (row[i] & 0xffffff) == 0xffff00;
            }
            if (yellow && !above) {
                tops.add(Integer.valueOf(y));
            }
            above = yellow;
        }
        assertTrue(tops.toString(), tops.size() >= 3);
        // With at least three lines, every gap between line tops must equal the first gap.
        for (int i = 2; i < tops.size(); i++) {
            assertEquals(tops.toString(), (Integer) tops.get(1) - (Integer) tops.get(0),
                    (Integer) tops.get(i) - (Integer) tops.get(i - 1));
        }
    }

    @Test
    public void resumesTheSongAfterAPauseAndKeepsAChangedVolume() throws Exception {
        start();
        main.setActiveCanvas();
        awaitPlaying("Hat cung nhau");
        MIDletAccess access = MIDletBridge.getMIDletAccess(main);
        // Pausing and restarting the MIDlet while another screen shows must bring the singing
        // canvas back.
        access.pauseApp();
        main.display.setCurrent(main.notifyForm);
        access.startApp();
        Phone.await("the singing screen", () -> Phone.screen() == canvas);

        control(Canvas.DOWN);
        Phone.await("volume 95", () -> canvas.volume == 95);
        // Control 5 exits.
        select(Canvas.LEFT, 5);
        control(Canvas.FIRE);
        Phone.await("the main menu", () -> Phone.screen() == main.menuCanvas);
        // After KEY_NUM5 on the menu, the Volume store must hold the single record "95".
        Phone.key(Canvas.KEY_NUM5);
        Phone.await("the volume stored", () -> {
            try {
                return Phone.records("Volume").equals(java.util.Arrays.asList("95"));
            } catch (Exception e) {
                return false;
            }
        });
        // A second launch without setUp keeps the record stores and reads the saved volume.
        assertEquals(95, Phone.launch().karaokeCanvas.volume);
    }
}
