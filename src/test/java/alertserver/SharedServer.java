package alertserver;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Paths;

/**
 * The one server replacement of a test run. This package is loaded outside Robolectric's sandbox
 * (see AlertableTestRunner), so the runner and every test see the same instance.
 */
public class SharedServer {
    private static AlertServer server;

    public static synchronized AlertServer get() {
        if (server == null) {
            try {
                server = AlertServer.start(0, Paths.get("stubs/server/data"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            System.setProperty("alertable.server", server.url());
        }
        return server;
    }
}
