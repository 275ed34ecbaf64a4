/*
 * Adapts an ILM OrgPolicyScriptHandler callback to the adept2 OrgPolicyScriptHandler interface, so
 * the adept2 policy resolution can call it like its own handler. Each method converts the adept2
 * arguments to the ILM model, calls the callback held by AbstractStub, and returns the result. A
 * failed conversion (IOException) becomes an InternalServiceException whose message contains the
 * value being converted. Script exceptions from the callback are rebuilt as their adept2
 * counterparts before being thrown.
 */
package de.bellero.ilm.ws.core.orgmodelmanager;

import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.scripts.Script;
import de.bellero.adept2.model.scripts.ScriptEnvironmentException;
import de.bellero.adept2.model.scripts.ScriptEvaluationException;
import de.bellero.ilm.core.orgmodelmanager.OrgPolicyScriptHandler;
import de.bellero.ilm.model.scripts.Transformation;
import de.bellero.ilm.ws.base.service.AbstractStub;

import java.io.IOException;
import java.util.List;

public class OrgPolicyScriptHandlerWebServiceStub extends AbstractStub<OrgPolicyScriptHandler>
      implements de.bellero.adept2.core.orgmodelmanager.OrgPolicyScriptHandler {

   public OrgPolicyScriptHandlerWebServiceStub(OrgPolicyScriptHandler opsh, LogService logService) {
      super(opsh, logService);
   }

   @Override
   public List<String> validateScript(Script s) {
      try {
         // Only the script needs converting; the list of strings from the callback is returned as
         // is.
         return getCallback().validateScript(Transformation.toIlm(s));
      } catch (IOException ioe) {
         String msg = "Converting the script to ILM failed. Either the script contains an invalid values or the"
               + " transformation has a bug:\n%s";
         // %s puts the script's string form into the message, so the error shows which script
         // failed to convert.
         msg = String.format(msg, s);
         throw new InternalServiceException(msg, ioe);
      }
   }

   @Override
   public String evaluateScript(SessionToken session, Script script) throws ScriptEnvironmentException,
         ScriptEvaluationException {
      de.bellero.ilm.model.scripts.Script ilmScript;
      try {
         // The script is converted in its own try so that a failure here is reported as a script
         // problem, not a session problem.
         ilmScript = Transformation.toIlm(script);
      } catch (IOException ioe) {
         String msg = "Converting the script to ILM failed. Either the script contains an invalid value or the"
               + " transformation has a bug:\n%s";
         msg = String.format(msg, script);
         throw new InternalServiceException(msg, ioe);
      }
      try {
         // The session is converted inside this try together with the callback call, so an
         // IOException from either one is reported with the session-conversion message.
         return getCallback().evaluateScript(de.bellero.ilm.base.sessionmanagement.Transformation
               .toIlm(session), ilmScript);
      } catch (IOException ioe) {
         String msg = "Converting the session token to ILM failed. Either the session contains invalid values or the"
               + " transformation has a bug:\n%s";
         msg = String.format(msg, session);
         throw new InternalServiceException(msg, ioe);
      } catch (de.bellero.ilm.model.scripts.ScriptEnvironmentException see) {
         // The adept2 exception is built from the public fields of the ILM exception (type, name,
         // body, message). The result of fromIlm(see, t) is what gets thrown.
         ScriptEnvironmentException t = new ScriptEnvironmentException(see.scriptType,
               see.scriptName, see.scriptBody, see.message);
         throw de.bellero.ilm.util.Transformation.fromIlm(see, t);
      } catch (de.bellero.ilm.model.scripts.ScriptEvaluationException see) {
         // Same mapping as above for evaluation failures, keeping the two exception kinds distinct
         // for the caller.
         ScriptEvaluationException t = new ScriptEvaluationException(see.scriptType,
               see.scriptName, see.scriptBody, see.message);
         throw de.bellero.ilm.util.Transformation.fromIlm(see, t);
      }
   }
}
