package app.codec;

// ============================ KeyValidator ============================
// STAND-IN. The maker's registration-key algorithm is not in this tree.
// This class only splits a key "<prefix><4 chars>-<n>-<n>-<n>" into its
// parts (the serial from the 4 chars, three key words) and refuses every
// key: validate() always returns false, so no copy is ever registered.
public final class KeyValidator {

    private int     serial;
    private int[]   keyWords = new int[3];
    private boolean flag;                 // a key the maker has withdrawn

    public final boolean validate(String key, String prefix) {
        if (key == null || !key.startsWith(prefix) || key.length() < prefix.length() + 4)
            return false;
        for (int i = 0; i < 4; i++)
            serial = serial << 8 | key.charAt(prefix.length() + i) & 255;
        int pos = prefix.length() + 4;
        try {
            for (int i = 0; i < 3; i++) {
                if (pos >= key.length() || key.charAt(pos) != '-')
                    return false;
                int end = key.indexOf('-', pos + 1);
                if (end < 0) end = key.length();
                keyWords[i] = Integer.parseInt(key.substring(pos + 1, end));
                pos = end;
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return false;   // the check of the parts is the maker's
    }

    public final boolean isFlagSet()   { return flag; }

    public final int     getSerial()   { return serial; }

    public final int[]   getKeyWords() { return keyWords; }
}
