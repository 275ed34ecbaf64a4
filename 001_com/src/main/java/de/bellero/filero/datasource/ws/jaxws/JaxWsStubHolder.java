package de.bellero.filero.datasource.ws.jaxws;

import com.torrovex.jaxws.FileroAPISOAPSoap;

import de.bellero.filero.datasource.util.ArgChecks;

/**
 * Holds one JAX-WS port proxy of the FILERO SOAP API. A stub is used by one connection at a time and pooled by
 * {@link JaxWsFileroDataSource} in between.
 */
public class JaxWsStubHolder
{

	/**
	 * Fixed for the life of the holder. The pool hands out the same holder again rather than
	 * building a new proxy.
	 */
	private final FileroAPISOAPSoap api;

	JaxWsStubHolder( FileroAPISOAPSoap api )
	{
		this.api = ArgChecks.notNull( api, "api" );
	}

	/**
	 * @return the port proxy, configured with the endpoint address and timeouts of the data source
	 */
	public FileroAPISOAPSoap getApi()
	{
		return this.api;
	}
}
