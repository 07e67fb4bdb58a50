/*
 * Shows a five-entry menu image, draws a highlight strip over the selected entry, and turns keys
 * and taps into calls on KaraokeMain. selectedItem is 1-based and wraps at both ends. Up and left
 * move it back, down and right move it forward, fire runs the selected entry, number keys 1–5 run
 * their entry directly, and a tap runs the entry under the pointer. Keys act on release, and only
 * after a press was received by this canvas; keyDown links the two events.
 */
package unnamed;

import com.veldetra.KaraokeMain;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas extends Canvas {

    public KaraokeMain karaoke = null;

    public Image menuImage;
    public Image rollImage;
    /**
     * The selection is 1-based, from 1 to itemCount; paint and the FIRE switch both rely on this
     * range.
     */
    public int selectedItem = 1;
    public int itemCount = 5;
    /**
     * The strip height comes from the highlight image, so it stays 0 if the images fail to load.
     * In that case every entry is drawn at topY and taps match only at y == topY.
     */
    public int itemHeight = 0;
    public int topY = AppConfig.menuTopY;
    public boolean keyDown = false;

    public MenuCanvas(KaraokeMain main) {
        karaoke = main;
        try {
            menuImage = Image.createImage("/imgs/menu.png");
            rollImage = Image.createImage("/imgs/menu_roll.png");
            itemHeight = rollImage.getHeight();
        } catch (IOException ioe) {
        }
    }

    public final void paint(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // With topY 25, strip height 34 and selectedItem 3, the strip is drawn at y = 25 + 2*34 =
        // 93.
        g.drawImage(rollImage, 0, topY + (selectedItem - 1) * itemHeight, Graphics.TOP | Graphics.LEFT);
    }

    public final void keyPressed(int keyCode) {
        keyDown = true;
    }

    public final void keyReleased(int keyCode) {
        super.keyReleased(keyCode);
        // A release counts only for a key pressed on the menu, not for one that closed another screen.
        if (!keyDown) {
            return;
        }
        keyDown = false;
        // A number key opens its own entry below, even where the phone also maps it to a game action.
        int gameAction = (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) ? 0 : getGameAction(keyCode);

        switch (gameAction) {
            // Up and left act the same way: from item 1 the selection wraps to itemCount (5).
            case UP:
                selectedItem--;
                if (selectedItem == 0) {
                    selectedItem = itemCount;
                }
                break;
            case LEFT:
                selectedItem--;
                if (selectedItem == 0) {
                    selectedItem = itemCount;
                }
                break;
            // Right and down act the same way: moving forward from 5 gives 6, which wraps back to
            // 1.
            case RIGHT:
                selectedItem++;
                if (selectedItem >= (itemCount + 1)) {
                    selectedItem = 1;
                }
                break;
            case DOWN:
                selectedItem++;
                if (selectedItem >= (itemCount + 1)) {
                    selectedItem = 1;
                }
                break;
            case FIRE: {
                switch (selectedItem) {
                    //Hien thi man hinh hat
                    case 1:
                        karaoke.setActiveCanvas();
                        break;
                    //Hien thi man hinh quan ly
                    case 2:
                        karaoke.setActiveManage();
                        break;
                    //Hien thi danh sach bai hat
                    case 3:
                        // The song list is downloaded the first time it is needed, and later
                        // requests show the list already held in KaraokeMain.
                        if (karaoke.listNewSong == null) {
                            karaoke.downloadListSong();
                        } else {
                            karaoke.showListNewSong();
                        }
                        break;
                    //Hien thi huong dan
                    case 4:
                        karaoke.setActiveHelp();
                        break;
                    //Thoat ung dung
                    case 5:
                        karaoke.Exit();
                        break;
                }
            }
	break;

            default:
                break;
        }

        // Because number keys were given game action 0 above, only this switch acts on them. The
        // selection does not change here; the entry runs directly.
        switch (keyCode) {
            //Hien thi man hinh hat
            case KEY_NUM1:
                karaoke.setActiveCanvas();
                break;
            //Hien thi man hinh quan ly
            case KEY_NUM2:
                karaoke.setActiveManage();
                break;
            case KEY_NUM3:
                if (karaoke.listNewSong == null) {
                    karaoke.downloadListSong();
                } else {
                    karaoke.showListNewSong();
                }
                break;
            case KEY_NUM4:
                karaoke.setActiveHelp();
                break;
            case KEY_NUM5:
                karaoke.Exit();
                break;
        }

        // Repainting after each handled release moves the strip to the new selection.
        repaint();
    }

    public final void pointerPressed(int x, int y) {

        // Each entry spans topY + itemHeight*i to the next itemHeight pixels, with both ends
        // included. With 25 and 34, y = 70 falls in 59..93, so entry 2 is chosen. y = 59 is shared
        // by entries 1 and 2, and entry 1 wins because the loop stops at the first match.
        for (int i = 0; i < itemCount; i++) {
            int itemTopY = topY + itemHeight * i;

            if (y >= itemTopY && y <= (itemTopY + itemHeight)) {
                selectedItem = (i + 1);
                switch (i) {
                    //Man hinh hat
                    case 0:
                        karaoke.setActiveCanvas();
                        break;
                    //Man hinh quan ly
                    case 1:
                        karaoke.setActiveManage();
                        break;
                    //Hien thi danh sach bai hat
                    case 2:
                        if (karaoke.listNewSong == null) {
                            karaoke.downloadListSong();
                        } else {
                            karaoke.showListNewSong();
                        }
                        break;
                    //Hien thi huong dan
                    case 3:
                        karaoke.setActiveHelp();
                        break;
                    //Thoat
                    case 4:
                        karaoke.Exit();
                        break;
                }
                // This leaves the loop once an entry has been handled, so a single tap never
                // triggers two entries.
                break;
            }
        }
    }
}
