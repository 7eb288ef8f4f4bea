/*
 * Keeps the application's settings, download bookkeeping and a few screen values in static fields,
 * and moves them to and from MIDP record stores. Each store holds a single record, record ID 1,
 * written with a DataOutputStream in a fixed field order, so each save method and its load method
 * must list the same fields in the same order. Both load paths call checkVersion first, which
 * deletes every listed store unless a readable stored MIDlet-Version equals the installed one.
 * loadSettings falls back to built-in defaults when the state record can't be read, and
 * saveSettings skips writing while those defaults are still unmodified. The load and save methods,
 * the lookups and many accessors are synchronized on the class, so they share one lock.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * All state lives in static fields and the private constructor below prevents instances, so every
 * caller reads and writes the same single copy.
 */
final class SaveManager
{
    // True while the settings are the built-in defaults rather than a stored copy.
    private static boolean usingDefaults;
    /**
     * Filled from the MIDlet-Version application property each time checkVersion runs, and written
     * to the version store when the stores are reset.
     */
    private static String version;
    private static String searchText;
    /**
     * Read and written through LangPair's own stream methods; defaults to a pair built from
     * "en-en".
     */
    private static LangPair language;
    
    private static String lookupWord;
    private static LangPair fallbackLanguage;
    
    /**
     * Persisted in the state record; set to true whenever defaults are applied.
     */
    private static boolean firstRun;
    
    private static Language uiLocale;
    
    /**
     * Written first in the loading record, ahead of prcFolder, and read back in that same order.
     */
    private static int prcSource;
    /**
     * Starts as "" rather than null because DataOutputStream.writeUTF throws NullPointerException
     * on null, and saveItems writes this value unconditionally.
     */
    private static String prcFolder = "";
    private static boolean autoLocale;
    /**
     * Together with usingDefaults, decides whether saveSettings writes anything at all; it is also
     * persisted, so a stored record keeps the flag.
     */
    private static boolean modified = false;
    private static int entryIndex;
    
    private static boolean virtualKeyboard = true;
    private static int storageKind;
    private static String storageRoot;
    
    private static String messageTitle;
    private static String messageText;
    private static int lookupMode;
    
    private static boolean hintShown = false;
    
    /**
     * Not persisted by this class; idle and fallbackState below are fixed instances that stay in
     * place for the program's lifetime.
     */
    static HtmlTextBuilder state;
    static final HtmlTextBuilder idle =
        new HtmlTextBuilder();
    static final HtmlTextBuilder fallbackState =
        new MenuState();
    
    /**
     * Jagged table of rows where index 0 is the key; stays null until loadSettings reads at least
     * one row or writeRow creates it, and individual rows may be null.
     */
    private static int[][] table;
    
    /**
     * StoredItem elements looked up by name; saved and loaded through the loading store alongside
     * items.
     */
    private static Vector entries = new Vector();
    /**
     * SavedRecord elements looked up by name, persisted after entries in the loading record.
     */
    private static Vector items = new Vector();
    
    private static String directory;
    private static int slot = 0;
    
    /**
     * Null until loadRoots first runs; getRoots uses that null to tell "never loaded" from "loaded
     * but empty".
     */
    private static Vector roots;
    private static boolean signed;
    
    /**
     * Persisted in the state record; set to 0x25 (37) when defaults are applied.
     */
    private static int catalogSize;
    
    private static int catalogVersion;
    
    /**
     * Paired with messagePrepared: setPreparedMessage sets the flag and setMessageText clears it,
     * so a message built for older text is reported as not prepared.
     */
    private static MenuState preparedMessage;
    private static boolean messagePrepared;
    protected static History history = new History();
    
    private static int pos;
    private static int storageChoice = 0;
    private static String targetLabel = null;
    
    private SaveManager()
    {}
    
