import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It creates the one Device canvas, shows it and starts its game
 * thread; Device and GameRenderer call back here to open a link and to leave.
 */
public final class ProjectMain extends MIDlet {
    private Device device;

    /**
     * Called at the first start, which creates and shows the canvas, and again when the phone
     * resumes the MIDlet after pauseApp, which brings the game back from the background.
     */
    protected void startApp() {
        if (device == null) {
            device = new Device(this);
            Display.getDisplay(this).setCurrent(device);
        } else {
            Device.handleConfirm(0);
        }
        device.startGame();
    }

    /** The phone pauses the MIDlet (a call, a minimized window): the game moves to the background. */
    protected void pauseApp() {
        Device.handleBack(0);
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
