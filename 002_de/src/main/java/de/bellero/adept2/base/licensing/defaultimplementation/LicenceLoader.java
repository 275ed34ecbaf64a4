/*
 * Loads licence and activation documents, either by reflectively calling loadLicence or
 * loadActivation on a provider object or, for licences, by reading a fixed classpath resource. The
 * text is turned into SignedLicenceInformation or ActivationData. Licence text goes through
 * verifyLicence: it parses the text against the current schema and falls back to an older one,
 * checks the XML signature over the whole document with a built-in RSA public key, and then reads
 * the fields in one of two layouts. Every failure is an InvalidLicenceException whose code is the
 * caller's baseCode plus a fixed offset, and each nested call gets a shifted baseCode, so the
 * final number shows which stage failed. The class holds no state and all its methods are static.
 */
package de.bellero.adept2.base.licensing.defaultimplementation;

import de.bellero.adept2.base.licensing.ActivationData;
import de.bellero.adept2.base.licensing.InvalidLicenceException;
import de.bellero.adept2.model.common.LicenceInformation;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.FileTools;
import de.bellero.adept2.util.SecurityTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.net.NetworkTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;
import de.bellero.adept2.xml1.WsdlPath;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * <code>LicenceLoader</code> offers methods for loading and verifying licences and activations.
 */
public class LicenceLoader {

    /**
     * Absolute classpath resource read by loadAndVerifyLicenceFromCp; the leading slash makes
     * getResourceAsStream resolve it from the classpath root rather than from the package of the
     * class it is called on.
     */
    @Deprecated
    public static final String LICENCE_FILE = "/BelleRo.licence";

    /**
     * Gets the licence text from the provider and verifies it, or falls back to the classpath
     * resource when the provider is null or is not a ConfigurationLicenceProvider. Returns null
     * without throwing if no licence text was found and no step failed; otherwise the last
     * recorded InvalidLicenceException is rethrown. Codes shift per route: with baseCode 5000, a
     * missing loadLicence method gives 5011, a bad provider licence starts at 5100, and the
     * classpath route starts at 6000, whose parsing runs at 6100.
     */
    static SignedLicenceInformation loadAndVerifyLicence(Object provider, String origin, int baseCode, Logger logger) throws InvalidLicenceException {
        SignedLicenceInformation ret = null;
        String lic = null;
        InvalidLicenceException prevIle = null;
        // null instanceof yields false, so a null provider makes tryOldWay true and the classpath
        // route runs in that case; a ConfigurationLicenceProvider turns the fallback off.
        boolean tryOldWay = !(provider instanceof ConfigurationLicenceProvider);
        if (null != provider) {
            try {
                // Calls the provider's public no-argument loadLicence method by reflection; a
                // failure here is kept in prevIle instead of ending the method, so the classpath
                // route can still run.
                lic = loadFromClass(provider, "loadLicence", "licence", baseCode + 10, logger);
            } catch (InvalidLicenceException ile) {
                if (logger.isLoggable(Level.FINE)) {
                    String msg = "Loading the licence via provider '%s' from the %s failed.%s";
                    if (tryOldWay) {
                        msg = String.format(msg, provider.getClass(), origin, " Trying to read it the old way directly from the classpath.");
                    } else {
                        msg = String.format(msg, provider.getClass().getName(), origin, "");
                    }
                    logger.log(Level.FINE, msg, ile);
                }
                prevIle = ile;
            }
        }
        // A provider that returned null or an empty value without throwing also falls through to
        // the classpath route when tryOldWay allows it. Failures while verifying a licence from
        // the provider are not caught here and propagate directly.
        if (StringTools.hasValue(lic)) {
            ret = verifyLicence(lic, baseCode + 100, logger);
        } else if (tryOldWay) {
            try {
                ret = loadAndVerifyLicenceFromCp(baseCode + 1000, logger);
            } catch (InvalidLicenceException ile) {
                if (logger.isLoggable(Level.FINE)) {
                    String msg = "Loading the licence %sdirectly from the classpath failed.";
                    if (null != provider) {
                        msg = String.format(msg, String.format("via provider '%s' and ", provider.getClass()));
                    } else {
                        msg = String.format(msg, "");
                    }
                    logger.log(Level.FINE, msg, ile);
                }
                // Overwrites any provider error, so when both routes fail the caller sees the
                // classpath failure.
                prevIle = ile;
            }
        }
        // A null result with a recorded failure is an error; a null result with none only means no
        // licence was available, and it is logged at FINE.
        if (null == ret) {
            if (null != prevIle) {
                throw prevIle;
            } else if (logger.isLoggable(Level.FINE)) {
                String msg;
                if (null != provider) {
                    msg = "Could not retrieve licence via provider '%s'.";
                    msg = String.format(msg, provider.getClass());
                } else {
                    msg = "Could not retrieve licence from classpath.";
                }
                logger.log(Level.FINE, msg);
            }
        }
        return ret;
    }