    // Clears every record store when the installed version differs from the stored one.
    private static synchronized void checkVersion(final MIDlet midlet)
    {
        // Read on every call; the value is both compared with the stored copy and written back
        // when the stores are reset.
        version = midlet.getAppProperty("MIDlet-Version");
        RecordStore rs = null;
        boolean sameVersion = false;
        try
        {
        // Opened without creating it, so a missing store raises RecordStoreNotFoundException (a
        // RecordStoreException), which leaves sameVersion false and leads to the wipe below.
        rs = RecordStore.openRecordStore(AppConfig.versionStoreName, false);
            if (rs.getNumRecords() > 0)
            {
                // Record 1 is the first record added to a fresh store, and the version store only
                // ever receives that one record.
                final byte[] data = rs.getRecord(1);
            final ByteArrayInputStream bais = new ByteArrayInputStream(data);
            final DataInputStream dis = new DataInputStream(bais);
            final String storedVersion = dis.readUTF();
            // Any difference counts, not only a newer version, so moving back to an older build
            // also clears the stores.
            if (0 != version.compareTo(storedVersion))
                {
                dis.close();
                bais.close();
            }
            else
            {
            dis.close();
            bais.close();
            sameVersion = true;
            }
        }
        }
        catch (final RecordStoreException e)
        {
            e.printStackTrace();
        }
        catch (final IOException e)
        {
            e.printStackTrace();
        }
        catch (final IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (final RecordStoreException e)
                {
                    e.printStackTrace();
                }
                rs = null;
            }
        }
        // Only a readable stored version equal to the installed one skips the reset; a missing
        // store, an empty store or any read error all fall through to the deletes.
        if (sameVersion)
        {
            return;
        }
        try
        {
        // Each delete sits in its own try, so a store that doesn't exist
        // (RecordStoreNotFoundException) or can't be deleted still lets the remaining deletes run.
        RecordStore.deleteRecordStore(AppConfig.versionStoreName);
        }
        catch (final RecordStoreException e)
        {
            e.printStackTrace();
        }
        catch (final IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        try
        {
        RecordStore.deleteRecordStore(AppConfig.stateStoreName);
        }
        catch (final RecordStoreException e)
        {
            e.printStackTrace();
        }
        catch (final IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        try
        {
        RecordStore.deleteRecordStore(AppConfig.historyStoreName);
        }
        catch (final RecordStoreException e)
        {
            e.printStackTrace();
        }
        catch (final IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        try
        {
        RecordStore.deleteRecordStore(AppConfig.catalogStoreName);
        }
        catch (final RecordStoreException e)
        {
            e.printStackTrace();
        }
        catch (final IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        try
        {
            RecordStore.deleteRecordStore(AppConfig.prcLoadingStoreName);
        }
        catch (final RecordStoreException e)
        {
            e.printStackTrace();
        }
        catch (final IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        try
        {
        RecordStore.deleteRecordStore(AppConfig.smsCoinStoreName);
        }
        catch (final RecordStoreException e)
        {
            e.printStackTrace();
        }
        catch (final IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        try
        {
        // Recreates the version store holding only the current version, so the next call finds an
        // equal version and leaves the other stores alone.
        rs = RecordStore.openRecordStore(AppConfig.versionStoreName, true);
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(baos);
        dos.writeUTF(version);
        // The byte array is taken before the streams are closed; DataOutputStream passes each
        // write straight to the ByteArrayOutputStream, so the array is already complete.
        final byte[] data = baos.toByteArray();
        dos.close();
        baos.close();
        rs.addRecord(data, 0, data.length);
        }
        catch (final RecordStoreException e)
        {
            e.printStackTrace();
        }
        catch (final IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch (final IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (final RecordStoreException e)
                {
                    e.printStackTrace();
                }
                rs = null;
            }
        }
    }
    
    /**
     * Hands record 1 of the history store to RecentHistory.read; any failure is printed and leaves
     * RecentHistory with whatever it held before, and the store is closed in finally.
     */
    private static synchronized void loadRecentHistory()
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(
                AppConfig.historyStoreName, false);
            // When the store exists but holds no record yet, this throws InvalidRecordIDException,
            // which is caught below.
            final byte[] blob = rs.getRecord(1);
            final ByteArrayInputStream arrayInputStream =
                new ByteArrayInputStream(
                    blob);
            final DataInputStream input =
                new DataInputStream(
                    arrayInputStream);
            RecentHistory.read(input);
            input.close();
            arrayInputStream.close();
        }
        catch (final InvalidRecordIDException e)
        {
            e.printStackTrace();
        }
        catch (final RecordStoreNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (final RecordStoreException e)
        {
            e.printStackTrace();
        }
        catch (final IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (final RecordStoreException e)
                {
                    e.printStackTrace();
                }
                rs = null;
            }
        }
    }
    
    /**
     * Writes the loading record as prcSource, prcFolder, the entry count, then name and
     * downloadedBytes per entry, then the item count, then name, storeIndex, downloadedBytes and
     * complete per item; loadItems reads it back through StoredItem.read and SavedRecord.read in
     * that order.
     */
    public static synchronized void saveItems()
    {
        RecordStore rs = null;
        try
        {
            rs =
                RecordStore.openRecordStore(
                    AppConfig.prcLoadingStoreName,
                    true);
            final ByteArrayOutputStream baos =
                new ByteArrayOutputStream();
            final DataOutputStream dos =
                new DataOutputStream(
                    baos);
            dos.writeInt(prcSource);
            dos.writeUTF(prcFolder);
            final int count = entries.size();
            dos.writeInt(count);
            for (int i = 0; i < count; i++)
            {
                final StoredItem item =
                    (StoredItem) entries
                        .elementAt(i);
                if (item.name != null)
                {
                    try
                    {
                        dos.writeUTF(item.name);
                        dos.writeLong(item.downloadedBytes);
                    }
                    catch (final IOException ioex)
                    {
                    }
                }
            }
            final int recordCount = items.size();
            dos.writeInt(recordCount);
            for (int i = 0; i < recordCount; i++)
            {
                final SavedRecord item =
                    (SavedRecord) items
                        .elementAt(i);
                if (item.name != null)
                {
                    try
                    {
                        dos.writeUTF(item.name);
                        dos.writeInt(item.storeIndex);
                        dos.writeLong(item.downloadedBytes);
                        dos.writeBoolean(item.complete);
                    }
                    catch (final IOException ioex)
                    {
                    }
                }
            }
            final byte[] data = baos.toByteArray();
            // Replacing record 1 when it exists keeps the store at exactly one record; an empty
            // store gets it through addRecord, which hands out ID 1 as the first ID.
            if (rs.getNumRecords() > 0)
            {
                rs.setRecord(1, data, 0, data.length);
            } else
            {
            rs.addRecord(data, 0, data.length);
            }
        }
        catch (final RecordStoreNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (final RecordStoreException e)
        {
            e.printStackTrace();
        }
        catch (final IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (final RecordStoreException e)
                {
                    e.printStackTrace();
                }
                rs = null;
            }
        }
    }
    
    /**
     * Reads the loading record written by saveItems into prcSource, prcFolder, entries and items,
     * after letting checkVersion discard records from a different build.
     */
    public static synchronized void loadItems(final MIDlet midlet)
    {
        // Runs first so a record laid out by a different build has already been deleted and simply
        // isn't found.
        checkVersion(midlet);
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(AppConfig.prcLoadingStoreName, false);
            final byte[] data = rs.getRecord(1);
            final ByteArrayInputStream bais = new ByteArrayInputStream(data);
            final DataInputStream dis = new DataInputStream(bais);
            prcSource = dis.readInt();
            prcFolder = dis.readUTF();
            final int count = dis.readInt();
            // Decoded elements are appended to entries without clearing it first, so whatever the
            // vector already holds stays in front of them; items below is filled the same way.
            for (int i = 0; i < count; i++)
            {
                final StoredItem item = StoredItem.read(dis);
                entries.addElement(item);
            }
            final int recordCount = dis.readInt();
            for (int i = 0; i < recordCount; i++)
            {
                final SavedRecord it = SavedRecord.read(dis);
                items.addElement(it);
            }
        }
        catch (final RecordStoreNotFoundException e)
        {
            // A failure partway through is only printed; fields and elements read before the
            // failure keep their new values.
            e.printStackTrace();
        }
        catch (final RecordStoreException e)
        {
            e.printStackTrace();
        }
        catch (final IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (final RecordStoreException e)
                {
                    e.printStackTrace();
                }
                rs = null;
            }
        }
    }
    
    /**
     * Loads the state record into the settings fields; when the store or record can't be read, it
     * applies the defaults at the end instead.
     */
    public static synchronized void loadSettings(final MIDlet midlet)
    {
        // The version check runs before both reads, so the history and state records read here are
        // always ones written by the installed version.
        checkVersion(midlet);
        loadRecentHistory();
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(AppConfig.stateStoreName, false);
            final byte[] data = rs.getRecord(1);
            final ByteArrayInputStream bais =
                new ByteArrayInputStream(data);
            final DataInputStream dis =
                new DataInputStream(bais);
            // Field order must mirror saveSettings exactly; any reordering on one side shifts
            // every later field.
            uiLocale = Language.readFrom(dis);
            autoLocale = dis.readBoolean();
            searchText = dis.readUTF();
            language = LangPair.read(dis);
            firstRun = dis.readBoolean();
            virtualKeyboard = dis.readBoolean();
            modified = dis.readBoolean();
            catalogSize = dis.readInt();
            // A stored count of zero leaves table untouched, so it stays null unless writeRow
            // already created it.
            final int rows = dis.readInt();
            if (rows > 0)
            {
                table = new int[rows][];
            }
            for (int r = 0; r < rows; r++)
            {
                final int cols = dis.readInt();
                // Each row is rebuilt with its stored length; saveSettings writes null rows as
                // length 0, so they come back as empty arrays rather than null.
                table[r] = new int[cols];
                for (int c = 0; c < cols; c++)
                {
                    table[r][c] = dis.readInt();
                }
            }
            hintShown = dis.readBoolean();
            // The average is stored as thousandths in a long, so a stored 12345 becomes 12.345
            // here; dividing by 1000.0 keeps the fraction.
            TimedScreen.setAverageFps(dis.readLong() / 1000.0);
            TimedScreen.setSampleCount(dis.readLong());
            catalogVersion = dis.readInt();
            usingDefaults = false;
            dis.close();
            bais.close();
            // The finally block still closes the store on this return, and the default values
            // below are only reached after an exception.
            return;
        }
        catch (final RecordStoreNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (final RecordStoreException e)
        {
            e.printStackTrace();
        }
        catch (final IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (final RecordStoreException e)
                {
                    e.printStackTrace();
                }
                rs = null;
            }
        }
        // Reached when the store is missing or any read fails. Only the fields set here are reset;
        // table, hintShown, the TimedScreen values and any others read before the failure keep
        // what was read.
        usingDefaults = true;
        // With usingDefaults true and modified false, saveSettings writes nothing until a caller
        // marks the settings modified.
        modified = false;
        firstRun = true;
        uiLocale = new Language(
            AppConfig.uiLang);
        autoLocale = true;
        searchText = "";
        language = new LangPair(
            "en-en");
        virtualKeyboard = true;
        catalogVersion = 2;
        catalogSize = 0x25;
    }
    
