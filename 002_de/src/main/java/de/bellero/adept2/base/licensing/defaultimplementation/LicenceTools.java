package de.bellero.adept2.base.licensing.defaultimplementation;

import de.bellero.adept2.base.licensing.InvalidLicenceException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Optional;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * <p>Static utility methods for reading and writing licence files.</p>
 * 
 */
public class LicenceTools
{
	/**Namespace specifier for licence information in the licence XML document.*/
	@Deprecated
	public static final String NS_LIC = "http://www.bellero.de/adept2/licence";
	/**Namespace specifier for violation information in the licence XML document.*/
	public static final String NS_VIOL = "http://www.bellero.de/adept2/violations";
	
	/**
	 * <p>Reads the first XML element with the given namespace and local name below the given XML element and 
	 * {@link Element#getTextContent() returns its text content}.</p>
	 * 
	 * @param root the root XML element.
	 * @param namespaceURI the namespace of the XML element to read its text content.
	 * @param localName the local name of the XML element to read its text content.
	 * 
	 * @return the trimmed text content of the found XML element, <code>null</code> if not present.
	 * */
	public static String getElementsTextContentNS(final Element root, final String namespaceURI, final String localName)
	{
		Element e = getFirstElementWithTagnameNS(root, namespaceURI, localName);
		if (e == null) return null;
		// Trimming lets formatted XML with indentation around the value still parse as a date.
		return e.getTextContent().trim();
	}
	
	/**
	 * <p>Reads the first XML element with the given namespace and local name below the given XML element and 
	 * returns this element.</p>
	 * 
	 * @param root the root XML element.
	 * @param namespaceURI the namespace of the XML element.
	 * @param localName the local name of the XML element.
	 * 
	 * @return the found Element, <code>null</code> if not present.
	 */
	public static Element getFirstElementWithTagnameNS(final Element root, final String namespaceURI, final String localName)
	{
		NodeList list = root.getElementsByTagNameNS(namespaceURI, localName);
		if (list.getLength() == 0) return null;
		
		// Only the first match in document order is used; later duplicates with the same name are
		// ignored.
		return XMLHelperTools.getElement(list.item(0));
	}
	
	/**
	 * <p>Creates an XML element with the given name in the given document that represents the given local date (no time).</p>
	 * <p>The returned xml element contains the LocalDateTime ISO representation: yyyy-MM-dd'T'00:00:00.</p>
	 * 
	 * @param doc the document to create the element for.
	 * @param elemName the name of the element to be created.
	 * @param date the date to be represented by the element.
	 * 
	 * @return the create XML element.
	 */
	public static Element createViolationDateElementWTime(Document doc, String elemName, LocalDate date)
	{
		// A null date stays null here so that the delegate writes the epoch placeholder, and a
		// read returns null again.
		final LocalDateTime ldt = Optional.ofNullable(date)
				  .map(d -> d.atStartOfDay())
				  .orElse(null);
		 
		return createViolationDateTimeElement(doc, elemName, ldt);
	}
	
	/**
	 * <p>Creates an XML element with the given name in the given document that represents the given local date (no time).</p>
	 * <p>The returned xml element contains the ISO local date representation: yyyy-MM-dd.</p>
	 * 
	 * @param doc the document to create the element for.
	 * @param elemName the name of the element to be created.
	 * @param date the date to be represented by the element.
	 * 
	 * @return the create XML element.
	 */
	public static Element createViolationDateElement(Document doc, String elemName, LocalDate date)
	{
		Element ret = doc.createElementNS(NS_VIOL, elemName);
		
		// A null date is written as 1970-01-01, which the date readers map back to null.
		LocalDate ld = Optional.ofNullable(date)
							   .orElse(LocalDate.ofEpochDay(0));
		ret.setTextContent(DateTimeFormatter.ISO_LOCAL_DATE.format(ld));
		return ret;
	}

	/**
	 * <p>Creates an XML element with the given name in the given document that represents the given local date (with time).</p>
	 * <p>The returned xml element contains the ISO local date-time representation: yyyy-MM-dd'T'HH:mm:ss.</p>
	 * 
	 * @param doc the document to create the element for.
	 * @param elemName the name of the element to be created.
	 * @param dateTime the date-time to be represented by the element.
	 * 
	 * @return the create XML element.
	 */
	public static Element createViolationDateTimeElement(Document doc, String elemName, LocalDateTime dateTime)
	{
		Element ret = doc.createElementNS(NS_VIOL, elemName);
		
		// A null date-time is written as 1970-01-01T00:00:00 rather than left empty, because the
		// readers turn any value at or before the epoch back into null.
		LocalDateTime ldt = Optional.ofNullable(dateTime)
									.orElse(LocalDate.ofEpochDay(0).atStartOfDay());
		ret.setTextContent(DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(ldt));
		return ret;
	}
	
