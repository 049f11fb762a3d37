package am.mediastre.mediastreamplatformsdkandroid;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the tracking server on 127.0.0.1: records each request's path and query, answers 200. */
public class TrackServerStub {
    private HttpServer server;
    private List<String> requests = new CopyOnWriteArrayList<String>();

    public TrackServerStub() throws IOException {
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", exchange -> {
            this.requests.add(exchange.getRequestURI().toString());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        this.server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + "/";
    }

    public List<String> getRequests() {
        return this.requests;
    }

    public void stop() {
        this.server.stop(0);
    }
}
