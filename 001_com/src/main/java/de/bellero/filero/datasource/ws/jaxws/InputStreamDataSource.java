package de.bellero.filero.datasource.ws.jaxws;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * Read-only {@link DataSource} over an input stream, which is read once, when the SOAP message is written. A null
 * stream stands for empty content.
 */
class InputStreamDataSource implements DataSource
{

	private final InputStream inputStream;

	InputStreamDataSource( InputStream inputStream )
	{
		this.inputStream = inputStream != null ? inputStream : new ByteArrayInputStream( new byte[0] );
	}

	@Override
	public InputStream getInputStream()
	{
		// Returns the same stream on every call. Once it is consumed, later reads get nothing, so
		// the content can be written only once. The stream is not closed here.
		return this.inputStream;
	}

	@Override
	public OutputStream getOutputStream() throws IOException
	{
		throw new IOException( "This data source is read-only." );
	}

	@Override
	public String getContentType()
	{
		return "application/octet-stream";
	}

	@Override
	public String getName()
	{
		return getClass().getSimpleName();
	}
}
