// Stand-in for the image API that /setu asks (no machine here reaches the real one). It answers
// GET /setu/v2?tag=&num= with at most num of its own artworks whose tags hold tag, and serves a
// blank JPEG for each at /img/<pid>.jpg. QQ.main starts it.
import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;
import javax.imageio.ImageIO;
import org.apache.http.client.utils.URLEncodedUtils;

public class ImageApi {
    static final String[][] ARTWORKS = {
        {"1001", "Morning", "Aki", "girl,sky"}, {"1002", "Dusk", "Ben", "girl,city"}, {"1003", "Nap", "Chen", "cat"}};

    /** Starts the stand-in on a free port and returns its base address. */
    static String start() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/setu/v2", ex -> {
            Map<String, String> query = new HashMap<>();
            URLEncodedUtils.parse(ex.getRequestURI(), StandardCharsets.UTF_8).forEach(p -> query.put(p.getName(), p.getValue()));
            String tag = query.get("tag");
            int num = Integer.parseInt(query.get("num"));
            List<Object> data = new ArrayList<>();
            for (String[] a : ARTWORKS)
                if (data.size() < num && List.of(a[3].split(",")).contains(tag))
                    data.add(Map.of("pid", a[0], "title", a[1], "author", a[2], "urls", Map.of("regular", base + "/img/" + a[0] + ".jpg")));
            byte[] body = JSON.toJSONBytes(Map.of("data", data));
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.createContext("/img/", ex -> {
            ex.sendResponseHeaders(200, 0);
            ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "jpg", ex.getResponseBody());
            ex.close();
        });
        server.start();
        return base;
    }
}
