/*
 * Shows one of three full-canvas views, chosen by the constructor used. The no-argument
 * constructor decodes Globals.currentFile into an image that keys and drags pan and that a double
 * tap or the star key scales to fit. The (boolean, String) constructor starts a thread in run that
 * creates a Player from the path, or from a file stream when the address fails, and paint draws a
 * panel with the name, volume bars and elapsed time. The (MenuScreen, int, String) constructor
 * edits a colour digit by digit and writes it back to the parent's colour table. The mode flags
 * steer paint, key and pointer handling, and the static volumeLevel carries across instances.
 */
package app.browser;

import java.io.InputStream;
import java.util.Timer;

import runtime.BaseCanvas;
import runtime.CommandRouter;
import runtime.TaskTimer;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Exactly one of imageMode, playerMode and colorMode is set by a constructor; videoMode is set
 * alongside playerMode for video files, and Runnable is used only by the playback thread.
 */
public final class MediaScreen extends BaseCanvas implements Runnable, CommandListener,PlayerListener 
{
// 图片相关字段
	// 屏幕的尺寸
	private int screenWidth;
	/**
	 * Refreshed from getHeight on every colour-mode paint, since the title and commands stay
	 * visible there.
	 */
	private int screenHeight;
	// 图片中心在屏幕上的坐标
	private int imageCenterX;
	/**
	 * Paired with imageCenterX as the anchor of a VCENTER|HCENTER drawImage, so both hold the
	 * image centre, not its corner.
	 */
	private int imageCenterY;
	// 每次移动的步长
	
    private int hstep;
    /**
     * One sixth of the canvas height, as set by updateLayout; hstep is the same for the width.
     */
    private int vstep;
	// 图片对象
	public Image img;
	// 图片的尺寸
	private int imageWidth;
	/**
	 * Half sizes are kept so the scroll clamps can test image edges without dividing each time.
	 */
	private int halfImageWidth;
	private int imageHeight;
	private int halfImageHeight;
	// 首次绘制后需要重新布局
	private boolean relayoutPending;
	/**
	 * Set after the first image paint has measured the canvas and the image.
	 */
	private boolean laidOut;
	private boolean colorMode;
	private boolean imageMode;
	private boolean playerMode;
	private boolean videoMode;
	/**
	 * Set by run once the player is realized; the next player paint draws the background in full
	 * and then clears it, so later paints only redraw the panel.
	 */
	private boolean backgroundPending;
	private SoftButton exitCommand;
	private boolean dragging;
	private int lastX;
	private int lastY;
	/**
	 * Counts taps in pointerPressed; the second tap scales the image to fit and resets it to 0.
	 */
	public byte tapCount;
	/**
	 * A monospace font, so every hex digit takes the same width and the underline under the
	 * selected digit lines up.
	 */
	private final Font digitFont;
	/**
	 * Width of '0' plus 2 extra pixels when Globals.fontMode is 2.
	 */
	private final int digitWidth;
	/**
	 * The colour the editor opened with (top box); newColor is the edited value (bottom box) and
	 * only replaces it when OK is chosen.
	 */
	private int currentColor;
	private int newColor;
	// 当前编辑的十六进制位
	private int digitIndex;
    private final Command backCommand;
    private final Command okCommand;
    private MenuScreen parentSettings;
    private String mediaUrl; //当前媒体地址
    private String fileName;	
// 播放相关字段
    private static int volumeLevel;

	private boolean muted;
	private Player player;	
    private VolumeControl volumeControl;
    /**
     * True while the audio panel should be drawn; once false, the next audio paint returns to
     * Globals.ui.
     */
    private boolean playerActive;
    /**
     * Taken just before player.start, so the clock in paint measures wall time since start.
     */
    private long startTime;
    public static int $state;
    /**
     * Thread running $clinit, so a nested $initclass from that same thread returns at once instead
     * of waiting on itself.
     */
    public static Thread $thread;

