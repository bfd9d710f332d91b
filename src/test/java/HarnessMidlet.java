import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** Test helper: a bare MIDlet that only hands its Display to GameHarness. */
public class HarnessMidlet extends MIDlet {

	static volatile HarnessMidlet started;

	static Display display;

	protected void startApp() {
		display = Display.getDisplay(this);
		started = this;
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
