package de.bellero.adept2.base.communication.mina;

import de.bellero.adept2.base.communication.netty.common.NettyResponseHandler;

/**
 * Waits for the response to one request: the handler of the session sets the result or the
 * exception, the requesting thread waits for it (as for Netty).
 *
 * @param <T>
 *            the type of the response
 */
public class MinaResponseHandler<T> extends NettyResponseHandler<T> {

	/**
	 * @param id
	 *            the identifier of the request
	 */
	public MinaResponseHandler(long id) {
		// Waiting and result handling are inherited unchanged from the Netty handler.
		super(id);
	}
}
