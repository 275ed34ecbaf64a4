package de.bellero.adept2.base.communication.soap;

import de.bellero.adept2.base.communication.ADEPT2RemoteObjectIdentifierFactory;
import de.bellero.adept2.base.communication.webservice.AbstractWsServiceExport;
import de.bellero.adept2.base.communication.webservice.servlet.WsServlet;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.servletcontainer.ServletDeploymentException;
import de.bellero.adept2.base.servletcontainer.ServletService;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.util.ObjectCounting;
import de.bellero.adept2.util.types.Pair;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.function.Supplier;
import java.util.logging.Level;

/**
 * Performs the service exports and undeployment for SOAP web services and stores the relevant
 * information for each export.
 */
public class SoapServiceExport extends AbstractWsServiceExport<SoapExportInformation>
{

   /**
    * The endpoint name is "serviceType/simpleName". The doubled percent sign survives the first
    * String.format as a literal "%s", leaving the URL pattern placeholder for later formatting by
    * the servlet.
    */
   protected static final String                ENDPOINT_TEMPLATE = "<endpoints xmlns=\"http://java.sun.com/xml/ns/jax-ws/ri/runtime\" version=\"2.0\">" //
                                                                  + "<endpoint name=\"%1$s/%2$s\" " //
                                                                  + "implementation=\"%3$s\" " //
                                                                  + "url-pattern=\"%%s\" />" //
                                                                  + "</endpoints>";

   /**
    * This value is passed unchanged to each endpoint's init method through the initialisation
    * data.
    */
   protected final long                         iteratorAliveTimeExtension;

   /**
    * Counts the live exports per endpoint class so that several services can share one endpoint
    * class, which is initialised once and shut down after the last one goes.
    */
   protected final ObjectCounting<Class<?>>     initialisedEndpoint;

   public SoapServiceExport
         (
            Supplier<SessionFactory> sfSupplier,
            URI[] serviceUris,
            ServiceAccess serviceAccess,
            String webAppPrefix,
            ServletService servletService,
            URL javadocServUrl,
            String wsClassPrefix,
            long iteratorAliveTimeExtension,
            ADEPT2RemoteObjectIdentifierFactory roiFactory,
            LogService logService
         )
   {
      super(sfSupplier, serviceUris, serviceAccess, webAppPrefix, servletService, javadocServUrl, wsClassPrefix, "Soap", roiFactory,
            logService);

      this.iteratorAliveTimeExtension = iteratorAliveTimeExtension;
      this.initialisedEndpoint = new ObjectCounting<>();
   }

   /**
    * The endpoint counter is raised before init runs. If init or deployment throws, the count is
    * lowered again, and the endpoint is shut down when no export uses it any more.
    */
   @Override
   protected Pair<URI, SoapExportInformation> prepareExport
         (
            String servType,
            String simpleName,
            Class<? extends ADEPT2Service> servIface,
            String wsImplName
         )
         throws ClassNotFoundException, AbortServiceException
   {
      String endDecl;
      SoapExportInformation expInf;
      Class<?> wsClass;

      wsClass = Class.forName(wsImplName);
      // only the first export using an endpoint class initialises it
      if (1L >= this.initialisedEndpoint.increaseAndGetCount(wsClass))
      {
         try
         {
            this.initEndpoint(wsClass, servType);
         }
         catch (AbortServiceException | RuntimeException e)
         {
            this.initialisedEndpoint.decreaseAndGetCount(wsClass);
            throw e;
         }
         if (this.logger.isLoggable(Level.FINE))
         {
            String msg;

            msg = "Initialised endpoint class '%s' for SOAP web service for service type '%s' (with the web service interface '%s').";
            msg = String.format(msg, wsImplName, servType, servIface.getName());
            this.logger.fine(msg);
         }
      }

      // For example, type "T", name "N" and class "a.B" give the endpoint name "T/N" and the
      // implementation "a.B", with the URL pattern still open as "%s".
      endDecl = String.format(SoapServiceExport.ENDPOINT_TEMPLATE, servType, simpleName, wsClass.getName());

      {
         URI ret;
         String webApp;
         Pair<URI, String> pair;

         try
         {
            pair = this.deployWebApp(servType, simpleName, endDecl);
         }
         catch (AbortServiceException | RuntimeException e)
         {
            if (0L >= this.initialisedEndpoint.decreaseAndGetCount(wsClass))
            {
               this.shutdownEndpoint(wsClass, servType);
            }
            throw e;
         }
         ret = pair.getFirst();
         webApp = pair.getSecond();

         expInf = new SoapExportInformation(servType, simpleName, servIface, wsClass, webApp);
         
         if (this.logger.isLoggable(Level.INFO))
         {
            String msg;

            msg = "Successfully deployed SOAP web service servlet for service '/%s/%s', interface '%s' using web service class '%s'. The service URI is '%s'.";
            msg = String.format(msg, servType, simpleName, servIface.getName(), wsImplName, ret);
            this.logger.info(msg);
         }
         return new Pair<>(ret, expInf);
      }
   }

