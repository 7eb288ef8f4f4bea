/*
 * Runs as a task that opens the dictionary entry the saved settings point to and hands it to the
 * main screen. It uses the engine's dictionary, or its parent when the saved fallback pair
 * differs, and builds a HistoryEntry addressed by lookup word, entry index or parsed entry line
 * before adding it to SaveManager's history. Failures run command 4; unexpected errors in modes 0
 * and 1 instead clear the saved source and run command 16 with an error message. Success forces
 * command 23. setHandler must be called before the task runs, since doWork uses the handler on
 * every path.
 */
import app.codec.DictionaryException;
import app.codec.SpellDictionary;
import app.codec.TextCodec;

public final class PrcInitTask extends TaskRunner
{
    // Singleton part
    private static PrcInitTask instance = null;

    /**
     * Creates the single instance on the first call and returns it afterwards.
     */
    public static PrcInitTask getInstance()
    {
        if (instance == null) instance = new PrcInitTask();
        return instance;
    }

    /**
     * Screen that receives command ids; set only through setHandler.
     */
    private static MainScreen handler = null;

    private PrcInitTask()
    {
    }

    protected final void doWork()
    {
        SaveManager.addToHistory(null);
        LangPair lookupPair;
        LangPair currentPair;
        String word = null;

        SpellDictionary dictionary = handler.getApp().getEngine();

        int srcLang = dictionary.getDictionary().getFromCode();
        int dstLang = dictionary.getDictionary().getToCode();

        currentPair = new LangPair(srcLang, dstLang);
        lookupPair = SaveManager.getFallbackLanguage();
        // When the saved fallback pair differs from the engine dictionary's pair, the parent
        // dictionary is used; if there is none, command 4 runs.
        if (!lookupPair.equals(currentPair))
            dictionary = (SpellDictionary) dictionary.getParent();
        if (dictionary == null)
        {
            handler.executeCommandId(4);
            return;
        }
        final HistoryEntry entry = new HistoryEntry();
        entry.setContent(dictionary);
        // Mode 0 looks up a saved word, mode 1 opens a saved entry index, and any other mode
        // parses the entry at the saved index.
        switch (SaveManager.getLookupMode())
        {
            case 0:
                char[] query;
                String lookupWord = SaveManager.getLookupWord();
                query = new char[lookupWord.length() + 1];
                lookupWord.getChars(0, lookupWord.length(), query, 0);
                try
                {
                    int index = dictionary.findIndex(query);
                    char[] wordChars = dictionary.getWordChars(index, 0);
                    // If the entry findIndex returns does not compare equal to the query, the word
                    // goes to search instead: the language is set to the fallback pair, the search
                    // text is set, and command 4 runs.
                    if (dictionary.compareWords(wordChars, query) != 0)
                    {
                        SaveManager.setLanguage(SaveManager.getFallbackLanguage());
                        SaveManager.setSearchText(SaveManager.getLookupWord());
                        handler.executeCommandId(4);
                        return;
                    }
                    // Among the following entries that compareWords treats as equal, the first one
                    // for which TextCodec.compareStrings returns 0 is chosen, else the first equal
                    // one. If findIndex gives 40, entries 40 to 42 are equal and only 41 passes
                    // compareStrings, index 41 is used.
                    final int firstMatch = index;
                    boolean found = false;
                    do
                    {
                        if (0 == TextCodec.compareStrings(wordChars, query))
                        {
                            found = true;
                            break;
                        }
                        // Stops before getCount(), so getWordChars is not asked for an index past
                        // the last entry.
                        if (++index >= dictionary.getDictionary().getCount()) break;
                        wordChars = dictionary.getWordChars(index, 0);
                    }
                    while (dictionary.compareWords(wordChars, query) == 0);

                    if (!found) index = firstMatch;

                    word = dictionary.getWord(index, 1);
                    entry.setAddress(word);
                    SaveManager.addToHistory(entry);
                }
                catch (final DictionaryException exc)
                {
                    exc.printStackTrace();
                    handler.executeCommandId(4);
                    return;
                }
                catch (final Exception exc)
                {
                    SaveManager.setPrcSource(0);
                    SaveManager.setPrcFolder("");
                    SaveManager.saveItems();
                    SaveManager.setMessageText(Localization.getString("shdd.error.cant_init_downloaded_prc"));
                    SaveManager.setMessageTitle(Localization.getString("shdd.error"));
                    handler.executeCommandId(16);
                    return;
                }
                break;

            case 1:
                try
                {
                    int wordIndex = SaveManager.getEntryIndex();
                    word = dictionary.getWord(wordIndex, 1);
                    entry.setAddress(word);
                    SaveManager.addToHistory(entry);
                }
                catch (final DictionaryException exc)
                {
                    exc.printStackTrace();
                    handler.executeCommandId(4);
                    return;
                }
                catch (final Exception exc)
                {
                    SaveManager.setPrcSource(0);
                    SaveManager.setPrcFolder("");
                    SaveManager.saveItems();
                    SaveManager.setMessageText(Localization.getString("shdd.error.cant_init_downloaded_prc"));
                    SaveManager.setMessageTitle(Localization.getString("shdd.error"));
                    handler.executeCommandId(16);
                    return;
                }
                break;

            default:
                // Only DictionaryException is caught here, and word stays null.
                try
                {
                    int entryIndex = SaveManager.getEntryIndex();
                    dictionary.parseEntries(entryIndex);
                    entry.markVisited(true);
                    entry.setAddress(dictionary.readLine(entryIndex));
                    SaveManager.addToHistory(entry);
                }
                catch (DictionaryException exc)
                {
                    exc.printStackTrace();
                    handler.executeCommandId(4);
                    return;
                }
        }
        // A cancelled task returns before touching recent history or forcing the next command.
        if (isCancelled()) return;

        // Only modes 0 and 1 set word, so only they add it to recent history under the fallback
        // pair.
        if (SaveManager.getLookupMode() != 2 && word != null)
            RecentHistory.push(word, SaveManager.getFallbackLanguage());
        handler.forceCommand(handler.findCommand(23));
    }

    public static void setHandler(final MainScreen handler)
    {
        PrcInitTask.handler = handler;
    }
}
