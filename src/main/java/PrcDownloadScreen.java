/*
 * Runs the dictionary download on a background task started by activate, with a spinner and a
 * label showing the bytes received against AppConfig.totalSize. run picks the storage kind from
 * SaveManager. Kind 1 stores each entry of the downloaded database as a record in numbered record
 * stores through downloadRecords. Kind 2 writes whole .prc files under a DICTDATA folder through
 * downloadPart. Either kind may fetch a second part from AppConfig.fallbackUrl, and both resume
 * from saved progress or a partial .tmp file using HTTP Range requests and following 301/302
 * redirects. The helpers return numeric codes that run turns into localized messages and a
 * follow-up command on mainScreen, while the downloadedBytes counter and the TaskRunner's
 * cancelled flag are shared by every step.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import app.codec.CodeException;
import app.codec.DataBuffer;
import app.ui.Command2;
import app.ui.Node;
import app.widget.Animation;
import app.widget.IoUtil;
import app.widget.Label;
import app.widget.ListItem;
import app.widget.MenuBar;
import app.widget.Widget;

/**
 * Screen that downloads the dictionary data and shows the download progress.
 */
public final class PrcDownloadScreen extends Widget implements Node, Runnable {
    /**
     * Supplies the shared cursor widget, the spinner and command dispatch; activate makes this
     * screen the cursor's parent while the screen is in use.
     */
    private MainScreen mainScreen;
    private MenuBar menuBar;
    private Label sizeLabel;
    /**
     * Runs this object's run method in the background; its cancelled flag is polled by every
     * download loop, and a cancelled run exits without showing any message.
     */
    private TaskRunner taskRunner;
    /**
     * Built once when the screen is created, so the total shown beside the running count is fixed
     * from that moment.
     */
    private final String totalSizeSuffix = new StringBuffer().append(" (").append(CatalogLoader.formatSize(AppConfig.totalSize)).append(")").toString();
    /**
     * Bytes counted so far across all parts, including what earlier attempts left on disk or in
     * record stores; reset by activate and again at the start of run, then added to by
     * downloadPart, downloadRecords and readChunk.
     */
    private long downloadedBytes;

    /**
     * All three key handlers forward to the shared cursor, which holds the two status lines set up
     * by activate.
     */
    public final boolean onKey(int keyCode, int action) {
        return this.mainScreen.cursor.onKey(keyCode, action);
    }

    public final boolean onKeyRepeat(int keyCode, int action) {
        return this.mainScreen.cursor.onKeyRepeat(keyCode, action);
    }

    public final boolean onKeyUp(int keyCode, int action) {
        return this.mainScreen.cursor.onKeyUp(keyCode, action);
    }

    /**
     * The screen starts hidden until activate shows it; the menu bar reports its commands to
     * mainScreen, and the task runner is bound to this object so that starting it invokes run.
     */
    public PrcDownloadScreen(MainScreen mainScreen) {
        super(MainScreen.getCanvas());
        this.setVisible(false);
        this.mainScreen = mainScreen;
        this.menuBar = new MenuBar(this, 36);
        this.menuBar.setListener(mainScreen);
        this.menuBar.setBackgroundColor(-2);
        Theme.applyListStyle(this.menuBar);
        sizeLabel = new Label(this, 0, 0, this.width, 10, "");
        Theme.applyPlainLabelStyle(sizeLabel);
        taskRunner = new TaskRunner();
        taskRunner.setTask(this);
    }

    /**
     * The cast requires every attached command to be a MenuEntry; any other Command2 fails with a
     * ClassCastException.
     */
    public final void attachCommand(Command2 command) {
        MenuEntry entry = (MenuEntry) command;
        MenuEntry.attach(entry, this.menuBar);
    }