   /**
    * Registers the service with the endpoint class. The servlet was already deployed in
    * prepareExport, and the endpoint was initialised there when needed.
    */
   @Override
   protected void export
         (
            URI serviceUri,
            Class<? extends ADEPT2Service> serviceInterface,
            ADEPT2Service service,
            SoapExportInformation servExpData
         )
         throws AbortServiceException
   {
      this.registerDelegate(servExpData.endpointClass, servExpData.serviceType, servExpData.simpleServiceName,
            serviceInterface, service);
   }

   /**
    * The order is servlet first, then delegate, then endpoint shutdown. Each step still runs if an
    * earlier one had problems, because failures are only logged.
    */
   @Override
   protected void unregisterService(SoapExportInformation servExpData)
   {
      if (null != servExpData.servletName)
      {
         try
         {
            // The web app name is passed as both arguments, since deployWebApp used that single
            // name when deploying.
            this.servletService.undeployWebApp(servExpData.servletName, servExpData.servletName);
         }
         catch (ServletDeploymentException sde)
         {
            String msg;
            msg = "Problems undeploying SOAP web service servlet '%s'. Continuing to unregister delegate and shutting down web endpoint. Redeployment of the servlet when reexporting the SOAP web service could fail too.";
            msg = String.format(msg, servExpData.servletName);
            this.logger.warning(msg);
         }
      }
      this.unregisterDelegate(servExpData.endpointClass, servExpData.serviceType, servExpData.simpleServiceName);

      // the endpoint is shut down when its last export has been removed
      if (0L >= this.initialisedEndpoint.decreaseAndGetCount(servExpData.endpointClass))
      {
         this.shutdownEndpoint(servExpData.endpointClass, servExpData.serviceType);
         if (this.logger.isLoggable(Level.FINE))
         {
            String msg;

            msg = "Shutdown endpoint class '%s' for SOAP web service for service type '%s' (with the web service interface '%s').";
            msg = String.format(msg, servExpData.endpointClass, servExpData.serviceType, servExpData.serviceInterface.getName());
            this.logger.fine(msg);
         }
      }
   }

