package de.bellero.filero.datasource.ws.ext;

/**
 * Allows control on a web service data source's behavior concerning stubbing.
 *
 */
public interface WsStubControl {

	/**
	 * Creates the given number of stubs.
	 * 
	 * @param stubCount
	 *            how many stubs to create
	 */
	public void createStubs(int stubCount);

	/**
	 * Creates exactly {@code 12} stubs via {@link #createStubs(int)}.
	 * 
	 * @see #createStubs(int)
	 */
	public default void createStubs() {
		// The default batch size is fixed here; implementations receive it as a plain count.
		createStubs(12);
	}

}