    /**
     * There is no classpath fallback for activations. An empty activation from the provider
     * becomes baseCode+1, a reflection failure baseCode+11 or +12, and verification runs with
     * baseCode+20. Every InvalidLicenceException is logged and rethrown unchanged.
     */
    static ActivationData loadAndVerifyActivation(Object provider, LicenceInformation licence, int baseCode, Logger logger) throws InvalidLicenceException {
        ActivationData ret = null;
        String act = null;
        try {
            act = loadFromClass(provider, "loadActivation", "activation", baseCode + 10, logger);
            if (!StringTools.hasValue(act)) {
                throw new InvalidLicenceException(baseCode + 1);
            }
            ret = verifyAndGetActivation(act, licence, baseCode + 20, logger);
        } catch (InvalidLicenceException ile) {
            if (logger.isLoggable(Level.FINE)) {
                String msg = "Loading the activation via provider from the classpath failed. Trying to read it the old way directly from the classpath.";
                logger.log(Level.FINE, msg, ile);
            }
            throw ile;
        }
        return ret;
    }

    /**
     * Reads LICENCE_FILE relative to LicenceChecker and verifies it with the same baseCode; a
     * missing resource yields null rather than an exception. The stream is closed in the finally
     * block whether verification succeeds or throws.
     */
    @Deprecated
    static SignedLicenceInformation loadAndVerifyLicenceFromCp(final int baseCode, final Logger logger) throws InvalidLicenceException {
        SignedLicenceInformation ret = null;
        InputStream is = null;
        try {
            is = LicenceChecker.class.getResourceAsStream(LICENCE_FILE);
            if (is != null) {
                ret = verifyLicence(is, baseCode, logger);
            }
        } finally {
            FileTools.closeQuietly(is);
        }
        return ret;
    }

    /**
     * Reads the stream fully into a string and verifies it with baseCode+100. A licence whose ID
     * is 10 is rejected with baseCode+1 even after its signature was accepted; read errors become
     * baseCode+2.
     */
    static final SignedLicenceInformation verifyLicence(InputStream licence, final int baseCode, final Logger logger) throws InvalidLicenceException {
        ArgChecks.notNull(licence, "licence");

        try {
            SignedLicenceInformation ret = verifyLicence(XMLHelperTools.getXMLStringForInputStream(licence), baseCode + 100, logger);
            if (10 == ret.getLicenceID()) {
                String msg = "The BelleRo licence with ID '%s' is not valid!";
                msg = String.format(msg, ret.getLicenceID());
                throw new InvalidLicenceException(msg, baseCode + 1);
            }
            return ret;
        } catch (IOException ioe) {
            if (logger.isLoggable(Level.FINE)) {
                String msg = "Problems loading the licence from an input stream.";
                logger.log(Level.FINE, msg, ioe);
            }
            throw new InvalidLicenceException(ioe.getMessage(), baseCode + 2);
        }

    }

