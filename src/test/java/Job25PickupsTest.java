import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 25: pickups, switches, doors, checkpoints, platforms, hazards, projectiles. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Job25PickupsTest {

	private static Actor at(int kind, int x) {
		for (int i = 0; i < GameScreen.objectCount; i++) {
			Actor a = GameScreen.objects[i];
			if (a != null && a.kind == kind && a.posX == x) {
				return a;
			}
		}
		return null;
	}

	private static boolean present(Actor a) {
		for (int i = 0; i < GameScreen.objectCount; i++) {
			if (GameScreen.objects[i] == a) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void pickupsDropLeverAndPlatformMeetTheWalkingHero() throws Exception {
		GameHarness.toPlay();
		PlayerSprite hero = GameScreen.hero;
		Actor first = at(15, 200), second = at(15, 240), drop = at(13, 290);
		assertEquals(0, first.state);
		// walk on over both pickups and into the drop, reading through the text boxes on the way
		int health = 0;
		for (int i = 0; i < 80 && hero.posX < 265; i++) {
			if (GameCanvas.gameState == 21) {
				GameHarness.press(GameHarness.FIRE);
			} else {
				GameHarness.hold(GameHarness.RIGHT, 1);
			}
			health = Actor.heroHealth[1];
		}
		GameHarness.frames(20);
		assertEquals("the pickups restore the health", GameScreen.healthCap, health);
		assertTrue("pickups taken in passing, states " + first.state + " " + second.state, !present(first) && !present(second));
		for (int i = 0; i < 20 && present(drop); i++) {
			GameHarness.hold(GameHarness.RIGHT, 1);
		}
		assertTrue("the drop hits the hero and is gone", !present(drop) && Actor.heroHealth[1] < health);

		// Up at the lever snaps the hero to it (state 6) with the platform as its target; not stuck.
		Actor lever = at(4, 380);
		hero.posX = 383;
		GameHarness.frames(5);
		GameHarness.press(GameHarness.UP);
		assertEquals(lever.posX, hero.posX);
		assertEquals(GameScreen.findObjectById(3), hero.target);
		GameHarness.frames(5);
		assertTrue("not held in state 6", hero.state != 6);

		// The platform carries the hero up to the floating ledge, where it walks off.
		hero.posX = 662;
		GameHarness.frames(20);
		assertEquals(GameScreen.findObjectById(3), Actor.platform);
		for (int i = 0; i < 120 && hero.posY > 199; i++) {
			GameHarness.frames(1);
		}
		GameHarness.hold(GameHarness.RIGHT, 6);
		assertTrue("on the ledge: x " + hero.posX + " y " + hero.posY + " state " + hero.state, hero.posX > 690 && hero.posY == 199);

		// A jump toward the step comes down through the trigger (x 500), whose script holds the
		// hero and then sets off the hazard (x 520): its hit in the fall costs health, and the
		// hero lands on the floor beside the step (not inside it) and walks on.
		hero.posY = 279;
		GameHarness.frames(20);
		hero.posX = 470;
		hero.facingLeft = false;
		GameHarness.frames(2);
		health = Actor.heroHealth[1];
		GameHarness.hold(GameHarness.UP, 1);
		for (int i = 0; i < 30 && hero.state != 5; i++) {
			GameHarness.step(0);
		}
		assertTrue("hit: " + health + " -> " + Actor.heroHealth[1], Actor.heroHealth[1] < health);
		assertTrue("lands on the floor: " + hero.posX + "," + hero.posY, hero.state == 5 && hero.posY == 279 && hero.posX < 540);
		GameHarness.frames(30);
		int x = hero.posX;
		GameHarness.hold(GameHarness.LEFT, 4);
		assertTrue("walks on: " + x + " -> " + hero.posX, hero.posX < x);
	}

	/** A level record as loadObjects reads it: kind, id, x, y, p4, action, flags, then zeros. */
	private static Actor record(int kind, int id, int x, int action, int link) {
		short[] data = new short[16];
		data[0] = (short) kind;
		data[1] = (short) id;
		data[2] = (short) x;
		data[3] = 279;
		data[5] = (short) action;
		data[9] = -1;
		data[12] = (short) link;
		Actor a = new Actor(data);
		GameScreen.addObject(a);
		return a;
	}

	/**
	 * Zones whose linked actor is missing (kind 8, states 31 and 32) and one that scans the table
	 * (state 23) after the pickups have left their slots empty keep the frame running; a kind-3
	 * carrier in state 23 under a kind-4 in state 63 keeps the one marker made for it.
	 */
	@Test
	public void zonesWithMissingLinksOrEmptySlotsRunAndACarrierKeepsItsMarker() throws Exception {
		GameHarness.toLevel(0);
		PlayerSprite hero = GameScreen.hero;
		record(8, 90, 60, 23, -1);
		record(8, 91, 60, 31, 99);
		record(8, 92, 60, 32, 99);
		assertEquals("", GameHarness.errorsDuring(() -> {
			for (int i = 0; i < 80 && hero.posX < 265; i++) {
				GameHarness.step(GameHarness.RIGHT);
			}
		}));
		assertTrue("walks on over the pickups: x " + hero.posX, hero.posX >= 265);

		Actor carrier = record(3, 93, 140, 23, -1);
		record(4, 94, 140, 63, -1);
		GameHarness.frames(1);
		Actor marker = carrier.child;
		assertNotNull("a marker on the carrier", marker);
		GameHarness.frames(5);
		assertSame("kept, not made again", marker, carrier.child);
	}
}
