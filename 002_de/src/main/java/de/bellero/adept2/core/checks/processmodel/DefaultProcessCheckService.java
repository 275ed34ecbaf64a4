package de.bellero.adept2.core.checks.processmodel;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.checks.processmodel.consistency.DataTypeConsistencyCheck;
import de.bellero.adept2.core.checks.processmodel.consistency.DecisionParameterCheck;
import de.bellero.adept2.core.checks.processmodel.consistency.DfrdXorCheck;
import de.bellero.adept2.core.checks.processmodel.consistency.EdgeAssignmentCheck;
import de.bellero.adept2.core.checks.processmodel.consistency.NodeTypeCheck;
import de.bellero.adept2.core.checks.processmodel.consistency.SplitNodeCheck;
import de.bellero.adept2.core.checks.processmodel.consistency.StartEndNodeCheck;
import de.bellero.adept2.core.checks.processmodel.consistency.TemplateInputOutputCheck;
import de.bellero.adept2.core.checks.processmodel.consistency.TemplateInternalConnectorCheck;
import de.bellero.adept2.core.checks.processmodel.consistency.TopologicalSortingCheck;
import de.bellero.adept2.core.checks.processmodel.dataflow.SystemDataProducerCheck;
import de.bellero.adept2.core.checks.processmodel.dataflow.UserDefinedTypeCheck;
import de.bellero.adept2.core.checks.processmodel.dataflow.WriterExistsCheck;
import de.bellero.adept2.core.checks.processmodel.structure.KF3Check;
import de.bellero.adept2.core.checks.processmodel.structure.KF4Check;
import de.bellero.adept2.core.checks.processmodel.structure.KF4SyncCheck;
import de.bellero.adept2.core.checks.processmodel.structure.KF5Check;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolution;
import de.bellero.adept2.util.types.Pair;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.configuration2.Configuration;

/**
 * The default process check service ("ProcessChecks"). The consistency checks (including the data
 * flow) and the structure checks of the process model are fixed; the checks of the execution in
 * production and in test mode are plug-ins: classes implementing {@link ProcessTemplateCheck} with
 * a public constructor <code>(Configuration, &lt;this service&gt;, Registry)</code>, which get the
 * configuration below their property.
 */
@ConfigurationDescription(properties = {
	@Property(name = DefaultProcessCheckService.CONF_PRODUCTION_CHECKS, defaultValue = "de.bellero.adept2.core.processmanager.checks.AllProductionChecks", description = "The class of the checks a template has to pass for being executed productively."),
	@Property(name = DefaultProcessCheckService.CONF_TEST_CLIENT_CHECKS, defaultValue = "de.bellero.adept2.core.processmanager.checks.AllTestModeChecks", description = "The class of the checks a template has to pass for being executed in test mode."),
})
public class DefaultProcessCheckService extends AbstractAuthenticatedService implements ProcessCheckService {

	/** The property of the class of the production checks. */
	public static final String CONF_PRODUCTION_CHECKS = "ExecutionProductionChecks";

	/** The property of the class of the test mode checks. */
	public static final String CONF_TEST_CLIENT_CHECKS = "ExecutionTestClientChecks";

	/** The consistency checks. */
	private final ProcessTemplateCheck consistencyChecks;

	/** The structure checks. */
	private final ProcessTemplateCheck structureChecks;

	/** The production checks, created on start. */
	private ProcessTemplateCheck productionChecks;

	/** The test mode checks, created on start. */
	private ProcessTemplateCheck testClientChecks;

	/**
	 * @param configuration
	 *            The configuration.
	 * @param registry
	 *            The registry.
	 */
	public DefaultProcessCheckService(Configuration configuration, Registry registry) {
		// the production checks resolve staff assignment rules with the org model manager
		super(configuration, registry, new String[] { "OrgModelManager" }, new String[0], ProcessCheckService.class);

		// Run in this order and stopped at the first failure, so a check here is reached only if
		// all checks before it passed. Moving a check changes which problems are reported for a
		// template with several faults.
		this.consistencyChecks = new CompositeProcessTemplateCheck(new NodeTypeCheck(), new StartEndNodeCheck(),
				new EdgeAssignmentCheck(), new TopologicalSortingCheck(), new SplitNodeCheck(),
				new TemplateInternalConnectorCheck(), new TemplateInputOutputCheck(), new DecisionParameterCheck(),
				new DfrdXorCheck(), new DataTypeConsistencyCheck(), new WriterExistsCheck(), new UserDefinedTypeCheck(),
				new SystemDataProducerCheck());
		// The structure checks are built here, unlike the execution checks created in start().
		// They are always available, and run in order with the same stop at the first failure.
		this.structureChecks = new CompositeProcessTemplateCheck(new KF3Check(), new KF4Check(), new KF4SyncCheck(),
				new KF5Check());
	}

