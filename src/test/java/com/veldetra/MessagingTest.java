/*
 * Exercises ordering, gifting and downloading songs, plus the sent and received message lists, all
 * through the manage menu, with the emulated phone talking to the local karaoke server that Phone
 * starts. Each test begins on a fresh phone. Helpers open manage rows by index and send a code,
 * and the results are read from the screens, the SongUrl and SentItem record stores and the song
 * store names. One test stops the shared server and another points AppConfig.pushUrl at a one-shot
 * server; both restore them in finally blocks so later tests see the normal setup.
 */
package com.veldetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import unnamed.AppConfig;

public class MessagingTest {

    private KaraokeMain main;

    @Before
    public void start() throws Exception {
        main = Phone.start();
        Phone.await("the main menu", () -> Phone.screen() == main.menuCanvas);
    }

    /**
     * The manage rows used here are 1 to order a song, 2 to gift one, 3 for sent messages and 4
     * for received ones.
     */
    private void openManage(int row) throws Exception {
        main.setActiveManage();
        Phone.await("the manage list", () -> Phone.screen() == main.manageList);
        Phone.choose(row);
    }

    /**
     * Sends an order for a song code from the "Them bai hat" form; the caller waits for whatever
     * screen the reply brings.
     */
    private void order(String code) throws Exception {
        openManage(1);
        Phone.awaitScreen("Them bai hat");
        main.songCodeField.setString(code);
        Phone.press("Gui tin");
    }

    /**
     * Orders, then answers "De sau", which keeps the reply as a received message instead of
     * downloading it, and returns to the manage list.
     */
    private void keepForLater(String code) throws Exception {
        order(code);
        Phone.awaitScreen("Tai bai hat");
        Phone.press("De sau");
        Phone.await("the manage list", () -> Phone.screen() == main.manageList);
    }

    private List openReceived() throws Exception {
        openManage(4);
        Phone.awaitScreen("Tin da nhan");
        return (List) Phone.screen();
    }

    /**
     * All record store names, song stores and others alike.
     */
    private static java.util.List songStores() {
        return Arrays.asList(RecordStore.listRecordStores());
    }

    @Test
    public void ordersASongAndDownloadsItFromTheReply() throws Exception {
        order("1001");
        Phone.awaitScreen("Tai bai hat");
        // The confirm screen names the song and its code, taken from the server's reply.
        assertEquals("Tai bai hat \"Mua xuan ve\" (ma so 1001)?", Phone.text());
        // The reply waits in SongUrl until the download is done, and the order is logged in
        // SentItem as code, then text, then more '#'-separated fields.
        assertEquals(1, Phone.records("SongUrl").size());
        String sent = (String) Phone.records("SentItem").get(0);
        assertTrue(sent, sent.startsWith("1001#Tai bai hat ma so: 1001#"));
        Phone.press("Tai");
        Phone.awaitScreen("Tai bai hat");
        Phone.await("the download", () -> Phone.text().contains("thanh cong"));
        // The downloaded song comes first in ListSongName, with its code as the path and a store
        // named VASC_name#code; its SongUrl record is gone once the download finishes.
        assertEquals("Mua xuan ve", main.ListSongName[0].name);
        assertEquals("1001", main.ListSongName[0].path);
        assertTrue(songStores().contains("VASC_Mua xuan ve#1001"));
        assertEquals(0, Phone.records("SongUrl").size());
    }

    @Test
    public void giftsAPickedSongOrATypedCodeAndNeedsANumber() throws Exception {
        // Row 0 of the picker is the demo, whose code is 1000.
        openManage(2);
        Phone.awaitScreen("Chon bai gui tang");
        Phone.choose(0);
        Phone.awaitScreen("So DT gui tang");
        // An empty number is refused with an alert, and OK returns to the picker rather than to
        // the number form.
        Phone.press("Gui");
        Phone.awaitScreen("Thong bao");
        assertEquals("Ban phai nhap so dien thoai!", Phone.text());
        Phone.press("OK");
        Phone.awaitScreen("Chon bai gui tang");
        Phone.choose(0);
        Phone.awaitScreen("So DT gui tang");
        main.phoneField.setString("0912345678");
        Phone.press("Gui");
        Phone.awaitScreen("Receive SMS");
        Phone.await("the gateway's answer", () -> Phone.text().startsWith("Ban da gui tang bai hat Hat cung nhau"));
        Phone.press("OK");
        // The gift is logged with a "Gui tang" code prefix, the text and the number.
        assertTrue(((String) Phone.records("SentItem").get(0)).startsWith(
                "Gui tang 1000#Gui tang bai hat ma so: 1000 den so may: 0912345678#"));

        openManage(2);
        Phone.awaitScreen("Chon bai gui tang");
        // A typed code reuses the order form, whose "Gui tin" here leads to the number form
        // instead of sending an order.
        Phone.press("Nhap ma so");
        Phone.awaitScreen("Them bai hat");
        main.songCodeField.setString("1002");
        Phone.press("Gui tin");
        Phone.awaitScreen("So DT gui tang");
        main.phoneField.setString("0987654321");
        Phone.press("Gui");
        Phone.await("the gateway's answer", () -> Phone.text().startsWith("Ban da gui tang bai hat Bien xanh"));
    }

