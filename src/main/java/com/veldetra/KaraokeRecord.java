/*
 * Keeps the karaoke app's persistent data in MIDP RMS record stores. buildSongItems turns the
 * names of record stores carrying AppConfig.filePrefix into a song list, with the demo song at
 * index 0. saveSongList and readRecordIds store and reload the positions of the selected songs as
 * decimal text. The other groups of methods do different jobs: one keeps a single integer setting,
 * two keep lists of strings that are parsed into RecItem objects, and deleteSongStore removes one
 * song's store. Nearly every method opens its store through openStore, which creates a missing
 * store, and closes it again before returning.
 */
package com.veldetra;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import unnamed.AppConfig;

public class KaraokeRecord {
    /**
     * Shared by the instance methods readRecordIds, saveSongList and saveBytes, each of which
     * reassigns it from openStore before using it, so between calls it holds whatever store was
     * opened last.
     */
    public RecordStore store = null;
    public RecordEnumeration enumeration = null;

    /**
     * The result always has the demo entry at index 0, followed by one entry per prefixed record
     * store. demoFile is cut to the text after its last '/', so "/res/demo.mid" becomes
     * "demo.mid".
     */
    public static SongItem[] buildSongItems (String demoFile, String demoCode) {
        SongItem[] songItems = null;
        if (demoFile.lastIndexOf ('/') != -1) {
            demoFile = demoFile.substring (demoFile.lastIndexOf ('/') + 1);
        }
        // Under MIDP, listRecordStores returns null when the suite owns no record stores, so the
        // result is then just the demo entry.
        String[] allStores = RecordStore.listRecordStores ();
        if (allStores == null) {
            songItems = new SongItem[1];
            songItems[0] = new SongItem (demoFile, demoCode);
            return songItems;
        }
        final String prefix = AppConfig.filePrefix;
        // count song items
        int count = 0;
        // The first pass only counts matches, so that the array can be allocated at exactly count
        // + 1 before the second pass fills it.
        for (int i = 0; i < allStores.length; i++) {
            if (allStores[i].startsWith (prefix)) {
                count++;
            }
        }
        // build song items
        songItems = new SongItem[count + 1];
        songItems[0] = new SongItem (demoFile, demoCode);
        int a = 1;
        for (int i = 0; i < allStores.length; i++) {
            if (allStores[i].startsWith (prefix)) {
                // The prefix is stripped and SongItem splits the rest at its first '#', so a store
                // named prefix + "song#dir" gives name "song" and path "dir".
                songItems[a++] = new SongItem (allStores[i].substring (prefix.length ()));
            }
        }
        return songItems;
    }

    // Reads the stored song indices; unfilled slots stay -1
    public final int [] readRecordIds() {
        int[] data = null;
        store = openStore (AppConfig.recordStoreName);
        try {
            enumeration = store.enumerateRecords (null, null, false);
            // All slots start at -1, so if a record store exception ends the loop early, the
            // caught exception leaves the unread slots at -1 in the returned array. A record that
            // is not a number throws NumberFormatException, which this method does not catch.
            data = new int[enumeration.numRecords()];
            for (int i = 0; i < data.length; i++) {
                data[i] = -1;
            }
            int idx = 0;
            while (enumeration.hasNextElement()) {
                // Each record holds the decimal text written by saveSongList, so the bytes "3"
                // give 3.
                data[idx++] = Integer.parseInt (new String(enumeration.nextRecord()));
            }
            enumeration.destroy();
            store.closeRecordStore();
        } catch (RecordStoreNotOpenException rsnoe) {
        } catch (RecordStoreException rse) {
        }
        // This also runs when an exception skipped the close in the try block, and closeStore
        // ignores any exception it meets.
        closeStore (store);
        return data;
    }

    /**
     * Opens an existing store, or creates it if it does not exist. Any other failure returns null,
     * so a caller gets either an open store or null.
     */
    public static RecordStore openStore(String storeName) {
        RecordStore store = null;
        try {
            try {
                store = RecordStore.openRecordStore(storeName, false);
            } catch (RecordStoreNotFoundException rsnfe) {
                store = RecordStore.openRecordStore(storeName, true);
            }
        } catch (Exception e) {
            return null;
        }
        return store;
    }