    /**
     * Stores RecentHistory's output as record 1 of the history store, replacing the record if one
     * exists or adding it otherwise.
     */
    public static synchronized void saveRecentHistory()
    {
        try
        {
            final RecordStore rs =
                RecordStore.openRecordStore(
                    AppConfig.historyStoreName,
                    true);
            final ByteArrayOutputStream baos =
                new ByteArrayOutputStream();
            final DataOutputStream output =
                new DataOutputStream(
                    baos);
            RecentHistory.write(output);
            final byte[] record = baos.toByteArray();
            output.close();
            baos.close();
            if (rs.getNumRecords() > 0)
            {
                rs.setRecord(1, record, 0, record.length);
            }
            else
            {
                rs.addRecord(record, 0, record.length);
            }
            rs.closeRecordStore();
        }
        catch (final RecordStoreException e)
        {
            e.printStackTrace();
        }
        catch (final IOException e)
        {
            e.printStackTrace();
        }
    }
    
    public static synchronized void saveSettings()
    {
        // On defaults that nobody changed nothing is written, so no state store is created, and
        // the next loadSettings applies the same defaults again.
        if (usingDefaults && !modified)
        {
            return;
        }
        RecordStore rs = null;
        try
        {
            rs =
                RecordStore.openRecordStore(
                    AppConfig.stateStoreName,
                    true);
            final ByteArrayOutputStream baos =
                new ByteArrayOutputStream();
            final DataOutputStream dos =
                new DataOutputStream(
                    baos);
            // Field order here is the contract loadSettings reads back; a new field must be added
            // at the same position on both sides.
            uiLocale.writeTo(dos);
            dos.writeBoolean(autoLocale);
            dos.writeUTF(searchText);
            language.write(dos);
            dos.writeBoolean(firstRun);
            dos.writeBoolean(virtualKeyboard);
            dos.writeBoolean(modified);
            dos.writeInt(catalogSize);
            // A null table is written as zero rows and each null row as a zero-length row, so the
            // loader never needs a null marker.
            if (table == null)
            {
                dos.writeInt(0);
            }
            else
            {
                dos.writeInt(table.length);
                for (int r = 0; r < table.length; r++)
                {
                    if (table[r] == null)
                    {
                        dos.writeInt(0);
                    }
                    else
                    {
                        dos.writeInt(table[r].length);
                        for (int c = 0; c < table[r].length; c++)
                        {
                            dos.writeInt(table[r][c]);
                        }
                    }
                }
            }
            dos.writeBoolean(hintShown);
            // The average is scaled to thousandths and the cast drops the remainder toward zero,
            // so 12.3456 is stored as 12345.
            dos.writeLong(
                (long) (TimedScreen.getAverageFps() * 1000L));
            dos.writeLong(TimedScreen.getSampleCount());
            dos.writeInt(catalogVersion);
            final byte[] data = baos.toByteArray();
            dos.close();
            baos.close();
            if (rs.getNumRecords() > 0)
            {
                rs.setRecord(1, data, 0, data.length);
            }
            else
            {
            rs.addRecord(data, 0, data.length);
            }
        }
        catch (final RecordStoreNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (final RecordStoreException e)
        {
            e.printStackTrace();
        }
        catch (final IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (final RecordStoreException e)
                {
                    e.printStackTrace();
                }
                rs = null;
            }
        }
    }
    
