package de.bellero.adept2.core.processmanager.sqlprocessmanager;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.core.processmanager.ProcessManagerMXBean;
import de.bellero.adept2.core.processmanager.abstractimplementation.AbstractProcessManager;
import de.bellero.adept2.core.processmanager.storage.ProcessManagerStorage;
import de.bellero.adept2.core.processmanager.storage.cachingstorage.CachingStorage;
import de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic.SQLHelpRead;
import de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic.SQLInstanceStorage;
import de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic.SQLStorage;
import de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic.SqlPmMXBean;
import de.bellero.adept2.model.filter.ComparisonFilter;
import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterNotSupportedException;
import de.bellero.adept2.model.jmx.MBeanProvider;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * Implements ProcessManager with SQL capabilities. For instance and template storage it uses different parts of the
 * {@link SQLStorage} (and an additional {@link CachingStorage}). Additionally it reimplements some methods using the power of SQL.
 */
@ConfigurationDescription(
		properties = {
				@Property(name = SQLProcessManager.CONF_ITERATOR_ALIVE_TIME,
						type = Property.Type.LONG,
						defaultValue = "80000",
						description = "The time in milliseconds to keep iterators created by this process manager alive, that is, the iterator holds "
								+ "an open connection to the corresponding result set."),
				@Property(name = SQLProcessManager.CONF_MAXIMUM_STATEMENT_LENGTH,
						type = Property.Type.INT,
						defaultValue = "30720",
						description = "The length of a created SQL-statement. "
								+ "A dynamically created SQL-statement string will not exceed this length.")})
public class SQLProcessManager extends AbstractProcessManager implements MBeanProvider {

	/** Configuration key for the time in milliseconds to keep iterators created by this Process Manager alive. */
	public static final String CONF_ITERATOR_ALIVE_TIME = "IteratorAliveTime";
	/** The time in milliseconds to keep iterators alive that is created by this Process Manager. */
	protected final long ITERATOR_ALIVE_TIME;

	/** Configuration key for the maximum length of a created SQL statement. */
	public static final String CONF_MAXIMUM_STATEMENT_LENGTH = "MaximumStatementLength";
	/** The maximum length of a created SQL statement. */
	protected final int MAXIMUM_STATEMENT_LENGTH;

	/** The SQL-based instance storage. */
	private SQLInstanceStorage sis;
	/** Specific helper for reading directly from the SQL database. */
	private SQLHelpRead helpRead;

	/**
	 * @param configuration The configuration of the Process Manager.
	 * @param registry The Registry from which to fetch required services.
	 * @throws ConfigurationException If the provided {@link Configuration} is invalid.
	 */
	public SQLProcessManager(Configuration configuration, Registry registry) throws ConfigurationException {
		// These three services must be available from the registry before this manager can run;
		// the empty array lists no further services.
		super(configuration, registry, new String[] {"JDBCDataSource", "GlobalTransactionManager", "LogManager"}, new String[0]);
		// Both settings are read once here and fixed for the manager's lifetime, with defaults of
		// 80000 ms and 30720 characters from the configuration description.
		this.ITERATOR_ALIVE_TIME = configuration.getLong(CONF_ITERATOR_ALIVE_TIME);
		this.MAXIMUM_STATEMENT_LENGTH = configuration.getInt(CONF_MAXIMUM_STATEMENT_LENGTH);
	}


	@Override
	public void init(URI[] localUris, URI[] globalUris) throws AbortServiceException {
		super.init(localUris, globalUris);
		SessionToken token = getSessionFactory().getSessionToken(getURIs());

		// The SQL storage is built only in init, so sis and helpRead stay null until init has run
		// and every SQL-specific method depends on it.
		SQLStorage helpStorage = new SQLStorage(registry, getSessionFactory(), getURIs(),
				this, ITERATOR_ALIVE_TIME, this.MAXIMUM_STATEMENT_LENGTH);
		sis = (SQLInstanceStorage) helpStorage.getInstanceStorage();
		helpRead = helpStorage.getHelpRead();

		// Templates and instances are served through the caching layer, while sis and helpRead
		// still talk to SQL directly.
		ProcessManagerStorage storage = new CachingStorage(registry, helpStorage.getTemplateStorage(), helpStorage.getInstanceStorage(),
				CACHE_SIZE, LOG_CACHE_STACKS, this);
		this.templateStorage = storage.getTemplateStorage();
		this.instanceStorage = storage.getInstanceStorage();
		// The SQL storage is handed the cached template storage so its own template reads go
		// through the same cache as this manager.
		helpStorage.setTemplateStorage(this.templateStorage);

		if (!SKIP_CHECKS) {
			// perform a check of the database at init time.
			ProcessTemplateCheck[] checks = this.getChecks(token, new Template[0]);
			// The checks run after the storages are wired, because they work against the database
			// through those storages.
			helpStorage.runChecks(checks);
		}
		try {
			// restore (part of) the state (the locks) that have been persistently stored:
			this.templateUpdateLocks = this.templateStorage.getUpdateLocks();
			this.instanceChangeLocks.putAll(this.instanceStorage.getChangeLocks());
		} catch (DataSourceException dse) {
			throw new InternalServiceException("Failed to restore the persistent locks from the storage.", dse);
		}
	}