	/**
	 * Only when Globals.commandMode is 2 does this add an "x" soft button; commandAction turns it
	 * into keyPressed(-6).
	 */
	private void addExitCommand()
	{
		Globals.$initclass();
        if (Globals.commandMode == 2) {
 
        addCommand(exitCommand = new SoftButton("x", Command.SCREEN, 1));
     
        setCommandListener(this);
        }
	}
    /**
     * Image viewer constructor; the four decoding attempts below each run only while img is still
     * null, and all their errors are swallowed.
     */
    public MediaScreen()
    {
    	$initclass();
        digitFont=Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        final int charWidth = digitFont.charWidth('0');
        Globals.$initclass();
		digitWidth = charWidth + (Globals.fontMode == 2 ? 2 : 0);

		backCommand = new Command(Globals.getText(1),Command.BACK,1);
        okCommand = new Command(Globals.getText(0),Command.OK,1);

    	Globals.resetStatus();

    	byte bytes[] = null;
    	InputStream stream = null;

    	try
		{
    		Globals.$initclass();
		    // First attempt: decode from the file's inflated stream.
		    stream = Globals.currentFile.openInflatedStream();
		    img = Image.createImage(stream);
		}
		catch (Throwable ignored) {}
		// Closed whatever the outcome of the first attempt.
		Globals.closeQuietly(stream);
		
		if(img == null)
		try
		{
		    // 读取图片数据
			Globals.$initclass();
			// In touch mode the raw read is skipped, leaving bytes null, so the decodeImage step
			// also fails and loading goes on to the file URL.
			if (Globals.touchMode) throw new Exception();
		    Globals.$initclass();
		    bytes = Globals.currentFile.readAll();
		    img = Image.createImage(bytes, 0, bytes.length);
        }
		catch (Throwable ignored) {}

        if(img == null)
		try
		{
            // Third attempt: Globals.decodeImage on the same raw bytes.
            img = Globals.decodeImage(bytes, 0, bytes.length);
        }
		catch (Throwable ignored) {}

        if(img == null)
		try
		{
		    Globals.$initclass();
   		    // Last attempt: loads by a file URL built from the current file's name.
   		    img = CommandRouter.loadImage("file:///"+Globals.currentFile.getName(), 18, 1);
		}
		catch (Throwable ignored) {}

        // If every attempt failed, the sizes stay 0 and the first paint hands control back to
        // Globals.ui.
        updateImageSize();

        Globals.$initclass();
        // Full screen now unless a relayout is pending or commandMode is 2; in those cases only
        // forceFullScreen switches it on here.
        relayoutPending = Globals.relayoutOnShow;
        if(!relayoutPending && Globals.commandMode != 2)
        {
            setFullScreenMode(true);
        }
        else
        {
            Globals.$initclass();
            if(Globals.forceFullScreen) setFullScreenMode(true);
        }
        imageMode = true;
        playerMode = false;
        addExitCommand();
    }

