package de.bellero.adept2.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipException;

public class StreamTools
{

    /** Lets only the classes of the Java platform and of this server be deserialised, for data from outside. */
    public static final ObjectInputFilter PLATFORM_CLASSES = ObjectInputFilter.Config.createFilter("java.**;sun.security.**;de.bellero.adept2.**;!*");

    /**
     * Copies the contents of one stream into another.
     * 
     * @param in
     *        The stream to read the data from.
     * @param out
     *        The stream to write the data to.
     * @throws IOException
     *         if a read or write error occurs.
     */
    public static void copyStreamToStream( InputStream in, OutputStream out )
            throws IOException
    {
        ArgChecks.notNull(in, "in");
        ArgChecks.notNull(out, "out");

        byte[] buffer = new byte[16384];
        int bytesRead;
        while ( (bytesRead = in.read(buffer)) > -1) {
            out.write(buffer, 0, bytesRead);
        }
        out.flush();
    }


    /**
     * Copies the contents of the stream into a byte array.
     * <p>
     * Internally a {@link ByteArrayOutputStream} is used and the data is copied by
     * {@link #copyStreamToStream(InputStream, OutputStream)}.
     * 
     * @param in
     *        The stream to read the data from.
     * @return The byte array with the read data.
     * @throws IOException
     *         if a read error occurs.
     */
    public static byte[] copyStreamToByteArray( InputStream in )
            throws IOException
    {
        ArgChecks.notNull(in, "in");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyStreamToStream(in, out);
        out.close();
        return out.toByteArray();
    }
    
    
    /**
     * Serializes the passed object into a byte array.
     * 
     * @param object
     *        The object to serialize.
     * @return The byte array containing the object.
     * @throws IOException
     *         if a read or write error occurs.
     */
    public static final byte[] toByteArray( Serializable object )
            throws IOException
    {
        ByteArrayOutputStream baos = null;
        ObjectOutputStream oos = null;
        try
        {
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream( baos );
            
            oos.writeObject( object );
        }
        finally
        {
            if( oos != null )
            {
                oos.close();
            }
        }
        
        return baos.toByteArray();
    }
    
    
    /**
     * Serializes and compresses the passed object into a GZipped byte array.
     * 
     * @param object
     *        The object to serialize and compress.
     * @return The byte array containing the compressed object.
     * @throws IOException
     *         if a read or write error occurs.
     * @see StreamTools#fromByteArray(byte[])
     */
    public static final byte[] toGZippedByteArray( Serializable object )
            throws IOException
    {
        ByteArrayOutputStream baos = null;
        OutputStream out = null;
        try
        {
            baos = new ByteArrayOutputStream();
            out = baos;
            out = new GZIPOutputStream(out);
            ObjectOutputStream oos = new ObjectOutputStream( out );
            out = oos;
            
            oos.writeObject( object );
        }
        finally
        {
            // closes the outermost stream created so far
            if( out != null )
            {
                out.close();
            }
        }
        
        return baos.toByteArray();
    }
    
    
    /**
     * Reads the object from a byte array that has been serialized by {@link StreamTools#toByteArray(Serializable)} or
     * {@link StreamTools#toGZippedByteArray(Serializable)}.
     * 
     * @param bytes
     *        The byte array representing the object.
     * @return The Object read from the byte array.
     * @throws IOException
     *         if a read error occurs.
     * @throws ClassNotFoundException
     *         if deserialization of the object fails.
     * @see StreamTools#toByteArray(Serializable)
     * @see StreamTools#toGZippedByteArray(Serializable)
     */
    public static final Serializable fromByteArray( byte[] bytes )
            throws IOException, ClassNotFoundException
    {
        return fromByteArray( bytes, null );
    }


    /**
     * Reads the object from a byte array as {@link #fromByteArray(byte[])} does, with only the classes that the filter
     * allows.
     *
     * @param bytes
     *        The byte array representing the object.
     * @param filter
     *        The filter of the classes read, <code>null</code> for none.
     * @return The Object read from the byte array.
     * @throws IOException
     *         if a read error occurs or the filter rejects a class.
     * @throws ClassNotFoundException
     *         if deserialization of the object fails.
     */
    public static final Serializable fromByteArray( byte[] bytes, ObjectInputFilter filter )
            throws IOException, ClassNotFoundException
    {
        try ( InputStream stream = new ByteArrayInputStream( bytes ) )
        {
            return fromInputStream(stream, filter);
        }
    }


    /**
     * Reads the object from an input stream whose content has been serialized by
     * {@link StreamTools#toByteArray(Serializable)} or {@link StreamTools#toGZippedByteArray(Serializable)}. The stream
     * is closed afterwards.
     *
     * @param in The input stream representing the object.
     * @return The Object read from the stream.
     * @throws IOException if a read error occurs.
     * @throws ClassNotFoundException if deserialization of the object fails.
     * @see StreamTools#toByteArray(Serializable)
     * @see StreamTools#toGZippedByteArray(Serializable)
     */
    public static final Serializable fromInputStream(final InputStream in) throws IOException, ClassNotFoundException
    {
        return fromInputStream(in, null);
    }


    /**
     * Reads the object from an input stream as {@link #fromInputStream(InputStream)} does, with only the classes that
     * the filter allows.
     *
     * @param in The input stream representing the object.
     * @param filter The filter of the classes read, <code>null</code> for none.
     * @return The Object read from the stream.
     * @throws IOException if a read error occurs or the filter rejects a class.
     * @throws ClassNotFoundException if deserialization of the object fails.
     */
    public static final Serializable fromInputStream(final InputStream in, final ObjectInputFilter filter)
            throws IOException, ClassNotFoundException
    {
        InputStream stream = in;
        try {
            if (!stream.markSupported()) {
                stream = new BufferedInputStream(stream);
            }
            try {
                stream.mark(Integer.MAX_VALUE);
                stream = new GZIPInputStream(stream);
            }
            catch (ZipException ze) {
                // not GZipped, read the plain data
                stream.reset();
            }
            stream = new ObjectInputStream(stream);
            if (null != filter) {
                ((ObjectInputStream) stream).setObjectInputFilter(filter);
            }

            return (Serializable) ((ObjectInputStream) stream).readObject();
        }
        finally {
            if (null != stream) {
                stream.close();
            }
        }
    }


    /**
     * Clones the passed object by serializing it to a byte array and deserializing it again.
     *
     * @param object
     *        The object to clone.
     * @param clazz
     *        The class of the clone.
     * @return The clone of the object.
     * @throws IOException
     *         if a read or write error occurs.
     * @throws ClassNotFoundException
     *         if deserialization of the object fails.
     */
    public static final <T extends Serializable> T cloneViaByteArray( Serializable object, Class<T> clazz )
            throws IOException, ClassNotFoundException
    {
        return clazz.cast( fromByteArray(toByteArray(object) ) );
    }

}
