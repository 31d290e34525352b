import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The full-screen profile: the drawn command menu of the camera view. */
public class CommandMenuTest {

    /**
     * Labels in menu order, each ended by ';' as Phone.menu joins them; "-" is the separator row.
     */
    private static final String MENU = "Original size;Hide info;OK;Back;-;";
    private static long splashMillis;
    private static CameraStandIn camera;
    private static ImageCanvas canvas;

    @BeforeClass
    public static void startPhoneAndCamera() throws Exception {
        int port = Phone.freePort();
        camera = new CameraStandIn(port, "/record/current.jpg", 320, 240);
        camera.start();
        // The boolean makes start press a key once the splash has loaded, so the returned time
        // measures leaving the splash on a key.
        splashMillis = Phone.start(true, "PROFILE: 0", "PROFILE: 1");
        canvas = Phone.view("127.0.0.1:" + port, "Mobotix", "M12");
        // Waits for two pictures, so the canvas is current and laid out before any test runs.
        Phone.waitForPicture(canvas);
    }

    @AfterClass
    public static void stopCamera() {
        camera.stop();
    }

    @After
    public void closeMenu() throws Exception {
        canvas.setOrientation(0);
        // The menu key toggles the menu, so it is pressed only when the menu is open; pressing it
        // on a closed menu would open it.
        if (canvas.menuOpen) menuKey();
        Phone.paint();
    }

    private static void menuKey() throws Exception {
        // The state is taken before the press so the wait ends on a change in either direction;
        // the same helper both opens and closes the menu.
        boolean open = canvas.menuOpen;
        Phone.key(main.menuKeyCode);
        Phone.waitFor("the menu key", () -> canvas.menuOpen != open);
        Phone.paint();
    }

    /** Presses a key with the menu open and waits until the menu has taken it. */
    private static void menuKeyWhileOpen(int key) throws Exception {
        Object before = selection();
        Phone.key(key);
        // A key that fires a command closes the menu instead of moving the selection, so either
        // change counts as the key being taken.
        Phone.waitFor("key " + key, () -> !canvas.menuOpen || !selection().equals(before));
        Phone.paint();
    }

    private static String selection() throws Exception {
        // The scrolled top row plus the selected screen row, modulo the command count, gives the
        // selected command. For example, firstRow 3 and selectedRow 2 with the 5 entries of MENU
        // give (3+2)%5 = 0, "Original size".
        int index = (Integer) Phone.field(canvas, "firstRow") + (Integer) Phone.field(canvas, "selectedRow");
        java.util.Vector<?> commands = (java.util.Vector<?>) Phone.field(canvas, "commands");
        return ((Command) commands.elementAt(index % commands.size())).getLabel();
    }

    @Test
    public void splashIsFullScreenAndItsSizeIsStored() {
        // Pressing a key on the loaded splash must leave it in under 2.5 s.
        assertTrue("left on a key: " + splashMillis, splashMillis < 2500);
        assertEquals(1, main.settings.getInt(main.profileKey));
        // The screen size is stored under keys made of "x" and "y" plus the profile key.
        assertEquals(main.screenWidth, main.settings.getInt("x" + main.profileKey));
        assertEquals(main.screenHeight, main.settings.getInt("y" + main.profileKey));
        // 220 is the full height of the 176x220 screen that Phone.paint draws, so no soft-key bar
        // takes space.
        assertEquals(220, main.screenHeight);
    }

    @Test
    public void commandsAreInTheDrawnMenuAndTheMenuKeyOr5OpensAndClosesIt() throws Exception {
        assertEquals(220, canvas.getHeight());
        assertEquals("", Phone.softKeys(canvas));
        assertEquals(MENU, Phone.menu(canvas));
        menuKey();
        assertTrue(canvas.menuOpen);
        // 53 is Canvas.KEY_NUM5; the same key closes and then reopens the menu.
        Phone.key(53);
        Phone.waitFor("5 to close", () -> !canvas.menuOpen);
        Phone.key(53);
        Phone.waitFor("5 to open", () -> canvas.menuOpen);
    }

    @Test
    public void upAndDownWrapPastTheSeparatorAndSelectFires() throws Exception {
        menuKey();
        assertEquals("Original size", selection());
        // From the first row, -1 goes to the last command, "Back", and skips the "-" entry that
        // follows it in the list.
        menuKeyWhileOpen(-1);
        assertEquals("wrapped to the last command, not the separator", "Back", selection());
        menuKeyWhileOpen(-2);
        assertEquals("Original size", selection());
        // 56 (KEY_NUM8) moves one row down, from Original size to Hide info.
        menuKeyWhileOpen(56);
        assertEquals("Hide info", selection());
        // -5 fires the selected row: Hide info clears showInfo and closes the menu.
        Phone.key(-5);
        Phone.waitFor("Hide info fired", () -> Phone.field(canvas, "showInfo").equals(false));
        assertFalse(canvas.menuOpen);
        menuKey();
        menuKeyWhileOpen(56);
        // Once fired, the row's label turns to Show info, so the same row now toggles back; -4
        // fires it too.
        assertEquals("Show info", selection());
        Phone.key(-4);
        Phone.waitFor("right fires", () -> Phone.field(canvas, "showInfo").equals(true));
    }