	@Override
	public void start() throws AbortServiceException {
		// If either cannot be created, the exception leaves start() before super.start() runs.
		// Until start() has run, both execution getters return null.
		this.productionChecks = createChecks(CONF_PRODUCTION_CHECKS);
		this.testClientChecks = createChecks(CONF_TEST_CLIENT_CHECKS);
		super.start();
	}

	/**
	 * Creates the configured checks.
	 * 
	 * @param property
	 *            The property naming the class.
	 * @return The checks.
	 * @throws ConfigurationException
	 *             If the class cannot be instantiated.
	 */
	protected ProcessTemplateCheck createChecks(String property) throws ConfigurationException {
		String className = this.configuration.getString(property);
		try {
			// Throws ClassCastException if the class does not implement ProcessTemplateCheck; it
			// is caught below.
			Class<? extends ProcessTemplateCheck> cls = Class.forName(className).asSubclass(ProcessTemplateCheck.class);
			// Only public constructors are searched, and the first matching one is used. Matching
			// is by assignability, so a parameter may also be declared as a supertype, e.g.
			// ProcessCheckService or Object instead of this class.
			for (Constructor<?> constructor : cls.getConstructors()) {
				Class<?>[] params = constructor.getParameterTypes();
				if (params.length == 3 && params[0].isAssignableFrom(Configuration.class) && params[1].isInstance(this)
						&& params[2].isInstance(this.registry)) {
					// The plug-in sees only the keys below its property, e.g.
					// "ExecutionProductionChecks.Foo" is read as "Foo".
					return cls.cast(constructor.newInstance(this.configuration.subset(property), this, this.registry));
				}
			}
			String msg = "The checks '%s' have no public constructor (Configuration, %s, Registry).";
			throw new ConfigurationException(String.format(msg, className, getClass().getSimpleName()));
		} catch (InvocationTargetException ex) {
			// InvocationTargetException wraps what the plug-in constructor threw, so its cause is
			// passed on. This catch must stay before the next one, since it is a
			// ReflectiveOperationException too.
			String msg = "The checks '%s' (property '%s') cannot be created.";
			throw new ConfigurationException(String.format(msg, className, property), ex.getCause());
		} catch (ReflectiveOperationException | ClassCastException ex) {
			// Covers an unknown class, an abstract class or access failures, and the
			// ClassCastException from asSubclass.
			String msg = "The checks '%s' (property '%s') cannot be created.";
			throw new ConfigurationException(String.format(msg, className, property), ex);
		}
	}

	/**
	 * Supplies the checks needing to resolve policies (staff assignment rules).
	 * 
	 * @return A session of this service and the policy resolution of the org model manager.
	 */
	public Pair<SessionToken, PolicyResolution> getPolicyResolution() {
		// Every call creates a new session, handed out together with the resolution.
		SessionToken session = createSession();
		try {
			// The service name must match the one declared as needed in the constructor.
			OrgModelManager omm = this.registry.getServiceOfType(session, "OrgModelManager", OrgModelManager.class);
			return new Pair<SessionToken, PolicyResolution>(session, omm.getPolicyResolution());
		} catch (ServiceNotKnownException ex) {
			throw new InternalServiceException("The org model manager for resolving staff assignment rules is not known.", ex);
		}
	}

	@Override
	public ProcessTemplateCheck getConsistencyChecks() {
		return this.consistencyChecks;
	}

	@Override
	public ProcessTemplateCheck getStructureChecks() {
		return this.structureChecks;
	}

	@Override
	public ProcessTemplateCheck getExecutionProductionChecks() {
		// Null until start() has created it.
		return this.productionChecks;
	}

	@Override
	public ProcessTemplateCheck getExecutionTestClientChecks() {
		// Null until start() has created it.
		return this.testClientChecks;
	}
}
