/*
 * Builds a process repository backed by a SqlStorage, optionally placed behind a caching template
 * storage. The constructor reads the statement-length limit from the configuration. init then
 * creates a session, builds the SQL storage with that limit, chooses cached or direct storage by
 * CACHE_SIZE, initializes the SQL storage and checks the templates. getStorage returns null until
 * init has assigned the storage.
 */
package de.bellero.adept2.core.processrepository.sqlrepository;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.processrepository.abstractimplementation.AbstractProcessRepository;
import de.bellero.adept2.core.processrepository.storage.ProcessRepositoryStorage;
import de.bellero.adept2.core.processrepository.storage.atomic.SqlStorage;
import de.bellero.adept2.core.processrepository.storage.cachingstorage.CachingProcessTemplateStorage;

import java.net.URI;

import org.apache.commons.configuration2.Configuration;

/**
 * A process repository which is stored in a database configured with JDBC.
 * 
 */
@ConfigurationDescription (
    properties = { @Property ( name = SqlProcessRepository.CONF_MAXIMUM_STATEMENT_LENGTH, type = Property.Type.INT,
        defaultValue = "30720", description =
            "The length of a created SQL-statement. A dynamically created SQL-statement string will not exceed this length.") }
)
public class SqlProcessRepository extends AbstractProcessRepository
{

  public static final String          CONF_MAXIMUM_STATEMENT_LENGTH = "MaximumStatementLength";

  // Upper bound handed to SqlStorage for generated statements; the annotation declares 30720 as
  // its default.
  protected final int                 MAXIMUM_STATEMENT_LENGTH;

  protected ProcessRepositoryStorage  repositoryStorage;

  /**
   * @param configuration
   *          the configuration for this process repository
   * @param registry
   *          the registry of the server
   * @throws ConfigurationException
   *           if the service was not configured correctly
   */
  public SqlProcessRepository(Configuration configuration, Registry registry) throws ConfigurationException
  {
    super(configuration, registry, new String[] {
        "JDBCDataSource",
        "GlobalTransactionManager" },
        new String[] {}, false);

    // getInt without a default argument throws NoSuchElementException when the key is absent, so
    // the property must be present when the constructor runs.
    this.MAXIMUM_STATEMENT_LENGTH = configuration.getInt(CONF_MAXIMUM_STATEMENT_LENGTH);
  }

  @Override
  public void init(URI[] localExportedURIs, URI[] globalExportedURIs) throws AbortServiceException
  {
    super.init(localExportedURIs, globalExportedURIs);

    SessionToken session = createSession();
    // The SQL storage receives the session, the registry, this repository and the statement-length
    // limit.
    SqlStorage sqlStorage = new SqlStorage(session, registry, this, this.MAXIMUM_STATEMENT_LENGTH);

    // should we use a caching process template storage
    if (0 < this.CACHE_SIZE)
    {
      // The same SQL storage fills both storage arguments; for example, a CACHE_SIZE of 100
      // selects this branch, while 0 or a negative value uses the SQL storage directly.
      CachingProcessTemplateStorage storage = new CachingProcessTemplateStorage(sqlStorage, sqlStorage,
          this.CACHE_SIZE);
      this.repositoryStorage = storage;

    }
    else
    {
      this.repositoryStorage = sqlStorage;
    }

    // Runs after repositoryStorage is assigned in either branch; only the SQL storage is
    // initialized here, not the caching wrapper.
    sqlStorage.init();

    // check the expected templates
    checkTemplates(session);
  }

  @Override
  public ProcessRepositoryStorage getStorage()
  {
    return this.repositoryStorage;
  }

  @Override
  protected void checkTemplates(SessionToken session) throws ServiceNotKnownException, AbortServiceException
  {
    // Runs the base check only once repositoryStorage is set, so any call made before init assigns
    // it does nothing.
    if (null != this.repositoryStorage)
      super.checkTemplates(session);
  }
}
