import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game: it creates the one GameScreen, makes it current and runs its
 * frame thread. When the frame loop returns (the game set its state to -1 in state 11) the
 * MIDlet ends.
 */
public class GloftASBR extends MIDlet implements Runnable {

	/** Read by GameScreen for Effect.init. */
	static GloftASBR instance;

	static Display display;

	/** Replaces "$VVV" in text line 77. */
	static String version;

	private GameScreen screen;

	public GloftASBR() {
		instance = this;
	}

	protected void startApp() {
		// A resume after pauseApp keeps the running screen and shows it again. setCurrent on the
		// screen already shown would not: MicroEmulator queues its hideNotify after the showNotify.
		if (screen != null) {
			screen.showNotify();
			return;
		}
		display = Display.getDisplay(this);
		version = getAppProperty("MIDlet-Version");
		if (version == null) {
			version = "1.0";
		}
		screen = new GameScreen(this, display);
		display.setCurrent(screen);
		new Thread(this).start();
	}

	/** The host hides no screen when it pauses the MIDlet: the game pauses as on hideNotify. */
	protected void pauseApp() {
		screen.hideNotify();
	}

	protected void destroyApp(boolean unconditional) {
		GameCanvas.gameState = -1;
	}

	public void run() {
		screen.run();
		notifyDestroyed();
	}
}
