/*
 * activate() starts a background thread that lists the search roots: SaveManager's roots plus the
 * device music folder. Each root and its DICTDATA/ subfolder is checked for the needed .prc files.
 * The first folder that has them is saved and a command runs. When none does, an error text
 * listing the files and places is set and command 17 runs.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import app.ui.Command2;
import app.ui.Node;

// Looks for the dictionary databases copied from a desktop computer
// to one of the locations TutorialScreen lists, directly or in DICTDATA/.
public final class PrcSearchScreen implements Node, Runnable {
    private MainScreen app;

    public PrcSearchScreen(MainScreen app) {
        this.app = app;
    }

    public final void attachCommand(Command2 command) {
    }

    public final void activate() {
        (new Thread(this)).start();
    }

    public final boolean accepts(Command2 command) {
        return true;
    }

    public final void run() {
        Vector roots = SaveManager.getRoots();
        if (roots == null) roots = new Vector();
        String musicPath = System.getProperty("fileconn.dir.music");
        if (musicPath != null) {
            if (musicPath.startsWith("file:///")) musicPath = musicPath.substring(8);
            roots.addElement(musicPath);
        }
        // Collects every root tried, one per line, for the error text.
        StringBuffer places = new StringBuffer("\n");
        for (int i = 0; i < roots.size(); i++) {
            String root = (String) roots.elementAt(i);
            places.append(root).append('\n');
            String[] dirs = {root, root + "DICTDATA/"};
            for (int j = 0; j < dirs.length; j++) {
                // The first file is always needed; the second only when fallbackUrl is non-empty.
                if (exists(dirs[j], AppConfig.smsCodeOne)
                        && (AppConfig.fallbackUrl.length() == 0 || exists(dirs[j], AppConfig.smsCodeTwo))) {
                    SaveManager.setPrcFolder("file:///" + dirs[j]);
                    // When signed, prc source 2 is saved and command 16 runs. Otherwise the plain
                    // directory is saved and command 26 runs. The return ends the search, so root
                    // order picks the folder.
                    if (SaveManager.isSigned()) {
                        SaveManager.setPrcSource(2);
                        SaveManager.saveItems();
                        app.executeCommandId(16);
                    } else {
                        SaveManager.setDirectory(dirs[j]);
                        SaveManager.saveItems();
                        app.executeCommandId(26);
                    }
                    return;
                }
            }
        }
        // Lists the file names the search looked for.
        String files = "\n" + AppConfig.smsCodeOne + ".prc\n";
        if (AppConfig.fallbackUrl.length() > 0) files += AppConfig.smsCodeTwo + ".prc\n";
        SaveManager.setMessageText(Localization.formatString(Localization.getString("shdd.cantFindPrcOnFlash"),
                new String[] {files, places.toString()}));
        SaveManager.setMessageTitle(Localization.getString("shdd.error"));
        app.executeCommandId(17);
    }

    /**
     * Opens the file read-only and asks whether it exists. IO and security errors count as
     * missing, and the connection is closed on every path.
     */
    private static boolean exists(String dir, String code) {
        FileConnection file = null;
        try {
            file = (FileConnection) Connector.open("file:///" + dir + code + ".prc", Connector.READ);
            return file.exists();
        } catch (IOException e) {
            return false;
        } catch (SecurityException e) {
            return false;
        } finally {
            try {
                if (file != null) file.close();
            } catch (IOException e) {
            }
        }
    }
}
