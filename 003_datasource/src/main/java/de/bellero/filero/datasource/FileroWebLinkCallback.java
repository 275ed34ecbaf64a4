package de.bellero.filero.datasource;

/**
 * Callback interface to get a link to a Filero entity, <br>
 * which will redirect the user to this entity.
 */
public interface FileroWebLinkCallback
{
    /**
     * Returns a URL to the web client.
     * This will let the user see the details of this attribute and records.
     *
     * @param recordId   The ID of a record of which its see details view should be displayed.
     * @return           The URL pointing to the web client.
     */
    public String getWebLink(long recordId);
}
