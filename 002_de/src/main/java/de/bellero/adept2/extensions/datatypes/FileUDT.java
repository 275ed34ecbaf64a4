package de.bellero.adept2.extensions.datatypes;

import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URLConnection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Bean for storing a file in a User Defined Type
 */
public class FileUDT implements Serializable {
    /**
     * SerialVersionUID
     */
    private static final long serialVersionUID = 4166159344489422431L;

    /**
     * These names are the XML format. Changing one makes previously stored values unreadable.
     */
    private static final String XML_DATA = "data";
    private static final String XML_FILENAME = "filename";
    private static final String XML_ENCODING = "encoding";
    private static final String XML_MIMETYPE = "mimetype";
    private static final String XML_SIZE = "size";

    byte[] data;
    String filename;
    String encoding;
    String mimetype;
    long size;

    /**
     * Create a new FileUDT Bean from a File
     * 
     * @param file
     *            The File in the local file system
     */
    public FileUDT(File file) {
        // The stored filename is the file's own name without its directory.
        this(file, file.getName());
    }

    /**
     * Create a new FileUDT Bean from a File
     * 
     * @param file
     *            The File in the local file system
     * @param newFileName
     *            The new file name to use
     */
    public FileUDT(File file, String newFileName) {
        // Sanity checks
        if (!file.exists()) {
            String msg = String.format("The file '%s' does not exist!", file);
            throw new RuntimeException(msg);
        }

        if (file.isDirectory()) {
            String msg = String.format("'%s' is a directory, which is not supported!", file);
            throw new RuntimeException(msg);
        }

        // The content is held in one byte array, so a file must fit into int indexing. The limit
        // is 2,147,483,647 bytes.
        if (file.length() > Integer.MAX_VALUE) {
            String msg = String.format("'%s' has %,d bytes. The maximum supported file size is %,d bytes.", file, file.length(), Integer.MAX_VALUE);
            throw new RuntimeException(msg);
        }

        try (InputStream is = new FileInputStream(file)) {
            // file exists and is not a directory
            // read file
            this.size = file.length();
            // The cast is safe because the check above rejected lengths over Integer.MAX_VALUE.
            int length = (int) this.size;
            this.data = new byte[length];
            int offset = 0;
            // read may return fewer bytes than asked. The loop keeps reading until the array is
            // full or read returns -1 at end of stream.
            for (int bytesRead; offset < length && (bytesRead = is.read(this.data, offset, length - offset)) > -1; offset += bytesRead) {
                // nothing to do-just counting
            }

            // ensure whole file is read
            if (offset < length) {
                // This is reached when the file shrank after its length was taken. Stored data
                // would otherwise have trailing zero bytes and a wrong size.
                String msg = String.format("Could only read %,d bytes but not the complete file '%s' (length: %,d bytes) from the input stream.", Integer.valueOf(offset),
                        file, Integer.valueOf(length));
                throw new RuntimeException(msg);
            }

            // close file
            is.close();

            // set filename
            this.filename = newFileName;
            // set encoding and MIMEtype attributes
            URLConnection con = file.toURI().toURL().openConnection();
            // The encoding and MIME type come from the file URL connection's guess and may be
            // null.
            this.encoding = con.getContentEncoding();
            this.mimetype = con.getContentType();

            // Failures while closing the connection's stream are ignored. The file content was
            // already read in full.
            try {
                // disconnect from the resource ASAP
                con.getInputStream().close();
            } catch (IOException | RuntimeException e) {
                // nothing to do
            }
        } catch (IOException e) {
            String msg = String.format("An IOException occurred while trying to initialise a FileUDT from the file '%s'.", file);
            throw new RuntimeException(msg, e);
        }
    }