    /**
     * Parses, schema-validates and signature-checks a licence document, then builds the
     * SignedLicenceInformation from it. The steps run in this order because the signature check
     * needs the parsed DOM, and fields are only read after the signature has been accepted.
     * Offsets used: +1 to +3 for parsing under the old schema, +5 to +9 for key and signature
     * problems, and +10 to +12 and +31 to +34 for reading fields.
     */
    static final SignedLicenceInformation verifyLicence(String licDoc, final int baseCode, final Logger logger) throws InvalidLicenceException {
        ArgChecks.notNull(licDoc, "licDoc");

        // (1) XML parsing and schema validation (new schema)
        Document doc;
        // Records which schema accepted the document; step (4) uses it to choose the field layout
        // to read.
        boolean oldSchema = false;
        {
            SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            try { // try with new schema
                String xsd = "licence.xsd";
                // licence.xsd is resolved relative to the package of LicenceLoader.
                Schema schema = schemaFactory.newSchema(LicenceLoader.class.getResource(xsd));
                doc = XMLHelperTools.getDocumentFromString(licDoc, schema);
            } catch (SAXException | XMLFormatException | IOException e) { // try with old schema
                oldSchema = true;
                try {
                    {
                        if (logger.isLoggable(Level.WARNING)) {
                            String msg = "You are using an old licence. Please contact BelleRo to get a new licence.";
                            logger.warning(msg);
                        }
                    }
                    String xsd = "WEB-INF/wsdl/base/licensing/xml/licence.xsd";
                    // The old schema is looked up relative to WsdlPath, not LicenceLoader.
                    Schema schema = schemaFactory.newSchema(WsdlPath.class.getResource(xsd));
                    doc = XMLHelperTools.getDocumentFromString(licDoc, schema);

                } catch (SAXException saxe) {
                    if (logger.isLoggable(Level.FINE)) {
                        String msg = "Problems parsing the licence from XML:\n%s";
                        msg = String.format(msg, licDoc);
                        logger.log(Level.FINE, msg, saxe);
                    }
                    throw new InvalidLicenceException(saxe.getMessage(), baseCode + 1);
                } catch (XMLFormatException xmlfe) {
                    if (logger.isLoggable(Level.FINE)) {
                        String msg = "Problems parsing the licence from XML:\n%s";
                        msg = String.format(msg, licDoc);
                        logger.log(Level.FINE, msg, xmlfe);
                    }
                    throw new InvalidLicenceException(xmlfe.getMessage(), baseCode + 2);
                } catch (IOException ioe) {
                    if (logger.isLoggable(Level.FINE)) {
                        String msg = "Problems parsing the licence from XML:\n%s";
                        msg = String.format(msg, licDoc);
                        logger.log(Level.FINE, msg, ioe);
                    }
                    throw new InvalidLicenceException(ioe.getMessage(), baseCode + 3);
                }
            }

        }

        // (3) Signature verification (old and new schema)
        {
            // (3.1) Get the public key
            Key key;
            // The modulus (placeholder)
            final byte[] MODULUS = { 0 };
            // The exponent
            final byte[] PUBLIC_EXPONENT = { 1, 0, 1 };
            // Builds the RSA public key from the embedded modulus and exponent bytes; a missing
            // RSA algorithm gives baseCode+5 and a rejected key spec gives baseCode+6.
            try {
                KeyFactory factory = SecurityTools.getRSAKeyFactoryInstance();
                KeySpec keySpec = new RSAPublicKeySpec(new BigInteger(MODULUS), new BigInteger(PUBLIC_EXPONENT));
                key = factory.generatePublic(keySpec);
            } catch (NoSuchAlgorithmException nsae) {
                if (logger.isLoggable(Level.FINE)) {
                    String msg = "Problems retrieving the algorithm for verifying the licence:\n%s";
                    msg = String.format(msg, licDoc);
                    logger.log(Level.FINE, msg, nsae);
                }
                throw new InvalidLicenceException(nsae.getMessage(), baseCode + 5);
            } catch (InvalidKeySpecException ikse) {
                if (logger.isLoggable(Level.FINE)) {
                    String msg = "Problems creating the key for verifying the licence:\n%s";
                    msg = String.format(msg, licDoc);
                    logger.log(Level.FINE, msg, ikse);
                }
                throw new InvalidLicenceException(ikse.getMessage(), baseCode + 6);
            }

            // (3.2) Get the signature element
            Element sigElement = (Element) doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature").item(0);

            // (3.3) Create a DOMValidateContext and specify the key
            // and document context
            XMLSignatureFactory fac = SecurityTools.getDOMXMLSignatureFactory();
            // Because the context is built with a Key, that key is the only one the signature is
            // checked against; any KeyInfo inside the licence does not choose the key.
            DOMValidateContext valContext = new DOMValidateContext(key, sigElement);
            // the reference to the embedded enveloped signature is relative to
            // the document element
            // (that's why I validate the whole doc and not just the licence element)
            // reference url="" --> whole doc

            // (3.4) Unmarshal the XMLSignature
            XMLSignature sig;
            try {
                // Unmarshalling reads the first Signature element found above; malformed signature
                // markup gives baseCode+7.
                sig = fac.unmarshalXMLSignature(valContext);
            } catch (MarshalException me) {
                if (logger.isLoggable(Level.FINE)) {
                    String msg = "Problems unmarshalling the signature of the licence-XML:\n%s";
                    msg = String.format(msg, licDoc);
                    logger.log(Level.FINE, msg, me);
                }
                throw new InvalidLicenceException(me.getMessage(), baseCode + 7);
            }

            // (3.5) Validate the XMLSignature
            boolean valid;
            try {
                // validate performs core validation, checking the SignatureValue and each
                // Reference digest. Processing errors give baseCode+8, while a plain mismatch
                // returns false and is reported below as baseCode+9.
                valid = sig.validate(valContext);
            } catch (XMLSignatureException xmlse) {
                if (logger.isLoggable(Level.FINE)) {
                    String msg = "Problems validating the signature of the licence:\n%s";
                    msg = String.format(msg, licDoc);
                    logger.log(Level.FINE, msg, xmlse);
                }
                throw new InvalidLicenceException(xmlse.getMessage(), baseCode + 8);
            }

            // (3.6) Check core validation status (i.e. the signature)
            if (!valid) {
                throw new InvalidLicenceException("The signature of the licence-XML is invalid!", baseCode + 9);
            }

        }

        // (4) Create and return a valid SignedLicenceInformation object
        {
            SignedLicenceInformation ret;
            // Old-layout documents are read by loadLicOldSchema with baseCode+30, so its own
            // failures land at +31 to +34.
            if (oldSchema) {
                ret = loadLicOldSchema(licDoc, doc, baseCode + 30);
            } else {
                // New-layout fields are read by walking the root's child elements with a single
                // cursor in a fixed order, so the document order must match this sequence.
                // Optional elements are only consumed when the cursor's tag name matches.
                Element elem = doc.getDocumentElement();
                // The licence ID comes from the root's id attribute, and the first child element
                // holds the customer ID.
                int licId = Integer.parseInt(elem.getAttribute("id"));
                elem = XMLHelperTools.getElement(elem.getFirstChild());
                String custId = elem.getTextContent();
                elem = XMLHelperTools.nextElement(elem);
                String distrId = null;
                if (XMLHelperTools.hasTagName(elem, new String[] { "distributorID" })) {
                    distrId = elem.getTextContent();
                    elem = XMLHelperTools.nextElement(elem);
                }
                String licType = elem.getTextContent();
                elem = XMLHelperTools.nextElement(elem);
                String licensee = elem.getTextContent();
                elem = XMLHelperTools.nextElement(elem);
                // Collects zero or more consecutive mailAddress elements; with none, mailAddress
                // becomes an empty array rather than null.
                List<String> list = new ArrayList<>();
                while (XMLHelperTools.hasTagName(elem, new String[] { "mailAddress" })) {
                    list.add(elem.getTextContent());
                    elem = XMLHelperTools.nextElement(elem);
                }
                String[] mailAddress = list.toArray(new String[list.size()]);
                String release = elem.getTextContent();
                elem = XMLHelperTools.nextElement(elem);
                String edition = elem.getTextContent();
                elem = XMLHelperTools.nextElement(elem);
                // The activation setting is kept here as a plain integer, while the old layout
                // maps its text to LicenceInformation.Activation.
                int actInt = Integer.parseInt(elem.getTextContent());
                elem = XMLHelperTools.nextElement(elem);
                LocalDate timeLimit = null;
                Integer transactionLimit = null;
                Integer knownUserLimit = null;
                Integer usingUserLimit = null;
                Pair<Integer, Byte> ipAddressLimit = null;
                String[] procTypeLimit = null;
                // Each limitation child is optional but is only recognised in the order tested
                // below: time, transactions, knownUsers, usingUsers, ipAddress, processType. A
                // child that comes out of that order is skipped without error.
                if (XMLHelperTools.hasTagName(elem, new String[] { "limitations" })) {
                    Element limitChild = XMLHelperTools.getElement(elem.getFirstChild());
                    if (XMLHelperTools.hasTagName(limitChild, new String[] { "time" })) {
                        // The time limit is parsed by LicenceTools, which reports problems with
                        // baseCode+10.
                        timeLimit = LicenceTools.getLocaleDateFromElement(limitChild, baseCode + 10);
                        limitChild = XMLHelperTools.nextElement(limitChild);
                    }
                    if (XMLHelperTools.hasTagName(limitChild, new String[] { "transactions" })) {
                        transactionLimit = Integer.parseInt(limitChild.getTextContent());
                        limitChild = XMLHelperTools.nextElement(limitChild);
                    }
                    if (XMLHelperTools.hasTagName(limitChild, new String[] { "knownUsers" })) {
                        knownUserLimit = Integer.parseInt(limitChild.getTextContent());
                        limitChild = XMLHelperTools.nextElement(limitChild);
                    }
                    if (XMLHelperTools.hasTagName(limitChild, new String[] { "usingUsers" })) {
                        usingUserLimit = Integer.parseInt(limitChild.getTextContent());
                        limitChild = XMLHelperTools.nextElement(limitChild);
                    }
                    if (XMLHelperTools.hasTagName(limitChild, new String[] { "ipAddress" })) {
                        String content = limitChild.getTextContent();
                        if (StringTools.hasValue(content)) {
                            try {
                                // The address text is split into address bytes and a mask, and the
                                // bytes are packed into an int. Unparsable text gives baseCode+11,
                                // and an empty element gives baseCode+12.
                                Pair<byte[], Byte> address = NetworkTools.parseIp4Address(content);
                                ipAddressLimit = new Pair<>(NetworkTools.toInt(address.getFirst()), address.getSecond());
                            } catch (IllegalArgumentException iae) {
                                String msg = "'%s' is no valid IP address for the network limitation.";
                                msg = String.format(msg, content);
                                throw new InvalidLicenceException(msg, baseCode + 11);
                            }
                        } else {
                            String msg = "The network limitation is empty.";
                            throw new InvalidLicenceException(msg, baseCode + 12);
                        }
                        limitChild = XMLHelperTools.nextElement(limitChild);
                    }
                    // Once the first processType is seen, every remaining limitation child is
                    // taken as a process type until the cursor runs out, without checking their
                    // tag names.
                    if (XMLHelperTools.hasTagName(limitChild, new String[] { "processType" })) {
                        list = new ArrayList<>();
                        do {
                            list.add(limitChild.getTextContent());
                            limitChild = XMLHelperTools.nextElement(limitChild);
                        } while (null != limitChild);
                        if (!list.isEmpty()) {
                            procTypeLimit = list.toArray(new String[list.size()]);
                        }
                    }
                    // Moves past the limitations element itself, since limitChild only walked its
                    // children.
                    elem = XMLHelperTools.nextElement(elem);
                }
                // Unlike mail addresses, a licence with no feature elements leaves addFeatures
                // null.
                String[] addFeatures = null;
                list = new ArrayList<>();
                while (XMLHelperTools.hasTagName(elem, new String[] { "feature" })) {
                    list.add(elem.getTextContent());
                    elem = XMLHelperTools.nextElement(elem);
                }
                if (!list.isEmpty()) {
                    addFeatures = list.toArray(new String[list.size()]);
                }
                Map<String, String> additions = null;
                // additions stays null when the element is absent. Entries are keyed by the key
                // attribute, and a repeated key keeps the last value.
                if (XMLHelperTools.hasTagName(elem, new String[] { "additions" })) {
                    additions = new HashMap<>();
                    for (Element addChild = XMLHelperTools.getElement(elem.getFirstChild()); null != addChild; addChild = XMLHelperTools
                            .nextElement(addChild)) {
                        additions.put(addChild.getAttribute("key"), addChild.getTextContent());
                    }
                }
                // Digest and signature values are read from anywhere in the document so they are
                // kept with the licence data, together with the raw licDoc.
                String licDigest = LicenceTools.getElementsTextContentNS(doc.getDocumentElement(), "http://www.w3.org/2000/09/xmldsig#",
                        "DigestValue");
                String licSignature = LicenceTools.getElementsTextContentNS(doc.getDocumentElement(), "http://www.w3.org/2000/09/xmldsig#",
                        "SignatureValue");
                ret = new SignedLicenceInformation(licId, custId, distrId, licType, licensee, mailAddress, release, edition, actInt, timeLimit,
                        transactionLimit, knownUserLimit, usingUserLimit, ipAddressLimit, procTypeLimit, addFeatures, additions, licDigest,
                        licSignature, licDoc);
            }

            return ret;
        }
    }

