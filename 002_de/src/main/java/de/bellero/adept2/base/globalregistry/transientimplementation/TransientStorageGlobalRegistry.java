/*
 * Keeps published services in memory under a lock inherited from the superclass: the services map
 * goes from type to name to publishing record, and the uris map goes from each global URI back to
 * its type/name pair. A service is first stored by storePreparedService, which checks credentials
 * and rejects duplicates. It only becomes visible to the URI getters after storePublishedService
 * marks its record as published. removePublishedService later deletes both the record and its URI
 * index entries. Writes take the write lock and lookups take the read lock. isDoubtful, ensure,
 * writeService and removeService are overridable hooks that do nothing here, so subclasses can add
 * persistence or revalidation.
 */
package de.bellero.adept2.base.globalregistry.transientimplementation;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.globalregistry.abstractimplementation.AbstractGlobalRegistry;
import de.bellero.adept2.base.globalregistry.abstractimplementation.PublishedServiceInformation;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.util.types.Pair;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

public class TransientStorageGlobalRegistry extends AbstractGlobalRegistry {

  /**
   * Keyed by service type, then by service name. An inner map is created on the first prepare for
   * a type and dropped again when its last name is removed, so a present type never maps to an
   * empty map after removal.
   */
  protected final Map<String, Map<String, PublishedServiceInformation>> services = new HashMap<String, Map<String, PublishedServiceInformation>>();
  /**
   * Reverse index from each global URI to its (type, name) pair, filled at prepare time and
   * cleared only after a successful removal. If two services share a global URI, the one prepared
   * later overwrites the earlier pair.
   */
  protected final Map<URI, Pair<String, String>> uris = new HashMap<URI, Pair<String, String>>();

  protected TransientStorageGlobalRegistry(Configuration config, Registry reg, String[] startupRequiredServices, String[] runtimeRequiredServices)
      throws ConfigurationException {
    super(config, reg, startupRequiredServices, runtimeRequiredServices);
  }

  public TransientStorageGlobalRegistry(Configuration config, Registry reg) throws ConfigurationException {
    super(config, reg);
  }

  /**
   * Calls ensure only when the superclass accepts the service, and holds the write lock while
   * doing so. Its boolean result is returned unchanged.
   */
  @Override
  protected boolean validateService(SessionToken parentSession, String servType, String servName, PublishedServiceInformation psi) {
    boolean ret = super.validateService(parentSession, servType, servName, psi);
    if (ret) {
      lock.writeLock().lock();
      try {
        ensure(servType, servName);
      } finally {
        lock.writeLock().unlock();
      }
    }
    return ret;
  }

  /**
   * Returns null when the type or name is unknown or the service is doubtful. It returns an empty
   * list when the service is only prepared and not yet published, and the stored global URIs
   * otherwise. Callers can therefore tell "unknown" (null) apart from "not yet published" (empty).
   */
  @Override
  protected List<URI> getGlobalUrisFromStorage(String servType, String servName) {
    List<URI> ret = null;

    lock.readLock().lock();
    try {
      if (this.services.containsKey(servType)) {
        Map<String, PublishedServiceInformation> instances = this.services.get(servType);
        if (instances.containsKey(servName)) {
          PublishedServiceInformation psi = instances.get(servName);
          // The doubtful check comes before the publish check, so a doubtful service yields null
          // even when it is published. The log message is built only when INFO is enabled.
          if (isDoubtful(servType, servName)) {
            if (this.logger.isLoggable(Level.INFO)) {
              String msg = "The service %s/%s with the global URIs '%s' and local URIs '%s' is "
                  + "currently doubtful and will therefore not be returned now. A revalidation is pending, "
                  + "try again later.";
              msg = String.format(msg, servType, servName, psi.getGlobalServiceUris(), psi.getLocalServiceUris());
              this.logger.info(msg);
            }
          } else if (psi.isPublished()) {
            ret = psi.getGlobalServiceUris();
          } else {
            ret = Collections.emptyList();
          }
        }
      }
    } finally {
      lock.readLock().unlock();
    }

    return ret;
  }

  @Override
  protected List<URI> getLocalUrisFromStorage(String servType, String servName) {
    List<URI> ret = null;

    lock.readLock().lock();
    try {
      PublishedServiceInformation psi = getPublishedServiceInformationFromStorage(servType, servName);
      if (null != psi) {
        if (isDoubtful(servType, servName)) {
          if (this.logger.isLoggable(Level.INFO)) {
            String msg = "The service %s/%s with the global URIs '%s' and local URIs '%s' is "
                + "currently doubtful and will therefore not be returned now. A revalidation is pending, "
                + "try again later.";
            msg = String.format(msg, servType, servName, psi.getGlobalServiceUris(), psi.getLocalServiceUris());
            this.logger.info(msg);
          }
        } else if (psi.isPublished()) {
          ret = psi.getLocalServiceUris();
        } else {
          ret = Collections.emptyList();
        }
      }
    } finally {
      lock.readLock().unlock();
    }

    return ret;
  }