   /**
    * Deploys the servlet for the SOAP web service endpoint described by the given endpoint
    * declaration (JAX-WS is configured by this declaration instead of
    * <code>@WebService</code> annotated classes).
    *
    * @param serviceType
    *       The service type, not <code>null</code>. This service type is used to form the URI of
    *       the deployed servlet and to uniquely identify the servlet.
    * @param simpleServiceName
    *       The simple service name, not <code>null</code>. This service name is used to form the
    *       URI of the deployed servlet and to uniquely identify the servlet.
    * @param endDecl
    *       The endpoint declaration, not <code>null</code>.
    * @return A pair of two elements is returned:
    *         <ol>
    *         <li>The URI of the deployed servlet where the service can be accessed.
    *         <li>The name of the web app used to deploy the servlet. This web app has to be
    *         undeployed when the service is undeployed in order to free its resources.
    *         </ol>
    * @throws AbortServiceException
    *       If deploying the servlet or transforming its URL to a URI fails.
    */
   protected Pair<URI, String> deployWebApp(String serviceType, String simpleServiceName, String endDecl) throws AbortServiceException
   {
      URI serviceUri;
      WsServlet servlet;
      URL servUrl;

      {
         String serviceName;
         String webAppName;
         // The web app name is the prefix followed directly by the hierarchical instance name, so
         // it is unique per service instance.
         serviceName = this.serviceAccess.getHierarchicalInstanceName(serviceType, simpleServiceName);
         webAppName = String.format("%s%s", this.webAppPrefix, serviceName);

         if (this.logger.isLoggable(Level.FINER))
         {
            String msg;

            msg = "About to deploy servlet for SOAP web service for service '/%s/%s' with the endpoint declaration:\n%s";
            msg = String.format(msg, serviceType, simpleServiceName, endDecl);
            this.logger.finer(msg);
         }

         servlet = new WsServlet(webAppName, this.javadocServUrl, endDecl);

         try
         {
            // The nulls and false are left to the servlet service's defaults. The returned URL is
            // where clients reach the service.
            servUrl = this.servletService.deployWebApp(webAppName, null, servlet, null, null, null, false);
         }
         catch (ServletDeploymentException sde)
         {
            String msg;

            msg = "Could not deploy the servlet for the web service communication service.";
            throw new AbortServiceException(msg, sde);
         }

         try
         {
            serviceUri = servUrl.toURI();
         }
         catch (URISyntaxException use)
         {
            String msg;

            msg = "Transformation of the URL '%s' of the deployed web service servlet to a URI failed. This can be a problem of the servlet configuration or the service instance name.";
            msg = String.format(msg, servUrl);
            throw new AbortServiceException(msg, use);
         }

         return new Pair<>(serviceUri, webAppName);
      }
   }

   /**
    * Calls the method <code>public static void init(SoapWsInitData data)</code> on the web service
    * endpoint provider class. This passes the session factory, the log service, the service access
    * and further initialisation data to the endpoint. The method is optional; if it does not exist,
    * this is only logged.
    *
    * @param endpClass
    *       The class implementing the web service endpoint for the service of the given service
    *       type, not <code>null</code>.
    * @param servType
    *       The service type for which the given web service endpoint provider class was
    *       instantiated, not <code>null</code>.
    * @throws AbortServiceException
    *       If anything regarding the initialisation of this particular web service endpoint goes
    *       wrong.
    */
   protected void initEndpoint(Class<?> endpClass, String servType) throws AbortServiceException
   {
      // The init method must be public, static and take exactly one SoapWsInitData. It is looked
      // up by reflection because endpoint classes are loaded by name.
      Method init;
      try
      {
         init = endpClass.getMethod("init", SoapWsInitData.class);
         SoapWsInitData data;

         data = new SimpleSoapWsInitData(this.sfSupplier, this.logService, this.serviceAccess, this.iteratorAliveTimeExtension, this.serviceUris,
               this.servletService.getBaseURL());

         // A null receiver means init is called as a static method. A non-static init would
         // receive a null instance and fail with a NullPointerException, which is not caught here.
         init.invoke(null, data);
         return;
      }
      catch (SecurityException se)
      {
         String msg;

         msg = "Could not initialise the web service endpoint '%1$s' for the service type '%2$s'. The method %1$s.init(SoapWsInitData) cannot be accessed.";
         msg = String.format(msg, endpClass.getCanonicalName(), servType);
         throw new AbortServiceException(msg, se);
      }
      catch (NoSuchMethodException nsme)
      {
         String msg;

         msg = "Could not initialise the web service endpoint '%1$s' for the service type '%2$s'. The method %1$s.init(SoapWsInitData) does not exist. Ignoring since this method is optional for web service endpoints. However, the web service endpoint '%1$s' will not have a session factory nor a log service.";
         msg = String.format(msg, endpClass.getCanonicalName(), servType);
         // A missing init is only logged at INFO and the export continues; the endpoint then has
         // no session factory or log service.
         this.logger.log(Level.INFO, msg);
      }
      catch (IllegalAccessException iae)
      {
         String msg;

         msg = "Could not register the session factory and the registry in the web service endpoint '%1$s' of service type '%2$s'. The method %1$s.init(SoapWsInitData) cannot be accessed.";
         msg = String.format(msg, endpClass.getCanonicalName(), servType);
         throw new AbortServiceException(msg, iae);
      }
      catch (IllegalArgumentException iae)
      {
         String msg;

         msg = "Could not register the session factory and the log service in the web service endpoint '%1$s' of service type '%2$s'. The parameters (SOAP web service initialisation data) do not match the declared parameter types %1$s.init(SoapWsInitData).";
         msg = String.format(msg, endpClass.getCanonicalName(), servType);
         throw new AbortServiceException(msg, iae);
      }
      catch (InvocationTargetException ite)
      {
         Throwable cause;

         cause = ite.getCause();
         // An AbortServiceException thrown by init is passed on unwrapped, so callers see the
         // endpoint's own failure reason.
         if (cause instanceof AbortServiceException)
         {
            throw (AbortServiceException) cause;
         }
         else
         {
            String msg;

            msg = "Initialising the the web service endpoint '%1$s' of service type '%2$s' failed. The corresponding method %1$s.init(SoapWsInitData) has thrown an exception.";
            msg = String.format(msg, endpClass.getCanonicalName(), servType);
            throw new AbortServiceException(msg, ite);
         }
      }
   }

