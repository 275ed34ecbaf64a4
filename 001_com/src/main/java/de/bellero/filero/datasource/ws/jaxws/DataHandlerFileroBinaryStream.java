/*
 * Wraps a javax.activation DataHandler as a binary stream that carries a media type and,
 * optionally, the record id and attribute name it belongs to. The handler's input stream is opened
 * on the first getInputStream call and cached, so every later call returns that same stream. close
 * releases that cached stream, or opens and closes one if none was handed out. It then calls a
 * public no-argument close method on the handler if its runtime class has one, and logs any
 * failures as warnings instead of throwing them.
 */
package de.bellero.filero.datasource.ws.jaxws;

import de.bellero.filero.datasource.FileroBinaryStream;
import de.bellero.filero.datasource.FileroException;
import de.bellero.filero.datasource.impl.AbstractFileroStream;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;

public class DataHandlerFileroBinaryStream extends AbstractFileroStream implements FileroBinaryStream
{

    private static final Logger LOG = Logger.getLogger(DataHandlerFileroBinaryStream.class.getName());

    private final String mediaType;

    private final DataHandler dataHandler;

    private InputStream inputStream;

    public DataHandlerFileroBinaryStream(final long recordId, final String attributeName, final String fileName, final String mediaType, final DataHandler dataHandler)
    {
        super(recordId, attributeName, false, fileName);
        this.mediaType = mediaType;
        this.dataHandler = dataHandler;
    }

    /**
     * Stream not tied to a record: the superclass gets -1 as record id and null as attribute name.
     */
    public DataHandlerFileroBinaryStream(final String fileName, final String mediaType, final DataHandler dataHandler)
    {
        super(-1, null, false, fileName);
        this.mediaType = mediaType;
        this.dataHandler = dataHandler;
    }

    public boolean isEmpty()
    {
        // Empty only when both the file name and the handler are null; a handler without a file
        // name still counts as content.
        return getFileName() == null && this.dataHandler == null;
    }

    public String getMediaType()
    {
        return this.mediaType;
    }

    public InputStream getInputStream()
    {
        // Cached so the caller and close work on the same stream instead of opening a new one from
        // the handler each time.
        if (this.inputStream == null)
            try
            {
                this.inputStream = this.dataHandler.getInputStream();
            }
            catch (final IOException ex)
            {
                throw new FileroException("InputStream for FILERO binary stream not available.", ex);
            }
        return this.inputStream;
    }

    public void close()
    {
        // Without a handler there is nothing to release.
        if (this.dataHandler == null)
            return;
        final List<Exception> exceptions = new ArrayList<Exception>();

        if (this.inputStream != null)
            try
            {
                this.inputStream.close();
            }
            catch (final IOException ex)
            {
                exceptions.add(ex);
            }
        else
            try
            {
                // No stream was handed out, so one is obtained from the handler and closed at
                // once; an IOException from opening or closing is recorded like the one above.
                this.dataHandler.getInputStream().close();
            }
            catch (final IOException ex)
            {
                exceptions.add(ex);
            }
        try
        {
            // getMethod only finds public methods, including inherited ones, so a plain
            // DataHandler with no close method falls into the first catch.
            this.dataHandler.getClass().getMethod("close").invoke(this.dataHandler);
        }
        catch (NoSuchMethodException | SecurityException | IllegalAccessException e)
        {
            // no close method
        }
        catch (IllegalArgumentException | InvocationTargetException ex)
        {
            // InvocationTargetException wraps whatever the handler's own close threw.
            exceptions.add(ex);
        }
        // Each collected failure is logged on its own, and none is rethrown, so close always
        // returns normally for these cases.
        if (!exceptions.isEmpty())
            for (final Exception ex : exceptions)
                DataHandlerFileroBinaryStream.LOG.log(Level.WARNING, "Failed to clean up binary stream. "
                        + "You might have to delete files in your temp folder manually. ", ex);
    }
}