    /**
     * Accepts null and swallows every exception, so callers can use it on any exit path.
     */
    public static void closeStore (RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore ();
            }
        } catch (RecordStoreNotOpenException e) {
        } catch (RecordStoreException e) {
        } catch (Exception e) {
        }
    }

    /**
     * Returns the bytes of the record that the enumeration yields last. Because openStore creates
     * a missing store, a missing store arrives here empty and ends in the InvalidRecordIDException
     * below, with the store name as its message.
     */
    public static byte[] readLastRecord (String recordStoreName) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
        byte[] data = null;
        RecordStore store = openStore (recordStoreName);
        RecordEnumeration e = store.enumerateRecords (null, null, false);
        while (e.hasNextElement ()) {
            data = e.nextRecord ();
        }
        closeStore (store);
        // a store with no record holds no song
        if (data == null) {
            throw new InvalidRecordIDException (recordStoreName);
        }
        return data;
    }
    
    /**
     * Rebuilds the store name the reverse way from buildSongItems: prefix + name, plus "#" + path
     * when path is not empty. Any entry whose name contains ".mid", such as the demo entry
     * "demo.mid", is refused. The method returns true only when deleteRecordStore succeeded.
     */
    public static boolean deleteSongStore (int index, SongItem[] songstores) {
        
        // ".mid" entries are never deleted, only record stores
        if (songstores[index].name.indexOf (".mid") > -1) {
            return false;
        }

        String storename = AppConfig.filePrefix + songstores[index].name;
        if (!songstores[index].path.equals ("")) {
            storename += "#" + songstores[index].path;
        }
        try {
            RecordStore.deleteRecordStore (storename);
            return true;
        } catch (RecordStoreException e) {
            return false;
        }
    }

    /**
     * selected must be at least as long as songstores. An entry stays in the list when its
     * deletion fails. For example, with four items, selected {F,T,T,F} and a failed delete on item
     * 2, the new list is items 0, 2 and 3, and that list is then saved.
     */
    public final SongItem [] removeSelected (boolean[] selected, SongItem[] songstores) throws RecordStoreException {
        boolean[] deleted = new boolean [songstores.length];
        int numDeleted = 0;
        for (int i = 0; i < songstores.length; i++) {
            if (selected[i]) {
                if (deleteSongStore (i, songstores)) {
                    deleted[i] = true;
                    numDeleted++;
                }
            } else {
                deleted [i] = false;
            }
        }

        SongItem[] newstores = new SongItem[songstores.length - numDeleted];
        int a = 0;
        for (int i = 0; i < songstores.length; i++) {
            if (!deleted[i]) {
                newstores[a] = songstores[i];
                a++;
            }
        }

        // Save new data
        saveSongList (newstores);
        return newstores;
    }

    /**
     * Clears every record in AppConfig.recordStoreName, then adds one record per song whose
     * selected flag is set. The record holds that song's index in this array as decimal text, and
     * records are added from the last song to the first. With songs 1 and 3 selected, the records
     * are "3" and then "1", so the indices only make sense against the same list order.
     */
    public final void saveSongList (SongItem[] songs) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
        byte[] data = null;
        store = openStore (AppConfig.recordStoreName);
        enumeration = store.enumerateRecords (null, null, false);
        while (enumeration.hasNextElement()) {
            int id = enumeration.nextRecordId();
            store.deleteRecord(id);
        }
        try {
            for (int i = songs.length - 1; i >= 0; i--) {
                if (songs[i].selected) {
                    String stringData = Integer.toString (i);
                    data = stringData.getBytes ();
                    // The index is never negative, so it is plain ASCII digits and the string
                    // length equals the byte count.
                    store.addRecord (data, 0, stringData.length ());
                }
            }
        } catch (Exception ex) {
            closeStore (store);
            // A failure while adding records closes the store and is rethrown as a
            // RecordStoreException carrying the text of the original exception.
            throw new RecordStoreException (ex.toString ());
        }
        enumeration.destroy ();
        closeStore (store);
    }

    /**
     * Appends data as a new record to the named store, creating the store if needed. It returns
     * true after closing the store; an add failure closes the store and rethrows.
     */
    public final boolean saveBytes (String recordStoreName, byte[] data) throws RecordStoreNotOpenException, RecordStoreException {
        store = openStore (recordStoreName);
        try {
            store.addRecord (data, 0, data.length);
        } catch (RecordStoreException e) {
            closeStore (store);
            throw e;
        }
        store.closeRecordStore ();
        return true;
    }

    /**
     * Reads record 1 of the AppConfig.volumeKey store as a decimal integer. It falls back to 100
     * when the store cannot be opened, record 1 does not exist, or the text is not a number.
     */
    public static int readIntSetting() {
        RecordStore store = openStore (AppConfig.volumeKey);
        if (store == null) {
            return 100;
        }
        try {
            byte[] idata = store.getRecord (1);
            int result = Integer.parseInt (new String (idata));
            store.closeRecordStore ();
            return result;
        } catch (Exception e) {
            try {
                store.closeRecordStore ();
            } catch (Exception ex) {
            }
            return 100;
        }
    }

    /**
     * Overwrites record 1. If setRecord fails, for example because the store has never held a
     * record, the value is appended instead. A store that has never held a record gives its first
     * record ID 1, so readIntSetting finds it there.
     */
    public static void writeIntSetting(int value) {
        RecordStore store = openStore (AppConfig.volumeKey);
        if (store == null) {
            return;
        }
        byte[] bytes = String.valueOf (value).getBytes ();
        try {
            store.setRecord (1, bytes, 0, bytes.length);
        } catch (Exception e) {
            try {
                store.addRecord (bytes, 0, bytes.length);
            } catch (Exception ex) {
            }
        } finally {
            try {
                store.closeRecordStore ();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Appends the string to the AppConfig.songUrlKey store. It returns the new record ID, which
     * deleteRecord later accepts, or -1 on any failure.
     */
    public static int appendRecord(String value) {
        RecordStore store = openStore (AppConfig.songUrlKey);
        if (store == null) {
            return -1;
        }
        byte[] bytes = value.getBytes ();
        try {
            return store.addRecord (bytes, 0, bytes.length);
        } catch (Exception e) {
            return -1;
        } finally {
            try {
                store.closeRecordStore ();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns true only when the delete succeeded. The finally block closes the store on both
     * paths.
     */
    public static boolean deleteRecord (int recordId) {
        RecordStore store = openStore (AppConfig.songUrlKey);
        if (store == null) {
            return false;
        }
        try {
            store.deleteRecord (recordId);
        } catch (Exception e) {
            return false;
        } finally {
            try {
                store.closeRecordStore ();
            } catch (Exception e) {
            }
        }
        return true;
    }

    /**
     * Turns each record into a RecItem that carries its record ID, for later deletion, and the
     * fields parsed from its text. Any failure yields an empty array, never null, and the finally
     * block closes the store on every return.
     */
    public static RecItem[] readRecItems() {
        RecordStore store = openStore (AppConfig.songUrlKey);
        if (store == null) {
            return new RecItem[0];
        }
        try {
            RecItem[] it;
            RecordEnumeration e = store.enumerateRecords (null, null, false);
            if (e == null) {
                return new RecItem[0];
            }
            int n = e.numRecords();
            if (n == 0) {
                return new RecItem[0];
            }
            it = new RecItem[n];
            for (int i = 0; i < n; i++) {
                it[i] = new RecItem ();
                it[i].id = e.nextRecordId ();
                it[i].parseFields (new String (store.getRecord (it[i].id)));
            }
            e.destroy();
            return it;
        } catch (Exception e) {
            return new RecItem[0];
        } finally {
            try {
                store.closeRecordStore ();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Does the same as appendRecord, but works on the AppConfig.sentItemKey store.
     */
    public static int appendHistoryRecord(String value) {
        RecordStore store = openStore (AppConfig.sentItemKey);
        if (store == null) {
            return -1;
        }
        byte[] bytes = value.getBytes ();
        try {
            return store.addRecord (bytes, 0, bytes.length);
        } catch (Exception e) {
            return -1;
        } finally {
            try {
                store.closeRecordStore ();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Does the same as deleteRecord, on the AppConfig.sentItemKey store.
     */
    public static boolean deleteHistoryRecord (int recordId) {
        RecordStore store = openStore (AppConfig.sentItemKey);
        if (store == null) {
            return false;
        }
        try {
            store.deleteRecord (recordId);
        } catch (Exception e) {
            return false;
        } finally {
            try {
                store.closeRecordStore ();
            } catch (Exception ex) {
            }
        }
        return true;
    }

    /**
     * Does the same as readRecItems, on the AppConfig.sentItemKey store, except that failures also
     * print a stack trace.
     */
    public static RecItem[] readHistoryRecItems() {
        RecordStore store = openStore (AppConfig.sentItemKey);
        if (store == null) {
            return new RecItem[0];
        }
        try {
            RecItem[] it;
            RecordEnumeration e = store.enumerateRecords (null, null, false);
            if (e == null) {
                return new RecItem[0];
            }
            int n = e.numRecords();
            if (n == 0) {
                return new RecItem[0];
            }
            it = new RecItem[n];
            for (int i = 0; i < n; i++) {
                it[i] = new RecItem ();
                it[i].id = e.nextRecordId ();
                it[i].parseFields (new String (store.getRecord (it[i].id)));
            }
            e.destroy();
            return it;
        } catch (Exception e) {
            e.printStackTrace ();
            return new RecItem[0];
        } finally {
            try {
                store.closeRecordStore ();
            } catch (Exception e) {
            }
        }
    }
}
