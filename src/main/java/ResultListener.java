import java.util.Hashtable;

public interface ResultListener
{	
	void onText(String text);
	
    void onTextWith(String s1, Hashtable hashtable);
}
