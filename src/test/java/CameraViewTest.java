import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The camera view with the camera stand-in, run as a user runs it. */
public class CameraViewTest {

    /**
     * The page the camera server answers; viewing works only if the probe's page list for Axis
     * 2100 includes it.
     */
    private static final String PATH = "/axis-cgi/jpg/image.cgi";
    private static int port;
    private static CameraStandIn camera;

    @BeforeClass
    public static void startPhoneAndCamera() throws Exception {
        port = Phone.freePort();
        camera = new CameraStandIn(port, PATH, 320, 240);
        camera.start();
        Phone.start(false);
    }

    @AfterClass
    public static void stopCamera() {
        camera.stop();
    }

    @After
    public void closeCamera() {
        // The canvas outlives each test since Controller.view reuses main.canvas, so firing back
        // here closes the fetcher each time.
        if (main.canvas != null) Phone.fire(main.canvas, 127);
    }

    private static ImageCanvas viewCamera() throws Exception {
        ImageCanvas canvas = Phone.view("127.0.0.1:" + port, "Axis", "2100");
        Phone.waitForPicture(canvas);
        return canvas;
    }

    @Test
    public void showsLivePicturesFittedWithTheTimeOverlay() throws Exception {
        ImageCanvas canvas = viewCamera();
        assertEquals(320, canvas.getOrigWidth());
        // 176 wide canvas: 320x240 fitted to 176x132, rounded down to multiples of 8
        assertEquals(176, canvas.getImageWidth());
        // 132 rounded down to a multiple of 8 gives 128.
        assertEquals(128, canvas.getImageHeight());
        assertTrue(Phone.softKeys(canvas).contains("Hide info;"));
        Image screen = Phone.paint();
        int[] pixel = new int[1];
        // Pixel (1, 1) lies inside the white box ImageUtil.drawInfo fills from the top left
        // corner.
        screen.getRGB(pixel, 0, 1, 1, 1, 1, 1);
        assertEquals("the white box of the time overlay", 0xffffff, pixel[0] & 0xffffff);
        assertTrue(((String) Phone.call(canvas, "formatTime")).matches("\\d\\d \\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void infoCommandAndKeysSwitchTheOverlay() throws Exception {
        ImageCanvas canvas = viewCamera();
        Phone.fire(canvas, 26);
        assertEquals(false, Phone.field(canvas, "showInfo"));
        assertTrue(Phone.softKeys(canvas).contains("Show info;"));
        assertFalse(Phone.softKeys(canvas).contains("Hide info;"));
        // The '*' and 6 to 9 key codes each switch the overlay; five switches from off end on,
        // which brings Hide info back.
        for (int key : new int[] {42, 54, 55, 56, 57}) {
            boolean before = (Boolean) Phone.field(canvas, "showInfo");
            Phone.key(key);
            Phone.waitFor("info switched by key " + key, () -> Phone.field(canvas, "showInfo").equals(!before));
        }
        assertTrue(Phone.softKeys(canvas).contains("Hide info;"));
    }

    @Test
    public void okAsksToDisconnectNoReturnsYesStops() throws Exception {
        ImageCanvas canvas = viewCamera();
        ImageFetcher fetcher = main.fetcher;
        Phone.fire(canvas, 35);
        Phone.waitFor("the prompt", () -> Phone.current() instanceof Form);
        Form prompt = (Form) Phone.current();
        assertEquals("Disconnect camera?", ((StringItem) prompt.get(0)).getText());
        // Either soft key order is accepted.
        assertTrue(Phone.softKeys(prompt).matches("(No;Yes;|Yes;No;)"));
        Phone.fire(canvas, 2); // No
        Phone.waitForScreen(canvas);
        // The limit -1 keeps trailing empty parts, so the count is the number of occurrences; No
        // must not add a second Original size.
        assertEquals("Original size once", 1, Phone.softKeys(canvas).split("Original size", -1).length - 1);
        assertFalse(fetcher.done);
        Phone.fire(canvas, 35);
        Phone.fire(canvas, 1); // Yes
        assertTrue(fetcher.done);
        Phone.waitForScreen(Phone.field(main.getController(), "form"));
        // The fetcher loop checks done each round, so the thread should end within the wait.
        fetcher.join(5000);
        assertFalse(fetcher.isAlive());
    }

    @Test
    public void backClosesTheCamera() throws Exception {
        ImageCanvas canvas = viewCamera();
        ImageFetcher fetcher = main.fetcher;
        Phone.fire(canvas, 127);
        assertTrue(fetcher.done);
        assertFalse(main.cameraActive);
        Phone.waitForScreen(Phone.field(main.getController(), "form"));
    }

    @Test
    public void noCameraAtTheAddressShowsAnErrorOverTheMainScreen() throws Exception {
        // Both a port with nothing listening and an empty address make the probe return null, so
        // the fetcher shows the main form and the Nocam alert.
        for (String address : new String[] {"127.0.0.1:" + Phone.freePort(), ""}) {
            Phone.view(address, "", "");
            Phone.waitFor("the error", () -> Phone.current() instanceof Alert);
            assertEquals("No camera answers at this address.", ((Alert) Phone.current()).getString());
            assertFalse(main.cameraActive);
            // Puts the form back so the next round waits for a new alert.
            Phone.display().setCurrent((Form) Phone.field(main.getController(), "form"));
        }
    }

    @Test
    public void lostConnectionReconnectsWithoutANewView() throws Exception {
        ImageCanvas canvas = viewCamera();
        camera.stop();
        // Stopping the server makes reads fail; the canvas then shows the reconnecting state.
        Phone.waitFor("Reconnecting", () -> main.session().modal && canvas.stage == 16);
        assertFalse(Phone.softKeys(canvas).contains("info"));
        Phone.fire(canvas, 26);
        assertEquals("blocked while reconnecting", true, Phone.field(canvas, "showInfo"));
        // Same port and path, so the fetcher's retries on its probed URL succeed without a new
        // probe.
        camera = new CameraStandIn(port, PATH, 320, 240);
        camera.start();
        Phone.waitFor("pictures again", () -> !main.session().modal && canvas.stage == 0);
        Phone.waitFor("the commands again", () -> Phone.softKeys(canvas).contains("Hide info;")
                && Phone.softKeys(canvas).contains("Original size;"));
    }
}