    public static synchronized String getVersion() { return version; }
    
    public static synchronized Language getUiLocale() { return uiLocale; }
    
    public static synchronized String getSearchText() { return searchText; }
    
    public static synchronized LangPair getLanguage() { return language; }
    
    public static synchronized String getLookupWord() { return lookupWord; }
    
    public static synchronized LangPair getFallbackLanguage()
    {
        return fallbackLanguage;
    }
    
    public static synchronized void setUiLocale(final Language uiLocale)
    {
        SaveManager.uiLocale = uiLocale;
    }
    
    /**
     * Builds new SavedRecord objects copying the four persisted fields, so callers can change the
     * copies without touching items; null elements are left out of the result.
     */
    public static Vector copyItems()
    {
        final Vector result = new Vector(items.size());
        for (int i = 0; i < items.size(); i++)
        {
            final SavedRecord original = (SavedRecord) items.elementAt(i);
            if (original != null)
            {
                final SavedRecord copy = new SavedRecord();
                copy.name = original.name;
                copy.storeIndex = original.storeIndex;
                copy.downloadedBytes = original.downloadedBytes;
                copy.complete = original.complete;
                result.addElement(copy);
            }
        }
        return result;
    }
    
    /**
     * Searches from the end and replaces the first element with the same name, else appends.
     * Because loadItems appends without checking, duplicates can exist, and the last one is the
     * one replaced; existing elements need non-null names for the equals call.
     */
    public static synchronized void putEntry(final StoredItem catalogEntry)
    {
        for (int i = entries.size() - 1; i >= 0; i--)
        {
            final StoredItem existing =
                (StoredItem) entries.elementAt(i);
            if (existing.name.equals(catalogEntry.name))
            {
                entries.setElementAt(catalogEntry, i);
                return;
            }
        }
        entries.addElement(catalogEntry);
    }
    
