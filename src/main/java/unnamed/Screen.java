package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The engine calls start() only while started is false. Overrides of start() and finish() should
 * call super to keep that flag right.
 */
public abstract class Screen
{

    public boolean started;

    public abstract void paint(Graphics graphics);

    public abstract void update();

    public abstract boolean canStart();

    public Screen()
    {
        started = false;
    }

    public void leave()
    {
    }

    public void start()
    {
        started = true;
    }

    public void finish()
    {
        started = false;
    }

    public void setFocus(boolean focused)
    {
    }

    public void keyPressed(int keyCode)
    {
    }

    public void sizeChanged()
    {
    }
}
