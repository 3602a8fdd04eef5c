/*
 * Gives each Robolectric test a clean start: it waits out threads left by MainActivity, clears the
 * app's singletons and static OAID fields through reflection, and empties the request log. One
 * HTTP server on a free local port records every request and answers each with the current answer
 * text. A URL stream handler factory sends every https URL to that server. Tests use awaitRequest
 * to poll the log, idleUntil to let main-thread callbacks run, and exits to see whether code calls
 * System.exit.
 */
package com.zensatra;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.sun.net.httpserver.HttpServer;
import com.zensatra.common.utils.FileUtil;
import com.zensatra.entity.AnalyticsClass;
import com.zensatra.entity.AppClass;
import com.zensatra.entity.DialogClass;
import com.zensatra.h5.AppInfo;
import com.zensatra.h5.MainActivity;
import com.zensatra.widget.PopWebViewDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts each test from a new process's state, and sends the app's https requests (to its fixed
 * hosts) to a small HTTP server on this machine instead.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** The server's requests, as "path?body", and its answer. */
    protected static final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * volatile because the server thread reads it while the test thread sets it.
     */
    protected static volatile String answer = "{}";
    private static HttpServer server;

    @Before
    public void newProcess() throws Exception {
        // Any thread with a frame from one of MainActivity's inner or anonymous classes is joined,
        // so setup blocks until that thread ends.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // MainActivity's wait for the OAID must not carry over into another test.
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().startsWith(MainActivity.class.getName() + "$")) {
                    thread.join();
                }
            }
        }
        for (Class<?> type : new Class<?>[]{AppClass.class, DialogClass.class, PopWebViewDialog.class,
                AppInfo.class, AnalyticsClass.class}) {
            // Each listed class must declare a static field named mInstance. For the classes whose
            // getInstance appears above, null makes the next call build a new object.
            setStatic(type, "mInstance", null);
        }
        setStatic(MainActivity.class, "mOaid", null);
        setStatic(MainActivity.class, "mOaidHelper", null);
        // Clears the OAID that an earlier test may have set on MdidSdkHelper.
        MdidSdkHelper.setOAID(null);
        requests.clear();
        answer = "{}";
        // Only the first call in a sandbox starts a server; later calls return at once.
        startServer();
    }

    private static synchronized void startServer() throws IOException {
        if (server != null) {
            return;
        }
        // Port 0 lets the system choose a free port; the chosen port is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Stored as path?body, so a post of event=launch to path /log becomes
            // "/log?event=launch". The body is read and closed before the answer is sent.
            requests.add(exchange.getRequestURI().getPath() + "?" + FileUtil.readString(exchange.getRequestBody()));
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            // The status is always 200 with an exact length, so HttpClient treats every request as
            // a success and reads the answer text.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("test.server.port", String.valueOf(server.getAddress().getPort()));
        try { // once a JVM: a later sandbox's server is found through the property
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    int port = Integer.parseInt(System.getProperty("test.server.port"));
                    return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
        }
    }

    /** Waits for the server to get a request that holds every part. */
    protected static void awaitRequest(String... parts) throws InterruptedException {
        // 500 polls of 10 ms give about five seconds before failing. Requests come from
        // HttpClient's own thread, so no looper idling is needed here.
        for (int i = 0; i < 500; i++) {
            if (requests.stream().anyMatch(request -> Arrays.stream(parts).allMatch(request::contains))) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no request with " + Arrays.toString(parts) + " in " + requests);
    }

    /** Runs the main looper until the condition holds. */
    protected static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Gives up silently after about five seconds and leaves the verdict to the test's own
        // asserts. Each sleep gives background threads time to post to the main looper, and idle
        // then runs what they posted, such as HttpClient's listener calls.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Whether the action ended the process; the test JVM goes on. */
    protected static boolean exits(Runnable action) {
        // checkPermission allows everything, so the action runs as usual; only checkExit throws,
        // so System.exit(n) unwinds as a SecurityException instead of ending the JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
            return false;
        } catch (SecurityException e) {
            return true;
        } finally {
            // Removed in finally, so later code runs without the manager even when the action
            // throws something else.
            System.setSecurityManager(null);
        }
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A null target works only for static fields; for an instance field, set throws
        // NullPointerException.
        field.set(null, value);
    }
}
