package de.bellero.ilm.base.sessionmanagement;

import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SignedSecurityToken;
import de.bellero.adept2.base.sessionmanagement.defaultimplementation.DefaultClientSessionFactory;
import de.bellero.adept2.core.client.AddAttrSessionFactory;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.adept2.util.StreamTools;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.util.ParameterTypeException;

import java.io.IOException;
import java.net.URI;
import java.util.Locale;

/**
 * Transformation between this API and the adept2-equivalent.
 */
public class Transformation {

	/**
	 * {@linkplain ClientSessionFactory}-equivalent.
	 *
	 * @param csd
	 *            The factory's details.
	 *
	 * @return The factory.
	 *
	 * @throws IOException
	 *             In case of I/O errors.
	 * @throws ClassNotFoundException
	 *             If invalid serializations were provided.
	 */
	public static ClientSessionFactory fromIlm(final ClientSessionDetails csd) throws ClassNotFoundException, IOException {
		de.bellero.adept2.base.sessionmanagement.RichAgent agent = fromIlm(csd.agent);

		// Deserializing the token may fail with an IOException.
		SignedSecurityToken secToken = (SignedSecurityToken) StreamTools.fromByteArray(csd.token, StreamTools.PLATFORM_CLASSES);

		ClientSessionFactory ret = new DefaultClientSessionFactory(agent.getQualifiedAgent(), secToken);
		((DefaultClientSessionFactory) ret).setAuthenticatedAgent(agent);

		if (null != csd.callerUris && !csd.callerUris.isEmpty()) {
			ret.setClientURIs(csd.callerUris.toArray(new URI[csd.callerUris.size()]));
		}

		if (null != csd.addAttributes && !csd.addAttributes.isEmpty()) {
			ret = new AddAttrSessionFactory(ret, csd.addAttributes);
		}

		return ret;
	}

	/**
	 * {@linkplain QualifiedAgent}-equivalent.
	 *
	 * @param qa
	 *            Qualified agent to be transformed, must not be <code>null</code>.
	 *
	 * @return The adept2 qualified agent.
	 */
	public static de.bellero.adept2.base.sessionmanagement.QualifiedAgent fromIlm(final QualifiedAgent qa) {
		de.bellero.adept2.base.sessionmanagement.QualifiedAgent ret;

		if (null == qa.userSessionId) {
			ret = de.bellero.adept2.base.sessionmanagement.QualifiedAgent.create(qa.agentId.longValue(), qa.agentName, qa.orgPosId.longValue(),
					qa.orgPosName);
		} else {
			ret = de.bellero.adept2.base.sessionmanagement.QualifiedAgent.create(qa.agentId.longValue(), qa.agentName, qa.orgPosId.longValue(),
					qa.orgPosName, qa.userSessionId);
		}

		return ret;
	}

	/**
	 * {@linkplain RichAgent}-equivalent.
	 *
	 * @param ra
	 *            The ILM rich agent.
	 *
	 * @return Corresponding adept2 rich agent.
	 */
	public static de.bellero.adept2.base.sessionmanagement.RichAgent fromIlm(final RichAgent ra) {
		Locale locale = Locale.forLanguageTag(ra.langTag);
		return new de.bellero.adept2.base.sessionmanagement.RichAgent(fromIlm(ra.agent), ra.userReadableName, ra.mailAddress, locale,
				ra.additionalAttributes);
	}

	/**
	 * Unmarshals the session token via the session factory.
	 *
	 * @param sf
	 *            The session factory to be based upon (which will not be altered).
	 * @param session
	 *            The past session to be continued in the current request.
	 *
	 * @return The recombined session.
	 *
	 * @throws ParameterException
	 *             If the security token cannot be deserialized.
	 */
	public static de.bellero.adept2.base.sessionmanagement.SessionToken fromIlm(final SessionFactory sf, final SessionToken session)
			throws ParameterException {
		// Separate and hence pass calling components to the respective session factory.
		URI[] callerUris = session.callerUris.toArray(new URI[session.callerUris.size()]);

		de.bellero.adept2.base.sessionmanagement.SessionToken ret;

		if (null == session.parentSession) {
			try {
				// Deserializing the token may fail with an IOException.
				SignedSecurityToken securityToken = (SignedSecurityToken) StreamTools.fromByteArray(session.token, StreamTools.PLATFORM_CLASSES);
				ret = sf.unmarshalSessionToken(session.sessionId, securityToken, callerUris, session.attributes);
			} catch (IOException | ClassNotFoundException e) {
				ParameterTypeException pte = new ParameterTypeException();
				pte.name = SessionToken.class.getName() + ".token";
				pte.expectedClassName = SignedSecurityToken.class.getCanonicalName();
				pte.providedClassName = null;
				pte.location = "operation";
				pte.causeClass = e.getClass().getName();
				throw pte;
			}
		} else {
			de.bellero.adept2.base.sessionmanagement.SessionToken parent = fromIlm(sf, (SessionToken) session.parentSession);
			ret = sf.unmarshalChildSessionToken(parent, session.sessionId, callerUris, session.attributes);
		}

		return ret;
	}

