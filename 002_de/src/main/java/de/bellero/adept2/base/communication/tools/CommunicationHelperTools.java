package de.bellero.adept2.base.communication.tools;

import de.bellero.adept2.model.communication.InjectContext;
import de.bellero.adept2.model.communication.InjectedCommContext;
import de.bellero.adept2.model.communication.ProxyCallback;
import de.bellero.adept2.model.communication.RegisterCallback;
import de.bellero.adept2.util.IntegrityException;

import java.io.Serializable;
import java.lang.reflect.Method;

/**
 * Helper class for ADEPT2 communication.
 */
public class CommunicationHelperTools {

  /**
   * Tries to determine the callback type defined in the given method ({@link Method}) and its parameter types ({@link Class}).
   * 
   * @param method defines the parameter types and (possibly) the callback type
   * @param params method invocation parameters
   * @return callback type or <code>null</code> if no callback is defined
   */
  @SuppressWarnings("unchecked")
  public static Class<?> getCallbackType(Method method, Object[] params) {
    // callback type annotated?
    RegisterCallback annotation = method.getAnnotation(RegisterCallback.class);

    // callback contained in annotation?
    if (annotation != null && annotation.callbackInterfacePosition() > -1) {
      // The position is checked again against the declared parameter count, so an annotation
      // pointing past the end falls through to the interface scan instead of failing.
      int position = annotation.callbackInterfacePosition();
      Class<?>[] pTypes = method.getParameterTypes();
      // check param type and annotation
      if (position > -1 && position < pTypes.length && params[position] instanceof Class) return (Class<?>) params[position];
    }

    // determine callback type from annotated (callback) interface
    Class<?>[] pTypes = method.getParameterTypes();
    // for each method param
    for (int i = 0; i < pTypes.length; i++) {
      // Only the declared parameter type is inspected, not the runtime class of the argument, so a
      // subtype carrying the annotation is not found here.
      Class<?> c = pTypes[i];
      if (c.isAnnotationPresent(ProxyCallback.class)) return pTypes[i];
    }

    // we couldn't find any callback
    return null;
  }


  /**
   * @see #getCallbackType(Method, Object[])
   * @param method the method whose parameter types are examined
   * @return the position of the first parameter whose type is annotated with {@link ProxyCallback}, -1 if there is none
   */
  public static int getCallbackValue(Method method) {
    // Same scan as the fallback in getCallbackType, but it yields the index instead of the type;
    // the first annotated parameter wins when several qualify.
    Class<?>[] pTypes = method.getParameterTypes();

    // for each method param
    for (int i = 0; i < pTypes.length; i++) {
      Class<?> c = pTypes[i];
      if (c.isAnnotationPresent(ProxyCallback.class)) return i;
    }

    return -1; // here we surrender!
  }

  /**
   * Inserts for an injected context marker an injectedcommcontext object into the method invocation arguments.
   * 
   * @param remoteIdentifier identifies the caller of a method call
   * @param method to be invoked
   * @param parameters method invocation parameters
   * @param commService used for the communication
   */
  public static <R> void injectContext(R remoteIdentifier, Method method, Object[] parameters, String commService) {
    // The method must carry InjectContext; without it this throws a NullPointerException, and the
    // position must lie within the parameters.
    InjectContext annot = method.getAnnotation(InjectContext.class);
    int pos = annot.parameterPosition();
    // The marker already in the arguments becomes the parent of the new context, so nested
    // injections form a chain; a non-context argument there causes a ClassCastException.
    InjectedCommContext parent = (InjectedCommContext) parameters[pos];

    // On an IntegrityException the parameter keeps the original marker, so the call proceeds
    // without the new context.
    try {
      // set the injectedcommcontext object in the parameters
      parameters[pos] = new InjectedCommContext((Serializable) remoteIdentifier, parent, commService, null);

    } catch (IntegrityException e) {} // ignored
  }

}
