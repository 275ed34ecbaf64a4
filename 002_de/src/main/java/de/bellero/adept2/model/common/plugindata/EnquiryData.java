package de.bellero.adept2.model.common.plugindata;

/**
 * The plug-in data defining the recipients of enquiries about a work item.
 * The data is read through a view created by
 * {@link de.bellero.adept2.model.common.viewer.ModelViewer#createView(java.util.Map, Class)}.
 */
public interface EnquiryData {
	/**
	 * @return how the recipients of an enquiry are determined
	 */
	RecipientMode getEnquiryRecipientMode();

	/**
	 * @return the staff assignment rule selecting the recipients
	 */
	String getEnquiryRecipientsRule();

	/**
	 * How the recipients of an enquiry are determined.
	 */
	public static enum RecipientMode {
		/** by the staff assignment rule of the enquiry data */
		RecipientsFromSar
	}
}
