/*
 * Routes the soft-key commands of a RecItem detail screen to KaraokeMain, and sentMode chooses
 * which of two command sets applies.
 */
package unnamed;

import com.veldetra.KaraokeMain;
import com.veldetra.RecItem;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class CommandHandler implements CommandListener {

    public KaraokeMain main = null;
    /**
     * Must be set to the item on show before an OK or STOP command arrives, because it is passed
     * straight to main.
     */
    public RecItem selectedItem = null;
    /**
     * When true, BACK and STOP act on the sent-item list. When false, BACK, OK and STOP act on the
     * song URL list.
     */
    public boolean sentMode = true;

    public CommandHandler (KaraokeMain main) {
        super ();
        this.main = main;
    }

    /**
     * Only the command type is looked at. Types without a case, such as OK in sent mode, are
     * ignored.
     */
    public final void commandAction (Command cmd, Displayable disp) {
        if (sentMode) {
            switch (cmd.getCommandType ()) {
                case Command.BACK: {
                    main.showSentItems ();
                    break;
                }
                case Command.STOP: {
                    main.delSendItem (selectedItem);
                    break;
                }
            }
        } else {
            switch (cmd.getCommandType()) {
                case Command.BACK: {
                    main.showSongUrl ();
                    break;
                }
                case Command.OK: {
                    main.downloadSongFromUrl (selectedItem);
                    break;
                }
                case Command.STOP: {
                    main.delSongUrl (selectedItem);
                    break;
                }
            }
        }
    }
}
