import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Dictionary MIDlet for mobile phones: 3758 words, direct key strokes,
 * word navigation and autocompletion.
 */

public class Wordy2 extends MIDlet {
    public Display display=Display.getDisplay(this);

    private SearchCanvas canvas=new SearchCanvas(this);

    protected void startApp() {
        display.setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Used by the Exit command. It calls destroyApp itself because notifyDestroyed does not invoke
     * it.
     */
    public final void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
