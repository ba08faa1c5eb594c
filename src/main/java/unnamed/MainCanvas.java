/*
 * Provides the full-screen canvas and the single game loop thread. create stores the one instance,
 * shows it and starts run, which updates and paints the current Screen every frame and switches to
 * the screen requested by setScreen only between frames. Key events are folded into the keys bit
 * mask through a table read from a resource, and visibility changes pause updates through
 * suspended. Helpers wrap media players, the record store, big-endian integers and resource
 * loading, routing reads through font when it is set.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends Canvas
    implements Runnable
{
    private MainCanvas(MIDlet midlet)
    {
        this.midlet = midlet;
        notifyExit = true;
        stopRequested = false;
        suspended = false;
        visible = true;
        keys = 0;
        frameDelay = 66L;
        setFullScreenMode(true);
        // Without platform double buffering, paint draws into its own back buffer.
        doubleBuffered = isDoubleBuffered();
        keyCodes = new int[19];
        byte keymap[];
        // the key map stores 19 codes as bytes, shorts or ints
        switch((keymap = readBytes("/keymap.bin")).length)
        {
        case 19:
            // Single bytes are sign-extended, so negative codes survive.
            for(int i = 0; i < 19; i++)
                keyCodes[i] = keymap[i];

            break;

        case 38:
            for(int j = 0, k = 0; j < 19; j++)
            {
                // Pairs are high byte first, and the short cast sign-extends as well.
                keyCodes[j] = (short)((keymap[k] & 0xff) << 8 | keymap[k + 1] & 0xff);
                k += 2;
            }

            break;

        case 76:
            for(int i = 0, l = 0; i < 19; i++)
            {
                keyCodes[i] = readInt(keymap, l);
                l += 4;
            }

            break;

        // Any other size leaves every code at 0.
        default:
            break;
        }
        sceneActive = false;
    }

    public static MainCanvas create(MIDlet midletObj)
    {
        // instance is set before the thread starts, so run and callers can use it; with no scene
        // the loop still runs but paint draws nothing.
        instance = new MainCanvas(midletObj);
        Display.getDisplay(midletObj).setCurrent(instance);
        (instance.thread = new Thread(instance)).start();
        return instance;
    }

    public final int viewWidth()
    {
        return getWidth();
    }

    public final int viewHeight()
    {
        return getHeight();
    }

    public final void sizeChanged(int newWidth, int newHeight)
    {
        // A size change reaches the active scene as hideNotify.
        if(sceneActive)
            scene.hideNotify();
    }

    public final void paint(Graphics graphics)
    {
        if(!sceneActive)
            return;
        if(visible)
            if(doubleBuffered)
            {
                scene.paint(graphics);
            } else
            {
                // The back buffer is made once, at the canvas size of the first paint.
                if(backBuffer == null)
                {
                    backBuffer = Image.createImage(viewWidth(), viewHeight());
                    backGraphics = backBuffer.getGraphics();
                }
                // The clip is reset each frame so a clip a scene left set does not carry over.
                backGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
                scene.paint(backGraphics);
                graphics.drawImage(backBuffer, 0, 0, 0);
            }
    }

    public final void run()
    {
        // Each pass runs one frame and then applies any pending scene switch, so a switch never
        // interrupts update or paint; the loop ends only when stopRequested is set.
        do
        {
            if(stopRequested)
                break;
            if(visible)
            {
                long frameStart = System.currentTimeMillis();
                if(!suspended && scene != null && sceneActive)
                    scene.update();
                repaint();
                // serviceRepaints waits for paint to finish, so the measured frame time includes
                // drawing.
                serviceRepaints();
                long frameTime;
                // Sleeps out the rest of frameDelay, e.g. a 20 ms frame with a 62 ms delay sleeps
                // 42 ms; a frame over the delay starts the next one at once.
                if((frameTime = System.currentTimeMillis() - frameStart) < frameDelay)
                    try
                    {
                        Thread.sleep(frameDelay - frameTime);
                    }
                    catch(InterruptedException e) { }
            } else
            {
                try
                {
                    // While hidden, nothing updates or paints; the loop only polls.
                    Thread.sleep(1L);
                }
                catch(InterruptedException e) { }
            }
            if(scene != nextScene)
            {
                // The old scene stops before the new one loads, and the new one stays inactive
                // until its start() returns true.
                sceneActive = false;
                if(scene != null)
                {
                    scene.stop();
                    // unload() runs only for a scene this loop started. A scene that arrived
                    // already started keeps its state.
                    if(!pendingStart)
                        scene.unload();
                }
                scene = nextScene;
                if(scene != null)
                {
                    // pendingStart records whether the scene arrived already started, which
                    // decides whether it is unloaded when left.
                    if(!(pendingStart = scene.started))
                        scene.load();
                    // The new scene becomes active only if start() is true at switch time.
                    if(scene.start())
                    {
                        // A scene started while the canvas is hidden is told at once that it has
                        // no focus.
                        if(!visible)
                            scene.setFocus(false);
                        sceneActive = true;
                    }
                }
            }
        } while(true);
        if(!stopRequested)
        {
            return;
        } else
        {
            // Flags are reset and instance is cleared, so a later create begins fresh;
            // notifyDestroyed runs only when exit asked for it.
            suspended = false;
            stopRequested = false;
            if(notifyExit)
                midlet.notifyDestroyed();
            instance = null;
            return;
        }
    }

    public final synchronized void exit(boolean notifyExit)
    {
        // Requesting no scene marks the current one inactive; the stop flag is then checked at the
        // top of the next pass.
        setScreen(null);
        this.notifyExit = notifyExit;
        stopRequested = true;
    }

    public final synchronized void setScreen(Screen nextScene)
    {
        // Deactivating at once stops updates, painting and key forwarding to the old scene before
        // the switch. The scene already shown stays active, as no switch follows.
        if(nextScene != scene)
            sceneActive = false;
        this.nextScene = nextScene;
    }

    public final void keyPressed(int keyCode)
    {
        boolean flag = false;
        // Table entries 0 to 14 each map to bit j of keys, searched from 14 down so a code listed
        // twice sets the higher bit; entries 15 to 18 each set two bits, e.g. entry 15 sets bits 0
        // and 2 (value 5).
        for(int j = 14; j >= 0; j--)
            if(keyCode == keyCodes[j])
            {
                keys |= 1 << j;
                flag = true;
                break;
            }

        if(!flag)
            if(keyCode == keyCodes[15])
                keys |= 5;
            else
            if(keyCode == keyCodes[16])
                keys |= 9;
            else
            if(keyCode == keyCodes[17])
                keys |= 6;
            else
            if(keyCode == keyCodes[18])
                keys |= 10;
        // Raw codes reach the scene only while it is shown and active.
        if(visible && sceneActive)
            scene.keyPressed(keyCode);
    }

    public final void keyReleased(int keyCode)
    {
        boolean flag = false;
        for(int j = 14; j >= 0; j--)
            if(keyCode == keyCodes[j])
            {
                keys &= ~(1 << j);
                flag = true;
                break;
            }

        // The masks are the complements of 5, 9, 6 and 10, so releasing a two-bit key clears both
        // bits even if another held key also set one.
        if(!flag)
            if(keyCode == keyCodes[15])
                keys &= 0xfffffffa;
            else
            if(keyCode == keyCodes[16])
                keys &= 0xfffffff6;
            else
            if(keyCode == keyCodes[17])
                keys &= 0xfffffff9;
            else
            if(keyCode == keyCodes[18])
                keys &= 0xfffffff5;
    }

    public final void keyRepeated(int keyCode)
    {
    }

    public final void pointerPressed(int x, int y)
    {
    }

    public final void pointerReleased(int x, int y)
    {
    }

    public final void pointerDragged(int x, int y)
    {
    }

    public final void hideNotify()
    {
        // Hiding stops updates at once through suspended and tells an active scene it lost focus.
        visible = false;
        suspended = true;
        if(sceneActive)
            scene.setFocus(false);
    }

    public final void showNotify()
    {
        visible = true;
        // With an active scene, clearing suspended is left to the scene's setFocus; with none it
        // is cleared here.
        if(sceneActive)
        {
            scene.setFocus(true);
        } else
        {
            suspended = false;
            return;
        }
    }

    public static void setVolume(Object playerObj, int volume)
    {
        VolumeControl volumecontrol;
        // The level uses MMAPI's 0 to 100 range; a player without a VolumeControl is left
        // unchanged.
        if((volumecontrol = (VolumeControl)((Player)playerObj).getControl("VolumeControl")) != null)
            volumecontrol.setLevel(volume);
    }

    /**
     * Returns null when the resource is missing or no player can be made from it.
     */
    private Object createPlayer(String resource, String type)
    {
        Player player = null;
        InputStream inputstream = null;
        try
        {
            if((inputstream = openResource(resource)) != null)
                player = Manager.createPlayer(inputstream, type);
        }
        catch(Exception e)
        {
            // No player: the stream is closed here, as no player will close it.
            try
            {
                if(inputstream != null)
                    inputstream.close();
            }
            catch(Exception e2) { }
        }
        return player;
    }

    private void releasePlayer(Object player)
    {
        // Stops and deallocates before close.
        if(player != null)
            stopPlayer(player);
        if(player != null)
            ((Player)player).close();
    }

    private static void startPlayer(Object player, int loopCount)
    {
        if(player == null)
            return;
        Player p;
        // A player already running keeps its loop count.
        if((p = (Player)player).getState() == Player.STARTED)
            return;
        try
        {
            // The loop count must be set before start; failures are ignored.
            p.setLoopCount(loopCount);
            p.prefetch();
            p.start();
        }
        catch(Exception e) { }
    }

    private static void stopPlayer(Object obj)
    {
        if(obj != null)
            try
            {
                ((Player)obj).stop();
                ((Player)obj).deallocate();
            }
            catch(Exception e) { }
    }

    public final Object openPlayer(String filePath, String mimeType)
    {
        return createPlayer(filePath, mimeType);
    }

    public final void closePlayer(Object player)
    {
        releasePlayer(player);
    }

    public final void playSound(Object player, int loopCount, int priority)
    {
        startPlayer(player, loopCount);
    }

    public final void vibrate(int duration)
    {
        Display.getDisplay(midlet).vibrate(duration);
    }

    /**
     * Writes big-endian, e.g. 300 gives bytes 0, 0, 1, 44; readInt reverses this, masking each
     * byte to undo sign extension.
     */
    public static void writeInt(int value, byte bytes[], int offset)
    {
        bytes[offset] = (byte)(value >>> 24);
        bytes[offset + 1] = (byte)(value >>> 16);
        bytes[offset + 2] = (byte)(value >>> 8);
        bytes[offset + 3] = (byte)value;
    }

    public static int readInt(byte bytes[], int offset)
    {
        return (bytes[offset] & 0xff) << 24 | (bytes[offset + 1] & 0xff) << 16 | (bytes[offset + 2] & 0xff) << 8 | bytes[offset + 3] & 0xff;
    }

    /**
     * Returns every record of the store in ID order from 1, or null when the store does not exist
     * or cannot be opened.
     */
    public static byte[][] readRecords(String storeName)
    {
        byte records[][] = null;
        try
        {
            int count;
            RecordStore recordstore;
            records = new byte[count = (recordstore = RecordStore.openRecordStore(storeName, false)).getNumRecords()][];
            for(int i = 0; i < count; i++)
                records[i] = recordstore.getRecord(i + 1);

            recordstore.closeRecordStore();
        }
        catch(Exception e) { }
        return records;
    }

    public static void writeRecords(String storeName, byte data[][])
    {
        RecordStore recordstore = null;
        try
        {
            recordstore = RecordStore.openRecordStore(storeName, true);
            // Slot i goes to record ID i + 1, added when the store has fewer records and
            // overwritten otherwise; records beyond data.length are kept.
            for(int i = 0; i < data.length; i++)
                if(recordstore.getNumRecords() < i + 1)
                    recordstore.addRecord(data[i], 0, data[i].length);
                else
                    recordstore.setRecord(i + 1, data[i], 0, data[i].length);
        }
        catch(Exception e) { }
        // Closed even when a write fails, e.g. on a full store.
        try
        {
            if(recordstore != null)
                recordstore.closeRecordStore();
        }
        catch(Exception e) { }
    }

    public final InputStream openResource(String name)
    {
        InputStream inputstream = null;
        // With font set, every resource comes through font.openStream; otherwise it comes from the
        // class path, where a missing name gives null.
        if(font != null)
            inputstream = font.openStream(name);
        else
            inputstream = getClass().getResourceAsStream(name);
        return inputstream;
    }

    public final DataInputStream openDataResource(String name)
    {
        return new DataInputStream(openResource(name));
    }

    /**
     * Loops because one read may return fewer bytes than asked; end of stream before length bytes
     * throws EOFException, and the bytes read so far stay in buffer.
     */
    public static final void readFully(InputStream inputstream, byte buffer[], int offset, int length)
        throws IOException
    {
        int read;
        for(; length > 0; length -= read)
        {
            if((read = inputstream.read(buffer, offset, length)) < 0)
                throw new EOFException();
            offset += read;
        }

    }

    /**
     * Gives null when the resource is missing; the stream is closed after reading.
     */
    private byte[] readBytes(String resource)
    {
        InputStream inputstream = null;
        byte data[] = null;
        if((inputstream = openResource(resource)) != null)
        {
            data = readAll(inputstream);
            try
            {
                inputstream.close();
            }
            catch(Exception e) { }
        }
        return data;
    }

    private static byte[] readAll(InputStream inputstream)
    {
        byte data[] = null;
        try
        {
            int read;
            byte chunk[] = new byte[1024];
            do
            {
                // Chunks of up to 1024 bytes until the end of the stream, e.g. 2500 bytes may
                // arrive as 1024, 1024, 452. An empty stream returns null.
                if((read = inputstream.read(chunk)) == -1)
                    break;
                int size = data != null ? data.length : 0;
                byte grown[] = new byte[read + size];
                if(data != null)
                    System.arraycopy(data, 0, grown, 0, data.length);
                System.arraycopy(chunk, 0, grown, size, read);
                data = grown;
            } while(true);
        }
        catch(IOException e) { }
        return data;
    }

    /**
     * Appends .png, so "/sk" loads "/sk.png". Names without a leading slash come from font when it
     * is set; others come through Image.createImage. Returns null on an IOException.
     */
    public final Image loadImage(String fileName)
    {
        Image image = null;
        fileName = (new StringBuffer()).append(fileName).append(".png").toString();
        try
        {
            if(font != null && fileName.charAt(0) != '/')
                image = font.loadImage(fileName);
            else
                image = Image.createImage(fileName);
        }
        catch(IOException e) { }
        return image;
    }

    public Thread thread;
    public static MainCanvas instance;
    public int keyCodes[];
    /**
     * Bits set by keyPressed and cleared by keyReleased; App also reads and clears it.
     */
    public short keys;
    public Sprite font;
    /**
     * Target milliseconds per frame.
     */
    public long frameDelay;
    public Screen scene;
    public boolean visible;
    /**
     * While true, run skips update but still paints.
     */
    public boolean suspended;
    private Screen nextScene;
    private boolean notifyExit;
    private boolean stopRequested;
    /**
     * True when the current scene was already started on arrival, so leaving it does not unload
     * it.
     */
    private boolean pendingStart;
    /**
     * Gates update, paint and key forwarding, and is false during a switch.
     */
    private boolean sceneActive;
    private MIDlet midlet;
    private boolean doubleBuffered;
    private Image backBuffer;
    private Graphics backGraphics;
}