  @Override
  protected List<URI> getLocalUrisFromStorage(URI entityUri) throws ServiceNotKnownException {
    List<URI> ret;

    lock.readLock().lock();
    try {
      if (!this.uris.containsKey(entityUri)) {
        String msg = "The URI '%s' does not refer to a service published by this registry.";
        msg = String.format(msg, entityUri);
        throw new ServiceNotKnownException(entityUri, msg);
      }

      Pair<String, String> service = this.uris.get(entityUri);

      if (!this.services.containsKey(service.getFirst())) {
        String msg = "The URI '%s' (%s/%s) does not refer to a service published by this registry.";
        msg = String.format(msg, entityUri, service.getFirst(), service.getSecond());
        throw new ServiceNotKnownException(entityUri, msg);
      }

      Map<String, PublishedServiceInformation> map = this.services.get(service.getFirst());
      if (!map.containsKey(service.getSecond())) {
        String msg = "The URI '%s' (%s/%s) does not refer to a service published by this registry.";
        msg = String.format(msg, entityUri, service.getFirst(), service.getSecond());
        throw new ServiceNotKnownException(entityUri, msg);
      }

      if (isDoubtful(service.getFirst(), service.getSecond())) {
        String msg = "The URI '%s' (%s/%s) refers to a service published by this registry. "
            + "The service is currently doubtful, retry later.";
        msg = String.format(msg, entityUri, service.getFirst(), service.getSecond());
        throw new ServiceNotKnownException(entityUri, msg);
      }

      ret = map.get(service.getSecond()).getLocalServiceUris();
    } finally {
      lock.readLock().unlock();
    }

    return ret;
  }

  @Override
  protected PublishedServiceInformation getPublishedServiceInformationFromStorage(String servType, String servName) {
    PublishedServiceInformation ret = null;

    lock.readLock().lock();
    try {
      if (this.services.containsKey(servType)) {
        Map<String, PublishedServiceInformation> instances = this.services.get(servType);
        if (instances.containsKey(servName)) {
          ret = instances.get(servName);
        }
      }
    } finally {
      lock.readLock().unlock();
    }

    return ret;
  }

  @Override
  protected Map<String, Map<String, Pair<List<URI>, List<URI>>>> getAllServicesFromStorage() {
    Map<String, Map<String, Pair<List<URI>, List<URI>>>> ret;
    lock.readLock().lock();
    try {
      ret = new HashMap<String, Map<String, Pair<List<URI>, List<URI>>>>(this.services.size());
      for (Entry<String, Map<String, PublishedServiceInformation>> typeEntry : this.services.entrySet()) {
        String servType = typeEntry.getKey();
        Map<String, Pair<List<URI>, List<URI>>> type = new HashMap<String, Pair<List<URI>, List<URI>>>(typeEntry
            .getValue().size());
        for (Entry<String, PublishedServiceInformation> instEntry : typeEntry.getValue().entrySet()) {
          String servName = instEntry.getKey();
          PublishedServiceInformation psi = instEntry.getValue();
          // The pair is built before the doubtful check, so it is simply discarded for skipped
          // entries.
          Pair<List<URI>, List<URI>> pair = new Pair<List<URI>, List<URI>>(psi.getGlobalServiceUris(),
              psi.getLocalServiceUris());

          if (isDoubtful(servType, servName)) {
            if (this.logger.isLoggable(Level.FINE)) {
              String msg = "The service %s/%s with the global URIs '%s' and local URIs '%s' is "
                  + "currently doubtful and will be filtered from all services.";
              msg = String.format(msg, servType, servName, psi.getGlobalServiceUris(), psi.getLocalServiceUris());
              this.logger.fine(msg);
            }
          } else {
            type.put(servName, pair);
          }
        }
        if (!type.isEmpty()) {
          ret.put(servType, type);
        }
      }
    } finally {
      lock.readLock().unlock();
    }
    return ret;
  }