    @Test
    public void offersToSendAgainAndShowsErrorsWhenTheServerIsDown() throws Exception {
        // Leaves one received message and one sent record behind before the server goes down.
        keepForLater("1002");
        Phone.SERVER.stop();
        try {
            order("1001");
            Phone.awaitScreen("Thong bao");
            assertTrue(Phone.text().startsWith("Tin nhan gui di khong thanh cong"));
            // The failed order adds nothing to SentItem; its one record comes from the earlier
            // order.
            assertEquals(1, Phone.records("SentItem").size());
            Phone.press("Khong");
            Phone.await("the manage list", () -> Phone.screen() == main.manageList);

            // While the server is down, fetching the new song list and downloading a received song
            // both end on a "Loi ket noi" alert.
            main.downloadListSong();
            Phone.awaitScreen("Loi ket noi");
            Phone.press("OK");
            openReceived().setSelectedIndex(0, true);
            Phone.press("Tai bai hat");
            Phone.awaitScreen("Loi ket noi");
            Phone.press("OK");

            order("1001");
            Phone.awaitScreen("Thong bao");
        } finally {
            // SERVER is shared by every test in the JVM, so it is restarted on the same port, the
            // one the karaoke.server property names, even when an assertion above fails.
            Phone.SERVER.start(Phone.PORT);
        }
        // With the server back, "Co" sends the order again, and this send is logged as a second
        // record.
        Phone.press("Co");
        Phone.awaitScreen("Tai bai hat");
        assertEquals(2, Phone.records("SentItem").size());
    }

    private void assertRowsMatchMessages(List received) {
        // Row i of the list shows receivedItems[i].name, so the array and the list must grow and
        // shrink together.
        assertEquals(main.receivedItems.length, received.size());
        for (int i = 0; i < received.size(); i++) {
            assertEquals(main.receivedItems[i].name, received.getString(i));
        }
    }

    @Test
    public void showsAndStoresAPlainReplyAndKeepsSongsForLater() throws Exception {
        keepForLater("1002");
        keepForLater("1001");
        assertEquals(2, openReceived().size());
        Phone.press("Quay lai");
        order("9999");
        Phone.awaitScreen("Receive SMS");
        // An unknown code brings a plain reply, which is shown as it is and also stored as a
        // received message, making three rows.
        Phone.await("the gateway's answer", () -> "Khong co bai hat ma so 9999".equals(Phone.text()));
        Phone.press("OK");

        List received = openReceived();
        assertEquals(3, received.size());
        assertRowsMatchMessages(received);
        // Rows are looked up by name because the test does not rely on their order.
        received.setSelectedIndex(row("Bien xanh"), true);
        Phone.press("Tai bai hat");
        Phone.await("the download", () -> Phone.text().contains("\"Bien xanh\" thanh cong"));
        Phone.press("OK");
        // A finished download removes its message, and the list is rebuilt with the two that
        // remain.
        Phone.awaitScreen("Tin da nhan");
        received = (List) Phone.screen();
        assertEquals(2, received.size());
        assertRowsMatchMessages(received);

        received.setSelectedIndex(row("Mua xuan ve"), true);
        // Details show the name, the code and the receive time, and offer the same download.
        Phone.press("Chi tiet");
        Phone.awaitScreen("Tin nhan ve");
        assertTrue(Phone.text(), Phone.text().startsWith("Mua xuan ve - ma so 1001 (thoi gian nhan "));
        Phone.press("Tai bai hat");
        Phone.await("the download", () -> Phone.text().contains("\"Mua xuan ve\" thanh cong"));
        assertTrue(songStores().contains("VASC_Bien xanh#1002"));
        assertTrue(songStores().contains("VASC_Mua xuan ve#1001"));
        Phone.press("OK");
        Phone.awaitScreen("Tin da nhan");
        received = (List) Phone.screen();
        // Only the plain reply is left, listed under the name "Karaoke".
        assertEquals("Karaoke", received.getString(0));
        assertRowsMatchMessages(received);
        received.setSelectedIndex(0, true);
        Phone.press("Xoa");
        // Deleting the last message leaves the placeholder row "Khong co tin luu" and an empty
        // SongUrl store.
        Phone.await("an empty list", () -> "Khong co tin luu".equals(((List) Phone.screen()).getString(0)));
        assertEquals(0, Phone.records("SongUrl").size());
    }

