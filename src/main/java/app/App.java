/*
 * Holds the game's shared state in static fields, along with the helpers the screens call: integer
 * sine lookups, clamping and random numbers, music control, pause handling, stored settings,
 * wrapped and scrolled text, screen layout and a scrolling toast. startApp builds the canvas once,
 * loads settings and assets, then hands the first GameScreen to the canvas, whose loop then
 * updates and paints it. setFocus(false) and updatePauseState form the pause cycle and share
 * paused, fading and savedMusic. setText, drawText and resetText share the text fields, and
 * updateLayout fills the sizes that applyClip and the drawing helpers read.
 */
package app;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.MainCanvas;
import unnamed.GameScreen;
import unnamed.Sprite;

public class App extends MIDlet
{

    public App()
    {
        paused = false;
        basePath = "/es";
        frameCount = 0;
        layoutReady = false;
    }

    // Advances through the key sequence in keyMasks; completing it toggles levelSelect.
    public static void updateLevelSelect()
    {
        // Each call tests only the mask at keyStep. A match advances the step, and any call where
        // that mask has no bit set in keys falls through to reset keyStep to 0, so the steps must
        // be matched on consecutive calls.
        if((MainCanvas.instance.keys & keyMasks[keyStep]) != 0)
            if(++keyStep == keyMasks.length)
            {
                // Completing the sequence vibrates briefly when enabled, flips levelSelect, and
                // then also resets keyStep.
                if(vibration)
                    MainCanvas.instance.vibrate(100);
                levelSelect = !levelSelect;
            } else
            {
                // A partial match keeps keyStep for the next call.
                return;
            }
        keyStep = 0;
    }

    public static final int sin(int angle)
    {
        int index;
        // Java's % keeps the sign of the angle, hence the correction for negatives, e.g. -30
        // becomes 330.
        if((index = angle % 360) < 0)
            index += 360;
        return sinTable[index];
    }

    public static final int cos(int angle)
    {
        int index;
        if((index = angle % 360) < 0)
            index += 360;
        // cos(a) is read as sin(a + 90) without a second fold, so the table needs 450 entries:
        // index 359 reads entry 449.
        return sinTable[index + 90];
    }

    /**
     * With min greater than max the bounds are used in swapped roles, e.g. clamp(12, 10, 0)
     * returns 10 and clamp(5, 10, 0) returns 5.
     */
    public static int clamp(int value, int min, int max)
    {
        if(min <= max)
        {
            if(value < min)
                return min;
            if(value > max)
                return max;
        } else
        {
            if(value < max)
                return max;
            if(value > min)
                return min;
        }
        return value;
    }

    /**
     * Moves value by speed toward target without overshooting, e.g. approach(7, 10, 5) gives 10
     * and approach(7, 3, 2) gives 5.
     */
    public static int approach(int value, int target, int speed)
    {
        if(value != target)
        {
            if(value < target)
            {
                if((value += speed) > target)
                    return target;
            } else
            if((value -= speed) < target)
                return target;
        }
        return value;
    }

    public static int randomBelow(int max)
    {
        // Masking off the sign bit keeps the remainder in 0..max-1; max must be positive, as zero
        // throws ArithmeticException.
        return (random.nextInt() & 0x7fffffff) % max;
    }

    /**
     * Both ends are inclusive, e.g. randomInt(3, 5) gives 3, 4 or 5.
     */
    public static int randomInt(int min, int max)
    {
        return min + (random.nextInt() & 0x7fffffff) % ((max - min) + 1);
    }

    public static final void playMusic(String trackName, int loops)
    {
        // Does nothing when music is off, the volume is zero or the same track name is already
        // set; otherwise the old player is closed before the new MIDI player starts with the given
        // loop count and volume.
        if(musicMode != 0 && volume != 0 && !trackName.equals(musicName))
        {
            stopMusic();
            musicName = trackName;
            musicPlayer = MainCanvas.instance.openPlayer(trackName, "audio/midi");
            MainCanvas.instance.playSound(musicPlayer, loops, 0);
            MainCanvas.setVolume(musicPlayer, volume);
        }
    }

