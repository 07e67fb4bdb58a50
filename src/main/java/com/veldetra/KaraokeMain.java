/*
 * Runs a karaoke MIDlet whose screens are LCDUI forms and lists plus two canvases, with one
 * commandAction method that routes each command by the screen it came from. The song selection
 * lives in ListSongName and is mirrored into the songChoice checkbox group, which skips entries
 * with empty names. Song requests and gifts go out as SMS on a background thread that shows a
 * gauge, appends a history record through KaraokeRecord and then waits for a reply, while messages
 * arriving on SMS port 7500 start a SongDownloadThread. The prompts for rename, download, alert
 * and send failure set busy flags that block every other prompt and the gauge, and getters expose
 * the user's answers to the code that waits on them. previousScreen and resumeScreen decide where
 * showResumeScreen returns after a prompt or the gauge closes.
 */
package com.veldetra;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import unnamed.AppConfig;
import unnamed.CommandHandler;
import unnamed.HelpScreen;
import unnamed.KaraokeCanvas;
import unnamed.MenuCanvas;
import unnamed.SongDownloadThread;
import unnamed.SongListLoader;

/**
 * Acts as the listener for commands on most screens, for incoming SMS on the receiver connection,
 * and for checkbox changes in songChoice.
 */
public class KaraokeMain extends MIDlet implements CommandListener, MessageListener, ItemStateListener {
  /**
   * Created in the constructor; its playing flag decides what startApp shows and whether an
   * incoming message should return to playback.
   */
  public KaraokeCanvas karaokeCanvas = null;

  public Display display;

  public MenuCanvas menuCanvas = null;

  public HelpScreen helpScreen = null;

  /**
   * Shared progress screen for sending and waiting; its only command, from the constructor, leads
   * back through showResumeScreen.
   */
  public Form frmGauge;

  /**
   * The constructor replaces this with a titled form, which is later used only for the resend
   * prompt after a failed send.
   */
  public Form notifyForm = new Form("");

  public Form addSongForm = new Form("Them bai hat");

  public Form manageForm = new Form("Quan ly chuong trinh");

  /**
   * Master song array built from the demo properties; when some names are empty, index i here is
   * not row i of songChoice.
   */
  public SongItem[] ListSongName = null;

  public String songDemo = ""; // ds bai demo

  public Command sendCommand = new Command("Gui tin", Command.OK, 1);

  public Command backCommand = new Command("Quay lai", Command.BACK, 2);

  public Command noCommand = new Command("Khong", Command.OK, 1);

  public Command yesCommand = new Command("Co", Command.EXIT, 2);

  public Command playCommand = new Command("Hat", Command.OK, 1);

  public Command exitCommand = new Command("Thoat", Command.EXIT, 1);

  public Command addSongCommand = new Command("Them bai", Command.ITEM, 1);

  public Command deleteCommand = new Command("Xoa bai da chon", Command.ITEM, 5);

  public Command saveCommand = new Command("Luu ds chon", Command.ITEM, 2);

  public Command selectAllCommand = new Command("Chon toan bo", Command.ITEM, 3);

  public Command deselectAllCommand = new Command("Bo chon toan bo", Command.ITEM, 3);

  public Command invertCommand = new Command("Dao nguoc chon", Command.ITEM, 4);

  public Gauge gauge;

  public Thread downloadThread;

  /**
   * Return target after a prompt or the gauge; the show methods set it only when the current
   * screen is not frmGauge, so the gauge never becomes its own return target.
   */
  public Displayable previousScreen = null;

  /**
   * Takes priority over previousScreen in showResumeScreen and is cleared once used.
   */
  public Displayable resumeScreen = null;

  /**
   * Written by the send thread; true only after send returned without throwing.
   */
  public boolean smsSent = false;

  public MessageConnection messageConnection;

  /**
   * Song code placed in the next outgoing message; a resend after failure reuses it unchanged.
   */
  public String currentSongId = "";

  public ChoiceGroup songChoice = new ChoiceGroup("Danh sach bai hat", Choice.MULTIPLE);

  public Image noteImage;

  public KaraokeRecord kRecord;

  public TextField songCodeField = new TextField("Nhap ma so bai hat", null, 8, TextField.NUMERIC);

  /**
   * Volume read at start; destroyApp writes the setting only when the canvas volume differs from
   * it.
   */
  public int savedVolume = 0; // store app settings

  // form alert
  public Alert alert = null;

  /**
   * One of the four flags read by isDisplayBusy; while set, other prompts, the gauge and
   * showResumeScreen do nothing.
   */
  public boolean alertShown = false;

  // form rename
  public Form renameForm = null;

  public TextField newNameField = null;

  public boolean renameShown = false;

  /**
   * True once the rename form has been answered by either command; an empty name keeps it false.
   */
  public boolean renameSubmitted = false;

  public String sNewSongName = "";

  /**
   * Set when the rename form is cancelled, so the waiting download can tell a skip from a new
   * name.
   */
  public boolean bCancelDownload = false;