	@Override
	public Set<TemplateReference> findTemplates(SessionToken token, Filter templateFilter, Filter templateStatusFilter) {
		super.sessionActive(token);
		try {
			// this method is overridden to
			// 'intercept' those calls with a very specific ComparisonFilter (see code below)
			// and otherwise forward it to the super type.
			Set<TemplateReference> ret = null;
			// The SQL shortcut applies only without a status filter and for a single EQUALS
			// comparison on the path exactly "getProcessType"; every other filter goes to the
			// general search.
			if (null == templateStatusFilter && templateFilter instanceof ComparisonFilter) {
				ComparisonFilter tf = (ComparisonFilter) templateFilter;
				if (tf.getOperator().equals(ComparisonOperator.EQUALS)
						&& 1 == tf.getLeftHandSide().getAttributePath().length
						&& "getProcessType".equals(tf.getLeftHandSide().getAttributePath()[0])) {
					Comparable<?> comp = tf.getRightHandSide();
					// The right-hand side is compared by its string form, so any Comparable is
					// turned into a process type string.
					String procType = comp.toString();
					ret = new HashSet<TemplateReference>();
					try {
						Set<UUID> templIds = helpRead.getTemplIdForProcType(token, procType);
						for (UUID templId : templIds) {
							ret.add(getTemplateReference(token, templId));
						}
					} catch (DataSourceException dse) {
						String msg = "A DataSourceException occurred while retrieving the templates of process type '%s' "
								+ "via SQL. Trying to retrieve it by fitlering the object model.";
						msg = String.format(msg, procType);
						logger.warning(msg);
                            // Resetting to null drops any partially filled result so the general
                            // search below runs instead.
                            ret = null;
                    }
                }
            }
            // A null result means either the shortcut did not apply or the SQL query failed; an
            // empty set from SQL is returned as it is.
            if (null == ret) {
                ret = super.findTemplates(token, templateFilter, templateStatusFilter);
            }
            return ret;
        } finally {
            // The session is always closed, even when the fallback search throws.
            super.sessionFinished(token);
        }
    }


	/** {@inheritDoc} */
	@Override
	protected Set<UUID> findReferencingInstantiableTemplates(SessionToken token, UUID templateID, int refMask) {
		logMethodEntry("SQL-specific finding referencing instantiable templates", token, "method entry", templateID, null, null, null, null);
		try {
			// On a data source failure this and the next two methods log a warning and fall back
			// to the superclass's recursive search, so callers still get a result.
			return helpRead.findReferencingInstantiableTemplates(templateID, refMask);
		} catch (DataSourceException e) {
			String msg = "A DataSourceException occurred while trying to find the " + " instantiable templates referencing the template with ID '%s'."
					+ " Try to find the referencing templates the recursive way.";
			msg = String.format(msg, templateID);
			logger.log(Level.WARNING, msg, e);

			return super.findReferencingInstantiableTemplates(token, templateID, refMask);
		} finally {
			logMethodExit("method exit");
		}
	}


	/** {@inheritDoc} */
	@Override
	protected Set<UUID> findReferencedInstantiableTemplates(SessionToken token, UUID templateID, Set<UUID> checked,
			boolean findInstantiable) {
		logMethodEntry("SQL-specific finding instantiable referenced templates", token, "method entry", templateID, null, null, null,
				null);
		try {
			return helpRead.findReferencedInstantiableTemplates(templateID, findInstantiable);
		} catch (DataSourceException e) {
			String msg = "A DataSourceException occurred while trying to find the " + " instantiable templates referenced by "
					+ "template with ID '%s'. Try to find the referenced templates the recursive way.";
			msg = String.format(msg, templateID);
			logger.log(Level.WARNING, msg, e);

			// The checked set is passed only to the recursive fallback; the SQL query does not use
			// it.
			return super.findReferencedInstantiableTemplates(token, templateID, checked, findInstantiable);
		} finally {
			logMethodExit("method exit");
		}
	}


