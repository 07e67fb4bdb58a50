package unnamed;

import com.veldetra.KaraokeMain;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class KaraokeCanvas extends GameCanvas implements Runnable, PlayerListener
{

 private int currentSongIndex; // index cua bai dang phat

 public Thread playThread = null;

 private KaraokeMain main;

 private Lyrics song;

 private BitmapTextRenderer textRenderer;

 // Font chữ to
 private Font lyricFont;

 private Font smallFont;

 private StringItem statusItem;
 private Image logoImage;

 private Form alertForm;

 private Display display;

 private int screenWidth ;

 private int screenHeight;
 private int controlsY ;

 private int buttonWidth; // width of one control button

 // Player hold position( time ) in micro-second 1 second = 1,000,000 microsecond
 public Player p;
 public boolean playing;
 public boolean loadPending;
 public boolean showLoadingText;
 public boolean needsFullRedraw;
 // the player's volume control
 private VolumeControl volumeControl;
 public int volume=100;
 private int timer_volume=0;

 public boolean running = false;

 // sprite quan ly hinh nen
 Sprite sprite_BG;
 private int timer_background=0;
 private int slideDirection=0; //0-tren xuong, 1-phai sang, 2-trai sang, 3-duoi len, -1-dung yen
 private int step_move=0; // buoc di chuyen

 // lyric printing/highlighting
 private int line1Start; // first lyric part on the upper line
 private int line1End; // last lyric part on the upper line
 private int line2Start; // first lyric part on the lower line
 private int line2End; // last lyric part on the lower line
 private int line1X; // x coordinate of the upper line
 private int line2X; // x coordinate of the lower line
 private int highlightPos; // x position of current lyric position
 private int currentLineIndex; // lyric part being sung, -1 = none yet
 private boolean highlightOnFirstLine; // true -> the upper line is being sung
 private long media_time;
 private boolean redrawLine1;
 private boolean redrawLine2;
 private boolean redrawHighlight;
 public int upperLineY;
 public int lowerLineY;

 public boolean lyricsHidden = false; // lyric lines cleared during a long pause
 public boolean showHideLyricHint = false;
 public boolean countdownActive = false; // is counting down before next line starts
 public int countdownNumber = -1; // current countdown number, -1=no countdown

 private boolean redrawTime;
 private long secondTick; // media time of the last displayed second
 private int songDuration; // seconds left in the song
 private int displayMinutes;
 private int displaySeconds;

 private Sprite playButtonSprite; // control sprite
 private Sprite exitButtonSprite;
 private int selectedControl = 0;

 private int lastSelectedControl = -1;

 public boolean redrawControls;

 private final int FRAME_DELAY=100;

 public KaraokeCanvas(KaraokeMain midlet)
  {
   super(false);
   try
   {
    this.lyricFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    this.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    showLoadingText = false;
    needsFullRedraw = false;
    playing = false;
    loadPending = false;
    currentSongIndex = 0;
    redrawTime = true;
    display = Display.getDisplay(midlet);
    textRenderer = new BitmapTextRenderer();
    textRenderer.setFontMetrics(1, 1, 0);
    main = midlet;
    song = new Lyrics();
    screenHeight = AppConfig.screenHeight;
    screenWidth = AppConfig.screenWidth;
    Image image_control ;

    image_control =loadImage("/imgs/Control.png");
    buttonWidth=image_control.getWidth()/7;

    playButtonSprite =new Sprite(image_control,buttonWidth,image_control.getHeight()/2);
    image_control =loadImage("/imgs/Control_Exit.png");

    exitButtonSprite =new Sprite( image_control, image_control.getWidth()/2,image_control.getHeight());

    // Phim chuc nang
    controlsY = screenHeight - image_control.getHeight() ;

    Image image=loadImage("/imgs/BG.png");
    sprite_BG=new Sprite(image, screenWidth,image.getHeight());

    sprite_BG.setFrame(0);

    logoImage = loadImage("/imgs/logo.png");

    // status form shown when a song fails to load
    statusItem = new StringItem("", "");
    alertForm = new Form("Thong bao");
    alertForm.append(statusItem);
    alertForm.addCommand(new Command("Man hinh chinh", Command.EXIT, 1));
    alertForm.setCommandListener(new CommandListener()
    {
     public void commandAction(Command c, Displayable d)
     {
      main.setActiveMenu();
     }
    });

   }
   catch(Exception e)
   {
    e.printStackTrace();
   }

  }

 private static Image loadImage(String path) {
  Image image=null;
  try{image=Image.createImage(path);
  }catch (IOException e){}
  return image;
 }

 public final void startPlayback()
  {
   int size = 0;
   for (int i = 0; i < main.ListSongName.length; i++) {
    if (main.ListSongName[i].selected)
     size += 1;
   }

   if (size == 0)
   {
    main.showAlert("DS bai hat", "Xin chon bai hat truoc khi play");
    return;
   }

   // playback starts at the first selected song
   currentSongIndex = 0;
   while (!main.ListSongName[currentSongIndex].selected)
    currentSongIndex++;

   // the song is loaded at the start of the next run loop pass
   loadPending = true;
   showLoadingText = true;

   selectedControl = 0;
   lastSelectedControl = 0;
   redrawControls = false;

   playing = false;
   needsFullRedraw = true;
   int lineTop = controlsY - AppConfig.itemHeight;
   upperLineY = lineTop + 1 ;
   lowerLineY = lineTop + 17 ;
   line2End = -1;
   line2Start = -1;
   line1End = -1;
   line1Start = -1;
   currentLineIndex = -1;
   highlightPos = -1;
   media_time = 0;
   line2X = 0;
   line1X = 0;
   redrawHighlight = false;
   redrawLine2 = false;
   redrawLine1 = false;
   lyricsHidden = false;
   slideDirection = -1;
   timer_background=0;
  }

 @Override
 public final void paint(Graphics g)
  {
   // draws the off-screen buffer that flushGraphics shows
   super.paint(g);
  }

 // game main loop
 @Override
 public final void run()
  {
   Graphics g = this.getGraphics();

   while (running)
   {
    // Thong bao dang tai bai hat
    if (showLoadingText)
    {
     g.setColor(0x393939);
     g.fillRect(0, 0, AppConfig.screenWidth, AppConfig.screenHeight);
     g.setColor(0xFFFFFF);
     g.setFont(smallFont);
     String text = "Xin doi 1 lat" ;
     textRenderer.drawText(g, (screenWidth - (text.length() << 3)) / 2, 80, text);

     g.drawImage(logoImage, (screenWidth - logoImage.getWidth()) / 2, 35, Graphics.TOP | Graphics.LEFT);

     showLoadingText = false;
     this.flushGraphics();
    }

    updatePlayback();
    handleKeys();

    // wait until all keys are released
    boolean validKey = true;
    // Busy-waits until every key is released so a held key acts once per press.
    while (validKey)
    {
     validKey = (this.getKeyStates() != 0);
    }
    if (running)
    {
     render(this.getGraphics());
    }
    try
    {
     Thread.sleep(FRAME_DELAY);
    }
    catch (Exception e)
    {
    }
   }
  }

 // Dong bo loi nhac theo time phat va di chuyen hinh nen.
 private void updatePlayback()
  {

   // While the volume box is shown (timer_volume > 0) the background neither slides nor changes.
   if(timer_volume==0)
   {
    if(slideDirection!=-1)
    {
     // background is sliding into place
     step_move++;
     // step_move is always 1 here, so the background slides 6 pixels every frame; each case snaps
     // to 0 once within 6 pixels, then stops the slide.
     if(step_move>0)
     {
      step_move=0;
      switch (slideDirection) {
       case 0:
        if(sprite_BG.getY()>-6)
         sprite_BG.setPosition(0, 0);
        else
         sprite_BG.setPosition(0, sprite_BG.getY()+6);

        if(sprite_BG.getY()==0)
         slideDirection = -1;
        break;
       case 1:
        if(sprite_BG.getX()<6)
         sprite_BG.setPosition(0, 0);
        else
         sprite_BG.setPosition(sprite_BG.getX()-6, 0);
        if(sprite_BG.getX()==0)
         slideDirection = -1;
        break;
       case 2:
        if(sprite_BG.getX()>-6)
         sprite_BG.setPosition(0, 0);
        else
         sprite_BG.setPosition(sprite_BG.getX()+6, 0);
        if(sprite_BG.getX()==0)
         slideDirection = -1;
        break;
       case 3:
        if(sprite_BG.getY()<6)
         sprite_BG.setPosition(0, 0);
        else
         sprite_BG.setPosition(0, sprite_BG.getY()-6);
        if(sprite_BG.getY()==0)
         slideDirection = -1;
        break;
       default:
        break;
      }
     }
    }
    else
    {
     // after a while pick the next background frame and a random slide direction
     timer_background++;
     // About 100 frames of 100 ms each between background changes.
     if(timer_background>100)
     {
      timer_background=0;
      // The seed is the media time; a negative remainder is turned positive so the direction is 0
      // to 3. The sprite is then placed one full screen off-side and slides back in.
      this.slideDirection =new Random(media_time).nextInt() % 4;
      if (this.slideDirection<0)
       this.slideDirection*=-1;
      this.sprite_BG.nextFrame();
      step_move=0;
      switch (slideDirection) {
       case 0:
        sprite_BG.setPosition(0, -sprite_BG.getHeight());
        break;
       case 1:
        sprite_BG.setPosition(sprite_BG.getWidth(), 0);
        break;
       case 2:
        sprite_BG.setPosition(-sprite_BG.getWidth(), 0);
        break;
       case 3:
        sprite_BG.setPosition(0, sprite_BG.getHeight());
        break;
       default:
        break;
      }
     }
    }
   }

   if (loadPending)
   {
    loadPending = false;

    loadSong();
   }
   // if player not running, do not process
   if (!this.playing)
   {
    return;
   }
   try
   {
    // Lyrics and the clock follow the player's media time, so they advance only while it is
    // started.
    if (p.getState() == Player.STARTED)
    {
     media_time = p.getMediaTime();

     // Nothing happens after the last part; lyricTimes holds start times in microseconds.
     if (this.currentLineIndex < song.lyricCount - 1)
     {
      // time (microseconds) remaining to the next lyric part
      long remaining = song.lyricTimes[this.currentLineIndex + 1]
                       - media_time;
      if (remaining <= 0)
      {
       // The highlight moves right by the pixel width of the part just finished (8 pixels per
       // character); -1 means nothing is highlighted yet, so it starts at the upper line's x.
       if (this.highlightPos != -1)
        this.highlightPos += song.lyricTexts[this.currentLineIndex].length() << 3;
       else
        this.highlightPos = this.line1X;

       this.currentLineIndex++;

       if (currentLineIndex < song.lyricCount)
       {
        // upper line finished: continue on the lower line, refill the upper one
        if (highlightOnFirstLine && currentLineIndex > this.line1End)
        {
         this.highlightOnFirstLine = false;
         this.highlightPos = this.line2X;
         this.setOneLineLyrics(this.line2End + 1, true, false);
         this.redrawLine1 = true;
        }
        // lower line finished: continue on the upper line, refill the lower one
        if (!highlightOnFirstLine && currentLineIndex > this.line2End)
        {
         this.highlightOnFirstLine = true;
         this.highlightPos = this.line1X;
         this.setOneLineLyrics(this.line1End + 1, false, false);
         this.redrawLine2 = true;
        }
        redrawHighlight = true;
       }
       // The next part has started, so 0 ends any running countdown; render clears the digit and
       // resets the countdown on the next frame.
       if (countdownActive)
       {
        countdownNumber = 0;
       }
      }
      else
      if (countdownActive)
      {
       // bring the lyrics back 5 seconds before the next line
       if (remaining <= 5000000L && lyricsHidden)
       {
        this.setOneLineLyrics(this.currentLineIndex + 1, true, true);
        this.setOneLineLyrics(this.line1End + 1, false, false);
        redrawLine1 = true;
        redrawLine2 = true;
        highlightOnFirstLine = true;
        highlightPos = -1;
        lyricsHidden = false;
       }
       else
       // in the remaining seconds drop the countdown numbers one by one
       if (remaining <= 3000000L)
       {
        if (remaining > 2000000L)
        {
         if (countdownNumber == -1)
         {
          countdownNumber = 3;
         }
        }
        else
        if (remaining > 1000000L)
        {
         if (countdownNumber == 4)
         {
          countdownNumber = 2;
         }
        }
        else
        {
         if (countdownNumber == 4)
         {
          countdownNumber = 1;
         }
        }
       }
      }
      else
      {
       // a long pause before the next line: hide the lyrics and count down
       if (remaining >= 8000000L)
       {
        lyricsHidden = true;
        showHideLyricHint = true;
        countdownActive = true;
       }
      }
     }

     // Media time is in microseconds; each whole second passed counts the displayed remaining time
     // down by one and moves secondTick one second on, so a slow frame catches up one second per
     // frame.
     int elapsed = (int)(this.media_time - this.secondTick);
     if (elapsed >= 1000000)
     {
      this.songDuration--;
      this.displaySeconds--;
      if (displaySeconds < 0)
      {
       this.displaySeconds = 59;
       this.displayMinutes--;
      }
      this.secondTick += 1000000L;
      this.redrawTime = true;
     }

    }
   }
   catch (Exception e)
   {
    e.printStackTrace();
   }

  }

 // Xử lý key giữa danh sách nút, volume, play/pause, next/prev và exit.
 private void handleKeys()
  {
   int keys = this.getKeyStates();

   if ((keys & LEFT_PRESSED) != 0)
   {
    // Six controls, 0 to 5, wrap around at both ends.
    selectedControl = selectedControl > 0 ? selectedControl - 1 : 5;
   }

   if ((keys & RIGHT_PRESSED) != 0)
   {
      selectedControl = selectedControl < 5 ? selectedControl + 1 : 0;
   }

   // Volume moves in steps of 5 within 0..100; timer_volume = 10 shows the volume box for 10
   // frames. At a limit the level is not set again.
   if ((keys & UP_PRESSED) != 0)
     {
    volume+=5;
    if (volume>100)
     volume=100;
    else if (volumeControl != null)
     volumeControl.setLevel(volume);
    timer_volume=10;
   }

   if ((keys & DOWN_PRESSED) != 0)
   {
    volume-=5;
    if (volume<0)
    {
     volume=0;
    }
    else if (volumeControl != null)
     volumeControl.setLevel(volume);
    timer_volume=10;
   }

   if ((keys & FIRE_PRESSED) != 0)
   {
    switch (selectedControl)
    {
     // play / pause
     case 0:
      if (p == null)
       return;
      try
      {
       if (p.getState() == Player.STARTED)
       {
        playing = false;
        p.stop();
       }
       else
       {
        p.start();
        playing = true;
       }
       this.redrawControls = true;
       return;
      }
      catch (MediaException e)
      {
       e.printStackTrace();
       return;
      }
     // replay from the beginning
     case 1:
      if (p == null)
       return;
      try
      {
       // Replay only acts while the song is playing; it stops the player, rewinds, and resets the
       // clock and the first two lyric lines.
       if (p.getState() == Player.STARTED)
       {
        playing = false;
        p.stop();
        p.setMediaTime(0);
        // Duration is in microseconds; e.g. 215,000,000 gives 215 s, shown as 3:35.
        this.songDuration = (int)(p.getDuration() / 1000000L);

        this.displaySeconds = this.songDuration % 60;
        this.displayMinutes = (this.songDuration - this.displaySeconds) / 60;
        this.secondTick=0;
        this.redrawTime = true;

        // This two line code will load back the first line
        setOneLineLyrics(0, true, true);
        setOneLineLyrics(this.line1End + 1, false, false);
        highlightOnFirstLine = true;
        redrawLine2 = true;
        redrawLine1 = true;

        currentLineIndex = -1;
        highlightPos = -1;
        this.redrawControls = true;
        this.countdownActive = true;
       }
       return;
      }
      catch (MediaException e)
      {
       return;
      }

     // next song
     case 2:
      stopPlayer();
      this.nextSong();
      return;

     // previous song
     case 3:
      stopPlayer();
      this.previousSong();
      return;
     case 5:
      stopPlayer();

      this.running = false;
      this.playThread = null;
      // Waits for the key to be let go here, so the release reaches this canvas and not the menu.
      while (this.getKeyStates() != 0)
      {
      }
      this.main.setActiveMenu();
      break;
     default:
      break;
    }
   }
  }

 private void render(Graphics g)
  {
   if (this.needsFullRedraw)
   {
    // A full redraw paints all buttons, then the selected one highlighted over them, then the
    // background and logo, then the whole song text.
    for (int i = 0; i < 6; i++)
    {
     drawControl(g, i, false);
    }
    drawControl(g, selectedControl, true);
    this.sprite_BG.setPosition(0, 0);
    this.sprite_BG.paint(g);
    needsFullRedraw = false;

    g.drawImage(logoImage, screenWidth - 5, 5, Graphics.TOP | Graphics.RIGHT);

    drawLyrics(g, 25);

   }

   int pos;

   g.setClip(0, 0, screenWidth, screenHeight);

   // Painting Background
   if ((this.timer_background==0)&&(this.timer_volume==0))
   {
    if(slideDirection==3)
    {
     // Sliding up from below is clipped to the background height so it does not paint over the
     // lyrics and buttons.
     g.setClip(0, 0, screenWidth, this.sprite_BG.getHeight());
     this.sprite_BG.paint(g);
     g.setClip(0, 0, screenWidth, screenHeight);
    }
    else{
     this.sprite_BG.paint(g);
    }
    g.drawImage(logoImage, screenWidth - 5, 5, Graphics.TOP | Graphics.RIGHT);

    redrawTime = true;
   }

   if (this.timer_volume==10)
   {
    // Draw the volume control box
    int boxYBottom = this.sprite_BG.getHeight() - 10;

    // The triangle's tip x and height scale with volume; at 50 on a 176-wide screen x = 154 * 50 /
    // 100 = 77 and height = 8.
    int indicatorX = (screenWidth - 22) * volume / 100;
    int indicatorY = boxYBottom - 2;

    g.setColor(0xffffff);
    g.fillRect(20, boxYBottom - 20, screenWidth - 20 * 2, 20);

    g.setColor(0x384D59);
    g.fillTriangle(22, indicatorY, indicatorX, indicatorY, indicatorX,indicatorY-16*volume/100);
   }

   // volume box timeout: restore the background
   if (timer_volume>0) {
    this.timer_volume--;
    if(timer_volume==0)
    {
     if(this.timer_background==0)
      timer_background=1;
     this.slideDirection = -1;
     this.step_move = 0;
     sprite_BG.setPosition(0, 0);
     sprite_BG.paint(g);
     g.drawImage(logoImage, screenWidth - 5, 5, Graphics.TOP | Graphics.RIGHT);
     this.redrawTime = true;
    }
   }

   // song time
   if (redrawTime)
   {
   g.setColor(0x384D59);
   g.fillRect(0, 0, 40, 15);
    pos = 3;
    g.setColor(0xffff00);
    // Seconds below 10 get a leading zero, e.g. 3:05.
    if(this.displaySeconds>=10L)
     this.textRenderer.drawText(g, pos, 1, this.displayMinutes + ":"
      + this.displaySeconds);
    else
     this.textRenderer.drawText(g, pos, 1, this.displayMinutes + ":0"
      + this.displaySeconds);
    this.redrawTime = false;
   }

   if (this.showHideLyricHint)
   {
    g.setColor(0x393939);
    g.fillRect(0, upperLineY - 1, screenWidth, 32);

    g.setColor(0xffffff);
    String text = "Hide lyric" ;
    this.textRenderer.drawText(g, (screenWidth - (text.length() << 3)) / 2, (this.upperLineY + this.lowerLineY) / 2, text);

   this.showHideLyricHint = false;

   }

   // upper lyric line
   if (this.redrawLine1)
   {
    g.setColor(0x393939);
    g.fillRect(0, upperLineY - 1, screenWidth, 16);

		if ( (this.line1Start != -1) && (this.line1End != -1))
		{
			String lyrics = "";
			for (int i = this.line1Start; i <= this.line1End; i++)
			{
			 lyrics += song.lyricTexts[i];
			}
			g.setColor(0xffffff);
			this.textRenderer.drawText(g, line1X, this.upperLineY, lyrics);
		}

    this.redrawLine1 = false;
   }

   // lower lyric line
   if (this.redrawLine2)
   {
    g.setColor(0x393939);
    g.fillRect(0, lowerLineY - 1, screenWidth, 16);

     if ((this.line2Start != -1) && (this.line2End != -1))
     {
      String lyrics = "";
      for (int i = this.line2Start; i <= this.line2End; i++)
      {
       lyrics += song.lyricTexts[i];
      }
      g.setColor(0xffffff);
      this.textRenderer.drawText(g, this.line2X, this.lowerLineY, lyrics);
     }

  this.redrawLine2 = false;
  }

   // highlight the lyric part being sung
   if (this.redrawHighlight)
   {
    g.setColor(0x00ff00);
    this.textRenderer.drawText(g, this.highlightPos,
      highlightOnFirstLine ? this.upperLineY : this.lowerLineY,
      song.lyricTexts[this.currentLineIndex]);
    this.redrawHighlight = false;
   }

   // Draw the pending digit left of the upper line, then mark it drawn (4); a 0 clears the spot
   // and ends the countdown.
   if (countdownNumber >= 0 && countdownNumber <= 3 && countdownActive)
   {
    g.setColor(0x393939);
    g.fillRect(line1X - 2 * 8, upperLineY - 1, 8, 16);
    if (countdownNumber > 0)
    {
	  g.setColor(0xffff00);
    this.textRenderer.drawText(g, line1X - 2 * 8, upperLineY, String.valueOf(countdownNumber));
     // 4 = number drawn, wait for the next one
     countdownNumber = 4;
    }
    else
    {
     countdownNumber = -1;
     countdownActive = false;
    }
   }

   // Only the previous and the new selected buttons are redrawn when the selection moves.
   if (lastSelectedControl != selectedControl)
   {
    this.drawControl(g, lastSelectedControl, false);
    this.drawControl(g, selectedControl, true);
    lastSelectedControl = selectedControl;
   }
   // play/pause button changed state
   if (this.redrawControls)
   {
    this.redrawControls = false;
    this.drawControl(g, 0, false);
    if (this.selectedControl == 0)
    {
     this.drawControl(g, 0, true);
    }
   }
   this.flushGraphics();
  }

 // Fills one lyric line with the parts starting at start that fit the screen width.
 private void setOneLineLyrics(int start, boolean firstLine, boolean withCountdown)
 {
  if (start < song.lyricCount && start >= 0)
  {
   int maxWidth = screenWidth - 12;
   if (withCountdown)
   {
    // leave room for the countdown number
    maxWidth -= 8;
   }
   int width = 0;
   int lineWidth = 0;
   int end = start;
   char last = 'a';
   // Parts are taken while their total width fits; the loop stops early after a part ending in '.'
   // or '\r', so a sentence end closes the line. A null part is skipped.
   while (end < song.lyricCount)
   {
    if (song.lyricTexts[end] == null)
    {
     end++;
     continue;
    }
    // Each part is measured as 8 pixels per character, the same fixed width the highlight uses, so
    // width grows by length << 3. Example: a 5-character part adds 40.
    if ((width += song.lyricTexts[end].length() << 3) > maxWidth)
    {
     // The part that overflowed is dropped; if the part before it does not end in a space, '.',
     // ',' or '\r', one more is dropped so a word is not split. This assumes at least two parts
     // fit, otherwise end falls below start.
     end--;
     if ((last = song.lyricTexts[end].charAt(song.lyricTexts[end].length() - 1)) != ' '
       && last != '.' && last != ',' && last != '\r')
     {
      // do not break a word
      end--;
      lineWidth -= song.lyricTexts[end + 1].length() << 3;
     }
     break;
    }
    // lineWidth keeps the width of the parts accepted so far, used for centring.
    lineWidth = width;
    if ((last = song.lyricTexts[end].charAt(song.lyricTexts[end].length() - 1)) == ' '
      && song.lyricTexts[end].length() >= 2)
    {
     last = song.lyricTexts[end].charAt(song.lyricTexts[end].length() - 2);
    }
    if (last == '.' || last == '\r')
    {
     break;
    }
    end++;
   }
   // Running off the list leaves end one past the last part; it must point at the last part
   // because callers use end + 1 as the next start.
   if (end == song.lyricCount)
   {
    end--;
   }
   if (firstLine)
   {
    this.line1Start = start;
    line1End = end;
    // Centre the line: with a 176-wide screen and 96 pixels of text, x = (176 - 96) / 2 = 40.
    line1X = (screenWidth - lineWidth) / 2;
    if (last == ' ')
    {
     line1X += 4;
    }
    if (withCountdown)
    {
     // The upper line is moved 8 pixels right to make room for the countdown digit drawn at line1X
     // - 16.
     line1X += 8;
     return;
    }
   }
   else
   {
    line2Start = start;
    line2End = end;
    line2X = (screenWidth - lineWidth) / 2;
    if (last == ' ')
    {
     line2X += 4;
    }
    if (withCountdown)
    {
     line2X += 4;
    }
   }
   return;
  }
  // A start outside 0..lyricCount-1 marks the line empty (-1), which render checks before building
  // its text.
  if (firstLine)
  {
   this.line1Start = -1;
   line1End = -1;
   return;
  }
  line2Start = -1;
  line2End = -1;
 }

 // nạp lyric và tạo player cho bài hiện tại
 private void loadSong()
 {
   String pathMidi ="";
  // A name containing ".mid" is read from the application's own resources; others get the
  // configured prefix plus an optional "#fragment".
  if (this.main.ListSongName[currentSongIndex].name.indexOf(".mid")>-1)
   pathMidi ="/" + this.main.ListSongName[currentSongIndex].name;
  else
  {
   pathMidi =AppConfig.filePrefix+this.main.ListSongName[currentSongIndex].name;
   if (!this.main.ListSongName[currentSongIndex].path.equals(""))
   pathMidi +="#" + this.main.ListSongName[currentSongIndex].path;
  }

  this.needsFullRedraw = true;
  if (p != null)
  {
   stopPlayer();
  }
  // loads the lyrics text and timings
  int resultCode = song.open(pathMidi);

  // Load codes 1 to 3 are failures shown on the alert form; the song is not played.
  switch (resultCode)
  {
   case 1:
    statusItem.setText("Bo nho dien thoai day");
    display.setCurrent(alertForm);
    return;

   case 2:
    // The name shown skips the first six characters of the path.
    statusItem.setText("Bai hat " + pathMidi.substring(6) +
                       " Co the da bi hong, xin vui long download lai");
    display.setCurrent(alertForm);
    return;

   case 3:
    statusItem.setText("Loi trong qua trinh ghi/doc file");
    display.setCurrent(alertForm);
    return;

    default:
    break;
  }
  try
  {

   p = null;
   ByteArrayOutputStream output = new ByteArrayOutputStream();
   InputStream is = song.input;
   if(is==null)
    System.out.println("is == null");
   byte buf[] = new byte[1024];
   int available;
   // đọc nhạc vô bộ nhớ
   while ((available = is.read(buf))>0)
   {
    output.write(buf, 0, available);
   }
   p = Manager.createPlayer(new ByteArrayInputStream(output.toByteArray()), "audio/midi");
   if (p != null)
   {
     p.realize();
    p.prefetch();
    p.start();
    p.addPlayerListener(this);

    // Volume is set from the current field so the level carries over between songs.
    this.volumeControl = (VolumeControl) p.getControl("VolumeControl");
    volumeControl.setLevel(volume);

    // song duration in seconds
    this.songDuration = (int)(p.getDuration() / 1000000L);
    this.displaySeconds = this.songDuration % 60;
    this.displayMinutes = (this.songDuration - this.displaySeconds) / 60;
    this.secondTick = 0;
    this.redrawTime = true;

   }
  }
  catch (MediaException e)
  {
   e.printStackTrace();
   statusItem.setText("May ban ko ho tro viec play nhac. " + e.toString());
   display.setCurrent(alertForm);
   return;
  }
  catch (IOException e)
  {
   statusItem.setText("Ko doc duoc file nhac: " + pathMidi);
   display.setCurrent(alertForm);
   return;
  }
  catch (OutOfMemoryError e)
  {
   statusItem.setText("Bo nho dien thoai day!");
   display.setCurrent(alertForm);
   return;
  }
  catch (Exception e)
  {
   statusItem.setText("May ban ko ho tro viec play nhac. " + e.toString());
   display.setCurrent(alertForm);
   return;
  }

  // Start a song with the upper line reserving countdown room and the lower line continuing after
  // it.
  setOneLineLyrics(0, true, true);
  setOneLineLyrics(this.line1End + 1, false, false);
  redrawLine1 = true;
  redrawLine2 = true;
  highlightOnFirstLine = true;
  currentLineIndex = -1;
  highlightPos = -1;
  this.lyricsHidden = false;
  this.showHideLyricHint = false;
  this.countdownActive = true;
  this.countdownNumber = -1;
  needsFullRedraw = true;
  playing = true;
 }

 // Sang bai ke
 private void nextSong()
  {
   ++this.currentSongIndex;
   if (this.currentSongIndex >= this.main.ListSongName.length)
   {
    this.currentSongIndex = 0;
   }

   int i = 0;
   // Moves forward, wrapping, to the next selected song; i counts checked entries so the search
   // ends if none is selected.
   while (!this.main.ListSongName[this.currentSongIndex].selected &&
          i < this.main.ListSongName.length)
   {
    ++this.currentSongIndex;
    ++i;
    if (this.currentSongIndex >= this.main.ListSongName.length)
    {
     this.currentSongIndex = 0;
    }
   }
   if (i == this.main.ListSongName.length)
   {
    main.showAlert("DS bai hat", "Xin chon bai hat truoc khi play");
    return;
   }

   loadSong();
  }

 private void previousSong()
  {

   --this.currentSongIndex;
   if (this.currentSongIndex < 0)
   {
    this.currentSongIndex = this.main.ListSongName.length - 1;
   }

   int i=0;
   // Same as nextSong but moving backwards.
   while (!this.main.ListSongName[this.currentSongIndex].selected &&
          i < this.main.ListSongName.length)
   {
    --this.currentSongIndex;
    ++i;
    if (this.currentSongIndex < 0)
    {
     this.currentSongIndex = this.main.ListSongName.length - 1;
    }
   }
   if (i == this.main.ListSongName.length)
   {
    main.showAlert("DS bai hat", "Xin chon bai hat truoc khi play");
    return;
   }

   loadSong();
  }

 private void stopPlayer()
  {
   playing = false;
   this.currentLineIndex = -1;
   redrawHighlight = false;
   try
   {
    if (p != null)
    {
     // A player is stopped only when started or prefetched, then released and dropped.
     if ( (p.getState() == Player.STARTED) ||
         (p.getState() == Player.PREFETCHED))
     {
      p.stop();
     }
     p.deallocate();
     p.close();
     p = null;
    }
   }
   catch (Exception e)
   {
    e.printStackTrace();
   }
  }

 private void drawControl(Graphics g, int cmdID,
                          boolean selected)
 	{

   // Buttons sit side by side, buttonWidth apart, shifted 1 pixel left.
   int buttonX=buttonWidth * cmdID-1;
   int frame;
   if(cmdID!=5)
   {
    this.playButtonSprite.setPosition(buttonX, controlsY);

    // button frame
    frame = 6;
    if(selected)
    frame += 7;

    this.playButtonSprite.setFrame(frame);

    this.playButtonSprite.paint(g);
   }
   else
    this.exitButtonSprite.setPosition(buttonX, controlsY);
   if(cmdID==5)
   {
    frame = selected?1:0;
    this.exitButtonSprite.setFrame(frame);
    this.exitButtonSprite.paint(g);
    return;
   }
   else
   {
    frame = 0;
    if(cmdID ==0)
    {
     // Play/pause shows frame 0 or 7 while playing and 1 or 8 when stopped; other buttons use
     // cmdID + 1 or cmdID + 8.
     frame = playing ? (selected ? 7 : 0) : (selected ? 8 : 1);
    }
    else
    {
     frame = cmdID + (selected?8:1);
    }
   }
   // button icon
   this.playButtonSprite.setFrame(frame);
   this.playButtonSprite.paint(g);
  }

 // Draws the song's plain text word-wrapped and centered, starting at height
 private void drawLyrics(Graphics g, int height)
  {
   // count spaces to get the number of words
   int spaceCount = 0;

   for (short i = 0; i < song.title.length(); i++)
   {
    if (song.title.charAt(i) == ' ')
    {
     spaceCount++;
    }
   }

   // There is one word more than spaces, so repeated spaces give empty words.
   String[] words = new String[spaceCount + 1];

   // split the text into words
   int k = 0;
   words[k] = "";
   for (short i = 0; i < song.title.length(); i++)
   {
    if (song.title.charAt(i) == ' ')
    {

     k++;
     if (k < words.length)
     {
      words[k] = "";
     }
    }
    else
    {
     words[k] += song.title.charAt(i);
    }
   }

   int lineY = height;
   String string_printedOut = new String("");

   int lineCount = 0;
   g.setFont(this.lyricFont);

   for (short i = 0; i < words.length; i++)
   {

    // A word that is just "\" forces a line break.
    if (!words[i].equals("\\"))
    {
     string_printedOut += words[i] + " ";

     // if next word would make it too long, force line feed
     if ((i < words.length - 1) &&
         (lyricFont.stringWidth(string_printedOut +
                                words[i + 1]) > screenWidth - 10))
     {
      // Each line stands one font height and 3 pixels below the one before.
      lineY = height + 3 + lineCount * (lyricFont.getHeight() + 3);
      g.setColor(0x000000); // shadow color
      g.drawString(string_printedOut, screenWidth / 2 + 2, lineY + 1, Graphics.TOP | Graphics.HCENTER);
      g.setColor(0xffff00); // text color
      g.drawString(string_printedOut, screenWidth / 2, lineY, Graphics.TOP | Graphics.HCENTER);
      string_printedOut = "";
      lineCount++;
     }
    }
    else
    {
     // "\" forces a line feed
     lineY = height + 3 + lineCount * (lyricFont.getHeight() + 3);
     g.setColor(0x000000); // shadow color
     g.drawString(string_printedOut, screenWidth / 2 + 2, lineY + 1, Graphics.TOP | Graphics.HCENTER);
     g.setColor(0xffff00); // text color
     g.drawString(string_printedOut, screenWidth / 2, lineY, Graphics.TOP | Graphics.HCENTER);
     string_printedOut = "";
     lineCount++;
    }
   }
   // This compares references, not text; after a break the variable holds the "" literal, so the
   // last line is drawn only when there is text left.
   if (string_printedOut != "")
   {
    lineY = height + 3 + lineCount * (lyricFont.getHeight() + 3);
    g.setColor(0x000000); // shadow color
    g.drawString(string_printedOut, screenWidth / 2 + 2, lineY + 1, Graphics.TOP | Graphics.HCENTER);
    g.setColor(0xffff00); // text color
    g.drawString(string_printedOut, screenWidth / 2, lineY, Graphics.TOP | Graphics.HCENTER);
   }
   g.setFont(this.smallFont);
  }

 @Override
 public final void showNotify()
  {
   super.showNotify();
   running = true;
   if (playThread == null)
   {
    playThread = new Thread(this);
    playThread.start();
   }
  }

 /**
  * Handles player events: at the end of a song or on error, play the next one.
  */
 public final void playerUpdate(Player player, String event, Object eventData)
 {
  // The end of a song or a player error moves on to the next selected song.
  if (event.equals(PlayerListener.END_OF_MEDIA) ||
      event.equals(PlayerListener.ERROR))
  {
   playing = false;

   this.nextSong();
  }
 }

 // touch on the control bar
 @Override
 public final void pointerPressed(int x, int y)
  {
   // Only touches on the control bar are handled.
   if (y < controlsY)
   {
    return;
   }
   int buttonX;

   // find the touched button
   for (int i = 0; i < 6; i++)
   {
    buttonX = i * buttonWidth - 1;
    if (x >= buttonX && x < buttonX + buttonWidth)
    {
     selectedControl = i;
     break;
    }
   }

   // A touch outside every button leaves the last selection and acts on it.
   switch (selectedControl)
   {
    case 0:
     if (p == null)
      return;
     try
     {
      if (p.getState() == Player.STARTED)
      {
       p.stop();
       playing = false;
      }
      else
      {
       p.start();
       playing = true;
      }
      redrawControls = true;
      return;
     }
     catch (MediaException e)
     {
      e.printStackTrace();
      return;
     }
      //Replay
    case 1:
     if (p == null)
      return;
     try
     {
      if (p.getState() == Player.STARTED)
      {
       p.stop();
       // set media time to begining of the song
       p.setMediaTime(0);
       this.songDuration = (int)(p.getDuration() / 1000000L);
       this.displaySeconds = this.songDuration % 60;
       this.displayMinutes = (this.songDuration - this.displaySeconds) / 60;
       this.secondTick = 0;
       this.redrawTime = true;
       // This two line code will load back the first line
       setOneLineLyrics(0, true, true);
       setOneLineLyrics(this.line1End + 1, false, false);
       highlightOnFirstLine = true;
       redrawLine2 = true;
       redrawLine1 = true;
       currentLineIndex = -1;
       highlightPos = -1;
       playing = false;
       this.redrawControls = true;
       this.countdownActive = true;
      }
      return;
     }
     catch (MediaException e)
     {
      return;
     }

    case 2:
     stopPlayer();
     this.nextSong();
     return;

    case 3:
     stopPlayer();
     this.previousSong();
     return;
    case 5:
     stopPlayer();
     this.running = false;
     this.playThread = null;
     this.main.setActiveMenu();
     break;
    default:
     break;
   }
  }
}
