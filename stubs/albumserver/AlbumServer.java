/*
 * Stand-in for the album server, which can't be had here: a plain JDK HTTP server.
 *   GET /album?last_id=N&req_count=M  the album after album N of albums.jsonl (the first when N
 *                                     names none), wrapping round; its image paths point back here.
 *   GET /image/RRGGBB.png?w=W         a PNG W pixels wide and half as high, all in colour RRGGBB.
 * Start it from the project's root: java stubs/albumserver/AlbumServer.java [port]
 */
package albumserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class AlbumServer {

    private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*(\\d+)");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        start(port);
        System.out.println("Album server on http://localhost:" + port);
    }

    public static HttpServer start(int port) throws IOException {
        final List<String> albums = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs/albumserver/albums.jsonl"),
                StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                albums.add(line);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/album", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String lastId = param(exchange, "last_id");
                int next = 0;
                for (int i = 0; i < albums.size(); i++) {
                    Matcher matcher = ID.matcher(albums.get(i));
                    if (matcher.find() && matcher.group(1).equals(lastId)) {
                        next = (i + 1) % albums.size();
                    }
                }
                String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
                String album = albums.get(next).replace("\"/image/", "\"" + base + "/image/");
                send(exchange, "application/json", album.getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/image/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String name = exchange.getRequestURI().getPath().substring("/image/".length());
                int width = Integer.parseInt(param(exchange, "w"));
                int height = Math.max(1, width / 2);
                int[] pixels = new int[width * height];
                Arrays.fill(pixels, Integer.parseInt(name.substring(0, 6), 16));
                BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                image.setRGB(0, 0, width, height, pixels, 0, width);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                send(exchange, "image/png", png.toByteArray());
            }
        });
        server.start();
        return server;
    }

    private static String param(HttpExchange exchange, String name) {
        Matcher matcher = Pattern.compile("(?:^|&)" + name + "=([^&]*)")
                .matcher(String.valueOf(exchange.getRequestURI().getQuery()));
        return matcher.find() ? matcher.group(1) : null;
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