    /**
     * Two status lines go into the cursor, which is first laid out at full screen size to measure
     * its content and then shrunk to that height, so the size label can sit 3 pixels below it. The
     * download starts only after the screen is visible.
     */
    public final void activate() {
        MenuState menuState = new MenuState();
        menuState.addItem(Localization.getString("shdd.network_phase_3"), (byte) 0, false, false, 0, true, false, true, false, null, true);
        menuState.addItem(Localization.getString("shdd.stopMessage"), (byte) 0, false, false, 0, true, false, true, false, null, true);
        // Clearing the document and listener before reusing the shared cursor detaches whatever
        // screen used it last.
        this.mainScreen.cursor.setDocument(null);
        this.mainScreen.cursor.setParent(this);
        this.mainScreen.cursor.setBounds(0, 0, this.getWidth(), this.getHeight());
        this.mainScreen.cursor.setListener(null);
        this.mainScreen.cursor.setDocument(menuState);
        int contentHeight = this.mainScreen.cursor.getTotalHeight();
        this.mainScreen.cursor.setBounds(0, 0, this.getWidth(), contentHeight);
        this.sizeLabel.setPosition(0, this.mainScreen.cursor.getY() + this.mainScreen.cursor.getHeight() + 3);
        this.downloadedBytes = 0L;
        this.sizeLabel.setVisible(true);
        this.updateSizeLabel();
        this.menuBar.layout();
        this.setVisible(true);
        this.repaint();
        this.taskRunner.start();
    }

    /**
     * Any command hides the screen and releases the shared cursor, but only a command with id 4
     * cancels the background task, so other commands leave the download running while hidden.
     * Always returns true.
     */
    public final boolean accepts(Command2 command) {
        if (command.getId() == 4) {
            this.taskRunner.stop();
        }

        this.setVisible(false);
        this.mainScreen.cursor.setDocument(null);
        this.mainScreen.cursor.setListener(null);
        return true;
    }