    public static final void stopMusic()
    {
        if(musicPlayer != null)
        {
            // Clearing musicName lets playMusic start the same track again later.
            musicName = null;
            MainCanvas.instance.closePlayer(musicPlayer);
            musicPlayer = null;
        }
    }

    /**
     * setFocus(true) lets the engine update again and forces a layout refresh. setFocus(false)
     * enters the pause once, remembering the track so updatePauseState can resume it.
     */
    public static void setFocus(boolean focused)
    {
        if(focused)
        {
            MainCanvas.instance.suspended = false;
            layoutReady = false;
            return;
        }
        // The paused guard keeps a second unfocus from overwriting savedMusic with the null name
        // that stopMusic leaves behind.
        if(!paused)
        {
            paused = true;
            // The name is saved before stopMusic, which clears musicName.
            savedMusic = musicName;
            stopMusic();
            MainCanvas.instance.suspended = true;
        }
    }

    /**
     * Returns true while the game stays paused, telling the caller to skip its update. A key
     * matching 0x1010 or a set fading flag resumes the game, restarting the saved track with loop
     * count -1, which MMAPI treats as endless looping.
     */
    public static final boolean updatePauseState()
    {
        short keyState = MainCanvas.instance.keys;
        boolean result = false;
        if(paused)
            if((keyState & 0x1010) != 0 || fading)
            {
                if(savedMusic != null)
                {
                    playMusic(savedMusic, -1);
                    savedMusic = null;
                }
                // Keys are cleared so the press that resumed is not also read as game input.
                MainCanvas.instance.keys = 0;
                fading = false;
                paused = false;
                MainCanvas.instance.suspended = false;
            } else
            {
                result = true;
            }
        return result;
    }

    /**
     * Draws a band of color sprite.x pixels tall across the screen, centred on screenCenterY, with
     * the first entry of appTexts at the centre; nothing is drawn while fading.
     */
    public static final void drawPauseOverlay(Graphics graphics, Sprite sprite, int color)
    {
        if(paused && !fading)
        {
            graphics.setColor(color);
            graphics.fillRect(0, screenCenterY - (sprite.x >> 1), screenWidth, sprite.x);
            sprite.drawString(graphics, appTexts[0], screenCenterX, screenCenterY, 17);
        }
    }

    /**
     * These are the first-run defaults; startApp applies them before loadSettings, so they stay in
     * place when no valid record exists.
     */
    public static void resetSettings()
    {
        musicMode = 1;
        vibration = true;
        volume = 55;
        bestScore = 10000;
        highestWorld = 0;
    }

    public static void loadSettings()
    {
        byte records[][];
        // A record is applied only if it is exactly 64 bytes. The layout is flags at 0 (bits 0-1
        // sound, bit 2 vibration), volume at 4, best score at 8 and highest world at 12.
        if((records = MainCanvas.readRecords("AMY_PUMPKIN")) != null && records[0].length == 64)
        {
            byte data[];
            int flags;
            // Only the low two bits become musicMode, and the volume is narrowed to a byte.
            musicMode = (byte)((flags = MainCanvas.readInt(data = records[0], 0)) & 3);
            vibration = (flags & 4) != 0;
            volume = (byte)MainCanvas.readInt(data, 4);
            bestScore = MainCanvas.readInt(data, 8);
            highestWorld = MainCanvas.readInt(data, 12);
        }
    }

    /**
     * Writes the layout loadSettings reads. Unused bytes stay zero so the record is 64 bytes and
     * passes its length check; it is stored as the store's first record.
     */
    public static void saveSettings()
    {
        byte data[] = new byte[64];
        int flags = musicMode;
        if(vibration)
            flags |= 4;
        MainCanvas.writeInt(flags, data, 0);
        MainCanvas.writeInt(volume, data, 4);
        MainCanvas.writeInt(bestScore, data, 8);
        MainCanvas.writeInt(highestWorld, data, 12);
        MainCanvas.writeRecords("AMY_PUMPKIN", new byte[][] {
            data
        });
    }

