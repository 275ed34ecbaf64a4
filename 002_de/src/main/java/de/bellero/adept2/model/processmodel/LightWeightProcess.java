package de.bellero.adept2.model.processmodel;

/**
 * A sub-process as executable business process: a referenced or an embedded process.
 */
public interface LightWeightProcess extends ExecutableBusinessProcess {
	// marker for the sub-process kinds
}
