/*
 * Runs MicroEmulator with no window and gives the tests one way in. setUp makes the emulator with
 * an in-memory record store, and launch starts the MIDlet and keeps it in main. The other helpers
 * read the current screen, press its commands, send keys and poll until a condition holds. setUp
 * must run before launch, and launch before any call to screen, press or key, since those go
 * through main. The karaoke server starts once per JVM in the static block and is shared by all
 * tests.
 */
package com.veldetra;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import server.KaraokeServer;

/**
 * The phone for the tests: MicroEmulator without a window, set up as org.microemu.app.Headless
 * does, with the suite's JAD and an in-memory RMS. The karaoke server stand-in runs in this JVM.
 */
public final class Phone {

    public static final KaraokeServer SERVER;

    public static final int PORT;

    static {
        // Port 0 lets the system pick a free port; the chosen one is kept in PORT and published
        // through the karaoke.server property before any MIDlet starts.
        try {
            SERVER = new KaraokeServer(new File("stubs/songs"));
            PORT = SERVER.start(0);
            System.setProperty("karaoke.server", "127.0.0.1:" + PORT);
        } catch (Exception e) {
            // A static initializer cannot throw a checked exception, so the failure is wrapped and
            // the class fails to load.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * The emulator core taken from a Headless instance, replaced by each setUp.
     */
    private static Common emulator;

    /**
     * The MIDlet of the last launch, used by screen, display and command.
     */
    public static KaraokeMain main;

    /** A new phone with empty record stores; the MIDlet is not started yet. */
    public static void setUp() throws Exception {
        Headless headless = new Headless();
        // Headless keeps its emulator in a private field, which is read here by reflection.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        emulator = (Common) field.get(headless);
        // Arguments: the system class loader, so the cast in launch and the tests' direct field
        // access see the same classes; the memory RMS; the suite's JAD for properties; and the
        // MIDlet class.
        java.util.List args = new ArrayList(Arrays.asList(new String[] {"--usesystemclassloader", "--rms", "memory",
                "--propertiesjad", "src/main/jad/karaoke.jad", "com.veldetra.KaraokeMain"}));
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
    }

    /** Creates and starts the MIDlet as the emulator does. */
    public static KaraokeMain launch() {
        // Calling launch again without setUp starts a new MIDlet on the same emulator and record
        // stores.
        emulator.initMIDlet(true);
        main = (KaraokeMain) MIDletBridge.getCurrentMIDlet();
        return main;
    }

    public static KaraokeMain start() throws Exception {
        setUp();
        return launch();
    }

    public static void store(String name, String value) throws Exception {
        // Converts with the platform default charset.
        store(name, value.getBytes());
    }

    /**
     * Creates the store when needed and appends one record, so two calls give two records in ID
     * order.
     */
    public static void store(String name, byte[] value) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        store.addRecord(value, 0, value.length);
        store.closeRecordStore();
    }

    public static java.util.List records(String name) throws Exception {
        java.util.List list = new ArrayList();
        // Opened with create set, so a store that does not exist is created and reads as an empty
        // list.
        RecordStore store = RecordStore.openRecordStore(name, true);
        // Record IDs start at 1; getRecord throws for a deleted ID, which is skipped, so the list
        // holds the live records in ID order.
        for (int id = 1; id < store.getNextRecordID(); id++) {
            try {
                list.add(new String(store.getRecord(id)));
            } catch (Exception deleted) {
            }
        }
        store.closeRecordStore();
        return list;
    }

    /**
     * A server for one request on 127.0.0.1 that answers 200 with this Content-Length and the
     * song name "abc#9", sends the body, then closes the connection or resets it; returns its port.
     */
    public static int cutServer(final int length, final String body, final boolean reset) throws Exception {
        // Backlog 1 on the loopback address; the socket is bound before the port is returned, so a
        // client can connect before the thread reaches accept.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (ServerSocket s = server; Socket socket = s.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                // Reads and drops the request line and headers, up to the blank line.
                while (!in.readLine().isEmpty()) {
                }
                // Content-Length promises length bytes but only body is sent, so cutServer(100,
                // "0123456789", …) delivers 10 of 100.
                socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + length
                        + "\r\nSong-Name: abc#9\r\n\r\n" + body).getBytes());
                // Lets the client read what was sent before the socket closes.
                Thread.sleep(300);
                // Linger on with a zero timeout makes the close done by try-with-resources send a
                // reset; linger off gives a normal close.
                socket.setSoLinger(reset, 0);
            } catch (Exception e) {
            }
        }).start();
        return server.getLocalPort();
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(main).getDisplayAccess();
    }

    /**
     * The screen set on the MIDlet's own Display, which is null before its first setCurrent.
     */
    public static Displayable screen() {
        return main.display.getCurrent();
    }

    /** The command with this label on the current screen, or null. */
    public static Command command(String label) throws Exception {
        // Displayable keeps its commands behind a private getCommands method that returns a
        // Vector.
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        Vector commands = (Vector) getCommands.invoke(screen());
        for (int i = 0; i < commands.size(); i++) {
            Command command = (Command) commands.elementAt(i);
            // Labels must match exactly, and the first match wins.
            if (command.getLabel().equals(label)) {
                return command;
            }
        }
        return null;
    }

    /** Presses the command with this label on the current screen. */
    public static void press(String label) throws Exception {
        Command command = command(label);
        if (command == null) {
            throw new AssertionError("no command " + label + " on " + screen().getTitle());
        }
        // Fired through the emulator's DisplayAccess, as a soft key press would be.
        display().commandAction(command, screen());
    }

    /** Picks a row of the current implicit list. */
    public static void choose(int index) {
        // Throws ClassCastException when the current screen is not a List.
        List list = (List) screen();
        list.setSelectedIndex(index, true);
        // SELECT_COMMAND is what an implicit list sends when a row is picked.
        display().commandAction(List.SELECT_COMMAND, list);
    }

    public static void key(int keyCode) {
        // Both halves are sent, so screens that act on release see the whole key.
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
    }

    /** The text on the current screen: an alert's string or a form's items. */
    public static String text() {
        Displayable current = screen();
        if (current instanceof Alert) {
            return ((Alert) current).getString();
        }
        // StringItem texts of a form are joined with no separator; other screens and other items
        // add nothing.
        StringBuilder all = new StringBuilder();
        if (current instanceof Form) {
            Form form = (Form) current;
            for (int i = 0; i < form.size(); i++) {
                Item item = form.get(i);
                if (item instanceof StringItem) {
                    all.append(((StringItem) item).getText());
                }
            }
        }
        return all.toString();
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                Displayable current = screen();
                // The failure names what was awaited, plus the title and text of the screen at
                // that moment.
                throw new AssertionError("timed out waiting for " + what + "; on screen: "
                        + (current == null ? null : current.getTitle() + " " + text()));
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the current screen has this title. */
    public static void awaitScreen(final String title) throws InterruptedException {
        // The null check covers the time before the MIDlet sets its first screen.
        await("screen " + title, () -> screen() != null && title.equals(screen().getTitle()));
    }

    public static Object field(Object owner, String name) throws Exception {
        // Finds only fields declared on the runtime class itself, not inherited ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