  public boolean sendFailed = false; // dang gui that bai

  // form download
  public Form downloadForm = null;

  public boolean downloadShown = false;

  /**
   * Stays 0 until the download form is answered, so a caller polling getSubmitDownloadForm can
   * tell when an answer has arrived.
   */
  public int downloadChoice = 0; // 1 = tai ve, 2 = de sau

  // form manage
  public CommandHandler itemDetailListener = null;

  public List manageList = null;

  public List sentItemsList = null;

  public List receivedList = null;

  public RecItem[] sentItems = null;

  public RecItem[] receivedItems = null;

  public Form detailForm = null;

  // form list song

  public List newSongList = null;

  public SongItem[] listNewSong = null;

  /**
   * Index into listNewSong kept between the new-song list and its confirm form.
   */
  public int newSongIndex = -1;

  public Form confirmDownloadForm = null;

  // form phone number
  public Form phoneForm = null;

  public TextField phoneField = new TextField("Nhap so dien thoai", null, 12, TextField.NUMERIC);

  public String phoneNumber = "";

  public List giftSongList = null;

  /**
   * Makes sendSms include phoneNumber in the message text; it is cleared after a successful gift,
   * on the resend prompt's No command, and on Back from the gift screens.
   */
  public boolean giftMode = false;

  /**
   * Song chosen for a gift; its path is the code that gets sent.
   */
  public SongItem selectedSong = null;