    /**
     * Tests the modes in this order: image, audio (player without video), video, colour editor;
     * any Throwable ends the paint silently.
     */
    public final void paint(final Graphics graphics)
    {
        Globals.$initclass();
        // Colour mode is left out of forceFullScreen so its OK and Back commands stay visible.
        if((relayoutPending && (imageMode || playerMode || videoMode || colorMode)) &&
        (Globals.commandMode != 2)) setFullScreenMode(true);
        else if(Globals.forceFullScreen && !colorMode) setFullScreenMode(true);
        try
        {
            if(imageMode)
            {
                if(!laidOut)
                {
                	// Layout is taken on the first image paint, when the canvas size is known; the
                	// image may have been handed in after construction (a page image).
                	updateLayout();
                	updateImageSize();
                    laidOut = true;
                }
                if(img != null)
                {
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
                    // An image larger than the canvas is cropped; the scroll methods move the
                    // centre to show other parts.
                    graphics.drawImage(img, imageCenterX,imageCenterY,
                    Graphics.VCENTER | Graphics.HCENTER);
                }
                else
                {
                    Globals.$initclass();
                    // No image could be decoded, so the viewer gives way to the main UI.
                    Globals.showScreen(Globals.ui);
                }
            }
            else if(playerMode && !videoMode)
            {
                if(playerActive)
                {
                    if(backgroundPending)
                    {
                        Globals.drawBackground(graphics);
                    }

                    // The panel starts a quarter of the way down and is five text lines tall.
                    int top = screenHeight >> 2;

                    AppController.$initclass();
                    final short lineH = Globals.fontHeight(AppController.font, false);

                    Globals.$initclass();
                    Globals.ui.drawPanel(graphics,5, top, screenWidth - 10, lineH * 5 + 1, true, backgroundPending);

                    backgroundPending = false;

                    Globals.$initclass();
                    graphics.setColor(Globals.colors[7]);
                    // top is bumped by one after the bar fill, so the title and everything below
                    // sit one pixel lower inside the panel border.
                    graphics.fillRect(6, top++, screenWidth - 12, lineH);

                    Globals.$initclass();
                    graphics.setColor(Globals.colors[47]);

                    AppController.$initclass();
                    Font titleFont = AppController.titleFont;

                    AppController.$initclass();
                    // The file name is shortened to fit inside the panel with 7 pixels margin each
                    // side.
                    final String title = Globals.fitText(AppController.titleFont, fileName, screenWidth - 14, true, true);
                    final int centerX = screenWidth >> 1;
                    final int titleY = top + lineH;

                    Globals.$initclass();
                    Globals.drawText(graphics, titleFont, title, centerX, titleY, Graphics.TOP | Graphics.HCENTER, Globals.colors[6], false);


                    // 音量格的底边
                    final int barsBottom = titleY + (lineH << 2);
                    int level = 1;
                    // Five bars, bar n being 4n pixels tall and 10 wide; bar n is filled when not
                    // muted and volumeLevel/20 >= n, so a level of 60 fills bars 1 to 3.
                    while(level <= 5)
                    {
                        if(!muted && (volumeLevel / 20) >= level)
                        {
                            Globals.$initclass();
                            int barColor = Globals.colors[38];

                            Globals.$initclass();
                            Globals.fillGradient(graphics, 11, barsBottom - (level << 2) + 1,10, level << 2, barColor, Globals.colors[39]);
                        }
                        Globals.$initclass();
                        graphics.setColor(Globals.colors[26]);
                        graphics.drawRect(10, barsBottom - (level << 2), 10, level << 2);
                        ++level;
                    }

                    Globals.$initclass();
                    graphics.setColor(Globals.colors[47]);

                    String time;
                    // Elapsed time is shown only while the player is STARTED; otherwise a
                    // placeholder is drawn.
                    if(player != null && player.getState() == Player.STARTED) time = Globals.formatDuration(System.currentTimeMillis() - startTime);
                    else time = "--.--.--";

                    AppController.$initclass();
                    Font timeFont = AppController.font;
                    final int timeX = screenWidth >> 1;

                    Globals.$initclass();
                    Globals.drawText(graphics, timeFont, time, timeX, titleY + lineH + lineH, Graphics.TOP | Graphics.HCENTER,     Globals.colors[5], false);
                }
                else
                {
                    // Playback has ended (playerActive cleared by run or closePlayer), so the
                    // screen returns to the main UI.
                    Globals.resetStatus();
                    
                    Globals.$initclass();
                    Globals.showScreen(Globals.ui);
                }
            }
            else if(videoMode)
            {
                // The video control draws the picture itself; this clears the canvas once and
                // clears playerActive, so later paints draw nothing over the video.
                if(playerActive)
                {
                    if(backgroundPending)
                    {
                        graphics.setColor(0xFFFFFF);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    playerActive = false;
                }
            }
            else if(colorMode)
            {
                // Three bands: the current colour box, the new colour box below it, and the six
                // digits at the bottom.
                screenHeight = getHeight();
                final int boxH = screenHeight / 3;
                // Centres six digits; on a 240-pixel width with digitWidth 12, digitsX is (240 -
                // 72) / 2 = 84.
                final int digitsX = screenWidth - digitWidth * 6 >> 1;
                final int digitsY = screenHeight - digitFont.getHeight() - 7;

                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, screenWidth, screenHeight);

                graphics.setColor(currentColor);                
                graphics.fillRect(2, 2, screenWidth - 4, boxH);

                graphics.setColor(0x00000);  
                graphics.drawRect(0, 0, screenWidth - 1, boxH + 3);
                // The inverted colour makes the hex label contrast with its box; setColor uses
                // only the low 24 bits.
                graphics.setColor(~currentColor); 
                String hex = formatHex(currentColor);
                
                final int textW = digitFont.stringWidth(hex);
                final int textX = screenWidth - textW >> 1;
                final int halfW = textW >> 1;                

                // textX + halfW is about screenWidth / 2, which with HCENTER centres the label
                // across the box.
                graphics.drawString(hex, textX + halfW, (boxH >> 1) - 2, Graphics.TOP | Graphics.HCENTER);

                graphics.setColor(newColor);                
                graphics.fillRect(2, boxH + 7, screenWidth - 4, boxH);
                graphics.setColor(0); 
                graphics.drawRect(0, boxH + 5, screenWidth - 1, boxH + 3);
                hex = formatHex(newColor);

                int color;
                int i = 0;
                // Digits 0-1 are drawn red, 2-3 green and 4-5 blue, matching the channel each
                // controls.
                while(i < hex.length())
                {
                    if(i >= 2)
                    {
                        if(i >= 4)
                        {
                            color = 0x0000FF;
                        }
                        else
                        {
                            color = 0x00FF00;
                        }
                    }
                    else
                    {
                        color = 0xFF0000;
                    }
                    graphics.setColor(color);

                    graphics.drawSubstring(hex, i, 1, digitsX + (i * digitWidth), digitsY + 4, Graphics.TOP | Graphics.LEFT);
                    // The selected digit gets a bar above and below it in its channel colour.
                    if(i == digitIndex)
                    {
                        graphics.setColor(color);
                        graphics.fillRect(digitsX + (i * digitWidth), digitsY + 1, digitWidth - 3, 2);
                        graphics.fillRect(digitsX + (i * digitWidth), digitsY + digitFont.getHeight(), digitWidth - 3, 2);
                    }
                    ++i;
                }
            }
            // Done after drawing so the size read by updateLayout is the one in effect after any
            // setFullScreenMode above.
            if(relayoutPending)
            {
                relayoutPending = false;
                updateLayout();
                repaint();
            }
        }
        catch (Throwable ignored)
        {
            return;
        }
    }