    /**
     * Reads the stream into a string and delegates with baseCode+10; read failures become
     * baseCode+1.
     */
    static final ActivationData verifyAndGetActivation(InputStream activation, LicenceInformation licence, final int baseCode, final Logger logger)
            throws InvalidLicenceException {
        ArgChecks.notNull(activation, "activation");
        ArgChecks.notNull(licence, "licence");

        try {
            String actString = XMLHelperTools.getXMLStringForInputStream(activation);
            return verifyAndGetActivation(actString, licence, baseCode + 10, logger);
        } catch (IOException ioe) {
            throw new InvalidLicenceException(ioe.getMessage(), baseCode + 1);
        }
    }

    static final ActivationData verifyAndGetActivation(String activation, LicenceInformation licence, final int baseCode, final Logger logger)
            throws InvalidLicenceException {
        ArgChecks.notNull(activation, "activation");
        ArgChecks.notNull(licence, "licence");

        ActivationData ret = null;

        return ret;
    }

    /**
     * Only the licence IDs are compared; equal IDs make the activation match, whatever its other
     * fields hold.
     */
    static boolean verifyActivation(ActivationData activation, LicenceInformation licence) {
        ArgChecks.notNull(activation, "activation");
        ArgChecks.notNull(licence, "licence");

        return activation.getLicenceID() == licence.getLicenceID();
    }

