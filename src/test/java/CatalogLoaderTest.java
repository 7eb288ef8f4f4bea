/*
 * Tests how the catalog of downloadable dictionaries is obtained and read. The bundled copy is
 * cached in a record store by loadState, which falls back to the bundled copy when the cached
 * record breaks off. Other tests cover a product without language directions in the running
 * application, a compressed catalog served by a local HTTP test server, and texts chosen by
 * interface language with English as the fallback. tearDown stops any server and restores the
 * English locale, since a test changes it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import com.jcraft.jzlib.InflaterInputStream;

public class CatalogLoaderTest {
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
        Localization.setLocale(new Language("en"));
    }

    /**
     * Searches the entries one by one for a product id and returns null when none matches.
     */
    private static UpdateEntry product(UpdateInfo info, int id) {
        for (int i = 0; i < info.entries.size(); i++) {
            UpdateEntry e = (UpdateEntry) info.entries.elementAt(i);
            if (e.productId == id) return e;
        }
        return null;
    }

    @Test
    public void bundledCatalogIsReadThenStoredInRecordStore() throws Exception {
        InstallTestSupport.startDevice();
        // Deleting the store forces loadState to read the bundled catalog. The exception for a
        // store that does not exist is ignored.
        try { RecordStore.deleteRecordStore(AppConfig.catalogStoreName); } catch (RecordStoreNotFoundException e) { }
        UpdateInfo bundled = CatalogLoader.loadState();
        assertEquals(3, bundled.entries.size());
        assertEquals(2, bundled.version);
        assertEquals("Lexora dictionaries", bundled.title);
        UpdateEntry french = product(bundled, 5143);
        assertEquals("2011-07-25", french.date);
        assertEquals(2875392, french.size);
        assertEquals("Lexora English-French", french.getText("German"));
        assertTrue(french.direction.getFrom().sameAs(new Language("en")) && french.direction.getTo().sameAs(new Language("fr")));
        assertTrue(french.secondDirection.getTo().sameAs(new Language("en")));
        assertEquals(3, SaveManager.getCatalogSize());

        RecordStore rs = RecordStore.openRecordStore(AppConfig.catalogStoreName, false);
        UpdateInfo stored = new UpdateInfo();
        // Reading record 1 directly checks that the cached form round-trips through
        // UpdateInfo.readFrom, down to each product's URL.
        stored.readFrom(new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))));
        rs.closeRecordStore();
        assertEquals(3, stored.entries.size());
        assertEquals("http://downloads.example/files/5143.jar", product(stored, 5143).url);
        assertEquals(3, CatalogLoader.loadState().entries.size());

        // a stored record that breaks off is replaced by the bundled catalog
        rs = RecordStore.openRecordStore(AppConfig.catalogStoreName, false);
        byte[] record = rs.getRecord(1);
        // Keeps only the first half of the record (for example 500 of 1000 bytes), so reading it
        // fails partway. The assertion then expects the three bundled entries again.
        rs.setRecord(1, record, 0, record.length / 2);
        rs.closeRecordStore();
        assertEquals(3, CatalogLoader.loadState().entries.size());
    }

    @Test
    public void productWithoutDirectionsIsLeftOutOfTheDownloadList() throws Exception {
        File jar = StartTest.jar(true);
        // The jar is opened as a zip file system, and its catalog.xml gains a product with a file
        // component but no dictionary component. Closing the file system writes the change into
        // the jar before the run.
        try (FileSystem fs = FileSystems.newFileSystem(jar.toPath(), (ClassLoader) null)) {
            Path catalog = fs.getPath("catalog.xml");
            Files.write(catalog, new String(Files.readAllBytes(catalog), "UTF-8").replace("</catalog>", "<product id=\"9\" "
                    + "priority=\"4\"><component type=\"file\" url=\"u\" size=\"1\"/></product></catalog>").getBytes("UTF-8"));
        }
        // Menu, 1 = Directions, DOWN twice to Other Dictionaries, FIRE; Download; DOWN to the second product; OK
        String out = StartTest.run(Files.createTempDirectory("home").toFile(), jar, "-7", "49", "-2", "-2", "-5", "-7", "-2", "-7");
        assertTrue(out, out.contains("TEXT Downloadable Dictionaries"));
        // Both assertions check the program's output: the download list opens, and its second
        // entry still leads to product 5143's file.
        assertTrue(out, out.contains("the following URL: http://downloads.example/files/5143.jar"));
    }

    private static UpdateInfo fetchFromServer(int catalogVersion) throws Exception {
        HttpConnection c = (HttpConnection) Connector.open("http://updates.example/fcgid/sou.fcg?protocol=4&shell_id=7404"
                + "&brand_mod=dictfrominet_mod&catalog_id=82&catalog_ver=" + catalogVersion + "&compress=1");
        assertEquals(200, c.getResponseCode());
        // Allocates exactly the reported content length and fills it with readFully. The bytes are
        // then inflated with JZlib and parsed as a non-initial catalog.
        byte[] buf = new byte[(int) c.getLength()];
        new DataInputStream(c.openInputStream()).readFully(buf);
        c.close();
        UpdateInfo info = new UpdateInfo();
        CatalogLoader.parseCatalog(new InflaterInputStream(new ByteArrayInputStream(buf)), info, false);
        return info;
    }

    @Test
    public void serverCatalogIsInflatedAndParsed() throws Exception {
        server = InstallTestSupport.startServer(Files.createTempDirectory("prc").toFile(), false);
        UpdateInfo info = fetchFromServer(2);
        // Asked with version 2, the server sends version 7 with its three products and the update
        // texts.
        assertEquals(7, info.version);
        assertEquals(3, info.entries.size());
        assertEquals("2012-03-01", product(info, 5142).date);
        assertEquals("Lexora English-German 1.1", info.description);
        assertEquals("Free update for registered users.", info.conditions);

        // Asking with the current version 7 yields no products, but the change notes are still
        // read.
        UpdateInfo unchanged = fetchFromServer(7);
        assertEquals(0, unchanged.entries.size());
        assertEquals("A larger word list and faster search.", unchanged.changes);
    }

    /**
     * Product 1 has German and English names and one dictionary direction. Product 2 carries the
     * codes "xx" and "germ", and only one entry is expected from the two. The shell holds a
     * description in each of three languages.
     */
    private static final String TEXTS = "<r><catalog id=\"82\" version=\"9\">"
            + "<description lang=\"French\">Catalogue</description><description lang=\"German\">Katalog</description>"
            + "<description lang=\"English\">Catalog</description>"
            + "<product id=\"1\" priority=\"1\"><strings locale=\"German\"><name text=\"Wörterbuch\"/></strings>"
            + "<strings locale=\"English\"><name text=\"Dictionary\"/></strings>"
            + "<component type=\"dict\" from_lang=\"en\" to_lang=\"German\"/><component type=\"file\" url=\"u\" size=\"10\"/></product>"
            + "<product id=\"2\" priority=\"2\"><component type=\"dict\" from_lang=\"xx\" to_lang=\"germ\"/>"
            + "<component type=\"file\" url=\"u\" size=\"10\"/></product></catalog>"
            + "<shell><strings locale=\"French\"><description>fr</description></strings>"
            + "<strings locale=\"German\"><description>de</description></strings>"
            + "<strings locale=\"English\"><description>en</description></strings></shell></r>";

    private static UpdateInfo parse(String xml, boolean initial) throws Exception {
        UpdateInfo info = new UpdateInfo();
        InputStream in = new ByteArrayInputStream(xml.getBytes("UTF-8"));
        CatalogLoader.parseCatalog(in, info, initial);
        return info;
    }

    @Test
    public void textsFollowInterfaceLanguageThenEnglish() throws Exception {
        Localization.setLocale(new Language("de"));
        // Under German, the German catalog description and shell text are taken. A name asked for
        // in Italian, which has none, falls back to English.
        UpdateInfo german = parse(TEXTS, false);
        assertEquals("Katalog", german.title);
        assertEquals("de", german.description);
        assertEquals(1, german.entries.size());
        UpdateEntry entry = (UpdateEntry) german.entries.elementAt(0);
        assertEquals("Wörterbuch", entry.getText("German"));
        assertEquals("Dictionary", entry.getText("Italian"));
        assertEquals("2011-07-25", entry.date);

        Localization.setLocale(new Language("it"));
        // Under Italian, for which no text is given, both title and description fall back to
        // English. Parsed as initial, the catalog gets no shell description.
        UpdateInfo italian = parse(TEXTS, false);
        assertEquals("Catalog", italian.title);
        assertEquals("en", italian.description);
        assertNull(parse(TEXTS, true).description);
    }
}
