package rs.core.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import rs.core.CoreService;
import rs.core.Utils;

/** The host's part: binds the core stand-in and serves the update stand-in on this machine. */
public final class Host {
    /** Where the update server serves from: a copy of stubs/updates that tests may add to. */
    public static File updates;

    private Host() {
    }

    public static CoreService bindCore() throws Exception {
        return bindCore(new CoreService(extensions()));
    }

    /** The core's sample extension list, stubs/extensions.json. */
    public static String extensions() throws Exception {
        return new String(Files.readAllBytes(new File("stubs/extensions.json").toPath()), "UTF-8");
    }

    public static CoreService bindCore(CoreService core) throws Exception {
        // Both fields are cleared before each bind, so a core bound earlier in the same JVM is not
        // kept. set(null, null) works only because both fields are static.
        for (Field f : new Field[]{ConnectionServiceHelper.class.getDeclaredField("_instance"),
                CoreConnector.class.getDeclaredField("_core")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
        // Robolectric answers any bindService for the core intent with this object as the binder,
        // under the component rs.core/rs.core.Service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                Utils.CORE_SERVICE_INTENT, new ComponentName("rs.core", "rs.core.Service"), core);
        return core;
    }

    /** Binds the core, starts the app's content providers and serves the update list. */
    public static CoreService start() throws Exception {
        CoreService core = bindCore();
        Robolectric.setupContentProvider(PicassoProvider.class);
        serveUpdates();
        return core;
    }

    /**
     * The server starts once per JVM and keeps port 8765, since a second create on that port would
     * fail. The copied files are shared by every later test, so a test that changes them must put
     * them back.
     */
    private static synchronized void serveUpdates() throws Exception {
        if (updates != null) return;
        updates = new File("target/updates");
        updates.mkdirs();
        // listFiles gives null if stubs/updates is missing. REPLACE_EXISTING overwrites copies
        // from an earlier run, but files found only in target/updates stay.
        for (File f : new File("stubs/updates").listFiles()) {
            Files.copy(f.toPath(), new File(updates, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        server.createContext("/", exchange -> {
            // The request path is resolved under the served folder. For example, GET /scanner.apk
            // reads target/updates/scanner.apk; a missing file or a folder gives 404.
            File file = new File(updates, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            // A length of -1 tells HttpServer there is no body, while 0 would mean chunked. So an
            // empty file answers 200 with no body.
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static boolean settle(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 20 ms of looper time make ten seconds. The real sleep lets background
        // threads move on. On timeout it returns false without failing, so callers must assert.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }
}
