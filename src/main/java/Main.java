import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

public class Main {
    /**
     * Grows a thread per concurrent client when none is idle.
     */
    private static ExecutorService threadPool = Executors.newCachedThreadPool();

    public static void main(String[] args) throws IOException {
        boolean listening = true;
        Logger.getGlobal().info("Server started");
        int port = 5060;

        try (ServerSocket serverSocket = new ServerSocket(port)) {
            while (listening) {
                System.out.println("Listening in port " + port);
                // accept blocks until a client connects; the pool serves each socket, so the loop
                // returns to accept. A failed accept loses that one client, not the server.
                try {
                    threadPool.submit(new SocketProcessor(serverSocket.accept()));
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        } catch (IOException ex) {
            System.err.println("Could not listen on that port");
            System.exit(-1);
        }
    }
}
