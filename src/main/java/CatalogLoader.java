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
	private SlovoEd app;

	public CatalogLoader()
	{
	}
	
	static UpdateInfo loadState()
	{
		RecordStore rs = null;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		
		try
		{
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
			if (dis != null)
				try { dis.close(); } catch (IOException e) { e.printStackTrace(); }
			if (bais != null)
				try { bais.close(); } catch (IOException e) { e.printStackTrace(); }
			if (rs != null)
				try { rs.closeRecordStore(); } catch (RecordStoreException e) { e.printStackTrace(); }
		}
		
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
		parseCatalog(dataReader, ui, true);
		try { dataStream.close(); } catch (IOException e) { e.printStackTrace(); }
		try { dataReader.close(); } catch (IOException e) { e.printStackTrace(); }
		
		rs = null;
		try
		{
			rs = RecordStore.openRecordStore(AppConfig.catalogStoreName, true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final DataOutputStream dos = new DataOutputStream(baos);
			ui.writeTo(dos);
			final byte[] buffer = baos.toByteArray();
			dos.close();
			baos.close();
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

		return ui;
	}
	
	public static void parseCatalog(InputStream s, UpdateInfo ui, boolean initial)
	{
		if (ui.entries == null)
			ui.entries = new Vector(10, 20);
		else
			ui.entries.removeAllElements();
		
		InputStreamReader isr = null;
		try
		{
			isr = new InputStreamReader(s, "UTF-8");
			KXmlParser xp = new KXmlParser();
			xp.setInput(isr);
			
			// event codes: 1 end of document, 2 start tag
			for (int event = xp.getEventType(); event != 1; event = xp.next())
			{
				String tag = xp.getName();
				switch (event)
				{
					case 2:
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

	private static void parseShell(XmlPullParser xp, UpdateInfo ui) throws XmlPullParserException, IOException
	{
		int event = xp.getEventType();
		boolean lookFor = false;
		int event1 = 0;
		String mainLang = Localization.getLocale().getName();
		String english2 = null;
		
		// event codes: 1 end of document, 2 start tag, 3 end tag
		while(event != 1)
		{
			String s1 = xp.getName();
			switch(event) 
			{
				case 2:
	                if(s1.equals("strings"))
	                {
	                	if (lookFor)
	                	{
	                		event1 = 0;
	                		break;
	                	}
	                	String code = xp.getAttributeValue(null, "locale");
	                    if (code.equals(mainLang))
	                    {
	                    	english2 = code;
	                    	lookFor = true;
	                    	event1 = 1;
	                    }
	                    else if (code.equals("English"))
	                    {
	                    	english2 = code;
	                    	event1 = 1;
	                    }
	                    else if (english2 == null || !english2.equals("English"))
	                    {
	                        english2 = code;
	                        event1 = 1;
	                    }
	                    else
	                    	event1 = 0;
	                    break;
	                }
	                if (event1 == 0)
	                	break;
	                
	                if(s1.equals("description"))
	                	ui.description = readText(xp);
	                else if (s1.equals("changes"))
	                	ui.changes = readText(xp);
	                else if (s1.equals("conditions"))
	                    ui.conditions = readText(xp);
	                break;
	                
	            case 3:
	            	if (s1.equals("shell"))
	                	return;
	                break;

            default:
            	break;
			}
			event = xp.next();
		}
        
		throw new IOException();
	}

	private static void parseCatalogDoc(XmlPullParser xp, UpdateInfo ui, boolean initial) throws XmlPullParserException, IOException
	{
        ui.code = Integer.parseInt(xp.getAttributeValue(null, "id"));
        ui.version = Integer.parseInt(xp.getAttributeValue(null, "version"));
        int event = xp.getEventType();
        boolean lookFor = false;
        String mainLang = Localization.getLocale().getName();
        UpdateEntry entry = null;
        // event codes: 1 end of document, 2 start tag, 3 end tag
        theLoop:
        while(event != 1)
		{
			String s = xp.getName();
			switch(event) 
			{
				case 2:
                	if(s.equals("product"))
                	{
						entry = new UpdateEntry();
						entry.kind = Integer.parseInt(xp.getAttributeValue(null, "id"));
						entry.priority = Integer.parseInt(xp.getAttributeValue(null, "priority"));
						int event1 = xp.getEventType();
						Localization.getLocale().getName();
						String lang;
						String s1;
						boolean skip = false;
						while (event1 != 1)
						{
						 	s1 = xp.getName();
			                switch(event1) 
			                {
				                case 2:
				                	if(s1.equals("strings"))
				                	{
					                	lang = xp.getAttributeValue(null, "locale");
				 	                	int eve = xp.getEventType();
				 	                	while (true)
				 	                	{
				 	                		if (eve == 1)
				 	                			throw new IOException();
					 	                	String s2 = xp.getName();
					 	                	if (eve == 2 && s2.equals("name"))
					 	                	{
					 	                		String s3 = xp.getAttributeValue(null, "text");
					 	                		entry.texts.put(lang, s3);
					 	                		break;
					 	                	}
					 	                	eve = xp.next();
				 	                	}
				 	                	break;
				                	}
			                    
				                if(s1.equals("component"))
				                {
				                	String type = xp.getAttributeValue(null, "type");
				                	if (type.equals("dict"))
				                	{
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
				                		lang = xp.getAttributeValue(null, "updated");
				                		entry.date = lang;
				                		if (initial || (lang == null || lang.equals("")))
				                			entry.date = "2011-07-25";
				                		entry.size = Integer.parseInt(xp.getAttributeValue(null, "size"));
				                	}
				                }
			                	break;

			                    case 3:
			                        if(s1.equals("product"))
			                        {
			                        	if (!skip)
			                        		ui.entries.addElement(entry);
			                        	event = xp.next();
			                            continue theLoop;
			                        }
			                        break;
			                    default:
			                    	break;
			                }
			                event1 = xp.next();
						}
	                    throw new IOException();
					}
                	else if (!lookFor && s.equals("description"))
                	{
                    	String lang  = xp.getAttributeValue(null, "lang");
                        if (mainLang.equals(lang))
                        {
                        	ui.title = readText(xp);
                        	ui.notes = lang;
                        	lookFor = true;
                        }
                        else if (lang.equals("English") || ui.notes == null || !ui.notes.equals("English"))
                        {
                        	ui.title = readText(xp);
                        	ui.notes = lang;
                        }
                	}
                	break;

                case 3:
                    if(s.equals("catalog"))
                        return;
                    break;

                default:
                	break;
			}
			event = xp.next();
		}
        throw new IOException();
	}

	private static String readText(XmlPullParser xmlp) throws XmlPullParserException, IOException
	{
		// event codes: 1 end of document, 4 text
		for (int event = xmlp.getEventType(); event != 1; event = xmlp.next())
		{
			if (event == 4)
				return xmlp.getText();
		}
			
		throw new IOException();		
	}
	
	public static String formatSize(long size)
	{
		double kb = 1024 * 1024;
		double size_kb = size / 1024L / 1024.0;
		if (size / (long) kb > 0)
			return Double.toString((int) (size_kb * 10) / 10.0) + " Mb";
		else
		{
			kb = 1024;
			size_kb = size / kb;
			if (size / (long) kb > 0)
				return Double.toString((int) (size_kb * 10) / 10.0) + " Kb";
			else
				return size + " b";
		}
	}

	public CatalogLoader(SlovoEd app)
	{
		this.app = app;
	}

	public void execute(Command2 command) { }

	public void activate()
	{
		app.destroyApp(false);
	}

	public boolean accepts(Command2 command)
	{
		return true;
	}
}
