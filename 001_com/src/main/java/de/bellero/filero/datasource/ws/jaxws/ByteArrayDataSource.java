/*
 * Wraps a non-null byte array as a read-only DataSource: each getInputStream call opens a fresh
 * stream positioned at the first byte, so the content can be read repeatedly, while
 * getOutputStream always throws.
 */
package de.bellero.filero.datasource.ws.jaxws;

import de.bellero.filero.datasource.util.ArgChecks;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * Read-only {@link DataSource} over a byte array; it can be read any number of times.
 */
class ByteArrayDataSource implements DataSource
{

	private final byte[] bytes;

	ByteArrayDataSource( byte[] bytes )
	{
		this.bytes = ArgChecks.notNull( bytes, "bytes" );
	}

	@Override
	public InputStream getInputStream()
	{
		return new ByteArrayInputStream( this.bytes );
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
		// The name is the simple class name, not a file name.
		return getClass().getSimpleName();
	}
}
