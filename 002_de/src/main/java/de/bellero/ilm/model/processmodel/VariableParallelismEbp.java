package de.bellero.ilm.model.processmodel;

import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Executable process that starts the lightweight process in lwp several times. The indexedInParams
 * map must be non-empty, so a variable-parallelism process with no indexed input fails validation.
 */
@XmlType(name = "VariableParallelismEbp")
public class VariableParallelismEbp extends ExecutableBusinessProcess
{
    /**
     * Fixed serial version shared in style with the rest of the model.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Input parameters that are to be indexed.
     */
    @NotEmpty
    public Map<@NotEmpty String, @NotNull @Valid ProcessModelParameter> indexedInParams;

    /**
     * The light weight process that gets started several times.
     */
    @NotNull
    @XmlElement(required = true)
    @Valid
    public LightWeightProcess lwp;
}
