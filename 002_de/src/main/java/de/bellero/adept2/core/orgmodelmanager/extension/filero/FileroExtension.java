/*
 * Connects the org model manager to a FILERO data source. It checks agent passwords against
 * FILERO, gives agents, org positions and roles the attributes that are mapped from FILERO users
 * and groups, and hands periodic synchronisation to a FileroSyncService. The constructor looks up
 * the data source in the registry and turns the configured delay and period into milliseconds.
 * start() adapts the org model first, then initialises and starts the sync service. The parallel
 * attribute arrays are matched by index, getEntityAttributes reads live FILERO values by UID
 * prefix, and org position UIDs are built and parsed with the "#id_name" template.
 */
package de.bellero.adept2.core.orgmodelmanager.extension.filero;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.GlobalProperties;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.security.AFCallbackHandler;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.AttributeMetaData;
import de.bellero.adept2.core.orgmodelmanager.AttributeMetaData.MetaDataElement;
import de.bellero.adept2.core.orgmodelmanager.ModelChangeOperations;
import de.bellero.adept2.core.orgmodelmanager.ModelExplorer;
import de.bellero.adept2.core.orgmodelmanager.OrgModelException;
import de.bellero.adept2.core.orgmodelmanager.defaultimplementation.DefaultOrgModelManager;
import de.bellero.adept2.core.orgmodelmanager.extension.AbstractOrgModelExtension;
import de.bellero.adept2.extensions.filerodatasource.FileroDataSource;
import de.bellero.adept2.model.orgmodel.DataType;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.SerialisablePair;
import de.bellero.filero.datasource.FileroConnection;
import de.bellero.filero.datasource.FileroException;
import de.bellero.filero.datasource.FileroUser;
import de.bellero.filero.datasource.FileroUserGroup;
import de.bellero.filero.datasource.ext.CacheControl;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration2.Configuration;

/**
 * Support class for FILERO.
 *
 */
@ConfigurationDescription(properties = {
    @Property(
        name = FileroExtension.CONF_INITIAL_SYNC_DELAY,
        type = Property.Type.LONG,
        defaultValue = "10",
        description = "The initial delay before the first synchronisation run in seconds. Use 0 to run without delay."),
    @Property(
        name = FileroExtension.CONF_SYNC_PERIOD,
        type = Property.Type.INT,
        defaultValue = "1800",
        description = "The time between two synchronisation runs in minutes. Use 0 or a negative value to disable synchronisation."),
    @Property(
        name = FileroExtension.CONF_DISABLE_DELETED_ENTITIES,
        type = Property.Type.BOOLEAN,
        defaultValue = "false",
        description = "Whether entities no longer present in FILERO should be disabled instead of deleted in the org model."),
})
public class FileroExtension extends AbstractOrgModelExtension {

  /**
   * In s.
   */
  protected static final String CONF_INITIAL_SYNC_DELAY = "InitialDelay";
  /**
   * In min.
   */
  protected static final String CONF_SYNC_PERIOD = "SyncInterval";
  // Read as a boolean in the constructor and passed unchanged to the sync service.
  protected static final String CONF_DISABLE_DELETED_ENTITIES = "DisableDeletedEntities";

  // Prefixes understood by getEntityAttributes; the text after the prefix must parse as a long
  // FILERO id, so "User_15" refers to user 15.
  public static final String UID_PREFIX_USER = "User_";
  public static final String UID_PREFIX_GROUP = "Group_";
  // Templates filled by getGeneratedOrgPosId. For agent id 42 named "ops" they give the name
  // "AutoGenFor:Agent(#42)" and the UID "#42_ops".
  public static final String NAME_TEMPLATE_ORG_POS = "AutoGenFor:Agent(#%d)";
  public static final String UID_TEMPLATE_ORG_POS = "#%d_%s";

  // Reverses UID_TEMPLATE_ORG_POS. Group 1 takes the leading digits and group 2 everything after
  // the first underscore that follows them, so "#42_a_b" yields 42 and "a_b".
  public static final Pattern ORG_POS_UID_PATTERN = Pattern.compile("#(\\d+)_(.*)");

