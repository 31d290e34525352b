/*
 * Checks the path lists of ModelImageSource at three depths, built from the manufip and modip
 * parameters: id 0 for all manufacturers, 1 for one manufacturer and 2 for one model. It also
 * checks probe, which requests candidate paths on an address and returns the full URL of the first
 * path answered with a picture. Probe runs against a CameraStandIn that serves a single path and
 * an HTTP server that answers 200 text/html everywhere.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The picture paths of models.xml, and the probe that picks the one a camera answers. */
public class ModelsTest {

    private static Vector<?> pages(int id, String manufacturer, String model) {
        Hashtable<String, String> params = new Hashtable<>();
        // A null argument leaves its key out of params instead of mapping it to null, which
        // Hashtable rejects.
        if (manufacturer != null) params.put("manufip", manufacturer);
        if (model != null) params.put("modip", model);
        return new ModelImageSource().listPages(id, params);
    }

    @Test
    public void everyManufacturerListsTheFirstPathOfEachModelOnce() {
        assertEquals(Arrays.asList("/axis-cgi/jpg/image.cgi", "/axis-cgi/jpg/image.cgi?resolution=320x240",
                "/SnapshotJPEG?Resolution=320x240", "/SnapshotJPEG?Resolution=640x480", "/oneshotimage.jpg",
                "/record/current.jpg", "/IMAGE.JPG"), pages(0, null, null));
    }

    @Test
    public void oneManufacturerListsItsModelsPaths() {
        assertEquals(Arrays.asList("/axis-cgi/jpg/image.cgi", "/axis-cgi/jpg/image.cgi?resolution=320x240"),
                pages(1, "Axis", null));
        // An unknown manufacturer gives an empty list, not null.
        assertEquals(Arrays.asList(), pages(1, "Nobody", null));
    }

    @Test
    public void oneModelGivesEmptyThenItsLastPath() {
        // Depth 2 gives two entries: an empty string, then the model's last path. An unknown model
        // gives two empty strings.
        assertEquals(Arrays.asList("", "/axis-cgi/jpg/image.cgi"), pages(2, "Axis", "207"));
        assertEquals(Arrays.asList("", "/SnapshotJPEG?Resolution=640x480"), pages(2, "Panasonic", "BL-C1"));
        assertEquals(Arrays.asList("", ""), pages(2, "Axis", "9999"));
    }

    @Test
    public void probeTakesTheFirstPathAnsweredWithAPicture() throws Exception {
        int port = Phone.freePort();
        CameraStandIn camera = new CameraStandIn(port, "/SnapshotJPEG?Resolution=640x480", 64, 48);
        camera.start();
        int htmlPort = Phone.freePort();
        HttpServer html = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", htmlPort), 0);
        // Answers every path with 200 and a 2-byte text/html body, so a probe sees success with no
        // picture.
        html.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        html.start();
        try {
            Hashtable<String, String> panasonic = new Hashtable<>();
            panasonic.put("manufip", "Panasonic");
            ModelImageSource source = new ModelImageSource();
            // the 320x240 path is answered 404 and passed over
            assertEquals("http://127.0.0.1:" + port + "/SnapshotJPEG?Resolution=640x480",
                    source.probe("127.0.0.1:" + port, 1, panasonic));
            Hashtable<String, String> axis = new Hashtable<>();
            axis.put("manufip", "Axis");
            axis.put("modip", "2100");
            assertNull("nothing but 404", source.probe("127.0.0.1:" + port, 2, axis));
            // A 200 answer without a picture is also refused, so probe looks at the content as
            // well as the status.
            assertNull("200, but no picture", source.probe("127.0.0.1:" + htmlPort, 1, panasonic));
        } finally {
            camera.stop();
            html.stop(0);
        }
    }
}
