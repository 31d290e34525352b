// Stand-in for the network camera (a device): a plain HTTP server on this machine that answers
// GET on one picture path with a newly drawn JPEG each time, and 404 elsewhere. Not the camera.
//
// Run: java stubs/CameraStandIn.java PORT PATH WIDTHxHEIGHT
// e.g. java stubs/CameraStandIn.java 8080 /axis-cgi/jpg/image.cgi 320x240

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CameraStandIn {

    private final HttpServer server;
    private final String path;
    private final int width;
    private final int height;
    private int frame = 0;
    /** set to answer with bytes that are no picture, under the same type */
    public volatile boolean broken = false;

    public CameraStandIn(int port, String path, int width, int height) throws IOException {
        this.path = path;
        this.width = width;
        this.height = height;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::answer);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String asked = exchange.getRequestURI().toString();
        byte[] body;
        if (exchange.getRequestMethod().equals("GET") && asked.equals(path)) {
            body = broken ? "not a picture".getBytes("US-ASCII") : picture();
            exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
            exchange.sendResponseHeaders(200, body.length);
        } else {
            body = "not found".getBytes("US-ASCII");
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(404, body.length);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A new picture: a moving bar and the frame number and time. */
    private synchronized byte[] picture() throws IOException {
        frame++;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(40, 90, 140));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.ORANGE);
        g.fillRect((frame * 8) % width, height / 3, Math.max(4, width / 10), height / 3);
        g.setColor(Color.WHITE);
        g.drawString("#" + frame + " " + new SimpleDateFormat("HH:mm:ss").format(new Date()), 4, height - 6);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        String[] size = args[2].split("x");
        new CameraStandIn(Integer.parseInt(args[0]), args[1], Integer.parseInt(size[0]), Integer.parseInt(size[1])).start();
        System.out.println("camera stand-in on 127.0.0.1:" + args[0] + args[1] + " (" + args[2] + ")");
    }
}
