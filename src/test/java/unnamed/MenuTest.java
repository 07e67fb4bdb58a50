/*
 * Drives the main menu canvas with game-action keys, digit keys and a touch, then reads
 * selectedItem and the current screen. Items run from 1 to 5 with wrap-around. FIRE opens the
 * highlighted entry, a digit opens an entry directly, and a touch picks the item under it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

import com.veldetra.KaraokeMain;
import com.veldetra.Phone;

public class MenuTest {

    private KaraokeMain main;

    private MenuCanvas menu;

    @Before
    public void start() throws Exception {
        main = Phone.start();
        menu = main.menuCanvas;
        Phone.await("the main menu", () -> Phone.screen() == menu);
    }

    private void action(int gameAction, final int expected) throws Exception {
        // getKeyCode maps the game action to the key code this canvas expects.
        Phone.key(menu.getKeyCode(gameAction));
        Phone.await("item " + expected, () -> menu.selectedItem == expected);
    }

    @Test
    public void arrowsMoveTheHighlightWithWrapAround() throws Exception {
        // The menu starts on item 1: UP wraps to 5 and RIGHT wraps from 5 back to 1, so UP and
        // LEFT step back while DOWN and RIGHT step forward.
        action(Canvas.UP, 5);
        action(Canvas.RIGHT, 1);
        action(Canvas.LEFT, 5);
        action(Canvas.DOWN, 1);
        action(Canvas.DOWN, 2);
    }

    @Test
    public void fireKeysAndTouchOpenTheEntries() throws Exception {
        action(Canvas.DOWN, 2);
        Phone.key(menu.getKeyCode(Canvas.FIRE));
        Phone.awaitScreen("Quan ly chuong trinh");
        Phone.press("Quay lai");
        Phone.await("the main menu", () -> Phone.screen() == menu);

        Phone.key(Canvas.KEY_NUM4);
        Phone.awaitScreen("Tro giup");
        Phone.press("Thoat");
        Phone.await("the main menu", () -> Phone.screen() == menu);

        // The point lies 5 pixels into the third item band below menuTopY, which selects item 3.
        Phone.display().pointerPressed(10, AppConfig.menuTopY + 2 * menu.itemHeight + 5);
        Phone.awaitScreen("DS bai hat moi");
        assertEquals(3, menu.selectedItem);
    }

    @Test
    public void ignoresTheReleaseOfAKeyThatClosedAnotherScreen() throws Exception {
        Phone.key(Canvas.KEY_NUM2);
        Phone.await("the manage list", () -> Phone.screen() == main.manageList);
        // FIRE pressed on the row Thoat of the manage list
        main.manageList.setSelectedIndex(5, true);
        int fire = menu.getKeyCode(Canvas.FIRE);
        Phone.display().keyPressed(fire);
        Phone.await("the main menu", () -> Phone.screen() == menu);
        // The release lands on the menu after the press on the manage list's Thoat row sent the
        // phone back to it; the menu must ignore it.
        Phone.display().keyReleased(fire);
        Thread.sleep(300);
        assertEquals(menu, Phone.screen());
    }
}