    /**
     * Two values carry the outcome: result holds the last code a helper returned, and message
     * stays null unless a catch clause sets it. A non-zero code is turned into an IOException so
     * one catch maps codes to messages; an IOException thrown inside a helper leaves result at its
     * earlier value. Example: a refused connection in downloadRecords gives result 3, the
     * failed_to_connect text and command 44.
     */
    public final void run() {
        // The spinner is centred horizontally and vertically in the gap between the bottom of the
        // size label and the top of the menu bar.
        int top = this.sizeLabel.getY() + this.sizeLabel.getHeight();
        int freeHeight = this.getHeight() - top - this.menuBar.getBarHeight();
        Animation spinner = this.mainScreen.getSpinner();
        spinner.setParent(this);
        spinner.setPosition((this.width - spinner.getWidth()) / 2, top + (freeHeight - spinner.getHeight()) / 2);
        spinner.setVisible(true);
        spinner.start();
        String message = null;
        int result = 0;
        try {
            // Any kind other than 1 or 2 downloads nothing, leaves message null and so ends in
            // command 16.
            int sequence = SaveManager.getStorageKind();
            // Reset again because the helpers add in bytes already stored by earlier attempts.
            this.downloadedBytes = 0L;
            this.updateSizeLabel();
            // Kind 1 keeps the data in record stores named AppConfig.prcStoreName followed by each
            // part's code.
            if (sequence == 1) {
                if ((result = this.downloadRecords(AppConfig.catalogUrl, AppConfig.prcStoreName, AppConfig.smsCodeOne)) != 0) {
                    throw new IOException();
                }

                // A second part is fetched only when a fallback URL is configured; an empty string
                // skips it.
                if (AppConfig.fallbackUrl.length() > 0) {
                    if (this.taskRunner.isCancelled()) {
                        return;
                    }

                    if ((result = this.downloadRecords(AppConfig.fallbackUrl, AppConfig.prcStoreName, AppConfig.smsCodeTwo)) != 0) {
                        throw new IOException();
                    }
                }

                if (this.taskRunner.isCancelled()) {
                    return;
                }

                // Reached only when every part returned 0 and the task was not cancelled.
                SaveManager.setPrcSource(1);
                SaveManager.saveItems();
            } else if (sequence == 2) {
                StoredItem item = new StoredItem();
                try {
                    item.name = SaveManager.getStorageRoot();
                    if ((result = this.downloadPart(AppConfig.catalogUrl, item, AppConfig.smsCodeOne, AppConfig.firstFileSize)) != 0) {
                        throw new IOException();
                    }

                    if (AppConfig.fallbackUrl.length() > 0) {
                        if (this.taskRunner.isCancelled()) {
                            return;
                        }

                        if ((result = this.downloadPart(AppConfig.fallbackUrl, item, AppConfig.smsCodeTwo, AppConfig.secondFileSize)) != 0) {
                            throw new IOException();
                        }
                    }

                    // The folder is rebuilt the same way as in downloadPart, so the saved folder
                    // matches where the files were written.
                    String sourceText = SaveManager.getStorageRoot();
                    String directory;
                    if ((directory = new StringBuffer().append(sourceText).append("DICTDATA/").toString()).indexOf("file:///") == -1) {
                        directory = new StringBuffer().append("file:///").append(directory).toString();
                    }

                    if (this.taskRunner.isCancelled()) {
                        return;
                    }

                    SaveManager.setPrcFolder(directory);
                    if (SaveManager.isSigned()) {
                        SaveManager.setPrcSource(2);
                    } else {
                        String path = directory;
                        if (directory.indexOf("file:///") != -1) {
                            path = path.substring(8);
                        }

                        SaveManager.setDirectory(path);
                        SaveManager.saveItems();
                        this.mainScreen.executeCommandId(26);
                        return;
                    }
                } finally {
                    SaveManager.putEntry(item);
                    SaveManager.saveItems();
                }
            }
        } catch (OutOfMemoryError e) {
            message = Localization.getString("shdd.out_of_memory");
        } catch (IOException e) {
            // Codes come from downloadPart (1, 2, 3) and downloadRecords (3, 4); code 0 leaves
            // message null.
            switch (result) {
                case 1:
                    message = Localization.getString("shdd.fileSystemAccessError");
                    break;
                case 2: {
                    String template = Localization.getString("shdd.freeSpaceNotAvailable");
                    String root;
                    if ((root = SaveManager.getStorageRoot()).indexOf("file:///") != -1) {
                        root = root.substring(8);
                    }

                    int slash;
                    if ((slash = root.indexOf('/')) != -1) {
                        root = root.substring(0, slash + 1);
                    }

                    message = Localization.formatString(template, new String[]{root});
                    break;
                }
                case 3:
                    message = Localization.getString("shdd.error.failed_to_connect");
                    break;
                case 4:
                    message = Localization.getString("shdd.error.cant_write_to_storage");
                    break;
                default:
                    break;
            }
        } catch (SecurityException e) {
            message = Localization.getString("shdd.error.failed_to_connect");
        } catch (InvalidRecordIDException e) {
            message = Localization.getString("shdd.error.cant_write_to_storage");
        } catch (RecordStoreNotFoundException e) {
            message = Localization.getString("shdd.error.cant_write_to_storage");
        } catch (RecordStoreException e) {
            message = Localization.getString("shdd.error.cant_write_to_storage");
        } catch (CodeException e) {
            message = Localization.getString("shdd.error.cant_init_downloaded_prc");
        } finally {
            // The spinner is hidden and stopped on every exit path, including the early returns on
            // cancellation above.
            Animation shownSpinner = this.mainScreen.getSpinner();
            shownSpinner.setVisible(false);
            shownSpinner.stop();
        }

        // A cancelled run ends silently even if a message was set, because cancellation often
        // surfaces as an IOException or a non-zero code from a helper.
        if (this.taskRunner.isCancelled()) {
            return;
        }

        // With no message set, command 16 follows.
        if (message == null) {
            this.mainScreen.executeCommandId(16);
            return;
        }

        // The error text and title are stored before the next command; connection failures (result
        // 3) go to command 44, every other error to command 17.
        SaveManager.setMessageText(message);
        SaveManager.setMessageTitle(Localization.getString("shdd.error"));
        if (result == 3) {
            this.mainScreen.executeCommandId(44);
            return;
        }

        this.mainScreen.executeCommandId(17);
    }