    /**
     * Create a new FileUDT Bean from an XML Fragment
     * 
     * @param xml
     *            The input stream providing the xml
     */
    public FileUDT(InputStream xml) {
        try {

            Document doc = XMLHelperTools.getDocumentFromStream(xml);
            Element file = doc.getDocumentElement();

            // getAttribute returns "" for a missing attribute, so absent names or types become
            // empty strings, not null.
            this.filename = file.getAttribute(FileUDT.XML_FILENAME);
            this.encoding = file.getAttribute(FileUDT.XML_ENCODING);
            this.mimetype = file.getAttribute(FileUDT.XML_MIMETYPE);
            // A missing or non-numeric size throws an unchecked NumberFormatException that is not
            // wrapped like the other errors.
            this.size = Long.parseLong(file.getAttribute(FileUDT.XML_SIZE));

            // The data element is expected as the first child of the root. Whitespace before it
            // depends on how XMLHelperTools.getElement treats a non-element node.
            Element dataElem = XMLHelperTools.getElement(file.getFirstChild());

            this.data = Base64.decode(dataElem.getTextContent());

        } catch (XMLFormatException e) {
            String msg = String.format("A XMLFormatException occurred while trying to initialise a FileUDT from a xml UDTValue.");
            throw new RuntimeException(msg, e);
        } catch (IOException e) {
            String msg = String.format("An IOException occurred while trying to initialise a FileUDT from a xml UDTValue.");
            throw new RuntimeException(msg, e);
        }
    }

    /**
     * Create a new FileUDT Bean from an XML Fragment
     * 
     * @param xml
     *            The UDT value holding the xml
     */
    public FileUDT(UDTValue xml) {
        this(xml.getValueAsStream());
    }

    /**
     * Create a new FileUDT Bean
     * 
     * @param data
     *            the content of the file as byte array
     * @param filename
     *            the filename
     * @param encoding
     *            the encoding
     * @param mimetype
     *            the mime-type
     * @param size
     *            the size of the file in bytes
     */
    public FileUDT(byte[] data, String filename, String encoding, String mimetype, long size) {
        ArgChecks.notNull(data, "data");
        ArgChecks.notNull(filename, "filename");
        // The array is copied in and out so that callers cannot alter the stored content.
        this.data = data.clone();
        this.filename = filename;
        this.encoding = encoding;
        this.mimetype = mimetype;
        this.size = size;
    }

    /**
     * @return the content of the file as byte array
     */
    public byte[] getData() {
        return this.data.clone();
    }

    /**
     * @return the filename of the file
     */
    public String getFileName() {
        return this.filename;
    }

    /**
     * @return the encoding of the file
     */
    public String getEncoding() {
        return this.encoding;
    }

    /**
     * @return the mime-type of the file
     */
    public String getMimeType() {
        return this.mimetype;
    }

    /**
     * @return the size of the file in bytes
     */
    public long getSize() {
        return this.size;
    }

    /**
     * @return the size of the file with a physical unit
     */
    public String getSizeString() {
        long size = getSize();
        StringBuilder ret = new StringBuilder();
        long start = size;
        // A size of 0 or a negative size gets no unit and prints the bare number, e.g. "0".
        if (start > 0) {
            // MBs, KBs or bytes
            if (start < 2048) {
                // bytes
                ret.append(" Bytes of Data");
            } else {
                // KB
                start /= 1024;
                // The thresholds are 2048, not 1024, and integer division truncates. 5000 bytes
                // gives "4 KB of Data", 3,000,000 bytes gives "2 MB of Data", and 2047 bytes stays
                // "2047 Bytes of Data".
                if (start < 2048) {
                    ret.append(" KB of Data");
                } else {
                    // MB
                    start /= 1024;
                    ret.append(" MB of Data");
                }
            }
        }
        // The number is inserted in front of the unit text.
        ret.insert(0, start);
        return ret.toString();
    }

    /**
     * @return the File as UDT Value
     */
    public UDTValue getAsXML() {
        Document doc = XMLHelperTools.createDocument();
        Element file = doc.createElement("fileUDT");
        // The attributes are written without a namespace. A null encoding or MIME type is passed
        // on to setAttributeNS unchanged.
        file.setAttributeNS(null, FileUDT.XML_FILENAME, this.filename);
        file.setAttributeNS(null, FileUDT.XML_ENCODING, this.encoding);
        file.setAttributeNS(null, FileUDT.XML_MIMETYPE, this.mimetype);
        file.setAttributeNS(null, FileUDT.XML_SIZE, Long.toString(this.size));

        Element fileData = doc.createElement(FileUDT.XML_DATA);
        fileData.setTextContent(Base64.encodeBytes(this.data));
        file.appendChild(fileData);
        doc.appendChild(file);

        try {
            // The value type is fixed as "File", independent of the filename or MIME type.
            return new ADEPT2UDTValue("File", XMLHelperTools.getByteArrayForDocument(doc));
        } catch (IOException e) {
            String msg = String.format("An IOException occurred while trying to write a FileUDT to a xml UDTValue.");
            throw new RuntimeException(msg, e);
        }
    }
}