  @Override
  protected Map<String, Pair<List<URI>, List<URI>>> getAllServicesFromStorage(String servType) {
    Map<String, Pair<List<URI>, List<URI>>> ret;
    lock.readLock().lock();
    try {
      if (this.services.containsKey(servType)) {
        Map<String, PublishedServiceInformation> insts = this.services.get(servType);
        ret = new HashMap<String, Pair<List<URI>, List<URI>>>(insts.size());
        for (Entry<String, PublishedServiceInformation> instEntry : insts.entrySet()) {
          String servName = instEntry.getKey();
          PublishedServiceInformation psi = instEntry.getValue();

          if (isDoubtful(servType, servName)) {
            if (this.logger.isLoggable(Level.FINE)) {
              String msg = "The service %s/%s with the global URIs '%s' and local URIs '%s' is "
                  + "currently doubtful and will be filtered from all services.";
              msg = String.format(msg, servType, servName, psi.getGlobalServiceUris(), psi.getLocalServiceUris());
              this.logger.fine(msg);
            }
          } else {
            Pair<List<URI>, List<URI>> pair = new Pair<List<URI>, List<URI>>(psi.getGlobalServiceUris(),
                psi.getLocalServiceUris());
            ret.put(servName, pair);
          }
        }
      } else {
        ret = Collections.emptyMap();
      }
    } finally {
      lock.readLock().unlock();
    }
    return ret;
  }

  @Override
  protected void storePreparedService(SessionToken session, String servType, String servName, List<URI> globalUris,
      List<URI> localUris) {
    lock.writeLock().lock();
    try {
      PublishedServiceInformation psi = new PublishedServiceInformation(localUris, globalUris, session,
          getSessionFactory().getPublicKey());

      // earlyInformation is optional; when it is set, every record built here is added before any
      // duplicate check runs.
      if (null != this.earlyInformation) {
        this.earlyInformation.add(psi);
      }

      if (this.services.containsKey(servType)) {
        Map<String, PublishedServiceInformation> type = this.services.get(servType);
        PublishedServiceInformation existingPsi = type.get(servName);
        // An existing entry that no longer validates is unpublished using a freshly created
        // session, which frees the name for this new preparation. If that removal reports the
        // service as unknown, preparation stops with IllegalArgumentException.
        if (existingPsi != null && !validateService(session, servType, servName, existingPsi)) {
          try {
            removePublishedService(createSession(), servType, servName, existingPsi.getGlobalServiceUris());
          } catch (ServiceNotKnownException e) {
            String msg = "There is already a service '/%s/%s' published at "
                + "this global registry. Its validation failed, but it could "
                + "not be automatically unpublished. " + "Please try again later.";
            throw new IllegalArgumentException(String.format(msg, servName, servType), e);
          }
        }
      }

      Map<String, PublishedServiceInformation> type;
      // The map is checked a second time because the removal above may have deleted the name, or
      // even the whole type map. Any entry still present is a valid existing service, and it is
      // rejected as a duplicate.
      if (this.services.containsKey(servType)) {
        type = this.services.get(servType);
        if (type.containsKey(servName)) {
          String msg = "There is already a service '/%s/%s' published at "
              + "this global registry. Please unpublish that first.";
          throw new IllegalArgumentException(String.format(msg, servName, servType));
        }
      } else {
        type = new HashMap<String, PublishedServiceInformation>(5);
        this.services.put(servType, type);
      }

      type.put(servName, psi);

      Pair<String, String> pair = new Pair<String, String>(servType, servName);
      // Every global URI of the new service is indexed to its type/name pair, so
      // getLocalUrisFromStorage(URI) can find it later.
      for (URI globUri : globalUris) {
        this.uris.put(globUri, pair);
      }
    } catch (SecurityTokenIntegrityException stie) {
      String msg = "Cannot prepare publishing the service '/%s/%s' due to problems with parsing the session token.";
      msg = String.format(msg, servName, servType);
      throw new IllegalArgumentException(msg, stie);
    } finally {
      lock.writeLock().unlock();
    }
  }

