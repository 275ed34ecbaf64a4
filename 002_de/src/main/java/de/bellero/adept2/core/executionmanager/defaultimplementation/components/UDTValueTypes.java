package de.bellero.adept2.core.executionmanager.defaultimplementation.components;

/**
 * Names of some user-defined value types.
 */
public class UDTValueTypes
{
  /**
   * The built-in user-defined value type of the ADEPT2 data container.
   */
  public static final String UDT_ADEPT2_DATA_CONTAINER= "de.bellero.adept2.base.datamanagement.DataContainer";
}
