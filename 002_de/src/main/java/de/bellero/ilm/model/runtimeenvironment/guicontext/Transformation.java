package de.bellero.ilm.model.runtimeenvironment.guicontext;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.runtimeenvironment.GUIContext;
import de.bellero.adept2.model.runtimeenvironment.guicontext.TransferableGUIContext;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.adept2.util.StreamTools;
import de.bellero.ilm.model.datamanagement.InvalidDataContainerException;
import de.bellero.ilm.model.processmodel.EbpInstanceReference;

import java.io.IOException;
import java.io.Serializable;
import java.util.Locale;
import java.util.logging.Logger;

/**
 * Transformations for (transferable) GUI context.
 */
public class Transformation
{
    /**
     * Turning an existing {@link GUIContext} object in ADEPT<sub>Flex</sub> Process
     * Automation API into a new {@link GuiContext} object in ILM API via serialisation.
     * @param ctx The defined GUI context representation.
     * @param sess The session of the corresponding activity instance.
     * @param instRef The id of the corresponding activity instance.
     * @param repLog A logger to report errors to.
     * @return The corresponding ILM GUI context.
     * @throws IncompatibleGuiContextException If the ADEPT GUI context is not a valid,
     *         serialisable representation.
     * @throws InvalidDataContainerException If the GUI context's attributes cannot be
     *         transformed.
     */
    public static GuiContext toIlm(GUIContext ctx,
                                   SessionToken sess,
                                   EbpInstanceReference instRef,
                                   Logger repLog)
        throws IncompatibleGuiContextException,
               InvalidDataContainerException
    {
        // Stays null on every path that does not yield a usable context, which is what triggers
        // the exception below.
        GuiContext ret = null;
        // Keeps a serialisation failure so it can be attached as cause; stays null when the
        // context simply has the wrong type.
        Throwable serialExcp = null;

        // Non-serialisable contexts skip the copy entirely and end up in the error path without a
        // cause.
        if (ctx instanceof Serializable)
            try
            {
                // The context is copied through serialisation, so the conversion works on a copy
                // that went through a serialise/deserialise round trip, and only a context that
                // survives the round trip is accepted.
                Serializable newCtx = StreamTools.cloneViaByteArray((Serializable) ctx, Serializable.class);
                // The check is made on the copy, since that is what gets converted.
                if (newCtx instanceof TransferableGUIContext)
                    ret = toIlm((TransferableGUIContext) newCtx, sess, instRef, repLog);
            }
            catch (IOException ioe)
            {
                serialExcp = ioe;
            }
            catch (ClassNotFoundException cnfe)
            {
                serialExcp = cnfe;
            }

        // Reached for non-serialisable contexts, failed copies and copies that are not a
        // TransferableGUIContext alike.
        if (ret == null)
        {
            // report
            String msg = "The GUI context of activity 'inst: %s, inst-log-ID: %s, node: %s, iteration: %s, em: %s' is not a transferable GUI context. Please check the configuration of the corresponding GUI manager and make sure, only to start or resume activities that have an appropriate GUI context.\nNote that the activity is now running on the corresponding runtime manager!";
            // All identifying fields of the reference go into the message so the failing activity
            // can be located.
            msg = String.format(msg, instRef.instanceId, instRef.instanceLogId, instRef.nodeId, instRef.nodeIteration, instRef.executionManagerUris);

            // throw the collected exception
            IncompatibleGuiContextException excp;
            // With a collected cause the cause-carrying constructor is used; otherwise the message
            // field is set directly on a plain instance.
            if (null != serialExcp)
                excp = new IncompatibleGuiContextException(msg, serialExcp);
            else
            {
                excp = new IncompatibleGuiContextException();
                excp.message = msg;
            }
            throw excp;
        }

        return ret;
    }

    /**
     * Turns an {@link TransferableGUIContext} instance in Advanced Flex Process
     * Automation API to an ILM {@link GuiContext} instance.
     * @param ctx A {@link TransferableGUIContext} instance.
     * @param session The session of the corresponding activity instance.
     * @param instRef The id of the corresponding activity instance.
     * @param repLog A logger to report errors to.
     * @return The corresponding ILM GUI context.
     * @throws IncompatibleGuiContextException If the ADEPT<sub>Flex</sub> GUI context is
     *         incompatible.
     * @throws InvalidDataContainerException If the transferable GUI context's attributes
     *         cannot be transformed.
     */
    public static GuiContext toIlm(TransferableGUIContext ctx,
                                   SessionToken session,
                                   EbpInstanceReference instRef,
                                   Logger repLog)
        throws IncompatibleGuiContextException,
               InvalidDataContainerException
    {
        GuiContext ret = new GuiContext();
        // Activity instance and execution context conversions also report to repLog.
        ret.actInstance = de.bellero.ilm.model.execution.Transformation.toIlm(ctx.getActivityInstance(), repLog);
        ret.ebpInstRef = de.bellero.ilm.model.processmodel.Transformation.toIlm(ctx.getEBPInstanceReference());
        ret.sessionId = ctx.getSessionID();
        ret.executionContext = de.bellero.ilm.model.execution.Transformation.toIlm(session, ctx.getExecutionContext(), repLog);
        ret.transferredGuiContextId = ctx.getTransferredGUIContextID();
        // Attributes go through a setter callback, so the field may be left unset by the utility
        // transformation.
        de.bellero.ilm.util.Transformation.toIlm(ctx.getGUIContextAttributes(), attrs -> ret.guiContextAttributes = attrs);
        // Locale is optional; a missing locale gives a null langTag, otherwise a BCP 47 tag such
        // as "de-DE".
        ret.langTag = ObjectTools.transformNullSafe(ctx.getLocale(), Locale::toLanguageTag);
        return ret;
    }
}
