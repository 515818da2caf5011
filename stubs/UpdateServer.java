// Stand-in for the installer's download server, which can't be reached here.
// Start: java stubs/UpdateServer.java <folder> <port>. It serves the files of <folder> by name
// on 127.0.0.1, also to requests sent to it as an HTTP proxy, and 404 for what it doesn't hold.
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class UpdateServer {
    public static void main(String[] args) throws Exception {
        Path folder = Path.of(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/", exchange -> {
            Path file = folder.resolve(new File(exchange.getRequestURI().getPath()).getName());
            if (Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(200, Files.size(file));
                try (OutputStream body = exchange.getResponseBody()) {
                    Files.copy(file, body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        System.out.println("Serving " + folder.toAbsolutePath() + " on " + server.getAddress());
    }
}
