/*
 * Test helper: starts the game in MicroEmulator's headless host once in this JVM, with the system
 * class loader so that the tests share the game's classes, and presses keys on its canvas, waiting
 * each time until the game thread is idle again, and reads the colours of drawn images.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

final class Emulator {
    static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;
    /** The right soft key's code. */
    static final int BACK = -7;
    static GameMIDlet midlet;
    private static Thread gameThread;

    static synchronized GameMIDlet start() throws Exception {
        if (midlet == null) {
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
            midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
            for (int tries = 0; gameThread == null && tries < 100; ++tries) {
                Thread.sleep(20);
                gameThread = findGameThread();
            }
            waitIdle();
        }
        return midlet;
    }

    private static Thread findGameThread() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().equals("Gfx") && frame.getMethodName().equals("run")) {
                    return thread;
                }
            }
        }
        return null;
    }

    /** Presses each game action (Canvas.UP, FIRE, ...) or, for negative codes, that key code. */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            midlet.gfx.keyPressed(key < 0 ? key : midlet.gfx.getKeyCode(key));
            waitIdle();
        }
    }

    private static void waitIdle() throws Exception {
        for (int tries = 0; tries < 500; ++tries) {
            // the key was taken from the queue before the thread is seen waiting for the next one
            boolean taken = midlet.gfx.keys.isEmpty();
            Thread.State state = gameThread.getState();
            if (state == Thread.State.TERMINATED
                    || taken && (state == Thread.State.WAITING || state == Thread.State.TIMED_WAITING)) {
                return;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("the game thread did not come back to wait for a key");
    }

    /** The image's pixels, row by row, without their alpha. */
    static int[] colours(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < rgb.length; ++i) {
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

}
