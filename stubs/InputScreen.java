// Stand-in for the screen of game state 27 (the main menu's fourth row and the card after the
// ending). No file shows what that screen holds, and it is no part of this game's own logic:
// this stand-in only shows its title and leaves on the back key.

import javax.microedition.lcdui.Graphics;

public final class InputScreen {

	private static String title;

	/** Opens the screen with a title; mode is not read. */
	static void open(String text, int mode) {
		title = text;
	}

	static void openDefault() {
		open("", 0);
	}

	/** The variant 0..2 that chooses the menu row's label; 0 always shows the row. */
	static int current() {
		return 0;
	}

	/** Returns true on key code 26 (the right soft key, back), so the caller leaves. */
	static boolean handleKey(int key) {
		return key == 26;
	}

	static void draw(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 320, 240);
		g.setColor(0xFFFFFF);
		g.drawString(title, 160, 120, Graphics.HCENTER | Graphics.BASELINE);
	}
}
