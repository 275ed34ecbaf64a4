package de.bellero.adept2.model.processmodel;

import java.util.Set;

/**
 * An executable business process that runs a light-weight process several times in parallel,
 * once for every entry of its indexed input parameters.
 */
public interface VariableParallelismEBP extends ExecutableBusinessProcess {

	/**
	 * @return the light-weight process that is run in parallel
	 */
	LightWeightProcess getLightWeightProcess();

	/**
	 * @return the indexed input parameters (lists whose entries are handed to the instances)
	 */
	Set<ProcessModelParameter> getIndexedInputParameters();
}