  // Names of the attributes that have to be synchronised from FILERO:
  protected final String[] agentAttr = new String[] { "userName", "firstName", "lastName", "disabled",
      "phone", "mobilePhone", "email", "office", "country",
      "floor", "room", "fieldSearchDisabled"
  };
  // Index-aligned with agentAttr: entry i is the FILERO attribute mapped onto org model attribute
  // i. getEntityAttributes also picks the user getter by index, so reordering this array changes
  // which value each name returns.
  protected final String[] userAttr = new String[] { "UserName", "FirstName", "LastName", "Disabled",
      "BusinessPhone", "MobilePhone", "Email", "Office", "Country",
      "Floor", "Room", "FieldSearchDisabled"
  };
  // Disabled and FieldSearchDisabled are stored as INTEGER columns, while getEntityAttributes
  // returns them as the strings "true" or "false".
  protected final DataType[] agentAttrTypes = new DataType[] { DataType.STRING, DataType.STRING, DataType.STRING, DataType.INTEGER,
      DataType.STRING, DataType.STRING, DataType.STRING, DataType.STRING, DataType.STRING,
      DataType.STRING, DataType.STRING, DataType.INTEGER
  };
  // Size hints per index, with -1 for the integer columns. addAttributes compares them against
  // existing size hints and only logs a warning when the existing hint is smaller.
  protected final int[] agentAttrSize = new int[] { 50, 50, 50, -1, 50, 50, 150, 200, 50, 50, 50, -1 };
  protected final String[] roleAttr = new String[] { "name", "description" };
  // Index-aligned with roleAttr, mapping FILERO group Name and Description onto role name and
  // description.
  protected final String[] groupAttr = new String[] { "Name", "Description" };
  protected final DataType[] roleAttrTypes = new DataType[] { DataType.STRING, DataType.STRING };
  // Index 0 (50) also sizes the UID attribute of org positions and roles in adaptOrgModel.
  protected final int[] roleAttrSize = new int[] { 50, 2000 };

  // Kept as the concrete DefaultOrgModelManager because getUidColNameFor and the transaction
  // manager used by the sync service come from it.
  protected final DefaultOrgModelManager omm;
  protected final FileroDataSource fds;
  // String form of the data source's first URI, exposed through getDataSourceUri and used to build
  // the sync service name "FILERO <uri>".
  protected final String fdsName;

  protected final FileroSyncService syncService;

  // The session is created only for the registry lookup. Configuration keys are read once here, so
  // changing them needs a new instance.
  public FileroExtension(Configuration conf, DefaultOrgModelManager omm, Registry registry) throws ServiceNotKnownException {
    super("Filero", conf, omm, registry);
    this.omm = omm;
    SessionToken sesison = omm.createSession();
    this.fds = registry.getServiceOfType(sesison, "FileroDataSource", FileroDataSource.class);
    this.fdsName = this.fds.getURIs()[0].toString();

    // The default of 10 seconds becomes 10,000 ms.
    long initSyncDelay = conf.getLong(CONF_INITIAL_SYNC_DELAY) * 1000L; // Now in milliseconds
    // The 60L factor widens the int to long before multiplying, so large minute values do not
    // overflow int; the default of 1800 minutes becomes 108,000,000 ms.
    long syncPeriod = conf.getInt(CONF_SYNC_PERIOD) * 60L * 1000L; // Now in milliseconds
    boolean disableDeleted = conf.getBoolean(CONF_DISABLE_DELETED_ENTITIES);
    this.syncService = new FileroSyncService(omm, this, initSyncDelay, syncPeriod, disableDeleted);

  }

  // adaptOrgModel runs before the sync service starts, so the mapped and sync attributes exist
  // before any synchronisation writes to them. An AbortServiceException thrown there stops the
  // start before the service is initialised.
  @Override
  public void start() throws AbortServiceException {
    SessionToken session = this.omm.createSession();
    adaptOrgModel(session);
    this.syncService.init();
    this.syncService.start();
  }

  @Override
  public void shutdown() {
    this.syncService.shutdown(false);
  }

