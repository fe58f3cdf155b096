/*
 * Runs the game as a MIDlet: it shows the canvas, keeps three MIDI players, and tracks at most one
 * as playing. It also supplies the 20.12 fixed-point arithmetic used elsewhere, where 4096 is 1.0.
 * Sound calls stop the tracked player before starting another, and stopping the theme discards it
 * for the rest of the run while preparing the effect players. Multiply and divide halve large
 * operands to stay in int range. Sine and cosine read a one-degree table with tenth-degree
 * interpolation.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class Golf extends MIDlet {
    /**
     * Set by the constructor so the static exitGame can reach the running MIDlet.
     */
    private static Golf instance;
    private GolfCanvas screen;
    static String instructionsText;
    static String helpText;
    static String lockedModeText;
    static String lockedCourseText;
    private static Player themePlayer;
    private static Player explosionPlayer;
    private static Player hitPlayer;
    private static Player currentPlayer;
    // Sine of 0..90 degrees in 20.12 fixed point
    private static final int[] sineTable = new int[]{
            0, 71, 142, 214, 285, 357, 428, 499, 570, 641,
            711, 781, 851, 921, 990, 1060, 1128, 1197, 1265, 1333,
            1400, 1468, 1534, 1600, 1665, 1730, 1795, 1859, 1922, 1985,
            2048, 2109, 2170, 2230, 2290, 2349, 2407, 2464, 2521, 2577,
            2632, 2686, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091,
            3137, 3183, 3227, 3271, 3313, 3355, 3395, 3434, 3473, 3510,
            3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823,
            3849, 3872, 3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020,
            4033, 4045, 4056, 4065, 4073, 4080, 4086, 4090, 4093, 4095,
            4096};

    public Golf() {
        instance = this;
        screen = new GolfCanvas();
        loadMusic();
    }

    private final void releaseResources() {
        screen.saveRecords();
        screen.releaseThread();
    }

    public final void startApp() {
        Display.getDisplay(this).setCurrent(screen);
        System.out.println("startApp");
    }

    public final void pauseApp() {
        System.out.println("pauseApp()");
    }

    public final void destroyApp(boolean force) {
        screen.running = false;
        releaseResources();
    }

    public static final void exitGame() {
        // notifyDestroyed does not make the platform call destroyApp, so the cleanup runs here
        // first.
        instance.destroyApp(false);
        instance.notifyDestroyed();
    }

    private final void loadMusic() {
        // Players are created in order and a failure is swallowed, so those after it stay null;
        // the play methods check for null.
        try {
            explosionPlayer = this.createPlayer("/explosion.mid");
            themePlayer = this.createPlayer("/theme.mid");
            hitPlayer = this.createPlayer("/swinghit.mid");
        } catch (Exception ignored) {
        }
    }

    private final Player createPlayer(String resource) throws Exception {
        return Manager.createPlayer(this.getClass().getResourceAsStream(resource), "audio/midi");
    }

    public static final void stopMusic() {
        if (currentPlayer != null) {
            try {
                currentPlayer.stop();
                // Once the theme has been stopped it is released for good and the effects are preloaded
                if (currentPlayer == themePlayer) {
                    themePlayer.deallocate();
                    themePlayer.close();
                    // With themePlayer null, playTheme does nothing from now on.
                    themePlayer = null;
                    explosionPlayer.realize();
                    explosionPlayer.prefetch();
                    hitPlayer.realize();
                    hitPlayer.prefetch();
                }
            } catch (Exception ignored) {
            }
        }

        // Cleared even when stopping failed, so the next play call starts with no current player.
        currentPlayer = null;
    }

    public static final void playTheme() {
        if (themePlayer != null && GolfCanvas.musicOn) {
            try {
                themePlayer.realize();
                themePlayer.prefetch();
                // A loop count of -1 repeats the theme until it is stopped.
                themePlayer.setLoopCount(-1);
                themePlayer.start();
                currentPlayer = themePlayer;
            } catch (Exception ignored) {
            }
        }
    }

    public static final void playExplosion() {
        if (GolfCanvas.soundOn) {
            // Whatever is playing is stopped first, so an effect started over the theme releases
            // the theme for good.
            stopMusic();
            if (explosionPlayer != null) {
                try {
                    explosionPlayer.start();
                    currentPlayer = explosionPlayer;
                } catch (Exception ignored) {
                }
            }
        }
    }

    public static final void playHit() {
        if (GolfCanvas.soundOn) {
            stopMusic();
            if (hitPlayer != null) {
                try {
                    hitPlayer.start();
                    currentPlayer = hitPlayer;
                } catch (Exception ignored) {
                }
            }
        }
    }

    public static final int max(int first, int second) {
        return first >= second ? first : second;
    }

    public static final int intToFixed(int value) {
        // 3 becomes 12288; magnitudes of 524288 or more overflow.
        return value << 12;
    }

    public static final int parseFixed(String str) {
        int start = 0;
        if (str.charAt(0) == '-') {
            start = 1;
        }

        // After the + 1 below this sentinel becomes 0, so a string with no point adds no fraction.
        String fraction = "-1";
        int end;
        if ((end = str.indexOf('.')) >= 0) {
            // The digits after the point are padded with zeros or cut to four, making them
            // ten-thousandths.
            for (fraction = str.substring(end + 1, str.length()); fraction.length() < 4; fraction = fraction + "0") {
            }

            if (fraction.length() > 4) {
                fraction = fraction.substring(0, 4);
            }
        } else {
            end = str.length();
        }

        int wholePartValue = 0;
        // An empty whole part, as in ".5" or "-.5", counts as 0.
        if (start != end) {
            wholePartValue = Integer.parseInt(str.substring(start, end));
        }

        int fractionValue = Integer.parseInt(fraction) + 1;
        // For "-2.25" the fraction is "2500": 2501 over 10000 scales to 1024, plus 2 << 12 gives
        // 9216, negated to -9216.
        int result = fixedDiv(intToFixed(fractionValue), intToFixed(10000));
        result += wholePartValue << 12;
        if (start == 1) {
            result = -result;
        }

        return result;
    }

    /**
     * This rounds half away from zero, then the division drops the fraction toward zero. For
     * example, 6144 (1.5) plus 2048 is 8192, which gives 2, and -4915 (-1.2) gives -1.
     */
    public static final int fixedToInt(int fixedValue) {
        return roundFixed(fixedValue, 0) / 4096;
    }

    public static final int roundFixed(int fixedValue, int decimalPlaces) {
        // multiplier is 10 to the power decimalPlaces + 1, so the offset is half a unit in the
        // last kept place: 2048 for 0 places, 204 for 1. Nothing is cut off here; fixedToInt
        // truncates.
        int multiplier = 10;

        for (int i = 0; i < decimalPlaces; i++) {
            multiplier *= 10;
        }

        int roundingOffset = fixedDiv(intToFixed(5), intToFixed(multiplier));
        if (fixedValue < 0) {
            roundingOffset = -roundingOffset;
        }

        return fixedValue + roundingOffset;
    }

    public static final int fixedMul(int a, int b) {
        boolean isNegative = false;
        int shiftAmount = 12;
        int fractionMask = 4095;
        // When either operand has no fraction bits, its integer part times the other is exact: 2.0
        // times 1.5 is 2 * 6144 = 12288.
        if ((a & 4095) == 0) {
            return (a >> 12) * b;
        } else if ((b & 4095) == 0) {
            return a * (b >> 12);
        } else {
            if (a < 0 && b > 0 || a > 0 && b < 0) {
                isNegative = true;
            }

            if (a < 0) {
                a = -a;
            }
            if (b < 0) {
                b = -b;
            }

            // Reduce precision until the partial products fit in an int
            while (max(a, b) >= 1 << 31 - shiftAmount) {
                a >>= 1;
                b >>= 1;
                --shiftAmount;
                fractionMask >>= 1;
            }

            // The magnitudes are split into integer and fraction parts and the four partial
            // products summed: 1.5 times 1.5 gives 4096 + 1024 + 2048 + 2048 = 9216, which is
            // 2.25.
            int result = (a >> shiftAmount) * (b >> shiftAmount) << shiftAmount;
            result += (a & fractionMask) * (b & fractionMask) >> shiftAmount;
            result += (a & ~fractionMask) * (b & fractionMask) >> shiftAmount;
            result += (a & fractionMask) * (b & ~fractionMask) >> shiftAmount;
            // Shifting by 12 - shiftAmount restores the scale after any halving; a sum that turned
            // negative is returned as 0 before the sign is applied.
            result <<= 12 - shiftAmount;
            if (result < 0) {
                return 0;
            } else {
                return isNegative ? -result : result;
            }
        }
    }

    public static final int fixedDiv(int a, int b) {
        boolean negative = false;
        int shift = 12;
        // Dividing by 1.0 returns a as is. A whole divisor, 0 included, goes to integer division,
        // which truncates toward zero and throws ArithmeticException for 0.
        if (b == 4096) {
            return a;
        } else if ((b & 4095) == 0) {
            return a / (b >> 12);
        } else {
            if (a < 0 && b > 0 || a > 0 && b < 0) {
                negative = true;
            }

            if (a < 0) {
                a = -a;
            }

            if (b < 0) {
                b = -b;
            }

            // Both operands are halved together, keeping their ratio, until a << shift fits in an
            // int; each halving costs one bit of precision.
            while (max(a, b) >= 1 << 31 - shift) {
                a >>= 1;
                b >>= 1;
                --shift;
            }

            // For 1.0 / 1.5, 4096 << 12 = 16777216 divided by 6144 is 2730, about 0.667.
            int result = a << shift;
            result /= b;
            result <<= 12 - shift;
            return negative ? -result : result;
        }
    }

    // Angle is in fixed-point radians; 25736 is a full turn
    public static final int sin(int angle) {
        int fraction = 0;
        int index;
        int finalValue;
        // Negative angles are raised by full turns and larger ones reduced modulo a turn; exactly
        // 25736 is kept and reaches index 360.
        for (; angle < 0; angle += 25736) {
        }

        if (angle > 25736) {
            angle %= 25736;
        }

        // 714 / 10 is about one degree in these units, so index is whole degrees and fraction
        // tenths: angle 1050 gives index 14, fraction 7.
        index = (angle * 10) / 714;
        if (angle != 0 && angle != 6434 && angle != 12868 && angle != 19302 && angle != 25736) {
            fraction = (angle * 100) / 714 - (index * 10);
        }

        // The other quadrants fold onto 0 to 90 degrees by symmetry, negating the lower half of
        // the circle.
        if (index <= 90) {
            finalValue = sinLookup(index, fraction);
        } else if (index <= 180) {
            finalValue = sinLookup(180 - index, fraction);
        } else if (index <= 270) {
            finalValue = -sinLookup(index - 180, fraction);
        } else {
            finalValue = -sinLookup(360 - index, fraction);
        }

        return finalValue;
    }

    private static final int sinLookup(int index, int fraction) {
        if (fraction > 0 && fraction < 10 && index < 90) {
            // The step is divided by 10 before multiplying: index 14, fraction 7 gives 990 + 7 * 7
            // = 1039, and steps under 10 near 90 degrees add nothing.
            return sineTable[index] + (sineTable[index + 1] - sineTable[index]) / 10 * fraction;
        }
        return sineTable[index];
    }

    public static final int cos(int angle) {
        // 6435 is a quarter turn in these units, so cosine reads sine a quarter turn ahead.
        return sin(angle + 6435);
    }

    public static final int cosScale(int magnitude, int angle) {
        // angle is fixed-point degrees, turned into radians by times pi (12868) over 180: 90
        // degrees, 368640, becomes 90 * 12868 / 180 = 6434. magnitude is a plain integer.
        int adjustedAngle = fixedDiv(fixedMul(angle, 12868), intToFixed(180));
        return fixedMul(intToFixed(magnitude), cos(adjustedAngle));
    }

    public static final int sinScale(int magnitude, int angle) {
        int adjustedAngle = fixedDiv(fixedMul(angle, 12868), intToFixed(180));
        // Sine is negated, so angles between 0 and 180 degrees give negative values, which point
        // up on the screen's downward y axis.
        return fixedMul(intToFixed(magnitude), -sin(adjustedAngle));
    }
}
