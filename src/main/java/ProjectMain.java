import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It creates the one Device canvas, shows it and starts its game
 * thread; Device and GameRenderer call back here to open a link and to leave.
 */
public final class ProjectMain extends MIDlet {
    private Device device;

    /** Called at the first start and again when the phone resumes the MIDlet after pauseApp. */
    protected void startApp() {
        if (device == null) {
            device = new Device(this);
        }
        Display.getDisplay(this).setCurrent(device);
        device.startGame();
    }

    /** Device itself moves to the background on hideNotify, so nothing more is needed here. */
    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (device != null) {
            device.stopGame();
        }
    }

    /** Ends the MIDlet; the game thread calls it, so it must not wait for that thread. */
    public void exitApp() {
        destroyApp(true);
        notifyDestroyed();
    }

    /** Hands the link to the phone, which opens it once the MIDlet has ended. */
    public void openUrl(String url) throws Exception {
        platformRequest(url);
    }
}
