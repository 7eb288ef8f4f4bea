import app.codec.BlockHeader;
import app.codec.IndexedHeader;

final class MenuState extends HtmlTextBuilder
{
	public final boolean encode(IndexedHeader dict, BlockHeader header, char[] input, int inputOffset, int inputLen)
	{
		if (inputOffset == 0)
		{
			SaveManager.setPos(0);
			SaveManager.history.clear();
			SaveManager.state = this;
			
			blocks.removeAllElements();
			TextBlock textBlock = new TextBlock();
			if ("".length() > 0)
				textBlock.text = "";
			else
				textBlock.text = IntTable.fetchText(dict);
			textBlock.kind = 3;
			textBlock.color = 0xffffff;
			textBlock.sizeClass = 2;
			blocks.addElement(textBlock);
			textBlock = new TextBlock();
			textBlock.text = Localization.getString("IDS_STR_DEMO_DICT");
			textBlock.kind = 6;
			textBlock.color = 0;
			textBlock.sizeClass = 0;
			textBlock.newParagraph = true;
			blocks.addElement(textBlock);
			TimedScreen.setFrameCount(inputLen);
		}

		return true;
	}

	public final void reset2()
	{
		blocks.removeAllElements();
		pendingBreak = true;
	}
	
	public final void addItem(String label, byte indent, boolean leftAligned, boolean preformatted,
			int color, boolean animated, boolean floated, boolean hasBorder, boolean isLink,
			String target, boolean forceWrap)
	{
		TextBlock textBlock = new TextBlock();
		textBlock.kind = (floated ? (byte) 0 : (byte) 6);
		textBlock.text = label;
		textBlock.bold = leftAligned;
		textBlock.italic = false;
		textBlock.color = color;
		textBlock.sizeClass = indent;
		textBlock.newParagraph = animated || pendingBreak;
		textBlock.link = hasBorder;
		textBlock.underline = isLink;
		textBlock.href = target;
		textBlock.preformatted = !forceWrap;
		pendingBreak = false;
		blocks.addElement(textBlock);
	}

	final void reset()
	{
		TextBlock prev = (TextBlock) blocks.elementAt(0);
		for (int i = 1; i < blocks.size(); ++i)
		{
			TextBlock next = (TextBlock) blocks.elementAt(i);
			if (next.link != prev.link)
				next.newParagraph = true;
			prev = next;
		}
	}
}