	/**
	 * Sets pan steps to one sixth of the canvas and centres the image.
	 */
	private void updateLayout()
	{
	    screenWidth = getWidth();
	    screenHeight = getHeight();
	    hstep = screenWidth/6;
	    vstep = screenHeight/6;
	    imageCenterX = screenWidth >> 1;
	    imageCenterY = screenHeight >> 1;
    }

	/**
	 * Leaves the previous sizes in place when img is null.
	 */
	private void updateImageSize()
	{
		if (img != null)
		{
		    imageWidth = img.getWidth();
		    halfImageWidth = imageWidth >> 1;
		    imageHeight = img.getHeight();
		    halfImageHeight = imageHeight >> 1;
		}
	}

	/**
	 * Moves the centre by n and clamps so no gap shows: right stops at left edge 0, left at right
	 * edge screenWidth. Callers use it only when the image is wider than the screen.
	 */
	private void scrollX(int n)
	{
	    imageCenterX += n;
	    if (n > 0)
	    {
		    // 确保屏幕中不会出现图片缺口
		    if (imageCenterX - halfImageWidth > 0) imageCenterX = halfImageWidth;
	    }
	    else
	    {
		    // Example: screenWidth 240, image 400 wide (half 200); a centre of 20 gives a right
		    // edge of 220 < 240, so the centre becomes 40 and the right edge sits at 240.
		    if (imageCenterX + halfImageWidth < screenWidth) imageCenterX = screenWidth - halfImageWidth;
	    }
    }
	/**
	 * Same clamping as scrollX, vertically: with screenHeight 320 and half height 250, a centre
	 * moved to 266 would put the top at 16, so it becomes 250 and the top sits at 0.
	 */
	private void scrollY(int n)
	{
	    imageCenterY += n;
	    if (n > 0)
	    {
		    // 确保屏幕中不会出现图片缺口
		    if (imageCenterY - halfImageHeight > 0) imageCenterY = halfImageHeight;
	    }
	    else
	    {
		    if (imageCenterY + halfImageHeight < screenHeight) imageCenterY = screenHeight - halfImageHeight;
	    }
    }
	/**
	 * Arrows pan only along an axis where the image is larger than the canvas; otherwise they
	 * return without repainting. UP raises the centre, so the image moves down and its upper part
	 * comes into view.
	 */
	private void handleKey(int key)
	{
	    Globals.$initclass();
		switch (Globals.ui.keyToAction(key))
		{
            case Canvas.UP:
			if (screenHeight < imageHeight) scrollY(vstep);
			else return;
			break;
            case Canvas.RIGHT:
			if (screenWidth < imageWidth) scrollX(-hstep);
			else return;
			break;
            case Canvas.DOWN:
			if (screenHeight < imageHeight) scrollY(-vstep);
			else return;
			break;
            case Canvas.LEFT:
			if (screenWidth < imageWidth) scrollX(hstep);
			else return;
			break;
            case Canvas.FIRE:
			// 图片居中
			imageCenterX = screenWidth >> 1;
			imageCenterY = screenHeight >> 1;
			break;

            case Canvas.KEY_STAR:
            // 缩放图片以适应屏幕
            updateLayout();
            try{
             // Portrait images are scaled to the canvas height; landscape ones to the height that
             // keeps the aspect at canvas width, e.g. 400x200 on width 240 gives 240*200/400 =
             // 120.
             if (img.getHeight() > img.getWidth())
                {
                    img = Globals.scaleImage(img, 0, getHeight());
                }
                else
                {
                    int fitHeight = (img.getHeight() * getWidth()) /img.getWidth();
                    img = Globals.scaleImage(img, 0, fitHeight);
                    
                    
                } updateImageSize();
            }
            catch(Throwable err){
            // On failure, such as running out of memory, the unscaled image is kept and a
            // collection is requested.
            System.gc();}
            break;

	    default:
			// Any other key leaves the viewer and drops the image reference.
			img = null;		// 释放图片对象的空间
			Globals.$initclass();
            Globals.showScreen(Globals.ui);
		}

		repaint();

	}