  /**
   * Shows a loading form first, so the screen is not empty while records and images load.
   */
  public KaraokeMain() {
    display = Display.getDisplay(this);
    Gauge loadingGauge = new Gauge("Dang mo ung dung ...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
    Form initForm = new Form("Loading ...");
    initForm.append(loadingGauge);
    display.setCurrent(initForm);

    songDemo = this.getAppProperty(AppConfig.demoFileName);
    String demoCode = this.getAppProperty(AppConfig.demoCodeName);

    try {
      noteImage = Image.createImage("/imgs/note.png");
    } catch (IOException ex) {
    }

    kRecord = new KaraokeRecord();
    // The song list is built from two application properties, and the stored selection is then
    // applied on top of it by index.
    ListSongName = KaraokeRecord.buildSongItems(songDemo, demoCode);
    // Stored indexes that fall outside the array throw, and the empty catch skips them one by one.
    int[] selIndexes = kRecord.readRecordIds();
    if (selIndexes != null && selIndexes.length != 0) {
      for (int i = 0; i < selIndexes.length; ++i) {
        try {
          ListSongName[selIndexes[i]].selected = true;
        } catch (Exception ex) {
        }
      }
    } else {
      // Defaults to the first song being selected when no selection was stored.
      ListSongName[0].selected = true;
    }

    gauge = new Gauge("", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
    frmGauge = new Form("");
    frmGauge.append(gauge);
    // Any command on frmGauge is handled by calling showResumeScreen.
    frmGauge.addCommand(new Command("Man hinh chinh", Command.EXIT, 1));
    frmGauge.setCommandListener(this);

    // form manage
    manageForm.addCommand(playCommand);
    manageForm.addCommand(addSongCommand);
    manageForm.addCommand(selectAllCommand);
    manageForm.addCommand(invertCommand);
    manageForm.addCommand(deleteCommand);
    manageForm.addCommand(saveCommand);
    manageForm.addCommand(exitCommand);

    manageForm.append(songChoice);
    manageForm.setCommandListener(this);
    manageForm.setItemStateListener(this);

    // form add song
    addSongForm.addCommand(sendCommand);
    addSongForm.addCommand(backCommand);

    addSongForm.append(songCodeField);
    addSongForm.setCommandListener(this);

    // form notify
    notifyForm = new Form("Thong bao");
    notifyForm.addCommand(noCommand);
    notifyForm.addCommand(yesCommand);
    notifyForm.setCommandListener(this);

    // form manage
    manageList = new List("Quan ly chuong trinh", List.IMPLICIT);
    manageList.append("Danh sach bai hat", null);
    manageList.append("Them bai hat", null);
    manageList.append("Gui tang", null);
    manageList.append("Tin gui di", null);
    manageList.append("Tin nhan ve", null);
    manageList.append("Thoat", null);
    manageList.setCommandListener(this);
    manageList.addCommand(new Command("Quay lai", Command.BACK, 1));

    // add custom canvas
    karaokeCanvas = new KaraokeCanvas(this);
    // The stored volume is given to the canvas before any playback starts.
    savedVolume = KaraokeRecord.readIntSetting();
    karaokeCanvas.volume = savedVolume;
    menuCanvas = new MenuCanvas(this);
    itemDetailListener = new CommandHandler(this);
  }

  /**
   * Called on first start and on every resume; if playback is running it returns straight to the
   * canvas and asks it to redraw its controls.
   */
  public void startApp() throws MIDletStateChangeException {
    if (!karaokeCanvas.playing) {
      System.gc();
      menuCanvas.setFullScreenMode(true);
      karaokeCanvas.setFullScreenMode(true);
      // listConnections(true) lists only connections with pending input. When there are some, the
      // receiver is opened on a new thread, but only if the SMS port is among them. When there are
      // none, it is opened on this thread.
      String[] connList = PushRegistry.listConnections(true);
      if (connList.length != 0) {
        for (int i = 0; i < connList.length; i++) {
          if (connList[i].equals("sms://:7500")) {
            new Thread() {
              public final void run() {
                openReceiver();
              }
            }.start();
          }
        }
      } else {
        openReceiver();
      }

      setLight(100);
      setActiveMenu();
    } else {
      karaokeCanvas.redrawControls = true;
      display.setCurrent(karaokeCanvas);
    }
  }

  /**
   * Opens the SMS server connection and registers this object for arrival callbacks; on
   * IOException it stays unopened without any message.
   */
  public void openReceiver() {
    try {
      messageConnection = (MessageConnection) Connector.open("sms://:7500");
      messageConnection.setMessageListener(this);
    } catch (IOException ex) {
    }
  }

  public void pauseApp() {
    // Remembers the current screen so it can serve as a return target.
    this.previousScreen = this.display.getCurrent();
  }

  public void destroyApp(boolean unconditional) {
    // Persists the volume only when it changed during the session.
    if (savedVolume != karaokeCanvas.volume) {
      KaraokeRecord.writeIntSetting(karaokeCanvas.volume);
    }
    this.previousScreen = null;
    this.setLight(100);
    System.gc();
    this.notifyDestroyed();
  }

  public void Exit() {
    destroyApp(true);
  }

  public void setActiveMenu() {
    display.setCurrent(menuCanvas);
  }

  /**
   * The long backlight value is passed before playback; setLight does nothing here.
   */
  public void setActiveCanvas() {
    setLight(300000);
    display.setCurrent(karaokeCanvas);
    karaokeCanvas.startPlayback();
  }

  public SongItem[] getListSongName() {
    return ListSongName;
  }

  public void clearListSongName() {
    ListSongName = null;
  }

  public void setActiveHelp() {
    if (helpScreen == null) {
      helpScreen = new HelpScreen(this);
    }
    // Creates the help screen lazily, on first use, and reuses it afterward.
    helpScreen.showHelp();
  }

  public void setActiveError(String errorFile) {
    if (helpScreen == null) {
      helpScreen = new HelpScreen(this);
    }
    helpScreen.showError();
  }

  public void setActiveManage() {
    display.setCurrent(manageList);
  }

  public void setActiveSendSMS() {
    songCodeField.setString("");
    display.setCurrent(addSongForm);
  }

  /**
   * Each branch matches one source screen and returns, so the first match wins. Any exception is
   * shown as an alert, which itself is suppressed while another prompt is up.
   */
  public void commandAction(Command command, Displayable nextDisplay) {
    try {
      if (nextDisplay == frmGauge) {
        showResumeScreen();
        return;
      }
      // Cancel sets bCancelDownload and counts as an answer. OK with an empty name appends another
      // warning line and keeps the form up with renameShown still true, so repeated empty submits
      // stack warnings.
      if (nextDisplay == renameForm) {
        if (command.getCommandType() == Command.CANCEL) {
          bCancelDownload = true;
        } else {
          bCancelDownload = false;
          sNewSongName = newNameField.getString();
          if (sNewSongName.equals("")) {
            renameSubmitted = false;
            renameForm.append(new StringItem("Ban phai nhap ten bai hat!", ""));
            display.setCurrent(renameForm);
            return;
          }
        }
        renameShown = false;
        renameSubmitted = true;
        display.setCurrent(previousScreen);
        return;
      }
      if (nextDisplay == alert) {
        alertShown = false;
        showResumeScreen();
        return;
      }
      // manageList becomes previousScreen before a sub-screen opens, so that sub-screen can return
      // here.
      if (nextDisplay == manageList) {
        if (command.getCommandType() == Command.BACK) {
          setActiveMenu();
          return;
        }
        previousScreen = manageList;
        int id = manageList.getSelectedIndex();
        switch (id) {
        case 0:
          manageListSong();
          break;
        case 1:
          setActiveSendSMS();
          break;
        case 2:
          showGiftSongList();
          break;
        case 3:
          showSentItems();
          break;
        case 4:
          showSongUrl();
          break;
        case 5:
          setActiveMenu();
          break;
        }
        return;
      }
      if (nextDisplay == downloadForm) {
        // CANCEL ("De sau") stores 2 and any other command stores 1; clearing downloadShown lets
        // the waiting code read the choice.
        downloadChoice = (command.getCommandType() == Command.CANCEL) ? 2 : 1;
        downloadShown = false;
        return;
      }
      // An index below 0 or the placeholder row shown when there are no items returns to the menu
      // list. ITEM deletes; every other type, including the implicit select, opens the detail
      // view.
      if (nextDisplay == sentItemsList) {
        int id = sentItemsList.getSelectedIndex();
        if (id < 0 || sentItems.length == 0) {
          setActiveManage();
          return;
        }
        switch (command.getCommandType()) {
        case Command.BACK:
          setActiveManage();
          break;
        case Command.ITEM:
          delSendItem(sentItems[id]);
          break;
        default:
          // detailForm
          showSentItemDetail(sentItems[id]);
          break;
        }
        return;
      }
      // Same mapping as the sent list, except that OK starts the download for the stored entry.
      if (nextDisplay == receivedList) {
        int id = receivedList.getSelectedIndex();
        if (id < 0 || receivedItems.length == 0) {
          setActiveManage();
          return;
        }
        switch (command.getCommandType()) {
        case Command.BACK:
          setActiveManage();
          break;
        case Command.OK:
          // download
          downloadSongFromUrl(receivedItems[id]);
          break;
        case Command.ITEM:
          delSongUrl(receivedItems[id]);
          break;
        default:
          // detailForm
          showSongUrlDetail(receivedItems[id]);
          break;
        }
        return;
      }
      // HELP is the gift command. Every other type, including OK and the implicit select, builds a
      // fresh confirm form for the highlighted song.
      if (nextDisplay == newSongList) {
        switch (command.getCommandType()) {
        case Command.BACK: {
          setActiveMenu();
          break;
        }
        case Command.HELP: {
          giftMode = true;
          int id = newSongList.getSelectedIndex();
          if (id == -1) {
            return;
          }
          selectedSong = listNewSong[id];
          resumeScreen = newSongList;
          previousScreen = newSongList;
          showGiftPhoneForm();
          break;
        }
        default: {
          int id = newSongList.getSelectedIndex();
          newSongIndex = id;
          confirmDownloadForm = new Form("Tai bai hat");
          confirmDownloadForm.append("Ban co muon tai them bai hat \"" + listNewSong[id].name + "\" ma so " + listNewSong[id].path + "?");
          confirmDownloadForm.addCommand(new Command("Co", Command.OK, 1));
          confirmDownloadForm.addCommand(new Command("Khong", Command.CANCEL, 1));
          confirmDownloadForm.setCommandListener(this);
          display.setCurrent(confirmDownloadForm);
          break;
        }
        }
        return;
      }
      // On OK, the new song's path becomes the code to request, and the SMS is sent.
      if (nextDisplay == confirmDownloadForm) {
        if (command.getCommandType() == Command.OK) {
          currentSongId = listNewSong[newSongIndex].path;
          sendSms();
        } else {
          showListNewSong();
        }
        return;
      }
      // An empty number raises an alert and keeps the form. OK with no selectedSong falls through
      // to the return without sending.
      if (nextDisplay == phoneForm) {
        if (command.getCommandType() == Command.OK) {
          phoneNumber = phoneField.getString();
          if (phoneNumber.equals("")) {
            showAlert("Thong bao", "Ban phai nhap so dien thoai!");
            return;
          } else if (selectedSong != null) {
            currentSongId = selectedSong.path;
            sendSms();
            return;
          }
        } else {
          giftMode = false;
          showResumeScreen();
        }
        return;
      }
      // ITEM opens code entry with giftMode still true, so addSongForm treats the typed code as a
      // gift. The default branch maps the row back to a song by display name; the loop does not
      // stop at the first match, so with duplicate names the last one wins.
      if (nextDisplay == giftSongList) {
        switch (command.getCommandType()) {
        case Command.BACK:
          giftMode = false;
          display.setCurrent(manageList);
          break;
        case Command.ITEM:
          resumeScreen = giftSongList;
          display.setCurrent(addSongForm);
          break;
        default:
          int id = giftSongList.getSelectedIndex();
          if (id == -1) {
            return;
          }
          String songName = giftSongList.getString(id);
          for (int i = 0; i < ListSongName.length; i++) {
            if (ListSongName[i].name.equals(songName)) {
              selectedSong = ListSongName[i];
            }
          }
          resumeScreen = giftSongList;
          showGiftPhoneForm();
        }
        return;
      }
      // In gift mode the typed code is wrapped in a nameless SongItem and the phone form follows.
      // Otherwise the code is sent directly and manageList is made the place to return to.
      if (nextDisplay == addSongForm) {
        switch (command.getCommandType()) {
        case Command.BACK:
          giftMode = false;
          showResumeScreen();
          break;
        case Command.OK:
          if (giftMode) {
            selectedSong = new SongItem("", songCodeField.getString());
            showGiftPhoneForm();
          } else {
            resumeScreen = manageList;
            currentSongId = songCodeField.getString();
            sendSms();
          }
          break;
        }
        return;
      }
      // Play and save first copy the checkbox state into ListSongName. Delete reads the checkboxes
      // directly through getSelectArray and then rebuilds the form from the shortened array.
      if (nextDisplay == manageForm) {
        if (command == playCommand) {
          syncSelection();
          setActiveCanvas();
        } else if (command == addSongCommand) {
          setActiveSendSMS();
        } else if (command == saveCommand) {
          syncSelection();
          kRecord.saveSongList(ListSongName);
        } else if (command == deleteCommand) {
          ListSongName = kRecord.removeSelected(getSelectArray(), ListSongName);
          manageListSong();
        } else if (command == exitCommand) {
          setActiveManage();
        } else if (command == selectAllCommand) {
          for (int i = 0; i < songChoice.size(); i++) {
            songChoice.setSelectedIndex(i, true);
          }
          manageForm.removeCommand(selectAllCommand);
          manageForm.addCommand(deselectAllCommand);
        } else if (command == deselectAllCommand) {
          for (int i = 0; i < songChoice.size(); i++) {
            songChoice.setSelectedIndex(i, false);
          }
          manageForm.removeCommand(deselectAllCommand);
          manageForm.addCommand(selectAllCommand);
        } else if (command == invertCommand) {
          for (int i = 0; i < songChoice.size(); i++) {
            songChoice.setSelectedIndex(i, !songChoice.isSelected(i));
          }
        }
        return;
      }
      // sendFailed is cleared before either path, because while it is set isDisplayBusy would
      // block both showResumeScreen and the gauge that sendSms shows. Yes resends with the same
      // code and gift state.
      if (nextDisplay == notifyForm) {
        if (command == noCommand) {
          if (giftMode) {
            phoneNumber = "";
            giftMode = false;
            selectedSong = null;
          }
          sendFailed = false;
          showResumeScreen();
        } else {
          sendFailed = false;
          sendSms();
        }
      }
    } catch (Exception ex) {
      showAlert("Loi ung dung", "Loi chuong trinh! Error: " + ex.toString());
    }
  }

  /**
   * Hands the connection to a download thread so this callback returns at once; during playback,
   * the canvas becomes the screen to come back to.
   */
  public void notifyIncomingMessage(MessageConnection conn) {
    if (karaokeCanvas.playing) {
      resumeScreen = karaokeCanvas;
    }
    SongDownloadThread songDownloader = new SongDownloadThread(this, conn);
    songDownloader.start();
  }

  /**
   * Shows deselect-all only when every row is checked, for example 3 of 3, and select-all
   * otherwise, for example 2 of 3.
   */
  public void itemStateChanged(Item item) {
    if (item == songChoice) {
      int countSelected = 0;
      for (int i = 0; i < songChoice.size(); i++) {
        if (songChoice.isSelected(i)) {
          countSelected++;
        }
      }
      if (countSelected == songChoice.size()) {
        manageForm.removeCommand(selectAllCommand);
        manageForm.addCommand(deselectAllCommand);
      } else {
        manageForm.removeCommand(deselectAllCommand);
        manageForm.addCommand(selectAllCommand);
      }
    }
  }

  /**
   * The gauge is shown on the calling thread, and the message is then built and sent on a new
   * thread so the UI is not held up.
   */
  private void sendSms() {
    smsSent = false;
    showGauge("Send SMS", "Dang gui tin ....");

    downloadThread = new Thread(new Runnable() {
      public final void run() {
        smsSent = false;
        String destination = "sms://8599",
            text = giftMode ? ("MK " + currentSongId + "mk " + phoneNumber) : ("MK " + currentSongId + "mk");
        MessageConnection sms = null;
        try {
          sms = (MessageConnection) Connector.open(destination);
          TextMessage msg = (TextMessage) sms.newMessage(MessageConnection.TEXT_MESSAGE);
          msg.setAddress(destination);
          msg.setPayloadText(text);
          sms.send(msg);
          smsSent = true;
        } catch (Throwable ex) {
          smsSent = false;
        }
        // Success is decided by send having returned; the connection is closed either way.
        if (sms != null) {
          try {
            sms.close();
          } catch (IOException ex) {
          }
        }

        // gui sms that bai
        if (!smsSent) {
          try {
            // Polls every 50 ms until no other prompt is up, then sets sendFailed so the resend
            // prompt blocks the others until answered.
            while (isDisplayBusy()) {
              Thread.sleep(50);
            }
          } catch (Exception ex) {
          }
          sendFailed = true;
          notifyForm.deleteAll();
          notifyForm.append("Tin nhan gui di khong thanh cong\nBan co muon gui lai khong ?");
          display.setCurrent(notifyForm);
          return;
        }

        // add to sent history
        String newRecValue;
        // History records join three fields with "#": a short name, a description and a timestamp,
        // for example "1234#Tai bai hat ma so: 1234#" followed by the time.
        final String sep = "#";
        if (giftMode) {
          newRecValue = "Gui tang " + currentSongId;
          newRecValue = newRecValue + sep + "Gui tang bai hat ma so: " + currentSongId;
          newRecValue = newRecValue + " den so may: " + phoneNumber;

          // reset:
          phoneNumber = "";
          giftMode = false;
          selectedSong = null;
        } else {
          newRecValue = currentSongId;
          newRecValue = newRecValue + sep + "Tai bai hat ma so: " + currentSongId;
        }
        newRecValue += sep + AppConfig.currentTimestamp();
        int result = KaraokeRecord.appendHistoryRecord(newRecValue);
        if (result != -1) {
          // The cached list is reloaded only if it was already loaded; otherwise showSentItems
          // loads it the next time it opens.
          if (sentItems != null) {
            sentItems = KaraokeRecord.readHistoryRecItems();
            System.gc();
          }
        }

        // The gauge is shown again while a reply is awaited; it appears only if no prompt has
        // become busy in the meantime.
        showGauge("Receive SMS", "Cho phan hoi tu may chu ...");
      }
    });
    downloadThread.start();
  }

  public boolean[] getSelectArray() {
    // Flags follow ListSongName; an entry with an empty name has no row, so it is not selected.
    boolean[] sArray = new boolean[ListSongName.length];
    // The short-circuit advances row only for named entries. Names ["A","","B"] read rows 0 and 1
    // into sArray[0] and sArray[2], and sArray[1] stays false.
    for (int i = 0, row = 0; i < sArray.length; i++) {
      sArray[i] = !ListSongName[i].name.equals("") && songChoice.isSelected(row++);
    }
    return sArray;
  }

  /**
   * Copies the current checkbox state into the selected flags of ListSongName, which play and save
   * rely on.
   */
  private void syncSelection() {
    boolean[] sArray = getSelectArray();
    for (int i = 0; i < sArray.length; i++) {
      ListSongName[i].selected = sArray[i];
    }
  }

  /**
   * Does nothing while a prompt is up. Repeated calls keep the first return target, because
   * frmGauge is never recorded as previousScreen.
   */
  public void showGauge(String title, String label) {
    if (isDisplayBusy()) {
      return;
    }
    if (display.getCurrent() != frmGauge) {
      previousScreen = display.getCurrent();
    }
    display.setCurrent(frmGauge);
    frmGauge.setTitle(title);
    gauge.setLabel(label);
  }

  /**
   * True while a rename, download, alert or resend prompt is awaiting an answer.
   */
  public boolean isDisplayBusy() {
    return renameShown || downloadShown || alertShown || sendFailed;
  }

  /**
   * Builds a new form on each call, with the current name prefilled in the field.
   */
  public void showRenameForm(String songName) {
    if (isDisplayBusy()) {
      return;
    }
    renameShown = true;
    // the download thread waits for this form's own answer, not an earlier one
    renameSubmitted = false;
    renameForm = new Form("Ten bai hat");
    newNameField = new TextField("Ten moi", songName, 30, TextField.ANY);
    renameForm.append(new StringItem("", "Ten bai hat da co trong list! Ban co dat ten file khac?"));
    renameForm.append(newNameField);
    renameForm.addCommand(new Command("Doi ten", Command.OK, 1));
    renameForm.addCommand(new Command("Khong tai", "Khong tai bai hat", Command.CANCEL, 2));
    renameForm.setCommandListener(this);
    if (display.getCurrent() != frmGauge) {
      previousScreen = display.getCurrent();
    }
    display.setCurrent(renameForm);
  }

  public boolean isSubmitRenameForm() {
    return renameSubmitted;
  }

  /**
   * With a FOREVER timeout only the OK command closes it, and that command's branch in
   * commandAction clears alertShown.
   */
  public void showAlert(String title, String message) {
    if (isDisplayBusy()) {
      return;
    }
    alertShown = true;
    if (display.getCurrent() != frmGauge) {
      previousScreen = display.getCurrent();
    }
    alert = new Alert(title, message, null, null);
    alert.setTimeout(Alert.FOREVER);
    alert.addCommand(new Command("OK", Command.BACK, 1));
    alert.setCommandListener(this);
    display.setCurrent(alert);
  }

  /**
   * Resets downloadChoice to 0 before showing, so a stale answer from an earlier prompt is not
   * read as this one's.
   */
  public void showDownloadSong(String songName, String songCode) {
    if (isDisplayBusy()) {
      return;
    }
    downloadShown = true;
    downloadChoice = 0;
    downloadForm = new Form("Tai bai hat");
    String data = "Tai bai hat \"" + songName + "\" (ma so " + songCode + ")?";
    downloadForm.append(new StringItem("", data));
    downloadForm.addCommand(new Command("Tai", "Tai bai hat", Command.OK, 1));
    downloadForm.addCommand(new Command("De sau", "Luu tin de tai sau", Command.CANCEL, 2));
    downloadForm.setCommandListener(this);
    if (display.getCurrent() != frmGauge) {
      previousScreen = display.getCurrent();
    }
    display.setCurrent(downloadForm);
  }

  public int getSubmitDownloadForm() {
    return downloadChoice;
  }

  /**
   * Rebuilds every checkbox row from ListSongName and checks each selected song's row as it is
   * appended.
   */
  public void manageListSong() {
    if (ListSongName == null) {
      showAlert("Loi ung dung", "Loi chuong trinh. Error: ListSongName == null");
      return;
    }
    songChoice.deleteAll();
    for (int i = 0; i < ListSongName.length; i++) {
      String sn = ListSongName[i].name;
      // Entries with empty names are skipped, so a song's row is the one just appended.
      if (!sn.equals("")) {
        songChoice.append(sn, noteImage);
        if (ListSongName[i].selected) {
          songChoice.setSelectedIndex(songChoice.size() - 1, true);
        }
      }
    }
    display.setCurrent(manageForm);
  }

  /**
   * Goes back to resumeScreen if one is set, which also restores gift mode when that screen is the
   * gift list. Otherwise it goes to previousScreen unless that is a transient prompt or the gauge.
   * In every other case it goes to the main menu.
   */
  public void showResumeScreen() {
    if (isDisplayBusy()) {
      System.out.println("isDisplayBusy");
      return;
    }
    if (resumeScreen != null) {
      System.out.println("resumeScreen2:" + resumeScreen.toString());
      display.setCurrent(resumeScreen);

      if (resumeScreen == giftSongList) {
        giftMode = true;
      }

      resumeScreen = null;
      previousScreen = null;
      return;
    }

    if (previousScreen != null && previousScreen != frmGauge && previousScreen != alert && previousScreen != renameForm && previousScreen != downloadForm
        && previousScreen != phoneForm) {
      System.out.println("resumeScreen:" + previousScreen.toString());
      display.setCurrent(previousScreen);
      previousScreen = null;
    } else {
      setActiveMenu();
    }
  }

  /**
   * History is read from storage only on first open. When there are no items, a placeholder row is
   * shown with only Back, and commandAction sends a selection of it back to the menu list.
   */
  public void showSentItems() {
    if (sentItems == null) {
      sentItems = KaraokeRecord.readHistoryRecItems();
    }
    sentItemsList = new List("Tin gui di", List.IMPLICIT);
    if (sentItems != null) {
      for (int i = 0; i < sentItems.length; i++) {
        sentItemsList.append(sentItems[i].name, null);
      }
    } else {
      showAlert("Loi ung dung", "Loi chuong trinh. Error: listSentItem == null");
      return;
    }
    if (sentItems.length == 0) {
      sentItemsList.append("Khong co tin luu", null);
    }
    sentItemsList.setCommandListener(this);
    sentItemsList.addCommand(new Command("Quay lai", Command.BACK, 1));
    if (sentItems.length > 0) {
      sentItemsList.addCommand(new Command("Chi tiet", Command.HELP, 2));
      sentItemsList.addCommand(new Command("Xoa", Command.ITEM, 3));
    }
    display.setCurrent(sentItemsList);
  }

  /**
   * Works the same way as showSentItems, for the stored received entries, with an extra download
   * command.
   */
  public void showSongUrl() {
    if (receivedItems == null) {
      receivedItems = KaraokeRecord.readRecItems();
    }
    receivedList = new List("Tin da nhan", List.IMPLICIT);
    if (receivedItems != null) {
      for (int i = 0; i < receivedItems.length; i++) {
        receivedList.append(receivedItems[i].name, null);
      }
    } else {
      showAlert("Loi ung dung", "Loi chuong trinh. Error: listSongUrl == null");
      return;
    }
    if (receivedItems.length == 0) {
      receivedList.append("Khong co tin luu", null);
    }
    receivedList.setCommandListener(this);
    receivedList.addCommand(new Command("Quay lai", Command.BACK, 1));
    if (receivedItems.length > 0) {
      receivedList.addCommand(new Command("Tai bai hat", Command.OK, 2));
      receivedList.addCommand(new Command("Chi tiet", Command.HELP, 3));
      receivedList.addCommand(new Command("Xoa", Command.ITEM, 4));
    }
    display.setCurrent(receivedList);
  }

  /**
   * Commands on the detail form go to itemDetailListener, which is told the item and that it came
   * from the sent list.
   */
  public void showSentItemDetail(RecItem selectedItem) {
    this.detailForm = new Form("Tin da gui");
    detailForm.append(selectedItem.url + " (thoi gian gui " + selectedItem.extra + ")");
    detailForm.addCommand(new Command("Quay lai", Command.BACK, 1));
    detailForm.addCommand(new Command("Xoa", Command.STOP, 2));
    detailForm.setCommandListener(itemDetailListener);
    itemDetailListener.sentMode = true;
    itemDetailListener.selectedItem = selectedItem;
    display.setCurrent(detailForm);
  }

  /**
   * The download command is offered only when the item's url is non-empty.
   */
  public void showSongUrlDetail(RecItem selectedItem) {
    this.detailForm = new Form("Tin nhan ve");
    detailForm.append(selectedItem.url + " (thoi gian nhan " + selectedItem.extra + ")");
    if (!selectedItem.url.equals("")) {
      detailForm.addCommand(new Command("Tai bai hat", Command.OK, 1));
    }
    detailForm.addCommand(new Command("Quay lai", Command.BACK, 1));
    detailForm.addCommand(new Command("Xoa", Command.STOP, 2));
    detailForm.setCommandListener(itemDetailListener);
    itemDetailListener.sentMode = false;
    itemDetailListener.selectedItem = selectedItem;
    display.setCurrent(detailForm);
  }

  /**
   * On a successful storage delete, copies every item except the matching id into an array one
   * shorter. If the delete fails, the list is kept as it was. Either way the list screen is
   * rebuilt.
   */
  public void delSendItem(RecItem delItem) {
    if (KaraokeRecord.deleteHistoryRecord(delItem.id)) {
      RecItem[] sentItemsNew = new RecItem[sentItems.length - 1];
      int newIndex = 0;
      for (int i = 0; i < sentItems.length; i++) {
        if (sentItems[i].id != delItem.id) {
          sentItemsNew[newIndex] = sentItems[i];
          newIndex++;
        }
      }
      sentItems = sentItemsNew;
      System.gc();
    }
    showSentItems();
  }

  public void delSongUrl(RecItem delItem) {
    if (KaraokeRecord.deleteRecord(delItem.id)) {
      RecItem[] songUrlNew = new RecItem[receivedItems.length - 1];
      int newIndex = 0;
      for (int i = 0; i < receivedItems.length; i++) {
        if (receivedItems[i].id != delItem.id) {
          songUrlNew[newIndex] = receivedItems[i];
          newIndex++;
        }
      }
      receivedItems = songUrlNew;
      System.gc();
    }
    showSongUrl();
  }

  /**
   * For data "1234#abc" the code is "1234" and the name is "abc".
   */
  public void downloadSongFromUrl(RecItem selectedItem) {
    // Stored data is "<code>#<name>"; data without the separator is reported as a bad message.
    int pos = selectedItem.data.indexOf("#");
    String songCode = "", songName = "";
    if (pos == -1) {
      showAlert("Loi ung dung", "Ung dung co loi! Tin luu khong chinh xac.");
      return;
    }

    songCode = selectedItem.data.substring(0, pos);
    // The name is appended to the push URL prefix to form the download address.
    songName = selectedItem.data.substring(pos + 1);

    // The stored item's id is passed along with the code and address.
    SongDownloadThread newThread = new SongDownloadThread(this, songCode, AppConfig.pushUrl + songName, selectedItem.id);
    newThread.start();
  }

  /**
   * Returns without showing anything while listNewSong is null.
   */
  public void showListNewSong() {
    if (listNewSong == null) {
      return;
    }

    newSongList = new List("DS bai hat moi", List.IMPLICIT);
    for (int i = 0; i < listNewSong.length; i++) {
      // Each row shows the song name and its code joined by " - ".
      newSongList.append(listNewSong[i].name + " - " + listNewSong[i].path, null);
    }
    newSongList.addCommand(new Command("Tai ve", Command.OK, 1));
    newSongList.addCommand(new Command("Gui tang", Command.HELP, 1));
    newSongList.addCommand(new Command("Quay lai", Command.BACK, 2));
    newSongList.setCommandListener(this);

    display.setCurrent(newSongList);
  }

  public void downloadListSong() {
    SongListLoader newThread = new SongListLoader(this);
    newThread.start();
  }

  /**
   * A new field is created on each call, so the number starts empty every time; commandAction
   * reads it from phoneField.
   */
  public final void showGiftPhoneForm() {
    phoneForm = new Form("So DT gui tang");
    phoneField = new TextField("Nhap so dien thoai", null, 12, TextField.NUMERIC);
    phoneForm.append(phoneField);
    phoneForm.addCommand(new Command("Gui", Command.OK, 1));
    phoneForm.addCommand(new Command("Quay lai", Command.BACK, 1));
    phoneForm.setCommandListener(this);

    display.setCurrent(phoneForm);
  }

  /**
   * Lists only songs with a non-empty path, which is the code that gets sent, and sets giftMode
   * before any choice is made.
   */
  public final void showGiftSongList() {
    giftMode = true;
    giftSongList = new List("Chon bai gui tang", List.IMPLICIT);
    for (int i = 0; i < ListSongName.length; i++) {
      if (!ListSongName[i].path.equals("")) {
        giftSongList.append(ListSongName[i].name, noteImage);
      }
    }
    giftSongList.addCommand(new Command("Chon", Command.OK, 1));
    giftSongList.addCommand(new Command("Nhap ma so", Command.ITEM, 2));
    giftSongList.addCommand(new Command("Quay lai", Command.BACK, 2));
    giftSongList.setCommandListener(this);

    display.setCurrent(giftSongList);
  }

  // Backlight control; does nothing.
  public void setLight(int n) {
  }
}