    public void startApp()
        throws MIDletStateChangeException
    {
        // Setup runs only while no canvas exists, so a resume after pauseApp keeps the running
        // game.
        if(MainCanvas.instance == null)
        {
            MainCanvas.create(this);
            // A frame target of 62 ms replaces the canvas default of 66.
            MainCanvas.instance.frameDelay = 62L;
            resetSettings();
            // Defaults first, then stored values over them; the starting world is the highest one
            // reached.
            loadSettings();
            GameScreen.world = highestWorld;
            GameScreen.level = 0;
            try
            {
                sinTable = new short[450];
                InputStream inputstream = MainCanvas.instance.openResource("/st");
                // Each entry is two bytes, high byte first.
                for(int i = 0; i < 450; i++)
                    sinTable[i] = (short)((inputstream.read() & 0xff) << 8 | inputstream.read() & 0xff);

                inputstream.close();
                font = new Sprite("/font.fnt");
                cornerImage = MainCanvas.instance.loadImage("/sk");
            }
            catch(Exception e) { }
            random.setSeed(System.currentTimeMillis());
            mainScreen = new GameScreen(0);
            gameScreen = new GameScreen();
            // The canvas loop switches to this screen after its current frame.
            MainCanvas.instance.setScreen(mainScreen);
        }
    }

    public void pauseApp()
    {
    }

    /**
     * exit(false) stops the loop without calling notifyDestroyed, as the platform is already
     * destroying the MIDlet; join then waits for the loop thread to end.
     */
    public void destroyApp(boolean unconditional)
        throws MIDletStateChangeException
    {
        stopMusic();
        MainCanvas.instance.exit(false);
        try
        {
            if(MainCanvas.instance.thread.isAlive())
                MainCanvas.instance.thread.join();
        }
        catch(Exception e) { }
    }

    /**
     * Nulls every element so the referenced objects can be garbage collected; the array keeps its
     * length.
     */
    public static final void clearArray(Object array[])
    {
        for(int i = array.length - 1; i >= 0; i--)
            array[i] = null;

    }

    /**
     * When the resource is missing the stream is null, and the overload then returns null.
     */
    public static String[] loadTextFile(String path, Sprite sprite, int wrapWidth)
    {
        return loadTextFile(MainCanvas.instance.openResource(path), sprite, wrapWidth);
    }

    /**
     * Splits text into lines at newlines and, when wrapWidth is non-zero, at the last space that
     * keeps a line within wrapWidth pixels as measured by sprite.charWidth. With wrapWidth 0 only
     * newlines split, and sprite is never used. Returns null for a null stream or for a read error
     * other than end of stream.
     */
    public static String[] loadTextFile(InputStream inputstream, Sprite sprite, int wrapWidth)
    {
        int unicode = 0;
        int lineWidth = 0;
        int breakPos = 0;
        int length = 0;
        char buffer[] = new char[512];
        Vector vector = new Vector();
        String result[] = null;
        if(inputstream != null)
        {
            DataInputStream datainputstream = new DataInputStream(inputstream);
            char ch = ' ';
            try
            {
                // a leading 0xFE byte marks UTF-16 text
                int first;
                if((first = datainputstream.readByte() & 0xff) == 254)
                {
                    // The byte after 0xFE is skipped, and characters are then read as two-byte
                    // big-endian values.
                    datainputstream.readByte();
                    unicode = 1;
                    ch = datainputstream.readChar();
                } else
                {
                    // Otherwise each byte is one character in the range 0..255.
                    ch = (char)first;
                }
            }
            catch(Exception e) { }
            do
            {
                try
                {
                    boolean advance = true;
                    buffer[length] = ch;
                    // breakPos remembers the latest space or newline as the place to cut.
                    if(ch == ' ' || ch == '\n')
                        breakPos = length;
                    int charWidth = wrapWidth != 0 ? sprite.charWidth(ch) : 0;
                    // Example with 6-pixel characters and wrapWidth 30: in "ab cdef" the e would
                    // make 36, so "ab" is emitted, "cd" is carried over with width 12, and e is
                    // tried again.
                    if(ch == '\n' || lineWidth + charWidth > wrapWidth)
                    {
                        // With no usable break point the line is cut hard before the current
                        // character.
                        if(breakPos == 0)
                            breakPos = length;
                        // The break character itself is left out of the emitted line.
                        vector.addElement(new String(buffer, 0, breakPos));
                        if(wrapWidth != 0 && breakPos < length)
                        {
                            // carry the characters after the break over to the next line
                            lineWidth = 0;
                            int dest = 0;
                            for(int src = breakPos + 1; src < length; src++)
                            {
                                lineWidth += sprite.charWidth(buffer[dest] = buffer[src]);
                                dest++;
                            }

                            length = dest;
                        } else
                        {
                            length = 0;
                            lineWidth = 0;
                        }
                        breakPos = 0;
                        // a character that overflowed the line is processed again on the next one
                        advance = ch == '\n';
                    } else
                    {
                        length++;
                        lineWidth += charWidth;
                    }
                    if(advance)
                        ch = unicode != 0 ? datainputstream.readChar() : (char)(datainputstream.readByte() & 0xff);
                    continue;
                }
                catch(EOFException e)
                {
                    // End of input emits the last line, which is empty when the text ends with a
                    // newline.
                    vector.addElement(new String(buffer, 0, length));
                    result = new String[vector.size()];
                    vector.copyInto(result);
                }
                catch(IOException e) { }
                break;
            } while(true);
            try
            {
                datainputstream.close();
            }
            catch(IOException e) { }
        }
        vector.removeAllElements();
        return result;
    }

