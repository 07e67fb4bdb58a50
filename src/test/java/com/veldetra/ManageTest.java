/*
 * Drives the song list of the manage screen on the emulated phone from Phone. Songs are put into
 * record stores before launch, the list is opened from the manage menu, and commands are pressed
 * by their labels. Each test then checks the row flags, the MyList store, the VASC_ stores that
 * remain and the ListSongName array, so every row must stay aligned with the song it shows.
 */
package com.veldetra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ManageTest {

    private KaraokeMain main;

    /**
     * Selection flags of the song list, one per row, with row 0 being the demo.
     */
    private boolean[] flags() {
        return main.getSelectArray();
    }

    /**
     * choose casts whatever screen is current to a List, so the manage list is awaited before it;
     * row 0 of that list opens the song list form.
     */
    private void openSongList() throws Exception {
        main.setActiveManage();
        Phone.await("the manage list", () -> Phone.screen() == main.manageList);
        Phone.choose(0);
        Phone.await("the song list", () -> Phone.screen() == main.manageForm);
    }

    @Test
    public void selectsSavesDeletesAndPlaysTheList() throws Exception {
        Phone.setUp();
        Phone.store("VASC_Mua xuan ve#1001", "song");
        Phone.store("VASC_Bien xanh#1002", "song");
        main = Phone.launch();
        Phone.await("the main menu", () -> Phone.screen() == main.menuCanvas);
        openSongList();
        // The demo plus the two stored songs; with no MyList record, only the demo starts
        // selected.
        assertEquals(3, main.songChoice.size());
        assertArrayEquals(new boolean[] {true, false, false}, flags());

        // the record stores come in no set order: mua is where "Mua xuan ve" stands
        int mua = main.ListSongName[1].name.equals("Mua xuan ve") ? 1 : 2;
        Phone.press("Chon toan bo");
        assertArrayEquals(new boolean[] {true, true, true}, flags());
        Phone.press("Bo chon toan bo");
        assertArrayEquals(new boolean[] {false, false, false}, flags());
        // Once everything is deselected, the deselect command is no longer offered on the screen.
        assertEquals(null, Phone.command("Bo chon toan bo"));
        main.songChoice.setSelectedIndex(3 - mua, true);
        Phone.press("Dao nguoc chon");
        // Inverting from a state where only the other song is selected: with mua = 1, row 2 was
        // set, so rows 0 and 1 end selected and row 2 cleared.
        assertTrue(flags()[0] && flags()[mua] && !flags()[3 - mua]);

        Phone.press("Luu ds chon");
        // MyList gets one record per selected song, the stored song's index first and the demo's 0
        // after it, so "1" then "0" when mua is 1.
        assertEquals(Arrays.asList(String.valueOf(mua), "0"), Phone.records("MyList"));

        // The demo stays even though it is selected; only the stored song goes, together with its
        // VASC_ record store.
        Phone.press("Xoa bai da chon");
        assertEquals(2, main.ListSongName.length);
        assertEquals("Demo.mid", main.ListSongName[0].name);
        assertEquals("Bien xanh", main.ListSongName[1].name);
        assertEquals(Arrays.asList("VASC_Bien xanh#1002"), Arrays.asList(listSongStores()));

        main.songChoice.setSelectedIndex(0, false);
        main.songChoice.setSelectedIndex(1, true);
        // Starting to sing copies the row selection into the selected flags of ListSongName.
        Phone.press("Hat");
        Phone.await("the singing screen", () -> Phone.screen() == main.karaokeCanvas);
        assertTrue(main.ListSongName[1].selected);
        assertFalse(main.ListSongName[0].selected);
    }

    @Test
    public void keepsRowsAndSongsInStepPastASongWithNoName() throws Exception {
        Phone.setUp();
        // A store with nothing between the prefix and '#'.
        Phone.store("VASC_#2000", "song");
        Phone.store("VASC_Mua xuan ve#1001", "song");
        main = Phone.launch();
        Phone.await("the main menu", () -> Phone.screen() == main.menuCanvas);
        // the in-memory stores list the one with no name first
        assertEquals("", main.ListSongName[1].name);
        main.ListSongName[0].selected = false;
        main.ListSongName[2].selected = true;
        openSongList();
        // the song with no name has no row
        assertEquals(2, main.songChoice.size());
        // Row 1 shows ListSongName[2], so the flags set on the array before opening reach the
        // matching row.
        assertTrue(main.songChoice.isSelected(1) && !main.songChoice.isSelected(0));

        Phone.press("Luu ds chon");
        // The saved value is the array index 2, not the row index 1.
        assertEquals(Arrays.asList("2"), Phone.records("MyList"));
        Phone.press("Xoa bai da chon");
        // Only the selected named song is deleted, and the nameless store is left.
        assertEquals(Arrays.asList("VASC_#2000"), Arrays.asList(listSongStores()));
    }

    /**
     * Record store names that start with VASC_, in the order listRecordStores gives; MyList and
     * the other stores are left out.
     */
    private static String[] listSongStores() {
        String[] all = RecordStore.listRecordStores();
        java.util.List songs = new java.util.ArrayList();
        for (int i = 0; i < all.length; i++) {
            if (all[i].startsWith("VASC_")) {
                songs.add(all[i]);
            }
        }
        return (String[]) songs.toArray(new String[0]);
    }
}
