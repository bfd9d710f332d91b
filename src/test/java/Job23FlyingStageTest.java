import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 23: flying stages (type-3 levels 1 and 4), and the pack reader their level data comes through. */
public class Job23FlyingStageTest {

	@Test
	public void levelTwoFliesUpAndTheCameraFollows() throws Exception {
		GameHarness.toLevel(1);
		assertEquals(3, GameScreen.animLengths[GameScreen.levelIndex2]);
		int y = GameScreen.hero.posY;
		int cameraY = ((Integer) GameHarness.get(GameScreen.class, "cameraY")).intValue();
		GameHarness.hold(GameHarness.UP, 8);
		assertTrue("hero flies up from " + y + " to " + GameScreen.hero.posY, GameScreen.hero.posY < y - 20);
		assertTrue(((Integer) GameHarness.get(GameScreen.class, "cameraY")).intValue() < cameraY);
	}

	@Test
	public void packEntriesFollowTheOffsetTable() throws Exception {
		GameCanvas.openPack("/7");
		assertEquals(17 * 40, GameCanvas.readPackEntry(1).length);
		short[] size = GameCanvas.readPackData(2);
		assertEquals(17, size[0]);
		assertEquals(40, size[1]);
		// empty entries (4..6 of a flying level) and entries past the count read as zero length
		assertEquals(0, GameCanvas.readPackEntry(5).length);
		assertEquals(0, GameCanvas.entryLength);
		assertEquals(0, GameCanvas.readPackEntry(14).length);
		GameCanvas.closePack();
		GameCanvas.openTextPack("/14", 2);
		assertTrue(GameCanvas.getText(0).startsWith("Stage 2."));
		GameCanvas.openTextPack("/14", 0);
		assertTrue(GameCanvas.getText(77).indexOf("$VVV") >= 0);
		GameCanvas.closeTextPack();
	}
}