    /**
     * Keeps the caller's array itself, so resetText later nulls that array's elements. The
     * offsets array is reused when large enough.
     */
    public static void setText(Sprite sprite, String text[], int viewWidth, int viewHeight)
    {
        textFont = sprite;
        textWidth = viewWidth;
        textHeight = viewHeight;
        lines = text;
        lineCount = (short)text.length;
        if(lineOffsets == null || lineOffsets.length < text.length)
            lineOffsets = new short[lineCount];
        // Each offset centres its line as (viewWidth - line width) / 2, e.g. 100 and 60 give 20; a
        // line wider than the view gets a negative offset.
        for(int i = 0; i < lineCount; i++)
            lineOffsets[i] = (short)(textWidth - textFont.textWidth(lines[i]) >> 1);

    }

    public static void resetText()
    {
        if(lineCount != 0)
        {
            textFont = null;
            for(int i = 0; i < lineCount; i++)
                lines[i] = null;

            lines = null;
            lineCount = 0;
        }
    }

    /**
     * Draws only the rows that meet the clip window, stepping textFont.x pixels per row. With
     * scrollY -25, textHeight 50 and a step of 10, rows 2 to 7 are drawn, the first at y - 5.
     */
    public static void drawText(Graphics graphics, int x, int y, int scrollY)
    {
        if(lineCount != 0)
        {
            // The clip is left set for the caller.
            graphics.setClip(x, y, textWidth, textHeight);
            int top = -scrollY;
            int bottom = (-scrollY + textHeight) - 1;
            int topRow = top / textFont.x;
            int bottomRow = bottom / textFont.x;
            // Clamping keeps the indexes inside lines when the window reaches past either end of
            // the text.
            int row = clamp(topRow, 0, lineCount - 1);
            int lastRow = clamp(bottomRow, 0, lineCount - 1);
            int lineY = scrollY + (y + row * textFont.x);
            while(row <= lastRow) 
            {
                textFont.drawString(graphics, lines[row], lineOffsets[row], lineY, 0);
                lineY += textFont.x;
                row++;
            }
        }
    }

    /**
     * The arguments cap the logical view size and default to 240 by 320 when zero. The view is the
     * smaller of that and the canvas and is centred, e.g. a 320 by 240 canvas gives a 240 by 240
     * view at clipX 40, clipY 0.
     */
    public static final void updateLayout(int screenWidth, int screenHeight)
    {
        if(screenWidth == 0)
            screenWidth = 240;
        if(screenHeight == 0)
            screenHeight = 320;
        // The parameters shadow the fields of the same names, hence the App. prefixes; the canvas
        // size is read fresh on each call.
        App.screenWidth = MainCanvas.instance.viewWidth();
        App.screenHeight = MainCanvas.instance.viewHeight();
        screenCenterX = App.screenWidth >> 1;
        screenCenterY = App.screenHeight >> 1;
        viewWidth = Math.min(App.screenWidth, screenWidth);
        viewHeight = Math.min(App.screenHeight, screenHeight);
        centerX = viewWidth >> 1;
        centerY = viewHeight >> 1;
        clipX = App.screenWidth - viewWidth >> 1;
        clipY = App.screenHeight - viewHeight >> 1;
        layoutReady = true;
    }

