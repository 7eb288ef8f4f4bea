import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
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

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet jar in MicroEmulator's headless device (in a child JVM, which main() below drives)
 * and reports the screen the program shows.
 */
public class StartTest {

    @Rule
    public TemporaryFolder homes = new TemporaryFolder();

    @Test
    public void startWithDictionaryShowsSearchAndTranslates() throws Exception {
        // "bo" typed by multi-tap (2 2, 6 6 6), FIRE: book; RIGHT twice to the link "read", FIRE;
        // RIGHT twice to the link into the other direction, FIRE; Done. The line wrapped in "German-English:" stays one paragraph
        String out = run(homes.newFolder(), jar(true), "50+50", "54+54+54", "-5", "-4", "-4", "-5", "-4", "-4", "-5", "-7");
        assertInOrder(out, "NODE SearchScreen", "NODE MenuForm\nTEXT English-German sample dictionary book noun Buch see read\n",
                "TEXT English-German sample dictionary read verb lesen German-English: lesen\n",
                "TEXT German-English sample dictionary lesen verb read see Buch\n", "NODE SearchScreen\nSTATE bo|Eng-Ger|");
    }

    @Test
    public void wordMissingInTheOtherDirectionGoesBackToTheField() throws Exception {
        // FIRE: bank; RIGHT twice to the German word "Ufer", which the German-English part lacks; FIRE
        String out = run(homes.newFolder(), jar(true), "-5", "-4", "-4", "-5");
        assertInOrder(out, "TEXT English-German sample dictionary bank noun 1. Bank money 2. Ufer of a river",
                "NODE SearchScreen\nSTATE Ufer|Ger-Eng|");
    }

    @Test
    public void directionSwitchLooksUpInTheReverseDictionary() throws Exception {
        // Menu, 1 = Directions, DOWN to the reversed pair, FIRE selects it, FIRE translates the first word
        String out = run(homes.newFolder(), jar(true), "-7", "49", "-2", "-5", "-5");
        assertInOrder(out, "NODE DictionaryMenu", "NODE SearchScreen", "NODE MenuForm\nTEXT German-English sample dictionary Auto n car");
    }

    @Test
    public void historyListsLookupsNewestFirstAndKeepsThemAfterARestart() throws Exception {
        File home = homes.newFolder();
        run(home, jar(true), "-5", "-7", "-2", "-5", "-7");
        // after a restart: Menu, 2 = History, FIRE opens the first again
        String out = run(home, jar(true), "-7", "50", "-5");
        assertInOrder(out, "NODE HistoryScreen\nITEM beautiful (Eng-Ger)\nITEM bank (Eng-Ger)\n",
                "NODE MenuForm\nTEXT English-German sample dictionary beautiful adjective");
    }

    @Test
    public void settingsChangeLanguageAndKeyboardAndKeepThemAfterARestart() throws Exception {
        File home = homes.newFolder();
        // Menu, 3 = Settings, RIGHT five times: Deutsch, DOWN, RIGHT: keyboard off, Done
        String out = run(home, jar(true), "-7", "51", "-4", "-4", "-4", "-4", "-4", "-2", "-4", "-7");
        assertInOrder(out, "NODE SettingsForm", "STATE |Eng-Ger|de|false|\u00dcbersetzen");
        assertInOrder(run(home, jar(true)), "STATE |Eng-Ger|de|false|\u00dcbersetzen");
    }

    @Test
    public void helpShowsTheTextWithTheMenuNames() throws Exception {
        String out = run(homes.newFolder(), jar(true), "-7", "55");
        assertInOrder(out, "NODE HelpScreen\nTEXT The main function of the application",
                "Translate - translate selected word", "History - view translation history");
    }

    @Test
    public void aboutShowsVersionVendorStateDirectionAndArticleCount() throws Exception {
        // Menu, 6 = Info, FIRE on its About tab
        String out = run(homes.newFolder(), jar(true), "-7", "54", "-5");
        assertInOrder(out, "NODE AboutScreen\nTEXT Lexora 1.0.0 Unregistered", "\u00a9 Lexora,",
                "direction: English-German", "articles: 20");
    }

    @Test
    public void infoPageOpensAsAnArticle() throws Exception {
        // Menu, 6 = Info, DOWN to the page, FIRE
        String out = run(homes.newFolder(), jar(true), "-7", "54", "-2", "-5");
        assertInOrder(out, "NODE InfoScreen", "NODE MenuForm\nTEXT English-German sample dictionary A small sample made");
    }

