package de.bellero.adept2.core.processrepository.abstractimplementation;

import de.bellero.adept2.model.processmodel.AbstractWrappingTemplate;
import de.bellero.adept2.model.processmodel.Template;

/**
 * Wraps a template to provide the given version and process type instead of
 * the ones of the wrapped template.
 */
public class RepositoryTemplateWrapper extends AbstractWrappingTemplate {

	/** The generated serial version UID. */
	private static final long serialVersionUID = 8523300243846035076L;


	/** The version to provide. */
	private final String version;

	/** The process type to provide. */
	private final String processType;


	/**
	 * Constructor.
	 *
	 * @param template The template to wrap.
	 * @param version The version to provide.
	 * @param processType The process type to provide.
	 */
	public RepositoryTemplateWrapper(final Template template,
									 final String version,
									 final String processType) {

		// Every other call is delegated to the wrapped template; only the version and process type
		// are replaced.
		super(template);

		// Either value may be null; both are returned exactly as given.
		this.version = version;
		this.processType = processType;
	}

	@Override
	public String getVersion() {
		return this.version;
	}

	@Override
	public String getProcessType() {
		return this.processType;
	}

}
