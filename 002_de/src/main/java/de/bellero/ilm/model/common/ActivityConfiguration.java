package de.bellero.ilm.model.common;

import java.util.Map;

import javax.validation.constraints.NotBlank;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * Interface model representation for {@link de.bellero.adept2.model.common.ActivityConfiguration}
 * 
 */
@XmlType(name = "ActivityConfiguration")
public class ActivityConfiguration extends AfConfiguration
{

  /** sid */
  private static final long                                   serialVersionUID = 1L;

  /**
   * Entries to be read from input parameters. Entries are specified by token name as specified in the global input data
   * manager. Map keys are placeholders to be used in referenced URIs and flow IDs. Map values are the token names of
   * input parameters to be substituted.
   */
  @XmlElementWrapper(nillable = true)
  public Map<@NotBlank String, @NotBlank String>              fromInputParameter;

  /**
   * Entries to be read from process configurations. Entries are specified by data element name as defined in the
   * process model. Map keys are placeholders to be used in referenced URIs and flow IDs. Map values are the data
   * element names to be substituted.
   */
  @XmlElementWrapper(nillable = true)
  public Map<@NotBlank String, @NotBlank String>              fromProcessConfiguration;


}