	/**
	 * <p>Reads the first XML element with the given namespace and local name in the given XML document 
	 * and returns its text content as local date.</p>
	 * 
	 * @param doc The document to read from.
	 * @param elemName The name of the element to read.
	 * @param excpCode The code of the ADEPT2 exception if an invalid xml element was found.
	 * 
	 * @return The read local date, <code>null</code> if not present.
	 * 
	 * @throws InvalidLicenceException In case of an invalid xml document (invalid element or text content).
	 * 
	 * @see LicenceTools#getLocaleDateTimeFromViolationXml(Document, String, int)
	 */
	public static LocalDate getLocaleDateFromViolationXml(Document doc, String elemName, int excpCode) throws InvalidLicenceException
	{
		// The time of day is dropped, so 2024-05-01T13:45:00 becomes 2024-05-01; the
		// epoch-or-earlier check has already happened on the full date-time.
		return Optional.ofNullable(getLocaleDateTimeFromViolationXml(doc, elemName, excpCode))
					   .map(d -> LocalDate.from(d))
					   .orElse(null);
	}
	
	/**
	 * <p>Reads the first XML element with the given namespace and local name in the given XML document 
	 * and returns its text content as local date-time.</p>
	 * 
	 * @param doc The document to read from.
	 * @param elemName The name of the element to read.
	 * @param excpCode The code of the ADEPT2 exception if an invalid xml element was found.
	 * 
	 * @return The read local date-time, <code>null</code> if not present.
	 * 
	 * @throws InvalidLicenceException In case of an invalid xml document (invalid element or text content).
	 * 
	 * @see LicenceTools#getLocaleDateFromViolationXml(Document, String, int)
	 */
	public static LocalDateTime getLocaleDateTimeFromViolationXml(Document doc, String elemName, int excpCode) throws InvalidLicenceException
	{
		final String text = LicenceTools.getElementsTextContentNS(doc.getDocumentElement(), NS_VIOL, elemName);
		try
		{
			// A missing element gives null text; parse then fails with an unchecked exception
			// other than DateTimeException, so it is not turned into InvalidLicenceException.
			// Date-only text such as "2024-05-01" is rejected because ISO_LOCAL_DATE_TIME requires
			// a time part.
			LocalDateTime ret = LocalDateTime.from(DateTimeFormatter.ISO_LOCAL_DATE_TIME.parse(text));
			
			// A parsed value at or before 1970-01-01T00:00 UTC is reported as absent, so the epoch
			// date written for a null input reads back as null and the round trip keeps null
			// intact.
			if (0 >= ret.toEpochSecond(ZoneOffset.UTC)) ret = null;
			
			return ret;
		}
		catch (DateTimeException dte)
		{
			throw new InvalidLicenceException(dte.getMessage(), excpCode);
		}
	}
	
	/**
	 * <p>Reads the given XML element and returns its text content as local date.</p>
	 * <p>The XML content is expected to be in ISO local date format: yyyy-MM-dd.</p>
	 * 
	 * @param e The Xml element with the text content to read.
	 * @param excpCode The code of the ADEPT2 exception if an invalid xml element was found.
	 * 
	 * @return The read local date, <code>null</code> if not present.
	 * 
	 * @throws InvalidLicenceException In case of an invalid xml document (invalid element or text content).
	 * 
	 * @see LicenceTools#getLocaleDateFromViolationXml(Document, String, int)
	 */
	public static LocalDate getLocaleDateFromElement(Element e, int excpCode) throws InvalidLicenceException
	{
		try
		{
			// The text content is parsed untrimmed, unlike getElementsTextContentNS, so a value
			// with leading or trailing whitespace raises InvalidLicenceException.
			LocalDate ret = LocalDate.from(DateTimeFormatter.ISO_LOCAL_DATE.parse(e.getTextContent()));
			
			// Measured at start of day, so 1970-01-01 gives 0 seconds and is treated as absent,
			// while 1970-01-02 gives 86400 and is kept.
			if (0 >= ret.atStartOfDay().toEpochSecond(ZoneOffset.UTC)) ret = null;
			
			return ret;
		}
		catch (DateTimeException dte)
		{
			throw new InvalidLicenceException(dte.getMessage(), excpCode);
		}
	}

	/**
	 * <p>Reads the given XML element and returns its text content as local date-time.</p>
	 * <p>The XML content is expected to be in ISO local date-time format: yyyy-MM-dd'T'HH:mm:ss.</p>
	 * 
	 * @param e The Xml element with the text content to read.
	 * @param excpCode The code of the ADEPT2 exception if an invalid xml element was found.
	 * 
	 * @return The read local date-time, <code>null</code> if not present.
	 * 
	 * @throws InvalidLicenceException In case of an invalid xml document (invalid element or text content).
	 * 
	 * @see LicenceTools#getLocaleDateFromViolationXml(Document, String, int)
	 */
	public static LocalDateTime getLocaleDateTimeFromElement(Element e, int excpCode) throws InvalidLicenceException
	{
		try
		{
			LocalDateTime ret = LocalDateTime.from(DateTimeFormatter.ISO_LOCAL_DATE_TIME.parse(e.getTextContent()));
			
			// Same epoch-or-earlier rule as the document reader; the text here is not trimmed, so
			// surrounding whitespace makes the parse fail.
			if (0 >= ret.toEpochSecond(ZoneOffset.UTC)) ret = null;
			
			return ret;
		}
		catch (DateTimeException dte)
		{
			throw new InvalidLicenceException(dte.getMessage(), excpCode);
		}
	}
}
