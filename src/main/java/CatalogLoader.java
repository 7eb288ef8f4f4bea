/*
 * Loads the update catalog from a serialized record in a record store. Failing that, it parses a
 * bundled XML resource and saves the result back to the store. parseCatalog drives a pull parser
 * over the document. It hands the catalog element to parseCatalogDoc, which builds one UpdateEntry
 * per product, and the shell element to parseShell, which fills descriptive texts. Both prefer the
 * current locale's texts, then English, then any other. The instance side is a menu node whose
 * activation ends the application, and formatSize renders byte counts for display.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import app.io.stream.InputStreamWrapper;
import app.ui.Command2;
import app.ui.Node;
import app.widget.UiUtil;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CatalogLoader implements Node
{
	/**
	 * Set only by the SlovoEd constructor; activate needs it.
	 */
	private SlovoEd app;

	public CatalogLoader()
	{
	}
	
	/**
	 * Returns the stored catalog when record 1 reads cleanly. Otherwise it returns the catalog
	 * parsed from the bundled resource, or null if that resource is absent.
	 */
	static UpdateInfo loadState()
	{
		RecordStore rs = null;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		
		try
		{
			// With false, a missing store raises RecordStoreNotFoundException instead of creating
			// an empty store, which sends control to the resource fallback below.
			rs = RecordStore.openRecordStore(AppConfig.catalogStoreName, false);			
			bais = new ByteArrayInputStream(rs.getRecord(1));
			dis = new DataInputStream(bais);
			
			UpdateInfo ui = new UpdateInfo();
			ui.readFrom(dis);
			return ui;
		}
		catch (RecordStoreNotFoundException e) { e.printStackTrace(); }
		catch (RecordStoreException e) { e.printStackTrace(); }
		catch (IOException e) { e.printStackTrace(); }
		finally
		{
			// The streams and the store are closed on every path, including the successful return
			// above.
			if (dis != null)
				try { dis.close(); } catch (IOException e) { e.printStackTrace(); }
			if (bais != null)
				try { bais.close(); } catch (IOException e) { e.printStackTrace(); }
			if (rs != null)
				try { rs.closeRecordStore(); } catch (RecordStoreException e) { e.printStackTrace(); }
		}
		
		// Reached only when no usable stored record exists; fonts and animators are released and
		// garbage collection is requested before the XML parse.
		UiUtil.clearFonts();
		MainScreen.stopAnimators();
		System.gc();
		try { Thread.sleep(1000); } catch (InterruptedException e) { e.printStackTrace(); }
		
		UpdateInfo ui = new UpdateInfo();

		// no stored record, or one that failed to read: the bundled catalog
		InputStream dataStream = ui.getClass().getResourceAsStream("/catalog.xml");
		if (dataStream == null) 
			return null;
		InputStreamWrapper dataReader = new InputStreamWrapper(dataStream);
		// With initial true, shell texts are skipped and every file entry gets the fixed default
		// date.
		parseCatalog(dataReader, ui, true);
		try { dataStream.close(); } catch (IOException e) { e.printStackTrace(); }
		try { dataReader.close(); } catch (IOException e) { e.printStackTrace(); }
		
		rs = null;
		try
		{
			// With true, the store is created if needed, so the parsed catalog can be written back
			// for the next call to read.
			rs = RecordStore.openRecordStore(AppConfig.catalogStoreName, true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final DataOutputStream dos = new DataOutputStream(baos);
			ui.writeTo(dos);
			final byte[] buffer = baos.toByteArray();
			dos.close();
			baos.close();
			// Overwrites record 1 when the store already holds records, otherwise adds the first
			// record.
			if (rs.getNumRecords() > 0)
				rs.setRecord(1, buffer, 0, buffer.length);
			else
				rs.addRecord(buffer, 0, buffer.length);
			SaveManager.setCatalogSize(ui.entries.size());
			SaveManager.saveSettings();

			return ui;			
		}
		catch (Exception e) { e.printStackTrace(); }
		finally
		{
			if (rs != null)
				try { rs.closeRecordStore(); } catch (RecordStoreException e) { e.printStackTrace(); }
		}

		// Reached when writing to the store fails; the parsed catalog is still returned, only not
		// persisted.
		return ui;
	}
	
	/**
	 * Clears or creates ui.entries first, so entries from an earlier parse never survive. Only the
	 * listed exceptions are caught and printed, leaving ui with whatever was parsed before the
	 * failure. Other runtime exceptions, such as NumberFormatException from a non-numeric id,
	 * reach the caller.
	 */
	public static void parseCatalog(InputStream in, UpdateInfo ui, boolean initial)
	{
		if (ui.entries == null)
			ui.entries = new Vector(10, 20);
		else
			ui.entries.removeAllElements();
		
		InputStreamReader isr = null;
		try
		{
			isr = new InputStreamReader(in, "UTF-8");
			KXmlParser xp = new KXmlParser();
			xp.setInput(isr);
			
			// The nested parsers return with the parser on the element's end tag, so next() here
			// resumes after that element.
			for (int event = xp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xp.next())
			{
				String tag = xp.getName();
				switch (event)
				{
					case XmlPullParser.START_TAG:
						if (tag.equals("catalog"))
							parseCatalogDoc(xp, ui, initial);
						else if (tag.equals("shell") && !initial)
							parseShell(xp, ui);
						break;
				}
			}
		}
		catch (SecurityException e) { e.printStackTrace(); }
		catch (NullPointerException e) { e.printStackTrace(); }
		catch (IOException e) { e.printStackTrace(); }
		catch (XmlPullParserException e) { e.printStackTrace(); }
		finally { try { if (isr != null) isr.close(); } catch (IOException e) { e.printStackTrace(); } }
	}

	/**
	 * Starts on the shell start tag and consumes events up to its end tag; reaching the document
	 * end first throws IOException.
	 */
	private static void parseShell(XmlPullParser xp, UpdateInfo ui) throws XmlPullParserException, IOException
	{
		int event = xp.getEventType();
		boolean foundMainLang = false;
		int readStrings = 0;
		String mainLang = Localization.getLocale().getName();
		String stringsLocale = null;
		
		while(event != XmlPullParser.END_DOCUMENT)
		{
			String tag = xp.getName();
			switch(event) 
			{
				case XmlPullParser.START_TAG:
	                // A strings block is chosen by its locale. The current locale's name wins and
	                // locks out every later block; otherwise English is taken, and any other
	                // locale only while no English block has been chosen. Example: if no block
	                // matches the locale and the blocks are French, English, German, then French
	                // is read, English overwrites it and German is skipped.
	                if(tag.equals("strings"))
	                {
	                	if (foundMainLang)
	                	{
	                		readStrings = 0;
	                		break;
	                	}
	                	// A strings tag without a locale attribute makes code null and raises
	                	// NullPointerException, which parseCatalog catches.
	                	String code = xp.getAttributeValue(null, "locale");
	                    if (code.equals(mainLang))
	                    {
	                    	stringsLocale = code;
	                    	foundMainLang = true;
	                    	readStrings = 1;
	                    }
	                    else if (code.equals("English"))
	                    {
	                    	stringsLocale = code;
	                    	readStrings = 1;
	                    }
	                    else if (stringsLocale == null || !stringsLocale.equals("English"))
	                    {
	                        stringsLocale = code;
	                        readStrings = 1;
	                    }
	                    else
	                    	readStrings = 0;
	                    break;
	                }
	                // Tags inside an unselected strings block are ignored; readStrings acts as a
	                // boolean flag.
	                if (readStrings == 0)
	                	break;
	                
	                // Each field is overwritten by every selected block that has it, so a later
	                // selected block wins field by field.
	                if(tag.equals("description"))
	                	ui.description = readText(xp);
	                else if (tag.equals("changes"))
	                	ui.changes = readText(xp);
	                else if (tag.equals("conditions"))
	                    ui.conditions = readText(xp);
	                break;
	                
	            case XmlPullParser.END_TAG:
	            	if (tag.equals("shell"))
	                	return;
	                break;

            default:
            	break;
			}
			event = xp.next();
		}
        
		throw new IOException();
	}

	/**
	 * Entered on the catalog start tag; reads its id and version, then builds entries until the
	 * catalog end tag. A missing or non-numeric id, version, priority or size makes parseInt throw
	 * NumberFormatException.
	 */
	private static void parseCatalogDoc(XmlPullParser xp, UpdateInfo ui, boolean initial) throws XmlPullParserException, IOException
	{
        ui.code = Integer.parseInt(xp.getAttributeValue(null, "id"));
        ui.version = Integer.parseInt(xp.getAttributeValue(null, "version"));
        int event = xp.getEventType();
        boolean foundMainLang = false;
        String mainLang = Localization.getLocale().getName();
        UpdateEntry entry = null;
        theLoop:
        while(event != XmlPullParser.END_DOCUMENT)
		{
			String tag = xp.getName();
			switch(event) 
			{
				case XmlPullParser.START_TAG:
                	if(tag.equals("product"))
                	{
						entry = new UpdateEntry();
						entry.productId = Integer.parseInt(xp.getAttributeValue(null, "id"));
						entry.priority = Integer.parseInt(xp.getAttributeValue(null, "priority"));
						// The inner loop starts on the product start tag itself, which matches no
						// case, and runs until the product's end tag.
						int productEvent = xp.getEventType();
						Localization.getLocale().getName();
						String lang;
						String productTag;
						boolean skip = false;
						while (productEvent != XmlPullParser.END_DOCUMENT)
						{
						 	productTag = xp.getName();
			                switch(productEvent) 
			                {
				                case XmlPullParser.START_TAG:
				                	if(productTag.equals("strings"))
				                	{
					                	lang = xp.getAttributeValue(null, "locale");
				 	                	int nameEvent = xp.getEventType();
				 	                	// Scans forward to the first name tag after the strings
				 	                	// tag and stores its text attribute under that block's
				 	                	// locale.
				 	                	while (true)
				 	                	{
				 	                		if (nameEvent == XmlPullParser.END_DOCUMENT)
				 	                			throw new IOException();
					 	                	String nameTag = xp.getName();
					 	                	if (nameEvent == XmlPullParser.START_TAG && nameTag.equals("name"))
					 	                	{
					 	                		String name = xp.getAttributeValue(null, "text");
					 	                		entry.texts.put(lang, name);
					 	                		break;
					 	                	}
					 	                	nameEvent = xp.next();
				 	                	}
				 	                	break;
				                	}
			                    
				                if(productTag.equals("component"))
				                {
				                	String type = xp.getAttributeValue(null, "type");
				                	if (type.equals("dict"))
				                	{
				                		// The first dict component sets direction; each later one
				                		// overwrites secondDirection. An unknown language makes
				                		// LangPair throw IllegalArgumentException, and the whole
				                		// product is then dropped.
				                		if(entry.direction == null)
				                		{
				                			try
				                			{
				                				entry.direction = new LangPair(xp.getAttributeValue(null, "from_lang"), xp.getAttributeValue(null, "to_lang"));
				                			}
				                			catch (IllegalArgumentException e)
				                			{
				                				skip = true;
				                			}
				                		}
				                		else
				                		{
				                			try
				                			{
				                				entry.secondDirection = new LangPair(xp.getAttributeValue(null, "from_lang"), xp.getAttributeValue(null, "to_lang"));
				                			}
				                			catch (IllegalArgumentException e) { skip = true; }
				                		}
				                	}
				                	else if (type.equals("file"))
				                	{
				                		entry.url = xp.getAttributeValue(null, "url");
				                		// The lang variable is reused for the updated attribute.
				                		// For the initial catalog, or when the attribute is
				                		// missing or empty, a fixed default date replaces it.
				                		lang = xp.getAttributeValue(null, "updated");
				                		entry.date = lang;
				                		if (initial || (lang == null || lang.equals("")))
				                			entry.date = "2011-07-25";
				                		entry.size = Integer.parseInt(xp.getAttributeValue(null, "size"));
				                	}
				                }
			                	break;

			                    case XmlPullParser.END_TAG:
			                        if(productTag.equals("product"))
			                        {
			                        	if (!skip)
			                        		ui.entries.addElement(entry);
			                        	// The outer event still holds the product start tag, so
			                        	// the next event is fetched here and continue skips the
			                        	// next() at the loop's end.
			                        	event = xp.next();
			                            continue theLoop;
			                        }
			                        break;
			                    default:
			                    	break;
			                }
			                productEvent = xp.next();
						}
	                    throw new IOException();
					}
                	else if (!foundMainLang && tag.equals("description"))
                	{
                    	// Title choice follows the same preference as shell strings but reads the
                    	// lang attribute. Once the current locale's title is found, later
                    	// description tags are not examined. A missing lang that does not match
                    	// throws NullPointerException at lang.equals.
                    	String lang  = xp.getAttributeValue(null, "lang");
                        if (mainLang.equals(lang))
                        {
                        	ui.title = readText(xp);
                        	ui.titleLocale = lang;
                        	foundMainLang = true;
                        }
                        else if (lang.equals("English") || ui.titleLocale == null || !ui.titleLocale.equals("English"))
                        {
                        	ui.title = readText(xp);
                        	ui.titleLocale = lang;
                        }
                	}
                	break;

                case XmlPullParser.END_TAG:
                    if(tag.equals("catalog"))
                        return;
                    break;

                default:
                	break;
			}
			event = xp.next();
		}
        throw new IOException();
	}

	/**
	 * Returns the first text event at or after the current position; reaching the document end
	 * first throws IOException.
	 */
	private static String readText(XmlPullParser xmlp) throws XmlPullParserException, IOException
	{
		for (int event = xmlp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xmlp.next())
		{
			if (event == XmlPullParser.TEXT)
				return xmlp.getText();
		}
			
		throw new IOException();		
	}
	
	/**
	 * Picks Mb, Kb or bytes by integer division and truncates to one decimal. For 3506968, size /
	 * 1048576 is 3 and scaled is 3424 / 1024.0 = 3.34375, giving "3.3 Mb". 1536 gives "1.5 Kb" and
	 * 500 gives "500 b".
	 */
	public static String formatSize(long size)
	{
		double unit = 1024 * 1024;
		double scaled = size / 1024L / 1024.0;
		if (size / (long) unit > 0)
			return Double.toString((int) (scaled * 10) / 10.0) + " Mb";
		else
		{
			unit = 1024;
			scaled = size / unit;
			if (size / (long) unit > 0)
				return Double.toString((int) (scaled * 10) / 10.0) + " Kb";
			else
				return size + " b";
		}
	}

	public CatalogLoader(SlovoEd app)
	{
		this.app = app;
	}

	public void attachCommand(Command2 command) { }

	/**
	 * Activating this node ends the application through destroyApp(false).
	 */
	public void activate()
	{
		app.destroyApp(false);
	}

	/**
	 * Accepts every command, while attachCommand ignores them.
	 */
	public boolean accepts(Command2 command)
	{
		return true;
	}
}
