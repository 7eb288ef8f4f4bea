/*
 * Runs the application jar in a child process through StartTest.run, against a local HTTP server
 * from InstallTestSupport that serves the stubs/dictionary folder, and checks the screen text the
 * run prints. The boolean given to startServer chooses the catalog: false must lead to the update
 * details, and true to the most-recent message. The server field is shared with tearDown, which
 * stops it after every test, and each run gets its own empty home folder, so no test sees
 * another's state.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * J5 Check for Updates in the running MIDlet (StartTest's child JVM: Menu, 5), against the stand-in:
 * UpdateScreen's rule that this shell's product (5142) dated other than the build's 2011-07-25 is a newer version.
 */
public class UpdateCheckTest {
    @Rule
    public TemporaryFolder homes = new TemporaryFolder();
    private HttpServer server;

    @After
    public void tearDown() {
        // The null check covers a test that failed before any server was started; stop(0) does not
        // wait for open exchanges.
        if (server != null) server.stop(0);
    }

    private String check(boolean current) throws Exception {
        // The server must be up before the child starts, because the child connects to it during
        // the run.
        server = InstallTestSupport.startServer(new File("stubs/dictionary"), current);
        return StartTest.run(homes.newFolder(), StartTest.jar(true), "-7", "53");
    }

    @Test
    public void newerVersionShowsItsTextsAndLink() throws Exception {
        String out = check(false);
        // Passing the whole output as the message prints the screen dump when the assertion fails.
        assertTrue(out, out.contains("NODE UpdateScreen"));
        assertTrue(out, out.contains("Description: Lexora English-German 1.1 Changes: A larger word list and faster search."));
        assertTrue(out, out.contains("users. Lexora English-German (3.3 Mb)."));
    }

    @Test
    public void catalogWithoutNewerVersionSaysMostRecent() throws Exception {
        String out = check(true);
        assertTrue(out, out.contains("NODE UpdateScreen"));
        assertTrue(out, out.contains("TEXT You have the most recent version"));
        assertFalse(out, out.contains("Lexora English-German"));
    }

    @Test
    public void serverDownOffersRetry() throws Exception {
        server = InstallTestSupport.startServer(new File("stubs/dictionary"), false);
        // Stopping the server straight away leaves nothing to answer the child's request, which
        // must end on the connection error screen.
        server.stop(0);
        String out = StartTest.run(homes.newFolder(), StartTest.jar(true), "-7", "53");
        assertTrue(out, out.contains("NODE MessageScreen"));
        assertTrue(out, out.contains("TEXT Unable to connect to the server."));
    }
}