    @Test
    public void softKeyWizardRecordsTheKeysTheMenusThenUse() throws Exception {
        // *302# starts the wizard; 4 is pressed under the left arrow, 6 under the right; 6 opens the menu, 3 = Settings
        String out = run(homes.newFolder(), jar(true), "42", "51", "48", "50", "35", "52", "54", "54", "51");
        assertInOrder(out, "NODE KeyWizardScreen\nTEXT Please press", "NODE KeyWizardScreen", "NODE SearchScreen", "NODE SettingsForm");
    }

    @Test
    public void withoutTouchAnyKeyStartsTheWizardUntilTheSoftKeysArePressed() throws Exception {
        File home = homes.newFolder();
        // a device like the default one, but without pointer events
        File device = new File(home, "device/org/microemu/device/default/device-notouch.xml");
        device.getParentFile().mkdirs();
        Files.write(device.toPath(), ("<device extends=\"device.xml\"><input><haspointerevents>false</haspointerevents>"
                + "</input></device>").getBytes(StandardCharsets.UTF_8));
        // DOWN on the install screen; the left soft key, then the right one, which is the wizard's Done; DOWN
        String out = run(home, jar(false), "-2", "-6", "-7", "-2");
        assertInOrder(out, "NODE InstallChoiceScreen\nNODE KeyWizardScreen\nTEXT Please press", "NODE KeyWizardScreen",
                "NODE InstallChoiceScreen\nTEXT Please install", "NODE InstallChoiceScreen\nTEXT Please install");
    }

    @Test
    public void registrationRefusesAWrongOrEmptyCodeAndBuyHandsTheShopUrlOn() throws Exception {
        // Menu, 4 = Registration; 12345 67890 11111 typed; Menu, 1 = Done; Done; 18 x # empties the fields; Done;
        // Done; Menu, 2 = Buy
        String[] keys = ("-7 52 49 50 51 52 53 54 55 56 57 48 49 49 49 49 49 -7 49 -7 " + String.join(" ",
                Collections.nCopies(18, "35")) + " -7 49 -7 -7 50").split(" ");
        String out = run(homes.newFolder(), jar(true), keys);
        assertInOrder(out, "NODE RegistrationForm\nTEXT If you are registered user", "ITEM J102A3 12345 67890 11111\n",
                "Entered registration code is incorrect!", "NODE RegistrationForm", "ITEM J102A3   \n",
                "Entered registration code is incorrect!", "NODE RegistrationForm",
                "go.example/fcgid/go.fcg?shell=7404&base=02A3&lang=English", "ENDED");
    }

    @Test
    public void exitEndsTheMidletAndKeepsTheSearchText() throws Exception {
        File home = homes.newFolder();
        // "da" typed, Menu, 0 = Exit
        assertInOrder(run(home, jar(true), "51", "50", "-7", "48"), "ENDED");
        assertInOrder(run(home, jar(true)), "STATE da|Eng-Ger|");
    }

    @Test
    public void startWithoutDictionaryShowsInstallScreen() throws Exception {
        String out = run(homes.newFolder(), jar(false));
        assertTrue(out, out.contains("NODE InstallChoiceScreen"));
    }