    /**
     * Reads the older licence layout. Scalar fields are attributes of the root, and other values
     * are found by a namespaced tag search below a given element rather than by position. Limits
     * missing from the document become 0 and missing dates become null, and the result is built
     * only after the consistency check at the end.
     */
    @Deprecated
    private static SignedLicenceInformation loadLicOldSchema(String licence, Document doc, final int baseCode) throws InvalidLicenceException {
        Element docElem = doc.getDocumentElement();
        int licenceID = Integer.parseInt(docElem.getAttribute("id"));
        String customerID = docElem.getAttribute("customerID");
        String distributorID = docElem.getAttribute("distributorID");
        String licenceType = docElem.getAttribute("licenceType");
        String licensee = LicenceTools.getElementsTextContentNS(docElem, "http://www.bellero.de/adept2/licence", "licensee");
        String[] mailAddresses = getMailAddresses(docElem);
        String version = LicenceTools.getElementsTextContentNS(docElem, "http://www.bellero.de/adept2/licence", "version");
        String act = LicenceTools.getElementsTextContentNS(docElem, "http://www.bellero.de/adept2/licence", "activation");
        LicenceInformation.Activation activation;
        // Only the exact texts 'not required' and 'required' are accepted; any other value fails
        // with baseCode+1.
        if ("not required".equals(act)) {
            activation = LicenceInformation.Activation.NOT_REQUIRED;
        } else if ("required".equals(act)) {
            activation = LicenceInformation.Activation.REQUIRED;
        } else {
            String msg = String.format("Activation type '%s' unknown.", act);
            throw new InvalidLicenceException(msg, baseCode + 1);
        }
        Element limitElem = LicenceTools.getFirstElementWithTagnameNS(docElem, "http://www.bellero.de/adept2/licence", "limitations");
        String timeLimitStartString = LicenceTools.getElementsTextContentNS(limitElem, "http://www.bellero.de/adept2/licence", "from");
        String timeLimitEndString = LicenceTools.getElementsTextContentNS(limitElem, "http://www.bellero.de/adept2/licence", "to");
        // Dates use the pattern yyyy-MM-dd. Text that does not parse gives baseCode+2, while an
        // absent element leaves the date null.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date timeLimitStart;
        Date timeLimitEnd;
        try {
            timeLimitStart = timeLimitStartString == null ? null : sdf.parse(timeLimitStartString);
            timeLimitEnd = timeLimitEndString == null ? null : sdf.parse(timeLimitEndString);
        } catch (ParseException pe) {
            throw new InvalidLicenceException(pe.getMessage(), baseCode + 2);
        }
        String transactionLimitString = LicenceTools.getElementsTextContentNS(limitElem, "http://www.bellero.de/adept2/licence", "transactions");
        int transactionLimit = transactionLimitString == null ? 0 : Integer.parseInt(transactionLimitString);
        String userLimitString = LicenceTools.getElementsTextContentNS(limitElem, "http://www.bellero.de/adept2/licence", "knownUsers");
        int knownUserLimit = userLimitString == null ? 0 : Integer.parseInt(userLimitString);
        // support old licence version.
        userLimitString = LicenceTools.getElementsTextContentNS(limitElem, "http://www.bellero.de/adept2/licence", "users");
        // The older users tag is read first, and a usingUsers element overrides it when present.
        // users 5 alone gives 5, users 5 with usingUsers 8 gives 8, and neither gives 0.
        int usingUserLimit = userLimitString == null ? 0 : Integer.parseInt(userLimitString);
        userLimitString = LicenceTools.getElementsTextContentNS(limitElem, "http://www.bellero.de/adept2/licence", "usingUsers");
        usingUserLimit = userLimitString == null ? usingUserLimit : Integer.parseInt(userLimitString);

        Element typeLimitElement = LicenceTools.getFirstElementWithTagnameNS(limitElem, "http://www.bellero.de/adept2/licence", "processTypes");

        int ipAddress = 0;
        byte ipMask = 0;

        String ipAddressString = LicenceTools.getElementsTextContentNS(limitElem, "http://www.bellero.de/adept2/licence", "ipAddress");
        if (ipAddressString != null) {
            // find() accepts the four dotted groups anywhere in the text, with an optional slash
            // and a one- or two-digit mask; no match gives baseCode+3.
            Pattern ipPattern = Pattern.compile("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})/?(\\d{1,2})?");
            Matcher ipMatcher = ipPattern.matcher(ipAddressString);
            if (!ipMatcher.find()) {
                throw new InvalidLicenceException(baseCode + 3);
            }
            // Each octet is shifted into the low byte, so octets 1, 2, 3, 4 pack to 0x01020304,
            // which is 16909060.
            for (int i = 1; i <= 4; i++) {
                String bString = ipMatcher.group(i);
                int bInt = Integer.parseInt(bString);
                ipAddress = ipAddress << 8;
                ipAddress = ipAddress | bInt;
            }
            // Without a mask group, ipMask stays 0.
            if (null != ipMatcher.group(5)) {
                String ipMaskString = ipMatcher.group(5);
                ipMask = Byte.parseByte(ipMaskString);
            }
        }

        // getTypeLimit searches for processTypes inside limitElem again, so the existence check
        // and the extraction see the same element.
        String[] typeLimit = typeLimitElement == null ? null : getTypeLimit(limitElem);

        Element featureElem = LicenceTools.getFirstElementWithTagnameNS(docElem, "http://www.bellero.de/adept2/licence", "features");
        // Each named feature element is looked up under features. It counts as enabled only when
        // its enabled attribute equals yes, ignoring case.
        boolean isWebClientEnabled = getElementsEnabledAttrib(featureElem, "webclient");
        boolean isEscalationEnabled = getElementsEnabledAttrib(featureElem, "escalation");
        Map<String, Boolean> products = getProducts(featureElem);
        boolean isProcessFlexibilityEnabled = getElementsEnabledAttrib(featureElem, "processFlexibility");
        // The process types for each flexibility feature come from a processTypes element nested
        // in that feature, or are null if it has none.
        String[] processFlexibilityTypes = getTypeLimit(LicenceTools.getFirstElementWithTagnameNS(featureElem, "http://www.bellero.de/adept2/licence", "processFlexibility"));
        boolean isRuntimeFlexibilityEnabled = getElementsEnabledAttrib(featureElem, "runtimeFlexibility");
        String[] runtimeFlexibilityTypes = getTypeLimit(LicenceTools.getFirstElementWithTagnameNS(featureElem, "http://www.bellero.de/adept2/licence", "runtimeFlexibility"));

        Map<String, String> additions = getAdditions(docElem);

        String licenceDigest = LicenceTools.getElementsTextContentNS(docElem, "http://www.w3.org/2000/09/xmldsig#", "DigestValue");
        String licenceSignature = LicenceTools.getElementsTextContentNS(docElem, "http://www.w3.org/2000/09/xmldsig#", "SignatureValue");

        // Rejects with baseCode+4 when a start date has no end date, when the start lies after the
        // end, or when any count limit is negative. An end date without a start passes.
        if ((timeLimitStart != null && (timeLimitEnd == null || timeLimitStart.getTime() > timeLimitEnd.getTime())) || knownUserLimit < 0
                || usingUserLimit < 0 || transactionLimit < 0) {
            throw new InvalidLicenceException(baseCode + 4);
        }
        return new SignedLicenceInformation(licenceID, customerID, distributorID, licenceType, licensee, mailAddresses, version, activation,
                timeLimitStart, timeLimitEnd, transactionLimit, knownUserLimit, usingUserLimit, ipAddress, ipMask, typeLimit, isWebClientEnabled,
                isEscalationEnabled, products, isProcessFlexibilityEnabled, processFlexibilityTypes, isRuntimeFlexibilityEnabled,
                runtimeFlexibilityTypes, additions, licenceDigest, licenceSignature, licence);

    }

