package de.bellero.filero.datasource;

import de.bellero.filero.datasource.impl.InMemoryFileroTextStream;

import java.io.Reader;

/**
 * Textual {@link FileroStream}
 */
public interface FileroTextStream extends FileroStream
{
    @Override
    public default boolean isBinaryStream() { return false; }

    @Override
    public default boolean isTextStream() { return true; }

    /**
     * Returns a {@link Reader} which reads the data of this {@link FileroStream}.
     * <p>
     * The reader must be closed after use.
     *
     * @return A reader for the data of this {@link FileroStream}.
     */
    public Reader getReader();

    /**
     * Returns a String containing the data of this stream.
     *
     * @return the data of this stream as a String.
     */
    public String getString();

    /**
     * Convenience method to create a new instance of this class from a string.
     *
     * @param fileName   Name of the file.
     * @param content    The content of the file as a string.
     *
     * @return A text stream holding the given content.
     */
    public static FileroTextStream withValue(String fileName, String content)
    {
        // The whole content is held in memory, so this suits only small strings.
        return new InMemoryFileroTextStream(fileName, content);
    }
}
