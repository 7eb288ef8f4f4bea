import java.util.Hashtable;

final class LabelTagHandler implements TagHandler
{
    private final HtmlTextBuilder owner;

    LabelTagHandler(HtmlTextBuilder r)
    {
        owner = r;
    }

    public final void onEndTag(final String tag)
    {
        // left empty
    }

    public final void onStartTag(final String stag,
                                 final Hashtable t)
    {
        if (stag.equalsIgnoreCase("label"))
        {
            String link;
            if ((link = (String)t.get("label")) == null)
                return;
            if (SaveManager.getLastError().equals(link))
            {
                SaveManager.setLastError(null);
                HtmlTextBuilder.markSkipNext(owner, true);
            }
        }
    }
}