   /**
    * Registers the given service instance for the public interface <code>servInterface</code> in
    * the SOAP web service endpoint defined by the class <code>endpClass</code>.
    *
    * @param endpClass
    *       The web service endpoint class of the endpoint publishing services of the given service
    *       type, not <code>null</code>.
    * @param servType
    *       The service type of the given service, not <code>null</code>. The service type is used
    *       to build the hierarchical service instance name for error messages.
    * @param simpleServName
    *       The service name of the service to be exported, this is the service name without any
    *       service instance prefix. This name has to be unique at least within the web service
    *       endpoint (this is not checked here, however).
    * @param servInterface
    *       The public interface of the service, not <code>null</code>.
    * @param servInst
    *       The service instance, not <code>null</code>.
    * @throws AbortServiceException
    *       If registering the service goes wrong.
    */
   protected void registerDelegate
            (
               Class<?> endpClass,
               String servType,
               String simpleServName,
               Class<? extends ADEPT2Service> servInterface,
               ADEPT2Service servInst
            )
            throws AbortServiceException
   {
      try
      {
         Method reg;

         // The method is looked up with the exact service interface as its second parameter type.
         // A method declared with a supertype or subtype of that interface is not found and leads
         // to NoSuchMethodException.
         reg = endpClass.getMethod("exportService", String.class, servInterface);
         // The service is registered statically on the endpoint class, so every service sharing
         // this class lives in one registry, keyed by its simple name.
         reg.invoke(null, simpleServName, servInst);
         return;
      }
      catch (SecurityException se)
      {
         String msg;

         msg = "Could not register the service '%2$s' ('%1$s') in the web service endpoint '%3$s'. The method %3$s.exportService(String, %1$s) cannot be accessed.";
         msg = String.format(msg, servInterface.getCanonicalName(), this.serviceAccess.getHierarchicalInstanceName(servType, simpleServName),
               endpClass.getCanonicalName());
         throw new AbortServiceException(msg, se);
      }
      catch (NoSuchMethodException nsme)
      {
         String msg;

         msg = "Could not register the service '%2$s' ('%1$s') in the web service endpoint '%3$s'. The method %3$s.exportService(String, %1$s) does not exist.";
         msg = String.format(msg, servInterface.getCanonicalName(), this.serviceAccess.getHierarchicalInstanceName(servType, simpleServName),
               endpClass.getCanonicalName());
         throw new AbortServiceException(msg, nsme);
      }
      catch (IllegalAccessException iae)
      {
         String msg;

         msg = "Could not register the service '%2$s' ('%1$s') in the web service endpoint '%3$s'. The method %3$s.exportService(String, %1$s) cannot be accessed.";
         msg = String.format(msg, servInterface.getCanonicalName(), this.serviceAccess.getHierarchicalInstanceName(servType, simpleServName),
               endpClass.getCanonicalName());
         throw new AbortServiceException(msg, iae);
      }
      catch (IllegalArgumentException iae)
      {
         String msg;

         msg = "Could not register the service '%2$s' ('%1$s') in the web service endpoint '%3$s'. The parameters (simple service name, service instance and whether to validate) do not match the declared parameter types of %3$s.exportService(String, %1$s). The service  instance is of type '%4$s'.";
         msg = String.format(msg, servInterface.getCanonicalName(), this.serviceAccess.getHierarchicalInstanceName(servType, simpleServName),
               endpClass.getCanonicalName(), servInst.getClass().getCanonicalName());
         throw new AbortServiceException(msg, iae);
      }
      catch (InvocationTargetException ite)
      {
         Throwable cause;

         cause = ite.getCause();
         if (cause instanceof AbortServiceException)
         {
            throw (AbortServiceException) cause;
         }
         else
         {
            String msg;

            msg = "Registering the service '%2$s' ('%1$s') in the web service endpoint '%3$s' failed. The corresponding method %3$s.exportService(String, %1$s) has thrown an exception.";
            msg = String.format(msg, servInterface.getCanonicalName(), this.serviceAccess.getHierarchicalInstanceName(servType, simpleServName),
                  endpClass.getCanonicalName());
            // Unlike initEndpoint, this wraps the cause itself rather than the
            // InvocationTargetException.
            throw new AbortServiceException(msg, cause);
         }
      }
   }

