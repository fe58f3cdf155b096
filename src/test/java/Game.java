import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless mode with the stubs/ keypad, sends keys through
 * the canvas's own keyPressed/keyReleased, and reads the game's fields.
 */
public final class Game {
    public static final int LEFT_SOFT = -1;
    public static final int RIGHT_SOFT = -4;
    public static final int UP = -59;
    public static final int DOWN = -60;
    public static final int LEFT = -61;
    public static final int RIGHT = -62;
    public static final int FIRE = -26;

    public final Golf midlet;
    public final GolfCanvas canvas;
    private final Thread loop;

    private Game(Golf midlet) throws Exception {
        this.midlet = midlet;
        this.canvas = (GolfCanvas) field(Golf.class, "screen").get(midlet);
        this.loop = (Thread) get("gameThread");
        // The first getGameAction call in a JVM is slow; made here, it cannot slow a key.
        canvas.getGameAction(DOWN);
    }

    /** Starts the game and waits until its splash screens have led to the language menu. */
    public static Game start() throws Exception {
        return boot().atLanguageMenu();
    }

    /** Starts the game and returns as soon as the MIDlet exists, before its splash screens. */
    public static Game boot() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "--device", "golf/device.xml", "Golf"});
        return started(null);
    }

    /** Starts the game again in the same emulator, with the records the last run left. */
    public Game restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return started(midlet).atLanguageMenu();
    }

    private Game atLanguageMenu() throws Exception {
        waitUntil("the language menu", () -> i("screenId") == 59, 20000);
        return this;
    }

    private static Game started(Golf previous) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!(MIDletBridge.getCurrentMIDlet() instanceof Golf) || MIDletBridge.getCurrentMIDlet() == previous) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(20);
        }
        return new Game((Golf) MIDletBridge.getCurrentMIDlet());
    }

    /** Starts the game and picks a language row from the language menu. */
    public static Game start(int language) throws Exception {
        Game game = start();
        for (int i = 0; i < language; i++) {
            game.press(DOWN);
        }
        game.press(LEFT_SOFT);
        return game;
    }

    /** Starts the game in English and plays course 1 with one player, up to the first aim. */
    public static Game startCourseOne() throws Exception {
        Game game = start(0);
        // Play, first mode, course 1, one player; then a name of one letter.
        game.presses(LEFT_SOFT, LEFT_SOFT, LEFT_SOFT, LEFT_SOFT, '2', LEFT_SOFT);
        if (game.i("gameState") != 1) {
            throw new AssertionError("the hole intro did not show");
        }
        game.awaitAiming();
        return game;
    }

    /** One key press and release, each waited for until the game thread has taken it. */
    public void press(int keyCode) throws Exception {
        hold(keyCode);
        release(keyCode);
    }

    public void hold(int keyCode) throws Exception {
        betweenFrames(() -> canvas.keyPressed(keyCode));
        waitUntil("key press taken", () -> !z("keyPressedFlag") || !canvas.running, 5000);
        frames(2);
    }

    public void release(int keyCode) throws Exception {
        betweenFrames(() -> canvas.keyReleased(keyCode));
        waitUntil("key release taken", () -> !z("keyReleasedFlag") || !canvas.running, 5000);
        frames(2);
    }

    /**
     * Runs send just after the game thread has gone to sleep between two frames. keyPressed and
     * keyReleased set the flag before the key's code, so a frame that took the flag in between
     * would act on the code before; a sleep seen to begin leaves the rest of the frame's 30 ms.
     */
    private void betweenFrames(Runnable send) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // Seen awake first, so that the sleep seen next has only begun.
        while (loop.getState() == Thread.State.TIMED_WAITING) {
            spin(end);
        }
        while (loop.getState() != Thread.State.TIMED_WAITING && canvas.running) {
            spin(end);
        }
        send.run();
    }

    private static void spin(long end) {
        if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for the game loop's sleep between frames");
        }
        Thread.yield();
    }

    public void presses(int... keyCodes) throws Exception {
        for (int keyCode : keyCodes) {
            press(keyCode);
        }
    }

    /** Lets a few 30 ms frames of the game loop pass. */
    public void frames(int count) throws InterruptedException {
        Thread.sleep(35L * count);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public void waitUntil(String what, Condition condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** The last record of the game's record store "golfpro". */
    public static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("golfpro", false);
        try {
            return store.getRecord(store.getNumRecords());
        } finally {
            store.closeRecordStore();
        }
    }

    public Tracker player(int number) throws Exception {
        return ((Tracker[]) get("players"))[number];
    }

    public void awaitAiming() throws Exception {
        waitUntil("aiming", () -> i("gameState") == 2, 20000);
    }

    public interface Watch {
        void see() throws Exception;
    }

    /** Aims at the given angle (degrees, 20 to 160) and swings with the meter at swingPos. */
    public void shoot(int degrees, int swingPos, Watch duringFlight) throws Exception {
        set("aimAngle", degrees << 12);
        swing(swingPos, duringFlight);
    }

    /**
     * Starts the meter with 5, holds it at swingPos, locks it with 5 and waits until the ball has
     * been launched and has left flight (gameState 4).
     */
    public void swing(int swingPos, Watch duringFlight) throws Exception {
        press('5');
        // A zero step holds the meter; set twice, as a frame may be turning the step round.
        set("swingDir", 0);
        frames(2);
        set("swingDir", 0);
        set("swingPos", swingPos);
        frames(2);
        if (i("swingPos") != swingPos) {
            throw new AssertionError("the meter did not hold");
        }
        press('5');
        // A short putt may drop into the cup before a poll sees gameState 4; startShot clears the
        // lock for the next shot.
        waitUntil("the launch", () -> i("gameState") != 2 || !z("swingLocked"), 5000);
        waitUntil("the ball at rest", () -> {
            duringFlight.see();
            return i("gameState") != 4;
        }, 60000);
    }

    public Object get(String name) throws Exception {
        return get(canvas, name);
    }

    public int i(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    public boolean z(String name) throws Exception {
        return (Boolean) get(name);
    }

    public void set(String name, Object value) throws Exception {
        set(canvas, name, value);
    }

    public static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
