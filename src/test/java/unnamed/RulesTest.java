package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The rules the menus rest on, with the program started and paused at its title so that its
 * thread leaves the keys, the record store and the statics alone.
 */
public class RulesTest extends MidletCase {

	/**
	 * The program is started and left at its title, then paused, so its own thread stays off the
	 * keys, the record store and the statics that these tests set and read.
	 */
	@BeforeClass
	public static void startAndPause() throws Exception {
		start();
		title();
		MIDletBridge.getMIDletAccess(GameEngine.midlet).pauseApp();
		// The test waits until no MIDI player is current, and takes that as the sign that the
		// pause has taken effect.
		waitFor("the pause", () -> MidiPlayer.current == null);
	}

	@Test
	public void softKeysGoToPointerXAndOtherKeysToPointerYAsGameActions() {
		GameCanvas canvas = (GameCanvas) GameEngine.canvas;
		int[] actions = { Canvas.UP, Canvas.LEFT, Canvas.RIGHT, Canvas.DOWN, Canvas.FIRE };
		// Each game action leaves pointerX at 0 and gives pointerY the value at the same index
		// here.
		int[] expected = { 1, 2, 5, 6, 8 };
		for (int i = 0; i < actions.length; i++) {
			canvas.keyPressed(canvas.getKeyCode(actions[i]));
			assertEquals(0, GameEngine.pointerX);
			assertEquals(expected[i], GameEngine.pointerY);
		}
		// The two soft key codes, -7 and -6, go into pointerX unchanged and leave pointerY at 0.
		for (int soft = -7; soft <= -6; soft++) {
			canvas.keyPressed(soft);
			assertEquals(soft, GameEngine.pointerX);
			assertEquals(0, GameEngine.pointerY);
		}
		// This clears the pointer so that later tests do not start with a leftover key.
		GameEngine.clearPointer();
	}

	@Test
	public void recordStorageKeepsWhatItWroteAcrossOpens() throws Exception {
		RecordStorage.open(450);
		long started = RecordStorage.startTime;
		DataOutputStream out = RecordStorage.openWriteStream(300);
		// A multi-byte string makes the UTF round trip do more than copy ASCII bytes.
		out.writeUTF("東風");
		out.writeLong(-5L);
		out.close();

		// Opening again with the same argument must keep record 300 and must not reset startTime.
		RecordStorage.open(450);
		DataInputStream in = RecordStorage.openReadStream(300);
		assertEquals("東風", in.readUTF());
		assertEquals(-5L, in.readLong());
		assertEquals(started, RecordStorage.startTime);
	}

	@Test
	public void persistDataReadsBackWhatItSaved() throws Exception {
		GameScreen.soundEnabled = false;
		GameScreen.selectedLevel = 3;
		Totals.autoSound = true;
		GameScreen.menuIndex = 2;
		GameScreen.currentStage = 0;
		GameScreen.bestScore = 4321;
		// Passing true saves and passing false loads. Every field is then set to a different
		// value, so each assertion can only pass through the load.
		GameScreen.persistData(true);

		GameScreen.soundEnabled = true;
		GameScreen.selectedLevel = 0;
		Totals.autoSound = false;
		GameScreen.menuIndex = 0;
		GameScreen.currentStage = 3;
		GameScreen.bestScore = 0;
		RecordStorage.open(450);
		GameScreen.persistData(false);

		assertTrue(Totals.hasSave);
		assertFalse(GameScreen.soundEnabled);
		assertEquals(3, GameScreen.selectedLevel);
		assertTrue(Totals.autoSound);
		assertEquals(2, GameScreen.menuIndex);
		// a saved stage of 0 reads back as stage 1
		assertEquals(1, GameScreen.currentStage);
		assertEquals(4321, GameScreen.bestScore);
	}

	@Test
	public void shuffleLeavesArraysOfNoneOrOneAsTheyAre() {
		int[] one = { 7 };
		// An empty array must not throw.
		GameEngine.shuffle(new int[0]);
		GameEngine.shuffle(one);
		assertEquals(7, one[0]);
	}

	@Test
	public void wrapTextBreaksAtStarsAndAtTheWidth() {
		// A '*' breaks the line. The width is wide enough that only the star causes a break.
		assertArrayEquals(new String[] { "東南", "西北" }, GameEngine.wrapText("東南*西北", 1000));

		String text = "一二三四五六七八九十一二三四五六七八九十";
		// The width fits exactly five of these characters, so the 20 characters must give 4 lines
		// of 5, and joining them must give back the text unchanged.
		int width = GameEngine.font.stringWidth("一二三四五");
		String[] lines = GameEngine.wrapText(text, width);
		assertEquals(4, lines.length);
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			assertEquals(5, lines[i].length());
			joined.append(lines[i]);
		}
		assertEquals(text, joined.toString());
	}
}