  // The authentication data is decoded as a UTF-8 password and checked by the data source, whose
  // boolean answer is returned as is. A FileroException is logged at INFO with its cause and
  // rethrown as an AuthenticationException carrying only its message.
  @Override
  protected boolean authenticate_(String agentName, String method, byte[] authenticationData, AFCallbackHandler callbackHandler) throws AuthenticationException {
    ArgChecks.notEmpty(agentName, "agentName");
    ArgChecks.notEmpty(method, "method");
    ArgChecks.notEmpty(authenticationData, "authenticationData");

    String pwd = new String(authenticationData, GlobalProperties.getUtf8Charset());
    try {
      return this.fds.authenticate(agentName, pwd);
    } catch (FileroException fe) {
      String msg = "An exception occurred when trying to authenticate '%s' at FILERO.";
      msg = String.format(msg, agentName);
      if (logger.isLoggable(Level.INFO))
        logger.log(Level.INFO, msg, fe);
      throw new AuthenticationException(fe.getMessage(), false);
    }
  }

  // Called by the FileroSyncService constructor to name the service.
  protected String getDataSourceUri() {
    return this.fdsName;
  }

  // Each step is conditional, so repeated starts leave an already adapted model unchanged except
  // for remapping. Entity types get the update id column first, then the mapped data attributes
  // and the per-extension UID column.
  protected void adaptOrgModel(SessionToken session) throws AbortServiceException {
    ModelExplorer exp = this.omm.getModelExplorer();
    ModelChangeOperations chop = this.omm.getModelChangeOperations();

    EntityType[] relevant = new EntityType[] { EntityType.AGENT, EntityType.ORG_POSITION, EntityType.ROLE };
    try {
      for (EntityType entityType : relevant) {
        // The update id column is added as a plain INTEGER attribute with no mapping to a FILERO
        // attribute.
        if (!exp.hasAttribute(session, entityType, FileroSyncService.ATTR_SYNC_UPDATE_ID)) {
          chop.addAttribute(session, entityType, FileroSyncService.ATTR_SYNC_UPDATE_ID, DataType.INTEGER);
          if (logger.isLoggable(Level.FINEST)) {
            String msg = "Added new attribute for the synchronisation run ('%s') to org model for entity type '%s'.";
            msg = String.format(msg, FileroSyncService.ATTR_SYNC_UPDATE_ID, entityType.policyToken());
            logger.finest(msg);
          }
        }
      }
      addAttributes(session, EntityType.AGENT, this.agentAttr, this.userAttr, this.agentAttrTypes, this.agentAttrSize);
      // The agent UID column reuses the type and size of userName (STRING, 50).
      addUidAttribute(session, EntityType.AGENT, this.agentAttrTypes[0], this.agentAttrSize[0]); // AgentId

      // Org positions get only the UID column, no mapped attributes.
      addUidAttribute(session, EntityType.ORG_POSITION, this.roleAttrTypes[0], this.roleAttrSize[0]); // CustomOrgPosId

      addAttributes(session, EntityType.ROLE, this.roleAttr, this.groupAttr, this.roleAttrTypes, this.roleAttrSize);
      addUidAttribute(session, EntityType.ROLE, this.roleAttrTypes[0], this.roleAttrSize[0]); // RoleId
    } catch (DataSourceException | OrgModelException e) {
      throw new AbortServiceException(e);
    }
  }

