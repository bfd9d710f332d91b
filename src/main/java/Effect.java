import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * An animation player on a sprite (menu cursor, arrows, frame pieces, skill effects), and the
 * static sound calls: sound slots hold wave files, each channel plays one sound at a time.
 */
public final class Effect {

	// Length of one animation tick (the sprite's durations are in ticks) in milliseconds.
	private static final int TICK_MS = 66;

	private static byte[][] sounds;
	private static int[] soundLengths;
	private static Player[] channels = new Player[2];

	/** The sprite drawn from, shared with other players by share(). */
	Object frames;
	int x;
	int y;
	private int anim;
	private int loops;
	private int frame;
	private int time;
	private boolean done;

	Effect(TextRenderer sprite, int x, int y) {
		frames = sprite;
		this.x = x;
		this.y = y;
	}

	/** Starts anim from its first frame; loops -1 repeats forever, n plays it n times. */
	void setAnimation(int anim, int loops) {
		this.anim = anim;
		this.loops = loops;
		frame = 0;
		time = 0;
		done = false;
	}

	/** Advances by ms milliseconds; an animation frame of duration 0 does not advance. */
	void update(int ms) {
		TextRenderer sprite = (TextRenderer) frames;
		int d;
		time += ms;
		while (!done && (d = sprite.frameTime(anim, frame) * TICK_MS) > 0 && time >= d) {
			time -= d;
			if (++frame >= sprite.frameCount(anim)) {
				if (loops > 0 && --loops == 0) {
					frame--;
					done = true;
				} else {
					frame = 0;
				}
			}
		}
	}

	/** Draws the current frame at (x, y) on GameCanvas.graphics. */
	void draw() {
		((TextRenderer) frames).drawFrame(GameCanvas.graphics, anim, frame, x, y, 0, 0, 0);
	}

	boolean isDone() {
		return done;
	}

	int frameCount() {
		return ((TextRenderer) frames).frameCount(anim);
	}

	void setFrame(int f) {
		frame = f;
		time = 0;
	}

	/** Draws from the given sprite from now on; anything else leaves the player as it is. */
	void load(Object set) {
		if (set instanceof TextRenderer) {
			frames = set;
		}
	}

	void share(Object set) {
		load(set);
	}

	/** Nothing to set up: players draw on GameCanvas.graphics and sounds need no display. */
	static void init(MIDlet midlet, Display display, int w, int h) {
	}

	static void initSounds(int slots) {
		sounds = new byte[slots][];
		soundLengths = new int[slots];
	}

	/** Keeps the first length bytes of data as the wave file of slot. */
	static void loadSound(byte[] data, int length, int slot, boolean b) {
		sounds[slot] = data;
		soundLengths[slot] = length;
	}

	/**
	 * Plays sound id on channel, stopping what the channel played. loops 1 plays once, 0 (and
	 * below) repeats until stopped. Volume is left at the player's default.
	 */
	static void play(int p0, int id, int loops, int volume, int channel) {
		stop(channel);
		try {
			Player p = Manager.createPlayer(new ByteArrayInputStream(sounds[id], 0, soundLengths[id]), "audio/x-wav");
			p.realize();
			p.prefetch();
			p.setLoopCount(loops <= 0 ? -1 : loops);
			p.start();
			channels[channel] = p;
		} catch (Exception e) {
		}
	}

	static void stop(int channel) {
		Player p = channels[channel];
		channels[channel] = null;
		if (p != null) {
			try {
				p.stop();
			} catch (Exception e) {
			}
			p.close();
		}
	}

	static void stopAll() {
		for (int i = 0; i < channels.length; i++) {
			stop(i);
		}
	}

	static boolean isPlaying(int channel) {
		return channels[channel] != null && channels[channel].getState() == Player.STARTED;
	}
}