    /**
     * Only items is emptied; entries, prcSource and prcFolder are kept, and nothing is persisted
     * until saveItems runs.
     */
    public static synchronized void clearItems()
    {
        items.removeAllElements();
    }
    
    /**
     * Returns the element itself, not a copy, searching from the end so the last duplicate wins;
     * null when no name matches.
     */
    public static synchronized StoredItem findEntry(final String name)
    {
        for (int i = entries.size() - 1; i >= 0; i--)
        {
            final StoredItem catalogEntry =
                (StoredItem) entries.elementAt(i);
            if (catalogEntry.name.equals(name))
            {
                return catalogEntry;
            }
        }
        return null;
    }
    
    public static synchronized void setSearchText(final String searchText)
    {
        SaveManager.searchText = searchText;
    }
    
    public static synchronized void setLanguage(final LangPair language)
    {
        SaveManager.language = language;
    }
    
    public static synchronized int getPrcSource() { return prcSource; }
    
    public static synchronized void setPrcSource(final int prcSource)
    {
        SaveManager.prcSource = prcSource;
    }
    
    public static synchronized void setLookupWord(final String lookupWord)
    {
        SaveManager.lookupWord = lookupWord;
    }
    
    public static synchronized void setFallbackLanguage(
        final LangPair fallbackLanguage)
    {
        SaveManager.fallbackLanguage = fallbackLanguage;
    }
    
