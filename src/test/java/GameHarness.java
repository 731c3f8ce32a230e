import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Properties;

import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's headless host (240x320, memory RMS) and reads its state. */
final class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private GameHarness() {
    }

    /** Starts the game with the shipped JAD, overridden by "Key: value" pairs (an empty value drops the key). */
    static void start(String... overrides) throws Exception {
        Properties jad = new Properties();
        FileInputStream in = new FileInputStream("src/main/jad/AppTHQwale.jad");
        jad.load(in);
        in.close();
        for (String o : overrides) {
            int i = o.indexOf(':');
            String k = o.substring(0, i).trim(), v = o.substring(i + 1).trim();
            if (v.isEmpty()) {
                jad.remove(k);
            } else {
                jad.setProperty(k, v);
            }
        }
        File f = File.createTempFile("game", ".jad");
        f.deleteOnExit();
        FileOutputStream out = new FileOutputStream(f);
        for (String k : jad.stringPropertyNames()) {
            out.write((k + ": " + jad.getProperty(k) + "\n").getBytes("UTF-8"));
        }
        out.close();
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system",
                // -Dgame.rms=file keeps the record stores in files under user.home/.microemulator
                "--rms", System.getProperty("game.rms", "memory"),
                "--propertiesjad", f.getAbsolutePath(), "AppTHQwale"});
    }

    /** Starts the game and picks the first language: returns once the main menu (38) is current. */
    static void startToMenu(String... overrides) throws Exception {
        start(overrides);
        waitFor(36, 10000);
        press(SOFT_LEFT);
        waitFor(38, 20000);
    }

    static int screen() {
        // Under the lock: navigateTo sets the screen before enterScreen has built its commands.
        synchronized (AppTHQwale.lock) {
            return ((Integer) get("currentScreen")).intValue();
        }
    }

    static void waitFor(int screen, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (screen() != screen) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + screen() + ", waited for " + screen);
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the frame loop has run a few frames past now. */
    static void frames(int n) throws InterruptedException {
        Thread.sleep(n * 40L);
    }

    static void press(int key) throws InterruptedException {
        AppTHQwale.canvas.keyPressed(key);
        frames(3);
        AppTHQwale.canvas.keyReleased(key);
        frames(3);
    }

    /** Presses each key and waits for the screen the last one leads to. */
    static void go(int screen, int... keys) throws InterruptedException {
        for (int k : keys) {
            press(k);
        }
        waitFor(screen, 5000);
    }

    static Object get(String name) {
        try {
            Field f = field(AppTHQwale.class, name);
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(String name, Object value) {
        try {
            field(AppTHQwale.class, name).set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Object call(String name, Object... args) {
        try {
            for (Method m : AppTHQwale.class.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    synchronized (AppTHQwale.lock) {
                        return m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : AppTHQwale.midlet, args);
                    }
                }
            }
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        throw new IllegalArgumentException(name);
    }

    static int getInt(String name) {
        return ((Number) get(name)).intValue();
    }

    /** From now on the host answers getAppProperty(key) with value (null: absent). */
    static void appProperty(final String key, final String value) {
        final org.microemu.MicroEmulator host = org.microemu.MIDletBridge.getMicroEmulator();
        org.microemu.MIDletBridge.setMicroEmulator((org.microemu.MicroEmulator) java.lang.reflect.Proxy.newProxyInstance(
                host.getClass().getClassLoader(), new Class<?>[] {org.microemu.MicroEmulator.class},
                (p, m, a) -> m.getName().equals("getAppProperty") && key.equals(a[0]) ? value : m.invoke(host, a)));
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
