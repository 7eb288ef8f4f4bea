/*
 * Watches label tags while a saved target label is being sought: when a label attribute equals
 * SaveManager's target, the target is cleared and the owning builder marks its next block to start
 * a paragraph.
 */
import java.util.Hashtable;

final class LabelTagHandler implements TagHandler
{
    private final HtmlTextBuilder owner;

    LabelTagHandler(HtmlTextBuilder builder)
    {
        owner = builder;
    }

    public final void onEndTag(final String tag)
    {
        // left empty
    }

    public final void onStartTag(final String tag,
                                 final Hashtable attrs)
    {
        if (tag.equalsIgnoreCase("label"))
        {
            String label;
            if ((label = (String)attrs.get("label")) == null)
                return;
            if (SaveManager.getTargetLabel().equals(label))
            {
                SaveManager.setTargetLabel(null);
                HtmlTextBuilder.markSkipNext(owner, true);
            }
        }
    }
}
