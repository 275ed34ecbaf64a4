/*
 * Enquiry addressed to a non-empty list of recipients, each validated as a qualified agent.
 */
package de.bellero.ilm.ws.rest.model.execution;

import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;

public class EnquiryRecData extends EnquiryData {

	private static final long serialVersionUID = 1L;

	@NotEmpty
	public List<@Valid QualifiedAgent> recipients;
}
