package de.bellero.adept2.model.processmodel;

import java.util.UUID;

/**
 * Wraps a template to provide another ID, e.g. an embedded template that carries the ID of its
 * parent template.
 */
public class IDWrappingTemplate extends AbstractWrappingTemplate {

	private static final long	serialVersionUID	= 1L;

	/** The ID to provide. */
	private UUID				templateID;

	/**
	 * @param template the wrapped template
	 * @param templateID the ID to provide
	 */
	public IDWrappingTemplate(Template template, UUID templateID) {
		super(template);
		this.templateID = templateID;
	}

	/**
	 * @param templateID the ID to provide
	 */
	public void setTemplateID(UUID templateID) {
		this.templateID = templateID;
	}

	@Override
	public UUID getID() {
		// Only the ID is provided here instead of by the wrapped template.
		return this.templateID;
	}

	@Override
	public String toString() {
		// Shows both the wrapped template and the ID it is presented under.
		return this.template + " as " + this.templateID;
	}
}
