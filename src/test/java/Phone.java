import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;

/**
 * Starts GameMIDlet in MicroEmulator once per test JVM and reaches the game's objects, which
 * MicroEmulator's class loader holds, by reflection.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int STAR = 42;

    static Object screen;
    static ClassLoader loader;

    static synchronized Object start() throws Exception {
        if (screen == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[]{"--rms", "memory", "GameMIDlet"});
            long end = System.currentTimeMillis() + 60000;
            while (screen == null && System.currentTimeMillis() < end) {
                Displayable d = current();
                if (d != null && d.getClass().getName().equals("GameScreen")) {
                    screen = d;
                    loader = d.getClass().getClassLoader();
                }
                Thread.sleep(50);
            }
            if (screen == null) {
                throw new IllegalStateException("the game screen never came");
            }
            frames(2);
        }
        return screen;
    }

    static Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    static Class type(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    static Field field(Object target, String name) throws Exception {
        Class c = target instanceof Class ? (Class) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target instanceof Class ? null : target);
    }

    static int num(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    static boolean bool(Object target, String name) throws Exception {
        return ((Boolean) get(target, name)).booleanValue();
    }

    /** Sets a field, converting a number to the field's own type. */
    static void set(Object target, String name, Object value) throws Exception {
        Field f = field(target, name);
        f.set(target instanceof Class ? null : target, as(value, f.getType()));
    }

    /** A number as the primitive type that a field or parameter takes; anything else as it is. */
    static Object as(Object value, Class t) {
        if (!(value instanceof Number)) {
            return value;
        }
        Number n = (Number) value;
        return t == byte.class ? (Object) n.byteValue() : t == short.class ? (Object) n.shortValue()
                : t == long.class ? (Object) n.longValue() : (Object) n.intValue();
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        Class c = target instanceof Class ? (Class) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    Class[] p = m.getParameterTypes();
                    for (int i = 0; i < args.length; i++) {
                        args[i] = as(args[i], p[i]);
                    }
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The world (GameScreen.world, a Game). */
    static Object world() throws Exception {
        return get(screen, "world");
    }

    /** The hero (Game.player, a Player2). */
    static Object hero() throws Exception {
        return get(world(), "player");
    }

    static int state() throws Exception {
        return num(screen, "currentState");
    }

    /** Waits until the game has repainted n more times. */
    static void frames(int n) throws Exception {
        Class midlet = Class.forName("GameMIDlet", true, screen.getClass().getClassLoader());
        int target = num(midlet, "frame_c") + n + 1;
        long end = System.currentTimeMillis() + 200L * n + 3000;
        while (num(midlet, "frame_c") < target && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /** A key press and release through the emulator's display, as the phone's keypad sends them. */
    static void press(int key) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        frames(1);
    }

    /** Holds a key down for the given number of frames. */
    static void hold(int key, int frames) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        frames(frames);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        frames(1);
    }

    static void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Waits up to the given number of frames for the screen state. */
    static boolean waitState(int wanted, int maxFrames) throws Exception {
        for (int i = 0; i < maxFrames; i++) {
            if (state() == wanted) {
                return true;
            }
            frames(1);
        }
        return state() == wanted;
    }

    /** Presses fire until the open dialog has closed. */
    static void closeDialog() throws Exception {
        for (int i = 0; i < 60 && bool(screen.getClass(), "dialogActive"); i++) {
            frames(3);
            press(FIRE);
        }
        frames(2);
    }

    /** From any screen back to the title, then New Game through the title menu into play. */
    static void newGame() throws Exception {
        start();
        toTitle();
        press(FIRE);
        if (!waitState(7, 60)) {
            throw new IllegalStateException("play never started: " + state());
        }
        for (int i = 0; i < 10 && !bool(screen.getClass(), "dialogActive"); i++) {
            frames(1);
        }
        closeDialog();
    }

    static void toTitle() throws Exception {
        call(screen.getClass(), "setState", 2);
        set(screen.getClass(), "dialogActive", false);
        frames(2);
    }

    /** Loads another scene as the doors do, and waits for play. */
    static void enterScene(int scene, int x, int y) throws Exception {
        set(world(), "sceneId", scene);
        set(hero(), "posX", x);
        set(hero(), "posY", y);
        call(screen.getClass(), "setState", 15);
        if (!waitState(7, 80)) {
            throw new IllegalStateException("scene " + scene + " never played: " + state());
        }
    }

    /** Tests start the phone once per JVM. */
    public abstract static class Base {
        @org.junit.BeforeClass
        public static void startPhone() throws Exception {
            start();
        }
    }
}
