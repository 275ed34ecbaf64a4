/*
 * Wraps an OrgModelManager as a root web-service resource and builds four sub-resource wrappers,
 * one each for policy resolution, model explorer, client administration and global security
 * manager. Each wrapper takes its component from the wrapped manager and gets this object as its
 * parent. The getters return the instances built in the constructor, and shutdown closes the root
 * before those wrappers. synchroniseModel converts the incoming session token and forwards the
 * call to the manager.
 */
package de.bellero.ilm.ws.core.orgmodelmanager;

import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.security.GlobalSecurityManagerWebService;
import de.bellero.ilm.ws.base.service.AbstractRootResourceWebService;
import de.bellero.ilm.ws.base.service.ServiceMetaData;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

public class OrgModelManagerWebService extends AbstractRootResourceWebService<OrgModelManager> {

   private final PolicyResolutionWebService pr;
   private final ModelExplorerWebService me;
   private final ClientAdministrationWebService ca;
   private final GlobalSecurityManagerWebService gsm;

   public OrgModelManagerWebService(OrgModelManager service, ServiceMetaData smd) {
      super(service, smd);
      // These wrappers call getService(), so they can only be built after super(service, smd);
      // shutdown() closes them in the same order.
      pr = new PolicyResolutionWebService(getService().getPolicyResolution(), this);
      me = new ModelExplorerWebService(getService().getModelExplorer(), this);
      ca = new ClientAdministrationWebService(getService().getClientAdministration(), this);
      gsm = new GlobalSecurityManagerWebService(getService().getGlobalSecurityManager(), this);
   }

   @Override
   public void shutdown() {
      // The root is closed before its sub-resources. The fields are final and never cleared, so
      // after shutdown the getters still return the closed wrappers.
      super.shutdown();
      pr.shutdown();
      me.shutdown();
      ca.shutdown();
      gsm.shutdown();
   }

   @NotNull
   public PolicyResolutionWebService getPolicyResolution() {
      return pr;
   }

   @NotNull
   public ModelExplorerWebService getModelExplorer() {
      return me;
   }

   @NotNull
   public ClientAdministrationWebService getClientAdministration() {
      return ca;
   }

   @NotNull
   public GlobalSecurityManagerWebService getGlobalSecurityManager() {
      return gsm;
   }

   public void synchroniseModel(@NotNull @Valid SessionToken session) throws ParameterException {
      // The ILM session token is converted with this resource's session factory before the manager
      // sees it; a ParameterException thrown here reaches the caller unchanged.
      getService().synchroniseModel(Transformation.fromIlm(getSessionFactory(), session));
   }
}
