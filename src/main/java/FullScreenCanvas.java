/*
 * Canvas base class that turns on full-screen mode when constructed.
 */
import javax.microedition.lcdui.Canvas;

public abstract class FullScreenCanvas extends Canvas {

	public FullScreenCanvas() {
		setFullScreenMode(true);
	}
	
}
