package de.bellero.adept2.base.licensing;

import java.io.Serializable;

/**
 * The activation of a licence.
 */
public interface ActivationData extends Serializable
{
	/**
	 * @return the ID of the activated licence
	 */
	public int getLicenceID();
}