    /**
     * Looks up a public no-argument method by name, including inherited ones, and casts its result
     * to String. A missing or inaccessible method gives baseCode+1. An invocation failure,
     * including an exception thrown inside the provider method, gives baseCode+2.
     */
    private static String loadFromClass(Object provider, String methodName, String dataName, final int baseCode, final Logger logger)
            throws InvalidLicenceException {
        Class<?> provClass = provider.getClass();
        try {
            Method method = provClass.getMethod(methodName);
            String ret = (String) method.invoke(provider);
            return ret;
        } catch (NoSuchMethodException | SecurityException e) {
            if (logger.isLoggable(Level.FINE)) {
                String msg = "The method '%1$s' for retrieving the %2$s does not exist or cannot be accessed in the class '%3$s' providing licence and/or activation data.";
                msg = String.format(msg, methodName, dataName, provClass);
                logger.log(Level.FINE, msg, e);
            }
            throw new InvalidLicenceException(baseCode + 1);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            if (logger.isLoggable(Level.FINE)) {
                String msg = "The method '%1$s' for retrieving the %2$s cannot be invoked in the '%3$s' providing licence and/or activation data. The %2$s will not be loaded from the separate plugin.";
                msg = String.format(msg, methodName, dataName, provClass);
                logger.log(Level.FINE, msg, e);
            }
            throw new InvalidLicenceException(baseCode + 2);
        }
    }

