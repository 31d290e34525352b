import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's headless phone, as the host does, and drives it. */
final class Phone {

    /**
     * Starts main with the project's JAD, each attribute line given in pairs (old, new) replaced,
     * and shows its splash on the screen; with pressKey a key is pressed there. Returns the time
     * from the splash to the main screen.
     */
    static long start(boolean pressKey, String... replacements) throws Exception {
        String attributes = new String(Files.readAllBytes(Paths.get("camviewer.jad")), "UTF-8");
        for (int i = 0; i < replacements.length; i += 2) {
            attributes = attributes.replace(replacements[i], replacements[i + 1]);
        }
        File jad = File.createTempFile("camviewer", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            out.write(attributes);
        }
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad.getPath(), "main"});
        waitFor("the splash", () -> current() instanceof SplashCanvas);
        long shown = System.currentTimeMillis();
        paint();
        if (pressKey) {
            waitFor("loading", () -> ((SplashCanvas) current()).loaded);
            key(Canvas.KEY_NUM1);
        }
        waitFor("the main screen", () -> current() == field(main.getController(), "form"));
        return System.currentTimeMillis() - shown;
    }

    /** Paints the current screen, as the phone's display does, into a picture of the screen. */
    static Image paint() {
        Image screen = Image.createImage(176, 220);
        display().paint(screen.getGraphics());
        return screen;
    }

    /** Field name of the object, in its class or a superclass. */
    static Object field(Object of, String name) throws Exception {
        for (Class<?> c = of.getClass();; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(of);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    /** Calls the method name, with no arguments, of the object. */
    static Object call(Object of, String name) throws Exception {
        java.lang.reflect.Method m = of.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(of);
    }

    /** The labels of the commands on the displayable's soft keys, each followed by ';'. */
    static String softKeys(Displayable d) throws Exception {
        java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return labels((java.util.Vector<?>) m.invoke(d));
    }

    /** The labels of the commands in the drawn menu, in menu order. */
    static String menu(CommandMenuCanvas canvas) throws Exception {
        return labels((java.util.Vector<?>) field(canvas, "commands"));
    }

    private static String labels(java.util.Vector<?> commands) {
        StringBuilder labels = new StringBuilder();
        for (Object c : commands) {
            labels.append(((Command) c).getLabel()).append(';');
        }
        return labels.toString();
    }

    /** A free port on this machine for a camera stand-in. */
    static int freePort() throws Exception {
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Fills the main screen and fires View; returns the camera canvas. */
    static ImageCanvas view(String address, String manufacturer, String model) throws Exception {
        Controller controller = main.getController();
        controller.address.setString(address);
        controller.manufacturer.setString(manufacturer);
        controller.model.setString(model);
        controller.commandAction(controller.viewCommand, current());
        return main.canvas;
    }

    /** Waits until the canvas has laid out the first picture of this View and taken the next. */
    static void waitForPicture(ImageCanvas canvas) throws Exception {
        ImageFetcher fetcher = main.fetcher;
        waitFor("a picture", () -> fetcher.data != null && field(canvas, "imageData") == fetcher.data);
        byte[] first = fetcher.data;
        waitFor("the next picture", () -> fetcher.data != first && field(canvas, "imageData") == fetcher.data
                && field(canvas, "firstFrame").equals(false) && current() == canvas);
    }

    static Displayable current() {
        return main.session() == null ? null : Display.getDisplay(main.session()).getCurrent();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(main.session()).getDisplayAccess();
    }

    static void key(int keyCode) {
        display().keyPressed(keyCode);
    }

    /** Fires the canvas's command id (its priority), as its soft key or menu row does. */
    static void fire(ImageCanvas canvas, int id) {
        canvas.commandAction(new Command("", Command.ITEM, id), current());
    }

    static void waitForScreen(Object screen) throws Exception {
        waitFor("screen " + screen, () -> current() == screen);
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!Boolean.TRUE.equals(condition.call())) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