   /**
    * Unregisters the service with the simple service name <code>simpleServName</code> from the
    * SOAP web service endpoint defined by the class <code>endpClass</code>. Problems are only
    * logged.
    *
    * @param endpClass
    *       The web service endpoint class of the endpoint where the service belongs to which
    *       should be unregistered, not <code>null</code>.
    * @param servType
    *       The service type of the service, used for log messages.
    * @param simpleServName
    *       The service name of the service to be unregistered, this is the service name without
    *       any service instance prefix.
    */
   protected void unregisterDelegate(Class<?> endpClass, String servType, String simpleServName)
   {
      // Failures are logged but never thrown, so unregistering a service always continues with the
      // shutdown and counting steps. The warnings state that the service may stay reachable.
      try
      {
         Method unreg;

         unreg = endpClass.getMethod("unregisterService", String.class);
         unreg.invoke(null, simpleServName);
         return;
      }
      catch (SecurityException se)
      {
         String msg;

         msg = "Could not unregister the service '%2$s' from the web service endpoint '%1$s'. The method %1$s.unregisterService(String) cannot be accessed. Unregistering failed, the service '%2$s' remains available as web service!";
         msg = String.format(msg, endpClass.getCanonicalName(), this.serviceAccess.getHierarchicalInstanceName(servType, simpleServName));
         this.logger.log(Level.WARNING, msg, se);
      }
      catch (NoSuchMethodException nsme)
      {
         String msg;

         msg = "Could not unregister the service '%2$s' in the web service endpoint '%1$s'. The method %1$s.unregisterService(String) does not exist. Unregistering failed, the service '%2$s' remains available as web service!";
         msg = String.format(msg, endpClass.getCanonicalName(), this.serviceAccess.getHierarchicalInstanceName(servType, simpleServName));
         this.logger.log(Level.WARNING, msg, nsme);
      }
      catch (IllegalAccessException iae)
      {
         String msg;

         msg = "Could not unregister the service '%2$s' in the web service endpoint '%1$s'. The method %1$s.unregisterService(String) cannot be accessed. Unregistering failed, the service '%2$s' remains available as web service!";
         msg = String.format(msg, endpClass.getCanonicalName(), this.serviceAccess.getHierarchicalInstanceName(servType, simpleServName));
         this.logger.log(Level.WARNING, msg, iae);
      }
      catch (IllegalArgumentException iae)
      {
         String msg;

         msg = "Could not unregister the service '%2$s' in the web service endpoint '%1$s'. The parameter (simple service name) does not match the declared parameter type %1$s.unregisterService(String). Unregistering failed, the service '%2$s' remains available as web service!";
         msg = String.format(msg, endpClass.getCanonicalName(), this.serviceAccess.getHierarchicalInstanceName(servType, simpleServName));
         this.logger.log(Level.WARNING, msg, iae);
      }
      catch (InvocationTargetException ite)
      {
         String msg;

         msg = "Unregistering the service '%2$s' in the web service endpoint '%1$s' failed. The corresponding method %1$s.unregisterService(String) has thrown an exception. Unregistering failed, the service '%2$s' remains available as web service!";
         msg = String.format(msg, endpClass.getCanonicalName(), this.serviceAccess.getHierarchicalInstanceName(servType, simpleServName));
         this.logger.log(Level.WARNING, msg, ite.getCause());
      }
   }

