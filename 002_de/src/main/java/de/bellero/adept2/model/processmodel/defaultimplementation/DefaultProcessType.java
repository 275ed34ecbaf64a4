package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.processmodel.ProcessType;
import de.bellero.adept2.model.processmodel.TemplateProxy;

/**
 * Default implementation of {@link ProcessType}.
 */
public class DefaultProcessType implements ProcessType {

	/**
	 * Both fields are final, so a process type never changes after construction.
	 */
	private static final long	serialVersionUID	= 1L;

	/** The name. */
	private final String		name;

	/** The root template. */
	private final TemplateProxy	rootTemplate;

	/**
	 * @param name the name of the process type
	 * @param rootTemplate the root template
	 */
	public DefaultProcessType(String name, TemplateProxy rootTemplate) {
		this.name = name;
		this.rootTemplate = rootTemplate;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public TemplateProxy getRootTemplate() {
		return this.rootTemplate;
	}

	/**
	 * Only the name is printed; the root template is left out.
	 */
	@Override
	public String toString() {
		return this.name;
	}
}
