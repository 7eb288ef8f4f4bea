/*
 * Callbacks for parsed tags: start tags with attributes, end tags by name.
 */
import java.util.Hashtable;

public interface TagHandler
{	
	void onEndTag(String tag);
	
    void onStartTag(String tag, Hashtable attributes);
}