	/**
	 * Transforms a client session factory into its serializable details.
	 *
	 * @param csf
	 *            The client session factory being serialized.
	 * @param uris
	 *            The caller identificators, such as URIs, used for retrieving the session token.
	 *
	 * @return The (equivalent) client session details.
	 *
	 * @throws IOException
	 *             In case of I/O errors.
	 */
	public static ClientSessionDetails toIlm(final ClientSessionFactory csf, final URI[] uris) throws IOException {
		ClientSessionDetails ret = new ClientSessionDetails();
		ret.agent = toIlm(csf.getAuthenticatedAgent());

		ret.token = StreamTools.toGZippedByteArray(csf.getSessionToken(uris).getSecurityToken());

		return ret;
	}

	/**
	 * {@linkplain QualifiedAgent}-equivalent.
	 *
	 * @param qa
	 *            The qualified agent being serialized.
	 *
	 * @return The (equivalent) qualified agent.
	 */
	public static QualifiedAgent toIlm(final de.bellero.adept2.base.sessionmanagement.QualifiedAgent qa) {
		QualifiedAgent ret = new QualifiedAgent();
		ret.agentId = qa.getAgentID();
		ret.agentName = qa.getAgentUserName();
		ret.orgPosId = qa.getOrgPositionID();
		ret.orgPosName = qa.getOrgPositionName();
		ret.userSessionId = qa.getUserSessionID();
		return ret;
	}

	/**
	 * {@linkplain RichAgent}-equivalent.
	 *
	 * @param ra
	 *            The authenticated agent being serialized.
	 *
	 * @return The (equivalent) rich agent.
	 */
	public static RichAgent toIlm(final de.bellero.adept2.base.sessionmanagement.RichAgent ra) {
		RichAgent ret = new RichAgent();
		ret.agent = toIlm(ra.getQualifiedAgent());
		ret.userReadableName = ra.getUserReadableName();
		ret.mailAddress = ra.getMailAddress();
		ret.langTag = ra.getLocale().toLanguageTag();
		de.bellero.ilm.util.Transformation.toIlm(ra.getAdditionalAttributes(), a -> ret.additionalAttributes = a);
		return ret;
	}

	/**
	 * {@linkplain Session}-equivalent without security token.
	 *
	 * @param session
	 *            The session being serialized.
	 *
	 * @return The (equivalent) session.
	 */
	public static Session toIlmSession(final de.bellero.adept2.base.sessionmanagement.SessionToken session) {
		Session ret = new Session();
		ret.sessionId = session.getChildSessionID();
		ret.callerUris = ObjectTools.transformNullSafe(session.getChildCallingComponent(), arr -> ArrayTools.toList(arr));

		de.bellero.adept2.base.sessionmanagement.SessionToken parent = session.getParentSession();
		if (session != parent) { // The root session is its own parent.
			ret.parentSession = toIlmSession(parent);
		}

		return ret;
	}

	/**
	 * {@linkplain SessionToken}-equivalent.
	 *
	 * @param session
	 *            The session being serialized.
	 *
	 * @return The (equivalent) session.
	 *
	 * @throws IOException
	 *             In case of I/O errors.
	 */
	public static SessionToken toIlm(final de.bellero.adept2.base.sessionmanagement.SessionToken session) throws IOException {
		SessionToken ret = new SessionToken();
		ret.sessionId = session.getChildSessionID();
		ret.token = StreamTools.toGZippedByteArray(session.getSecurityToken());
		ret.callerUris = ObjectTools.transformNullSafe(session.getChildCallingComponent(), arr -> ArrayTools.toList(arr));

		de.bellero.adept2.base.sessionmanagement.SessionToken parent = session.getParentSession();
		if (session != parent) { // The root session is its own parent.
			ret.parentSession = toIlm(parent);
		}

		return ret;
	}
}
