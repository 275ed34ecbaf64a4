package de.bellero.adept2.model.common;

/**
 * An activity configuration that belongs to a changeable model element; it is a copy of the
 * configuration it was created from.
 */
public interface ChangeableActivityConfiguration extends ActivityConfiguration {
}