  // For each index i, the four arrays give org model name, FILERO name, type and size. A hidden
  // attribute is skipped with a log entry. An existing one must have the required type or the
  // whole adaptation aborts, and it is remapped when needed. A missing one is added already mapped
  // to this extension and filAttr[i].
  protected void addAttributes(SessionToken session, EntityType type, String[] entityAttr, String[] filAttr, DataType[] entityAttrTypes, int[] entityAttrSize)
      throws DataSourceException, OrgModelException, AbortServiceException {
    ModelExplorer exp = this.omm.getModelExplorer();
    ModelChangeOperations chop = this.omm.getModelChangeOperations();
    AttributeMetaData meta = exp.getAttributeMetaData(session, type);
    for (int i = 0; i < entityAttr.length; i++) {
      if (type.hasHiddenAttribute(entityAttr[i])) {
        if (logger.isLoggable(Level.INFO)) {
          String msg = "Entity type '%s' has a hidden attribute '%s'. Cannot add the attribute for the synchronisation"
              + " from FILERO to the org model.";
          msg = String.format(msg, type, entityAttr[i]);
          logger.info(msg);
        }
        continue;
      }
      if (exp.hasAttribute(session, type, entityAttr[i])) {
        boolean replace = false;
        // The metadata was fetched once before the loop, so attributes added in earlier iterations
        // are not in it; they are only looked up by name here when they already existed.
        Iterator<MetaDataElement> it = meta.iterator();
        while (it.hasNext()) {
          MetaDataElement mde = it.next();
          if (mde.getName().equals(entityAttr[i])) {
            // Attribute already exists -- replace the mapping if it is not imported.
            replace = !mde.isImported();
            // A type mismatch is fatal: for example, an existing STRING "disabled" column where
            // INTEGER is required aborts the service start.
            if (mde.getDataType() != entityAttrTypes[i])
              throw new AbortServiceException(
                  String.format("Attribute '%s' of '%s' is required to be of type '%s' but is currently of type '%s'. Aborting.",
                      entityAttr[i], type, entityAttrTypes[i], mde.getDataType()));
            if (mde.getSizeHint() < entityAttrSize[i])
              if (logger.isLoggable(Level.INFO))
                logger.info(String.format("Attribute '%s' of '%s' is of type '%s' with size '%,d'. In FILERO it "
                    + "has the size %,d. Data may get lost.",
                    entityAttr[i], type, mde.getDataType(), mde.getSizeHint(), entityAttrSize[i]));
            // An imported attribute is remapped only when its mapping points elsewhere. For
            // example, a mapping (other extension id, "Email") or (this id, "Mail") for email
            // triggers a remap, while (this id, "Email") leaves it unchanged.
            if (!replace) {
              // Check if the attribute is mapped from another source -- replace if so
              SerialisablePair<String, String> pair = mde.getMappedTo();
              // Also remapped when no mapping exists or the mapping (extension id, extension
              // attribute) differs from this extension id or from the FILERO attribute.
              replace = pair == null
                  || !pair.getFirst().equals(getId())
                  || !pair.getSecond().equals(filAttr[i]);
            }
            break;
          }
        }
        // Remapping uses the same trailing flags as addAttribute below, so remapped and newly
        // added attributes end up configured alike.
        if (replace)
          chop.modifyAttribute(session, type, entityAttr[i], getId(), filAttr[i], true, false);
      } else {
        chop.addAttribute(session, type, entityAttr[i], entityAttrTypes[i], entityAttrSize[i], getId(), filAttr[i], true, false);
        if (logger.isLoggable(Level.FINEST)) {
          String msg = "Added new attribute '%s' (%s) for the synchronisation from FILERO to org model for entity type '%s'.";
          msg = String.format(msg, entityAttr[i], entityAttrTypes[i], type);
          logger.finest(msg);
        }
      }
    }
  }

  // The column name comes from the manager's UID column for this extension id. It is added without
  // a FILERO mapping. An existing column is only type-checked (abort on mismatch) and size-checked
  // (warning only).
  protected void addUidAttribute(SessionToken session, EntityType type, DataType dataType, int size)
      throws DataSourceException, OrgModelException, AbortServiceException {
    ModelExplorer exp = this.omm.getModelExplorer();
    ModelChangeOperations chop = this.omm.getModelChangeOperations();
    AttributeMetaData meta = exp.getAttributeMetaData(session, type);
    String attribute = this.omm.getUidColNameFor(getId());
    if (type.hasHiddenAttribute(attribute)) {
      if (logger.isLoggable(Level.INFO)) {
        String msg = "Entity type '%s' has a hidden attribute '%s'. Cannot add it as UID attribute for the " +
            "synchronisation from FILERO to the org model.";
        msg = String.format(msg, type, attribute);
        logger.info(msg);
      }
    } else if (!exp.hasAttribute(session, type, attribute)) {
      chop.addAttribute(session, type, attribute, dataType, size);
      if (logger.isLoggable(Level.FINEST)) {
        String msg = "Added new UID attribute '%s' (%s) for the synchronisation from FILERO to org model for entity type '%s'.";
        msg = String.format(msg, attribute, dataType, type);
        logger.finest(msg);
      }
    } else {
      // Unlike addAttributes, this loop has no break, so every element with the matching name is
      // checked.
      Iterator<MetaDataElement> it = meta.iterator();
      while (it.hasNext()) {
        MetaDataElement mde = it.next();
        if (mde.getName().equals(attribute)) {
          if (mde.getDataType() != dataType)
            throw new AbortServiceException(
                String.format("Attribute '%s' of '%s' is required to be of type '%s' but is currently of type '%s'. Aborting.",
                    attribute, type, dataType, mde.getDataType()));
          if (mde.getSizeHint() < size)
            if (logger.isLoggable(Level.INFO))
              logger.info(String.format("Attribute '%s' of '%s' is of type '%s' with size '%,d'. In FILERO it "
                  + "has the size %,d. Data may get lost.",
                  attribute, type, mde.getDataType(), mde.getSizeHint(), size));
        }
      }
    }
  }

