/*
 * Runs its two tests in name order against one camera server sending broken pictures: a views a
 * new canvas and expects the info form after six decode failures, then b shows a good picture and
 * checks that bad ones neither replace it nor count as failures.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Pictures that don't decode; first with no good picture yet, as the canvas is new. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BadPictureTest {

    private static int port;
    private static CameraStandIn camera;

    @BeforeClass
    public static void startPhoneAndCamera() throws Exception {
        port = Phone.freePort();
        camera = new CameraStandIn(port, "/IMAGE.JPG", 320, 240);
        // Set before start, so test a never sees a good picture.
        camera.broken = true;
        camera.start();
        Phone.start(false);
    }

    @AfterClass
    public static void stopCamera() {
        camera.stop();
    }

    @Test
    public void a_withoutAGoodPictureTheSixthFailureOpensTheInfoForm() throws Exception {
        ImageCanvas canvas = Phone.view("127.0.0.1:" + port, "D-Link", "DCS-900");
        Phone.waitFor("a failure", () -> (Integer) Phone.field(canvas, "decodeFailures") > 0);
        assertNotNull("the Decode Exception picture", Phone.field(canvas, "image"));
        // cache stays null since no picture has decoded.
        assertNull(Phone.field(canvas, "cache"));
        Phone.waitFor("the info form", () -> Phone.current() instanceof Form);
        assertTrue((Integer) Phone.field(canvas, "decodeFailures") >= 6);
        assertEquals("The camera sends pictures that can not be shown.",
                ((StringItem) ((Form) Phone.current()).get(0)).getText());
        // Kept before command 2 ends the camera, so done is read on this same thread object.
        ImageFetcher fetcher = main.fetcher;
        Phone.fire(canvas, 2);
        assertTrue(fetcher.done);
        Phone.waitForScreen(Phone.field(main.getController(), "form"));
    }

    @Test
    public void b_theLastGoodPictureStays() throws Exception {
        camera.broken = false;
        ImageCanvas canvas = Phone.view("127.0.0.1:" + port, "D-Link", "DCS-900");
        Phone.waitForPicture(canvas);
        int failures = (Integer) Phone.field(canvas, "decodeFailures");
        camera.broken = true;
        // Waits until a short body has reached the canvas's imageData, compared by identity.
        Phone.waitFor("a bad picture", () -> main.fetcher.data.length < 100 && Phone.field(canvas, "imageData") == main.fetcher.data);
        assertEquals(320, ((javax.microedition.lcdui.Image) Phone.field(canvas, "image")).getWidth());
        // Bad pictures after a good one leave the failure count as it was.
        assertEquals(failures, Phone.field(canvas, "decodeFailures"));
        assertSame(canvas, Phone.current());
        // Back (127) closes the camera before the class ends.
        Phone.fire(canvas, 127);
    }
}
