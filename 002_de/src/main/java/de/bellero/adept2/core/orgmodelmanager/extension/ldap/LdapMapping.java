package de.bellero.adept2.core.orgmodelmanager.extension.ldap;

import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.util.StringTools;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.naming.directory.SearchControls;

import org.apache.commons.configuration2.Configuration;

/**
 * Used to store the mappings between {@link EntityType}s and LDAP
 * search trees.
 */
public class LdapMapping
{
	/**
	 * The first part of the configuration label pertaining to the base RDN. It must only be used
	 * directly after the enum value of an <code>EntityType</code>, delimited by '-'.
	 */
	protected static final String CONF_CONTEXT_RDN_SUFFIX = "ContextRDN";

	/**
	 * The second part of the configuration label pertaining to the filter for the search context. It must only be used
	 * directly after the enum value of an <code>EntityType</code>, delimited by '-'. See https://docs.oracle.com/javase/tutorial/jndi/ldap/search.html#FILTERS.
	 */
	protected static final String CONF_CONTEXT_FILTER_SUFFIX = "ContextFilter";

	/**
	 * The third part of the configuration label pertaining to the search scope for the search context. It must only be used
	 * directly after the enum value of an <code>EntityType</code>, delimited by '-'. see {@link SearchControls#OBJECT_SCOPE},
	 * {@link SearchControls#ONELEVEL_SCOPE} or {@link SearchControls#SUBTREE_SCOPE}.
	 */
	protected static final String CONF_CONTEXT_SEARCH_SCOPE_SUFFIX = "ContextSearchScope";

	/**
	 * The forth part of the configuration label pertaining to the name of the attribute which identifies a entities of the
	 * corresponding <code>EntityType</code>. It must only be used directly after the enum value of an <code>EntityType</code>,
	 * delimited by '-'. This is only needed if the attribute is not also synchronised and part of the org model.
	 */
	protected static final String CONF_UID_ATTRIBUTE_NAME = "UIDAttribute";

	/**
	 * The relative distinguished names to be combined with the base DN to form the search contexts for the containers
	 * of the entities. It is assumed that all DNs end with the same text as the base DN. Must not be null.
	 */
	protected final Collection<String> rdn;

	/**
	 * The optional custom filter to apply. This is used in addition to the filter referring to the LDAP attribute
	 * identifying the entity. Can be null.
	 */
	protected final String filter;

	/**
	 * The scope to apply when searching.
	 */
	protected final int searchScope;

	/**
	 * The name of the LDAP attribute that identifies entities; null when not configured.
	 */
	protected final String uidAttrName;

	/**
	 * A standard constructor.
	 * @param rdn See {@link #rdn}.
	 * @param filter See {@link #filter}.
	 * @param searchScope See {@link #searchScope}.
	 * @param uidAttr see {@link #uidAttrName}.
	 */
	protected LdapMapping(Collection<String> rdn, String filter, int searchScope, String uidAttr)
	{
		super();

		// Copied into a HashSet, so duplicate RDNs collapse and the order of the configuration is
		// lost; the result is read-only.
		this.rdn = Collections.unmodifiableCollection(new HashSet<String>(rdn));
		this.filter = filter;
		this.searchScope = searchScope;
		this.uidAttrName = uidAttr;
	}

	/**
	 * Gets {@link #rdn}.
	 *
	 * @return The relative distinguished names.
	 */
	public Collection<String> getRdn()
	{
		return rdn;
	}

	/**
	 * Gets {@link #filter}.
	 *
	 * @return The custom filter.
	 */
	public String getFilter()
	{
		return filter;
	}

	/**
	 * Gets the search scope. See {@link #searchScope};
	 * @return The search scope.
	 */
	public int getSearchScope()
	{
		return searchScope;
	}

	/**
	 * Gets the name of the (custom) LDAP attribute used to uniquely identify entities.
	 *
	 * @return The LDAP attribute; can be null
	 * @see #uidAttrName
	 */
	public String getUidAttributeName()
	{
		return uidAttrName;
	}

	/**
	 * Attempts to create a mapping based on the given parameters.
	 *
	 * @param conf The configuration providing the necessary information.
	 * @param type The type being involved.
	 * @param baseDn The base DN to append.
	 * @return The mapping or null if required values were not configured.
	 */
	public static LdapMapping create(Configuration conf, EntityType type, String baseDn)
	{
		LdapMapping ret = null;
		String key = "%s-%s";
		String keyRdn = String.format(key, type.policyToken(), CONF_CONTEXT_RDN_SUFFIX);
		String keyFilter = String.format(key, type.policyToken(), CONF_CONTEXT_FILTER_SUFFIX);
		String keyScope = String.format(key, type.policyToken(), CONF_CONTEXT_SEARCH_SCOPE_SUFFIX);
		String keyUidAttrName = String.format(key, type.policyToken(), CONF_UID_ATTRIBUTE_NAME);

		// Returns null, and the entity type stays unmapped, when the RDN key has no entries.
		List<Object> list = conf.getList(keyRdn);
		if(list != null && list.size() > 0)
		{
			// we have a valid mapping
			Collection<String> rdn = new HashSet<String>(list.size());
			for (Object entry : list)
			{
				// Entries are trimmed and blank ones skipped, so a list holding only blanks yields
				// a mapping with no RDNs.
				String rdnEntry = StringTools.trimToNull(entry.toString());
				if(rdnEntry != null)
				{
					// combine rdn with base dn
					rdn.add(String.format("%s,%s", rdnEntry, baseDn));
				}
			}

			String filter = StringTools.trimToNull(conf.getString(keyFilter));
			// A missing or unrecognised scope falls back to object scope. Matching is
			// case-insensitive, so "SubTree" selects subtree scope.
			int searchScope = SearchControls.OBJECT_SCOPE;
			String scope = StringTools.trimToNull(conf.getString(keyScope));
			if(scope != null)
			{
				scope = scope.trim();
				if("onelevel".equalsIgnoreCase(scope))
				{
					searchScope = SearchControls.ONELEVEL_SCOPE;
				}
				else if("subtree".equalsIgnoreCase(scope))
				{
					searchScope = SearchControls.SUBTREE_SCOPE;
				}
			}

			String uidAttrName = StringTools.trimToNull(conf.getString(keyUidAttrName));
			ret = new LdapMapping(rdn, filter, searchScope, uidAttrName);
		}

		return ret;
	}
}