	/**
	 * Volume keys act only while the player is STARTED and has a volume control; soft-key exit is
	 * checked afterwards either way.
	 */
	public final void handleKeyPress(int key)
	{	    
		Globals.noteUserActivity();

		Globals.$initclass();
		int action = Globals.ui.keyToGameAction(key);
		Globals.$initclass();
		Globals.ui.lastKeyTime = -1;
		
		if (imageMode)
		{
			handleKey(key);
		}
		
		else if((playerMode || videoMode) && player != null)
		{
		        if(player.getState() == Player.STARTED && volumeControl != null)
		        {
		            if(action == Canvas.UP)
		            {			            
		                // Pressing UP also unmutes; from 80 the level becomes 100, and at 100 it
		                // stays.
		                volumeControl.setMute(muted = false);
		                if(volumeLevel <= 80 && !muted)
		                {
		                    volumeControl.setLevel(volumeLevel += 20);
		                }
		            }
		            else if(action == Canvas.DOWN)
		            {			            
		                volumeControl.setMute(muted = false);		                
		                // DOWN also unmutes and stops at 0.
		                if(volumeLevel >= 20 && !muted)
		                {
		                    volumeControl.setLevel(volumeLevel -= 20);
		                }
		            }
		            else if(action == Canvas.FIRE)
		            {			            
		                volumeControl.setMute(muted = !muted);
		            }
		            repaint();		            
		        }
		        // Video closes its player before leaving; audio only dismisses the panel and
		        // leaves the player running.
		        if(action == -6 || action == -7)
		        {
    		        if(videoMode)
                    {
    		            closePlayer();		
                        Globals.$initclass();
    		            Globals.showScreen(Globals.ui);
                    }
		            else
		            {
                        Globals.$initclass();
		                Globals.showScreen(Globals.ui);
		                playerActive = false;		       
		                Globals.resetStatus();
		            }
	            }
		}
		else if(colorMode)
		{
			if(action == Canvas.LEFT || action == Canvas.RIGHT)
			{
				// Wraps around: LEFT on digit 0 gives digit 5, RIGHT on 5 gives 0.
				digitIndex = (digitIndex + (action == Canvas.LEFT ? -1 : 1) + 6) % 6;
			}
			else if(action == Canvas.UP || action == Canvas.DOWN)
			{
				// Digit 0 steps by 0x100000 and digit 5 by 1; masking the sum to that nibble wraps
				// F to 0 without a carry, e.g. 0x12F456 at digit 2 UP gives 0x120456.
				int step = (1 << 20) >> (digitIndex << 2);
				final int colorMask = (0x00F00000 >> (digitIndex << 2));
				newColor = (newColor & ~colorMask) | (((newColor + (action == Canvas.UP ? step : -step)) & colorMask));
			}
			repaint();
		}
		return;
	}

	public final void handleKeyRelease(int key)
	{
		return;
	}

	public final void handleKeyInput(int key)
	{
        Globals.$initclass();
		Globals.ui.lastKeyTime = -1;
		
		Globals.$initclass();
		if(Globals.touchMode)
		{
		    // In touch mode, key codes 112 and 113 act as the exit soft key on pointer-capable
		    // devices.
		    if(hasPointerEvents() && (key == 112 || key == 113)) keyPressed(-6);
		}
	}

