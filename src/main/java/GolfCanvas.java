/*
 * Runs a golf game on a MIDP Canvas. One thread, started from showNotify, loops in run(): each
 * frame it takes the latest key event in handleKeys, advances the game or the menus in updateGame,
 * repaints synchronously and derives timeScale from the frame time. The paused flag splits two
 * modes. While it is set, keys go to handleMenuKeys, updates to updateTransition and drawing to
 * drawScreen, all keyed by screenId; otherwise gameState drives shots, ball physics, scoring and
 * the hole-out sequence. A hole runs through loadHole, startShot, the swing and launchBall, then
 * per-frame updatePhysics and collideWithMap until updateBall ends the shot and nextPlayer chooses
 * who shoots next. Unlock flags, options and per-course best scores share one record, written by
 * saveRecords and read by loadRecords.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GolfCanvas extends Canvas implements Runnable {

	/**
	 * Layout always uses this fixed 132 by 176 area; the real canvas size only decides where the
	 * area sits and how much border paint surrounds it.
	 */
	static int screenWidth;
	static int screenHeight;

	/**
	 * Offsets that centre the play area in the canvas, applied with translate in paint; a 176 by
	 * 208 canvas gives 22 and 16, and a smaller canvas gives negative values.
	 */
	static int offsetX;
	static int offsetY;
	static int canvasWidth;
	static int canvasHeight;

	/**
	 * Phase of a hole in play, read by handleKeys, updateGame and paint only while paused is
	 * false: 1 intro, 2 aiming and swinging, 3 panning, 4 ball moving, 5 scorecard, 6 timed-shot
	 * explosion, 7 and 8 hole-out sequence, 9 course results, 10 shot result, 11 hotspot wait, 12
	 * aim-side scroll.
	 */
	private int gameState;

	/**
	 * Phase that is restored when the timed-shot explosion of phase 6 ends.
	 */
	private int savedState;

	private Thread gameThread;

	/**
	 * Loop condition of run; volatile so a write from another thread becomes visible to the game
	 * thread.
	 */
	volatile boolean running;

	/**
	 * Selects the menu system: while true, keys go to handleMenuKeys, updates to updateTransition
	 * and painting to drawScreen, all keyed by screenId; false hands control to gameState.
	 */
	private boolean paused;

	/**
	 * Start time for the timed splash screens and the three-second hole intro.
	 */
	private long stateStartTime;

	/**
	 * Index into strings of the chosen language's name, 60 to 64; 61 adds inverted opening marks
	 * to some texts and 62 switches player labels to labelImage.
	 */
	private int languageId;

	private Font titleFont;
	private Font smallFont;

	/**
	 * Only the latest key event is kept, so two presses between frames leave just the second one
	 * for handleKeys.
	 */
	private int lastKeyCode;
	private int lastGameAction;

	/**
	 * Set by keyPressed and keyReleased on the event thread and cleared by handleKeys on the game
	 * thread, so at most one press and one release are handled per frame.
	 */
	private boolean keyPressedFlag;

	private boolean keyReleasedFlag;

	/**
	 * 66 entries: 0 to 58 come from the language file, 59 to 65 are fixed in the constructor; menu
	 * rows, soft keys and screen ids all index into it.
	 */
	private String[] strings;

	/**
	 * Each of these four holds the largest pageScroll allowed for its text, a multiple of
	 * linesPerPage, not the raw line count.
	 */
	private int instructionsLines;

	private int helpLines;

	private int lockedModeLines;

	private int lockedCourseLines;

	/**
	 * Frame-time factor set by run and applied to velocities, gravity and drop speed, so movement
	 * per frame grows when frames take longer.
	 */
	private int timeScale;

	/**
	 * 1 to 3 during play, choosing pars, hole names, map files and unlock slots; the high-score
	 * screen reuses it as 0 to 2.
	 */
	private byte courseId;

	/**
	 * 1 to 9; arrays are indexed with hole - 1.
	 */
	private byte hole;

	/**
	 * Row picked on the mode menu, 0 normal and 1 practice; it is also the row offset into
	 * unlocked as choice * 3.
	 */
	private byte courseChoice;

	/**
	 * Length is playerCount + 1; entry 0 is not a player but the marker at the map spawn point,
	 * drawn with flagAnim and launched in the hole-out sequence.
	 */
	private Tracker[] players;

	private TileMap tileMap;

	private int playerCount;

	/**
	 * Index of the player taking the shot, from 1; in phase 5 it instead selects whose scorecard
	 * is shown.
	 */
	private int activeBall;

	/**
	 * Toggled with the -1 key before swinging off the green; once the swing locks, the shot must
	 * resolve within 5000 ms or the ball explodes.
	 */
	private boolean timedShot;

	private boolean exploding;

	/**
	 * Time the timed swing locked; restarted when the explosion begins.
	 */
	private long timedShotStart;

	/**
	 * Start time shared by the pan boost, the hotspot wait and the landing pause of the hole-out
	 * sequence; only one of these phases is active at a time.
	 */
	private long phaseStart;

	private Animation wormAnim;

	private Animation flagAnim;

	private Animation ballAnim;

	private Animation explosionAnim;

	private Animation cupAnim;

	private Animation splashAnim;

	/**
	 * Start time for the three-second shot result and the 1.5-second pause in phase 8.
	 */
	private long resultStart;

	/**
	 * -1, 0 or 1 while an aim key is held; any key release in phase 2 or 12 sets it back to 0.
	 */
	private byte aimStep;

	/**
	 * Power meter position, bouncing between 1 and 15; the launch distance is 50 + swingPos * 14,
	 * so 64 to 260.
	 */
	private int swingPos;

	private int swingDir;

	/**
	 * Set when the second fire press calls endShot; further swing presses are ignored until
	 * startShot clears it.
	 */
	private boolean swingLocked;

	/**
	 * True from the first fire press, while the meter runs.
	 */
	private boolean swinging;

	/**
	 * Copy of the map spawn point: where players[0] sits, where a holed ball is placed, and what
	 * startShot aims toward on the green.
	 */
	private int teeX;

	private int teeY;

	/**
	 * Vertical speed of players[0] during the hole-out sequence; negative values move it up, and
	 * gravity is added every frame.
	 */
	private int dropSpeed;

	/**
	 * Random wait before the flag's next flourish, measured from flourishStart.
	 */
	private int flourishDelay;

	private long flourishStart;

	/**
	 * Counts flourishes down; when it reaches zero the flag plays sequence 4 instead of 3.
	 */
	private int blinkCounter;

	/**
	 * Nine pars for the current course, set by setCourse.
	 */
	private byte[] pars;

	/**
	 * Practice play re-rolls the wind at each hole and whenever play wraps back to player 1, and
	 * unlocks slots 3 to 5 instead of 0 to 2.
	 */
	private boolean practiceMode;

	public Random random;

	/**
	 * Counts players who have finished the current hole.
	 */
	private int finishedPlayers;

	/**
	 * Pan velocity; 24576 at the start of a hold, tripled once after a second.
	 */
	private int panSpeed;

	/**
	 * Worm frame at which the locked swing releases the ball; endShot sets it per surface.
	 */
	private byte launchFrame = 9;

	/**
	 * True when aimAngle is past 90; checkAim compares it with stepAim's result to detect a change
	 * of side.
	 */
	private boolean facingLeft;

	/**
	 * Scroll start and target for phase 12, captured by checkAim.
	 */
	private int savedViewX;

	private int targetX;

	/**
	 * Set by finishHole when this round opened a locked slot; the results screen then shows
	 * drawCourseHint.
	 */
	private boolean unlockedNow;

	/**
	 * Wind pushes the ball only while this is true; each shot sets it and updatePhysics clears it
	 * once the ball slows.
	 */
	private boolean windPending;

	/**
	 * Ball y when it was placed on the green, compared with slopeY in the slope bounces.
	 */
	private int setupY;

	/**
	 * Ball y at the start of each physics step while on the green.
	 */
	private int slopeY;

	/**
	 * True only while finishHole writes the record, so paint shows strings 57 and 58 instead of
	 * the usual footer.
	 */
	private boolean showingResults;

	private Image spriteImage;

	private Image[] explosionFrames;

	private Image wormImage;

	private Image labelImage;

	private Image logoImage;

	/**
	 * Reset by loadLanguage so paint wraps the newly loaded texts once; wrapping needs a Graphics
	 * for font widths.
	 */
	private boolean textsWrapped = false;

	/**
	 * Page height of the help texts; scroll steps and the stored scroll limits are multiples of
	 * it.
	 */
	private int linesPerPage = 5;

	/**
	 * Nine names per course, one per hole, used in the hole intro and for default high-score
	 * names.
	 */
	String[] courseOneNames = new String[] {
			"Eric",
			"Nigel",
			"Dwayne",
			"Boris",
			"Adam",
			"Keith",
			"Bruce",
			"Joe",
			"Jake"
	};
	String[] courseTwoNames = new String[] {
			"Tom",
			"Philip",
			"Ben",
			"George",
			"Harry",
			"Steven",
			"Daniel",
			"James",
			"Dennis"
	};
	String[] courseThreeNames = new String[] {
			"Jack",
			"Terry",
			"Charlie",
			"Graham",
			"Sandro",
			"Darren",
			"Simon",
			"Oliver",
			"Russ"
	};

	/**
	 * Ball position in fixed-point map coordinates; its screen position is fixedToInt(ballX +
	 * tileMap.viewX).
	 */
	private int ballX;

	private int ballY;

	/**
	 * Velocity per frame before timeScale; each move uses fixedMul(velocity, timeScale).
	 */
	private int ballVelX;

	private int ballVelY;

	/**
	 * Fixed-point degrees: 20 to 160 off the green in 2.5-degree steps, exactly 0 or 180 on it;
	 * above 90 the vectors are mirrored to the left.
	 */
	private int aimAngle;

	/**
	 * Horizontal speed carried through bounces; floors halve it, walls and slopes recompute it.
	 */
	private int ballMomentum;

	/**
	 * 0 airborne with full gravity, 1 rolling with none, 2 on a slope with half.
	 */
	private int bounceState;

	/**
	 * Tile under the ball's centre, refreshed at the end of updatePhysics and used by the slope
	 * checks and hotspot lookup.
	 */
	private byte tileRow;

	private byte tileCol;

	/**
	 * 3 when placeBall found a green tile below the ball, 1 otherwise; 3 fixes the aim to level
	 * and changes the swing animations and friction.
	 */
	private byte surfaceKind;

	/**
	 * Offset of the aim marker from the ball, 30 units along aimAngle.
	 */
	private int aimVecX;

	private int aimVecY;

	/**
	 * Frames in a row that the ball was holed, bounced upward or barely moved; updatePhysics stops
	 * the ball when the count runs high.
	 */
	private byte stuckCount;

	/**
	 * Ball position plus the current sub-step, the point applyBounce measures from when it pushes
	 * the ball out of a tile.
	 */
	private int impactX;

	private int impactY;

	/**
	 * Where a ball that stopped in a hotspot is put back, taken from that hotspot's entry.
	 */
	private int respawnX;

	private int respawnY;

	/**
	 * Horizontal push added per frame while windPending; 0 outside practice.
	 */
	private int wind;

	private boolean inHole;

	private boolean ballStopped;

	private boolean offMap;

	/**
	 * Set when the ball lands on a flag-5 tile; it then drops straight down without stepped
	 * collision and the shot ends through phase 11.
	 */
	private boolean inHotspot;

	/**
	 * Set by every applyBounce call and cleared before each frame's step loop; it cuts short the
	 * remaining checks in collideWithMap.
	 */
	private boolean collided;

	/**
	 * Fifteen slots, five per course in ascending order so lower totals rank first, saved together
	 * with unlocked.
	 */
	public String[] scoreNames;

	public int[] scores;

	/**
	 * Entries 6..9 mirror musicOn, soundOn, option3 and option4 for saving. The lower entries are
	 * unlock flags, read by the course menu at choice * 3 + row.
	 */
	public byte[] unlocked;

	/**
	 * String indices of the current menu's rows; only the first menuCount are valid.
	 */
	private int[] menuItems;

	private int menuCount;

	/**
	 * Visible window of rows, menuTop inclusive to menuEnd exclusive, at most six rows.
	 */
	private int menuTop;

	private int menuEnd;

	private int menuSel;

	/**
	 * String indices of the soft key labels; -1 hides a label.
	 */
	private int leftKey;

	private int rightKey;

	/**
	 * Current menu screen; it doubles as the index of the title string in drawTitle.
	 */
	private int screenId;

	/**
	 * Screen that the -4 key returns to; -1 means none.
	 */
	private int backScreen;

	/**
	 * Option flags, copied into unlocked[6..9] when saved.
	 */
	static boolean musicOn;

	static boolean soundOn;

	static boolean option3;

	static boolean option4;

	/**
	 * Text shown by drawHelpPage, with ';' between lines.
	 */
	private String pageText;

	/**
	 * Index of the first line shown, moved in steps of linesPerPage.
	 */
	private int pageScroll;

	private Image bannerImage;

	private Image splash1Image;

	private Image splash2Image;

	/**
	 * Insertion point in nameBuffer, at most 8.
	 */
	private int cursorPos;

	private int nameLength;

	/**
	 * Digit key last used for multi-tap; pressing a different key commits the pending letter.
	 */
	private int lastDigit;

	/**
	 * Which letter of the key's group the next press produces.
	 */
	private int charIndex;

	/**
	 * True while the letter at cursorPos can still be cycled by pressing the same key again.
	 */
	private boolean multiTap;

	/**
	 * Time of the last multi-tap press; after 1000 ms the letter is committed. It also drives the
	 * cursor blink.
	 */
	private long keyTime;

	private StringBuffer nameBuffer;

	public GolfCanvas() {
		// Full-screen mode is set before the size is read so the offsets are computed from the
		// full canvas.
		setFullScreenMode(true);
		screenWidth = 132;
		screenHeight = 176;
		canvasHeight = getHeight();
		canvasWidth = getWidth();
		offsetX = (canvasWidth - screenWidth) / 2;
		offsetY = (canvasHeight - screenHeight) / 2;
		// The thread is only created here; showNotify starts it.
		gameThread = new Thread(this);
		titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		wormAnim = new Animation(0, 0, 29, 25, 4, false);
		flagAnim = new Animation(0, 24, 16, 36, 5, false);
		ballAnim = new Animation(147, 60, 8, 8, 1, false);
		explosionAnim = new Animation(0, 0, 32, 32, 1, false);
		cupAnim = new Animation(112, 24, 24, 36, 1, false);
		splashAnim = new Animation(0, 0, 24, 24, 2, false);
		// updateGame releases the ball when sequence 1 or 3 reaches launchFrame; these give
		// sequence 1 frames 7 to 13 and sequence 3 frames 14 to 15, matching the 9 and 14 that
		// endShot picks.
		wormAnim.setFrameData(0, 0, 6, 80);
		wormAnim.setFrameData(1, 7, 13, 80);
		wormAnim.setFrameData(2, 0, 2, 80);
		wormAnim.setFrameData(3, 14, 15, 80);
		flagAnim.setFrameData(0, 0, 0, 80);
		flagAnim.setFrameData(1, 1, 1, 80);
		flagAnim.setFrameData(2, 2, 2, 80);
		flagAnim.setFrameData(3, 3, 3, 80);
		flagAnim.setFrameData(4, 4, 6, 80);
		cupAnim.setFrameData(0, 0, 2, 80);
		splashAnim.setFrameData(0, 0, 1, 80);
		splashAnim.setFrameData(1, 2, 6, 80);
		ballAnim.setFrameData(0, 0, 7, 120);
		explosionAnim.setFrameData(0, 0, 7, 100);
		// The tile map is sized to the fixed play area, not to the canvas.
		tileMap = new TileMap(screenWidth, screenHeight);
		courseChoice = 0;
		playerCount = 1;
		random = new Random(System.currentTimeMillis());
		// Entries 59 to 65 are written here because loadLanguage fills only 0 to 58, and the
		// language menu shows them before any language file is read.
		strings = new String[66];
		strings[59] = "LANGUAGE";
		strings[60] = "ENGLISH";
		strings[61] = "ESPAÑOL";
		strings[62] = "FRANÇAIS";
		strings[63] = "ITALIANO";
		strings[64] = "DEUTSCH";
		strings[65] = "Select";
		aimAngle = Golf.intToFixed(45);
		wind = 0;
		// initGame loads the splash images and the saved record; a language is loaded later from
		// the language menu.
		initGame();
	}

	/**
	 * Only drops the reference; the loop keeps running while running is true.
	 */
	public final void releaseThread() {
		gameThread = null;
	}

	public final void showNotify() {
		// Acts on the first show only: paused is set so the loop starts in menu mode at screenId
		// -1, which begins the splash sequence. Later shows find running already set.
		if (!paused && !running) {
			paused = true;
			running = true;
			gameThread.start();
			Golf.playTheme();
		}
	}

	@Override
	public final void hideNotify() {
		// Hiding during play opens the pause menu; hiding while a menu is up leaves it as it is.
		if (!paused) {
			pauseGame();
		}
	}

	/**
	 * Enters menu mode on screen 54, whose rows are resume, options, instructions and the confirm
	 * screen that leads back to the main menu.
	 */
	private final void pauseGame() {
		paused = true;
		setState(54);
	}

	/**
	 * Leaves menu mode without touching gameState, so play continues in the phase where it
	 * stopped.
	 */
	private final void resumeGame() {
		paused = false;
	}

	/**
	 * Any failure stops loading and is ignored, leaving that image and all later ones null.
	 */
	private final void loadImages() {
		try {
			logoImage = Image.createImage("/wormlogo.png");
			spriteImage = Image.createImage("/sprites.png");
			wormImage = Image.createImage("/worm.png");
			explosionFrames = new Image[7];
			for (int i = 1; i <= 7; i++) {
				// Builds the names /explosion01.png up to /explosion07.png.
				explosionFrames[i - 1] = Image.createImage(new StringBuffer().append("/explosion0").append(i).append(".png").toString());
			}
			return;
		} catch (Exception ex) {
		}
	}

	/**
	 * Reads 59 entries, each a short flag followed by a UTF string only when the flag is positive.
	 * Then come three blocks (instructions, locked mode, locked course), each a short count plus
	 * that many UTF lines, joined with ';'. Help text comes from /about.utf in the same form. An
	 * error stops reading and keeps whatever was read.
	 */
	public final void loadLanguage(int language) {
		textsWrapped = false;
		DataInputStream in = null;
		try {
			String fileName = null;
			// language is the row chosen on the language menu, 0 to 4; other values fall to the
			// default. languageId stores the index of that language's name in strings.
			switch (language) {
				case 1:
					fileName = "/es.utf";
					languageId = 61;
					break;
				case 2:
					fileName = "/fr.utf";
					languageId = 62;
					break;
				case 3:
					fileName = "/it.utf";
					languageId = 63;
					break;
				case 4:
					fileName = "/de.utf";
					languageId = 64;
					break;
				default:
					fileName = "/en.utf";
					languageId = 60;
					break;
			}
			in = new DataInputStream(getClass().getResourceAsStream(fileName));
			// A flag of 0 or less gives an empty string, so after a full read every index 0 to 58
			// is non-null.
			for (int i = 0; i < 59; i++) {
				if (in.readShort() > 0) {
					strings[i] = in.readUTF();
				} else {
					strings[i] = "";
				}
			}
			instructionsLines = in.readShort();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < instructionsLines; i++) {
				sb.append(in.readUTF());
				sb.append(";");
			}
			Golf.instructionsText = sb.toString();
			// Converts the count into the largest pageScroll: 12 lines give 10 (pages start at 0,
			// 5 and 10) and 10 lines give 5. wrapText recomputes these limits from the wrapped
			// text.
			if (instructionsLines % linesPerPage == 0) {
				instructionsLines = instructionsLines - linesPerPage;
			} else {
				instructionsLines -= instructionsLines % linesPerPage;
			}
			lockedModeLines = in.readShort();
			sb = new StringBuffer();
			for (int i = 0; i < lockedModeLines; i++) {
				sb.append(in.readUTF());
				sb.append(";");
			}
			Golf.lockedModeText = sb.toString();
			if (lockedModeLines % linesPerPage == 0) {
				lockedModeLines = lockedModeLines - linesPerPage;
			} else {
				lockedModeLines -= lockedModeLines % linesPerPage;
			}
			lockedCourseLines = in.readShort();
			sb = new StringBuffer();
			for (int i = 0; i < lockedCourseLines; i++) {
				sb.append(in.readUTF());
				sb.append(";");
			}
			Golf.lockedCourseText = sb.toString();
			if (lockedCourseLines % linesPerPage == 0) {
				lockedCourseLines = lockedCourseLines - linesPerPage;
			} else {
				lockedCourseLines -= lockedCourseLines % linesPerPage;
			}
			in.close();
			in = new DataInputStream(getClass().getResourceAsStream("/about.utf"));
			helpLines = in.readShort();
			sb = new StringBuffer();
			for (int i = 0; i < helpLines; i++) {
				sb.append(in.readUTF());
				sb.append(";");
			}
			Golf.helpText = sb.toString();
			if (helpLines % linesPerPage == 0) {
				helpLines = helpLines - linesPerPage;
			} else {
				helpLines -= helpLines % linesPerPage;
			}
		} catch (Exception ex) {
		} finally {
			try {
				in.close();
			} catch (Exception ex) {
			}
		}
		// Only language 62 draws labels from labelImage; switching away drops the image and
		// switching back reloads it.
		if (languageId != 62) {
			labelImage = null;
		} else if (labelImage == null) {
			try {
				labelImage = Image.createImage("/fp.png");
			} catch (Exception ex) {
			}
		}
	}

	private final void restartGame() {
		// Called once the last name is entered: leaves menu mode and starts at hole 1 with player
		// 1.
		resumeGame();
		hole = 1;
		activeBall = 1;
		unlockedNow = false;
		loadHole();
		tileMap.loadBackground(courseId);
	}

	public final void setPracticeMode(int mode) {
		// mode is courseChoice from the mode menu; leaving practice also clears the wind.
		if (mode == 1) {
			practiceMode = true;
		} else {
			practiceMode = false;
			wind = 0;
		}
	}

	public final void setCourse(int id) {
		// Course ids other than 1 and 2 get the third table; pars[hole - 1] is the par of each
		// hole.
		courseId = (byte) id;
		if (id == 1) {
			pars = new byte[] { 3, 4, 7, 8, 4, 5, 5, 6, 5
			};
		} else if (id == 2) {
			pars = new byte[] { 2, 4, 4, 8, 7, 5, 8, 5, 5
			};
		} else {
			pars = new byte[] { 2, 3, 4, 7, 5, 6, 4, 4, 4
			};
		}
	}

	public final void createPlayers(int players) {
		// The old array is dropped and collected before the new one is allocated, with one extra
		// slot for the marker at index 0.
		this.players = null;
		System.gc();
		this.players = new Tracker[players + 1];
		for (int i = 0; i <= players; i++) {
			this.players[i] = new Tracker();
		}
	}

	public final void setPlayerName(int ballId, String name) {
		players[ballId].setName(name);
	}

	private final void nextHole() {
		// After hole 9 the round ends: hole wraps to 1 and finishHole shows the results.
		if (++hole > 9) {
			hole = 1;
			finishHole();
			return;
		}
		loadHole();
	}

	private final void finishHole() {
		// Phase 9 is painted at once with showingResults set, so the message from strings 57 and
		// 58 stays on screen while the record is written.
		gameState = 9;
		showingResults = true;
		unlockedNow = false;
		repaint();
		serviceRepaints();
		// Checks the slot this round can open: unlocked[courseId] in normal play,
		// unlocked[courseId + 3] in practice on courses 1 and 2. The course menu reads index
		// choice * 3 + row, so finishing course 2 sets the flag for course 3, and finishing course
		// 3 in normal play sets unlocked[3], the first practice slot.
		if (unlocked[courseId] == 0 || practiceMode && courseId < 3 && unlocked[courseId + 3] == 0) {
			// One player with a total of zero or below is enough; the loop stops at the first one
			// found.
			for (int i = players.length - 1; i > 0; i--) {
				if (players[i].total > 0) {
					continue;
				}
				unlockedNow = true;
				if (practiceMode) {
					unlocked[courseId + 3] = 1;
				} else {
					unlocked[courseId] = 1;
				}
				break;
			}
			// Saves whenever the slot was still locked, whether or not anyone qualified.
			saveRecords();
		}
		showingResults = false;
		// Merges the round's totals into the high-score table, which saves again if any entry
		// changed.
		updateScores();
	}

	private final void randomizeWind() {
		// random.nextInt() can be negative, so % 3 gives -2 to 2 and the abs maps it to 0 to 2;
		// wind ends up as 1, 2 or 3 fixed units times 15 with either sign, which paint reads back
		// as 15, 30 or 45.
		wind = random.nextInt() % 2 == 0 ? -1 : 1;
		wind *= Golf.intToFixed(Math.abs(random.nextInt() % 3) + 1);
		wind *= 15;
		// The new wind acts on the next shot until the ball slows.
		windPending = true;
	}

	private final void loadHole() {
		// Phase 1 shows the hole intro for three seconds before startShot.
		gameState = 1;
		finishedPlayers = 0;
		if (practiceMode) {
			randomizeWind();
		}
		DataInputStream in = null;
		try {
			// For example hole 5 opens /map<course>2.dat and uses its second block, while hole 3
			// opens /map<course>1.dat and uses its third.
			int mapGroup = (hole - 1) / 3 + 1;
			in = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/map").append(courseId).append(mapGroup).append(".dat").toString()));
			// each map file holds three holes, skip the ones before this hole
			int i = hole % 3;
			if (i == 0) {
				i = 3;
			}
			for (int k = 1; k < i; k++) {
				// Each hole block starts with its length as a short, so reading that length and
				// skipping it passes the whole block.
				in.skipBytes(in.readShort());
			}
			tileMap.loadMap(in);
			in.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		System.gc();
		// Every player starts the hole at stroke 1 at the map exit, stored 16384 units below where
		// the ball sits; entry 0 goes to the spawn point, which also becomes teeX and teeY.
		for (int i = players.length - 1; i >= 0; i--) {
			players[i].strokes = 1;
			if (i > 0) {
				players[i].setPosition(tileMap.exitX, tileMap.exitY + 16384);
			} else {
				teeX = tileMap.spawnX;
				teeY = tileMap.spawnY;
				players[i].setPosition(tileMap.spawnX, tileMap.spawnY);
			}
		}
		aimAngle = Golf.intToFixed(45);
		// The ball is placed at the exit and the view centred on it before the intro shows.
		placeBall(tileMap.exitX, tileMap.exitY, courseId);
		tileMap.clampView(ballX, ballY, aimAngle, true);
		activeBall = 1;
		timedShot = false;
		timedShotStart = 0L;
		aimStep = 0;
		dropSpeed = 0;
		wormAnim.setSequence(0, 0, 0, false);
		flagAnim.setSequence(0, 0, 0, false);
		explosionAnim.setSequence(0, 0, 0, false);
		// Kind 0 only restarts the flourish timer and leaves the flag sequence alone.
		scheduleFlourish(0);
		blinkCounter = 1;
		stateStartTime = System.currentTimeMillis();
	}

	private final void startShot() {
		players[activeBall].setPosition(players[activeBall].posX, players[activeBall].posY);
		// The ball sits 16384 units above the stored player position, undoing the offset added
		// when positions are stored.
		placeBall(players[activeBall].posX, players[activeBall].posY - 16384, courseId);
		// On the green the aim is fixed to level and points toward teeX, the spawn point.
		if (surfaceKind == 3) {
			if (players[activeBall].posX < teeX) {
				aimStep = 1;
			} else {
				aimStep = -1;
			}
		} else {
			aimStep = 0;
		}
		// Clears motion and outcome flags from the previous shot and applies the aim step, whose
		// result tells which side the worm faces.
		facingLeft = resetMotion(aimStep);
		tileMap.clampView(ballX, ballY, aimAngle, true);
		wormAnim.setSequence(0, 0, 0, false);
		// ballAnim is shared by all players, so its state is saved into the player after each
		// change and restored before each use.
		players[activeBall].ballState = ballAnim.setSequence(0, 0, 0, false);
		players[activeBall].ballTime = ballAnim.lastFrameTime;
		swingPos = 1;
		swingDir = 1;
		swingLocked = false;
		timedShot = false;
		exploding = false;
		swinging = false;
		windPending = true;
		// Phase 2 waits for aiming and the two swing presses.
		gameState = 2;
	}

	/**
	 * Locks the swing. The worm plays its swing animation, and the ball launches when the frame
	 * reaches launchFrame (14 on surfaceKind 3, 9 otherwise).
	 */
	private final void endShot() {
		aimStep = 0;
		if (surfaceKind == 3) {
			wormAnim.setSequence(3, 1, 0, false);
			launchFrame = 14;
		} else {
			wormAnim.setSequence(1, 1, 0, false);
			launchFrame = 9;
		}
		swingLocked = true;
		// The five-second limit counts from the lock, not from the first press.
		if (timedShot) {
			timedShotStart = System.currentTimeMillis();
		}
	}

	private final void updateBall() {
		updatePhysics();
		// Below 512 units of movement on both axes the ball shows its resting frame; otherwise its
		// rolling sequence resumes from this player's saved state.
		if (Golf.fixedMul(Math.abs(ballVelX), timeScale) < 512 && Golf.fixedMul(Math.abs(ballVelY), timeScale) < 512) {
			players[activeBall].ballState = ballAnim.setSequence(0, 0, 0, false);
			players[activeBall].ballTime = ballAnim.lastFrameTime;
		} else {
			ballAnim.setState(players[activeBall].ballState, players[activeBall].ballTime);
			players[activeBall].ballState = ballAnim.setSequence(0, 1, 1, true);
			players[activeBall].ballTime = ballAnim.lastFrameTime;
		}
		// A timed shot that has not holed stays in flight here until the explosion started in
		// updateGame ends it; phase 6 then charges the penalty.
		if (timedShot) {
			if (ballStopped) {
				players[activeBall].ballState = ballAnim.setSequence(0, 0, 0, false);
				players[activeBall].ballTime = ballAnim.lastFrameTime;
			}
			if (!inHole && !exploding) {
				return;
			}
		}
		if (ballStopped) {
			players[activeBall].ballState = ballAnim.setSequence(0, 0, 0, false);
			players[activeBall].ballTime = ballAnim.lastFrameTime;
			if (inHole) {
				players[activeBall].finished = true;
				finishedPlayers++;
				// recordHole stores this hole's result against its par for the scorecard and
				// totals.
				players[activeBall].recordHole(hole - 1, pars[hole - 1], timedShot);
				// The last player to hole out, or a holed timed shot, starts the hole-out
				// sequence: players[0] is thrown upward with dropSpeed and phase 7 runs.
				if (finishedPlayers == players.length - 1 || timedShot) {
					explosionAnim.setSequence(0, 1, 0, true);
					exploding = true;
					dropSpeed = -1966080;
					gameState = 7;
					Golf.playExplosion();
					cupAnim.setSequence(0, 1, 1, false);
					splashAnim.setSequence(0, 1, 1, false);
					return;
				}
				// Otherwise the result shows for three seconds in phase 10 before nextPlayer.
				gameState = 10;
				resultStart = System.currentTimeMillis();
				return;
			}
			// strokes counts the shots on this hole. At 12 the player is marked finished without
			// holing.
			players[activeBall].strokes++;
			if (players[activeBall].strokes >= 12) {
				players[activeBall].finished = true;
				finishedPlayers++;
				players[activeBall].recordHole(hole - 1, pars[hole - 1], timedShot);
				gameState = 10;
				resultStart = System.currentTimeMillis();
				return;
			}
			// A ball stopped in a hotspot waits two seconds in phase 11 and is then put back; a
			// ball that left the map keeps the previous position; any other stopped ball becomes
			// the new position.
			if (inHotspot) {
				gameState = 11;
				phaseStart = System.currentTimeMillis();
			} else if (!offMap) {
				players[activeBall].setPosition(ballX, ballY + 16384);
			}
			// Phase 11 calls nextPlayer itself once its wait ends.
			if (gameState != 11) {
				nextPlayer();
			}
		}
	}

	private final void nextPlayer() {
		// Entries minus the marker, so last equals the number of players.
		int last = players.length - 1;
		// With one player, a finished player goes straight to the scorecard; otherwise practice
		// wind is re-rolled before every shot.
		if (last == 1) {
			if (players[activeBall].finished) {
				gameState = 5;
				return;
			}
			if (practiceMode) {
				randomizeWind();
			}
		} else {
			// Cycles to the next unfinished player. attempts guards against everyone being
			// finished: with three players all done, the fourth pass finds attempts equal to last
			// and the scorecard opens at player 1.
			int attempts = 0;
			do {
				if (attempts++ == last) {
					gameState = 5;
					activeBall = 1;
					return;
				}
				activeBall++;
				// Wrapping back to player 1 starts a new round, so practice wind is re-rolled.
				if (activeBall > last) {
					activeBall = 1;
					if (practiceMode) {
						randomizeWind();
					}
				}
			} while (players[activeBall].finished);
		}
		startShot();
	}

	private final void scheduleFlourish(int kind) {
		// Only kind 3 picks a new idle sequence, 0 to 2, for the flag.
		if (kind == 3) {
			flagAnim.setSequence(Math.abs(random.nextInt() % 3), 0, 0, false);
		}
		flourishStart = System.currentTimeMillis();
		// nextInt() % 9 + 1 lies in -7 to 9, so the abs gives 0 to 9 and the delay is 0 to 4500
		// ms.
		flourishDelay = Math.abs(random.nextInt() % 9 + 1) * 500;
	}

	private final void checkAim() {
		// stepAim moves the aim; if the side it reports differs from facingLeft, the aim crossed
		// 90 degrees and phase 12 scrolls the view before aiming continues.
		if (aimStep != 0 && facingLeft != stepAim(aimStep)) {
			savedViewX = tileMap.viewX;
			targetX = Golf.fixedToInt(tileMap.viewX + ballX);
			gameState = 12;
		}
	}

	public final void keyPressed(int keyCode) {
		// Runs on the event thread and only records the event for handleKeys.
		keyPressedFlag = true;
		lastKeyCode = keyCode;
		// Codes -1 and -4 serve as the select and back keys and get game action -100, so they
		// never match an arrow or fire action.
		if (keyCode != -1 && keyCode != -4) {
			lastGameAction = getGameAction(keyCode);
		} else {
			lastGameAction = -100;
		}
	}

	public final void keyReleased(int keyCode) {
		keyReleasedFlag = true;
		lastKeyCode = keyCode;
		if (keyCode != -1 && keyCode != -4) {
			lastGameAction = getGameAction(keyCode);
		} else {
			lastGameAction = -100;
		}
	}

	private final void handleKeys() {
		if (keyPressedFlag) {
			keyPressedFlag = false;
			// In menu mode every press goes to the menu handler.
			if (paused) {
				handleMenuKeys();
			} else {
				// -4 pauses from any play phase.
				if (lastKeyCode == -4) {
					pauseGame();
				} else {
					if (gameState == 2 && !swingLocked) {
						boolean startPanning = false;
						// Digit keys have codes 48 to 57, so only non-digit arrow keys start
						// panning and keys 4, 6 and 5 keep their aim and swing roles.
						if (lastKeyCode < 10) {
							if (lastGameAction == Canvas.UP || lastGameAction == Canvas.DOWN) {
								startPanning = true;
							} else if (lastGameAction == Canvas.LEFT || lastGameAction == Canvas.RIGHT) {
								startPanning = true;
							}
						}
						// The switch below then sees phase 3 with the same key, so the press that
						// starts panning also sets its direction.
						if (startPanning) {
							gameState = 3;
							wormAnim.setSequence(0, 0, 0, false);
							panSpeed = 24576;
							phaseStart = System.currentTimeMillis();
						}
					}
					switch (gameState) {
						case 2:
							// The -1 key toggles timed mode only before the meter starts and never
							// on the green.
							if (lastKeyCode == -1) {
								if (!swinging && surfaceKind != 3) {
									timedShot = !timedShot;
								}
							} else if (lastKeyCode == Canvas.KEY_NUM4) {
								aimStep = -1;
								checkAim();
							} else if (lastKeyCode == Canvas.KEY_NUM6) {
								aimStep = 1;
								checkAim();
							} else if (lastKeyCode == Canvas.KEY_NUM5 || lastGameAction == Canvas.FIRE) {
								// The first press starts the meter and the wind-up animation
								// (sequence 2 on the green, 0 elsewhere); the second press locks
								// the swing through endShot.
								if (!swinging) {
									if (surfaceKind == 3) {
										wormAnim.setSequence(2, 1, 0, false);
									} else {
										wormAnim.setSequence(0, 1, 0, false);
									}
									swinging = true;
								} else if (!swingLocked) {
									endShot();
								}
							}
							break;
						case 3:
							boolean start = false;
							// Any key that is not an arrow ends panning.
							if (lastKeyCode < 10) {
								if (lastGameAction == Canvas.UP) {
									tileMap.velocityY = panSpeed;
									tileMap.velocityX = 0;
								} else if (lastGameAction == Canvas.DOWN) {
									tileMap.velocityY = -panSpeed;
									tileMap.velocityX = 0;
								} else if (lastGameAction == Canvas.LEFT) {
									tileMap.velocityX = panSpeed;
									tileMap.velocityY = 0;
								} else if (lastGameAction == Canvas.RIGHT) {
									tileMap.velocityX = -panSpeed;
									tileMap.velocityY = 0;
								} else {
									start = true;
								}
							} else {
								start = true;
							}
							if (start) {
								int ax = Golf.fixedToInt(ballX + tileMap.viewX);
								int ay = Golf.fixedToInt(ballY + tileMap.viewY);
								// If the ball is within 10 pixels of an edge or off screen, the
								// view is centred on it again.
								if (ax - 10 < 0 || ax + 10 > screenWidth || ay - 10 < 0 || ay + 10 > screenHeight) {
									tileMap.clampView(ballX, ballY, aimAngle, true);
								}
								gameState = 2;
								// Ending the pan with fire restarts the wind-up animation; any
								// other key stops the meter. Either way the meter restarts at 1.
								if (lastKeyCode == Canvas.KEY_NUM5 || lastGameAction == Canvas.FIRE) {
									if (surfaceKind == 3) {
										wormAnim.setSequence(2, 1, 0, false);
									} else {
										wormAnim.setSequence(0, 1, 0, false);
									}
								} else {
									swinging = false;
								}
								swingPos = 1;
								swingDir = 1;
							}
							break;
						case 5:
							// Each press shows the next player's scorecard; after the last one the
							// next hole loads.
							activeBall++;
							if (activeBall >= players.length) {
								nextHole();
							}
							break;
						case 9:
							// On the results screen, -1 returns to the main menu in menu mode.
							if (lastKeyCode == -1) {
								pauseGame();
								setState(0);
							}
							break;
					}
				}
			}
		}
		// Releases matter only in play: they stop aiming, or stop panning and reset the pan boost.
		if (keyReleasedFlag) {
			keyReleasedFlag = false;
			if (!paused) {
				switch (gameState) {
					case 2:
					case 12:
						aimStep = 0;
						break;
					case 3:
						panSpeed = 24576;
						phaseStart = System.currentTimeMillis();
						tileMap.velocityX = 0;
						tileMap.velocityY = 0;
						break;
				}
			}
		}
	}

	private final void updateGame() {
		// In menu mode only the splash timers and the multi-tap timeout run.
		if (paused) {
			updateTransition();
		} else {
			if (gameState != 7) {
				// Sequences 3 and 4 are flourishes: once one wraps to frame 0 a new wait is
				// scheduled. Sequences 0 to 2 idle until flourishDelay has passed.
				int blinkType = flagAnim.getSequence();
				flagAnim.advance();
				if (blinkType > 2) {
					if (flagAnim.getFrameIndex() == 0) {
						scheduleFlourish(blinkType);
					}
				} else if (System.currentTimeMillis() - flourishStart >= flourishDelay) {
					blinkCounter--;
					if (blinkCounter == 0) {
						Math.abs(random.nextInt() % 3);
						flagAnim.setSequence(4, 1, 0, true);
						blinkCounter = Math.abs(random.nextInt() % 10 + 1);
					} else {
						flagAnim.setSequence(3, 1, 0, true);
					}
				}
			}
			// 5000 ms after a timed swing locks, in phase 2 or 4, the explosion starts and the
			// current phase is kept for phase 6 to restore.
			if ((gameState == 2 || gameState == 4) && timedShot && swingLocked && !exploding && System.currentTimeMillis() - timedShotStart > 5000L) {
				exploding = true;
				savedState = gameState;
				gameState = 6;
				explosionAnim.setSequence(0, 1, 0, true);
				timedShotStart = System.currentTimeMillis();
			}
			switch (gameState) {
				case 1:
					// The hole intro lasts three seconds.
					if (System.currentTimeMillis() - stateStartTime >= 3000L) {
						startShot();
					}
					break;
				case 2:
					if (swingLocked) {
						// Waits until the worm's swing animation (sequence 1 or 3) reaches
						// launchFrame.
						if ((wormAnim.getSequence() != 1 && wormAnim.getSequence() != 3) || wormAnim.getFrameIndex() < launchFrame) break;
						gameState = 4;
						players[activeBall].ballState = ballAnim.setSequence(0, 1, 1, true);
						players[activeBall].ballTime = ballAnim.lastFrameTime;
						// The meter sets the launch distance: swingPos 15 gives 260 and swingPos 1
						// gives 64.
						launchBall(50 + (swingPos * 14));
						swingPos = 1;
						swingDir = 1;
						break;
					}
					if (swinging) {
						// The meter moves one step per frame from 1 to 15 and back, reversing at
						// each end.
						swingPos += swingDir;
						if (swingPos == 1 || swingPos == 15) {
							swingDir = -swingDir;
						}
					}
					// Called every frame so a held aim key keeps turning the aim.
					checkAim();
					break;
				case 3:
					// panSpeed equals its start value only before the boost, so the tripling
					// happens once per hold.
					if (panSpeed == 24576) {
						if (System.currentTimeMillis() - phaseStart > 1000L) {
							panSpeed = panSpeed * 3;
							if (tileMap.velocityY < 0) {
								tileMap.velocityY = -panSpeed;
							} else if (tileMap.velocityY > 0) {
								tileMap.velocityY = panSpeed;
							}
							if (tileMap.velocityX < 0) {
								tileMap.velocityX = -panSpeed;
							} else if (tileMap.velocityX > 0) {
								tileMap.velocityX = panSpeed;
							}
						}
					}
					// Moves the view by the pan velocity.
					tileMap.update();
					break;
				case 4:
					updateBall();
					break;
				case 6:
					// Direction 0 is taken as the end of the explosion.
					if (explosionAnim.getDirection() == 0) {
						exploding = false;
						swinging = false;
						explosionAnim.setSequence(0, 0, 0, false);
						gameState = savedState;
						// An exploded ball that was in flight and not holed costs two strokes; at
						// 12 or more the player finishes with one stroke more and the result is
						// shown.
						if (gameState == 4 && !inHole) {
							players[activeBall].strokes += 2;
							if (players[activeBall].strokes >= 12) {
								players[activeBall].strokes++;
								players[activeBall].finished = true;
								finishedPlayers++;
								players[activeBall].recordHole(hole - 1, pars[hole - 1], timedShot);
								gameState = 10;
								resultStart = System.currentTimeMillis();
								break;
							}
							nextPlayer();
						}
					}
					break;
				case 7:
					cupAnim.advance();
					splashAnim.advance();
					// Screen y of the bottom of the marker's 24-pixel frame, used to tell when it
					// has left the top of the screen.
					int cupBottom = players[0].posY + tileMap.viewY + Golf.intToFixed(24);
					// Once the marker has landed 16 pixels below teeY it waits three seconds, is
					// put back at teeY and play moves on.
					if (players[0].posY >= teeY + Golf.intToFixed(16)) {
						if (System.currentTimeMillis() - phaseStart > 3000L) {
							players[0].posY = teeY;
							exploding = false;
							nextPlayer();
						}
						break;
					}
					// While rising, leaving the top of the screen switches to phase 8 for a pause
					// before it falls back.
					if (dropSpeed < 0 && cupBottom < 0) {
						resultStart = System.currentTimeMillis();
						gameState = 8;
						break;
					}
					// Gravity on the marker, scaled by frame time; once dropSpeed turns positive
					// the splash switches to its falling sequence.
					dropSpeed += Golf.fixedMul(3932160, timeScale);
					if (dropSpeed > 0) {
						splashAnim.setSequence(1, 0, 0, false);
					}
					players[0].posY += Golf.fixedMul(dropSpeed, timeScale);
					// Landing clamps the marker to teeY plus 16 pixels and starts the landing
					// timer.
					if (players[0].posY >= teeY + Golf.intToFixed(16)) {
						players[0].posY = teeY + Golf.intToFixed(16);
						splashAnim.setSequence(1, 1, 0, false);
						phaseStart = System.currentTimeMillis();
					}
					break;
				case 8:
					cupAnim.advance();
					splashAnim.advance();
					if (System.currentTimeMillis() - resultStart >= 1500L) {
						// After 1.5 s the marker starts falling again from rest.
						dropSpeed = 0;
						gameState = 7;
						cupAnim.setSequence(0, 0, 0, false);
					}
					break;
				case 10:
					if (System.currentTimeMillis() - resultStart >= 3000L) {
						nextPlayer();
					}
					break;
				case 11:
					// After two seconds the ball moves to the hotspot's respawn point and is
					// charged one more stroke on top of the one counted in updateBall.
					if (System.currentTimeMillis() - phaseStart >= 2000L) {
						players[activeBall].setPosition(respawnX, respawnY);
						players[activeBall].strokes++;
						if (players[activeBall].strokes >= 12) {
							players[activeBall].finished = true;
							finishedPlayers++;
							players[activeBall].recordHole(hole - 1, pars[hole - 1], timedShot);
							gameState = 10;
							resultStart = System.currentTimeMillis();
							break;
						}
						nextPlayer();
					}
					break;
				case 12:
					// scrollHorizontal returns true once the view reaches the target; the worm
					// then faces the other way.
					if (tileMap.scrollHorizontal(savedViewX, targetX, facingLeft)) {
						facingLeft = !facingLeft;
						gameState = 2;
					}
					break;
				default:
					break;
			}
			// Animations freeze on the intro, scorecard and results screens.
			if (gameState != 1 && gameState != 5 && gameState != 9) {
				if (null != wormAnim) {
					wormAnim.advance();
				}
				if (null != ballAnim) {
					// Restores this player's ball animation, advances it and stores it back,
					// because ballAnim is shared.
					ballAnim.setState(players[activeBall].ballState, players[activeBall].ballTime);
					ballAnim.advance();
					players[activeBall].ballState = ballAnim.state;
					players[activeBall].ballTime = ballAnim.lastFrameTime;
				}
				if (null != explosionAnim) {
					explosionAnim.advance();
				}
			}
		}
	}

	/**
	 * Names the slot just opened, using the course names at strings 29 to 31 and the practice row
	 * name at strings 24: finishing course 1 names course 2, course 2 names course 3, and course 3
	 * in normal play names course 1 with strings 24.
	 */
	private final void drawCourseHint(Graphics g) {
		g.setColor(16777215);
		if (courseId == 1) {
			if (practiceMode) {
				// For language 61 the two parts take two lines; other languages join them on one.
				if (languageId == 61) {
					g.drawString(strings[30], screenWidth >> 1, screenHeight - 32, Graphics.HCENTER | Graphics.BOTTOM);
					g.drawString(strings[24], screenWidth >> 1, screenHeight - 23, Graphics.HCENTER | Graphics.BOTTOM);
				} else {
					g.drawString(new StringBuffer().append(strings[30]).append(" ").append(strings[24]).toString(), screenWidth >> 1, screenHeight - 26, Graphics.HCENTER | Graphics.BOTTOM);
				}
			} else {
				g.drawString(strings[30], screenWidth >> 1, screenHeight - 26, Graphics.HCENTER | Graphics.BOTTOM);
			}
			g.drawString(strings[49], screenWidth >> 1, screenHeight - 14, Graphics.HCENTER | Graphics.BOTTOM);
		} else if (courseId == 2) {
			if (practiceMode) {
				if (languageId == 61) {
					g.drawString(strings[31], screenWidth >> 1, screenHeight - 32, Graphics.HCENTER | Graphics.BOTTOM);
					g.drawString(strings[24], screenWidth >> 1, screenHeight - 23, Graphics.HCENTER | Graphics.BOTTOM);
				} else {
					g.drawString(new StringBuffer().append(strings[31]).append(" ").append(strings[24]).toString(), screenWidth >> 1, screenHeight - 26, Graphics.HCENTER | Graphics.BOTTOM);
				}
			} else {
				g.drawString(strings[31], screenWidth >> 1, screenHeight - 26, Graphics.HCENTER | Graphics.BOTTOM);
			}
			g.drawString(strings[49], screenWidth >> 1, screenHeight - 14, Graphics.HCENTER | Graphics.BOTTOM);
		} else if (courseId == 3 && !practiceMode) {
			if (languageId == 61) {
				g.drawString(strings[29], screenWidth >> 1, screenHeight - 32, Graphics.HCENTER | Graphics.BOTTOM);
				g.drawString(strings[24], screenWidth >> 1, screenHeight - 23, Graphics.HCENTER | Graphics.BOTTOM);
			} else {
				g.drawString(new StringBuffer().append(strings[29]).append(" ").append(strings[24]).toString(), screenWidth >> 1, screenHeight - 26, Graphics.HCENTER | Graphics.BOTTOM);
			}
			g.drawString(strings[49], screenWidth >> 1, screenHeight - 14, Graphics.HCENTER | Graphics.BOTTOM);
		}
	}

	public final void paint(Graphics g) {
		// Wrapping needs font widths from a Graphics, so it runs on the first paint after all four
		// texts are loaded and again after each language change.
		if (!textsWrapped && Golf.instructionsText != null && Golf.helpText != null && Golf.lockedCourseText != null && Golf.lockedModeText != null) {
			Golf.instructionsText = wrapText(g, Golf.instructionsText, 0);
			Golf.helpText = wrapText(g, Golf.helpText, 1);
			Golf.lockedModeText = wrapText(g, Golf.lockedModeText, 2);
			Golf.lockedCourseText = wrapText(g, Golf.lockedCourseText, 3);
			textsWrapped = true;
		}
		// Everything below draws in play-area coordinates; the border fill at the end undoes the
		// translation.
		g.translate(offsetX, offsetY);
		if (paused) {
			// Menu mode draws only the current screen.
			drawScreen(g);
			return;
		} else {
			g.setFont(titleFont);
			// Hole intro: strings 32 with the hole's name, the logo, the course name, the hole
			// number with its par, and strings 36.
			if (gameState == 1) {
				g.setColor(0);
				g.fillRect(0, 0, canvasWidth, canvasHeight);
				g.setColor(16777215);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
				if (courseId == 1) {
					g.drawString(new StringBuffer().append(strings[32]).append(", ").append(courseOneNames[hole - 1]).append("!").toString(), screenWidth >> 1, 3, Graphics.HCENTER | Graphics.TOP);
				} else if (courseId == 2) {
					g.drawString(new StringBuffer().append(strings[32]).append(", ").append(courseTwoNames[hole - 1]).append("!").toString(), screenWidth >> 1, 3, Graphics.HCENTER | Graphics.TOP);
				} else {
					g.drawString(new StringBuffer().append(strings[32]).append(", ").append(courseThreeNames[hole - 1]).append("!").toString(), screenWidth >> 1, 3, Graphics.HCENTER | Graphics.TOP);
				}
				if (courseId == 1) {
					g.drawString(strings[29], screenWidth >> 1, 76, Graphics.HCENTER | Graphics.TOP);
				} else if (courseId == 2) {
					g.drawString(strings[30], screenWidth >> 1, 76, Graphics.HCENTER | Graphics.TOP);
				} else {
					g.drawString(strings[31], screenWidth >> 1, 76, Graphics.HCENTER | Graphics.TOP);
				}
				g.drawString(new StringBuffer().append(strings[33]).append(" ").append(hole).append(" - ").append(strings[34]).append(" ").append(pars[hole - 1]).toString(), screenWidth >> 1, 94, Graphics.HCENTER | Graphics.TOP);
				g.drawString(strings[36], screenWidth >> 1, 112, Graphics.HCENTER | Graphics.TOP);
				g.drawImage(logoImage, screenWidth >> 1, 24, Graphics.HCENTER | Graphics.TOP);
				return;
			} else if (gameState == 5) {
				drawScoreCard(g);
				return;
			} else if (gameState == 9) {
				g.setClip(0, 0, screenWidth, screenHeight);
				g.drawImage(tileMap.background, 0, 0, Graphics.LEFT | Graphics.TOP);
				drawShadowText(g, 48, screenWidth >> 1, 10, 16777215, Graphics.HCENTER | Graphics.TOP);
				for (int i = 1; i < players.length; i++) {
					g.drawString(players[i].name, 15, 8 + (16 * i), Graphics.LEFT | Graphics.TOP);
					g.drawString(new StringBuffer().append("").append(players[i].total).toString(), screenWidth - 15, 8 + (16 * i), Graphics.RIGHT | Graphics.TOP);
				}
				g.setFont(smallFont);
				// While finishHole is saving, strings 57 and 58 replace the footer.
				if (showingResults) {
					drawShadowString(g, strings[57], screenWidth >> 1, screenHeight - 25, 16777215, Graphics.HCENTER | Graphics.BOTTOM);
					drawShadowString(g, strings[58], screenWidth >> 1, screenHeight - 5, 16777215, Graphics.HCENTER | Graphics.BOTTOM);
				} else {
					if (unlockedNow) {
						drawCourseHint(g);
					}
					drawShadowText(g, 15, 3, screenHeight - 3, 16777215, Graphics.LEFT | Graphics.BOTTOM);
				}
				return;
			} else {
				tileMap.draw(g);
				if (null != players[activeBall]) {
					// frameSize is read as width in the upper 16 bits and height in the lower, so
					// sprites are drawn centred on x with their bottom at the stored y.
					int halfFrameW = (flagAnim.frameSize >> 16 >> 1) + 2;
					int halfFrameH = flagAnim.frameSize & 0xFFFF;
					// During the hole-out sequence the cup and splash replace the flag; while
					// falling, the splash shifts 16 pixels right when the active player is left of
					// teeX and 20 pixels left otherwise.
					if (gameState == 7 || gameState == 8) {
						cupAnim.draw(g, spriteImage, Golf.fixedToInt(teeX + tileMap.viewX) - halfFrameW - 3, Golf.fixedToInt(teeY + tileMap.viewY) - halfFrameH, false);
						if (dropSpeed > 0) {
							if (players[activeBall].posX < teeX) {
								splashAnim.draw(g, spriteImage, Golf.fixedToInt(players[0].posX + tileMap.viewX) + 16 - halfFrameW, Golf.fixedToInt(players[0].posY + tileMap.viewY) - halfFrameH, false);
							} else {
								splashAnim.draw(g, spriteImage, Golf.fixedToInt(players[0].posX + tileMap.viewX) - 20 - halfFrameW, Golf.fixedToInt(players[0].posY + tileMap.viewY) - halfFrameH, false);
							}
						} else {
							splashAnim.draw(g, spriteImage, Golf.fixedToInt(players[0].posX + tileMap.viewX) - halfFrameW, Golf.fixedToInt(players[0].posY + tileMap.viewY) - halfFrameH, false);
						}
					} else {
						flagAnim.draw(g, spriteImage, Golf.fixedToInt(players[0].posX + tileMap.viewX) - halfFrameW, Golf.fixedToInt(players[0].posY + tileMap.viewY) - halfFrameH, false);
					}
					halfFrameW = wormAnim.frameSize >> 16 >> 1;
					halfFrameH = wormAnim.frameSize & 0xFFFF;
					boolean flipH = false;
					// The worm is mirrored when aiming left and shifted 4 pixels toward the side
					// it faces.
					if (aimAngle > Golf.intToFixed(90)) {
						flipH = true;
						halfFrameW -= 4;
					} else {
						flipH = false;
						halfFrameW += 4;
					}
					wormAnim.draw(g, wormImage, Golf.fixedToInt(players[activeBall].posX + tileMap.viewX) - halfFrameW, Golf.fixedToInt(players[activeBall].posY + tileMap.viewY) - halfFrameH, flipH);
					g.setClip(0, 0, screenWidth, screenHeight);
					g.setColor(0);
					// The active player's label is a 13 by 11 cell chosen by activeBall, taken
					// from labelImage for language 62 and from the sprite sheet otherwise.
					if (languageId == 62) {
						drawRegion(g, labelImage, (activeBall - 1) * 13, 0, 13, 11, Golf.fixedToInt(players[activeBall].posX + tileMap.viewX) - halfFrameW, Golf.fixedToInt(players[activeBall].posY + tileMap.viewY) - halfFrameH - 7);
					} else {
						drawRegion(g, spriteImage, 95 + (activeBall - 1) * 13, 60, 13, 11, Golf.fixedToInt(players[activeBall].posX + tileMap.viewX) - halfFrameW, Golf.fixedToInt(players[activeBall].posY + tileMap.viewY) - halfFrameH - 7);
					}
				}
				g.setClip(0, 0, screenWidth, screenHeight);
				// The active ball is drawn as a sprite; other unfinished players get a triangle
				// coloured by their index, for indices 1 to 4.
				for (int i = players.length - 1; i > 0; i--) {
					if (activeBall == i) {
						// Only the first three explosion frames are drawn here: frame 0 centred on
						// the ball, frames 1 and 2 from 16 pixels up and left of it.
						if (exploding && explosionAnim.getDirection() == 1) {
							int fi = explosionAnim.getFrameIndex();
							if (fi == 0) {
								g.drawImage(explosionFrames[fi], Golf.fixedToInt(ballX + tileMap.viewX), Golf.fixedToInt(ballY + tileMap.viewY), Graphics.HCENTER | Graphics.VCENTER);
							} else if (fi < 3) {
								g.drawImage(explosionFrames[fi], Golf.fixedToInt(ballX + tileMap.viewX) - 16, Golf.fixedToInt(ballY + tileMap.viewY) - 16, Graphics.LEFT | Graphics.TOP);
							}
						}
						ballAnim.setState(players[activeBall].ballState, players[activeBall].ballTime);
						// The ball is hidden during the hole-out sequence and mirrored while
						// moving left.
						if (gameState != 7 && gameState != 8) {
							if (ballVelX < 0) {
								ballAnim.draw(g, spriteImage, Golf.fixedToInt(ballX + tileMap.viewX) - 4, Golf.fixedToInt(ballY + tileMap.viewY) - 4, true);
							} else {
								ballAnim.draw(g, spriteImage, Golf.fixedToInt(ballX + tileMap.viewX) - 4, Golf.fixedToInt(ballY + tileMap.viewY) - 4, false);
							}
						}
					} else {
						ballAnim.setState(players[i].ballState, players[i].ballTime);
						if (!players[i].finished) {
							g.setClip(0, 0, screenWidth, screenHeight);
							int ox = Golf.fixedToInt(players[i].posX + tileMap.viewX) - 4;
							int oy = Golf.fixedToInt(players[i].posY + tileMap.viewY);
							switch (i) {
								case 1:
									g.setColor(16777215);
									g.fillTriangle(ox, oy, ox - 4, oy + 10, ox + 4, oy + 10);
									break;
								case 2:
									g.setColor(16711680);
									g.fillTriangle(ox, oy, ox - 4, oy + 10, ox + 4, oy + 10);
									break;
								case 3:
									g.setColor(16776960);
									g.fillTriangle(ox, oy, ox - 4, oy + 10, ox + 4, oy + 10);
									break;
								case 4:
									g.setColor(255);
									g.fillTriangle(ox, oy, ox - 4, oy + 10, ox + 4, oy + 10);
									break;
							}
						}
					}
				}
				g.setClip(0, 0, screenWidth, screenHeight);
				// While aiming, the marker sits aimVec away from the ball; the meter bar is 30
				// pixels wide and fills swingPos * 2 pixels, so it is full at 15.
				if (gameState == 2 || gameState == 12) {
					int cx = Golf.fixedToInt(ballX + tileMap.viewX);
					int cy = Golf.fixedToInt(ballY + tileMap.viewY);
					drawRegion(g, spriteImage, 200, 0, 16, 16, Golf.fixedToInt(aimVecX) + cx - 8, Golf.fixedToInt(aimVecY) + cy - 8);
					if (swinging) {
						g.setColor(0);
						g.fillRect(cx - 20, cy + 5, 30, 5);
						g.setColor(8454143);
						g.fillRect(cx - 20, cy + 5, swingPos * 2, 5);
					}
				} else if (gameState == 10 || gameState == 7 || gameState == 8) {
					g.setColor(16777215);
					// A one-stroke hole uses strings 40 and 41; otherwise diff below -1 uses
					// strings 45, -1 or 0 uses strings 46 and 1 or more uses strings 47.
					int diff = players[activeBall].strokes - pars[hole - 1];
					if (players[activeBall].strokes <= 1) {
						g.drawString(strings[40], screenWidth >> 1, (screenHeight >> 1) - 12, Graphics.HCENTER | Graphics.TOP);
						g.drawString(strings[41], screenWidth >> 1, (screenHeight >> 1) + 5, Graphics.HCENTER | Graphics.TOP);
					} else if (diff < -1) {
						g.drawString(strings[45], screenWidth >> 1, (screenHeight >> 1) - 12, Graphics.HCENTER | Graphics.TOP);
					} else if (diff < 1) {
						g.drawString(strings[46], screenWidth >> 1, (screenHeight >> 1) - 12, Graphics.HCENTER | Graphics.TOP);
					} else {
						g.drawString(strings[47], screenWidth >> 1, (screenHeight >> 1) - 12, Graphics.HCENTER | Graphics.TOP);
					}
					// The score name covers diff -5 to 4 and only strokes 2 to 11: Eagle at -2,
					// Birdie -1, Par 0, Bogey 1, with strings 42 to 44 prefixed for wider margins
					// either way.
					if (players[activeBall].strokes > 1 && players[activeBall].strokes < 12) {
						String pre = "";
						if (languageId == 61) {
							pre = "¡";
						}
						if (diff == -5) {
							g.drawString(new StringBuffer().append(pre).append(strings[44]).append(" Eagle!").toString(), screenWidth >> 1, (screenHeight >> 1) + 5, Graphics.HCENTER | Graphics.TOP);
						} else if (diff == -4) {
							g.drawString(new StringBuffer().append(pre).append(strings[43]).append(" Eagle!").toString(), screenWidth >> 1, (screenHeight >> 1) + 5, Graphics.HCENTER | Graphics.TOP);
						} else if (diff == -3) {
							g.drawString(new StringBuffer().append(pre).append(strings[42]).append(" Eagle!").toString(), screenWidth >> 1, (screenHeight >> 1) + 5, Graphics.HCENTER | Graphics.TOP);
						} else if (diff == -2) {
							g.drawString(new StringBuffer().append(pre).append("Eagle!").toString(), screenWidth >> 1, (screenHeight >> 1) + 5, Graphics.HCENTER | Graphics.TOP);
						} else if (diff == -1) {
							g.drawString(new StringBuffer().append(pre).append("Birdie!").toString(), screenWidth >> 1, (screenHeight >> 1) + 5, Graphics.HCENTER | Graphics.TOP);
						} else if (diff == 0) {
							g.drawString(new StringBuffer().append(pre).append("Par!").toString(), screenWidth >> 1, (screenHeight >> 1) + 5, Graphics.HCENTER | Graphics.TOP);
						} else if (diff == 1) {
							g.drawString(new StringBuffer().append(pre).append("Bogey!").toString(), screenWidth >> 1, (screenHeight >> 1) + 5, Graphics.HCENTER | Graphics.TOP);
						} else if (diff == 2) {
							g.drawString(new StringBuffer().append(pre).append(strings[42]).append(" Bogey!").toString(), screenWidth >> 1, (screenHeight >> 1) + 5, Graphics.HCENTER | Graphics.TOP);
						} else if (diff == 3) {
							g.drawString(new StringBuffer().append(pre).append(strings[43]).append(" Bogey!").toString(), screenWidth >> 1, (screenHeight >> 1) + 5, Graphics.HCENTER | Graphics.TOP);
						} else if (diff == 4) {
							g.drawString(new StringBuffer().append(pre).append(strings[44]).append(" Bogey!").toString(), screenWidth >> 1, (screenHeight >> 1) + 5, Graphics.HCENTER | Graphics.TOP);
						}
					}
				} else if (gameState == 11) {
					g.setColor(16777215);
					g.drawString(strings[39], screenWidth >> 1, (screenHeight >> 1) - 5, Graphics.HCENTER | Graphics.TOP);
				}
				// The timed-shot icon replaces the normal one while a timed shot is pending; after
				// the lock it shows whole seconds left, so 3200 ms elapsed gives 1800 / 1000 = 1s.
				if (timedShot && !exploding && gameState != 10) {
					g.setColor(16777215);
					drawRegion(g, spriteImage, 168, 0, 16, 16, 2, screenHeight - 36);
					if (swingLocked) {
						g.drawString(new StringBuffer().append("").append((5000L - (System.currentTimeMillis() - timedShotStart)) / 1000L).append("s").toString(), 20, screenHeight - 20, Graphics.LEFT | Graphics.BOTTOM);
					}
				} else {
					drawRegion(g, spriteImage, 184, 0, 16, 16, 2, screenHeight - 36);
				}
				// HUD text is drawn twice, one pixel apart in two colours, as a shadow; a total of
				// 0 shows as E.
				if (gameState != 1 && gameState != 5) {
					int scoreTotal = players[activeBall].total;
					g.setColor(0);
					g.drawString(new StringBuffer().append(strings[34]).append(" ").append(pars[hole - 1]).toString(), screenWidth - 4 - 1, 2, Graphics.RIGHT | Graphics.TOP);
					g.drawString(new StringBuffer().append(strings[35]).append(" ").append(players[activeBall].strokes).toString(), screenWidth - 4 - 1, 17, Graphics.RIGHT | Graphics.TOP);
					if (scoreTotal == 0) {
						g.drawString("E", 3, screenHeight - 3 - 1, Graphics.LEFT | Graphics.BOTTOM);
					} else {
						g.drawString(new StringBuffer().append("").append(scoreTotal).toString(), 3, screenHeight - 3 - 1, Graphics.LEFT | Graphics.BOTTOM);
					}
					g.setColor(16777215);
					g.drawString(new StringBuffer().append(strings[34]).append(" ").append(pars[hole - 1]).toString(), screenWidth - 4, 3, Graphics.RIGHT | Graphics.TOP);
					g.drawString(new StringBuffer().append(strings[35]).append(" ").append(players[activeBall].strokes).toString(), screenWidth - 4, 18, Graphics.RIGHT | Graphics.TOP);
					if (scoreTotal == 0) {
						g.drawString("E", 4, screenHeight - 3, Graphics.LEFT | Graphics.BOTTOM);
					} else {
						g.drawString(new StringBuffer().append("").append(scoreTotal).toString(), 4, screenHeight - 3, Graphics.LEFT | Graphics.BOTTOM);
					}
				}
				if (practiceMode) {
					// The whole-unit wind strength picks a bar width: 13 up to 20, 9 up to 40, 5
					// above, so the 15, 30 and 45 from randomizeWind give 13, 9 and 5. The sign
					// picks which half holds the bar.
					int fixedWind = Golf.fixedToInt(Math.abs(wind));
					int ix = screenWidth - 47;
					int iy = screenHeight - 13;
					int barW = 0;
					drawRegion(g, spriteImage, 50, 60, 45, 11, ix, iy);
					int gauge = 0;
					if (fixedWind <= 20) {
						gauge = 13;
						if (wind > 0) {
							barW = ix + 28;
						} else {
							barW = ix + 4;
						}
					} else if (fixedWind <= 40) {
						gauge = 9;
						if (wind > 0) {
							barW = ix + 32;
						} else {
							barW = ix + 4;
						}
					} else {
						gauge = 5;
						if (wind > 0) {
							barW = ix + 36;
						} else {
							barW = ix + 4;
						}
					}
					if (wind > 0) {
						g.setColor(15157337);
						g.fillRect(barW, iy + 3, gauge, 5);
						g.setColor(4349116);
						g.fillRect(ix + 4, iy + 3, 17, 5);
					} else {
						g.setColor(4349116);
						g.fillRect(barW, iy + 3, gauge, 5);
						g.setColor(15157337);
						g.fillRect(ix + 24, iy + 3, 17, 5);
					}
				}
			}
		}
		// Fills the four borders outside the play area.
		g.translate(-offsetX, -offsetY);
		g.setClip(0, 0, canvasWidth, canvasHeight);
		g.setColor(0);
		g.fillRect(0, 0, canvasWidth, offsetY);
		g.fillRect(0, screenHeight + offsetY, canvasWidth, canvasHeight - screenHeight - offsetY);
		g.fillRect(offsetX + screenWidth, offsetY, offsetX, screenHeight);
		g.fillRect(0, offsetY, offsetX, screenHeight);
	}

	/**
	 * Game loop on the thread started by showNotify; it runs while running is true.
	 */
	public final void run() {
		long delay = 0;
		int frameTime = 0;
		while (running) {
			long frameStart = System.currentTimeMillis();
			// One frame: input, update, then a repaint that serviceRepaints finishes before the
			// next frame begins.
			handleKeys();
			updateGame();
			if (isShown()) {
				repaint();
				serviceRepaints();
			}
			// Frames over 100 ms use a fixed timeScale of 410; frames under 30 ms use 136 and
			// sleep to fill 30 ms; in between timeScale grows with the measured frame time.
			if ((frameTime = (int) (System.currentTimeMillis() - frameStart)) > 100) {
				timeScale = 410;
				delay = 0;
			} else if (frameTime < 30) {
				timeScale = 136;
				delay = 30 - frameTime;
			} else {
				timeScale = Golf.fixedDiv(Golf.intToFixed(frameTime), 4096000);
				delay = 0;
			}
			try {
				Thread.sleep(delay);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Filled panel with a light top and left edge and a dark bottom and right edge.
	 */
	private final void drawBox(Graphics g, int x, int y, int w, int h) {
		g.setColor(14535816);
		g.fillRect(x, y, w, h);
		g.setColor(16777147);
		g.drawLine(x, y, x + w, y);
		g.drawLine(x, y, x, y + h);
		g.setColor(11180373);
		g.drawLine(x + w, y, x + w, y + h);
		g.drawLine(x, y + h, x + w, y + h);
	}

	/**
	 * Scorecard for activeBall: holes 1 to 5 on the top row and 6 to 9 below, par under each, then
	 * the strokes of holes played so far coloured against par.
	 */
	private final void drawScoreCard(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(16777215);
		g.setFont(smallFont);
		String course = null;
		if (courseId == 1) {
			course = strings[29];
		} else if (courseId == 2) {
			course = strings[30];
		} else {
			course = strings[31];
		}
		g.drawString(new StringBuffer().append(course).append(" : ").append(strings[33]).append(" ").append(hole).toString(), 2, 4, Graphics.LEFT | Graphics.TOP);
		course = new StringBuffer().append(strings[20]).append(" ").append(activeBall).toString();
		g.drawString(new StringBuffer().append(course).append(" - ").append(players[activeBall].name).toString(), 2, 17, Graphics.LEFT | Graphics.TOP);
		drawBox(g, 1, 30, 126, 79);
		for (int i = 0; i < 5; i++) {
			drawBox(g, 29 + (i * 16), 32, 16, 14);
		}
		for (int i = 0; i < 4; i++) {
			drawBox(g, 29 + (i * 16), 70, 16, 14);
		}
		drawBox(g, 93, 70, 32, 23);
		g.setColor(8952285);
		g.fillRect(1, 47, 126, 9);
		g.fillRect(1, 85, 92, 9);
		g.setColor(12307711);
		g.fillRect(1, 47, 1, 9);
		g.fillRect(1, 85, 1, 9);
		g.setColor(5601211);
		g.fillRect(126, 47, 1, 9);
		g.setColor(16777215);
		for (int i = 0; i < 5; i++) {
			g.fillRect(30 + (i * 16), 57, 14, 12);
		}
		for (int i = 0; i < 4; i++) {
			g.fillRect(30 + (i * 16), 95, 14, 12);
		}
		g.fillRect(94, 94, 30, 13);
		g.setColor(8939059);
		g.drawString(strings[33], 6, 35, Graphics.LEFT | Graphics.TOP);
		g.drawString(strings[33], 6, 72, Graphics.LEFT | Graphics.TOP);
		String last = strings[52];
		// A label longer than five characters is split after its third character with a hyphen; a
		// seven-character label becomes three letters plus '-' over the remaining four.
		if (last.length() > 5) {
			g.drawString(new StringBuffer().append(last.substring(0, 3)).append("-").toString(), 96, 75, Graphics.LEFT | Graphics.TOP);
			g.drawString(last.substring(3), 96, 82, Graphics.LEFT | Graphics.TOP);
		} else {
			g.drawString(last, 95, 82, Graphics.LEFT | Graphics.TOP);
		}
		for (int i = 0; i < 5; i++) {
			g.drawString(new StringBuffer().append("").append(i + 1).toString(), 37 + (i * 16), 34, Graphics.HCENTER | Graphics.TOP);
		}
		for (int i = 0; i < 4; i++) {
			g.drawString(new StringBuffer().append("").append(i + 6).toString(), 37 + (i * 16), 72, Graphics.HCENTER | Graphics.TOP);
		}
		g.setColor(3359897);
		g.drawString(strings[34], 10, 46, Graphics.LEFT | Graphics.TOP);
		g.drawString(strings[34], 10, 85, Graphics.LEFT | Graphics.TOP);
		for (int i = 0; i < 5; i++) {
			g.drawString(new StringBuffer().append("").append(pars[i]).toString(), 37 + (i * 16), 46, Graphics.HCENTER | Graphics.TOP);
		}
		for (int i = 0; i < 4; i++) {
			g.drawString(new StringBuffer().append("").append(pars[i + 5]).toString(), 37 + (i * 16), 85, Graphics.HCENTER | Graphics.TOP);
		}
		int total = 0;
		// Covers holes 1 to hole, the ones played so far including the one just finished.
		for (int i = 0; i < hole; i++) {
			int score = players[activeBall].holeStrokes[i];
			if (score < pars[i]) {
				g.setColor(65280);
			} else if (score > pars[i]) {
				g.setColor(16711680);
			} else {
				g.setColor(0);
			}
			if (i < 5) {
				g.drawString(new StringBuffer().append("").append(score).toString(), 37 + (i * 16), 58, Graphics.HCENTER | Graphics.TOP);
			} else {
				g.drawString(new StringBuffer().append("").append(score).toString(), 37 + ((i - 5) * 16), 99, Graphics.HCENTER | Graphics.TOP);
			}
		}
		// The total uses the same colours as the hole scores, and 0 shows as E.
		if (players[activeBall].total == 0) {
			g.setColor(0);
			g.drawString("E", 109, 98, Graphics.HCENTER | Graphics.TOP);
		} else {
			if (players[activeBall].total < 0) {
				g.setColor(65280);
			} else {
				g.setColor(16711680);
			}
			g.drawString(new StringBuffer().append("").append(players[activeBall].total).toString(), 109, 98, Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * Puts the ball at (x, y) and sets surfaceKind from the tile below it: 3 when that tile is one
	 * of the putting-green tiles listed for this course, otherwise 1.
	 */
	private final void placeBall(int x, int y, int course) {
		ballX = x;
		ballY = y;
		// Whole pixels divided by 16 give the tile.
		tileRow = (byte) (Golf.fixedToInt(ballY) / 16);
		tileCol = (byte) (Golf.fixedToInt(ballX) / 16);
		boolean greenBelow = false;
		if (course == 1 && (tileMap.tileImages[tileRow + 1][tileCol] == 8 || tileMap.tileImages[tileRow + 1][tileCol] == 9)) {
			greenBelow = true;
		} else if (course == 2 && (tileMap.tileImages[tileRow + 1][tileCol] == 10 || tileMap.tileImages[tileRow + 1][tileCol] == 11)) {
			greenBelow = true;
		} else if (course == 3 && (tileMap.tileImages[tileRow + 1][tileCol] == 10 || tileMap.tileImages[tileRow + 1][tileCol] == 11)) {
			greenBelow = true;
		}
		// The green test only counts when the row below lies inside the map.
		if (tileRow < tileMap.tileRows - 1 && greenBelow) {
			surfaceKind = 3;
			setupY = ballY;
		} else {
			// Off the green the aim snaps to 45 or 135, keeping its side.
			if (aimAngle <= Golf.intToFixed(90)) {
				aimAngle = Golf.intToFixed(45);
			} else {
				aimAngle = Golf.intToFixed(135);
			}
			surfaceKind = 1;
		}
		updateAimVector();
	}

	/**
	 * Clears velocity, momentum and all shot outcome flags, then applies one aim step and returns
	 * stepAim's facing result.
	 */
	private final boolean resetMotion(int direction) {
		ballVelX = 0;
		ballVelY = 0;
		ballMomentum = 0;
		bounceState = 0;
		inHole = false;
		ballStopped = false;
		offMap = false;
		inHotspot = false;
		return stepAim(direction);
	}

	private final boolean stepAim(int direction) {
		// On the green a negative step sets 180 and anything else 0; elsewhere the aim moves 2.5
		// degrees, up for negative steps, held between 20 and 160.
		if (surfaceKind == 3) {
			if (direction < 0) {
				aimAngle = Golf.intToFixed(180);
			} else {
				aimAngle = 0;
			}
		} else if (direction < 0) {
			if (aimAngle < Golf.intToFixed(160)) {
				aimAngle += Golf.parseFixed("2.5");
			}
		} else if (aimAngle > Golf.intToFixed(20)) {
			aimAngle -= Golf.parseFixed("2.5");
		}
		updateAimVector();
		// Returns true when the aim is past 90, facing left.
		if (aimAngle <= Golf.intToFixed(90)) {
			return false;
		}
		return true;
	}

	private final void updateAimVector() {
		int half = Golf.intToFixed(90);
		// Angles past 90 are folded back: 135 becomes 90 - 45 = 45, its cosine and sine are taken,
		// and X is negated, giving the mirror of the 45-degree vector.
		int effective = aimAngle > half ? half - (aimAngle - half) : aimAngle;
		aimVecX = Golf.cosScale(30, effective);
		aimVecY = Golf.sinScale(30, effective);
		if (effective != aimAngle) {
			aimVecX = -aimVecX;
		}
	}

	/**
	 * Same fold as updateAimVector with the swing distance as length, so power scales speed on
	 * both axes.
	 */
	private final void launchBall(int distance) {
		int half = Golf.intToFixed(90);
		int effective = aimAngle > half ? half - (aimAngle - half) : aimAngle;
		ballVelX = Golf.cosScale(distance, effective);
		ballVelY = Golf.sinScale(distance, effective);
		if (effective != aimAngle) {
			ballVelX = -ballVelX;
		}
		ballStopped = false;
		Golf.playHit();
	}

	/**
	 * side picks the response: 0 a ceiling hit from below, 1 landing on a floor, 2 a wall on the
	 * left, 3 a wall on the right, 5 and 6 slopes, 7 dropping into the hole. localX and localY are
	 * pixels within the tile, used to push the ball back out.
	 */
	private final void applyBounce(int side, int tileType, int localX, int localY) {
		int oldSpeed;
		switch (side) {
			case 0:
				// Vertical speed reverses and both components are scaled by a fixed factor; the
				// ball is pushed below the ceiling.
				ballVelY = -Golf.fixedMul(ballVelY, 2048);
				ballVelX = Golf.fixedMul(ballVelX, 2048);
				ballY = impactY - Golf.intToFixed(localY - 4);
				break;
			case 1:
				// A slow landing turns into rolling.
				if (Golf.fixedMul(ballVelY, 136) < Golf.intToFixed(1)) {
					bounceState = 1;
					ballVelY = 0;
				}
				// Flag 6 stops the ball dead; flag 5 marks a hotspot, after which the ball drops
				// straight with no horizontal speed.
				if (tileType == 6) {
					ballVelY = 0;
					ballVelX = 0;
				} else if (tileType == 5) {
					ballVelY = Golf.intToFixed(10);
					ballVelX = 0;
					inHotspot = true;
				} else if (offMap || inHotspot) {
					ballVelY = 0;
				} else {
					ballVelY = Golf.fixedMul(-ballVelY, 2048);
				}
				// Except on hotspot and hole-rim tiles, carried momentum is folded into horizontal
				// speed off the green and half of that is kept as momentum. Both placements leave
				// the ball's centre 4 pixels above the top of the floor tile.
				if (tileType != 5 && tileType != 7) {
					if (surfaceKind != 3) {
						ballVelX = Golf.fixedMul(ballVelX + ballMomentum, 2048);
						ballMomentum = Golf.fixedDiv(ballVelX, Golf.intToFixed(2));
					}
					ballY = impactY - Golf.intToFixed(localY + 4 - 16);
				}
				if (tileType == 7) {
					ballY = impactY - Golf.intToFixed(localY + 4);
				}
				break;
			case 2:
				// Walls turn horizontal speed away from the wall and convert half the vertical
				// speed into momentum in that direction; the ball's centre ends 4 pixels from the
				// boundary.
				ballVelX = Golf.fixedMul(ballMomentum - ballVelX, 1229);
				ballMomentum = Math.abs(Golf.fixedDiv(ballVelY, Golf.intToFixed(2)));
				if (ballVelX < 0) {
					ballVelX = -ballVelX;
				}
				ballX = impactX - Golf.intToFixed(localX - 4);
				break;
			case 3:
				ballVelX = Golf.fixedMul(ballMomentum - ballVelX, 1229);
				ballMomentum = -Math.abs(Golf.fixedDiv(ballVelY, Golf.intToFixed(2)));
				if (ballVelX > 0) {
					ballVelX = -ballVelX;
				}
				ballX = impactX - Golf.intToFixed(localX + 4 - 16);
				break;
			case 5:
				// On the green, meeting a slope on the same pixel row where the ball was placed
				// snaps it to 4 pixels inside the tile edge.
				if (surfaceKind == 3 && ballVelX > 0 && Golf.fixedToInt(setupY) == Golf.fixedToInt(slopeY)) {
					ballX = Golf.intToFixed(((tileCol + 1) << 4) - 4);
				}
				bounceState = 2;
				oldSpeed = ballVelX;
				// This frame's gravity is added to vertical speed first, then the two components
				// swap with sign changes and scaling, so a falling ball is sent sideways along the
				// slope.
				int tempVelY = ballVelY + Golf.fixedMul(614400, timeScale);
				ballVelY = Golf.fixedMul(-oldSpeed - ballMomentum, 1229);
				ballVelX = Golf.fixedMul(-tempVelY + ballMomentum, 1229);
				ballMomentum = Golf.fixedMul(-ballVelY, 3277) + Golf.fixedMul(ballVelX, 3277);
				break;
			case 6:
				if (surfaceKind == 3 && ballVelX < 0 && Golf.fixedToInt(setupY) == Golf.fixedToInt(slopeY)) {
					ballX = Golf.intToFixed((tileCol << 4) + 4);
				}
				bounceState = 2;
				oldSpeed = ballVelX;
				int tempVelY2 = ballVelY + Golf.fixedMul(614400, timeScale);
				ballVelY = Golf.fixedMul(oldSpeed + ballMomentum, 1229);
				ballVelX = Golf.fixedMul(tempVelY2 + ballMomentum, 1229);
				ballMomentum = Golf.fixedMul(ballVelY, 3277) + Golf.fixedMul(ballVelX, 3277);
				break;
			case 7:
				ballVelY = 0;
				ballVelX = 0;
				// The holed ball is parked at the spawn point, 2 units lower, and stops.
				ballY = tileMap.spawnY + Golf.intToFixed(2);
				ballX = tileMap.spawnX;
				ballMomentum = 0;
				inHole = true;
				break;
		}
		collided = true;
	}

	private final void checkSlopeLeft(int row, int col, int localX, int localY) {
		// Contact when the ball's bottom edge, localY + 4, reaches the diagonal y = x; localX 10
		// with localY 7 gives 11 >= 10 and bounces. Otherwise the ball counts as airborne.
		if (localX <= 16 && localY + 4 >= localX) {
			applyBounce(6, 2, localX, localY);
		} else {
			bounceState = 0;
		}
	}

	private final void checkSlopeRight(int row, int col, int localX, int localY) {
		// Diagonal x + y = 16: localX 10 with localY 3 gives 10 + 3 + 4 = 17 >= 16 and bounces.
		if (localX >= 0 && localX + localY + 4 >= 16) {
			applyBounce(5, 3, localX, localY);
		} else {
			bounceState = 0;
		}
	}

	private final void checkPeak(int row, int col, int localX, int localY) {
		// Only the lower half of the tile counts: the left half uses checkSlopeRight and the right
		// half checkSlopeLeft, forming a peak at the middle.
		if (localY + 4 >= 8) {
			if (localX >= 0 && localX <= 8) {
				checkSlopeRight(row, col, localX, localY);
			} else if (localX <= 16 && localX >= 8) {
				checkSlopeLeft(row, col, localX, localY);
			}
		}
	}

	private final void checkHole(int localX, int localY) {
		// The middle pixels, localX 5 to 11, drop the ball in; the rest of the tile acts as a
		// floor.
		if (localX > 4 && localX < 12) {
			applyBounce(7, 7, localX, localY);
		} else {
			applyBounce(1, 7, localX, localY);
		}
	}

	private final void collideWithMap(TileMap map, int dx, int dy) {
		// Tile of the ball's centre; below the last row the ball is off the map and no collision
		// runs.
		int cr = Golf.fixedToInt(ballY) / 16;
		int cc = Golf.fixedToInt(ballX) / 16;
		if (cr >= map.tileRows) {
			offMap = true;
			return;
		}
		byte solidUL = 0;
		byte solidUR = 0;
		byte solidLL = 0;
		byte solidLR = 0;
		// Neighbour flags: outside the map, the row above and the columns beside count as solid
		// (1) and the row below as empty (0).
		byte center = cr > map.tileRows - 1 ? 0 : map.tileFlags[cr][cc];
		byte topOld = cr <= 0 ? 1 : map.tileFlags[cr - 1][cc];
		byte bottomOld = cr >= map.tileRows - 1 ? 0 : map.tileFlags[cr + 1][cc];
		byte leftOld = cc <= 0 ? 1 : map.tileFlags[cr][cc - 1];
		byte rightOld = cc >= map.tileCols - 1 ? 1 : map.tileFlags[cr][cc + 1];
		// Diagonal neighbours are read only when both tiles between them and the ball are empty,
		// so a corner is hit only from open space.
		if (topOld == 0 && leftOld == 0) {
			solidUL = map.tileFlags[cr - 1][cc - 1];
		}
		if (topOld == 0 && rightOld == 0) {
			solidUR = map.tileFlags[cr - 1][cc + 1];
		}
		if (bottomOld == 0 && leftOld == 0) {
			solidLL = cr >= map.tileRows - 1 ? 0 : map.tileFlags[cr + 1][cc - 1];
		}
		if (bottomOld == 0 && rightOld == 0) {
			solidLR = cr >= map.tileRows - 1 ? 0 : map.tileFlags[cr + 1][cc + 1];
		}
		// The ball is tested at its position plus this sub-step, with 4 pixels of clearance around
		// its centre.
		impactX = ballX + dx;
		impactY = ballY + dy;
		int localX = Golf.fixedToInt(impactX) - cc * 16;
		int localY = Golf.fixedToInt(impactY) - cr * 16;
		// Inside a solid tile the ball bounces on each axis it moves along and is placed just
		// outside the tile.
		if (center == 1) {
			bounceState = 0;
			if (ballVelX < 0) {
				applyBounce(2, center, localX, localY);
				ballX = Golf.intToFixed((cc + 1) * 16);
			} else if (ballVelX > 0) {
				applyBounce(3, center, localX, localY);
				ballX = Golf.intToFixed(cc * 16 - 8);
			}
			if (ballVelY < 0) {
				applyBounce(0, center, localX, localY);
				ballY = Golf.intToFixed((cr + 1) * 16);
			} else if (ballVelY > 0) {
				applyBounce(1, center, localX, localY);
				ballY = Golf.intToFixed(cr * 16 - 8);
			}
			return;
		}
		// Inside a slope, peak or hole tile the shape test decides contact.
		if (center == 2) {
			checkSlopeLeft(tileRow, tileCol, localX, localY);
		} else if (center == 3) {
			checkSlopeRight(tileRow, tileCol, localX, localY);
		} else if (center == 4) {
			checkPeak(tileRow, tileCol, localX, localY);
		} else if (center == 7) {
			checkHole(localX, localY);
		}
		if (collided) {
			return;
		}
		// Within 4 pixels of an empty tile's left edge while moving left: the left neighbour is
		// checked, then the upper-left or lower-left corner by vertical direction, choosing floor,
		// ceiling or wall by which side of the corner's diagonal the ball is on.
		if (ballVelX < 0 && localX <= 4 && center == 0) {
			if (leftOld == 1 || leftOld == 3 || leftOld == 6) {
				applyBounce(2, leftOld, localX, localY);
			} else if (leftOld == 2) {
				checkSlopeLeft(tileRow, tileCol - 1, localX + 16, localY);
			} else if (leftOld == 4) {
				checkPeak(tileRow, tileCol - 1, localX + 16, localY);
			}
			if (ballVelY < 0 && localY <= 4) {
				if (solidUL == 1 || solidUL == 6) {
					if (localX <= localY) {
						applyBounce(0, solidUL, localX, localY);
					} else {
						applyBounce(2, solidUL, localX, localY);
					}
				}
			} else if (ballVelY > 0 && localY + 4 >= 16) {
				if (solidLL == 7) {
					if (localX <= 16 - localY) {
						checkHole(localX + 16, localY - 16);
					} else {
						applyBounce(1, solidLL, localX, localY);
					}
				} else if (solidLL == 1 || solidLL == 3 || solidLL == 6 || solidLL == 5) {
					if (localX <= 16 - localY) {
						applyBounce(1, solidLL, localX, localY);
					} else if (solidLL != 5) {
						applyBounce(2, solidLL, localX, localY);
					}
				} else if (solidLL == 2) {
					checkSlopeLeft(tileRow + 1, tileCol - 1, localX + 16, localY - 16);
				} else if (solidLL == 4) {
					checkPeak(tileRow + 1, tileCol - 1, localX + 16, localY - 16);
				}
			}
		} else if (ballVelX > 0 && localX + 4 >= 16 && center == 0) {
			if (rightOld == 1 || rightOld == 2 || rightOld == 6) {
				applyBounce(3, rightOld, localX, localY);
			} else if (rightOld == 3) {
				checkSlopeRight(tileRow, tileCol + 1, localX - 16, localY);
			} else if (rightOld == 4) {
				checkPeak(tileRow, tileCol + 1, localX - 16, localY);
			}
			if (ballVelY < 0 && localY <= 4) {
				if (solidUR == 1 || solidUR == 6) {
					if (16 - localX <= localY) {
						applyBounce(0, solidUR, localX, localY);
					} else {
						applyBounce(3, solidUR, localX, localY);
					}
				}
			} else if (ballVelY > 0 && localY + 4 >= 16) {
				if (solidLR == 7) {
					if (localX >= localY) {
						checkHole(localX - 16, localY - 16);
					} else {
						applyBounce(1, solidLR, localX, localY);
					}
				} else if (solidLR == 1 || solidLR == 2 || solidLR == 6 || solidLR == 5) {
					if (localX >= localY) {
						applyBounce(1, solidLR, localX, localY);
					} else if (solidLR != 5) {
						applyBounce(3, solidLR, localX, localY);
					}
				} else if (solidLR == 3) {
					checkSlopeRight(tileRow + 1, tileCol + 1, localX - 16, localY - 16);
				} else if (solidLR == 4) {
					checkPeak(tileRow + 1, tileCol + 1, localX - 16, localY - 16);
				}
			}
		}
		// Moving up within 4 pixels of the top: any non-empty tile above acts as a ceiling.
		if (ballVelY < 0 && localY <= 4) {
			if (topOld != 0) {
				applyBounce(0, topOld, localX, localY);
			}
			return;
		}
		// Falling or level near the bottom: hole, floor and slope tiles below are checked in that
		// order.
		if (ballVelY >= 0) {
			if (localY + 4 >= 16) {
				if (bottomOld == 7) {
					checkHole(localX, localY - 16);
					return;
				}
				if (bottomOld == 1 || bottomOld == 6 || bottomOld == 5) {
					applyBounce(1, bottomOld, localX, localY);
					return;
				}
				// With no floor below, rolling ends so gravity applies again.
				if (bounceState == 1) {
					bounceState = 0;
				}
				if (bottomOld == 2) {
					checkSlopeLeft(tileRow + 1, tileCol, localX, localY - 16);
				} else if (bottomOld == 3) {
					checkSlopeRight(tileRow + 1, tileCol, localX, localY - 16);
				} else if (bottomOld == 4) {
					checkPeak(tileRow + 1, tileCol, localX, localY - 16);
				}
			} else {
				bounceState = 0;
			}
		}
	}

	private final void applyForces() {
		// A ball off the map or in a hotspot gets the half gravity of state 2.
		if (offMap || inHotspot) {
			bounceState = 2;
		}
		// Gravity is added only while the scaled vertical speed is under 16 whole units, which
		// caps falling speed.
		if (Golf.fixedMul(ballVelY, timeScale) < Golf.intToFixed(16)) {
			if (bounceState == 0) {
				ballVelY += Golf.fixedMul(614400, timeScale);
			} else if (bounceState == 2) {
				ballVelY += Golf.fixedDiv(Golf.fixedMul(614400, timeScale), Golf.intToFixed(2));
			}
		}
		// On the green or while rolling, horizontal speed is multiplied by 0.92 each frame, and
		// rolling holds vertical speed at 0.
		if (surfaceKind == 3 || bounceState == 1) {
			if (bounceState == 1) {
				ballVelY = 0;
			}
			ballVelX = Golf.fixedMul(ballVelX, Golf.parseFixed("0.92"));
		} else if (bounceState == 0) {
			ballVelX = Golf.fixedMul(ballVelX, 4055);
			if (practiceMode && surfaceKind != 3 && windPending) {
				ballVelX += Golf.fixedMul(wind, timeScale);
			}
		}
		// Small speeds snap to zero: scaled movement under 205 units always, under 512 while
		// rolling.
		int scaledX = Golf.fixedMul(ballVelX, timeScale);
		if (Math.abs(scaledX) < 205) {
			ballVelX = 0;
		} else if (Math.abs(scaledX) < 512 && bounceState == 1) {
			ballVelX = 0;
		}
	}

	private final void updatePhysics() {
		// A holed ball gets no forces.
		if (!inHole) {
			if (surfaceKind == 3) {
				slopeY = ballY;
			}
			applyForces();
		}
		int dx = Golf.fixedMul(ballVelX, timeScale);
		int dy = Golf.fixedMul(ballVelY, timeScale);
		int startDY = dy;
		// Wind stops once both displacements fall under 4096 units.
		if (practiceMode) {
			if (Math.abs(dx) < 4096 && Math.abs(dy) < 4096) {
				windPending = false;
			}
		}
		int stepsX = Golf.fixedDiv(dx, 65536);
		int stepsY = Golf.fixedDiv(dy, 65536);
		// the longer axis sets how many one-pixel collision steps are taken
		int longest = Math.abs(Math.abs(stepsX) > Math.abs(stepsY) ? stepsX : stepsY);
		if (Golf.fixedToInt(longest) == 0) {
			longest = Golf.intToFixed(1);
		}
		// A move of 3 pixels across and 1.5 down gives longest 3, so three steps of 1 by 0.5
		// pixels; a move under one pixel still takes one step.
		int sx = Golf.fixedDiv(dx, longest);
		int sy = Golf.fixedDiv(dy, longest);
		int steps = Golf.fixedToInt(longest);
		// Cleared once per frame, so the first contact ends the step loop.
		collided = false;
		do {
			collideWithMap(tileMap, sx, sy);
			// After a contact the new velocities give at most one step's share of movement:
			// rolling uses a fixed slow factor, sliding on a slope the full new displacement, and
			// otherwise the ball stays where applyBounce put it.
			if (collided) {
				dx = Golf.fixedMul(ballVelX, timeScale);
				dy = Golf.fixedMul(ballVelY, timeScale);
				if (bounceState <= 0 || inHole) {
					break;
				}
				if (bounceState == 1) {
					ballX += Golf.fixedDiv(Golf.fixedMul(ballVelX, 136), Golf.intToFixed(steps));
				} else {
					ballX += Golf.fixedDiv(dx, Golf.intToFixed(steps));
				}
				ballY += Golf.fixedDiv(dy, Golf.intToFixed(steps));
				break;
			}
			// Off the map or in a hotspot the stepping does not move the ball.
			if (!offMap && !inHotspot) {
				ballX += sx;
				ballY += sy;
			}
		} while (--steps > 0);
		// Such balls fall by this frame's vertical move instead; all others drag the view along.
		if (offMap || inHotspot) {
			if (!ballStopped) {
				ballY += dy;
			}
		} else {
			tileMap.clampView(ballX, ballY, -1, false);
		}
		// Passing below the map's height ends the shot.
		if (ballY > Golf.intToFixed(tileMap.mapHeight)) {
			ballStopped = true;
			offMap = true;
		}
		tileRow = (byte) (Golf.fixedToInt(ballY) >> 4);
		tileCol = (byte) (Golf.fixedToInt(ballX) >> 4);
		// Counts frames that are holed, that turned a fall into a rise, or that move under 41
		// units on both axes; 4 holed frames or 11 others stop the ball, and any other frame
		// resets the count.
		if (inHole || (startDY > 0 && dy < 0) || (Math.abs(dy) < 41 && Math.abs(dx) < 41)) {
			stuckCount++;
			if ((inHole && stuckCount >= 4) || stuckCount > 10) {
				ballStopped = true;
				stuckCount = 0;
			}
		} else {
			stuckCount = 0;
		}
		// A ball stopped in a hotspot takes its respawn point from the hotspot at its tile, or in
		// the bottom row if it fell out: column entry 4 and row entry 5 converted to pixels, with
		// y at the bottom of that row.
		if (ballStopped && inHotspot) {
			int hotspotId = tileMap.hotspotAt(offMap ? tileMap.tileRows - 1 : tileRow, tileCol);
			if (hotspotId >= 0) {
				respawnX = Golf.intToFixed(tileMap.hotspots[hotspotId][4] << 4) + 32768;
				respawnY = Golf.intToFixed((tileMap.hotspots[hotspotId][5] + 1) << 4);
			}
		}
	}

	/**
	 * Deletes record ids 1 up to the count, then the store itself; every failure is ignored,
	 * including a missing store.
	 */
	private final void deleteRecordStore(String name) {
		RecordStore rs = null;
		try {
			if ((rs = RecordStore.openRecordStore(name, false)) != null) {
				for (int i = 1; i <= rs.getNumRecords(); i++) {
					rs.deleteRecord(i);
				}
			}
		} catch (Exception ex3) {
		} finally {
			try {
				rs.closeRecordStore();
			} catch (Exception ex2) {
			}
		}
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception ex) {
		}
	}

	/**
	 * Reads the last record of the golfpro store, or writes and saves defaults when the store is
	 * empty.
	 */
	private final void loadRecords() {
		RecordStore rs = null;
		boolean defaults = false;
		try {
			rs = RecordStore.openRecordStore("golfpro", true);
			if (rs.getNumRecords() == 0) {
				// Defaults open only slot 0, normal course 1. saveRecords rewrites entries 6 to 9
				// from the option flags, so the stored values there come from the flags.
				unlocked[0] = 1;
				for (int i = 1; i < 6; i++) {
					unlocked[i] = 0;
				}
				for (int i = 6; i < 10; i++) {
					unlocked[i] = 1;
				}
				int score = 0;
				for (int i = 0; i < 15; i++) {
					// Default table for each course: -2, 0, 1, 5, 7, each with a random name from
					// that course's list.
					switch (i % 5) {
						case 0:
							score = -2;
							break;
						case 1:
							score = 0;
							break;
						case 2:
							score = 1;
							break;
						case 3:
							score = 5;
							break;
						case 4:
							score = 7;
							break;
					}
					scores[i] = score;
					if (i < 5) {
						scoreNames[i] = courseOneNames[Math.abs(random.nextInt() % 9)];
					} else if (i < 10) {
						scoreNames[i] = courseTwoNames[Math.abs(random.nextInt() % 9)];
					} else {
						scoreNames[i] = courseThreeNames[Math.abs(random.nextInt() % 9)];
					}
				}
				defaults = true;
			} else {
				// Layout: 10 flag bytes, then 15 names each as a length byte followed by that many
				// bytes, then 15 one-byte scores. A failed read leaves the rest as initialised.
				byte[] input = rs.getRecord(rs.getNumRecords());
				for (int i = 0; i < 10; i++) {
					unlocked[i] = input[i];
				}
				musicOn = unlocked[6] == 1;
				soundOn = unlocked[7] == 1;
				option3 = unlocked[8] == 1;
				option4 = unlocked[9] == 1;
				int offset = 10;
				for (int i = 0; i < 15; i++) {
					int j = input[offset++];
					scoreNames[i] = new String(input, offset, j);
					offset += j;
				}
				for (int i = 0; i < 15; i++) {
					scores[i] = input[offset++];
				}
			}
		} catch (Exception ex3) {
		} finally {
			try {
				rs.closeRecordStore();
			} catch (Exception ex2) {
			}
		}
		// The defaults are saved only after the store has been closed.
		if (defaults) {
			saveRecords();
		}
	}

	public final void saveRecords() {
		deleteRecordStore("golfpro");
		try {
			RecordStore.deleteRecordStore("golfpro");
		} catch (Exception ex1) {
		}
		// Options are copied into the flags first so the record holds the current settings.
		unlocked[6] = (byte) (musicOn ? 1 : 0);
		unlocked[7] = (byte) (soundOn ? 1 : 0);
		unlocked[8] = (byte) (option3 ? 1 : 0);
		unlocked[9] = (byte) (option4 ? 1 : 0);
		RecordStore rs = null;
		// The record is built in a 4096-byte buffer and only the used part is written.
		byte[] buffer = new byte[4096];
		int offset = 10;
		for (int i = 0; i < 10; i++) {
			buffer[i] = unlocked[i];
		}
		int j = 0;
		for (int i = 0; i < 15; i++) {
			j = scoreNames[i].length();
			// Names are stored with a one-byte length; scores are cast to one byte each.
			buffer[offset++] = (byte) (j);
			System.arraycopy(scoreNames[i].getBytes(), 0, buffer, offset, j);
			offset += j;
		}
		for (int i = 0; i < 15; i++) {
			buffer[offset++] = (byte) (scores[i]);
		}
		try {
			rs = RecordStore.openRecordStore("golfpro", true);
			rs.addRecord(buffer, 0, offset);
		} catch (Exception ex1) {
		} finally {
			try {
				rs.closeRecordStore();
			} catch (Exception ex) {
			}
		}
	}

	private final void updateScores() {
		// Each course owns five consecutive slots starting at (courseId - 1) * 5.
		int offset = (courseId - 1) * 5;
		boolean store = false;
		int last = players.length - 1;
		int j;
		for (int i = last; i > 0; i--) {
			int score = players[i].total;
			// Finds the first slot with a strictly higher score, shifts the rest down one
			// (dropping the fifth) and inserts, so a tie goes after existing entries; a total of 1
			// into -2, 0, 1, 5, 7 gives -2, 0, 1, 1, 5.
			for (j = offset; j < offset + 5; j++) {
				if (score >= scores[j]) {
					continue;
				}
				for (int k = offset + 5 - 1; k > j; k--) {
					scoreNames[k] = scoreNames[k - 1];
					scores[k] = scores[k - 1];
				}
				scoreNames[j] = players[i].name;
				scores[j] = score;
				store = true;
				break;
			}
		}
		// Saves only when an entry changed.
		if (store) {
			saveRecords();
		}
	}

	private final void initGame() {
		// screenId -1 makes updateTransition begin the splash screens.
		menuItems = new int[10];
		screenId = -1;
		scoreNames = new String[15];
		scores = new int[15];
		unlocked = new byte[10];
		musicOn = true;
		soundOn = true;
		option4 = false;
		try {
			bannerImage = Image.createImage("/splash.png");
			splash1Image = Image.createImage("/splash1.png");
			splash2Image = Image.createImage("/splash2.png");
		} catch (Exception ex) {
			System.err.println(new StringBuffer().append("Error loading splash images: ").append(ex).toString());
		}
		// Records load after the arrays they fill have been created.
		loadRecords();
	}

	private final void handleMenuKeys() {
		// key 5 is handled as navigation/text input here; selection comes from the left soft key or fire
		if (lastKeyCode != -1 && (lastKeyCode == Canvas.KEY_NUM5 || lastGameAction != Canvas.FIRE || lastKeyCode == -4)) {
			// On name entry, -4 deletes a letter and goes back only once the name is empty.
			if (lastKeyCode == -4) {
				switch (screenId) {
					case 105:
					case 106:
					case 107:
					case 108:
						if (nameBuffer.length() > 0) {
							deleteChar();
							if (nameBuffer.length() == 0) {
								leftKey = -1;
								rightKey = 14;
							}
						} else {
							setState(backScreen);
						}
						break;
					default:
						if (backScreen >= 0) {
							setState(backScreen);
						}
						break;
				}
			} else {
				switch (screenId) {
					case 0:
					case 1:
					case 3:
					case 22:
					case 28:
					case 54:
					case 59:
						// List menus move the selection, sliding the six-row window and wrapping
						// at both ends; UP at row 0 of a four-row menu selects row 3 with window 0
						// to 4.
						switch (lastGameAction) {
							case Canvas.UP:
								if (menuSel > 0) {
									menuSel--;
									if (menuSel < menuTop) {
										menuTop--;
										menuEnd--;
									}
								} else {
									menuSel = menuCount - 1;
									menuEnd = menuCount;
									menuTop = menuEnd - 6;
									if (menuTop < 0) {
										menuTop = 0;
									}
								}
								break;
							case Canvas.DOWN:
								if (menuSel < menuCount - 1) {
									menuSel++;
									if (menuSel >= menuEnd) {
										menuTop++;
										menuEnd++;
									}
								} else {
									menuSel = 0;
									menuTop = 0;
									menuEnd = menuTop + 6;
									if (menuEnd > menuCount) {
										menuEnd = menuCount;
									}
								}
								break;
						}
						break;
					// High-score screen: LEFT and RIGHT switch between courses 0 and 2 and load
					// that background.
					case 2:
						switch (lastGameAction) {
							case Canvas.UP:
								if (menuTop > 0) {
									menuTop--;
									menuEnd--;
								}
								break;
							case Canvas.LEFT:
								if (courseId > 0) {
									courseId--;
									tileMap.loadBackground(courseId + 1);
								}
								break;
							case Canvas.RIGHT:
								if (courseId < 2) {
									courseId++;
									tileMap.loadBackground(courseId + 1);
								}
								break;
							case Canvas.DOWN:
								if (menuEnd < 5) {
									menuTop++;
									menuEnd++;
								}
								break;
						}
						break;
					case 4:
					case 24:
					case 38:
					case 51:
						// Text pages scroll by linesPerPage, held between 0 and the stored limit
						// for that text.
						int lineCount = 0;
						if (screenId == 4) {
							lineCount = instructionsLines;
						} else if (screenId == 51) {
							lineCount = helpLines;
						} else if (screenId == 24) {
							lineCount = lockedModeLines;
						} else {
							lineCount = lockedCourseLines;
						}
						if (lastGameAction == Canvas.UP) {
							pageScroll -= linesPerPage;
							if (pageScroll < 0) {
								pageScroll = 0;
							}
						} else if (lastGameAction == Canvas.DOWN) {
							pageScroll += linesPerPage;
							if (pageScroll > lineCount) {
								pageScroll = lineCount;
							}
						}
						break;
					case 105:
					case 106:
					case 107:
					case 108:
						// After input, the left key label shows only once the name has text.
						handleTextInput();
						if (nameBuffer.length() == 0) {
							leftKey = -1;
							rightKey = 14;
						} else {
							leftKey = 17;
							rightKey = 16;
						}
						break;
				}
			}
		} else {
			switch (screenId) {
				case 0:
				case 3:
				case 54:
					// Main, options and pause menus act on the string index of the selected row: 1
					// mode menu, 2 high scores, 3 options, 4 instructions, 51 help, 55 exit
					// confirm, 6 resume, 7 to 10 toggles.
					switch (menuItems[menuSel]) {
						case 1:
							setState(22);
							break;
						case 2:
							// The high-score screen opens at course 0, its first table.
							courseId = 0;
							tileMap.loadBackground(courseId + 1);
							setState(2);
							break;
						case 3:
							setState(3);
							break;
						case 4:
							pageScroll = 0;
							pageText = Golf.instructionsText;
							setState(4);
							break;
						case 5:
							setState(5);
							break;
						case 6:
							resumeGame();
							break;
						case 7:
							musicOn = !musicOn;
							break;
						case 8:
							soundOn = !soundOn;
							break;
						case 9:
							option3 = !option3;
							break;
						case 10:
							option4 = !option4;
							break;
						case 51:
							pageScroll = 0;
							pageText = Golf.helpText;
							setState(51);
							break;
						case 55:
							setState(55);
							break;
					}
					break;
				case 1:
					// Rows 0 to 3 give 1 to 4 players; a name entry screen follows for each.
					playerCount = menuSel + 1;
					createPlayers(playerCount);
					clearName();
					setState(105);
					break;
				case 5:
					// Confirming on screen 5 leaves play for the main menu.
					paused = true;
					setState(0);
					break;
				case 22:
					// Practice, row 1, opens only when countUnlocked finds an open practice slot;
					// otherwise the locked-mode text is shown.
					courseChoice = (byte) menuSel;
					if (courseChoice == 0 || countUnlocked() > 0) {
						setState(28);
						setPracticeMode(courseChoice);
					} else {
						pageScroll = 0;
						pageText = Golf.lockedModeText;
						tileMap.loadBackground(1);
						setState(24);
					}
					break;
				case 28:
					// Course row r in mode c is open when unlocked[c * 3 + r] is 1; rows map to
					// courses 1 to 3 through their string indices 29 to 31.
					if (unlocked[courseChoice * 3 + menuSel] == 1) {
						if (menuItems[menuSel] == 29) {
							setCourse(1);
						} else if (menuItems[menuSel] == 30) {
							setCourse(2);
						} else if (menuItems[menuSel] == 31) {
							setCourse(3);
						}
						setState(1);
					} else {
						pageScroll = 0;
						pageText = Golf.lockedCourseText;
						tileMap.loadBackground(menuSel + 1);
						setState(38);
					}
					break;
				case 55:
					Golf.exitGame();
					break;
				case 59:
					// The flags image used by the language menu is dropped before the language
					// loads, then the main menu opens.
					bannerImage = null;
					System.gc();
					Golf.stopMusic();
					loadLanguage(menuSel);
					setState(0);
					break;
				case 105:
					// Select with text stores the name for this player and opens the next entry
					// screen, or starts the game after the last player; with an empty name the key
					// goes to text input.
					if (nameBuffer.toString().length() > 0) {
						setPlayerName(1, nameBuffer.toString());
						if (playerCount > 1) {
							clearName();
							setState(106);
						} else {
							restartGame();
						}
					} else {
						handleTextInput();
					}
					break;
				case 106:
					if (nameBuffer.toString().length() > 0) {
						setPlayerName(2, nameBuffer.toString());
						if (playerCount > 2) {
							clearName();
							setState(107);
						} else {
							restartGame();
						}
					} else {
						handleTextInput();
					}
					break;
				case 107:
					if (nameBuffer.toString().length() > 0) {
						setPlayerName(3, nameBuffer.toString());
						if (playerCount > 3) {
							clearName();
							setState(108);
						} else {
							restartGame();
						}
					} else {
						handleTextInput();
					}
					break;
				case 108:
					if (nameBuffer.toString().length() > 0) {
						setPlayerName(4, nameBuffer.toString());
						restartGame();
					} else {
						handleTextInput();
					}
					break;
			}
		}
	}

	private final int countUnlocked() {
		int count = 0;
		// Counts open practice slots, entries 3 to 5.
		for (int i = 3; i < 6; i++) {
			if (unlocked[i] == 1) {
				count++;
			}
		}
		return count;
	}

	private final void updateTransition() {
		// Splash sequence: screen 101 for 3 s, 102 and 103 for 2 s each, then the game images load
		// and the language menu opens. Name entry screens run the multi-tap timeout.
		switch (screenId) {
			case -1:
				setState(101);
				stateStartTime = System.currentTimeMillis();
				break;
			case 101:
				if (System.currentTimeMillis() - stateStartTime >= 3000L) {
					setState(102);
					stateStartTime = System.currentTimeMillis();
				}
				break;
			case 102:
				if (System.currentTimeMillis() - stateStartTime >= 2000L) {
					setState(103);
					stateStartTime = System.currentTimeMillis();
				}
				break;
			case 103:
				if (System.currentTimeMillis() - stateStartTime >= 2000L) {
					splash2Image = null;
					System.gc();
					loadImages();
					setState(59);
				}
				break;
			case 105:
			case 106:
			case 107:
			case 108:
				updateTextTimer();
				break;
		}
	}

	private final void drawScreen(Graphics g) {
		clearScreen(g);
		switch (screenId) {
			case 0:
			case 1:
			case 3:
			case 22:
			case 28:
			case 54:
			case 59:
				drawTitle(g);
				drawMenuItems(g);
				drawSoftKeys(g);
				break;
			// High scores: five rows of the table for courseId 0 to 2 over that course's
			// background, with arrows showing whether LEFT and RIGHT can move.
			case 2:
				if (tileMap.background != null) {
					g.setClip(0, 0, screenWidth, screenHeight);
					g.drawImage(tileMap.background, 0, 0, Graphics.LEFT | Graphics.TOP);
					drawTitle(g);
					drawSoftKeys(g);
					int offset = courseId * 5 + menuTop;
					for (int i = offset; i < offset + 5; i++) {
						if (null == scoreNames[i]) {
							// An empty first slot shows strings 27 instead of the list.
							if (i == 0) {
								g.drawString(strings[27], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
							}
							break;
						}
						g.drawString(scoreNames[i], 10, 26 + (16 * (i - offset)), Graphics.LEFT | Graphics.TOP);
						g.drawString(new StringBuffer().append("").append(scores[i]).toString(), screenWidth - 10, 26 + (16 * (i - offset)), Graphics.RIGHT | Graphics.TOP);
					}
					if (courseId > 0) {
						drawRegion(g, spriteImage, 22, 60, 7, 11, (screenWidth >> 1) - 8, screenHeight - 13);
					} else {
						drawRegion(g, spriteImage, 29, 60, 7, 11, (screenWidth >> 1) - 8, screenHeight - 13);
					}
					if (courseId < 2) {
						drawRegion(g, spriteImage, 36, 60, 7, 11, (screenWidth >> 1) + 3, screenHeight - 13);
					} else {
						drawRegion(g, spriteImage, 43, 60, 7, 11, (screenWidth >> 1) + 3, screenHeight - 13);
					}
				}
				break;
			case 4:
			case 24:
			case 38:
			case 51:
				// Instructions and help use a plain background; the locked texts show the
				// background loaded when they opened.
				if (screenId == 4 || screenId == 51) {
					clearScreen(g);
				} else {
					g.setClip(0, 0, screenWidth, screenHeight);
					g.drawImage(tileMap.background, 0, 0, Graphics.LEFT | Graphics.TOP);
				}
				drawTitle(g);
				drawSoftKeys(g);
				drawHelpPage(g);
				break;
			case 55:
				g.setFont(smallFont);
				g.setColor(16777215);
				// Language 61 opens the question with an inverted mark.
				if (languageId == 61) {
					g.drawString(new StringBuffer().append("¿").append(strings[55]).append("?").toString(), screenWidth >> 1, (screenHeight >> 1) - 10, Graphics.HCENTER | Graphics.TOP);
				} else {
					g.drawString(new StringBuffer().append(strings[55]).append("?").toString(), screenWidth >> 1, (screenHeight >> 1) - 10, Graphics.HCENTER | Graphics.TOP);
				}
				drawSoftKeys(g);
				break;
			case 5:
				g.setFont(smallFont);
				g.setColor(16777215);
				g.drawString(strings[26], screenWidth >> 1, (screenHeight >> 1) - 10, Graphics.HCENTER | Graphics.TOP);
				g.drawString(strings[50], screenWidth >> 1, (screenHeight >> 1) + 3, Graphics.HCENTER | Graphics.TOP);
				drawSoftKeys(g);
				break;
			case 101:
				// Splash images are centred vertically; each later splash releases the previous
				// image.
				if (bannerImage != null) {
					g.drawImage(bannerImage, screenWidth >> 1, screenHeight - bannerImage.getHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
				}
				break;
			case 102:
				if (splash1Image != null) {
					g.drawImage(splash1Image, screenWidth >> 1, screenHeight - splash1Image.getHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
					bannerImage = null;
					System.gc();
				}
				break;
			case 103:
				if (splash2Image != null) {
					g.drawImage(splash2Image, screenWidth >> 1, screenHeight - splash2Image.getHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
					splash1Image = null;
					System.gc();
				}
				break;
			case 105:
			case 106:
			case 107:
			case 108:
				drawTitle(g);
				drawSoftKeys(g);
				drawNameEntry(g, 20, (screenHeight >> 1) + 2);
				break;
		}
	}

	private final void clearScreen(Graphics g) {
		// Fills the whole canvas, not just the play area, by drawing from minus the offsets;
		// splash 103 uses its own background colour.
		if (screenId == 103) {
			g.setColor(7510782);
		} else {
			g.setColor(0);
		}
		g.fillRect(-offsetX, -offsetY, canvasWidth, canvasHeight);
	}

	private final void drawTitle(Graphics g) {
		String title = null;
		// Name entry titles are strings 20 plus the player number; any other screen uses
		// strings[screenId], so a screen shown with a title needs a string at its id.
		switch (screenId) {
			case 105:
				title = new StringBuffer().append(strings[20]).append(" 1").toString();
				break;
			case 106:
				title = new StringBuffer().append(strings[20]).append(" 2").toString();
				break;
			case 107:
				title = new StringBuffer().append(strings[20]).append(" 3").toString();
				break;
			case 108:
				title = new StringBuffer().append(strings[20]).append(" 4").toString();
				break;
			default:
				title = strings[screenId];
				break;
		}
		g.setFont(titleFont);
		// Four dark copies one pixel off diagonally, then the text on top, outline the title.
		g.setColor(0);
		g.drawString(title, (screenWidth >> 1) - 1, 3, Graphics.HCENTER | Graphics.TOP);
		g.drawString(title, (screenWidth >> 1) + 1, 5, Graphics.HCENTER | Graphics.TOP);
		g.drawString(title, (screenWidth >> 1) + 1, 3, Graphics.HCENTER | Graphics.TOP);
		g.drawString(title, (screenWidth >> 1) - 1, 5, Graphics.HCENTER | Graphics.TOP);
		g.setColor(16777215);
		g.drawString(title, screenWidth >> 1, 4, Graphics.HCENTER | Graphics.TOP);
	}

	private final void drawMenuItems(Graphics g) {
		String s = null;
		g.setFont(smallFont);
		int state = 0;
		for (int i = menuTop; i < menuEnd; i++) {
			s = strings[menuItems[i]];
			int sy = 20 + (16 * (i - menuTop));
			// The options screen shows each row with its on or off label, strings 11 or 12, on the
			// right.
			if (screenId == 3) {
				switch (menuItems[i]) {
					case 7:
						state = musicOn ? 1 : 0;
						break;
					case 8:
						state = soundOn ? 1 : 0;
						break;
					case 9:
						state = option3 ? 1 : 0;
						break;
					case 10:
						state = option4 ? 1 : 0;
						break;
				}
				g.setColor(0);
				g.drawString(s, 19, sy - 1, Graphics.LEFT | Graphics.TOP);
				g.drawString(strings[state == 1 ? 11 : 12], (screenWidth - 20) - 1, sy - 1, Graphics.RIGHT | Graphics.TOP);
				g.drawString(s, 21, sy + 1, Graphics.LEFT | Graphics.TOP);
				g.drawString(strings[state == 1 ? 11 : 12], (screenWidth - 20) + 1, sy + 1, Graphics.RIGHT | Graphics.TOP);
				g.drawString(s, 21, sy - 1, Graphics.LEFT | Graphics.TOP);
				g.drawString(strings[state == 1 ? 11 : 12], (screenWidth - 20) + 1, sy - 1, Graphics.RIGHT | Graphics.TOP);
				g.drawString(s, 19, sy + 1, Graphics.LEFT | Graphics.TOP);
				g.drawString(strings[state == 1 ? 11 : 12], (screenWidth - 20) - 1, sy + 1, Graphics.RIGHT | Graphics.TOP);
				if (i == menuSel) {
					g.setColor(843908);
				} else {
					g.setColor(16777215);
				}
				g.drawString(s, 20, sy, Graphics.LEFT | Graphics.TOP);
				g.drawString(strings[state == 1 ? 11 : 12], screenWidth - 20, sy, Graphics.RIGHT | Graphics.TOP);
			} else {
				// The language menu puts a 12 by 9 flag cell from bannerImage, column 12 * i,
				// before each row; the player-count menu prefixes each row with its number.
				if (screenId == 59) {
					drawRegion(g, bannerImage, (12 * i), 0, 12, 9, 20, sy + 1);
				} else if (screenId == 1) {
					s = new StringBuffer().append(i + 1).append(" ").append(s).toString();
				}
				g.setColor(0);
				g.drawString(s, (screenWidth >> 1) - 1, sy - 1, Graphics.HCENTER | Graphics.TOP);
				g.drawString(s, (screenWidth >> 1) + 1, sy + 1, Graphics.HCENTER | Graphics.TOP);
				g.drawString(s, (screenWidth >> 1) + 1, sy - 1, Graphics.HCENTER | Graphics.TOP);
				g.drawString(s, (screenWidth >> 1) - 1, sy + 1, Graphics.HCENTER | Graphics.TOP);
				if (i == menuSel) {
					g.setColor(843908);
				} else {
					g.setColor(16777215);
				}
				g.drawString(s, screenWidth >> 1, sy, Graphics.HCENTER | Graphics.TOP);
			}
		}
	}

	private final void drawSoftKeys(Graphics g) {
		g.setFont(smallFont);
		if (leftKey >= 0) {
			g.setColor(0);
			g.drawString(strings[leftKey], 4, screenHeight - 3 - 1, Graphics.LEFT | Graphics.BOTTOM);
			g.drawString(strings[leftKey], 6, screenHeight - 3 + 1, Graphics.LEFT | Graphics.BOTTOM);
			g.drawString(strings[leftKey], 6, screenHeight - 3 - 1, Graphics.LEFT | Graphics.BOTTOM);
			g.drawString(strings[leftKey], 4, screenHeight - 3 + 1, Graphics.LEFT | Graphics.BOTTOM);
			g.setColor(16777215);
			g.drawString(strings[leftKey], 5, screenHeight - 3, Graphics.LEFT | Graphics.BOTTOM);
		}
		if (rightKey >= 0) {
			g.setColor(0);
			g.drawString(strings[rightKey], screenWidth - 5 - 1, screenHeight - 3 - 1, Graphics.RIGHT | Graphics.BOTTOM);
			g.drawString(strings[rightKey], screenWidth - 5 + 1, screenHeight - 3 + 1, Graphics.RIGHT | Graphics.BOTTOM);
			g.drawString(strings[rightKey], screenWidth - 5 + 1, screenHeight - 3 - 1, Graphics.RIGHT | Graphics.BOTTOM);
			g.drawString(strings[rightKey], screenWidth - 5 - 1, screenHeight - 3 + 1, Graphics.RIGHT | Graphics.BOTTOM);
			g.setColor(16777215);
			g.drawString(strings[rightKey], screenWidth - 5, screenHeight - 3, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	private final void drawArrows(Graphics g, boolean up, boolean down) {
		// Each arrow uses the upper sprite cell when scrolling that way is possible and the lower
		// one otherwise.
		if (up) {
			drawRegion(g, spriteImage, 0, 60, 11, 7, (screenWidth >> 1) - 8, screenHeight - 24);
		} else {
			drawRegion(g, spriteImage, 0, 67, 11, 7, (screenWidth >> 1) - 8, screenHeight - 24);
		}
		if (down) {
			drawRegion(g, spriteImage, 11, 60, 11, 7, (screenWidth >> 1) + 3, screenHeight - 24);
		} else {
			drawRegion(g, spriteImage, 11, 67, 11, 7, (screenWidth >> 1) + 3, screenHeight - 24);
		}
	}

	private final void drawRegion(Graphics g, Image src, int x, int y, int w, int h, int dx, int dy) {
		// Draws part of an image by clipping to the destination and offsetting the whole image so
		// source (x, y) lands on (dx, dy); the clip then returns to the play area.
		g.setClip(dx, dy, w, h);
		g.drawImage(src, -x + dx, -y + dy, Graphics.LEFT | Graphics.TOP);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	private final void drawShadowText(Graphics g, int textId, int x, int y, int color, int anchor) {
		// Same outline as drawShadowString, for a string index.
		g.setColor(0);
		g.drawString(strings[textId], x - 1, y - 1, anchor);
		g.drawString(strings[textId], x + 1, y + 1, anchor);
		g.drawString(strings[textId], x + 1, y - 1, anchor);
		g.drawString(strings[textId], x - 1, y + 1, anchor);
		g.setColor(color);
		g.drawString(strings[textId], x, y, anchor);
	}

	private final void drawShadowString(Graphics g, String str, int x, int y, int color, int anchor) {
		g.setColor(0);
		g.drawString(str, x - 1, y - 1, anchor);
		g.drawString(str, x + 1, y + 1, anchor);
		g.drawString(str, x + 1, y - 1, anchor);
		g.drawString(str, x - 1, y + 1, anchor);
		g.setColor(color);
		g.drawString(str, x, y, anchor);
	}

	private final String wrapText(Graphics g, String source, int textType) {
		if (source == null) {
			return null;
		}
		// Existing ';' separators become spaces, so lines are rewrapped by width alone and every
		// ';' in the result is a line break.
		char[] articleText = source.replace(';', ' ').toCharArray();
		// The narrower of the play area and the canvas.
		int pageWidth = screenWidth;
		if (canvasWidth < screenWidth) {
			pageWidth = canvasWidth;
		}
		int spaceOffset = 0;
		int stringOffset = 0;
		int lineCount = 0;
		// breaks lines at the last whitespace before the width is exceeded, marking breaks with ';'
		for (int i = 0; i < articleText.length; i++) {
			if (i != stringOffset) {
				// Width is measured on the source text from the last break; positions match
				// because the replace is one character for one.
				int pixelWidth = g.getFont().substringWidth(source, stringOffset, i - stringOffset);
				if (pixelWidth > pageWidth) {
					// Each break adds one to the line count used for the scroll limit.
					articleText[spaceOffset] = ';';
					stringOffset = spaceOffset;
					lineCount++;
				}
			}
			if (articleText[i] == ' ' || articleText[i] == '\n' || articleText[i] == '\t') {
				spaceOffset = i;
			}
		}
		// The last line is counted, then the total becomes a scroll limit as in loadLanguage: 7
		// lines give 5.
		lineCount++;
		int result = lineCount;
		if (result % linesPerPage == 0) {
			result = result - linesPerPage;
		} else {
			result -= result % linesPerPage;
		}
		// textType picks which limit to replace: 0 instructions, 1 help, 2 locked mode, 3 locked
		// course.
		if (textType == 0) {
			instructionsLines = result;
		} else if (textType == 2) {
			lockedModeLines = result;
		} else if (textType == 3) {
			lockedCourseLines = result;
		} else if (textType == 1) {
			helpLines = result;
		}
		return new String(articleText);
	}

	private final void drawHelpPage(Graphics g) {
		if (null == pageText) {
			return;
		}
		char[] buffer = pageText.toCharArray();
		if (null == buffer) {
			return;
		}
		int pos1 = 0;
		boolean complete = false;
		int sy = 42;
		int pos2 = 0;
		g.setColor(16777215);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		// Skips pageScroll lines by jumping past that many ';' separators.
		while (pos2 < pageScroll) {
			pos1 += pageText.indexOf(';', pos1) - pos1 + 1;
			pos2++;
		}
		for (int i = pageScroll; i < pageScroll + linesPerPage; i++) {
			if (pos1 >= buffer.length) {
				complete = true;
				break;
			}
			int lineWidth = pageText.indexOf(';', pos1) - pos1;
			if (lineWidth < 0) {
				g.drawChars(buffer, pos1, buffer.length - pos1, screenWidth >> 1, sy, Graphics.HCENTER | Graphics.TOP);
				complete = true;
				break;
			}
			if (lineWidth > 0) {
				g.drawChars(buffer, pos1, lineWidth, screenWidth >> 1, sy, Graphics.HCENTER | Graphics.TOP);
			}
			pos1 += lineWidth + 1;
			sy += 17;
		}
		drawArrows(g, pageScroll > 0, !complete);
	}

	private final void setState(int newState) {
		// Every switch resets selection and scroll, and clears backScreen unless the case sets it.
		menuTop = 0;
		menuSel = 0;
		backScreen = -1;
		switch (newState) {
			case 0:
				menuItems[0] = 1;
				menuItems[1] = 2;
				menuItems[2] = 3;
				menuItems[3] = 4;
				menuItems[4] = 51;
				menuItems[5] = 55;
				menuCount = 6;
				leftKey = 13;
				rightKey = 14;
				backScreen = 59;
				break;
			case 5:
				leftKey = 18;
				rightKey = 19;
				backScreen = 54;
				break;
			// Screen 2 sets its five rows, then falls through to share soft keys and back target
			// with 51.
			case 2:
				menuCount = 5;
			case 51:
				leftKey = -1;
				rightKey = 14;
				backScreen = 0;
				break;
			case 4:
				leftKey = -1;
				rightKey = 14;
				// Instructions return to whichever screen opened them, main or pause menu.
				backScreen = screenId;
				break;
			case 3:
				// The options list holds only the toggles at strings 7 and 8, and returns to the
				// screen that opened it.
				menuCount = 0;
				menuItems[menuCount++] = 7;
				menuItems[menuCount++] = 8;
				leftKey = 13;
				rightKey = 14;
				backScreen = screenId;
				break;
			case 1:
				menuItems[0] = 20;
				menuItems[1] = 21;
				menuItems[2] = 21;
				menuItems[3] = 21;
				menuCount = 4;
				leftKey = 13;
				rightKey = 14;
				backScreen = 28;
				break;
			case 22:
				menuItems[0] = 23;
				menuItems[1] = 24;
				menuCount = 2;
				leftKey = 13;
				rightKey = 14;
				backScreen = 0;
				break;
			case 24:
				leftKey = -1;
				rightKey = 14;
				backScreen = 22;
				break;
			case 28:
				menuItems[0] = 29;
				menuItems[1] = 30;
				menuItems[2] = 31;
				menuCount = 3;
				leftKey = 13;
				rightKey = 14;
				backScreen = 22;
				break;
			case 38:
				leftKey = -1;
				rightKey = 14;
				backScreen = 28;
				break;
			// The pause menu has no back target; it is left through its rows.
			case 54:
				menuItems[0] = 6;
				menuItems[1] = 3;
				menuItems[2] = 4;
				menuItems[3] = 5;
				menuCount = 4;
				leftKey = 13;
				rightKey = -1;
				break;
			case 59:
				// The language menu reuses bannerImage for the flag strip, loaded on first entry.
				try {
					if (bannerImage == null) {
						bannerImage = Image.createImage("/flags.png");
					}
				} catch (Exception ex) {
				}
				menuItems[0] = 60;
				menuItems[1] = 61;
				menuItems[2] = 62;
				menuItems[3] = 63;
				menuItems[4] = 64;
				menuCount = 5;
				leftKey = 65;
				rightKey = -1;
				break;
			case 55:
				leftKey = 18;
				rightKey = 19;
				backScreen = 0;
				break;
			case 105:
			case 106:
			case 107:
			case 108:
				// Each name screen starts empty and goes back to the player-count menu.
				clearName();
				leftKey = -1;
				rightKey = 14;
				backScreen = 1;
				break;
			default:
				break;
		}
		screenId = newState;
		// At most six rows are visible.
		menuEnd = menuCount < 6 ? menuCount : 6;
	}

	private final void clearName() {
		// The buffer is made once and reused; each call empties it and resets the cursor and
		// multi-tap state.
		if (nameBuffer == null) {
			nameBuffer = new StringBuffer();
		}
		multiTap = false;
		cursorPos = 0;
		charIndex = 0;
		lastDigit = -1;
		keyTime = System.currentTimeMillis();
		nameLength = 0;
		nameBuffer.delete(0, nameBuffer.length());
	}

	private final char keyChar(int key, int index) {
		// Keypad letters: index 0 to 2, or 0 to 3 on keys 7 and 9, picks the letter; anything else
		// returns 0, which typeChar treats as no letter.
		switch (key) {
			case 2:
				if (index >= 3) {
					return 0;
				}
				return "abc".charAt(index);
			case 3:
				if (index >= 3) {
					return 0;
				}
				return "def".charAt(index);
			case 4:
				if (index >= 3) {
					return 0;
				}
				return "ghi".charAt(index);
			case 5:
				if (index >= 3) {
					return 0;
				}
				return "jkl".charAt(index);
			case 6:
				if (index >= 3) {
					return 0;
				}
				return "mno".charAt(index);
			case 7:
				if (index >= 4) {
					return 0;
				}
				return "pqrs".charAt(index);
			case 8:
				if (index >= 3) {
					return 0;
				}
				return "tuv".charAt(index);
			case 9:
				if (index >= 4) {
					return 0;
				}
				return "wxyz".charAt(index);
			default:
				return 0;
		}
	}

	/**
	 * Letter count per key, used to wrap charIndex; -1 for keys without letters.
	 */
	private final int charsForKey(int key) {
		switch (key) {
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 8:
				return 3;
			case 7:
			case 9:
				return 4;
			default:
				return -1;
		}
	}

	private synchronized final void resetTextTimer() {
		// Commits the pending letter: multi-tap ends and the cursor moves past it, up to 8.
		multiTap = false;
		if (cursorPos < 8) {
			cursorPos++;
		}
		charIndex = 0;
	}

	private final void updateTextTimer() {
		if (multiTap) {
			long delta = System.currentTimeMillis() - keyTime;
			if (delta >= 1000L) {
				resetTextTimer();
			}
		}
	}

	private final void deleteChar() {
		// A pending letter is committed first. With the cursor at 0 the first letter goes; on the
		// last letter that letter goes and the cursor steps back; elsewhere the letter before the
		// cursor goes.
		if (multiTap) {
			resetTextTimer();
		}
		if (nameLength > 0) {
			if (cursorPos == 0) {
				nameBuffer.deleteCharAt(0);
			} else if (cursorPos == nameLength - 1) {
				nameBuffer.deleteCharAt(cursorPos--);
			} else {
				nameBuffer.deleteCharAt(--cursorPos);
			}
			nameLength--;
		}
	}

	private final void typeChar(int key) {
		// A press more than 1000 ms after the last commits the pending letter first.
		if (multiTap) {
			long delta = System.currentTimeMillis() - keyTime;
			if (delta >= 1000L) {
				resetTextTimer();
			}
		}
		// Up to 8 letters; at 8 the same key may still cycle the pending last letter.
		if (nameLength < 8 || (nameLength == 8 && multiTap && key == lastDigit)) {
			// A different key commits the pending letter and starts a new one.
			if (multiTap && lastDigit != key) {
				resetTextTimer();
			}
			char c = keyChar(key, charIndex);
			if (c == 0) {
				return;
			}
			// While multi-tap is pending the letter at the cursor is replaced; otherwise a new
			// letter is inserted.
			if (multiTap) {
				nameBuffer.deleteCharAt(cursorPos);
				nameBuffer.insert(cursorPos, c);
			} else {
				nameBuffer.insert(cursorPos, c);
				nameLength++;
			}
			// Keys 2 to 9 all take this branch: two presses of 2 within a second give 'a' then
			// 'b', and a fourth press wraps back to 'a'.
			if (key > 1) {
				multiTap = true;
				keyTime = System.currentTimeMillis();
				charIndex++;
				if (charIndex >= charsForKey(key)) {
					charIndex = 0;
				}
			} else if (cursorPos < 8) {
				cursorPos++;
			}
		}
		lastDigit = key;
	}

	private final void handleTextInput() {
		// Positive codes are keys, and only 2 to 9 type, mapped to digits by subtracting KEY_NUM0;
		// other codes are read as game actions that commit and then move the cursor.
		if (lastKeyCode > 0) {
			switch (lastKeyCode) {
				case Canvas.KEY_NUM3:
				case Canvas.KEY_NUM4:
				case Canvas.KEY_NUM5:
				case Canvas.KEY_NUM6:
				case Canvas.KEY_NUM7:
				case Canvas.KEY_NUM8:
				case Canvas.KEY_NUM9:
				case Canvas.KEY_NUM2:
					typeChar(lastKeyCode - Canvas.KEY_NUM0);
					break;
			}
		} else {
			switch (lastGameAction) {
				case Canvas.LEFT:
					if (multiTap) {
						resetTextTimer();
					}
					cursorPos--;
					if (cursorPos < 0) {
						cursorPos = 0;
					}
					break;
				case Canvas.RIGHT:
					if (multiTap) {
						resetTextTimer();
					}
					cursorPos++;
					if (cursorPos > nameLength) {
						cursorPos = nameLength;
					}
					break;
			}
		}
	}

	public final void drawNameEntry(Graphics g, int tx, int ty) {
		g.setColor(16777215);
		drawShadowText(g, 25, screenWidth >> 1, ty - 20, 16777215, Graphics.HCENTER | Graphics.BOTTOM);
		g.drawRect(15, ty - 2, screenWidth - (15 * 2), 24);
		g.setFont(titleFont);
		Font f = titleFont;
		int cursorX = 0;
		// Without a pending letter, the cursor is a bar at the summed widths of the letters before
		// it (7 pixels for the slot after the text), blinking every 512 ms.
		if (!multiTap) {
			g.setColor(16777215);
			g.drawString(nameBuffer.toString(), tx, ty, Graphics.LEFT | Graphics.TOP);
			int w = 0;
			for (int i = 0; i <= nameLength; i++) {
				if (i == nameLength) {
					w = 7;
				} else {
					w = f.charWidth(nameBuffer.charAt(i));
				}
				if (i == cursorPos) {
					if ((System.currentTimeMillis() - keyTime >> 9) % 2L == 0L) {
						g.setColor(843908);
						g.drawRect(tx + cursorX - 1, ty, 1, f.getHeight());
					}
					break;
				}
				cursorX += w;
			}
		} else {
			String text = nameBuffer.toString();
			g.setColor(16777215);
			g.drawString(text.substring(0, cursorPos), tx, ty, Graphics.LEFT | Graphics.TOP);
			for (int i = 0; i < cursorPos; i++) {
				tx += f.charWidth(nameBuffer.charAt(i));
			}
			g.setColor(843908);
			g.drawString(text.substring(cursorPos, cursorPos + 1), tx, ty, Graphics.LEFT | Graphics.TOP);
			tx += f.charWidth(nameBuffer.charAt(cursorPos));
			g.setColor(16777215);
			g.drawString(text.substring(cursorPos + 1, nameLength), tx, ty, Graphics.LEFT | Graphics.TOP);
		}
	}
}