    @Deprecated
    private static Map<String, Boolean> getProducts(Element root) {
        Map<String, Boolean> res = new HashMap<>();

        Element products = LicenceTools.getFirstElementWithTagnameNS(root, "http://www.bellero.de/adept2/licence", "products");
        Element product = XMLHelperTools.getElement(products.getFirstChild());

        do {
            res.put(product.getTextContent(), product.getAttribute("enabled").equalsIgnoreCase("yes"));
        } while ((product = XMLHelperTools.getElement(product.getNextSibling())) != null);

        return res;
    }

    @Deprecated
    private static String[] getMailAddresses(Element root) {
        Element addresses = LicenceTools.getFirstElementWithTagnameNS(root, "http://www.bellero.de/adept2/licence", "mailAddresses");
        if (addresses == null) {
            return null;
        }

        List<String> res = new LinkedList<>();
        Element address = XMLHelperTools.getElement(addresses.getFirstChild());

        do {
            res.add(address.getTextContent());
        } while ((address = XMLHelperTools.getElement(address.getNextSibling())) != null);

        return res.toArray(new String[res.size()]);
    }

    @Deprecated
    private static Map<String, String> getAdditions(Element root) {
        // Returns an empty map, not null, when no additions element exists. Entries are keyed by
        // the name attribute, unlike the key attribute used by the new layout.
        Map<String, String> res = new HashMap<>();

        Element additions = LicenceTools.getFirstElementWithTagnameNS(root, "http://www.bellero.de/adept2/licence", "additions");
        if (additions == null) {
            return new HashMap<>();
        }
        Element addition = XMLHelperTools.getElement(additions.getFirstChild());

        do {
            res.put(addition.getAttribute("name"), addition.getTextContent());
        } while ((addition = XMLHelperTools.getElement(addition.getNextSibling())) != null);

        return res;
    }

    @Deprecated
    private static boolean getElementsEnabledAttrib(Element root, String tagName) {
        Element element = LicenceTools.getFirstElementWithTagnameNS(root, "http://www.bellero.de/adept2/licence", tagName);
        String enabledString = element.getAttribute("enabled");

        return enabledString.equalsIgnoreCase("yes");
    }

    @Deprecated
    private static String[] getTypeLimit(Element root) {
        Element types = LicenceTools.getFirstElementWithTagnameNS(root, "http://www.bellero.de/adept2/licence", "processTypes");
        if (types == null) {
            return null;
        }

        List<String> res = new LinkedList<>();
        Element type = XMLHelperTools.getElement(types.getFirstChild());

        do {
            res.add(type.getTextContent());
        } while (null != (type = XMLHelperTools.getElement(type.getNextSibling())));

        return res.toArray(new String[res.size()]);
    }
}
