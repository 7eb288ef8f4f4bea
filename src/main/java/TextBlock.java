/*
 * Holds one run of text with its style, layout position and kind; the kind comes from the block
 * header's flags (0, 1 and 2 kept, 3 mapped to 8, anything else 6).
 */
import app.codec.BlockHeader;
import app.codec.TextCodec;
import app.widget.Font;

final class TextBlock
{
	String text;
	boolean bold;
	boolean italic;
	boolean underline;
	byte sizeClass;
	byte verticalAlign;
	int color;
	byte kind;
	boolean newParagraph;
	short pixelWidth;
	short x;
	int y;
	boolean spaceBefore;
	boolean centered;
	String href;
	boolean preformatted;
	Font font;

    public TextBlock() {}

    /**
     * Copies text, style and kind only; newParagraph, spaceBefore, pixelWidth, x, y and font keep
     * their defaults.
     */
    public TextBlock(TextBlock other)
    {
        text = other.text;
        bold = other.bold;
        italic = other.italic;
        underline = other.underline;
        sizeClass = other.sizeClass;
        verticalAlign = other.verticalAlign;
        color = other.color;
        kind = other.kind;
        centered = other.centered;
        href = other.href;
        preformatted = other.preformatted;
    }

    /**
     * Tabs are turned into spaces in the caller's buffer itself, up to TextCodec.charLength,
     * before the text is taken.
     */
    public TextBlock(final char[] buffer,
              final BlockHeader header)
    {
        int length = TextCodec.charLength(buffer);

		for (int i = 0; i < length; i++)
			if (buffer[i] == '\t')
				buffer[i] = ' ';
		text = new String(buffer, 0, length);
		bold = header.isBold();
		italic = header.isItalic();
        verticalAlign = (byte)header.getVerticalAlign();
		sizeClass = (byte)header.getSizeClass();
		color = header.getColor();
		underline = header.isUnderlined();
		kind = 6;
		switch (header.getFlags())
		{
            case 0:
                kind = 0;
                break;

            case 1:
                kind = 1;
                break;

            case 2:
                kind = 2;
                break;

            case 3:
                kind = 8;
                break;
        }
    }
}
