/*
 * Launches the MIDlet on prepared record stores and checks its start state: the song array, the
 * selection restored from MyList and the volume restored from Volume, plus the defaults when those
 * stores are absent.
 */
package com.veldetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void buildsTheSongListAndRestoresTheSelection() throws Exception {
        Phone.setUp();
        // The name and code come from the store name, VASC_ then name, '#' and code.
        Phone.store("VASC_Mua xuan ve#1001", "MThd");
        // MyList holds array indexes, so "1" selects the stored song instead of the demo.
        Phone.store("MyList", "1");
        Phone.store("Volume", "40");
        final KaraokeMain main = Phone.launch();

        SongItem[] songs = main.ListSongName;
        assertEquals(2, songs.length);
        assertEquals("Demo.mid", songs[0].name);
        assertEquals("1000", songs[0].path);
        assertFalse(songs[0].selected);
        assertEquals("Mua xuan ve", songs[1].name);
        assertEquals("1001", songs[1].path);
        assertTrue(songs[1].selected);
        assertEquals(40, main.karaokeCanvas.volume);
        assertNotNull(main.messageConnection);
        Phone.await("the main menu", () -> main.display.getCurrent() == main.menuCanvas);
    }

    @Test
    public void selectsTheDemoWhenNoSelectionIsStored() throws Exception {
        // Without MyList the demo is selected, and without Volume the volume is 100.
        KaraokeMain main = Phone.start();
        assertEquals(1, main.ListSongName.length);
        assertTrue(main.ListSongName[0].selected);
        assertEquals(100, main.karaokeCanvas.volume);
    }
}
