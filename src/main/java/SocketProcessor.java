/*
 * Echoes each line a client sends back to it until the client sends "Bye" or closes its end, then
 * closes the socket; one instance serves one connection, typically run on its own thread.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

public class SocketProcessor implements Runnable {

    private final Socket socket;
    private boolean reading = true;

    public SocketProcessor(Socket socket) {
        this.socket = socket;
    }

    @Override
    public void run() {
        // Auto-flush sends each echoed line immediately instead of waiting for the buffer to fill.
        try (PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
            String inputLine;
            while (reading) {
                inputLine = in.readLine();
                if (inputLine == null) {
                    // client closed the connection
                    reading = false;
                } else if (inputLine.equals("Bye")) {
                    // The exact, case-sensitive "Bye" ends the session and is logged locally
                    // rather than echoed.
                    System.out.println(inputLine);
                    reading = false;
                } else {
                    out.println(inputLine);
                }
            }
            socket.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