	/** {@inheritDoc} */
	@Override
	protected Map<UUID, Set<Node>> findReferencingTemplates(SessionToken token, UUID template) {
		logMethodEntry("SQL-specific finding all referencing templates", token, "method entry", template, null, null, null, null);
		try {
			return helpRead.findReferencingTemplates(template);
		} catch (DataSourceException e) {
			String msg = "A DataSourceException occurred while trying to find the "
					+ " all referencing templates for template with ID '%s'."
					+ " Try to find the referencing templates the recursive way.";
			msg = String.format(msg, template);
			logger.log(Level.WARNING, msg, e);

			return super.findReferencingTemplates(token, template);
		} finally {
			logMethodExit("method exit");
		}
	}

	/** {@inheritDoc} */
	@Override
	protected Pair<Collection<Template>, Map<Instance, Boolean>> getDirectChildren(Instance instance) throws DataSourceException {
		ArgChecks.notNull(instance, "instance");
		logMethodEntry("SQLProcessManager.getDirectChildren", null, "method entry", null, null, null, instance.getID(), null);
		try {
			Map<Instance, Boolean> insts = new HashMap<Instance, Boolean>();
			Template templ = instance.getTemplate();
			// The base template is needed to tell child templates inherited from the base apart
			// from those added to this instance.
			Template baseTempl = templateStorage.getTemplate(instance.getBaseTemplateID());
			// get the IDs of the templates directly referenced by the template and the base template:
			// the first set contains the child templates of the base template,
			// the second set contains the instance-specific child templates.
			Pair<Set<UUID>, Set<UUID>> p = ProcessModelTools.getDirectChildTemplateIDsFromDeltaLayer(templ, baseTempl, false);
			// we call this the base templates,
			// because it is fetched from (a) the base template.
			Set<UUID> baseTemplates = p.getFirst();
			Set<UUID> instSpecificTemplates;
			// instance-specific child templates only exist if the instance has been modified
			if (instance.isModified()) {
				instSpecificTemplates = p.getSecond();
			} else {
				instSpecificTemplates = Collections.emptySet();
			}

			// returns the direct child instances with the IDs of their template and base template
			Set<Triple<UUID, UUID, UUID>> children = helpRead.getDirectChildInstances(instance.getID());
			for (Triple<UUID, UUID, UUID> childWithSub : children) {
				Instance child = instanceStorage.getInstance(childWithSub.getFirst(), false);
				// the child is marked if its template or base template
				// is included in the instSpecificTemplates set.
				insts.put(child, instSpecificTemplates.contains(childWithSub.getSecond())
						|| instSpecificTemplates.contains(childWithSub.getThird()));
				// A child matching neither set is only logged and still stays in the result.
				if (!instSpecificTemplates.contains(childWithSub.getSecond())
						&& !instSpecificTemplates.contains(childWithSub.getThird())
						&& !baseTemplates.contains(childWithSub.getSecond()) && !baseTemplates.contains(childWithSub.getThird())) {
					String msg = "SQL returned a child instance for instance '%s' having a template or base template that the "
							+ "ProcessModelTools (analysis of template) did not return. Either the SQL or the ProcessModelTools are wrongly implemented.";
					msg = String.format(msg, instance.getID());
					logger.severe(msg);
				}
			}

			//convert it to an array:
			UUID[] instSpecificTemplateArr = ArrayTools.toArray(instSpecificTemplates, UUID.class);
			// Sized by the instance-specific set because only its entries can be added below.
			Collection<Template> disjointTemplates = new HashSet<Template>(instSpecificTemplates.size());
			for (UUID tid : helpRead.getInstancelessTemplates(instSpecificTemplateArr)) {
				// only load instance-specific child templates without instances
				if (instSpecificTemplates.contains(tid)) {
					disjointTemplates.add(templateStorage.getTemplate(tid));
				}
			}
			return new Pair<Collection<Template>, Map<Instance, Boolean>>(disjointTemplates, insts);
		} finally {
			logMethodExit("method exit");
		}
	}


	/** {@inheritDoc} */
	@Override
	protected void logFilterNotSupportedException(String msg, FilterNotSupportedException fnse) {
		logger.log(Level.WARNING, msg, fnse);
	}


	@Override
	public ProcessManagerMXBean getMBean() {
		SqlPmMXBean ret = null;
		// Without the "EnableMXBean" flag no bean is created and null is returned.
		if (configuration.getBoolean("EnableMXBean")) {
			ret = new SqlPmMXBean(this, this.sis);
		}
		return ret;
	}

}
