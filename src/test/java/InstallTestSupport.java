import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import com.sun.net.httpserver.HttpServer;

import server.StubServer;

/** MicroEmulator's device (images, memory record stores, HTTP) in this JVM with the start-up's interface language, and the stand-in server as its proxy. */
final class InstallTestSupport {
    private static boolean started;

    static synchronized void startDevice() {
        if (started) return;
        System.setProperty("java.awt.headless", "true");
        new Headless();
        ((Common) MIDletBridge.getMicroEmulator()).initParams(new ArrayList<>(Arrays.asList("--rms", "memory")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        Localization.setLocale(new Language("en"));
        SaveManager.setUiLocale(Localization.getLocale());
        started = true;
    }

    /** Starts the stand-in serving dir's .prc files and stubs/server/catalog.txt, and points the HTTP proxy at it. */
    static HttpServer startServer(File prcDir, boolean current) throws IOException {
        startDevice();
        HttpServer server = new StubServer(prcDir, new File("stubs/server/catalog.txt"), current).start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }
}