  @Override
  protected void storePublishedService(SessionToken session, String servType, String servName, List<URI> globalUris)
      throws ServiceNotKnownException {
    String msg = null;

    lock.writeLock().lock();
    try {
      if (this.services.containsKey(servType)) {
        Map<String, PublishedServiceInformation> type = this.services.get(servType);
        if (type.containsKey(servName)) {
          PublishedServiceInformation psi = type.get(servName);

          // The session must pass the record's credential check against the session factory's
          // public key, so only the preparing party can publish.
          if (psi.checkCredentials(session, getSessionFactory().getPublicKey())) {
            // List.equals compares order as well, so [a, b] will not match a record prepared with
            // [b, a].
            if (globalUris.equals(psi.getGlobalServiceUris())) {
              psi.publish();
              // The record is marked published first, then handed to the writeService hook, then
              // to ensure. Subclasses with persistent storage therefore see the published state.
              writeService(servType, servName, psi);
              ensure(servType, servName);
            } else {
              msg = "Cannot publish service '/%s/%s' ('%s') since the global URIs "
                  + "differ from the prepared ones. Please use the very same for publishing.";
              msg = String.format(msg, servName, servType, globalUris);
            }
          } else {
            msg = "Cannot publish service '/%s/%s' ('%s') since you did not prepare publishing. "
                + "Please use the same service and agent for preparing and publishing.";
            msg = String.format(msg, servName, servType, globalUris);
          }
        } else {
          msg = "Cannot publish service '/%s/%s' ('%s') since it has not been prepared. "
              + "Please prepare publishing first (name not known).";
          msg = String.format(msg, servName, servType, globalUris);
        }
      } else {
        msg = "Cannot publish service '/%s/%s' ('%s') since it has not been prepared. "
            + "Please prepare publishing first (type not known).";
        msg = String.format(msg, servName, servType, globalUris);
      }
    } catch (SecurityTokenIntegrityException stie) {
      msg = "Cannot publish the service '/%s/%s' due to problems with parsing the session token.";
      msg = String.format(msg, servName, servType);
      throw new IllegalArgumentException(msg, stie);
    } finally {
      lock.writeLock().unlock();
    }
    if (null != msg) {
      URI[] gsu = globalUris.toArray(new URI[globalUris.size()]);
      throw new ServiceNotKnownException(gsu, msg);
    }
  }

  @Override
  protected boolean removePublishedService(SessionToken session, String servType, String servName,
      List<URI> globalUris) throws ServiceNotKnownException {
    String msg = null;
    boolean ret = false;

    lock.writeLock().lock();
    try {
      if (this.services.containsKey(servType)) {
        Map<String, PublishedServiceInformation> type = this.services.get(servType);
        if (type.containsKey(servName)) {
          PublishedServiceInformation psi = type.get(servName);

          // This uses the four-argument credential check, which also receives the registry's URIs
          // and logger, unlike the two-argument check used when publishing.
          if (psi.checkCredentials(session, getSessionFactory().getPublicKey(), getURIs(), this.logger)) {
            if (globalUris.equals(psi.getGlobalServiceUris())) {
              // ensure runs only when the map actually held the name; removeService is called in
              // either case.
              if (null != type.remove(servName)) {
                ensure(servType, servName);
              }
              removeService(servType, servName);

              // Dropping an emptied type map keeps the services map free of empty types.
              if (type.isEmpty()) {
                this.services.remove(servType);
              }
              ret = true;
            } else {
              msg = "Cannot unpublish service '/%s/%s' ('%s') since the global URIs "
                  + "differ from the prepared/published ones. Please use the very same for unpublishing.";
              msg = String.format(msg, servName, servType, globalUris);
            }
          } else {
            msg = "Cannot unpublish service '/%s/%s' ('%s') since you did not prepare publishing. "
                + "Please use the same agent for preparing and publishing.";
            msg = String.format(msg, servName, servType, globalUris);
          }
        }
      }

      // Index entries are removed only after a successful removal. The caller's list is used here,
      // and it has just been checked as equal to the stored global URIs.
      if (ret) {
        for (URI uri : globalUris) {
          this.uris.remove(uri);
        }
      }
    } catch (SecurityTokenIntegrityException stie) {
      msg = "Cannot unpublish the service '/%s/%s' due to problems with parsing the session token.";
      msg = String.format(msg, servName, servType);
      throw new IllegalArgumentException(msg, stie);
    } finally {
      lock.writeLock().unlock();
    }

    if (null != msg) {
      URI[] gsu = globalUris.toArray(new URI[globalUris.size()]);
      throw new ServiceNotKnownException(gsu, msg);
    }

    return ret;
  }

  /**
   * Called from storePublishedService right after the record has been marked published.
   */
  protected void writeService(String servType, String servName, PublishedServiceInformation psi) {
    // Hook for subclasses with persistent storage; nothing to do for transient storage.
  }

  /**
   * Called from removePublishedService after the name has been taken out of the services map.
   */
  protected void removeService(String servType, String servName) {
    // Hook for subclasses with persistent storage; nothing to do for transient storage.
  }

  /**
   * Always false here, so none of the getters ever filter or withhold a service. Subclasses can
   * override it to hide entries that are awaiting revalidation.
   */
  @Override
  protected boolean isDoubtful(String servType, String servName) {
    return false;
  }

  /**
   * Called after validation, after publishing and after removal. Its boolean result is not used by
   * any caller in this class.
   */
  protected boolean ensure(String servType, String servName) {
    return false;
  }
}