    @Test
    public void reportsADownloadCutShortAndKeepsTheMessage() throws Exception {
        // A received message written by hand in the '#'-separated form, so the list has exactly
        // one row to download.
        Phone.store("SongUrl", "abc#abc - ma so 9#1/1/2026 0:0:0#9#token");
        String pushUrl = AppConfig.pushUrl;
        try {
            // 10 of 100 bytes, then the server closes the connection, or resets it
            for (boolean reset : new boolean[] {false, true}) {
                // Each pass starts a new one-shot server, since cutServer answers a single
                // request.
                AppConfig.pushUrl = "http://127.0.0.1:" + Phone.cutServer(100, "0123456789", reset) + "/?auth=";
                openReceived().setSelectedIndex(0, true);
                Phone.press("Tai bai hat");
                Phone.awaitScreen("Loi ket noi");
                Phone.press("OK");
                // Gives any late work from the failed download time to change the screen; the
                // received list must still be showing after it.
                Thread.sleep(500);
                assertEquals("Tin da nhan", Phone.screen().getTitle());
                Phone.press("Quay lai");
            }
        } finally {
            // AppConfig.pushUrl is static, so it is restored for later tests even on failure.
            AppConfig.pushUrl = pushUrl;
        }
        // Neither cut download removes the message or leaves the store VASC_Abc#9 behind.
        assertEquals(1, Phone.records("SongUrl").size());
        assertFalse(songStores().contains("VASC_Abc#9"));
    }

    /**
     * Index of the first received message with this name; fails the test when none matches.
     */
    private int row(String name) {
        for (int i = 0; i < main.receivedItems.length; i++) {
            if (main.receivedItems[i].name.equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    @Test
    public void asksForAnotherNameForASongAlreadyInTheList() throws Exception {
        order("1001");
        Phone.awaitScreen("Tai bai hat");
        Phone.press("Tai");
        Phone.await("the download", () -> Phone.text().contains("thanh cong"));
        Phone.press("OK");
        order("1001");
        Phone.awaitScreen("Tai bai hat");
        Phone.press("Tai");
        // Ordering a code that is already in the list asks for another name.
        Phone.awaitScreen("Ten bai hat");
        Phone.press("Khong tai");
        Thread.sleep(300);
        // "Khong tai" drops the download, so the list keeps only the demo and the one song.
        assertEquals(2, main.ListSongName.length);

        order("1001");
        Phone.awaitScreen("Tai bai hat");
        Phone.press("Tai");
        Phone.awaitScreen("Ten bai hat");
        main.newNameField.setString("Mua xuan hai");
        Phone.press("Doi ten");
        Phone.await("the download", () -> Phone.text().contains("thanh cong"));
        // The renamed download is listed first and stored under the new name with the same code.
        assertEquals("Mua xuan hai", main.ListSongName[0].name);
        assertTrue(songStores().contains("VASC_Mua xuan hai#1001"));
    }

    @Test
    public void listsShowsAndDeletesSentMessages() throws Exception {
        openManage(3);
        Phone.awaitScreen("Tin gui di");
        // With no sent messages, the list shows a single placeholder row.
        assertEquals("Khong co tin luu", ((List) Phone.screen()).getString(0));
        Phone.press("Quay lai");
        keepForLater("1001");

        openManage(3);
        Phone.awaitScreen("Tin gui di");
        // A sent order is listed by its code.
        assertEquals("1001", ((List) Phone.screen()).getString(0));
        ((List) Phone.screen()).setSelectedIndex(0, true);
        Phone.press("Chi tiet");
        Phone.awaitScreen("Tin da gui");
        assertTrue(Phone.text().startsWith("Tai bai hat ma so: 1001 (thoi gian gui "));
        Phone.press("Xoa");
        Phone.awaitScreen("Tin gui di");
        assertEquals("Khong co tin luu", ((List) Phone.screen()).getString(0));
        // Deleting from the detail screen returns to the list and removes the record from
        // SentItem.
        assertEquals(0, Phone.records("SentItem").size());
    }

    @Test
    public void showsTheNewSongListToOrderAndGiftFrom() throws Exception {
        // Key 3 on the main menu opens the new song list of three rows, each one "name - code".
        Phone.key(javax.microedition.lcdui.Canvas.KEY_NUM3);
        Phone.awaitScreen("DS bai hat moi");
        List songs = (List) Phone.screen();
        assertEquals(3, songs.size());
        assertEquals("Mua xuan ve - 1001", songs.getString(1));
        songs.setSelectedIndex(2, true);
        Phone.press("Gui tang");
        Phone.awaitScreen("So DT gui tang");
        // Quay lai from the number form returns to the new song list, not to the menu.
        Phone.press("Quay lai");
        Phone.awaitScreen("DS bai hat moi");
        Phone.press("Tai ve");
        Phone.awaitScreen("Tai bai hat");
        // "Tai ve" asks to confirm an order for the selected row's song, here Bien xanh 1002.
        assertEquals("Ban co muon tai them bai hat \"Bien xanh\" ma so 1002?", Phone.text());
        Phone.press("Co");
        Phone.await("the gateway's answer", () -> Phone.text().startsWith("Tai bai hat \"Bien xanh\""));
    }
}
