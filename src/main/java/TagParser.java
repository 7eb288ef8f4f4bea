/*
 * Parses one markup tag string that starts with '<' and reports it to the handler. A closing tag
 * yields a single end-tag callback. An opening tag yields a start-tag callback with a table of
 * attributes, then an end-tag callback when the tag is a label or ends in "/>". The handler must
 * be set before parsing such input, and one position index walks the string throughout.
 */
import java.util.Hashtable;

public final class TagParser {
    /**
     * Receives every callback and is kept across parse calls.
     */
    private TagHandler handler;
    
    /**
     * Example: "<Cell 20 align='left'>" gives name "cell" and attributes {width=20, align=left},
     * with only onStartTag called.
     */
    public final void parse(String tag) {
        if (tag == null || tag.length() == 0 || tag.charAt(0) != '<') {
            return;
        }
        String closeTag;
        int pos;
        int length = tag.length();        
        
        // close tag
        if (tag.charAt(1) == '/') {
            // The name runs between "</" and the first '>' and keeps its case, unlike open-tag
            // names, which are lowercased.
            closeTag = tag.substring(2, tag.indexOf('>'));
            handler.onEndTag(closeTag);
            return;
        }
        
        // open tag
        int nameEnd = 1;
        // The pre-increment starts the scan at index 2, so the character after '<' always belongs
        // to the name.
        while (++nameEnd < length) {
            char c = tag.charAt(nameEnd);
            if (c == '=' || isSeparator(c) || c == '>' || c == '/') {
                break;
            }
        }
        String name = tag.substring(1, nameEnd).toLowerCase();
        pos = nameEnd;

        Hashtable attributes = new Hashtable();
        char quote = '"';
        
        // In the form "<name='v'>", the value is stored under the tag name itself.
        if (tag.charAt(pos) == '=') {
            // first att is unnamed
            pos++;
            char c = tag.charAt(pos);
            // The opening quote character is skipped either way; only a leading '\'' switches the
            // closing quote.
            if (c == '\'') {
                quote = '\'';
            }
            pos++;
            int end = tag.indexOf(quote, pos);
            String value = tag.substring(pos, end);
            attributes.put(name, value);
            pos = end + 1;
        }
        // label tags and self-closing tags are closed right away
        boolean complete = name.equalsIgnoreCase("label") || tag.endsWith("/>");
        while (pos < length) {
            // skip spaces
            for (;pos < length && isSeparator(tag.charAt(pos)); pos++){
            }
            if (pos >= length) {
                break;
            }

            // name of attribute
            StringBuffer buffer = new StringBuffer();
            char c = tag.charAt(pos);
            while (true) {
                if (pos >= length || isSeparator(c) || c == '=' || c == '>' || c == '/') {
                    break;
                }
                buffer.append(c);
                pos++;
                if (pos < length) {
                    c = tag.charAt(pos);
                }
            }
            
            if (pos < length && tag.charAt(pos) == '=') {
                pos++;
                c = tag.charAt(pos);
                // The quote is reset for each attribute because the first unnamed value may have
                // switched it.
                quote = '"';
                if (c == '\'') {
                    quote = '\'';
                }
                
                // parse attrs will follow format: "<attr_name> = <value>"
                pos++;
                int end = tag.indexOf(quote, pos);
                String value = tag.substring(pos, end);
                attributes.put(buffer.toString().toLowerCase(), value);
                pos = end + 1;
            } else {
                // value without a name; for a cell it is the width
                if (buffer.length() > 0) {
                    if (name.equalsIgnoreCase("cell")) {
                        // For any other tag, the key uses the current table size, so "<b x y>"
                        // gives attribute0=x and attribute1=y.
                        attributes.put("width", buffer.toString());
                    } else {
                        // attr will follow format: <value1> <value2> <value3>
                        attributes.put("attribute" + attributes.size(), buffer.toString().toLowerCase());
                    }
                }
                if (pos < length && isSeparator(tag.charAt(pos))) {
                    pos++;
                } else {
                    // Any other character, such as '>' or '/', ends attribute parsing.
                    break;
                }
            }            
        }
        
        handler.onStartTag(name, attributes);
        if (complete) {
            handler.onEndTag(name);
        }
    }
    
    public final void setHandler(TagHandler handler) {
        this.handler = handler;
    }
    
    /**
     * Only space and tab count; line breaks do not.
     */
    private static boolean isSeparator(char ch) {
        switch (ch) {
            case ' ':
            case '\t':
                return true;
            default:
        }
        return false;
    }
}
