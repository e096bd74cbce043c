/*
 * Plays EuroMan in MicroEmulator's headless phone by calling keyPressed and keyReleased on its two
 * canvases, then reads their private fields by reflection to check what happened. startPhone boots
 * the phone once and copies everything printed into a shared buffer, so tone, vibration and
 * backlight output can be checked; it also times the splash screens. Before each test,
 * backToMainMenu steers the game back to the main menu and wipes progress and the record store.
 * Tests run in @Order order and share the same menu and engine objects. Helpers poll with waitFor
 * instead of fixed sleeps, because the game's state changes on its own while the test thread
 * waits.
 */
package com.talbevan.euroman;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.LevelCanvas;
import unnamed.MenuCanvas;

/**
 * Starts EuroMan once in MicroEmulator's headless phone and plays it with the phone's keys:
 * one test for each job of the game, then the rules that the jobs rest on.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GameMidletTest {
	/**
	 * Soft keys arrive as -6 and -7 because the game's canvas is full-screen; the digit keys use
	 * the MIDP key codes, which equal the characters '2' to '8'.
	 */
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, KEY_2 = 50, KEY_3 = 51, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56;
	/**
	 * Filled from any thread that prints, and emptied before each test, so a search finds only the
	 * current test's output.
	 */
	static final StringBuffer printed = new StringBuffer();
	/**
	 * Each distinct image object the menu showed before the main menu; the first test expects
	 * three.
	 */
	static final List<Object> splashImages = new ArrayList<>();
	/**
	 * Milliseconds from launch until the menu reached state 1 with an image.
	 */
	static long menuAfter;
	static MenuCanvas menu;
	static LevelCanvas engine;

	@BeforeAll
	static void startPhone() {
		// Kept so each printed byte still reaches the console while it is also recorded; the char
		// cast is enough for the ASCII lines the game prints.
		PrintStream console = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				printed.append((char) b);
				console.write(b);
			}
		}, true));
		long start = System.currentTimeMillis();
		// The system class loader makes the game's classes the same ones this test refers to, so
		// GameMidlet's static fields read here are the running game's own.
		Headless.main(new String[]{"--usesystemclassloader", "com.talbevan.euroman.GameMidlet"});
		// Polls every 5 ms, collecting each new splash image, until the menu reaches state 1, the
		// main menu.
		waitFor(() -> {
			Object image = GameMidlet.menu == null ? null : of(GameMidlet.menu, "image");
			if (image != null && !splashImages.contains(image)) splashImages.add(image);
			return image != null && (Integer) of(GameMidlet.menu, "state") == 1;
		}, 15000);
		menuAfter = System.currentTimeMillis() - start;
		// Captured once; every test drives these same two canvas instances.
		menu = GameMidlet.menu;
		engine = GameMidlet.engine;
	}

	/** Leaves the game as a player does (right soft key, then left), goes back to the main menu, and forgets all progress. */
	@BeforeEach
	void backToMainMenu() {
		// Returns only when the menu is shown and the engine is idle in state 0. In state 5 the
		// left soft key confirms quitting; in states 3, 7 and 8 nothing is pressed and the game is
		// left to move on alone; any other state gets the right soft key.
		waitFor(() -> {
			int state = game("gameState");
			if (GameMidlet.display.getCurrent() == menu && state == 0) return true;
			if (state == 5) press(engine, SOFT_LEFT);
			else if (state != 0 && state != 3 && state != 7 && state != 8) press(engine, SOFT_RIGHT);
			return false;
		}, 20000);
		while (menuInt("state") != 1) press(menu, SOFT_LEFT);
		for (int i = 0; i < menu.options.length; i++) menu.options[i] = true;
		menu.highscore = 0;
		menu.maxLevel = 0;
		try {
			// Deleting a store that does not exist throws, which is ignored because there is then
			// nothing to forget.
			RecordStore.deleteRecordStore("euromandb");
		} catch (Exception e) {
		}
		printed.setLength(0);
	}

	@Test
	@Order(1)
	void startShowsThreeSplashScreensThenTheMainMenu() {
		// Relies only on data gathered in startPhone, which is why this test runs first.
		assertEquals(3, splashImages.size());
		assertTrue(menuAfter >= 5500, "splash screens took " + menuAfter + " ms");
		assertSame(menu, GameMidlet.display.getCurrent());
		assertArrayEquals(new String[]{"Start game", "Settings", "Instructions", "Highscore", "Exit"}, menuItems()[0]);
	}

	@Test
	@Order(2)
	void menuMovesTheHighlightScrollsAndSelects() {
		// From row 0, key 8 moves to row 1 and DOWN to row 2. UP brings it back to 1, and key 5
		// opens Settings as state 2.
		press(menu, KEY_8);
		press(menu, menu.getKeyCode(Canvas.DOWN));
		assertEquals(2, menuInt("selected"));
		press(menu, menu.getKeyCode(Canvas.UP));
		assertEquals(1, menuInt("selected"));
		press(menu, KEY_5);
		assertEquals(2, menuInt("state"));
		press(menu, SOFT_LEFT);
		assertEquals(1, menuInt("state"));

		// A best level of 9 lists ten levels plus Back, 11 rows in all. After ten steps down the
		// last row is highlighted and sits at the bottom, so scrollTop is 11 minus the visible
		// rows.
		menu.maxLevel = 9;
		select(0);
		assertEquals(11, menuItems()[2].length);
		for (int i = 0; i < 10; i++) press(menu, KEY_8);
		assertEquals(10, menuInt("selected"));
		assertEquals(11 - menuInt("visibleRows"), menuInt("scrollTop"));
		for (int i = 0; i < 10; i++) press(menu, KEY_2);
		assertEquals(0, menuInt("scrollTop"));
	}

	@Test
	@Order(3)
	void settingsToggleWithTheirLabelsAndTheBacklight() {
		// The right soft key toggles Sounds and key 5 toggles Vibration, so both keys toggle a
		// setting; Illumination stays on.
		select(1);
		press(menu, SOFT_RIGHT);
		press(menu, KEY_8);
		press(menu, KEY_5);
		assertArrayEquals(new boolean[]{false, false, true}, menu.options);
		assertEquals("Sounds Off", menuItems()[1][0]);
		assertEquals("Vibration Off", menuItems()[1][1]);
		// Each backlight toggle prints setLights with level 0 when off and 100 when on.
		press(menu, KEY_8);
		press(menu, SOFT_RIGHT);
		assertEquals("Illumination Off", menuItems()[1][2]);
		assertTrue(printed.toString().contains("DeviceControl.setLights(0, 0)"));
		press(menu, SOFT_RIGHT);
		assertEquals("Illumination On", menuItems()[1][2]);
		assertTrue(printed.toString().contains("DeviceControl.setLights(0, 100)"));
		press(menu, SOFT_LEFT);
		assertEquals(1, menuInt("state"));
	}

	@Test
	@Order(4)
	void instructionsScrollAndGoBack() {
		select(2);
		assertEquals("Instructions", lines().elementAt(0));
		// One press of 8 scrolls the text by -10 and one press of 2 brings it back to 0.
		press(menu, KEY_8);
		assertEquals(-10, menuInt("textScroll"));
		press(menu, KEY_2);
		assertEquals(0, menuInt("textScroll"));
		press(menu, SOFT_RIGHT);
		assertEquals(1, menuInt("state"));
	}

	@Test
	@Order(5)
	void highscoreShowsTheSavedScore() {
		// Saved straight through the menu, so the Highscore screen must read it back as its first
		// line.
		menu.saveProgress(1234, 0);
		select(3);
		assertEquals("Highscore: 1234", lines().elementAt(0));
		press(menu, SOFT_RIGHT);
		assertEquals(1, menuInt("state"));
	}

	@Test
	@Order(6)
	void startGameOpensLevelOneOrTheListOfUnlockedLevels() {
		// With no level unlocked, Start game opens level index 0 without a list.
		select(0);
		waitFor(() -> GameMidlet.display.getCurrent() == engine, 2000);
		assertEquals(0, game("levelIndex"));
		// Called mid-test to reset between the two cases.
		backToMainMenu();

		// Best level 2 unlocks three levels plus Back; two steps down pick "Level 3", index 2.
		menu.maxLevel = 2;
		select(0);
		assertArrayEquals(new String[]{"Level 1", "Level 2", "Level 3", "Back"}, menuItems()[2]);
		press(menu, KEY_8);
		press(menu, KEY_8);
		press(menu, SOFT_RIGHT);
		waitFor(() -> GameMidlet.display.getCurrent() == engine, 2000);
		assertEquals(2, game("levelIndex"));
	}

	@Test
	@Order(7)
	void playerWalksJumpsScrollsAndFallsThroughAGap() {
		select(0);
		// Right after the start the level title shows (state 7) with the player standing at the
		// first platform's y; play (state 1) follows by itself.
		assertEquals(7, game("gameState"));
		int ground = level("platforms")[0][1];
		assertEquals(ground, game("playerY"));
		waitFor(() -> game("gameState") == 1, 5000);
		// The first snowflake's x shrinking within 30 ms shows the snow moves during play.
		int[] snowflake = level("snowflakes")[0];
		waitFor(() -> {
			int snowX = snowflake[0];
			sleep(30);
			return snowflake[0] < snowX;
		}, 2000);

		hold(KEY_6, () -> game("cameraX") > 0);
		// Waiting for moveSpeed 0 lets the player come to a stop. The two waits after key 2 show a
		// jump raises playerY above ground and lands back on it.
		waitFor(() -> game("moveSpeed") == 0, 2000);
		press(engine, KEY_2);
		waitFor(() -> game("playerY") > ground, 2000);
		waitFor(() -> game("playerY") == ground, 2000);
		int x = game("playerX");
		// Key 1 (code 49) jumps to the left: the player is above ground and left of the start at
		// the same time.
		engine.keyPressed(49);
		waitFor(() -> game("playerY") > ground && game("playerX") < x, 2000);
		engine.keyReleased(49);

		// Without gap jumps the player runs off the first platform's right end and is knocked out
		// (state 2).
		runRight(false);
		assertEquals(2, game("gameState"));
		assertTrue(game("playerX") >= level("platforms")[0][0] + level("platforms")[0][2]);
	}

	@Test
	@Order(8)
	void coinsAndPresentsScoreAndABombKnocksOut() {
		play();
		int[][] items = level("items");
		// Adds up what the items before the first bomb (type 2) are worth: 11 for type 1, 25 for
		// any type above 2, nothing for type 0. For types 1, 3, 1 then a bomb, the expected score
		// is 47.
		int bomb = 0, expected = 0;
		while (items[bomb][3] != 2) {
			expected += items[bomb][3] == 1 ? 11 : items[bomb][3] > 2 ? 25 : 0;
			bomb++;
		}
		// Held until bounceState leaves -1, which the test takes as the knock-out by the bomb.
		hold(KEY_6, () -> game("bounceState") != -1);
		assertEquals(expected, game("score"));
		assertNotEquals(0, items[bomb][2]);
		// The player must have stopped no further right than the bomb's x plus one frame width and
		// half a sprite.
		assertTrue(game("playerX") <= items[bomb][0] + game("stuffFrameWidth") + game("spriteWidth") / 2);
		waitFor(() -> game("gameState") == 2, 5000);
	}

	@Test
	@Order(9)
	void snowballKnocksOutAnEnemy() {
		play();
		int[][] enemies = level("enemies");
		// Stops 80 pixels before the first enemy, then throws with key 5 until enemy[5] turns
		// non-zero. That hit scores exactly 10.
		hold(KEY_6, () -> game("playerX") >= enemies[0][2] - 80);
		waitFor(() -> game("moveSpeed") == 0, 2000);
		int score = game("score");
		waitFor(() -> {
			press(engine, KEY_5);
			return enemies[0][5] != 0;
		}, 5000);
		assertEquals(score + 10, game("score"));
		// After turning with key 4 until facing is 1, a throw gets a negative snowballOffset, so
		// snowballs fly in the facing direction.
		hold(KEY_4, () -> game("facing") == 1);
		waitFor(() -> {
			press(engine, KEY_5);
			return game("snowballOffset") < 0;
		}, 5000);
	}

	@Test
	@Order(10)
	void touchingABombOrEnemyCostsALifeUntilGameOver() {
		play();
		hold(KEY_6, () -> game("gameState") == 2);
		// The first knock-out shows message 0 and returns to play with 2 lives at the saved
		// checkpoint. The third one ends in game over, state 3, with message 1.
		assertEquals(0, game("messageIndex"));
		waitFor(() -> game("gameState") == 1, 5000);
		assertEquals(2, game("lives"));
		assertEquals(game("checkpointX"), game("playerX"));
		assertEquals(game("checkpointY"), game("playerY"));
		hold(KEY_6, () -> game("gameState") == 2);
		waitFor(() -> game("gameState") == 1 && game("lives") == 1, 5000);
		runRight(false);
		waitFor(() -> game("gameState") == 3, 5000);
		assertEquals(1, game("messageIndex"));
		int score = game("score");
		waitForPrinted(tone("g"));
		waitFor(() -> GameMidlet.display.getCurrent() == menu, 10000);
		assertEquals(score, menu.highscore);
		// The record holds the score as a high byte and a low byte, then the best level. For
		// example, 1234 is stored as 4, 210, 0.
		assertArrayEquals(new byte[]{(byte) (score / 256), (byte) (score % 256), 0}, record());
	}

	@Test
	@Order(11)
	void reachingTheEndCompletesTheLevelAndLoadsTheNext() {
		play();
		// Jumping gaps as well lets the player reach the end: state 4, message 2, a tone, then
		// level index 1 opens at its title.
		runRight(true);
		assertEquals(4, game("gameState"));
		assertEquals(2, game("messageIndex"));
		waitForPrinted(tone("f"));
		waitFor(() -> game("levelIndex") == 1 && game("gameState") == 7, 5000);
	}

	@Test
	@Order(12)
	void softKeysPauseAndQuit() {
		play();
		// The left soft key pauses (state 6), and a held key 6 then moves nothing. Left again
		// resumes; right opens state 5, and right again resumes.
		press(engine, SOFT_LEFT);
		assertEquals(6, game("gameState"));
		int x = game("playerX");
		engine.keyPressed(KEY_6);
		sleep(200);
		engine.keyReleased(KEY_6);
		assertEquals(x, game("playerX"));
		press(engine, SOFT_LEFT);
		assertEquals(1, game("gameState"));
		press(engine, SOFT_RIGHT);
		assertEquals(5, game("gameState"));
		press(engine, SOFT_RIGHT);
		assertEquals(1, game("gameState"));

		hold(KEY_6, () -> game("score") > 0);
		int score = game("score");
		// Right then left quits to the menu, and the score reached becomes the highscore.
		press(engine, SOFT_RIGHT);
		press(engine, SOFT_LEFT);
		waitFor(() -> GameMidlet.display.getCurrent() == menu, 2000);
		assertEquals(score, menu.highscore);
	}

	@Test
	@Order(13)
	void progressIsKeptInTheRecordStoreForTheNextStart() {
		play();
		hold(KEY_6, () -> game("score") > 0);
		int score = game("score");
		press(engine, SOFT_RIGHT);
		press(engine, SOFT_LEFT);
		// The expected record puts the whole score in the second byte, so this holds only while
		// the score is under 256. A new MenuCanvas must then find the score in the store.
		assertArrayEquals(new byte[]{0, (byte) score, 0}, record());
		assertEquals(score, new MenuCanvas((GameMidlet) GameMidlet.midlet).highscore);
	}

	@Test
	@Order(14)
	void tonesPlayAndKnockOutsVibrate() {
		play();
		hold(KEY_6, () -> game("score") > 0);
		// Scoring, throwing and being knocked out each print their own tone file, and the
		// knock-out also vibrates for 700.
		waitForPrinted(tone("c"));
		press(engine, KEY_5);
		waitForPrinted(tone("s"));
		hold(KEY_6, () -> game("gameState") == 2);
		waitForPrinted(tone("m"));
		waitForPrinted("DeviceControl.startVibra(50, 700)");
	}

	@Test
	@Order(20)
	void progressRecordHoldsTheBestScoreAndTheHighestLevel() throws Exception {
		// saveProgress keeps the best of each value. 300 is 1*256+44, so the record reads 1, 44,
		// 4. Saving (100, 2) changes nothing, and (100, 5) raises only the level. loadProgress
		// reads 300 and 5 back.
		menu.saveProgress(300, 4);
		assertArrayEquals(new byte[]{1, 44, 4}, record());
		menu.saveProgress(100, 2);
		assertArrayEquals(new byte[]{1, 44, 4}, record());
		menu.saveProgress(100, 5);
		assertArrayEquals(new byte[]{1, 44, 5}, record());
		menu.highscore = 0;
		menu.maxLevel = 0;
		menu.loadProgress();
		assertEquals(300, menu.highscore);
		assertEquals(5, menu.maxLevel);
	}

	@Test
	@Order(21)
	void wrapTextKeepsEveryLineWithinThePanel() throws Exception {
		String text = "Your goal is to help EuroMan to collect euro coins, so that he can buy Christmas presents!\nKeys: 4/6 walk, 2 jumps; 5 throws a snowball.";
		Method wrapText = MenuCanvas.class.getDeclaredMethod("wrapText", String.class);
		wrapText.setAccessible(true);
		// wrapText leaves its result in the menu's lines. Each line must fit itemWidth in the menu
		// font, and joining them must give back the text minus its newline, so wrapping drops
		// nothing else.
		wrapText.invoke(menu, text);
		Font font = (Font) of(menu, "font");
		StringBuilder joined = new StringBuilder();
		for (Object line : lines()) {
			assertTrue(font.stringWidth((String) line) <= menuInt("itemWidth"), "too wide: " + line);
			joined.append(line);
		}
		assertTrue(lines().size() > 3);
		assertEquals(text.replace("\n", ""), joined.toString());
	}

	@Test
	@Order(22)
	void levelFileLandsInTheLevelArrays() throws Exception {
		// Opens the fourth level, whose data this test reads again from /l/l3 to compare.
		menu.maxLevel = 3;
		select(0);
		for (int i = 0; i < 3; i++) press(menu, KEY_8);
		press(menu, SOFT_RIGHT);
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/l/l3"));
		// Four tables, each an unsigned-short row count followed by that many rows of unsigned
		// shorts; the width comes from the loaded array, so each table needs at least one row.
		for (String name : new String[]{"platforms", "palms", "bridges", "stairs"}) {
			int[][] read = new int[in.readUnsignedShort()][level(name)[0].length];
			for (int[] row : read) for (int i = 0; i < row.length; i++) row[i] = in.readUnsignedShort();
			assertArrayEquals(read, level(name), name);
		}
		int[][] items = level("items");
		assertEquals(in.readUnsignedShort(), items.length);
		// Each item is x and y as shorts, then a byte whose low four bits give item[3]. For type 0
		// the high bits give item[4]; other types keep four fields.
		for (int[] item : items) {
			assertEquals(in.readUnsignedShort(), item[0]);
			assertEquals(in.readUnsignedShort(), item[1]);
			int flags = in.read();
			assertEquals(flags % 16, item[3]);
			if (flags % 16 == 0) assertEquals(flags / 16, item[4]);
			else assertEquals(4, item.length);
		}
		int[][] enemies = level("enemies");
		assertEquals(in.readUnsignedShort(), enemies.length);
		// Each enemy has a skipped short, three shorts for fields 1 to 3, a skipped byte, a byte
		// for field 6, and a byte whose high four bits give field 7. The file must end right
		// after.
		for (int[] enemy : enemies) {
			in.readUnsignedShort();
			assertEquals(in.readUnsignedShort(), enemy[1]);
			assertEquals(in.readUnsignedShort(), enemy[2]);
			assertEquals(in.readUnsignedShort(), enemy[3]);
			in.read();
			assertEquals(in.read(), enemy[6]);
			assertEquals(in.read() / 16, enemy[7]);
		}
		assertEquals(-1, in.read());
	}

	@Test
	@Order(23)
	void boxOpensFromBelowAndGivesWhatItHolds() {
		play();
		int[][] items = level("items");
		// Finds the first item of type 0, the box.
		int box = 0;
		while (items[box][3] != 0) box++;
		int[] item = items[box];
		int bridgeX = level("bridges")[0][0], top = level("bridges")[0][1] + game("stairHeight");
		hold(KEY_6, () -> game("playerX") >= item[0] - 20);
		waitFor(() -> game("moveSpeed") == 0, 2000);
		// A jump from just before the box opens it, moving item[2] to the item frame height.
		press(engine, KEY_2);
		waitFor(() -> item[2] == game("stuffFrameHeight"), 2000);

		hold(KEY_4, () -> game("playerX") <= bridgeX - 40);
		waitFor(() -> game("moveSpeed") == 0, 2000);
		int score = game("score");
		// Key 3 jumps right onto the bridge top, the bridge's y plus stairHeight. The content
		// rises above the frame or turns -1, and scores 11 if item[4] is 1, else 25.
		engine.keyPressed(KEY_3);
		waitFor(() -> game("playerY") == top, 2000);
		waitFor(() -> item[2] > game("stuffFrameHeight") || item[2] == -1, 2000);
		engine.keyReleased(KEY_3);
		assertEquals(score + (item[4] == 1 ? 11 : 25), game("score"));
	}

	@Test
	@Order(24)
	void theTenthLevelEndsInGameCompleted() {
		// Nine steps down pick the tenth level. Finishing it gives state 8 and message 5, and the
		// record keeps level 9.
		menu.maxLevel = 9;
		select(0);
		for (int i = 0; i < 9; i++) press(menu, KEY_8);
		press(menu, SOFT_RIGHT);
		waitFor(() -> game("gameState") == 1, 5000);
		runRight(true);
		waitFor(() -> game("gameState") == 8, 2000);
		assertEquals(5, game("messageIndex"));
		int score = game("score");
		waitFor(() -> GameMidlet.display.getCurrent() == menu, 10000);
		assertArrayEquals(new byte[]{(byte) (score / 256), (byte) (score % 256), 9}, record());
	}

	@Test
	@Order(25)
	void softKeysWaitForTheLevelTitleAndAreYouSureResumesPlay() {
		select(0);
		// During the level title (state 7) both soft keys are ignored. During play, left pauses
		// and right then opens state 5, from which right resumes.
		press(engine, SOFT_LEFT);
		press(engine, SOFT_RIGHT);
		assertEquals(7, game("gameState"));
		waitFor(() -> game("gameState") == 1, 5000);
		press(engine, SOFT_LEFT);
		press(engine, SOFT_RIGHT);
		assertEquals(5, game("gameState"));
		press(engine, SOFT_RIGHT);
		assertEquals(1, game("gameState"));
	}

	@Test
	@Order(26)
	void noToneAndNoVibrationWhileSwitchedOff() {
		// The right soft key turns Sounds off, and after one step down turns Vibration off, before
		// play starts.
		select(1);
		press(menu, SOFT_RIGHT);
		press(menu, KEY_8);
		press(menu, SOFT_RIGHT);
		press(menu, SOFT_LEFT);
		play();
		hold(KEY_6, () -> game("gameState") == 2);
		press(engine, KEY_5);
		sleep(100);
		assertTrue(game("score") > 0);
		assertFalse(printed.toString().contains("Sound.play"));
		assertFalse(printed.toString().contains("startVibra"));
	}

	@Test
	@Order(99)
	void exitEndsTheMidlet() {
		// Ordered last because leaving through Exit ends the MIDlet that all other tests use.
		assertSame(GameMidlet.midlet, MIDletBridge.getCurrentMIDlet());
		select(4);
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != GameMidlet.midlet, 5000);
	}

	/** Holds 6 and jumps each bomb, live enemy and wall ahead, and each gap when asked, until the player is out of play. */
	static void runRight(boolean overGaps) {
		// Key 6 stays held while each poll presses 2 if a live bomb (type 2 with item[2] 0) or
		// live enemy is 25 to 36 pixels ahead, or a stair 41 to 60 ahead. With overGaps set, it
		// also jumps when the end of any platform but the last is 1 to 40 ahead. It returns once
		// the state leaves play.
		engine.keyPressed(KEY_6);
		waitFor(() -> {
			int x = game("playerX");
			boolean jump = false;
			for (int[] item : level("items")) jump |= item[3] == 2 && item[2] == 0 && ahead(item[0] - x, 24, 36);
			for (int[] enemy : level("enemies")) jump |= enemy[5] == 0 && ahead(enemy[2] - x, 24, 36);
			for (int[] stair : level("stairs")) jump |= ahead(stair[0] - x, 40, 60);
			int[][] platforms = level("platforms");
			for (int i = 0; overGaps && i + 1 < platforms.length; i++) jump |= ahead(platforms[i][0] + platforms[i][2] - x, 0, 40);
			if (jump) press(engine, KEY_2);
			return game("gameState") != 1;
		}, 60000);
		engine.keyReleased(KEY_6);
	}

	static boolean ahead(int distance, int from, int to) {
		// The range is open below and closed above: with 24 and 36, a distance of 24 is not ahead
		// but 36 is.
		return distance > from && distance <= to;
	}

	static void play() {
		select(0);
		waitFor(() -> game("gameState") == 1, 5000);
	}

	/** Moves the highlight to the first row, then down to the given one, and selects it with the right soft key. */
	static void select(int row) {
		// Five presses of 2 reach the top from any of the five main-menu rows.
		for (int i = 0; i < 5; i++) press(menu, KEY_2);
		for (int i = 0; i < row; i++) press(menu, KEY_8);
		press(menu, SOFT_RIGHT);
	}

	static void press(Canvas canvas, int key) {
		// The menu gets only keyPressed. The engine also gets keyReleased so the key does not stay
		// held down.
		if (canvas == menu) {
			menu.keyPressed(key);
		} else {
			engine.keyPressed(key);
			engine.keyReleased(key);
		}
	}

	/**
	 * The key stays pressed until the condition holds or 20 seconds pass.
	 */
	static void hold(int key, BooleanSupplier until) {
		engine.keyPressed(key);
		waitFor(until, 20000);
		engine.keyReleased(key);
	}

	static void waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		// The condition is checked first, so one that already holds returns at once; otherwise it
		// fails after the given time.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			sleep(5);
		}
	}

	static void waitForPrinted(String line) {
		waitFor(() -> printed.toString().contains(line), 2000);
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// An interrupt turns into a test failure instead of being swallowed.
			throw new AssertionError(e);
		}
	}

	static String tone(String name) {
		try {
			// Builds the exact line a tone prints, from the byte count of that tone's file;
			// available() is taken as the whole file's length.
			return "Sound.play: " + GameMidletTest.class.getResourceAsStream("/ott/" + name + ".ott").available() + " bytes of tone";
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static byte[] record() {
		try {
			// The store is opened without creating it, so this fails if nothing was saved; only
			// the first record is read.
			RecordStore store = RecordStore.openRecordStore("euromandb", false);
			byte[] bytes = store.enumerateRecords(null, null, false).nextRecord();
			store.closeRecordStore();
			return bytes;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static Object of(Object object, String name) {
		try {
			// getDeclaredField searches only the object's own class, not its superclasses.
			Field field = object.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(object);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static int menuInt(String name) {
		return (Integer) of(menu, name);
	}

	static String[][] menuItems() {
		return (String[][]) of(menu, "menuItems");
	}

	static Vector lines() {
		return (Vector) of(menu, "lines");
	}

	/**
	 * Unboxes an int field of the engine; a field of another type fails with a cast error.
	 */
	static int game(String name) {
		return (Integer) of(engine, name);
	}

	static int[][] level(String name) {
		return (int[][]) of(engine, name);
	}
}
