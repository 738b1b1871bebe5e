import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URL;

/** Runs the lobby stand-in from its README command on a free localhost port. */
public class Lobby implements AutoCloseable {
    final Process process;
    final int port;
    final java.util.List<String> log = new java.util.concurrent.CopyOnWriteArrayList<>();

    Lobby(int port) throws Exception {
        this.port = port;
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/lobby/Lobby.java", "" + port)
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        if (!out.readLine().startsWith("Lobby on"))
            throw new IllegalStateException("the lobby did not start");
        // A thread keeps reading so the child never stalls on a full pipe; log is copy-on-write,
        // so tests can scan it meanwhile.
        new Thread(() -> out.lines().forEach(line -> {
            log.add(line);
            System.out.println("lobby: " + line);
        })).start();
    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    String url() {
        return "http://localhost:" + port;
    }

    String get(String path) throws Exception {
        // The \A delimiter makes next() return the whole body.
        try (java.util.Scanner in = new java.util.Scanner(new URL(url() + path).openStream()).useDelimiter("\\A")) {
            return in.next();
        }
    }

    /** Sends the lobby's process a signal: STOP holds its answers back, CONT lets them go. */
    void signal(String name) throws Exception {
        new ProcessBuilder("kill", "-" + name, "" + process.pid()).start().waitFor();
    }

    public void close() throws Exception {
        // Waits for the exit so that the port is free for a new Lobby on it.
        process.destroy();
        process.waitFor();
    }
}
