package de.bellero.adept2.model.activitymodel;

/**
 * An activity template definition as given to clients: values inherited from the operation are resolved.
 */
public interface ActivityTemplateDefinition extends StorageActivityTemplateDefinition {
}
