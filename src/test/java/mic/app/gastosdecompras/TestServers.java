package mic.app.gastosdecompras;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

import backend.BackendServer;
import drive.DriveServer;

/** Starts the replacement servers once per JVM and points the app at them; waits on the main looper. */
public final class TestServers {

    private TestServers() {
    }

    public static synchronized void start() throws Exception {
        if (System.getProperty("backend.url") == null) {
            System.setProperty("backend.url", BackendServer.start(0));
        }
        if (System.getProperty("drive.url") == null) {
            System.setProperty("drive.url", DriveServer.start(0) + "/");
        }
    }

    /** Runs the main looper (where Volley delivers replies) until done says so, 10 s at most. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }
}
