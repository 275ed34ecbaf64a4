package de.bellero.adept2.model.communication;

import de.bellero.adept2.util.IntegrityException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;

/**
 * The communication context of a remote call, injected by the server-side communication layer
 * into the parameter that an {@link InjectContext} annotation names. The content describes the
 * caller as seen by the communication service (e.g. its {@link java.net.InetSocketAddress}); when
 * a call is forwarded, the context of the previous hop becomes the parent context.
 */
public class InjectedCommContext implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The algorithm used to sign a context. */
	private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

	/** the communication-specific identification of the caller */
	private final Serializable content;

	/** the context of the previous hop, may be <code>null</code> */
	private final InjectedCommContext parentContext;

	/** the name of the communication service that created this context */
	private final String commService;

	/** the signature of the content, the service name and the parent's signature; may be <code>null</code> */
	private final byte[] signature;

	/**
	 * Creates a new context.
	 *
	 * @param content the communication-specific identification of the caller
	 * @param parentContext the context of the previous hop, may be <code>null</code>
	 * @param commService the name of the communication service that created this context
	 * @param signingKey the key signing this context, <code>null</code> for an unsigned context
	 * @throws IntegrityException if the context cannot be signed
	 */
	public InjectedCommContext(Serializable content, InjectedCommContext parentContext, String commService, PrivateKey signingKey)
			throws IntegrityException {
		this.content = content;
		this.parentContext = parentContext;
		this.commService = commService;
		// The signature is computed once, over final fields. Without a key the context stays
		// unsigned.
		this.signature = (null == signingKey) ? null : sign(signingKey);
	}

	/**
	 * Signs the content, the service name and the parent's signature.
	 */
	private byte[] sign(PrivateKey key) throws IntegrityException {
		// The signed bytes are the Java serialization of content, service name and parent
		// signature, in this order. Verifying needs the same stream in the same order.
		try (ByteArrayOutputStream bos = new ByteArrayOutputStream(); ObjectOutputStream oos = new ObjectOutputStream(bos)) {
			oos.writeObject(content);
			oos.writeObject(commService);
			// Only the parent's signature is signed, not its content; that signature in turn
			// covers the parent's own chain.
			oos.writeObject((null == parentContext) ? null : parentContext.signature);
			// ObjectOutputStream buffers its data, so it is flushed before toByteArray reads the
			// bytes.
			oos.flush();
			Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
			sig.initSign(key);
			sig.update(bos.toByteArray());
			return sig.sign();
		} catch (IOException | GeneralSecurityException e) {
			// Unserialisable content, a missing algorithm and an unusable key all end up here.
			throw new IntegrityException("The communication context could not be signed.", e);
		}
	}

	/**
	 * @return the communication-specific identification of the caller
	 */
	public Serializable getContent() {
		return content;
	}

	/**
	 * @return the context of the previous hop, <code>null</code> if there is none
	 */
	public InjectedCommContext getParentContext() {
		return parentContext;
	}

	@Override
	public String toString() {
		// The parent's toString recurses, so the whole chain of hops is listed.
		return "InjectedCommContext[" + commService + ": " + content + (null == parentContext ? "" : ", parent " + parentContext) + "]";
	}
}