    /**
     * Downloads one .prc file into the storage folder, resuming a partial ".tmp" file.
     * Returns 0 on success, 1 on a file system error, 2 when there is not enough free space
     * and 3 when the connection failed.
     */
    private int downloadPart(String url, StoredItem item, String code, long requiredSize) throws IOException {
        // Each resource starts as null so the finally block closes only those actually opened.
        HttpConnection connection = null;
        DataInputStream stream = null;
        OutputStream output = null;
        FileConnection file = null;

        try {
            // Cancellation here leaves as an IOException rather than a code, so run's result keeps
            // its previous value.
            if (this.taskRunner.isCancelled()) {
                throw new IOException("Interrupted by user");
            }

            String directory;
            if ((directory = new StringBuffer().append(item.name).append("DICTDATA/").toString()).indexOf("file:///") == -1) {
                directory = new StringBuffer().append("file:///").append(directory).toString();
            }

            try {
                FileConnection folder;
                // Any failure to open or create the folder returns code 1.
                if (!(folder = (FileConnection) Connector.open(directory)).exists()) {
                    folder.mkdir();
                }

                folder.close();
            } catch (IOException e) {
                return 1;
            } catch (SecurityException e) {
                return 1;
            }

            // The finished file is named after the part's code plus ".prc"; the partial download
            // lives beside it under the same name plus ".tmp".
            String fileName = new StringBuffer().append(directory).append(code).append(".prc").toString();
            long fileSize;
            try {
                // A finished .prc from an earlier attempt counts as done: its size is added to
                // both counters and no request is made.
                if ((file = (FileConnection) Connector.open(fileName)).exists()) {
                    long existingSize = file.fileSize();
                    this.downloadedBytes += existingSize;
                    item.downloadedBytes += existingSize;
                    return 0;
                }

                file.close();
                // An existing .tmp file is reused and its size becomes the offset to resume from;
                // a new one starts at 0.
                if (!(file = (FileConnection) Connector.open(new StringBuffer().append(fileName).append(".tmp").toString())).exists()) {
                    file.create();
                }

                fileSize = file.fileSize();
            } catch (IOException e) {
                return 1;
            } catch (SecurityException e) {
                return 1;
            }

            this.downloadedBytes += fileSize;
            this.updateSizeLabel();
            if (!this.sizeLabel.isVisible()) {
                this.sizeLabel.setVisible(true);
            }

            item.downloadedBytes += fileSize;
            // Only the missing bytes must fit in free space: with requiredSize 5,000,000 and
            // 1,000,000 already in the .tmp file, 4,000,000 bytes must be available, otherwise
            // code 2.
            if (requiredSize - fileSize > file.availableSize()) {
                return 2;
            }

            try {
                connection = (HttpConnection) Connector.open(IoUtil.urlEncode(url));
                // The Range header asks for the file from the first byte not yet on disk; it is
                // set again after every redirect because each redirect opens a new connection.
                connection.setRequestProperty("Range", new StringBuffer().append("bytes=").append(fileSize).append("-").toString());
                while (true) {
                    // Status 301 and 302 are followed; anything other than 200 or 206 becomes code
                    // 3.
                    if (connection.getResponseCode() != 301 && connection.getResponseCode() != 302) {
                        int responseCode;
                        if ((responseCode = connection.getResponseCode()) != 200 && responseCode != 206) {
                            throw new IOException();
                        }

                        if (responseCode == 200) {
                            // the server ignored the range and sends the whole file: write it from the start
                            this.downloadedBytes -= fileSize;
                            item.downloadedBytes -= fileSize;
                            fileSize = 0L;
                        }

                        stream = connection.openDataInputStream();
                        // The output stream is opened at fileSize, so 206 data is appended after
                        // the partial bytes and 200 data overwrites from byte 0.
                        output = file.openOutputStream(fileSize);
                        break;
                    }

                    String location;
                    // Both spellings of the header are tried in turn.
                    if ((location = connection.getHeaderField("location")) == null) {
                        location = connection.getHeaderField("Location");
                    }

                    if (location == null) {
                        throw new IOException("wrong redirect response!");
                    }

                    if (location.startsWith("/") || location.startsWith("\\")) {
                        location = new StringBuffer().append(connection.getHost()).append(location).toString();
                    }

                    if (!location.startsWith("http://")) {
                        location = new StringBuffer().append("http://").append(location).toString();
                    }

                    connection.close();
                    connection = (HttpConnection) Connector.open(location);
                    connection.setRequestProperty("Range", new StringBuffer().append("bytes=").append(fileSize).append("-").toString());
                }
            } catch (IOException e) {
                return 3;
            } catch (SecurityException e) {
                return 3;
            }

            if (this.taskRunner.isCancelled()) {
                throw new IOException("Interrupted by user");
            }

            try {
                while (true) {
                    // readChunk already adds each read to downloadedBytes and refreshes the label,
                    // so only item's counter is updated here. A chunk shorter than 2048 bytes
                    // means the stream has ended, which ends the loop.
                    byte[] bytes = new byte[2048];
                    int read = this.readChunk(bytes, stream, 2048);
                    output.write(bytes, 0, read);
                    item.downloadedBytes += read;
                    if (read != 2048) {
                        break;
                    }

                    // Cancellation here throws into the catch below and returns code 1; run then
                    // sees the cancelled flag and shows nothing.
                    if (this.taskRunner.isCancelled()) {
                        throw new IOException("Interrupted by user");
                    }
                }
            } catch (EOFException e) {
            } catch (IOException e) {
                return 1;
            }

            // The .tmp file is renamed to its final name only after the whole body is written, so
            // an interrupted download keeps the .tmp file for the next attempt.
            this.updateSizeLabel();
            file.rename(new StringBuffer().append(code).append(".prc").toString());
            return 0;
        } finally {
            // Close errors are printed and otherwise ignored, so they never change the returned
            // code.
            try {
                if (file != null) {
                    file.close();
                }

                if (stream != null) {
                    stream.close();
                }

                if (output != null) {
                    output.close();
                }

                if (connection != null) {
                    connection.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the downloaded and total sizes formatted by CatalogLoader.formatSize; readChunk builds
     * the same text inline after each read.
     */
    private void updateSizeLabel() {
        this.sizeLabel.setText(new StringBuffer().append(CatalogLoader.formatSize(this.downloadedBytes)).append(this.totalSizeSuffix).toString());
        this.sizeLabel.repaint();
    }

    /**
     * Downloads a database into record stores, one record per index entry, resuming a saved
     * download. Returns 0 on success, 3 when the connection failed and 4 when storing failed.
     */
    private int downloadRecords(String url, String storePrefix, String code) throws IOException, RecordStoreException, CodeException {
        // record describes this part's progress and is saved after every stored entry; saved is
        // what an earlier attempt left under the same store name.
        SavedRecord record = new SavedRecord();
        // storeName holds the index, while the data goes into stores named storeName followed by
        // 0, 1, 2 and so on.
        String storeName = new StringBuffer().append(storePrefix).append(code).toString();
        record.name = storeName;
        SavedRecord saved = SaveManager.findItem(storeName);
        boolean resuming = saved != null;
        // Bytes from an earlier attempt are counted at once, and a part marked complete needs no
        // connection.
        if (resuming) {
            this.downloadedBytes += saved.downloadedBytes;
            this.updateSizeLabel();
            if (saved.complete) {
                return 0;
            }
        }

        DataInputStream stream = null;
        RecordStore store = null;

        // The connection is opened once here; on a resume its Range header is set further down,
        // which MIDP allows until the request is sent.
        HttpConnection connection;
        try {
            connection = (HttpConnection) Connector.open(IoUtil.urlEncode(url));
        } catch (IOException e) {
            return 3;
        } catch (SecurityException e) {
            return 3;
        }

        IntTable table;
        // A fresh download clears only the first data store here; later data stores are cleared
        // when the store loop below moves into them.
        if (!resuming) {
            try {
                RecordStore.deleteRecordStore(new StringBuffer().append(storeName).append("0").toString());
            } catch (RecordStoreNotFoundException e) {
            }

            try {
                String location;
                // Each 301 or 302 closes the current connection and opens the location, resolved
                // as in downloadPart; no Range header is needed because the download starts from
                // byte 0.
                for (; connection.getResponseCode() == 301 || connection.getResponseCode() == 302; connection = (HttpConnection) Connector.open(location)) {
                    if ((location = connection.getHeaderField("location")) == null) {
                        location = connection.getHeaderField("Location");
                    }

                    if (location == null) {
                        throw new IOException("wrong redirect response!");
                    }

                    if (location.startsWith("/") || location.startsWith("\\")) {
                        location = new StringBuffer().append(connection.getHost()).append(location).toString();
                    }

                    if (!location.startsWith("http://")) {
                        location = new StringBuffer().append("http://").append(location).toString();
                    }

                    connection.close();
                }

                // Only 200 is accepted here, since no range was requested.
                if (connection.getResponseCode() != 200) {
                    throw new IOException();
                }

                if (this.taskRunner.isCancelled()) {
                    throw new IOException("Interrupted by user");
                }

                stream = connection.openDataInputStream();
                table = this.readIndex(stream);
                // header and index take 78 bytes plus 10 bytes per entry
                int indexSize = 78 + 10 * table.count;
                // The bytes between the index and the first entry are skipped: with 100 entries
                // the index ends at byte 1078, so a first offset of 1080 skips 2 bytes, and an
                // offset not past the index skips nothing.
                if (table.offsets[0] > indexSize && !this.skipBytes(stream, table.offsets[0] - indexSize)) {
                    throw new IOException();
                }
            } catch (IOException e) {
                return 3;
            }

            try {
                // The index is stored before any data so that a resume can read it back.
                writeIndex(table, storeName);
            } catch (IOException e) {
                return 4;
            }

            // Progress starts at the first entry's offset, because everything before it has
            // already been consumed from the stream.
            record.downloadedBytes = table.offsets[0];
            SaveManager.putItem(record);
            SaveManager.saveItems();
        } else {
            // On resume the index is read back from record 1, which writeIndex creates as the only
            // record of a freshly created store.
            byte[] data = (store = RecordStore.openRecordStore(storeName, false)).getRecord(1);
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));

            try {
                table = IntTable.read(input);
            } catch (IOException e) {
                return 4;
            }

            store.closeRecordStore();
        }

        int storeIndex = 0;
        int firstEntry = 0;
        if (resuming) {
            try {
                // The request resumes at the saved byte count, an absolute position in the source
                // that includes the header and index.
                connection.setRequestProperty("Range", new StringBuffer().append("bytes=").append(saved.downloadedBytes).append("-").toString());
                while (connection.getResponseCode() == 301 || connection.getResponseCode() == 302) {
                    String location;
                    if ((location = connection.getHeaderField("location")) == null) {
                        location = connection.getHeaderField("Location");
                    }

                    if (location == null) {
                        throw new IOException("wrong redirect response!");
                    }

                    if (location.startsWith("/") || location.startsWith("\\")) {
                        location = new StringBuffer().append(connection.getHost()).append(location).toString();
                    }

                    if (!location.startsWith("http://")) {
                        location = new StringBuffer().append("http://").append(location).toString();
                    }

                    connection.close();
                    connection = (HttpConnection) Connector.open(location);
                    connection.setRequestProperty("Range", new StringBuffer().append("bytes=").append(saved.downloadedBytes).append("-").toString());
                }

                int responseCode;
                if ((responseCode = connection.getResponseCode()) != 200 && responseCode != 206) {
                    throw new IOException();
                }

                stream = connection.openDataInputStream();
                // the server ignored the range and sends the whole file: skip what is already stored
                if (responseCode == 200 && !this.skipBytes(stream, saved.downloadedBytes)) {
                    throw new IOException();
                }
            } catch (IOException e) {
                return 3;
            }

            // Data continues in the store that was being filled last.
            storeIndex = saved.storeIndex;
            long offset = table.offsets[0];

            // find the entry that follows the already downloaded bytes
            for (int entry = 0; entry < table.count; ++entry) {
                // Summing sizes from the first offset finds the entry boundary equal to the saved
                // count: with offset 1080 and sizes 4000 and 4000, a saved count of 9080 matches
                // after entry 1, so entry 2 comes next. With no match, firstEntry stays 0.
                if ((offset += table.sizes[entry]) == saved.downloadedBytes) {
                    firstEntry = entry + 1;
                    break;
                }
            }

            record.downloadedBytes = saved.downloadedBytes;
            record.storeIndex = storeIndex;
        }

        // Cancellation here and after each entry throws an IOException that reaches run with
        // result unchanged.
        if (this.taskRunner.isCancelled()) {
            throw new IOException();
        }

        String partName = new StringBuffer().append(storeName).append(storeIndex).toString();
        try {
            // One buffer is reused for every entry and only grows, so buffer.length rather than
            // buffer.data.length gives the size to store.
            DataBuffer buffer = new DataBuffer();
            for (int entry = firstEntry; entry < table.count; ++entry) {
                if (entry == table.count - 1) {
                    // the last entry has no known size, read until the end of the stream
                    byte[] bytes = new byte[65536];
                    int length = 0;

                    try {
                        // The last entry is read byte by byte into a 65536-byte array until the
                        // stream ends or the array is full; either way the bytes read become the
                        // entry and its size is written into the table. These bytes bypass
                        // readChunk, so downloadedBytes does not grow for them.
                        while (true) {
                            bytes[length] = stream.readByte();
                            ++length;
                        }
                    } catch (EOFException e) {
                        buffer.data = new byte[length];
                        table.sizes[table.count - 1] = length;
                        System.arraycopy(bytes, 0, buffer.data, 0, length);
                        buffer.length = length;
                    } catch (ArrayIndexOutOfBoundsException e) {
                        buffer.data = new byte[length];
                        table.sizes[table.count - 1] = length;
                        System.arraycopy(bytes, 0, buffer.data, 0, length);
                        buffer.length = length;
                    } catch (IOException e) {
                        return 3;
                    }
                } else {
                    try {
                        int size = table.sizes[entry];
                        buffer.length = size;
                        if (buffer.data == null || buffer.length > buffer.data.length) {
                            buffer.data = new byte[buffer.length];
                        }

                        // readChunk returns fewer bytes only when the stream ends early; a short
                        // entry raises CodeException 516, which run reports as a failure to
                        // initialise the data.
                        if (this.readChunk(buffer.data, stream, size) != size) {
                            throw new CodeException(516);
                        }
                    } catch (IOException e) {
                        return 3;
                    }
                }

                // Each entry becomes the next record of the current data store; its record id and
                // store number go into the table, and progress and index are saved after every
                // entry so a resume continues at the next one.
                try {
                    (store = RecordStore.openRecordStore(partName, true)).addRecord(buffer.data, 0, buffer.length);
                    record.downloadedBytes += buffer.length;
                    // Record ids in a store start at 1 and grow by one per added record, so the
                    // count right after addRecord is the id of the record just added as long as
                    // nothing is deleted from the store.
                    table.recordIds[entry] = store.getNumRecords();
                    table.storeNumbers[entry] = storeIndex;
                    store.closeRecordStore();
                    SaveManager.putItem(record);
                    SaveManager.saveItems();

                    try {
                        writeIndex(table, storeName);
                    } catch (IOException e) {
                        return 4;
                    }
                } catch (RecordStoreException e) {
                    // the current store is full, continue in the next one
                    ++storeIndex;
                    partName = new StringBuffer().append(storeName).append(storeIndex).toString();

                    try {
                        store.closeRecordStore();
                    } catch (RecordStoreException closeError) {
                    }

                    // A store left under the new name by an earlier download is deleted before it
                    // is filled. A second failure while adding here is not caught and reaches
                    // run's RecordStoreException handler.
                    try {
                        RecordStore.deleteRecordStore(partName);
                    } catch (RecordStoreNotFoundException deleteError) {
                    }

                    (store = RecordStore.openRecordStore(partName, true)).addRecord(buffer.data, 0, buffer.length);
                    record.downloadedBytes += buffer.length;
                    record.storeIndex = storeIndex;
                    table.recordIds[entry] = store.getNumRecords();
                    table.storeNumbers[entry] = storeIndex;
                    store.closeRecordStore();
                    SaveManager.putItem(record);
                    SaveManager.saveItems();

                    try {
                        writeIndex(table, storeName);
                    } catch (IOException writeError) {
                        return 4;
                    }
                }

                if (this.taskRunner.isCancelled()) {
                    throw new IOException();
                }
            }

            // The part is marked complete only after its last entry is stored, so a later call
            // returns 0 without a connection.
            record.complete = true;
            SaveManager.putItem(record);
            SaveManager.saveItems();
            return 0;
        } finally {
            // Close errors are printed and do not change the result.
            try {
                if (store != null) {
                    try {
                        store.closeRecordStore();
                    } catch (RecordStoreException e) {
                        e.printStackTrace();
                    }
                }

                if (stream != null) {
                    stream.close();
                }

                if (connection != null) {
                    connection.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the whole index store: deleting it first means the new store holds only the
     * serialized table, as record 1. A missing store on first use is ignored.
     */
    private static void writeIndex(IntTable table, String storeName) throws IOException, RecordStoreException {
        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (RecordStoreException e) {
        }

        RecordStore store = RecordStore.openRecordStore(storeName, true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        table.write(output);
        byte[] data = bytes.toByteArray();
        store.addRecord(data, 0, data.length);
        output.close();
        bytes.close();
        store.closeRecordStore();
    }

    /**
     * After a 76-byte header come the entry count and, for each entry, a type, an id and an
     * offset, read through ListItem's big-endian helpers; the loop checks for cancellation after
     * each entry.
     */
    private IntTable readIndex(DataInputStream stream) throws IOException {
        if (!this.skipBytes(stream, 76L)) {
            throw new IOException();
        }
        int count = ListItem.readShortBE(stream);
        IntTable table = new IntTable(count);

        for (int entry = 0; entry < count; ++entry) {
            table.types[entry] = ListItem.readIntBE(stream);
            table.ids[entry] = ListItem.readShortBE(stream);
            table.offsets[entry] = ListItem.readIntBE(stream);
            if (this.taskRunner.isCancelled()) {
                throw new IOException("Interrupted by user");
            }
        }

        // Sizes come from neighbouring offsets, so offsets 1080 and 5080 give entry 0 a size of
        // 4000; the last entry's size is not computed here and downloadRecords sets it once it has
        // read that entry to the end of the stream.
        for (int entry = 0; entry < count - 1; ++entry) {
            table.sizes[entry] = table.offsets[entry + 1] - table.offsets[entry];
        }

        return table;
    }

    /**
     * Fills buffer from index 0 until length bytes are read or the stream ends; a negative length
     * means the whole buffer. Each read asks for at most a tenth of AppConfig.totalSize, and every
     * read adds to downloadedBytes and refreshes the label, so the result is below length only at
     * end of stream.
     */
    private int readChunk(byte[] buffer, InputStream stream, int length) throws IOException {
        int total = 0;
        if (length < 0) {
            length = buffer.length;
        }

        int read;
        while ((read = stream.read(buffer, total, Math.min(length - total, AppConfig.totalSize / 10))) != -1) {
            total += read;
            this.downloadedBytes += read;
            this.sizeLabel.setText(new StringBuffer().append(CatalogLoader.formatSize(this.downloadedBytes)).append(this.totalSizeSuffix).toString());
            this.sizeLabel.repaint();
            if (total >= length) {
                break;
            }

            // Cancellation is checked only between reads that leave the buffer unfilled.
            if (this.taskRunner.isCancelled()) {
                throw new IOException("Interrupted by user.");
            }
        }

        return total;
    }

    /**
     * Returns true once count bytes are skipped and false when the stream ends first; a count of
     * zero succeeds at once.
     */
    private boolean skipBytes(DataInputStream stream, long count) throws IOException {
        if (count == 0L) {
            return true;
        } else {
            // When AppConfig.hasLcdLight is false, InputStream.skip is used, and a skip of zero or
            // fewer bytes is taken as the end of the stream.
            if (!AppConfig.hasLcdLight) {
                long skipped;

                do {
                    if ((skipped = stream.skip(count)) <= 0L) {
                        return false;
                    }
                } while ((count -= skipped) > 0L);
            } else {
                // skip by reading, in blocks of at most Integer.MAX_VALUE bytes
                long remaining;
                if ((remaining = count) != 0L) {
                    long total = 0L;

                    do {
                        int offset = 0;
                        int done = 0;
                        int block;
                        if (remaining > Integer.MAX_VALUE) {
                            block = Integer.MAX_VALUE;
                            remaining -= Integer.MAX_VALUE;
                        } else {
                            block = (int) remaining;
                            remaining = 0L;
                        }

                        // Data is read into a scratch array of up to 1024 bytes and discarded, so
                        // skipping 2500 bytes takes reads of 1024, 1024 and 452 when the stream
                        // returns full reads.
                        byte[] bytes = new byte[Math.min(block, 1024)];

                        do {
                            int read = stream.read(bytes, offset, Math.min(block - done, 1024));
                            if (read < 0) {
                                return false;
                            }

                            done += read;
                            // Cancellation is checked after each read, so a long skip can still be
                            // interrupted.
                            if (this.taskRunner.isCancelled()) {
                                throw new IOException("Interrupted by user.");
                            }
                        } while (done < block);

                        total += block;
                    } while (remaining > 0L);
                }
            }

            return true;
        }
    }
}
