/*
 * Builds a DOM representation of a LicenceInformation object in the licence namespace, either as a
 * document's root element or as a child of an existing node. Both public entry points create the
 * licence element and its namespace declarations, then hand off to _marshalLicenceInformation,
 * which fills in attributes and child elements in a fixed order. The filling-in is delegated to
 * package-level helpers for the limitations, features, products and additions. Every helper takes
 * its Document from the parent node's owner document, so all nodes it creates belong to the same
 * tree. The private overload additionally appends an XML-DSig Signature block after the licence
 * content.
 */
package de.bellero.adept2.xml1.base.licensing;

import de.bellero.adept2.model.common.LicenceInformation;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.net.NetworkTools;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stateless; all members are static and work only on the DOM nodes passed in.
 */
public class LICMarshaller {

  /** The namespace of licence documents. */
  private static final String NS_LICENCE = "http://www.bellero.de/adept2/licence";

  /** The prefix used for the licence namespace. */
  private static final String NSP_LICENCE = "lic";

  /** The namespace URI for declaring namespace prefixes. */
  private static final String NS_PREFIX_DECLARATION_URI = "http://www.w3.org/2000/xmlns/";

  /** The attribute prefix for declaring namespace prefixes. */
  private static final String NS_PREFIX_DECLARATION = "xmlns:";


