/*
 * Checks how RecItem.parseFields splits a '#'-separated record: the first three parts become name,
 * url and extra, and everything after the third '#' stays whole in data.
 */
package com.veldetra;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RecItemTest {

    private static RecItem parse(String data) {
        RecItem item = new RecItem();
        item.parseFields(data);
        return item;
    }

    @Test
    public void splitsASongReplyIntoItsFourFields() {
        RecItem item = parse("Bien xanh#Bien xanh - ma so 1002#12/12/2026 9:5:1#1002#ab12");
        assertEquals("Bien xanh", item.name);
        assertEquals("Bien xanh - ma so 1002", item.url);
        assertEquals("12/12/2026 9:5:1", item.extra);
        // A '#' past the third one is kept inside data.
        assertEquals("1002#ab12", item.data);
    }

    @Test
    public void leavesTheDataEmptyForAPlainMessageAndNothingWithoutASeparator() {
        RecItem plain = parse("Karaoke#Khong co bai hat#12/12/2026 9:5:1");
        assertEquals("Khong co bai hat", plain.url);
        assertEquals("12/12/2026 9:5:1", plain.extra);
        assertEquals("", plain.data);
        // With no '#', name and url are left empty.
        RecItem none = parse("no separator");
        assertEquals("", none.name);
        assertEquals("", none.url);
    }
}