	public final void pointerPressed(int x, int y)
	{
		if(imageMode || playerMode)
		{
		    Globals.$initclass();
		    // A tap inside the soft-key bar at the bottom acts as the exit soft key.
		    if(y > getHeight() - Globals.softKeyBar.height)
		        keyPressed(-6);
		}

		if(!imageMode) return;
        // The first press of a drag records the anchor point for pointerDragged.
        if(!dragging){
            lastX = x;
            lastY = y;
            dragging = true;
        }
		// 第一次点击启动计时，计时内第二次点击则缩放图片
		if(tapCount++ == 0)
		{
		    Globals.$initclass();
	        Globals.ui.holdTask = new ActionTask(25);   

            Globals.$initclass();
            Globals.ui.holdTask.tapTarget = this;             

            Timer timer = new TaskTimer(18,1);
            Globals.$initclass();            
            timer.schedule(Globals.ui.holdTask, 1000);  
        }
        else if(tapCount == 2)
        {
            // Passes the star key code, which goes through keyToAction like a real key press.
            handleKey(Canvas.KEY_STAR);
            tapCount = 0;            
            Globals.$initclass();
            Globals.ui.cancelHoldTask();
        }

	}

	public final void pointerReleased(int x, int y)
	{
		// Ends the drag so the next press records a fresh anchor.
		dragging = false;
	}

