package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The engine calls load() only while started is false. Overrides of load() and unload() should
 * call super to keep that flag right.
 */
public abstract class Screen
{

    public boolean started;

    public abstract void paint(Graphics graphics);

    public abstract void update();

    public abstract boolean start();

    public Screen()
    {
        started = false;
    }

    public void stop()
    {
    }

    public void load()
    {
        started = true;
    }

    public void unload()
    {
        started = false;
    }

    public void setFocus(boolean focused)
    {
    }

    public void keyPressed(int keyCode)
    {
    }

    public void hideNotify()
    {
    }
}
