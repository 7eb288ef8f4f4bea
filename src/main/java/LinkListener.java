/**
 * Callback that receives the address of a link when it is chosen or when focus moves.
 */
public interface LinkListener
{
	void onLinkSelected(String address);

	void onFocusChanged(boolean hasLink, String address);
}