  @Override
  public Future<Boolean> startSynchronisation(SessionToken session) {
    // Delegates to the sync service with true and returns its Future, so callers can wait for the
    // run's boolean result.
    return this.syncService.startSync(session, true);
  }

  @Override
  public Map<String, String> getEntityAttributes(String name, String... attrNames) {
    ArgChecks.notNull(name, "name");
    ArgChecks.noNulls(attrNames, "attrNames");

    Map<String, String> ret = null;
    if (name.startsWith(UID_PREFIX_GROUP)) {
      String fileroIdString = name.substring(UID_PREFIX_GROUP.length());
      long fileroId;
      try {
        // "Group_abc" fails here and is logged as severe; null is returned rather than an
        // exception.
        fileroId = Long.parseLong(fileroIdString);
      } catch (NumberFormatException ex) {
        logger.severe(String.format("The ID '%s' in Filero_uid '%s' is not an integer.", fileroIdString, name));
        return ret;
      }

      FileroUserGroup group;
      // try-with-resources closes the connection right after the lookup. The app context entries
      // tag the connection with the action and the requested id.
      try (FileroConnection con = this.fds.getConnection()) {
        con.setAppContext("Action", "FileroSyncService:getEntityAttributes");
        con.setAppContext("UserGroupId", fileroIdString);
        group = con.getUserGroup(fileroId);
      }

      if (group != null) {
        // An empty name list means all group attributes, so "Group_12" with no names returns both
        // Name and Description.
        if (attrNames.length == 0)
          attrNames = this.groupAttr;

        ret = new HashMap<>(attrNames.length);
        for (String attrName : attrNames) {
          if (attrName.equals(this.groupAttr[0]))
            ret.put(attrName, group.getName());
          else if (attrName.equals(this.groupAttr[1]))
            ret.put(attrName, group.getDescription());
        }
      }
    } else if (name.startsWith(UID_PREFIX_USER)) {
      String fileroIdString = name.substring(UID_PREFIX_USER.length());
      long fileroId;
      try {
        fileroId = Long.parseLong(fileroIdString);
      } catch (NumberFormatException ex) {
        logger.severe(String.format("The ID '%s' in Filero_uid '%s' is not an integer.", fileroIdString, name));
        return ret;
      }

      FileroUser user;
      try (FileroConnection con = this.fds.getConnection()) {
        {
          con.setAppContext("Action", "FileroSyncService:getEntityAttributes");
          con.setAppContext("UserId", fileroIdString);
          user = con.getUser(fileroId);
        }
      }

      if (user != null) {
        // An empty name list means all twelve user attributes from userAttr.
        if (attrNames.length == 0)
          attrNames = this.userAttr;

        ret = new HashMap<>(attrNames.length);
        for (String attrName : attrNames) {
          // Each branch maps the name at one userAttr index to a getter. The two boolean flags are
          // rendered with Boolean.toString, so a disabled user gives "true".
          if (attrName.equals(this.userAttr[0]))
            ret.put(attrName, user.getUserName());
          else if (attrName.equals(this.userAttr[1]))
            ret.put(attrName, user.getFirstName());
          else if (attrName.equals(this.userAttr[2]))
            ret.put(attrName, user.getLastName());
          else if (attrName.equals(this.userAttr[3]))
            ret.put(attrName, Boolean.toString(user.isDisabled()));
          else if (attrName.equals(this.userAttr[4]))
            ret.put(attrName, user.getPhoneBusiness());
          else if (attrName.equals(this.userAttr[5]))
            ret.put(attrName, user.getPhoneMobile());
          else if (attrName.equals(this.userAttr[6]))
            ret.put(attrName, user.getEmail());
          else if (attrName.equals(this.userAttr[7]))
            ret.put(attrName, user.getOffice());
          else if (attrName.equals(this.userAttr[8]))
            ret.put(attrName, user.getCountry());
          else if (attrName.equals(this.userAttr[9]))
            ret.put(attrName, user.getFloor());
          else if (attrName.equals(this.userAttr[10]))
            ret.put(attrName, user.getRoom());
          else if (attrName.equals(this.userAttr[11]))
            ret.put(attrName, Boolean.toString(user.isFieldSearchDisabled()));
        }
      }
    }

    return ret;
  }

