import app.codec.DictionaryException;
import app.codec.SpellDictionary;
import app.codec.TextCodec;

public final class PrcInitTask extends TaskRunner
{
    // Singleton part
    private static PrcInitTask instance = null;

    public static PrcInitTask getInstance()
    {
        if (instance == null) instance = new PrcInitTask();
        return instance;
    }

    private static MainScreen handler = null;

    private PrcInitTask()
    {
    }

    protected final void doWork()
    {
        SaveManager.addToHistory((HistoryEntry) null);
        LangPair langPair;
        LangPair langPair2;
        String word = null;

        SpellDictionary sdict = handler.getApp().getEngine();

        int srcLang = sdict.getDictionary().getOffset();
        int dstLang = sdict.getDictionary().getFlags();

        langPair2 = new LangPair(srcLang, dstLang);
        langPair = SaveManager.getFallbackLanguage();
        if (!langPair.equals(langPair2))
            sdict = (SpellDictionary) sdict.getParent();
        if (sdict == null)
        {
            handler.executeCommandId(4);
            return;
        }
        final HistoryEntry entry = new HistoryEntry();
        entry.setContent(sdict);
        switch (SaveManager.getLookupMode())
        {
            case 0:
                char[] query1;
                String term = SaveManager.getLookupWord();
                query1 = new char[term.length() + 1];
                term.getChars(0, term.length(), query1, 0);
                try
                {
                    int i1 = sdict.findIndex(query1);
                    char[] wordch = sdict.getWordChars(i1, 0);
                    if (sdict.compareWords(wordch, query1) != 0)
                    {
                        SaveManager.setLanguage(SaveManager.getFallbackLanguage());
                        SaveManager.setSearchText(SaveManager.getLookupWord());
                        handler.executeCommandId(4);
                        return;
                    }
                    final int origRef = i1;
                    boolean foundIt = false;
                    do
                    {
                        if (0 == TextCodec.compareStrings(wordch, query1))
                        {
                            foundIt = true;
                            break;
                        }
                        if (++i1 >= sdict.getDictionary().getCount()) break;
                        wordch = sdict.getWordChars(i1, 0);
                    }
                    while (sdict.compareWords(wordch, query1) == 0);

                    if (!foundIt) i1 = origRef;

                    word = sdict.getWord(i1, 1);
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
                    word = sdict.getWord(wordIndex, 1);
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
                try
                {
                    int level = SaveManager.getEntryIndex();
                    sdict.parseEntries(level);
                    entry.markVisited(true);
                    entry.setAddress(sdict.readLine(level));
                    SaveManager.addToHistory(entry);
                }
                catch (DictionaryException exc)
                {
                    exc.printStackTrace();
                    handler.executeCommandId(4);
                    return;
                }
        }
        if (isCancelled()) return;

        if (SaveManager.getLookupMode() != 2 && word != null)
            RecentHistory.push(word, SaveManager.getFallbackLanguage());
        handler.forceCommand(handler.findCommand(23));
    }

    public static void setHandler(final MainScreen handler)
    {
        PrcInitTask.handler = handler;
    }
}