   /**
    * Calls the optional method <code>public static void shutdown()</code> on the given web service
    * endpoint class. Problems are only logged.
    */
   protected void shutdownEndpoint(Class<?> endpClass, String servType)
   {
      try
      {
         Method shutdown;
         // The shutdown method is optional and must be static and take no parameters. A missing
         // shutdown is logged at INFO, while all other failures are logged as warnings.
         shutdown = endpClass.getMethod("shutdown");
         shutdown.invoke(null);
         return;
      }
      catch (SecurityException se)
      {
         String msg;

         msg = "Could not shutdown the web service endpoint '%1$s' for the service type '%2$s'. The method %1$s.shutdown() cannot be accessed. Resources may not have been released.";
         msg = String.format(msg, endpClass.getCanonicalName(), servType);
         this.logger.log(Level.WARNING, msg, se);
      }
      catch (NoSuchMethodException nsme)
      {
         String msg;

         msg = "Could not shutdown the web service endpoint '%1$s' for the service type '%2$s'. The method %1$s.shutdown() does not exist. Ignoring since this method is optional for web service endpoints. However, resources of the web service endpoint '%1$s' may not have been released.";
         msg = String.format(msg, endpClass.getCanonicalName(), servType);
         this.logger.log(Level.INFO, msg, nsme);
      }
      catch (IllegalAccessException iae)
      {
         String msg;

         msg = "Could not shutdown the web service endpoint '%1$s' of service type '%2$s'. The method %1$s.shutdown() cannot be accessed. Resources may not have been released.";
         msg = String.format(msg, endpClass.getCanonicalName(), servType);
         this.logger.log(Level.WARNING, msg, iae);
      }
      catch (IllegalArgumentException iae)
      {
         String msg;

         msg = "Could not shutdown the web service endpoint '%1$s' of service type '%2$s'. The non-existing parameter caused an IllegalArgumentException. Resources may not have been released.";
         msg = String.format(msg, endpClass.getCanonicalName(), servType);
         this.logger.log(Level.WARNING, msg, iae);
      }
      catch (InvocationTargetException ite)
      {
         String msg;

         msg = "Shutting down the web service endpoint '%1$s' of service type '%2$s' failed. The corresponding method %1$s.shutdown() has thrown an exception. Resources may not have been released.";
         msg = String.format(msg, endpClass.getCanonicalName(), servType);
         this.logger.log(Level.WARNING, msg, ite.getCause());
      }
   }

}
