import java.util.Hashtable;

public final class TagParser {
    private ResultListener handler;
    
    public final void parse(String tag) {
        if (tag == null || tag.length() == 0 || tag.charAt(0) != '<') {
            return;
        }
        String closeTag;
        int xtagStart;
        int l = tag.length();        
        
        // close tag
        if (tag.charAt(1) == '/') {
            closeTag = tag.substring(2, tag.indexOf('>'));
            handler.onText(closeTag);
            return;
        }
        
        // open tag
        int p = 1;
        while (++p < l) {
            char c = tag.charAt(p);
            if (c == '=' || isSeparator(c) || c == '>' || c == '/') {
                break;
            }
        }
        String xtag = tag.substring(1, p).toLowerCase();
        xtagStart = p;

        Hashtable h = new Hashtable();
        char quote = '"';
        
        if (tag.charAt(xtagStart) == '=') {
            // first att is unnamed
            xtagStart++;
            char c = tag.charAt(xtagStart);
            if (c == '\'') {
                quote = '\'';
            }
            xtagStart++;
            int end = tag.indexOf(quote, xtagStart);
            String value = tag.substring(xtagStart, end);
            h.put(xtag, value);
            xtagStart = end + 1;
        }
        // label tags and self-closing tags are closed right away
        boolean complete = xtag.equalsIgnoreCase("label") || tag.endsWith("/>");
        while (xtagStart < l) {
            // skip spaces
            for (;xtagStart < l && isSeparator(tag.charAt(xtagStart)); xtagStart++){
            }
            if (xtagStart >= l) {
                break;
            }

            // name of attribute
            StringBuffer buffer = new StringBuffer();
            char c = tag.charAt(xtagStart);
            while (true) {
                if (xtagStart >= l || isSeparator(c) || c == '=' || c == '>' || c == '/') {
                    break;
                }
                buffer.append(c);
                xtagStart++;
                if (xtagStart < l) {
                    c = tag.charAt(xtagStart);
                }
            }
            
            if (xtagStart < l && tag.charAt(xtagStart) == '=') {
                xtagStart++;
                c = tag.charAt(xtagStart);
                quote = '"';
                if (c == '\'') {
                    quote = '\'';
                }
                
                // parse attrs will follow format: "<attr_name> = <value>"
                xtagStart++;
                int end = tag.indexOf(quote, xtagStart);
                String value = tag.substring(xtagStart, end);
                h.put(buffer.toString().toLowerCase(), value);
                xtagStart = end + 1;
            } else {
                // value without a name; for a cell it is the width
                if (buffer.length() > 0) {
                    if (xtag.equalsIgnoreCase("cell")) {
                        h.put("width", buffer.toString());
                    } else {
                        // attr will follow format: <value1> <value2> <value3>
                        h.put("attribute" + h.size(), buffer.toString().toLowerCase());
                    }
                }
                if (xtagStart < l && isSeparator(tag.charAt(xtagStart))) {
                    xtagStart++;
                } else {
                    break;
                }
            }            
        }
        
        handler.onTextWith(xtag, h);
        if (complete) {
            handler.onText(xtag);
        }
    }
    
    public final void setHandler(ResultListener listener) {
        handler = listener;
    }
    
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
