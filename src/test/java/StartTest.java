import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet jar in MicroEmulator's headless device (in a child JVM, which main() below drives)
 * and reports the screen the program shows.
 */
public class StartTest {

    @Test
    public void startWithDictionaryShowsSearchAndTranslates() throws Exception {
        String out = run(jar(true), "-5");
        assertTrue(out, out.contains("NODE SearchScreen"));
        assertTrue(out, out.contains("NODE MenuForm"));
        assertTrue(out, out.contains("ARTICLE bank"));
    }

    @Test
    public void directionSwitchLooksUpInTheReverseDictionary() throws Exception {
        // Menu, 1 = Directions, DOWN to the reversed pair, FIRE selects it, FIRE translates the first word
        String out = run(jar(true), "-7", "49", "-2", "-5", "-5");
        assertTrue(out, out.contains("NODE DictionaryMenu"));
        int article = out.lastIndexOf("NODE MenuForm");
        assertTrue(out, article >= 0 && out.indexOf("ARTICLE Auto", article) > 0);
    }

    @Test
    public void startWithoutDictionaryShowsInstallScreen() throws Exception {
        String out = run(jar(false));
        assertTrue(out, out.contains("NODE OverwriteScreen"));
    }

    /** The MIDlet jar: the compiled program, its manifest and, if asked, the sample dictionary as /02A3/ and /02A4/ resources. */
    private static File jar(boolean dictionary) throws Exception {
        File file = File.createTempFile("lexora", ".jar");
        file.deleteOnExit();
        Manifest manifest = new Manifest();
        Attributes a = manifest.getMainAttributes();
        a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        a.putValue("MIDlet-1", "Lexora,/icon.png,SlovoEd");
        a.putValue("MIDlet-Name", "Lexora");
        a.putValue("MIDlet-Vendor", "Lexora");
        a.putValue("MIDlet-Version", "1.0.0");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest);
             Stream<Path> files = Files.walk(Paths.get("target/classes"))) {
            for (Path p : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                out.putNextEntry(new JarEntry(Paths.get("target/classes").relativize(p).toString().replace('\\', '/')));
                out.write(Files.readAllBytes(p));
            }
            byte[] buf = new byte[8192];
            for (String lib : System.getProperty("java.class.path").split(File.pathSeparator)) {
                // the libraries the real jar carries (kXML2, jzlib)
                if (!new File(lib).getName().matches("(kxml2|jzlib)-.*\\.jar")) continue;
                try (JarFile jar = new JarFile(lib)) {
                    for (JarEntry e : Collections.list(jar.entries())) {
                        if (e.isDirectory() || e.getName().startsWith("META-INF")) continue;
                        out.putNextEntry(new JarEntry(e.getName()));
                        InputStream in = jar.getInputStream(e);
                        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                    }
                }
            }
            for (String code : dictionary ? new String[] {"02A3", "02A4"} : new String[0]) {
                // a Palm resource file: 76 bytes, u16 count, count x {type, u16 id, u32 offset}, the resources
                ByteBuffer prc = ByteBuffer.wrap(Files.readAllBytes(Paths.get("stubs/dictionary/" + code + ".prc")));
                int count = prc.getShort(76) & 0xFFFF;
                for (int i = 0; i < count; i++) {
                    int at = 78 + 10 * i;
                    int end = i + 1 < count ? prc.getInt(at + 16) : prc.capacity();
                    String type = new String(prc.array(), at, 4, "ISO-8859-1");
                    out.putNextEntry(new JarEntry(String.format("%s/%s%04X.BIN", code, type, prc.getShort(at + 4) & 0xFFFF)));
                    out.write(prc.array(), prc.getInt(at + 6), end - prc.getInt(at + 6));
                }
            }
        }
        return file;
    }

    /** Runs main() below in a child JVM on the device's class path and returns what it printed. */
    private static String run(File jar, String... keys) throws Exception {
        String cp = Stream.of(System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(e -> !e.replace('\\', '/').endsWith("target/classes")).collect(Collectors.joining(File.pathSeparator));
        String[] cmd = Stream.concat(Stream.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true", "-cp", cp, "StartTest", jar.toURI().toString()), Stream.of(keys)).toArray(String[]::new);
        File log = File.createTempFile("lexora", ".log");
        log.deleteOnExit();
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
        if (!p.waitFor(120, TimeUnit.SECONDS)) p.destroyForcibly().waitFor();
        return Files.readAllLines(log.toPath(), StandardCharsets.ISO_8859_1).stream()
                .filter(l -> l.startsWith("NODE") || l.startsWith("ARTICLE") || l.startsWith("FAILED"))
                .collect(Collectors.joining("\n"));
    }

    /** In the child: starts the jar, prints the screen reached, presses the given keys, prints screen and article after each. */
    public static void main(String[] args) {
        try {
            drive(args);
        } catch (Throwable e) {
            System.out.println("FAILED " + e);
        }
        System.exit(0);
    }

    private static void drive(String[] args) throws Exception {
        Headless.main(new String[] {args[0]});
        MIDlet midlet = null;
        for (int i = 0; i < 100 && !String.valueOf(midlet = MIDletBridge.getCurrentMIDlet()).startsWith("SlovoEd@"); i++) {
            Thread.sleep(100);
        }
        String node = settle(midlet);
        System.out.println("NODE " + node);
        for (int k = 1; k < args.length; k++) {
            int key = Integer.parseInt(args[k]);
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
            node = settle(midlet);
            System.out.println("NODE " + node);
            Object state = field(null, midlet.getClass().getClassLoader().loadClass("SaveManager"), "state");
            for (Object block : state == null ? new Vector<>() : (Vector<?>) field(state, state.getClass(), "blocks")) {
                System.out.println("ARTICLE " + field(block, block.getClass(), "text"));
            }
        }
    }

    /** Waits (at least 0.6 s, at most 20 s) until the program shows a screen other than the waiting animation, and names it. */
    private static String settle(MIDlet midlet) throws Exception {
        String node = null;
        for (int i = 0; i < 200; i++) {
            Thread.sleep(100);
            Object main = field(midlet, midlet.getClass(), "mainScreen");
            Object current = main == null ? null : field(main, main.getClass(), "currentNode");
            node = current == null ? null : current.getClass().getName();
            if (i >= 5 && node != null && !node.equals("WaitScreen") && !node.equals("SplashScreen")) break;
        }
        Thread.sleep(300);
        return node;
    }

    /** The value of the named field, declared in c or a superclass. */
    private static Object field(Object o, Class<?> c, String name) throws Exception {
        for (; ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
        }
    }
}