    /**
     * Undoes any translation first so repeated calls do not stack. clipMode 1 clips to the whole
     * canvas, 2 clips to the centred view, and other values keep the current clip. translateMode 2
     * moves the origin to the view's corner. The clip is set before translating, so it is in
     * canvas coordinates.
     */
    public static final void applyClip(Graphics g, int translateMode, int clipMode)
    {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        switch(clipMode)
        {
        case 1:
            g.setClip(0, 0, screenWidth, screenHeight);
            break;

        case 2:
            g.setClip(clipX, clipY, viewWidth, viewHeight);
            break;
        }
        switch(translateMode)
        {
        case 1:
        default:
            break;

        case 2:
            g.translate(clipX, clipY);
            break;
        }
    }

    /**
     * toastTextX moves left by a quarter line height per call. Each time it passes toastEndX it
     * restarts at toastWidth until toastTimer reaches zero. A timer starting at zero ends after the
     * first pass; a negative one repeats forever.
     */
    public static void updateToast()
    {
        if(toastText != null && (toastTextX -= font.x >> 2) < toastEndX)
        {
            if(toastTimer > 0)
                toastTimer--;
            if(toastTimer != 0)
            {
                toastTextX = toastWidth;
                return;
            }
            toastText = null;
        }
    }

    /**
     * Draws a dark box with a one-pixel lighter line on its top and bottom edges, then the text at
     * toastTextX with y at the box's vertical middle.
     */
    public static void drawToast(Graphics graphics)
    {
        if(toastText != null)
        {
            graphics.setColor(0x00243b);
            graphics.fillRect(toastX, toastBoxY, toastWidth, toastHeight);
            graphics.setColor(0x6598b8);
            graphics.fillRect(toastX, toastBoxY, toastWidth, 1);
            graphics.fillRect(toastX, (toastBoxY + toastHeight) - 1, toastWidth, 1);
            toastFont.drawString(graphics, toastText, toastTextX, toastBoxY + (toastHeight >> 1), 16);
        }
    }

    public static boolean levelSelect = false;
    /**
     * Index of the next expected mask in keyMasks.
     */
    public static int keyStep = 0;
    public static final short keyMasks[] = {
        257, 514, 257, 514, 1028, 2056
    };
    public static String basePath;
    public static Random random = new Random(System.currentTimeMillis());
    public static Object musicPlayer = null;
    /**
     * Name of the track playMusic last started, or null.
     */
    public static String musicName = null;
    public static boolean fading = false;
    public static boolean paused;
    /**
     * Track to restart when the pause ends.
     */
    public static String savedMusic = null;
    /**
     * Passed straight to VolumeControl.setLevel.
     */
    public static byte volume;
    public static byte musicMode;
    public static boolean vibration;
    public static int bestScore;
    public static int highestWorld;
    public static int frameCount;
    public static short sinTable[];
    public static Sprite font;
    public static Sprite textFont;
    public static int textWidth;
    public static int textHeight;
    public static short lineCount = 0;
    public static String appTexts[];
    public static String lines[] = null;
    /**
     * Holds per-line x offsets from setText and can be longer than lineCount.
     */
    public static short lineOffsets[] = null;
    public static int screenWidth;
    public static int screenHeight;
    public static int screenCenterX;
    public static int screenCenterY;
    /**
     * Top-left corner of the centred view in canvas coordinates.
     */
    public static int clipX;
    public static int clipY;
    public static int viewWidth;
    public static int viewHeight;
    public static int centerX;
    public static int centerY;
    /**
     * Set by updateLayout and cleared by setFocus(true).
     */
    public static boolean layoutReady;
    public static String toastText = null;
    public static Sprite toastFont;
    public static int toastTimer;
    public static int toastTextX;
    public static int toastEndX;
    public static int toastX;
    public static int toastBoxY;
    public static int toastWidth;
    public static int toastHeight;
    public static Image cornerImage;
    public static GameScreen mainScreen;
    public static GameScreen gameScreen;

}
