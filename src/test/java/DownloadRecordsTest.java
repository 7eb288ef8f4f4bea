/*
 * Tests that the download screen's downloadRecords and downloadPart rebuild the sample .prc
 * exactly. Each is checked on a fresh download, on a download resumed after two stored resources,
 * and on a partial card file, against the stub server (206 replies) and a server that always
 * answers 200 with the whole file. setUp splits the file into resources and offsets, which serve
 * as the expected values. It starts the stub as HTTP proxy and clears saved items and the test's
 * record stores. call invokes a private screen method by reflection on the screen's own TaskRunner
 * and waits for its result. The last test covers stopping and restarting a TaskRunner.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.cldc.file.FileSystem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import app.codec.BlockCoder;
import app.codec.BlockHeader;
import app.codec.IndexedHeader;
import app.codec.SpellDictionary;

/** PrcDownloadScreen's downloads from the stand-in server: into record stores (fresh and resumed) and onto the card. */
public class DownloadRecordsTest {
    /**
     * Name of the index store; each resource lies in a part store named STORE followed by its
     * store number, as assertStored reads it.
     */
    private static final String STORE = AppConfig.prcStoreName + AppConfig.smsCodeOne;
    private byte[][] resources;
    private int[] offsets;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        File dir = new File("stubs/dictionary");
        byte[] prc = Files.readAllBytes(new File(dir, "02A3.prc").toPath());
        // Reads the resource table: a u16 count at byte 76, then 10 bytes per entry, of which the
        // first 6 are skipped and the last 4 are the resource's offset.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(prc, 76, prc.length));
        int count = in.readUnsignedShort();
        offsets = new int[count + 1];
        for (int i = 0; i < count; i++) {
            in.skipBytes(6);
            offsets[i] = in.readInt();
        }
        // Sentinel, so resource i spans offsets[i] to offsets[i + 1] and the last one ends at the
        // file's end; it is also the byte total a finished download must record.
        offsets[count] = prc.length;
        resources = new byte[count][];
        for (int i = 0; i < count; i++) resources[i] = Arrays.copyOfRange(prc, offsets[i], offsets[i + 1]);
        server = InstallTestSupport.startServer(dir, false);
        SaveManager.clearItems();
        // Deletes the index store, part store 0 and the second code's store, so stores left by an
        // earlier test cannot turn a fresh download into a resumed one.
        for (String name : new String[] {STORE, STORE + "0", AppConfig.prcStoreName + AppConfig.smsCodeTwo}) {
            try { RecordStore.deleteRecordStore(name); } catch (RecordStoreNotFoundException e) { }
        }
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Replaces the stand-in by a server that ignores Range and answers 200 with the whole 02A3.prc. */
    private void serveWholeFile() throws Exception {
        server.stop(0);
        byte[] prc = Files.readAllBytes(new File("stubs/dictionary/02A3.prc").toPath());
        // Port 0 lets the system pick a free port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(200, prc.length);
            ex.getResponseBody().write(prc);
            ex.close();
        });
        server.start();
        // Only the port changes; the proxy host set by startServer stays, so every URL the screen
        // requests reaches this server.
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /** Runs a download method of the screen on its own task thread, as its run() does. */
    private static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        PrcDownloadScreen screen = new PrcDownloadScreen(null);
        Field runnerField = PrcDownloadScreen.class.getDeclaredField("taskRunner");
        runnerField.setAccessible(true);
        TaskRunner runner = (TaskRunner) runnerField.get(screen);
        Method method = PrcDownloadScreen.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        CompletableFuture<Object> result = new CompletableFuture<>();
        // The task completes the future with the method's return value, or with whatever it
        // throws, including the reflection wrapper around the method's own exception; get then
        // rethrows it wrapped.
        runner.setTask(() -> {
            try {
                result.complete(method.invoke(screen, args));
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        runner.start();
        try {
            // Fails with a timeout after 30 s; stop in finally ends the runner thread either way.
            return result.get(30, TimeUnit.SECONDS);
        } finally {
            runner.stop();
        }
    }

    private static int download(String url, String code) throws Exception {
        // Returns the screen's result code; each test expects 0.
        return (Integer) call("downloadRecords", new Class<?>[] {String.class, String.class, String.class}, url, AppConfig.prcStoreName, code);
    }

    private static IntTable index() throws Exception {
        RecordStore rs = RecordStore.openRecordStore(STORE, false);
        // Record 1 of the index store holds the IntTable giving each resource's offset, size,
        // store number and record id.
        IntTable table = IntTable.read(new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))));
        rs.closeRecordStore();
        return table;
    }

    private void assertStored() throws Exception {
        IntTable table = index();
        assertEquals(resources.length, table.count);
        for (int i = 0; i < resources.length; i++) {
            assertEquals(offsets[i], table.offsets[i]);
            assertEquals(resources[i].length, table.sizes[i]);
            RecordStore part = RecordStore.openRecordStore(STORE + table.storeNumbers[i], false);
            // Each record must match its resource byte for byte, wherever the table says it is
            // stored.
            assertArrayEquals("resource " + i, resources[i], part.getRecord(table.recordIds[i]));
            part.closeRecordStore();
        }
        SavedRecord saved = SaveManager.findItem(STORE);
        assertTrue(saved.complete);
        // A finished download records the whole file length, offsets[count].
        assertEquals(offsets[resources.length], saved.downloadedBytes);
    }

    @Test
    public void downloadedBaseIsStoredOneRecordEachAndOpens() throws Exception {
        assertEquals(0, download(AppConfig.catalogUrl, AppConfig.smsCodeOne));
        assertStored();
        // Also downloads the second code's base from the fallback URL; then the first base is
        // loaded through RecordStoreReader with a coder whose encode accepts every block, and the
        // engine must report 20 entries.
        assertEquals(0, download(AppConfig.fallbackUrl, AppConfig.smsCodeTwo));
        SpellDictionary engine = new SpellDictionary();
        BlockCoder coder = new BlockCoder() {
            public boolean encode(IndexedHeader h, BlockHeader b, char[] text, int start, int end) { return true; }
            public void update(int line, int[] row) { }
            public boolean check(int line, int[] row) { return false; }
        };
        engine.load(AppConfig.prcStoreName, AppConfig.smsCodeOne, new BlockCoder[] {coder, coder, null}, new RecordStoreReader());
        assertEquals(20, engine.getDictionary().getCount());
    }

    @Test
    public void interruptedDownloadResumesAfterLastStoredResource() throws Exception {
        assertEquals(0, download(AppConfig.catalogUrl, AppConfig.smsCodeOne));
        // with the stand-in (206), then with a server that ignores the range (200)
        for (int round = 0; round < 2; round++) {
            if (round == 1) serveWholeFile();
            // the state a download stopped after two resources leaves behind
            RecordStore.deleteRecordStore(STORE + "0");
            RecordStore part = RecordStore.openRecordStore(STORE + "0", true);
            part.addRecord(resources[0], 0, resources[0].length);
            part.addRecord(resources[1], 0, resources[1].length);
            part.closeRecordStore();
            SavedRecord saved = SaveManager.findItem(STORE);
            saved.complete = false;
            saved.downloadedBytes = offsets[2];
            saved.storeIndex = 0;

            assertEquals(0, download(AppConfig.catalogUrl, AppConfig.smsCodeOne));
            assertStored();
        }
    }

    @Test
    public void cardDownloadContinuesThePartialFile() throws Exception {
        File root = Files.createTempDirectory("fs").toFile();
        File dir = new File(root, "card/DICTDATA");
        dir.mkdirs();
        byte[] prc = Files.readAllBytes(new File("stubs/dictionary/02A3.prc").toPath());
        Map<String, String> fs = new HashMap<>();
        fs.put("fsRoot", root.getAbsolutePath());
        // Maps the emulator's file connections onto the temporary directory.
        new FileSystem().registerImplementation(fs);
        // with the stand-in (206), then with a server that ignores the range (200)
        for (int round = 0; round < 2; round++) {
            if (round == 1) serveWholeFile();
            new File(dir, "02A3.prc").delete();
            // A partial download: the first 1000 bytes of the file under the temporary name;
            // downloadPart must finish it into 02A3.prc.
            Files.write(new File(dir, "02A3.prc.tmp").toPath(), Arrays.copyOf(prc, 1000));
            StoredItem item = new StoredItem();
            item.name = "card/";

            assertEquals(0, call("downloadPart", new Class<?>[] {String.class, StoredItem.class, String.class, long.class},
                    AppConfig.catalogUrl, item, AppConfig.smsCodeOne, AppConfig.firstFileSize));
            assertArrayEquals(prc, Files.readAllBytes(new File(dir, "02A3.prc").toPath()));
            // downloadedBytes must count the whole file, not only the bytes fetched in this call.
            assertEquals(prc.length, item.downloadedBytes);
        }
    }

    @Test
    public void stoppedRunnerStartedAgainWaitsAfterItsTask() throws Exception {
        TaskRunner runner = new TaskRunner();
        AtomicInteger runs = new AtomicInteger();
        runner.setTask(runs::incrementAndGet);
        // stopped while it waits after its task, then started again
        for (int expected = 1; expected <= 2; expected++) {
            runner.startWithPriority(Thread.NORM_PRIORITY);
            // Waits up to 5 s (100 x 50 ms) for the task to run once more, then 300 ms so the
            // runner is idle after its task before it is stopped.
            for (int i = 0; i < 100 && runs.get() < expected; i++) Thread.sleep(50);
            Thread.sleep(300);
            runner.stop();
        }
        // Exactly one run per start: a restarted runner runs its task again but does not repeat it
        // while waiting.
        assertEquals(2, runs.get());
    }
}