    @Test
    public void jarBlockLongerThanOneReadIsReadWhole() throws Exception {
        // a compressed jar entry, as the dictionary's blocks are in the MIDlet jar, comes in several reads
        File jar = homes.newFile("blocks.jar");
        byte[] block = new byte[100000];
        new Random(1).nextBytes(block);
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("02A3/LANG0000.BIN"));
            out.write(block);
        }
        ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL(), new File("target/classes").toURI().toURL()}, null);
        Class<?> reader = loader.loadClass("BinResourceReader");
        Class<?> buffer = loader.loadClass("app.codec.DataBuffer");
        Object source = reader.getConstructor().newInstance();
        Object data = buffer.getConstructor().newInstance();
        reader.getMethod("setProperty", String.class, String.class).invoke(source, "", "02A3");
        reader.getMethod("readBlock", buffer, String.class, int.class).invoke(source, data, "LANG", 0);
        assertArrayEquals(block, Arrays.copyOf((byte[]) buffer.getField("data").get(data), (Integer) buffer.getField("length").get(data)));
    }

    private static void assertInOrder(String out, String... parts) {
        int at = 0;
        for (String part : parts) {
            at = out.indexOf(part, at);
            assertTrue(part + " in\n" + out, at >= 0);
            at += part.length();
        }
    }

    /** The MIDlet jar: the compiled program, its manifest and, if asked, the sample dictionary as /02A3/ and /02A4/ resources. */
    static File jar(boolean dictionary) throws Exception {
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

    /** Runs main() below in a child JVM on the device's class path, with its record stores in home, and returns what it printed. */
    static String run(File home, File jar, String... keys) throws Exception {
        String cp = Stream.of(System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(e -> !e.replace('\\', '/').endsWith("target/classes")).collect(Collectors.joining(File.pathSeparator));
        String[] cmd = Stream.concat(Stream.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true", "-Duser.home=" + home,
                "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + System.getProperty("http.proxyPort", "9"), "-cp", cp + File.pathSeparator + new File(home, "device"),
                "StartTest", jar.toURI().toString()),
                Stream.of(keys)).toArray(String[]::new);
        File log = new File(home, "out.log");
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
        if (!p.waitFor(120, TimeUnit.SECONDS)) p.destroyForcibly().waitFor();
        return Files.readAllLines(log.toPath(), StandardCharsets.UTF_8).stream()
                .filter(l -> l.matches("(NODE|TEXT|ITEM|STATE|ENDED|FAILED).*|.*requests that the device handle.*")).collect(Collectors.joining("\n"));
    }

    /** In the child: starts the jar, prints the screen reached, presses the given keys ("a+b": both at once), prints
     *  the screen and its text after each; at the end the stored search text, direction, language, keyboard and the
     *  label of Translate, or that the MIDlet ended. */
    public static void main(String[] args) {
        try {
            System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
            drive(args);
        } catch (Throwable e) {
            System.out.println("FAILED " + e);
        }
        System.exit(0);
    }

    private static void drive(String[] args) throws Exception {
        String device = "org/microemu/device/default/device-notouch.xml";
        boolean notouch = ClassLoader.getSystemResource(device) != null;
        Headless.main(notouch ? new String[] {"--rms", "file", "--device", device, args[0]} : new String[] {"--rms", "file", args[0]});
        MIDlet midlet = null;
        for (int i = 0; i < 100 && !String.valueOf(midlet = MIDletBridge.getCurrentMIDlet()).startsWith("SlovoEd@"); i++) {
            Thread.sleep(100);
        }
        ClassLoader app = midlet.getClass().getClassLoader();
        System.out.println("NODE " + settle(midlet));
        for (int k = 1; k < args.length; k++) {
            DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
            for (String key : args[k].split("\\+")) {
                display.keyPressed(Integer.parseInt(key));
                display.keyReleased(Integer.parseInt(key));
            }
            String node = settle(midlet);
            System.out.println("NODE " + node);
            Object main = field(midlet, midlet.getClass(), "mainScreen");
            Object document = field(field(main, main.getClass(), "cursor"), app.loadClass("ReaderView"), "document");
            if (document != null) {
                StringBuilder text = new StringBuilder();
                for (Object block : (Vector<?>) field(document, document.getClass(), "blocks")) {
                    boolean paragraph = (Boolean) field(block, block.getClass(), "newParagraph");
                    if (paragraph && text.length() > 0 && text.charAt(text.length() - 1) != ' ') text.append(' ');
                    text.append(field(block, block.getClass(), "text"));
                }
                System.out.println("TEXT " + text);
            }
            Object current = field(main, main.getClass(), "currentNode");
            for (int i = 0; "HistoryScreen".equals(node) && i < (Integer) call(app, "RecentHistory", "size", null); i++) {
                System.out.println("ITEM " + current.getClass().getMethod("getItemText", int.class).invoke(current, i));
            }
            if ("RegistrationForm".equals(node)) {
                StringBuilder fields = new StringBuilder("ITEM");
                for (Object f : (Object[]) field(current, current.getClass(), "digitFields")) fields.append(" " + field(f, f.getClass(), "text"));
                System.out.println(fields);
            }
        }
        Thread.sleep(1500);
        if (MIDletBridge.getMIDletContext(midlet) == null) {
            System.out.println("ENDED");
            return;
        }
        Object main = field(midlet, midlet.getClass(), "mainScreen");
        Object translate = main.getClass().getMethod("findCommand", int.class).invoke(main, 3);
        System.out.println("STATE " + call(app, "SaveManager", "getSearchText", null) + "|"
                + call(app, "LangPair", "tag", call(app, "SaveManager", "getLanguage", null)) + "|"
                + call(app, "Language", "getIsoCode", call(app, "Localization", "getLocale", null)) + "|"
                + call(app, "SaveManager", "isVirtualKeyboard", null) + "|" + field(field(translate, translate.getClass(), "item"),
                app.loadClass("app.widget.ListItem"), "text"));
    }

    /** Calls the public no-argument method of the program's class on o (null: a static one). */
    private static Object call(ClassLoader app, String type, String method, Object o) throws Exception {
        Method m = app.loadClass(type).getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(o);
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
