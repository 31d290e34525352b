import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Zoom, scrolling and the stylus, with camera stand-ins of three picture sizes. */
public class ZoomTest {

    private static final String PATH = "/oneshotimage.jpg";
    /**
     * Camera i serves the size in row i of sizes.
     */
    private static CameraStandIn[] cameras = new CameraStandIn[3];
    private static int[] ports = new int[3];

    @BeforeClass
    public static void startPhoneAndCameras() throws Exception {
        int[][] sizes = {{320, 240}, {800, 600}, {96, 72}};
        for (int i = 0; i < 3; i++) {
            ports[i] = Phone.freePort();
            cameras[i] = new CameraStandIn(ports[i], PATH, sizes[i][0], sizes[i][1]);
            cameras[i].start();
        }
        Phone.start(false);
    }

    @AfterClass
    public static void stopCameras() {
        for (CameraStandIn camera : cameras) camera.stop();
    }

    @After
    public void closeCamera() {
        // Fires id 127 on the canvas after each test, so the next test's View starts a fresh
        // camera.
        Phone.fire(main.canvas, 127);
    }

    private static ImageCanvas view(int camera) throws Exception {
        ImageCanvas canvas = Phone.view("127.0.0.1:" + ports[camera], "Sony", "SNC-RZ30");
        Phone.waitForPicture(canvas);
        return canvas;
    }

    @Test
    public void originalSizeScrollsByStepsToTheEdgesAndZoomFitsAgain() throws Exception {
        ImageCanvas canvas = view(0);
        assertEquals(176, canvas.getImageWidth());
        // A picture larger than the screen gets the original-size command as id 4; the 96x72
        // picture gets it as id 5.
        assertEquals(4, canvas.getOriginalCommand().getPriority());
        Phone.fire(canvas, 4);
        assertEquals(2, canvas.view);
        assertEquals(320, canvas.getImageWidth());
        assertTrue(Phone.softKeys(canvas).contains("Zoom;"));
        assertNull(canvas.getOriginalCommand());
        int h = canvas.getCanvasHeight();
        // Original size starts centred: (320-176)/2 = 72.
        assertEquals((320 - 176) / 2, ImageCanvas.ax);
        Phone.key(-4);
        // Each key -4 scrolls 16 px: 72 becomes 88.
        Phone.waitFor("16 px right", () -> ImageCanvas.ax == 72 + 16);
        for (int i = 0; i < 6; i++) Phone.key(-4);
        // Six more presses would reach 184, but the offset stops at the edge, 320-176 = 144.
        Phone.waitFor("the right edge", () -> ImageCanvas.ax == 320 - 176);
        for (int i = 0; i < 12; i++) Phone.key(-1);
        Phone.waitFor("the top edge", () -> ImageCanvas.ay == 0);
        for (int i = 0; i < 12; i++) Phone.key(-2);
        // The bottom edge is the picture height less the canvas height.
        Phone.waitFor("the bottom edge", () -> ImageCanvas.ay == 240 - h);
        // Id 5 zooms back to the fitted view 1, which again offers id 4.
        Phone.fire(canvas, 5);
        assertEquals(1, canvas.view);
        assertEquals(176, canvas.getImageWidth());
        assertNull(canvas.getZoomCommand());
        assertEquals(4, canvas.getOriginalCommand().getPriority());
    }

    @Test
    public void largePictureGetsMediateSizeAt640x480() throws Exception {
        // 800x600 has no original-size command; its mediate command, fired as id 4, shows 640x480.
        ImageCanvas canvas = view(1);
        assertNull(canvas.getOriginalCommand());
        assertEquals("Mediate size", canvas.getMediateCommand().getLabel());
        Phone.fire(canvas, 4);
        assertEquals(640, canvas.getImageWidth());
        assertEquals(480, canvas.getImageHeight());
        assertEquals(2, canvas.view);
        assertNull(canvas.getMediateCommand());
    }

    @Test
    public void smallPictureIsEnlargedThenShownAtItsOwnSizeInTheCentre() throws Exception {
        ImageCanvas canvas = view(2);
        assertEquals(176, canvas.getImageWidth());
        assertEquals(5, canvas.getOriginalCommand().getPriority());
        Phone.fire(canvas, 5);
        assertEquals(96, canvas.getImageWidth());
        // px centres the 96-wide picture: (176-96)/2 = 40.
        assertEquals((176 - 96) / 2, Phone.field(canvas, "px"));
        assertNotNull(canvas.getZoomCommand());
        Phone.fire(canvas, 5);
        assertEquals(176, canvas.getImageWidth());
        assertNull(canvas.getZoomCommand());
    }

    @Test
    public void dragScrollsTheFullSizeViewClampedAndTheCursorFollows() throws Exception {
        ImageCanvas canvas = view(0);
        Phone.fire(canvas, 4);
        Phone.display().pointerPressed(100, 100);
        Phone.display().pointerDragged(60, 90);
        // Dragging from x 100 to 60 moves the view 40 px the other way: 72+40 = 112.
        Phone.waitFor("the drag", () -> ImageCanvas.ax == 72 + 40);
        // A huge drag stops at the bottom-right edge.
        Phone.display().pointerDragged(-400, -400);
        Phone.waitFor("the clamp", () -> ImageCanvas.ax == 320 - 176 && ImageCanvas.ay == 240 - canvas.getCanvasHeight());
        Phone.display().pointerReleased(30, 40);
        // After release, the pixel 5 px right of and below the release point takes the cursor
        // colour.
        Phone.waitFor("the cursor", () -> pixel(Phone.paint(), 30 + 5, 40 + 5) == 0x05fa61);
    }

    @Test
    public void loadingTextStaysOverThePreviousPicture() throws Exception {
        ImageCanvas canvas = view(0);
        Phone.fire(canvas, 4);
        // Stops the fetcher so no new picture replaces buff while it is checked.
        main.fetcher.done = true;
        main.fetcher.join(5000);
        canvas.updateView(2);
        // One pixel above the centred line of default text, in buff's coordinates, which are
        // offset by ay; x is offset by ax the same way.
        int aboveText = (canvas.h - Font.getDefaultFont().getHeight()) / 2 - 1 + ImageCanvas.ay;
        // White there means the loading box is drawn over the kept picture.
        assertEquals("the loading box", 0xffffff, pixel((Image) Phone.field(canvas, "buff"), canvas.w / 2 + ImageCanvas.ax, aboveText));
    }

    private static int pixel(Image screen, int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops alpha so only RGB is compared.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void failedZoomShowsTheErrorAndRetryReturnsToTheFittedView() throws Exception {
        ImageCanvas canvas = view(0);
        // The error state, read from the stateError field, shows a Form whose only command is
        // Retry. Firing id 1 returns to the canvas at stage 0 in the fitted view.
        canvas.enterState((Integer) Phone.field(canvas, "stateError"));
        Phone.waitFor("the error form", () -> Phone.current() instanceof Form);
        assertEquals("Retry;", Phone.softKeys(Phone.current()));
        Phone.fire(canvas, 1);
        Phone.waitForScreen(canvas);
        assertEquals(0, canvas.stage);
        assertEquals(1, canvas.view);
        assertEquals(176, canvas.getImageWidth());
    }
}