	public final void pointerDragged(int x, int y)
	{

		if (!dragging) return;

        // Pans by the finger's movement on each axis where the image is larger than the canvas;
        // dragging from x=100 to x=70 calls scrollX(-30).
        if(lastX > x && screenWidth < imageWidth)
            scrollX(-(lastX - x));
        else if(x > lastX && screenWidth < imageWidth)
            scrollX(x - lastX );

		if (lastY > y && screenHeight < imageHeight)
            scrollY(-(lastY - y));
		else if (y > lastY && screenHeight < imageHeight)
            scrollY( y - lastY);

		// Updates the anchor so each event applies only the movement since the last one.
		lastX = x;
		lastY = y;
        repaint();
	}

/**
 * Colour editor; it stays out of full screen so OK and Back show, and both colours start equal.
 */
public MediaScreen(MenuScreen parent, int color, String title)
{
	$initclass();
digitFont=Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	final int charWidth = digitFont.charWidth('0');
    Globals.$initclass();
	digitWidth = charWidth + (Globals.fontMode == 2 ? 2 : 0);

	backCommand = new Command(Globals.getText(1),Command.BACK,1);
    okCommand = new Command(Globals.getText(0),Command.OK,1);

	setFullScreenMode(false);
	addCommand(okCommand);
	addCommand(backCommand);
	setCommandListener(this);
	currentColor = newColor = color;
	updateLayout();
    colorMode = true;
    parentSettings = parent;
    setTitle(title);
}

public final void commandAction(Command c, Displayable d)
{
if (CommandRouter.intercept(this, c, d)) return;		 

	// In video mode any command, including the Back of the video Form, leaves through the same
	// path as the exit soft key.
	if(videoMode || c == exitCommand)
	{
    	keyPressed(-6);
	} 
    
	else if(c == okCommand)
	{
		currentColor = newColor;
		// With a colour table, the new colour goes into the selected slot, becomes the global
		// palette, is saved and the controller is rebuilt; the colour list is shown after either
		// way.
		if(parentSettings.colors != null)
		{
			parentSettings.colors[parentSettings.selectedColor] = currentColor;
			Globals.$initclass();
			Globals.colors = parentSettings.colors;
			Globals.saveColors();
			parentSettings.controller.rebuild();
			Globals.showScreen(parentSettings.controller);
		}
		parentSettings.showColorList();
	}
	else if(c == backCommand)
	{
		// Back leaves newColor unsaved.
		parentSettings.showColorList();
	}
}
/**
 * Pads and keeps the last six digits: 0xFF gives "00000FF" then "0000FF"; for a value with bits
 * above 24 the eight-digit string also reduces to its RGB part.
 */
private static String formatHex(int color)
{
	String hex = "00000" + Integer.toHexString(color).toUpperCase();
	hex = hex.substring(hex.length() - 6);
	return hex;

}

public MediaScreen(boolean relayout, String path)
{
	$initclass();
digitFont=Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    final int charWidth = digitFont.charWidth('0');
    Globals.$initclass();
	digitWidth = charWidth + (Globals.fontMode == 2 ? 2 : 0);

	backCommand = new Command(Globals.getText(1),Command.BACK,1);
    okCommand = new Command(Globals.getText(0),Command.OK,1);

    // A null or too-short path returns with every mode flag false, so paint draws nothing on this
    // screen.
    if(path == null || path.length() < 4) return;

    relayoutPending = relayout;
    Globals.$initclass();
    if(!relayout && Globals.commandMode != 2)
    {
        setFullScreenMode(true);
    }
    else
    {
        Globals.$initclass();
        if(Globals.forceFullScreen) setFullScreenMode(true);
    }

	updateLayout();
	
	mediaUrl = path;

	// Keeps only the part after the last slash as the name shown in the panel.
	int slash = path.lastIndexOf(47);
	if(slash >= 0) path = path.substring(slash + 1);

	fileName = path;
	imageMode = false;
	playerMode = true;
	videoMode = StringUtils.isVideo(fileName);	
	player = null;
	// Set before the thread starts so paints made while the player loads still draw the panel.
	playerActive = true;
	addExitCommand();
	// Playback runs in run on its own thread so the constructor returns at once.
	Globals.startThread(this);
}

public final void run()
{
    // Keeps the first creation error so a later failure reports both.
    String firstError = "";
    InputStream stream = null;
    try
    {

        try
        {
            closePlayer();
            player = Manager.createPlayer(mediaUrl);
            // A host that cannot play the address may answer with no player instead of an
            // exception (MicroEmulator does for every address); the stream is tried then too.
            if(player == null) throw new MediaException(mediaUrl);
        }
        catch(Exception error)
        {
        	
            firstError = error.toString();

            // 按扩展名确定媒体类型，改用数据流播放
            String lowerName = Globals.toLower(fileName);
            String contentType = null;
            // The stream fallback needs a content type, taken from the extension; an unknown
            // extension ends run through the finally block.
            if(lowerName.endsWith(".wav") || lowerName.endsWith(".wave")) contentType = "audio/x-wav";
            else if(lowerName.endsWith(".mp3")) contentType = "audio/mpeg";
            else if(lowerName.endsWith(".mid") || lowerName.endsWith(".midi") || lowerName.endsWith(".kar")) contentType = "audio/midi";
            else if(lowerName.endsWith(".amr")) contentType = "audio/amr";
            else if(lowerName.endsWith(".mmf")) contentType = "audio/mmf";
            else if(lowerName.endsWith(".imy")) contentType = "audio/imy";
            else if(lowerName.endsWith(".bas")) contentType = "audio/bas";
            else if(lowerName.endsWith(".m4a")) contentType = "audio/x-m4a";
            else if(lowerName.endsWith(".aac")) contentType = "audio/x-aac";
            else if(lowerName.endsWith(".3gp")) contentType = "video/3gpp";
            else if(lowerName.endsWith(".mpg") || lowerName.endsWith(".mp4")) contentType = "video/mpeg";
            else return;

            closePlayer();
            Globals.$initclass();
            // Points the current file at mediaUrl minus its first eight characters before opening
            // its stream.
            Globals.currentFile.setPath(mediaUrl.substring(8));
            	
            Globals.$initclass();
            stream = Globals.currentFile.openInflatedStream();
            player = Manager.createPlayer(stream, contentType);
        }

        player.addPlayerListener(this);
        // Realizing comes before getControl, since controls are looked up on the realized player.
        player.realize();
        playerActive = backgroundPending = true;
        if(videoMode)
        {
            VideoControl videoControl = (VideoControl)player.getControl("VideoControl");
            if(videoControl != null)
            {
                Globals.$initclass();
                // In a Form the video shows as an item with its own Back command and this canvas
                // is not shown; otherwise it draws directly on this canvas.
                if(Globals.videoInForm) 
                {
                    Form form = new Form(fileName);
               
                    Item videoItem = (Item)videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
             
                    videoItem.setLayout(Item.LAYOUT_CENTER);
                    form.append(videoItem);
                    form.addCommand(new Command(Globals.getText(4),Command.BACK,2));
   
                    form.setCommandListener(this);
                    Globals.showScreen(form);
                    playerActive = false;
                    backgroundPending = false;
                }
                else 
                {
                    videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
                }
            }
        }
        volumeControl = (VolumeControl)player.getControl("VolumeControl");
        // Applies the shared volume to each new player.
        if(volumeControl != null) volumeControl.setLevel(volumeLevel);	   
        player.prefetch();
        startTime = System.currentTimeMillis();
        if(playerActive)
        {
            Globals.showScreen(this);
            repaint();
        }
        player.start();
        // Polls every 250 ms, repainting the audio panel for its clock, until the player stops or
        // closePlayer nulls it.
        while(true)
        {
            if(playerActive && !videoMode)
            {
                repaint();
            }

            // Read once into a local because playerUpdate may null the field from another thread
            // between the null test and getState.
            Player current = player;
            if(current == null || current.getState() != Player.STARTED) break;

            try {
                Thread.sleep(250);
            }
            catch (Exception ignored){}
        }
    }
    catch (Throwable failure)
    {
    	Globals.$initclass();
        Globals.ui.showError(firstError + ">>"+ failure.toString());
    }
    finally
    {
        // Runs on every exit, including the early return for an unknown extension. The paint that
        // follows leaves the panel of a player that has ended.
        playerActive = false;    
        repaint();
        Globals.closeQuietly(stream);
        StringUtils.onPlaybackEnd();
    }
}

/**
 * Walks the player down its states in order: STARTED is stopped to PREFETCHED, then deallocated to
 * REALIZED, then closed; each test reads the state again so one call takes a started player all
 * the way.
 */
public final void closePlayer()
{
    try
    {
        if(player != null)
        {
            if(player.getState() == Player.STARTED) player.stop();
            if(player.getState() == Player.PREFETCHED) player.deallocate();
            if(player.getState() == Player.UNREALIZED || player.getState() == Player.REALIZED) player.close();
        }
    }
    catch (MediaException ignored) {}
    // Cleared even when a MediaException stopped the shutdown, which ends the loop in run.
    player = null;
    playerActive = false;
}

public final void playerUpdate(Player player, String eventType, Object eventData)
{	
    if(eventType.equals(PlayerListener.VOLUME_CHANGED))
    {
        if(volumeControl != null && player != null)
        {
            // Copies the device's level into the shared static so the next player starts at it.
            volumeLevel = volumeControl.getLevel();
        }
    }
    // Closing sets player to null, which ends the loop in run.
    if(eventType.equals(PlayerListener.END_OF_MEDIA)) closePlayer();
}

public static void $clinit() {
        // Default volume, which fills one bar.
        volumeLevel = 20;
        
	}
// 类初始化状态：0 未初始化，1 初始化中，2 已完成，3 失败
public static void $initclass()
{
 
	try
	{	
		// Fast path once initialized, and a return for nested calls from the thread running
		// $clinit.
		if ($state == 2 || $thread == Thread.currentThread()) return;
		
		Class c_;	
		c_ = Class.forName("app.browser.MediaScreen");

		synchronized(c_)
		{
			// Another thread is initializing; wait for its notifyAll.
			while ($state == 1)
			{
				try
				{
					c_.wait();
				}
				catch(InterruptedException e_){}
			}
		}
		
		if ($state == 2) return;		
		// An earlier failed initialization makes every later call fail.
		if ($state == 3) throw new Exception();

		$state = 1;
		$thread = Thread.currentThread();
		
		try
		{
			$clinit();
		}
		catch(Exception e_)
		{
			$state = 3;
			e_.printStackTrace();
		}
		// On failure waiting threads are woken, and they then see state 3 and throw too.
		if ($state == 3)
		{
			synchronized(c_)
			{
				$thread = null;
				c_.notifyAll();
			}
			throw new RuntimeException();
		}
		synchronized(c_)
		{
			$state = 2;
			c_.notifyAll();
		}
		
		CommandRouter.classInitialized(51, 18, 1);
		$thread = null;
	}
	catch(final Throwable exception_)
	{
		// Passes any Throwable on unchanged, checked ones included.
		throw rethrow(exception_);
	}
}
/**
 * Returns the class to the uninitialized state, so the next $initclass runs $clinit again.
 */
public static void $cleanup() {
        volumeLevel = 0;
        $state = 0;
        $thread = null;
	}
/**
 * The cast to T is unchecked and erased, so the original throwable is thrown as is; returning
 * RuntimeException lets callers write "throw rethrow(...)".
 */
@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException rethrow(final Throwable exception_) throws T
{
  throw (T)exception_;
}
}
