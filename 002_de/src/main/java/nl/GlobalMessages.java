package nl;

/**
 * Names the branding and localisation bundles read by {@link GlobalMessagesLoader}: the properties
 * files <code>nl/GlobalMessages.properties</code> (base bundle) and
 * <code>nl/GlobalMessages_&lt;locale&gt;.properties</code> next to this class. Messages missing in
 * the bundles are shown by their keys.
 */
public final class GlobalMessages
{
	/**
	 * Never instantiated; the class only anchors the bundle names next to it.
	 */
	private GlobalMessages()
	{
	}
}