    @Test
    public void tapsFireARowScrollAboveAndCloseOutside() throws Exception {
        menuKey();
        // The tap x lies 12 px inside the menu, and rows start 11 px below menuY, so top is the
        // first row's upper edge.
        int x = (Integer) Phone.field(canvas, "menuX") + 12;
        int top = (Integer) Phone.field(canvas, "menuY") + 11;
        int row = (Integer) Phone.field(canvas, "rowHeight");
        // top + row + row/2 is the middle of the second row, Hide info; with rowHeight 20, that is
        // 30 px below top.
        Phone.display().pointerPressed(x, top + row + row / 2);
        Phone.waitFor("Hide info fired", () -> Phone.field(canvas, "showInfo").equals(false) && !canvas.menuOpen);
        menuKey();
        Phone.display().pointerPressed(x, top + row + row / 2);
        Phone.waitFor("Show info fired", () -> Phone.field(canvas, "showInfo").equals(true));
        menuKey();
        // A tap half a row above the first row scrolls up one step, wrapping to Back. A tap in the
        // fifth row slot scrolls down again. Neither tap closes the menu.
        Phone.display().pointerPressed(x, top - row / 2);
        Phone.waitFor("a scroll up", () -> selection().equals("Back"));
        Phone.display().pointerPressed(x, top + 4 * row + row / 2);
        Phone.waitFor("a scroll down", () -> selection().equals("Original size"));
        assertTrue(canvas.menuOpen);
        menuKey();
        // A tap at the corner, outside the menu, closes it.
        Phone.display().pointerPressed(0, 0);
        Phone.waitFor("closed", () -> !canvas.menuOpen);
    }

    @Test
    public void smallFontSetting() throws Exception {
        // A font setting of 1 gives a small menu font once the menu opens; the setting is put back
        // to 0 for the other tests.
        main.settings.setInt("fontse", 1);
        menuKey();
        assertEquals(Font.SIZE_SMALL, ((Font) Phone.field(canvas, "menuFont")).getSize());
        main.settings.setInt("fontse", 0);
    }

    @Test
    public void rotatedMenuTurnsTheArrowKeysAndDrawsTurnedText() throws Exception {
        // Orientation 1 turns the screen, so the arrow keys are remapped, and the labels are drawn
        // as turned text into imageCache.
        canvas.setOrientation(1);
        menuKey();
        assertTrue("turned text drawn", Phone.field(canvas, "imageCache").toString().contains("Original size"));
        menuKeyWhileOpen(-4); // right is up on this screen
        assertEquals("Back", selection());
        menuKeyWhileOpen(-3); // left is down
        assertEquals("Original size", selection());
        // Orientation 2 turns the screen the other way and reverses the mapping, even while the
        // menu stays open.
        canvas.setOrientation(2);
        menuKeyWhileOpen(-3); // left is up
        assertEquals("Back", selection());
        menuKeyWhileOpen(-4); // right is down
        assertEquals("Original size", selection());
    }

    @Test
    public void multiCamListStaysForOneToggleAndFiringReturnsItsCommand() throws Exception {
        // The camera list replaces the menu. It survives one open, and closing the menu brings
        // MENU back.
        canvas.showMultiCamView(0);
        assertEquals("Multi-cam view;Camera 1;Camera 2;Camera 3;Camera 4;-;", Phone.menu(canvas));
        menuKey();
        assertTrue(Phone.menu(canvas).startsWith("Multi-cam view;"));
        menuKey();
        assertEquals(MENU, Phone.menu(canvas));
        menuKey();
        canvas.showMultiCamView(0);
        Phone.paint();
        // With the list shown again on an open menu, firing the selected row returns a command of
        // priority 1000 and restores MENU.
        assertEquals(1000, canvas.handleKey(-5).getPriority());
        assertEquals(MENU, Phone.menu(canvas));
    }

    @Test
    public void e21DropsAKeyThatArrivesWhileAnEventIsHandled() throws Exception {
        // E21 set to 1 makes a new canvas drop a key that arrives while dispatching is true. The
        // first handleKey sets a known menu state to compare against.
        main.settings.setInt("E21", 1);
        ImageCanvas e21 = new ImageCanvas(main.session());
        main.registerCanvas(canvas);
        java.lang.reflect.Field busy = ImageCanvas.class.getDeclaredField("dispatching");
        busy.setAccessible(true);
        busy.set(e21, true);
        e21.handleKey(main.menuKeyCode);
        boolean open = e21.menuOpen;
        java.lang.reflect.Method keyPressed = ImageCanvas.class.getDeclaredMethod("keyPressed", int.class);
        keyPressed.setAccessible(true);
        keyPressed.invoke(e21, main.menuKeyCode);
        assertEquals("dropped", open, e21.menuOpen);
        busy.set(e21, false);
        keyPressed.invoke(e21, main.menuKeyCode);
        assertEquals(!open, e21.menuOpen);
        // Put back so later canvases handle keys normally.
        main.settings.setInt("E21", 0);
    }
}