  /**
   * Simply calls {@link FileroConnection#getUserGroups()} on a new
   * {@link FileroConnection} which is closed afterwards.
   *
   * @param session Ignored.
   * @return all principals of type group existing in FILERO.
   */
  public Collection<? extends FileroUserGroup> getAllGroups(@SuppressWarnings("unused") SessionToken session) {
    // The app context tags the connection with the group synchronisation action before listing.
    Collection<? extends FileroUserGroup> ret;
    try (FileroConnection con = this.fds.getConnection()) {
      con.setAppContext("Action", "FileroSyncService:synchroniseGroups");
      ret = con.getUserGroups();
    }
    return ret;
  }

  /**
   * Simply calls {@link FileroConnection#getUsers()} on a new
   * {@link FileroConnection} which is closed afterwards.
   *
   * @param session Ignored.
   * @return all principals of type user existing in FILERO.
   */
  public Collection<? extends FileroUser> getAllUsers(@SuppressWarnings("unused") SessionToken session) {
    // Tagged as the user synchronisation action, mirroring getAllGroups.
    Collection<? extends FileroUser> ret;
    try (FileroConnection con = this.fds.getConnection()) {
      con.setAppContext("Action", "FileroSyncService:synchroniseUsers");
      ret = con.getUsers();
    }
    return ret;
  }

  /**
   * Invalidates the principal cache of FILERO, so that the next call on all
   * principals returns most up to date data.
   *
   * @param session Ignored.
   */
  public void invalidatePrincipalCache(@SuppressWarnings("unused") SessionToken session) {
    // Uses the CacheControl extension of a short-lived connection; the connection is closed once
    // invalidation returns.
    try (FileroConnection con = this.fds.getConnection()) {
      CacheControl cc = con.getExtension(CacheControl.class);
      cc.invalidatePrincipals();
    }
  }

  // Returns (name, UID); for agent 7 named "ops" that is ("AutoGenFor:Agent(#7)", "#7_ops").
  // getAgentFromOrgPosUid reverses the UID part.
  protected Pair<String, String> getGeneratedOrgPosId(long agentId, String agentName) {
    return new Pair<>(String.format(NAME_TEMPLATE_ORG_POS, agentId), String.format(UID_TEMPLATE_ORG_POS, agentId, agentName));
  }

  /**
   * @param orgPosUid In the pattern "#%d_%s" -- agentId and agentName.
   * @return The agent id and name that are {@link String#format(String, Object...) "formated"} in the orgPosUid -- if the
   *         pattern matches. Otherwise {@code null}.
   */
  protected Pair<Long, String> getAgentFromOrgPosUid(String orgPosUid) {
    Pair<Long, String> ret = null;

    Matcher m = ORG_POS_UID_PATTERN.matcher(orgPosUid);
    // matches() requires the whole UID to fit the pattern, so "#7_ops" gives (7, "ops"), while
    // "7_ops" or "#x_ops" give null.
    if (m.matches() && 1 < m.groupCount())
      ret = new Pair<>(Long.valueOf(m.group(1)), m.group(2));

    return ret;
  }

}