    /**
     * Calls equals on the argument, so item names may be null but the name passed in must not be.
     */
    public static synchronized SavedRecord findItem(final String name)
    {
        for (int i = items.size() - 1; i >= 0; i--)
        {
            final SavedRecord item =
                (SavedRecord) items.elementAt(i);
            if (name.equals(item.name))
            {
                return item;
            }
        }
        return null;
    }
    
    /**
     * Replaces the last element whose name matches, or appends; this is the same lookup order that
     * findItem uses.
     */
    public static synchronized void putItem(final SavedRecord record)
    {
        for (int i = items.size() - 1; i >= 0; i--)
        {
            final SavedRecord existing =
                (SavedRecord) items.elementAt(i);
            if (existing.name.equals(record.name))
            {
                items.setElementAt(record, i);
                return;
            }
        }
        items.addElement(record);
    }
    
    public static synchronized String getPrcFolder() { return prcFolder; }
    
    public static synchronized void setPrcFolder(final String prcFolder)
    {
        SaveManager.prcFolder = prcFolder;
    }
    
    public static synchronized boolean isAutoLocale() { return autoLocale; }
    
    public static synchronized void setAutoLocale(final boolean autoLocale)
    {
        SaveManager.autoLocale = autoLocale;
    }
    
    /**
     * None of the setters here marks the settings modified; while defaults are in use, a change
     * only reaches the state store after this is set to true.
     */
    public static synchronized void setModified(final boolean modified)
    {
        SaveManager.modified = modified;
    }
    
    public static synchronized boolean isModified() { return modified; }
    
    public static synchronized int getEntryIndex() { return entryIndex; }
    
    public static synchronized void setEntryIndex(final int entryIndex)
    {
        SaveManager.entryIndex = entryIndex;
    }
    
    public static synchronized boolean isVirtualKeyboard() { return virtualKeyboard; }
    
    public static synchronized void setVirtualKeyboard(final boolean virtualKeyboard)
    {
        SaveManager.virtualKeyboard = virtualKeyboard;
    }
    
    public static synchronized int getStorageKind() { return storageKind; }
    
    public static synchronized void setStorageKind(final int storageKind)
    {
        SaveManager.storageKind = storageKind;
    }
    
    public static synchronized String getStorageRoot() { return storageRoot; }
    
    public static synchronized void setStorageRoot(final String storageRoot)
    {
        SaveManager.storageRoot = storageRoot;
    }
    
    public static synchronized String getMessageTitle() { return messageTitle; }
    
    public static synchronized void setMessageTitle(final String messageTitle)
    {
        SaveManager.messageTitle = messageTitle;
    }
    
    public static synchronized String getMessageText() { return messageText; }
    
    /**
     * Clearing messagePrepared makes isMessagePrepared report false until setPreparedMessage
     * supplies a message for the new text.
     */
    public static synchronized void setMessageText(final String messageText)
    {
        SaveManager.messageText = messageText;
        messagePrepared = false;
    }
    
    public static synchronized int getLookupMode() { return lookupMode; }
    
    public static synchronized void setLookupMode(final int lookupMode)
    {
        SaveManager.lookupMode = lookupMode;
    }
    
    // Each table row holds the key followed by its values.
    public static synchronized boolean readRow(final int key, final int[] values)
    {
        // The length of values decides the row shape: with three values, only a row of four ints,
        // [key, v0, v1, v2], matches.
        if (values == null)
        {
            return false;
        }
        if (table == null)
        {
            return false;
        }
        int row = -1;
        for (int i = 0; i < table.length; i++)
        {
            // writeRow fills the first null slot before growing the table, so a null row marks the
            // end of the rows in use and stops the search.
            if (table[i] == null)
            {
                row = -1;
                break;
            }
            if (table[i][0] == key)
            {
                row = i;
                break;
            }
        }
        if (-1 == row)
        {
            return false;
        }
        // A key found with a different row length returns false and leaves values unchanged.
        if (table[row].length != values.length + 1)
        {
            return false;
        }
        // Copying starts at index 1 so the key in index 0 is skipped.
        System.arraycopy(table[row], 1, values, 0, values.length);
        return true;
    }
    
