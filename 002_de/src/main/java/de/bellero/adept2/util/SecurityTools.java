package de.bellero.adept2.util;

import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.crypto.dsig.XMLSignatureFactory;

/**
 * Gives the instances of the cryptographic algorithms used throughout the code, so the algorithm
 * names are kept in one place.
 */
public final class SecurityTools {

	/** the algorithm of keys and ciphers */
	private static final String RSA = "RSA";

	/** the transformation of the RSA cipher */
	private static final String RSA_CIPHER = "RSA/ECB/PKCS1Padding";

	/** the algorithm of signatures */
	private static final String SIGNATURE = "SHA256withRSA";

	/** the protocol of SSL contexts */
	private static final String TLS = "TLS";

	private SecurityTools() {
	}

	/**
	 * @return a new SHA-1 message digest
	 * @throws NoSuchAlgorithmException if the algorithm is not available
	 */
	public static MessageDigest getSHA1MessageDigest() throws NoSuchAlgorithmException {
		// Each getInstance call returns a new object. Digests, ciphers and signatures keep state,
		// so a caller must not share one between threads.
		return MessageDigest.getInstance("SHA-1");
	}

	/**
	 * @return a new SHA-256 message digest
	 * @throws NoSuchAlgorithmException if the algorithm is not available
	 */
	public static MessageDigest getSHA256MessageDigest() throws NoSuchAlgorithmException {
		return MessageDigest.getInstance("SHA-256");
	}

	/**
	 * @return a new SHA-512 message digest
	 * @throws NoSuchAlgorithmException if the algorithm is not available
	 */
	public static MessageDigest getSHA512MessageDigest() throws NoSuchAlgorithmException {
		return MessageDigest.getInstance("SHA-512");
	}

	/**
	 * @return a new RSA key factory
	 * @throws NoSuchAlgorithmException if the algorithm is not available
	 */
	public static KeyFactory getRSAKeyFactoryInstance() throws NoSuchAlgorithmException {
		return KeyFactory.getInstance(RSA);
	}

	/**
	 * @return a new RSA key pair generator
	 * @throws NoSuchAlgorithmException if the algorithm is not available
	 */
	public static KeyPairGenerator getRSAKeyPairGenerator() throws NoSuchAlgorithmException {
		return KeyPairGenerator.getInstance(RSA);
	}

	/**
	 * @return a new RSA cipher (ECB mode, PKCS #1 padding)
	 * @throws NoSuchAlgorithmException if the algorithm is not available
	 * @throws NoSuchPaddingException if the padding is not available
	 */
	public static Cipher getRsaCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
		// The cipher must be initialised with a mode and key before use. With PKCS #1 padding one
		// block takes at most the key length in bytes less 11, e.g. 245 bytes for a 2048-bit key.
		return Cipher.getInstance(RSA_CIPHER);
	}

	/**
	 * @return a new signature object for RSA signatures with SHA-256 digests
	 * @throws NoSuchAlgorithmException if the algorithm is not available
	 */
	public static Signature getCommonSignatureInstance() throws NoSuchAlgorithmException {
		// The signature needs initSign or initVerify before update is called.
		return Signature.getInstance(SIGNATURE);
	}

	/**
	 * @return the DOM XML signature factory
	 */
	public static XMLSignatureFactory getDOMXMLSignatureFactory() {
		return XMLSignatureFactory.getInstance("DOM");
	}

	/**
	 * @return a new TLS context
	 * @throws NoSuchAlgorithmException if the protocol is not available
	 */
	public static SSLContext getTLSContext() throws NoSuchAlgorithmException {
		// The context must be initialised before it gives sockets or engines; which TLS versions
		// it enables depends on the provider.
		return SSLContext.getInstance(TLS);
	}

	/**
	 * @return a new key manager factory of the default algorithm
	 * @throws NoSuchAlgorithmException if the algorithm is not available
	 */
	public static KeyManagerFactory getKeyManagerFactoryInstance() throws NoSuchAlgorithmException {
		// The default algorithm comes from the security property ssl.KeyManagerFactory.algorithm,
		// so it follows the platform's security configuration.
		return KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
	}

	/**
	 * @return a new trust manager factory of the default algorithm
	 * @throws NoSuchAlgorithmException if the algorithm is not available
	 */
	public static TrustManagerFactory getTrustManagerFactory() throws NoSuchAlgorithmException {
		// Here the property is ssl.TrustManagerFactory.algorithm.
		return TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	}
}
