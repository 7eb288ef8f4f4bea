/**
 * Global settings held as static fields: record-store names, download sizes and addresses, a font
 * file list, buffer size and UI language. Two static blocks adjust them as the class loads. The
 * first probes for an optional LCD-light class. The second replaces an unfilled UI language with
 * "en".
 */
public final class AppConfig 
{
	public static boolean hasLcdLight;
	
	static 
	{
		try 
		{ 
			// Class.forName throws ClassNotFoundException when the platform lacks this class,
			// which leaves hasLcdLight false and screenFlags at 0.
			Class.forName("com.samsung.util.LCDLight"); 
			hasLcdLight = true;
			// This runs before the screenFlags declaration further down, which has no initializer,
			// so the 128 is kept.
			screenFlags = 128;
		} 
		catch (ClassNotFoundException e) { hasLcdLight = false; }
	}
	
    public static boolean demoMode = false;
    public static int appCode = 5142;
    public static String smsCodeOne = "02A3";
    public static String smsCodeTwo = "02A4";
    public static int screenFlags;
    public static String catalogUrl = "http://downloads.example/files/18531";
    public static String fallbackUrl = "http://downloads.example/files/18530";
    public static long firstFileSize = 1895276;
    public static long secondFileSize = 1611692;
    /**
     * Sum of the two file sizes, 3506968 bytes.
     */
    public static int totalSize = (int) (firstFileSize + secondFileSize);
    public static final String stateStoreName = createRmsName("State");
    public static final String versionStoreName = createRmsName("Version");
    public static final String historyStoreName = createRmsName("History");
    public static final String catalogStoreName = createRmsName("Catalog");
    public static final String prcStoreName = createRmsName("Prc");
    public static final String prcLoadingStoreName = createRmsName("PrcLoading");
    public static String smsCoinStoreName = createRmsName("SMSCoin");

    /**
     * Appends the suffix to "shdd" plus the app name cut to 15 characters; for example "State"
     * gives "shddPONSState".
     */
    private static String createRmsName(String s)
    {
    	String appName = ("PONS");

    	if (appName.length() > 15)
    		appName = appName.substring(0, 15);
    	return "shdd" + appName + s;
    }
    
    public static String fontFiles[] = 
    { 
            "1.fnt",
            "2.fnt",
            "3.fnt", 
            "4.fnt",
            "5.fnt", 
            "6.fnt", 
            "7.fnt", 
            "8.fnt",
            "13.fnt", 
            "17.fnt", 
            "14.fnt",
            "15.fnt", 
            "16.fnt", 
            "20.fnt", 
            "21.fnt", 
            "22.fnt", 
            "23.fnt", 
            "27.fnt", 
            "24.fnt", 
            "25.fnt", 
            "26.fnt", 
            "28.fnt", 
            "29.fnt", 
            "30.fnt", 
            "31.fnt", 
            "32.fnt", 
            "10.fnt", 
            "11.fnt", 
            "12.fnt",
            "18.fnt"
    };
    public static String uiLang = "${ui-lang}";
    public static int bufferSize = 64000;

    /**
     * Static blocks run in textual order, so uiLang is already assigned here. An empty value, or
     * one still starting with "$", falls back to "en".
     */
    static 
    {
    	if (AppConfig.uiLang.length() == 0 || AppConfig.uiLang.startsWith("$"))
    		AppConfig.uiLang = "en";
    	
    }

	
}
