package de.bellero.adept2.util.xml;

import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.FileTools;
import de.bellero.adept2.util.LoggerTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Static functions for accessing DOM documents.
 */
public class XMLHelperTools
{
    /**
     * Encoding of the XML file.
     * 
     * @deprecated Use {@link XMLHelperTools#DEFAULT_ENCODING} instead.
     */
    @Deprecated
    public static final String ENCODING = "UTF-8";

    /**
     * Default encoding (<em>UTF-8</em>).
     */
    public static final String DEFAULT_ENCODING = "UTF-8";

    /**
     * {@link Logger} for this class.
     */
    protected static final Logger logger = LoggerTools.getLogger(XMLHelperTools.class);

    /**
     * XML entities which need escaping.
     */
    private static final String[][] XML_ENTITIES = { { "&", "&amp;" }, { "<", "&lt;" }, { ">", "&gt;" }, { "'", "&apos;" },
        { "\"", "&quot;" } };

    /**
     * Checks whether the given document is valid with respect to the given schema.
     * 
     * @param node
     *        the document to be checked
     * @param schema
     *        the schema
     * 
     * @return <code>true</code> when the document is valid, <code>false</code> otherwise
     */
    public static boolean isValid(Node node, Schema schema)
    {
        try
        {
            XMLHelperTools.validateDocument(node, schema);
            return true;
        }
        catch (XMLFormatException ex)
        {
            // The stack trace is printed and false is returned; the exception does not reach the
            // caller.
            ex.printStackTrace();
            try
            {
                String msg = "The following XML is not valid:\n%s";
                // The node is serialised only for the diagnostic output. If that fails, the result
                // is still false.
                String nodeString = XMLHelperTools.getXMLStringForDocument(node);
                msg = String.format(msg, nodeString);
                System.err.println(msg);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Checks whether the given stream can be successfully parsed with the given schema.
     * 
     * @param is
     *        the stream to be checked
     * @param schema
     *        the schema
     * 
     * @return <code>true</code> when the stream is valid, <code>false</code> otherwise
     */
    public static boolean isStreamValid(InputStream is, Schema schema)
    {
        try
        {
            XMLHelperTools.validateStream(is, schema);
            return true;
        }
        catch (XMLFormatException ex)
        {
            ex.printStackTrace();
            // Any XMLFormatException becomes false. An IllegalStateException from a read failure
            // still propagates.
            return false;
        }
    }

    /**
     * Validates the XML document and prints it on the standard output when it is not valid.
     * 
     * @param node
     *        the document to be validated
     * @param schema
     *        the schema
     * 
     * @throws IOException
     *         When there was an IOException while serialising the document
     * @throws XMLFormatException
     *         when the document is not valid
     */
    public static void validateAndPrintDoc(Node node, Schema schema) throws XMLFormatException, IOException
    {
        try
        {
            XMLHelperTools.validateDocument(node, schema);
        }
        catch (XMLFormatException e)
        {
            System.out.println("--------------------------------------------------");
            System.out.println(getXMLStringForDocument(node));
            System.out.println("--------------------------------------------------");
            // The original exception is rethrown after printing, so callers get the same
            // validation error.
            throw e;
        }
    }

    /**
     * Checks whether the given document is valid with respect to the given schema.
     * 
     * @param node
     *        the document to be validated
     * @param schema
     *        the schema
     * 
     * @throws XMLFormatException
     *         When the file is found not to be compliant to the given schema
     */
    public static void validateDocument(Node node, Schema schema) throws XMLFormatException
    {
        // The schema must be non-null. Callers that allow a null schema check for it before
        // calling this method.
        ArgChecks.notNull(schema, "schema");

        try
        {
            // validate the DOM tree
            Validator xmlValidator = schema.newValidator();
            xmlValidator.validate(new DOMSource(node));
        }
        // form data which is outside the possible range
        catch (SAXException ex)
        {
            throw new XMLFormatException(ex);
        }
        // these need to be caught, in order to provide the (sub)exception
        catch (IOException ioe)
        {
            // A DOMSource is in memory, so an IOException here is treated as a broken invariant,
            // not as a format error.
            String msg = "IOException encountered where none should have been thrown, since no files or other external sources were involved!";
            logger.log(Level.SEVERE, msg, ioe);
            throw new IllegalStateException(msg, ioe);
        }
    }

    /**
     * Checks whether the content of the given stream may be parsed with the given schema.
     * 
     * @param is
     *        the stream containing the document
     * @param schema
     *        the schema
     * 
     * @throws XMLFormatException
     *         When the file is found not to be compliant to the given schema
     */
    public static void validateStream(InputStream is, Schema schema) throws XMLFormatException
    {
        ArgChecks.notNull(schema, "schema");

        try
        {
            // validate the stream
            Validator xmlValidator = schema.newValidator();
            xmlValidator.validate(new StreamSource(is));
        }
        // form data which is outside the possible range
        catch (SAXException ex)
        {
            // The SAXException is kept as the cause, so the validator's message about the failing
            // location is preserved.
            throw new XMLFormatException(ex);
        }
        // these need to be caught, in order to provide the (sub)exception
        catch (IOException ioe)
        {
            // Unlike the DOM variant, this reads from the caller's stream, and a read failure is
            // also turned into IllegalStateException.
            String msg = "IOException encountered where none should have been thrown, since no files or other external sources were involved!";
            logger.log(Level.SEVERE, msg, ioe);
            throw new IllegalStateException(msg, ioe);
        }
    }

    /**
     * Replaces the symbols '&'<->'&amp;', '&lt;'<->'&lt;', '&gt;'<->'&gt;', '''<->'&apos;',
     * '"'<->'&quot;' in <code>string</code> with the respective entities.
     * 
     * @param string
     *        contains symbols to be replaced
     * @return the given <code>string</code> with symbols replaced by entities
     */
    public static String replaceWithXMLEntities(String string)
    {
        StringBuilder sb = new StringBuilder(string);
        // Order matters: "&" is the first entry in XML_ENTITIES, so it is escaped before any other
        // entity is inserted. If it came later, the '&' of "&lt;" and the others would be escaped
        // a second time. Input that is already escaped gets escaped again: "&lt;" becomes
        // "&amp;lt;".
        for (String[] entPair : XML_ENTITIES)
        {
            String entity = entPair[0];
            String replacement = entPair[1];
            int index, offset = 0;
            // Each pass handles one entity over the whole buffer. An empty input string gives an
            // empty result.
            while ((index = sb.indexOf(entity, offset)) != -1)
            {
                sb.replace(index, index + entity.length(), replacement);
                //Do not match entities twice.
                offset = index + replacement.length();
            }
        }
        return sb.toString();
    }

    /**
     * Constructs a XML document containing the subtree starting at the root element processed in the
     * string. This root element may be of an arbitrary type, since no specific document format is
     * assumed here.
     * 
     * @param string
     *        the XML document given as a String
     * @param schema
     *        the schema to which the XML document shall conform, may be <code>null</code> in which
     *        case no check is made
     * @return a XML document representing the subtree starting at the root element processed in the
     *         string.
     * @throws XMLFormatException
     *         when the given string does not represent a valid XML format wrt the given schema (if
     *         any)
     * @throws IOException
     *         should theoretically never occur, because there is no variable data source (a file or
     *         an URL) to read from
     */
    public static Document getDocumentFromString(String string, Schema schema)
        throws XMLFormatException, IOException
    {
        // build a document from the string
        return XMLHelperTools.getDocumentFromStream(new ByteArrayInputStream(string.getBytes(DEFAULT_ENCODING)), schema, /*errorHandler=*/null, /*nsAware=*/true);
    }

    /**
     * Constructs a XML document containing the subtree starting at the root element processed in the
     * file. This root element may be of an arbitrary type, since no specific document format is
     * assumed here.
     * 
     * @param file
     *        the file to read the XML document from
     * @param schema
     *        the schema to which the XML document shall conform, may be <code>null</code> in which
     *        case no check is made
     * @param errorHandler
     *        while de-serialising an error may occur in the SAX-parser. Pass the handler that the
     *        parser shall use.
     * @return containing the subtree starting at the root element processed in the file
     * @throws XMLFormatException
     *         when the given file does not represent a valid XML format wrt the given scheme (if
     *         any)
     * @throws IOException
     */
    public static Document getDocumentFromFile(File file, Schema schema, ErrorHandler errorHandler)
        throws XMLFormatException, FileNotFoundException, IOException
    {
        ArgChecks.notNull(file, "file");
        InputStream in = null;
        try
        {
            in = new FileInputStream(file);
            // build a document from the file stream
            Document document = XMLHelperTools.getDocumentFromStream(in, schema, errorHandler, /*namespaceAware=*/true);
            in = FileTools.close(in);
            return document;
        }
        catch (FileNotFoundException ex)
        {
            // Logged here and rethrown unchanged, so callers still see FileNotFoundException.
            logger.log(Level.SEVERE, "File not found: " + file.toString(), ex);
            throw ex;
        }
        finally
        {
            // Reached with a non-null stream only on failure, where a close error must not mask
            // the parse error.
            FileTools.closeQuietly(in);
        }
    }

    /**
     * Constructs a namespace aware XML document from the given stream. The method returns a document
     * containing the subtree starting at the root element processed in the stream.
     * 
     * @param inputStream
     *        to be de-serialized
     * @return an XML document containing the subtree starting at the root element processed in the
     *         stream
     * @throws XMLFormatException
     *         when the provided stream does not conform to the target schema
     * @throws IOException
     *         when reading the stream fails
     */
    public static Document getDocumentFromStream(InputStream inputStream)
        throws XMLFormatException, IOException
    {
        return getDocumentFromStream(inputStream, null, null, /*namespaceAware=*/true);
    }

    /**
     * Constructs a namespace aware XML document from the given source. The method returns a document
     * containing the subtree starting at the root element processed in the source.
     * 
     * @param source
     *        to be de-serialized
     * @return a XML document consisting of the subtree starting at the root element processed in the
     *         stream
     * @throws XMLFormatException
     *         when the provided stream does not conform to the target schema
     * @throws IOException
     *         when reading the source fails
     */
    public static Document getDocumentFromSource(InputSource source)
        throws XMLFormatException, IOException
    {
        return getDocumentFromSource(source, null, null, /*namespaceAware=*/true);
    }

    /**
     * Constructs a XML document from stream. A DOM parser is used for reading.
     * 
     * @param inputStream
     *        to be de-serialised
     * @param schema
     *        the schema to which the XML document shall conform, may be <code>null</code> in which
     *        case no check is made
     * @param errorHandler
     *        when <code>null</code> then a default error handler is used
     * @param nsAware
     *        the parser is namespace aware or not
     * @return the subtree of the stream starting from the root element wrt the given schema
     * @throws XMLFormatException
     *         when the provided stream does not conform to the target schema
     * @throws IOException
     *         when reading the stream fails
     */
    public static Document getDocumentFromStream(InputStream inputStream, Schema schema, ErrorHandler errorHandler, boolean nsAware)
        throws XMLFormatException, IOException
    {
        return getDocumentFromSource(new InputSource(inputStream), schema, errorHandler, nsAware);
    }

    /**
     * Constructs a XML document from the given source. A DOM parser is used for reading.
     * 
     * @param source
     *        to be de-serialized
     * @param schema
     *        the schema to which the XML document shall conform, may be <code>null</code> in which
     *        case no check is made
     * @param errorHandler
     *        when <code>null</code> is passed a default error handler is used
     * @param nsAware
     *        whether the DOM parser is namespace aware
     * 
     * @return the subtree of the source starting from the root element wrt the given schema
     * 
     * @throws XMLFormatException
     *         when the provided source does not conform to the target schema
     * @throws IOException
     *         when reading the source fails
     */
    public static Document getDocumentFromSource(InputSource source, Schema schema, ErrorHandler errorHandler, boolean nsAware)
        throws XMLFormatException, IOException
    {
        DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
        domFactory.setNamespaceAware(nsAware);
        // DTD validation is off. Schema validation, if any, happens afterwards on the built DOM.
        domFactory.setValidating(false);

        try
        {
            // do not resolve external entities
            domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            DocumentBuilder builder = domFactory.newDocumentBuilder();
            // With no handler given, the builder keeps its default error handling.
            if (null != errorHandler)
                builder.setErrorHandler(errorHandler);

            // parse the stream
            Document document = builder.parse(source);

            // if there is a schema provided, then validate the parsed document
            if (null != schema)
                XMLHelperTools.validateDocument(document, schema);

            return document;
        }
        // reading the source failed
        catch (IOException ex)
        {
            logger.log(Level.SEVERE, "An IOException occurred while reading the document!", ex);
            throw ex;
        }
        // this is a real problem, which should never occur
        catch (ParserConfigurationException ex)
        {
            String message = "A configuration error occurred while creating the XML parser!";
            logger.log(Level.SEVERE, message, ex);
            // A ParserConfigurationException is wrapped in an unchecked exception because callers
            // cannot recover from it.
            throw new RuntimeException(message, ex);
        }
        // form data which is outside the possible range
        catch (SAXException ex)
        {
            // Parse errors (malformed XML) are reported as XMLFormatException, the same type used
            // for schema violations.
            throw new XMLFormatException("An error occurred while parsing the document", ex);
        }
    }

    /**
     * Creates an empty, namespace aware XML document.
     * 
     * @return the new document
     */
    public static Document createDocument()
    {
        DocumentBuilder domBuilder;
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            domBuilder = dbf.newDocumentBuilder();
        }
        catch (ParserConfigurationException pce)
        {
            String message = "Could not get document builder: " + pce.toString();
            logger.log(Level.SEVERE, message, pce);
            throw new RuntimeException(message, pce);
        }
        // Each call creates a new factory and builder, so documents share no parser state.
        return domBuilder.newDocument();
    }

    /**
     * Creates a XML String representation of the file containing the subtree starting at the root
     * element processed in the given serialized stream, and the defined namespaces are printed.
     * 
     * @param node
     *        functioning as root element from which point on serialization takes place
     * 
     * @return containing the subtree starting at the root element processed in the file
     * 
     * @throws IOException
     *         when the creation of the XML file fails.
     */
    public static String getXMLStringForDocument(Node node) throws IOException
    {
        return getXMLStringForDocument(node, true);
    }

    /**
     * Creates a XML String representation of the file containing the subtree starting at the root
     * element processed in the given serialized stream, and the defined namespaces are printed.
     * 
     * @param node
     *        functioning as root element from which point on serialization takes place
     * 
     * @param intend
     *        whether the output shall be indented
     * 
     * @return containing the subtree starting at the root element processed in the file
     * 
     * @throws IOException
     *         when the creation of the XML file fails.
     */
    public static String getXMLStringForDocument(Node node, boolean intend) throws IOException
    {
        return getXMLStringForInputStream(getInputStreamForDocument(node, intend));
    }

    /**
     * Reads the stream and returns its content as String.
     * 
     * @param is
     * @return the input stream's content as String
     * @throws IOException
     */
    public static String getXMLStringForInputStream(InputStream is) throws IOException
    {
        // read the stream as UTF-8
        InputStreamReader isReader = new InputStreamReader(is, Charset.forName(DEFAULT_ENCODING));
        StringBuilder s = new StringBuilder();
        try
        {
            // A 4096-character buffer is used; its size only affects how many reads are needed,
            // not the result.
            char[] buf = new char[4096];
            for (int read = isReader.read(buf); read != -1; read = isReader.read(buf))
                s.append(buf, 0, read);
        }
        catch (IOException e)
        {
            // A read error is only logged. The method then returns whatever was read so far,
            // possibly an empty string.
            String message = "IOException while reading our own XML input stream!";
            logger.log(Level.SEVERE, message, e);
        }
        finally
        {
            // The reader is closed in every case, which also closes the given stream. An
            // IOException from close does propagate.
            isReader.close();
        }

        return s.toString();
    }

    /**
     * Creates an input stream containing the subtree starting at the root element given in
     * <code>node</code> as XML, namespaces are printed as well.
     * 
     * @param node
     *        functioning as root element from which on serialisation takes place
     * 
     * @return an input stream on the serialised XML
     * 
     * @throws IOException
     */
    public static InputStream getInputStreamForDocument(Node node) throws IOException
    {
        return getInputStreamForDocument(node, true);
    }

    /**
     * Creates an input stream containing the subtree starting at the root element given in
     * <code>node</code> as XML, namespaces are printed as well.
     * 
     * @param node
     *        functioning as root element from which on serialisation takes place
     * 
     * @param intend
     *        whether the output shall be indented
     * 
     * @return an input stream on the serialized XML
     * 
     * @throws IOException
     */
    public static InputStream getInputStreamForDocument(Node node, boolean intend) throws IOException
    {
        return new ByteArrayInputStream(getByteArrayForDocument(node, intend));
    }

    /**
     * Creates an output byte array which contains the XML representation of the document which has
     * <code>node</code> as root.
     * 
     * @param node
     *        running as root element
     * 
     * @return the document consisting of all nodes following <code>node</code>
     * 
     * @throws IOException
     */
    public static byte[] getByteArrayForDocument(Node node) throws IOException
    {
        return getByteArrayForDocument(node, true);
    }

    /**
     * Creates an output byte array which contains the XML representation of the document which has
     * <code>node</code> as root.
     * 
     * @param node
     *        running as root element
     * 
     * @param intend
     *        whether the output shall be indented
     * 
     * @return the document consisting of all nodes following <code>node</code>
     * 
     * @throws IOException
     */
    public static byte[] getByteArrayForDocument(Node node, boolean intend) throws IOException
    {
        return getOutputStreamForDocument(node, intend).toByteArray();
    }

    /**
     * Creates an output stream which contains the XML representation of the document which has
     * <code>node</code> as root.
     * 
     * @param node
     *        running as root element
     * 
     * @return the document consisting of all nodes following <code>node</code>, namespaces are
     *         printed as well
     * 
     * @throws IOException
     */
    public static ByteArrayOutputStream getOutputStreamForDocument(Node node) throws IOException
    {
        return getOutputStreamForDocument(node, true);
    }

    /**
     * Creates an output stream which contains the XML representation of the document which has
     * <code>node</code> as root.
     * 
     * @param node
     *        running as root element
     * 
     * @param intend
     *        whether the output shall be indented
     * 
     * @return the document consisting of all nodes following <code>node</code>, namespaces are
     *         printed as well
     * 
     * @throws IOException
     */
    public static ByteArrayOutputStream getOutputStreamForDocument(Node node, boolean intend) throws IOException
    {
        return getOutputStreamForDocument(node, null, intend);
    }

    /**
     * Same as {@link #getOutputStreamForDocument(Node)}, but additionally converts the returned XML
     * document via the given <code>xslt</code>.
     */
    public static ByteArrayOutputStream getOutputStreamForDocument(Node node, Source xslt) throws IOException
    {
        return getOutputStreamForDocument(node, xslt, true);
    }

    /**
     * Same as {@link #getOutputStreamForDocument(Node, boolean)}, but additionally converts the
     * returned XML document via the given <code>xslt</code>.
     */
    public static ByteArrayOutputStream getOutputStreamForDocument(Node node, Source xslt, boolean intend)
        throws IOException
    {
        // The whole serialised document is held in memory. The initial 4096 bytes grow as needed.
        final ByteArrayOutputStream xmlOut = new ByteArrayOutputStream(4096);

        // write the XML as UTF-8
        OutputStreamWriter writer = new OutputStreamWriter(xmlOut, DEFAULT_ENCODING);

        // create transformer to transform to XML
        try
        {
            Transformer transformer;
            if (xslt != null)
                transformer = TransformerFactory.newInstance().newTransformer(xslt);
            else
                transformer = TransformerFactory.newInstance().newTransformer();

            // don't print the standalone attribute
            transformer.setOutputProperty(OutputKeys.STANDALONE, "no");
            if (intend)
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            else
                transformer.setOutputProperty(OutputKeys.INDENT, "no");

            // The declared encoding must match the writer's UTF-8 encoding. Otherwise the XML
            // declaration would name a different charset than the bytes use.
            transformer.setOutputProperty(OutputKeys.ENCODING, DEFAULT_ENCODING);
            transformer.transform(new DOMSource(node), new StreamResult(writer));
        }
        catch (TransformerException e)
        {
            // Transformer errors are reported as IOException with the original kept as the cause.
            IOException ioe = new IOException();
            ioe.initCause(e);
            throw ioe;
        }

        return xmlOut;
    }

    /**
     * Writes out the document with the root <code>Node</code>.
     * 
     * @param node
     *        the root
     * @param out
     *        the output stream
     * @param intend
     * @param encoding
     * @throws IOException
     */
    private static void writeNode(Node node, StreamResult out, boolean intend, String encoding)
        throws IOException
    {
        try
        {
            Source source = new DOMSource(node);
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer xformer = factory.newTransformer();

            // don't print the standalone attribute
            xformer.setOutputProperty(OutputKeys.STANDALONE, "no");
            if (intend)
                xformer.setOutputProperty(OutputKeys.INDENT, "yes");
            else
                xformer.setOutputProperty(OutputKeys.INDENT, "no");

            // set the encoding used since it is not automatic otherwise
            xformer.setOutputProperty(OutputKeys.ENCODING, encoding);

            xformer.transform(source, out);

        }
        catch (TransformerConfigurationException ex)
        {
            String msg = "there is no transformer matching the configuration";
            logger.log(Level.SEVERE, msg, ex);
            IOException newEx = new IOException(msg);
            newEx.initCause(ex);
            throw newEx;
        }
        // for IOExceptions in the source source, we must preserve the original exception
        catch (TransformerException ex)
        {
            // If the transformer failed because the underlying stream failed, rethrow that
            // IOException itself so callers see the real I/O error rather than a wrapper.
            Throwable cause = ex.getCause();
            if (cause instanceof IOException)
                throw (IOException) cause;
            IOException newEx = new IOException();
            newEx.initCause(ex);
            throw newEx;
        }
    }

    /**
     * Writes out the document with the root <code>Node</code> to the given stream.
     * 
     * @param node
     *        the root
     * @param out
     *        the output stream
     * @throws IOException
     */
    public static void writeDocumentToStream(Node node, OutputStream out) throws IOException
    {
        XMLHelperTools.writeDocumentToStream(node, out, true);
    }

    /**
     * Writes out the document with the root <code>Node</code> to the given stream.
     * 
     * @param node
     *        the root
     * @param out
     *        the output stream
     * @param intend
     *        whether the output shall be indented
     * @throws IOException
     */
    public static void writeDocumentToStream(Node node, OutputStream out, boolean intend) throws IOException
    {
        StreamResult xmlOut = new StreamResult(out);
        XMLHelperTools.writeNode(node, xmlOut, intend, DEFAULT_ENCODING);
    }

    /**
     * Writes out the document with the root <code>Node</code> to the given stream using the specified
     * <code>encoding</code>.
     * 
     * @param node
     *        the root
     * @param out
     *        the output stream
     * @param intend
     *        whether the output shall be indented
     * @param encoding
     *        the encoding of the file
     * @throws IOException
     */
    public static void writeDocumentToStream(Node node, OutputStream out, boolean intend, String encoding) throws IOException
    {
        StreamResult xmlOut = new StreamResult(out);
        XMLHelperTools.writeNode(node, xmlOut, intend, encoding);
    }

    /**
     * Writes out the document with the root <code>Node</code> to the given file.
     * 
     * @param node
     *        the document root
     * @param file
     *        the target file
     * @param schema
     *        the schema to value the node and its subtree with
     * @throws IOException
     * @throws XMLFormatException
     *         when the node does not value against the schema
     */
    public static void writeDocumentToFile(Node node, File file, Schema schema)
        throws IOException, XMLFormatException
    {
        XMLHelperTools.writeDocumentToFile(node, file, schema, /*intend=*/true);
    }

    /**
     * Writes out the document with the root <code>Node</code> to the given file.
     * 
     * @param node
     *        the document root
     * @param file
     *        the target file
     * @param schema
     *        the schema to value the node and its subtree with
     * @param intend
     *        whether the output shall be indented
     * @throws IOException
     * @throws XMLFormatException
     *         when the node does not value against the schema
     */
    public static void writeDocumentToFile(Node node, File file, Schema schema, boolean intend)
        throws IOException, XMLFormatException
    {
        XMLHelperTools.writeDocumentToFile(node, file, schema, intend, DEFAULT_ENCODING);
    }

    /**
     * Writes the (sub-) document starting at <code>node</code> to the given <code>file</code> using
     * the specified <code>encoding</code> given. You may use a call like
     * 
     * <pre>
     * writeDocumentToFile(node, file, schema, intend, &quot;UTF-8&quot;)
     * </pre>
     * 
     * to use <i>UTF-8</i>, where other encodings may be specified as well.
     * 
     * @param node
     *        the node which serves as root of the document
     * @param file
     *        the file to write to
     * @param schema
     *        the schema to value against, may be <code>null</code> in which case no validation
     *        takes place
     * @param intend
     *        whether the output shall be indented
     * @param encoding
     *        the encoding of the file
     * 
     * @throws IOException
     *         when writing to the writer fails for some reason
     */
    public static void writeDocumentToFile(Node node, File file, Schema schema, boolean intend, String encoding)
        throws IOException, XMLFormatException
    {
        Writer writer = null;
        try
        {
            // validate the schema if not null
            if (schema != null)
                XMLHelperTools.validateDocument(node, schema);

            // The file is opened, and so created or truncated, only after schema validation has
            // passed. A document that fails validation leaves the target file untouched.
            writer = new OutputStreamWriter(new FileOutputStream(file), encoding);

            // writes the file
            StreamResult xmlOut = new StreamResult(writer);
            XMLHelperTools.writeNode(node, xmlOut, intend, encoding);
            // Close explicitly on the success path so close errors propagate. The null that comes
            // back makes the closeQuietly in finally a no-op.
            writer = FileTools.close(writer);
        }
        finally
        {
            // This only does work when an exception happened before the explicit close. Errors at
            // that point are suppressed so the original exception wins.
            FileTools.closeQuietly(writer);
        }
    }

    /**
     * Writes the (sub-) document starting at <code>node</code> to the given <code>writer</code> using
     * <i>UTF-8</i> as the used encoding.
     * 
     * @param node
     *        the node which serves as root of the document
     * @param out
     *        the writer to write the XML document to
     * 
     * @throws IOException
     *         when writing to the writer fails for some reason
     */
    public static void writeDocumentToWriter(Node node, Writer out) throws IOException
    {
        XMLHelperTools.writeDocumentToWriter(node, out, true);
    }

    /**
     * Writes the (sub-) document starting at <code>node</code> to the given <code>writer</code> using
     * <i>UTF-8</i> as the used encoding.
     * 
     * @param node
     *        the node which serves as root of the document
     * @param out
     *        the writer to write the XML document to
     * @param intend
     *        whether the output shall be indented
     * 
     * @throws IOException
     *         when writing to the writer fails for some reason
     */
    public static void writeDocumentToWriter(Node node, Writer out, boolean intend) throws IOException
    {
        XMLHelperTools.writeDocumentToWriter(node, out, intend, DEFAULT_ENCODING);
    }

    /**
     * Writes the (sub-) document starting at <code>node</code> to the given writer using the
     * <code>encoding</code> given. You may use a call like
     * 
     * <pre>
     * writeDocumentToWriter(node, writer, intend, &quot;UTF-8&quot;)
     * </pre>
     * 
     * to use <i>UTF-8</i>, where other encodings may be specified as well.
     * 
     * @param node
     *        the node which serves as root of the document
     * @param out
     *        the writer to write the XML document to
     * @param intend
     *        whether the output shall be indented
     * @param encoding
     *        to use
     * 
     * @throws IOException
     *         when writing to the writer fails for some reason
     */
    public static void writeDocumentToWriter(Node node, Writer out, boolean intend, String encoding)
        throws IOException
    {
        XMLHelperTools.writeNode(node, new StreamResult(out), intend, encoding);
    }

    /**
     * Method parses the ID (as integer) from a XML element.
     * <p>
     * ID in adept means a prefix (defining the idtype) and a value (index of an ID).<br>
     * Example: A5 (Activity with id (index) 5)<br>
     * Example: N3 (Node with id (index) 3)
     * <p>
     * This method parses the value from this text content, so only the value is returned
     * 
     * @param node
     *        XML element containing the ID information (see example above)
     * @return return the value of the ID (see example above) but as an integer
     */
    public static int getParsedID(Node node)
    {
        return getParsedID(node.getTextContent());
    }

    /**
     * Method parses the ID (as Integer) from a String containing ID-Style text.
     * <p>
     * ID in adept means a prefix (defining the idtype) and a value (index of an ID).<br>
     * Example: A5 (Activity with id (index) 5)<br>
     * Example: N3 (Node with id (index) 3)
     * <p>
     * This method parses the value from this text content, so only the value is returned
     * 
     * @param nodeValue
     *        String containing the ID information (see example above)
     * @return return the value of the ID (see example above) but as an integer
     */
    public static int getParsedID(String nodeValue)
    {
        // This 0 is the result whenever parsing fails.
        int id = 0;
        try
        {
            // skip the one-character prefix
            id = Integer.parseInt(nodeValue.substring(1));
        }
        catch (NumberFormatException e)
        {
            // A non-numeric remainder is logged and 0 is returned. Callers therefore cannot tell
            // "A0" apart from an unparsable value such as "AX".
            logger.log(Level.SEVERE, "Error parsing ID from value: '" + nodeValue + "'!", e);
        }
        return id;
    }

    /**
     * Checks whether the given <code>n</code> is an {@link Element} with one of the given
     * <code>names</code> as tag name.
     * 
     * @param n
     *        a XML node
     * @param names
     *        expected tag names
     * @return <code>true</code> iff the given <code>n</code> is an {@link Element} and its tag name
     *         is equal to one of the given <code>names</code>
     */
    public static boolean hasTagName(Node n, String... names)
    {
        boolean ret = false;
        // Any non-element node, including null, gives false.
        if (n instanceof Element)
            ret = hasTagName((Element) n, names);

        return ret;
    }

    /**
     * Checks whether the given {@link Element} <code>e</code> has for the tag name one of the given
     * <code>names</code>.
     * 
     * @param e
     *        a XML element
     * @param names
     *        expected tag names
     * @return <code>true</code> iff the given {@link Element} <code>e</code> has for the tag name one
     *         of the given <code>names</code>
     */
    public static boolean hasTagName(Element e, String... names)
    {
        boolean ret = false;
        if (e != null)
        {
            String tagName = getTagName(e);
            for (String name : names)
            {
                // Every name is compared; there is no early exit. An empty names array gives
                // false.
                ret |= tagName.equals(name);
            }
        }

        return ret;
    }

    /**
     * Retrieves the tag name without namespace.
     * 
     * @param e
     * @return the local name of the element or, if not available, its tag name
     */
    protected static String getTagName(Element e)
    {
        // The local name is null for elements created or parsed without namespace awareness. The
        // fallback then uses the full tag name, which may include a prefix.
        String tagName = e.getLocalName();
        if (tagName == null)
            tagName = e.getTagName();
        return tagName;
    }

    /**
     * Returns the given <code>node</code> or the first of its following siblings which is an element
     * whose tag name (see {@link #hasTagName(Node, String...)}) equals <code>name</code>.
     * 
     * @param node
     * @param name
     * 
     * @return first node matching the given name if any or otherwise <code>null</code>
     */
    public static Element nextElement(Node node, String name)
    {
        if (node == null)
            return null;

        Node current = node;
        // Starts with node itself, then walks only following siblings, never into children.
        // Returns null when the end of the sibling list is reached.
        while (current != null
            && (current.getNodeType() != Node.ELEMENT_NODE || !XMLHelperTools.hasTagName(current, name)))
        {
            current = current.getNextSibling();
        }
        // The cast is safe because the loop stops only on null or on a node of type ELEMENT_NODE.
        return (Element) current;
    }

    /**
     * Returns the next sibling of the given <code>node</code> which represents an XML element.
     * 
     * @param node
     * @return the next sibling element or <code>null</code> if there is none
     */
    public static Element nextElement(Node node)
    {
        // The given node itself is skipped. A null node throws here, unlike in getElement.
        return getElement(node.getNextSibling());
    }

    /**
     * Returns the first XML element which is either the given <code>node</code> or one of its
     * following siblings.
     * 
     * @param node
     * @return the found element or <code>null</code> if there is none
     */
    public static Element getElement(Node node)
    {
        if (node == null)
            return null;
        // Returns node itself when it is already an element; no siblings are looked at in that
        // case.
        if (node.getNodeType() == Node.ELEMENT_NODE)
            return (Element) node;

        if (node.getNextSibling() == null)
            return null;

        // Recursion goes one level deeper per skipped sibling, so stack depth grows with the
        // number of non-element siblings, such as whitespace text nodes.
        return getElement(node.getNextSibling());
    }
}