  /**
   * Marshals the licence as the document root first, so that getDocumentElement() below returns
   * that root, then appends a Signature element to it. The digest and signature strings are
   * inserted as given and are not computed here. The algorithm URIs are the standard XML-DSig
   * identifiers for comments-preserving canonicalization, RSA-SHA512 signing, the
   * enveloped-signature transform and SHA-1 digesting.
   */
  private static void marshalLicenceInformation(LicenceInformation licInf, String licDigest, String licSignature, Document doc, Logger logger) {
    marshalLicenceInformation(licInf, doc, logger);
    String ns, nsPrefix;
    ns = "http://www.w3.org/2000/09/xmldsig#";
    nsPrefix = "ds";
    doc.getDocumentElement().setAttributeNS(NS_PREFIX_DECLARATION_URI, NS_PREFIX_DECLARATION + nsPrefix, ns);
    Element signatureNode = doc.createElementNS(ns, nsPrefix + ':' + "Signature");
    doc.getDocumentElement().appendChild(signatureNode);
    Element signedInfoNode = doc.createElementNS(ns, nsPrefix + ':' + "SignedInfo");
    signatureNode.appendChild(signedInfoNode);
    Element childNode = doc.createElementNS(ns, nsPrefix + ':' + "CanonicalizationMethod");
    childNode.setAttributeNS(null, "Algorithm", "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments");
    signedInfoNode.appendChild(childNode);
    childNode = doc.createElementNS(ns, nsPrefix + ':' + "SignatureMethod");
    childNode.setAttributeNS(null, "Algorithm", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512");
    signedInfoNode.appendChild(childNode);
    Element referenceNode = doc.createElementNS(ns, nsPrefix + ':' + "Reference");
    // An empty URI makes the reference point at the enclosing document itself.
    referenceNode.setAttributeNS(null, "URI", "");
    signedInfoNode.appendChild(referenceNode);
    Node transformsNode = doc.createElementNS(ns, nsPrefix + ':' + "Transforms");
    referenceNode.appendChild(transformsNode);
    childNode = doc.createElementNS(ns, nsPrefix + ':' + "Transform");
    childNode.setAttributeNS(null, "Algorithm", "http://www.w3.org/2000/09/xmldsig#enveloped-signature");
    transformsNode.appendChild(childNode);
    childNode = doc.createElementNS(ns, nsPrefix + ':' + "DigestMethod");
    childNode.setAttributeNS(null, "Algorithm", "http://www.w3.org/2000/09/xmldsig#sha1");
    referenceNode.appendChild(childNode);
    childNode = doc.createElementNS(ns, nsPrefix + ':' + "DigestValue");
    childNode.setTextContent(licDigest);
    referenceNode.appendChild(childNode);
    childNode = doc.createElementNS(ns, nsPrefix + ':' + "SignatureValue");
    childNode.setTextContent(licSignature);
    signatureNode.appendChild(childNode);
  }


  /**
   * Marshals licence information which is contained in the specified object into a XML document as its root element.
   * 
   * @param licInf
   *          Object with licence information.
   */
  public static void marshalLicenceInformation(LicenceInformation licInf, Document doc, Logger logger) {
    // The root element gets no prefix. Its descendants use the "lic" prefix, which is declared on
    // this same element on the next line.
    Element licNode = doc.createElementNS(NS_LICENCE, "licence");
    licNode.setAttributeNS(NS_PREFIX_DECLARATION_URI, NS_PREFIX_DECLARATION + NSP_LICENCE, NS_LICENCE);
    licNode.setAttributeNS(NS_PREFIX_DECLARATION_URI, NS_PREFIX_DECLARATION + "xsi", "http://www.w3.org/2001/XMLSchema-instance");
    // A DOM Document accepts only one element child, so the document passed in must not already
    // have a root element.
    doc.appendChild(licNode);
    // The root serves as both the content element and the namespace root.
    _marshalLicenceInformation(licInf, licNode, licNode, logger);
  }


  /**
   * Marshals licence information which is contained in the specified object as a new child of a given node.
   * 
   * @param licInf
   *          Object with licence information that will be serialized.
   * @param parent
   *          Node to which the serialized data should be appended.
   * @param nsRoot
   *          The node on which the licence's namespace is defined.
   */
  public static void marshalLicenceInformation(LicenceInformation licInf, Node parent, Element nsRoot, Logger logger) {
    Document doc = parent.getOwnerDocument();
    // The prefix is declared on nsRoot, which may be an ancestor higher up than parent, so the
    // declaration can be shared by surrounding content.
    nsRoot.setAttributeNS(NS_PREFIX_DECLARATION_URI, NS_PREFIX_DECLARATION + NSP_LICENCE, NS_LICENCE);
    Element licNode = doc.createElementNS(NS_LICENCE, NSP_LICENCE + ':' + "licence");
    parent.appendChild(licNode);
    _marshalLicenceInformation(licInf, licNode, nsRoot, logger);
  }


  /**
   * Marshals licence information which is contained in the specified object into an existing XML element.
   * 
   * @param licInf
   *          Object with licence information that will be serialized.
   * @param licNode
   *          Node to which the serialized data should be appended.
   * @param nsRoot
   *          The node on which the licence's namespace is defined.
   */
  static void _marshalLicenceInformation(LicenceInformation licInf, Element licNode, Element nsRoot, Logger logger) {
    // Child elements appear in append order: licensee, optional mailAddresses, version,
    // activation, limitations, features, optional additions.
    Document doc = licNode.getOwnerDocument();

    // Set root element attributes
    String value;
    Element node = licNode;
    // The numeric licence ID is written as decimal text, e.g. 42 becomes id="42".
    node.setAttributeNS(null, "id", Integer.toString(licInf.getLicenceID()));
    node.setAttributeNS(null, "customerID", licInf.getCustomerID());
    // Only set if not empty
    value = licInf.getDistributorID();
    // Unlike customerID and licenceType, distributorID is omitted entirely when it has no value.
    if(StringTools.hasValue(value)) {
      node.setAttributeNS(null, "distributorID", value);
    }
    node.setAttributeNS(null, "licenceType", licInf.getLicenceType());
    // Licensee
    node = doc.createElementNS(NS_LICENCE, NSP_LICENCE + ':' + "licensee");
    node.setTextContent(licInf.getLicensee());
    licNode.appendChild(node);
    // Mail addresses are optional
    if(null != licInf.getMailAddresses() && 0 < licInf.getMailAddresses().size()) {
      node = doc.createElementNS(NS_LICENCE, NSP_LICENCE + ':' + "mailAddresses");
      marshalMailAddresses(licInf.getMailAddresses(), node, nsRoot);
      licNode.appendChild(node);
    }
    // Version
    node = doc.createElementNS(NS_LICENCE, NSP_LICENCE + ':' + "version");
    node.setTextContent(licInf.getVersion());
    licNode.appendChild(node);
    // Activation
    node = doc.createElementNS(NS_LICENCE, NSP_LICENCE + ':' + "activation");
    LicenceInformation.Activation act = licInf.getActivation();
    // Switching on a null Activation throws NullPointerException. Any constant other than the two
    // listed yields an empty activation element.
    switch(act) {
    case REQUIRED:
      value = "required";
      break;
    case NOT_REQUIRED:
      value = "not required";
      break;
    default:
      value = "";
    }
    node.setTextContent(value);
    licNode.appendChild(node);
    // Limitations
    node = doc.createElementNS(NS_LICENCE, NSP_LICENCE + ':' + "limitations");
    // The limitations element is always appended, even when every limit is absent and it stays
    // empty.
    marshalLimitations(licInf, node);
    licNode.appendChild(node);
    // Features
    node = doc.createElementNS(NS_LICENCE, NSP_LICENCE + ':' + "features");
    marshalFeatures(licInf, node);
    licNode.appendChild(node);
    // Additions
    if(null != licInf.getAdditions() && 0 < licInf.getAdditions().size()) {
      node = doc.createElementNS(NS_LICENCE, NSP_LICENCE + ':' + "additions");
      marshalAdditions(licInf.getAdditions(), node);
      licNode.appendChild(node);
    }
  }


  static void marshalMailAddresses(List<String> mailAddresses, Node parent, Element nsRoot) {
    Document doc = parent.getOwnerDocument();
    for(String address : mailAddresses) {
      Node child = doc.createElementNS(NS_LICENCE, NSP_LICENCE + ':' + "mailAddress");
      child.setTextContent(address);
      parent.appendChild(child);
    }
  }


  /**
   * Each limit element is emitted only when the limit is set. Dates must be non-null, counts must
   * be positive, the IP address must be non-null, and the process types must be non-empty. A
   * transaction limit of 0 adds nothing, while 500 adds <lic:transactions>500</lic:transactions>.
   */
  static void marshalLimitations(LicenceInformation licInf, Node parent) {
    Document doc = parent.getOwnerDocument();
    int value;
    // Time limit
    if(null != licInf.getTimeLimitStart() || null != licInf.getTimeLimitEnd()) {
      Node node = doc.createElementNS(NS_LICENCE, NSP_LICENCE + ':' + "time");
      marshalTimeLimit(licInf.getTimeLimitStart(), licInf.getTimeLimitEnd(), node);
      parent.appendChild(node);
    }
    // Transactions
    value = licInf.getTransactionLimit();
    if(0 < value) {
      Node node = doc.createElementNS(NS_LICENCE, NSP_LICENCE + ':' + "transactions");
      node.setTextContent(Integer.toString(value));
      parent.appendChild(node);
    }
    // Known users
    value = licInf.getKnownUserLimit();
    if(0 < value) {
      Node node = doc.createElementNS(NS_LICENCE, NSP_LICENCE + ':' + "knownUsers");
      node.setTextContent(Integer.toString(value));
      parent.appendChild(node);
    }
    // Using users
    value = licInf.getUsingUserLimit();
    if(0 < value) {
      Node node = doc.createElementNS(NS_LICENCE, NSP_LICENCE + ':' + "usingUsers");
      node.setTextContent(Integer.toString(value));
      parent.appendChild(node);
    }
    // IP address limit
    if(null != licInf.getIpAddressLimit()) {
      Node node = doc.createElementNS(NS_LICENCE, NSP_LICENCE + ':' + "ipAddress");
      // The address and mask are combined into one string by NetworkTools.
      node.setTextContent(NetworkTools.getIp4AddressString(licInf.getIpAddressLimit(), licInf.getIPAddressMask()));
      parent.appendChild(node);
    }
    // Process type limit
    if(null != licInf.getProcessTypeLimit() && 0 < licInf.getProcessTypeLimit().length) {
      Node node = doc.createElementNS(NS_LICENCE, NSP_LICENCE + ':' + "processTypes");
      marshalProcessTypeLimit(licInf.getProcessTypeLimit(), node);
      parent.appendChild(node);
    }
  }


  static void marshalTimeLimit(Date timeLimitStart, Date timeLimitEnd, Node parent) {
    // A missing bound becomes 0 ms, so it prints as the epoch's calendar day rather than being
    // left out.
    long from = null == timeLimitStart ? 0L : timeLimitStart.getTime();
    long to = null == timeLimitEnd ? 0L : timeLimitEnd.getTime();
    Document doc = parent.getOwnerDocument();
    Node node = doc.createElementNS(NS_LICENCE, NSP_LICENCE + ':' + "from");
    // The long is read as milliseconds since the epoch and formatted in the default time zone as
    // year-month-day with zero-padded month and day. The time of day is dropped, so results near
    // midnight depend on the zone.
    node.setTextContent(String.format("%1$tY-%1$tm-%1$td", from));
    parent.appendChild(node);
    node = doc.createElementNS(NS_LICENCE, NSP_LICENCE + ':' + "to");
    node.setTextContent(String.format("%1$tY-%1$tm-%1$td", to));
    parent.appendChild(node);
  }


  static void marshalProcessTypeLimit(String[] processTypeLimit, Node parent) {
    Document doc = parent.getOwnerDocument();
    for(String limit : processTypeLimit) {
      Node child = doc.createElementNS(NS_LICENCE, NSP_LICENCE + ':' + "processType");
      child.setTextContent(limit);
      parent.appendChild(child);
    }
  }


  /**
   * The webclient, escalation, products, processFlexibility and runtimeFlexibility elements are
   * always emitted, each with an enabled attribute except products.
   */
  static void marshalFeatures(LicenceInformation licInf, Node parent) {
    Document doc = parent.getOwnerDocument();
    // Web client
    Element node = doc.createElementNS(NS_LICENCE, NSP_LICENCE + ':' + "webclient");
    setEnabled(licInf.isWebClientEnabled(), node);
    parent.appendChild(node);
    // Escalation
    node = doc.createElementNS(NS_LICENCE, NSP_LICENCE + ':' + "escalation");
    setEnabled(licInf.isEscalationEnabled(), node);
    parent.appendChild(node);
    // Products
    node = doc.createElementNS(NS_LICENCE, NSP_LICENCE + ':' + "products");
    marshalProducts(licInf.getProducts(), node);
    parent.appendChild(node);
    // ProcessFlexibility
    node = doc.createElementNS(NS_LICENCE, NSP_LICENCE + ':' + "processFlexibility");
    setEnabled(licInf.isProcessFlexibilityEnabled(), node);
    String[] value = licInf.getProcessFlexibiltyEnabledTemplates();
    // A null template array yields no processTypes child. An empty array still yields an empty
    // processTypes element, unlike the limitations, which omit empty process types.
    if(null != value)
      marshalFlexibilityType(value, node);
    parent.appendChild(node);
    // RuntimeFlexibility
    node = doc.createElementNS(NS_LICENCE, NSP_LICENCE + ':' + "runtimeFlexibility");
    setEnabled(licInf.isRuntimeFlexibilityEnabled(), node);
    value = licInf.getRuntimeFlexibiltyEnabledTemplates();
    if(null != value)
      marshalFlexibilityType(value, node);
    parent.appendChild(node);
  }


  static void setEnabled(boolean enabled, Element parent) {
    // Booleans are written as "yes" or "no", not "true" or "false".
    parent.setAttributeNS(null, "enabled", enabled ? "yes" : "no");
  }


  /**
   * Products are written in key order so the output is deterministic. A plain map is copied into a
   * TreeMap that uses NullableStringComparator. A map that is already a SortedMap is used as is,
   * keeping its own comparator's order.
   */
  static void marshalProducts(Map<String, Boolean> products, Node parent) {
    // Need sorted map
    SortedMap<String, Boolean> sorted;
    if(!(products instanceof SortedMap<?, ?>)) {
      sorted = new TreeMap<>(new StringTools.NullableStringComparator());
      sorted.putAll(products);
    }
    else {
      @SuppressWarnings("unchecked")
      SortedMap<String, Boolean> tmp = (SortedMap<String, Boolean>) products;
      sorted = tmp;
    }
    Document doc = parent.getOwnerDocument();
    Element child;
    for(Map.Entry<String, Boolean> entry : sorted.entrySet()) {
      child = doc.createElementNS(NS_LICENCE, NSP_LICENCE + ':' + "product");
      child.setTextContent(entry.getKey());
      // The Boolean value is unboxed here, so a product mapped to null throws
      // NullPointerException.
      setEnabled(entry.getValue(), child);
      parent.appendChild(child);
    }
  }


  /**
   * Wraps one processType element per template in a processTypes element and attaches it to the
   * flexibility element.
   */
  static void marshalFlexibilityType(String[] enabledTemplates, Element parent) {
    Document doc = parent.getOwnerDocument();
    if(null != enabledTemplates) {
      Node node = doc.createElementNS(NS_LICENCE, NSP_LICENCE + ':' + "processTypes");
      Node child;
      for(String template : enabledTemplates) {
        child = doc.createElementNS(NS_LICENCE, NSP_LICENCE + ':' + "processType");
        child.setTextContent(template);
        node.appendChild(child);
      }
      parent.appendChild(node);
    }
  }


  /**
   * Sorted the same way as products. Each entry becomes an addition element whose key is an
   * attribute and whose value is its text.
   */
  static void marshalAdditions(Map<String, String> additions, Node parent) {
    // Need sorted map
    SortedMap<String, String> sorted;
    if(!(additions instanceof SortedMap<?, ?>)) {
      sorted = new TreeMap<>(new StringTools.NullableStringComparator());
      sorted.putAll(additions);
    }
    else {
      @SuppressWarnings("unchecked")
      SortedMap<String, String> tmp = (SortedMap<String, String>) additions;
      sorted = tmp;
    }
    Document doc = parent.getOwnerDocument();
    Element child;
    for(Map.Entry<String, String> entry : sorted.entrySet()) {
      child = doc.createElementNS(NS_LICENCE, NSP_LICENCE + ':' + "addition");
      child.setAttributeNS(null, "key", entry.getKey());
      child.setTextContent(entry.getValue());
      parent.appendChild(child);
    }
  }

}
