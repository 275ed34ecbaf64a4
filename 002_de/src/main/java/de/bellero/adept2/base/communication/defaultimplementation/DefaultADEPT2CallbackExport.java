/*
 * Keeps a reference-counted registry of exported callback objects, each tied to a URI and id made
 * by the identifier factory. exportCallback creates the ids on an object's first export and
 * otherwise returns the stored URI and raises the count. revokeCallbackExport lowers the count and
 * drops every entry at zero, while getCallback maps a URI back to its interface and object.
 * Objects are held only weakly, except server-side ones, so an unrevoked callback can disappear
 * once collected. Every public method is synchronized because the maps themselves are not
 * thread-safe.
 */
package de.bellero.adept2.base.communication.defaultimplementation;

import de.bellero.adept2.base.communication.ADEPT2CallbackExport;
import de.bellero.adept2.base.communication.ADEPT2RemoteObjectIdentifierFactory;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultADEPT2CallbackExport implements ADEPT2CallbackExport {

  private final Logger logger;

  protected final ADEPT2RemoteObjectIdentifierFactory roiFactory;

  /**
   * Callback id string, the second element from createCallbackIds, mapped to the URI, the
   * interface and a weak reference to the object.
   */
  private final Map<String, Triple<URI, Class<?>, Reference<Object>>> callbacks;

  /**
   * Callback object, compared by equals/hashCode, mapped to its callback id and how many times it
   * is currently exported.
   */
  private final Map<Object, Pair<String, AtomicInteger>> callbackCount;

  /**
   * Strong references to server-side callbacks, which keep them reachable until their last revoke
   * so their weak entries stay valid.
   */
  private final Set<Object> serverSideCallbacks;

  public DefaultADEPT2CallbackExport(ADEPT2RemoteObjectIdentifierFactory roiFactory,
    LogService logService) {

    if (null != logService) {
      logger = logService.getClassSpecificJulLogger(getClass());
    }
    else {
      logger = LoggerTools.getLogger(this);
    }
    this.roiFactory = roiFactory;
    this.callbacks = new HashMap<>();
    // A WeakHashMap, so an exported object nobody else references drops out of the count map, and
    // getCallback then treats its URI as stale.
    this.callbackCount = new WeakHashMap<>();
    this.serverSideCallbacks = new HashSet<>();
  }

  @Override
  public synchronized URI exportCallback(Class<?> callbackInterface, Object callbackObject,
    boolean serverSideCallback) {

    int size = callbackCount.size();

    if (logger.isLoggable(Level.FINEST)) {
      String msg = String.format("Export callback for %s. (%d)", callbackObject, size);
      logger.finest(msg);
    }
    Pair<String, AtomicInteger> countPair = callbackCount.get(callbackObject);

    URI ret;
    // First export of this object, so a fresh id and URI are created and the count starts at 1.
    if (null == countPair) {
      Pair<URI, String> namePair = roiFactory.createCallbackIds(callbackInterface);
      ret = namePair.getFirst();
      Reference<Object> objRef = new WeakReference<>(callbackObject);
      Triple<URI, Class<?>, Reference<Object>> refObject = new Triple<>(ret, callbackInterface, objRef);
      this.callbacks.put(namePair.getSecond(), refObject);
      /**
       * register co-related server Side call-backs
       */
      if (serverSideCallback) {
        serverSideCallbacks.add(callbackObject);
      }

      int size1 = callbackCount.size();
      countPair = new Pair<>(namePair.getSecond(), new AtomicInteger(1));
      this.callbackCount.put(callbackObject, countPair);
      int size2 = callbackCount.size();

      if (logger.isLoggable(Level.FINEST)) {
        String msg = String.format("Register callback URI [%s] for %s ('%s'). (%d -> %d)", ret, callbackObject,
          namePair.getSecond(), size1, size2);
        logger.finest(msg);
      }
    }
    else {
      // Repeated export returns the stored URI, for example exporting the same object twice yields
      // one URI with count 2, which then needs two revokes.
      Triple<URI, Class<?>, Reference<Object>> refObject = this.callbacks.get(countPair.getFirst());
      ret = refObject.getFirst();
      countPair.getSecond().incrementAndGet();
    }

    return ret;
  }

  @Override
  public synchronized Pair<Class<?>, Object> getCallback(URI callbackUri) {

    Class<?> ret1 = null;
    Object ret2 = null;

    Pair<String, Boolean> pair = roiFactory.getCallbackObjectName(callbackUri);
    String callbackId = pair.getFirst();

    // A false host flag means the URI names another host and yields null, while a null flag,
    // meaning no host in the path under a logical host, counts as local.
    if ((null == pair.getSecond() || pair.getSecond()) && this.callbacks.containsKey(callbackId)) {

      Triple<URI, Class<?>, Reference<Object>> triple = this.callbacks.get(callbackId);
      // drop the entry if the callback object has been collected or its export has been revoked
      ret2 = triple.getThird().get();
      // The entry is removed lazily here once the object is collected or no longer counted.
      if (null != ret2 && this.callbackCount.containsKey(ret2)) {
        ret1 = triple.getSecond();
      }
      else {
        this.callbacks.remove(callbackId);
        ret2 = null;
      }
    }

    Pair<Class<?>, Object> ret = null;
    if (null != ret2) {
      ret = new Pair<>(ret1, ret2);
    }
    // Null when the URI is unknown, foreign or stale.
    return ret;
  }

  @Override
  public synchronized URI revokeCallbackExport(Object callbackObject) {

    ArgChecks.notNull(callbackObject, "callbackObject");

    int size1 = callbackCount.size();
    Pair<String, AtomicInteger> nameCount = this.callbackCount.get(callbackObject);
    String callbackId = null;
    Triple<URI, Class<?>, Reference<Object>> triple = null;
    if (null != nameCount) {
      callbackId = nameCount.getFirst();
      triple = this.callbacks.get(callbackId);
    }

    // A missing count or a missing callbacks entry both fall through to the
    // IllegalArgumentException below.
    if (null != nameCount && null != triple) {

      // For example, after two exports the first revoke leaves count 1 and keeps everything, and
      // the second reaches 0 and clears all three collections.
      if (0 >= nameCount.getSecond().decrementAndGet()) {
        this.serverSideCallbacks.remove(callbackObject);
        this.callbacks.remove(callbackId);
        this.callbackCount.remove(callbackObject);
        if (logger.isLoggable(Level.FINEST)) {
          String msg = String.format("Remove callback URI for %s. (%d -> %d)", callbackObject, size1,
            callbackCount.size());
          logger.finest(msg);
        }
      }
      // The URI is returned even when the count is still positive.
      return triple.getFirst();
    }

    String msg = "The object (type: '%s') is not registered as callback and therefore cannot be revoked. "
      + "Either it has not been registered at all or it has been revoked already.";
    throw new IllegalArgumentException(String.format(msg, callbackObject));
  }

}