    /**
     * Stores values under key, reusing the row with that key or else the first null slot; when
     * neither exists the table grows by one row.
     */
    public static synchronized void writeRow(final int key, final int[] values)
    {
        if (values == null)
        {
            return;
        }
        if (table == null)
        {
            // A one-slot table with a null row, so the search below picks slot 0 for the first
            // key.
            table = new int[1][];
        }
        int row = -1;
        for (int i = 0; i < table.length; i++)
        {
            if (table[i] == null)
            {
                row = i;
                break;
            }
            if (table[i][0] == key)
            {
                row = i;
                break;
            }
        }
        if (-1 == row)
        {
            // Grows by exactly one row; the old row references are copied, not their contents.
            final int[][] bigger = new int[table.length + 1][];
            System.arraycopy(table, 0, bigger, 0, table.length);
            row = table.length;
            table = bigger;
        }
        if (table[row] == null)
        {
            // A new row is always four ints, a key plus three values, so for a new row the length
            // check below only passes when values holds three elements; otherwise the zero-filled
            // row stays in place.
            table[row] = new int[4];
        }
        if (table[row].length != values.length + 1)
        {
            return;
        }
        // The key is written on every call, which also labels a row freshly taken from a null
        // slot.
        table[row][0] = key;
        System.arraycopy(values, 0, table[row], 1, values.length);
    }
    
    public static boolean isHintShown() { return hintShown; }
    
    public static void setHintShown(final boolean hintShown)
    {
        SaveManager.hintShown = true;
    }
    
    public static int getCatalogVersion() { return catalogVersion; }
    
    public static void setCatalogVersion(final int catalogVersion)
    {
        SaveManager.catalogVersion = catalogVersion;
    }
    
    public static MenuState getPreparedMessage()
    {
        return preparedMessage;
    }
    
    public static void setPreparedMessage(final MenuState message)
    {
        // The flag stays set until setMessageText clears it.
        preparedMessage = message;
        messagePrepared = true;
    }
    
    public static boolean isMessagePrepared()
    {
        return messagePrepared;
    }

    public static int getPos() { return pos; }
    public static void setPos(int v) { pos = v; }

    public static int getStorageChoice() { return storageChoice; }
    public static void setStorageChoice(int v) { storageChoice = v; }

    public static String getDirectory() { return directory; }
    public static void setDirectory(String v) { directory = v; }

    public static int getSlot() { return slot; }
    public static void setSlot(int v) { slot = v; }

    /**
     * Refills roots from FileSystemRegistry.listRoots, reusing the vector if it already exists.
     */
    public static void loadRoots()
    {
        if (roots == null) {
            roots = new Vector();
        } else {
            roots.removeAllElements();
        }
        Enumeration e;
        try {
            e = FileSystemRegistry.listRoots();
        } catch (SecurityException ex) {
            // When listing is refused, roots has already been created or cleared, so it stays
            // empty rather than null.
            return;
        }
        while (e.hasMoreElements()) {
            roots.addElement(e.nextElement());
        }
    }

    /**
     * Null means loadRoots has never run; otherwise a new vector holding the same root elements is
     * returned, so callers can change it without affecting roots.
     */
    public static Vector getRoots()
    {
        if (roots == null) return null;
        final Vector result = new Vector(roots.size());
        for (int i = 0; i < roots.size(); i++) {
            result.addElement(roots.elementAt(i));
        }
        return result;
    }

    public static boolean isSigned() { return signed; }
    public static void setSigned(boolean v) { signed = v; }

    public static int getCatalogSize() { return catalogSize; }
    public static void setCatalogSize(int v) { catalogSize = v; }

    public static String getTargetLabel() { return targetLabel; }
    public static void setTargetLabel(String v) { targetLabel = v; }

    public static void addToHistory(HistoryEntry entry)
    {
        // Null entries are ignored so history only receives real entries.
        if (entry != null)
        {
            history.add(entry);
        }
    }

}
