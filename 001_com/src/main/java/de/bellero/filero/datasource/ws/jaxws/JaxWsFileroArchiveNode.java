/*
 * Adapts a JAX-WS archive description to FileroArchiveNode, reading each value from it on every
 * call without caching. Captions are collected into a map keyed by the upper-cased caption key.
 * getCaption turns those keys into Locales and lets FileroI10nUtils pick a translation for the
 * preferred locales, falling back to the node name. The String overload of getCaption only
 * converts its tags to Locales and delegates.
 */
package de.bellero.filero.datasource.ws.jaxws;

import com.torrovex.jaxws.ArchiveDescType;
import com.torrovex.jaxws.PairOfCaptionsKeyStringType;

import de.bellero.filero.datasource.FileroArchiveNode;
import de.bellero.filero.datasource.impl.FileroI10nUtils;
import de.bellero.filero.datasource.util.ArgChecks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Archive node backed by a JAX-WS archive description. The child nodes are the ones the description lists in its
 * display order.
 */
public class JaxWsFileroArchiveNode implements FileroArchiveNode
{

	private static final long serialVersionUID = -8937652193405612234L;

	private final ArchiveDescType archiveDescWs;

	public JaxWsFileroArchiveNode( ArchiveDescType archiveDesc )
	{
		this.archiveDescWs = ArgChecks.notNull( archiveDesc, "archiveDesc" );
	}

	@Override
	public long getId()
	{
		return this.archiveDescWs.getArchiveNodeID();
	}

	@Override
	public String getArchiveNodePath()
	{
		return this.archiveDescWs.getQualifiedArchiveName();
	}

	@Override
	public Long getParentId()
	{
		// 0 stands for "no parent" (a root archive)
		long parentId = this.archiveDescWs.getParentID();
		// Negative IDs are treated like 0 and also give null.
		return parentId > 0 ? parentId : null;
	}

	@Override
	public List<Long> getChildNodeIds()
	{
		if( this.archiveDescWs.getChildrenDisplayOrder() == null )
		{
			return Collections.emptyList();
		}
		// The copy keeps callers from changing the description's own list, and later changes to
		// that list do not show in the returned one.
		return Collections.unmodifiableList( new ArrayList<>( this.archiveDescWs.getChildrenDisplayOrder().getChildrenDisplayOrderItem() ) );
	}

	@Override
	public String getName()
	{
		return this.archiveDescWs.getName();
	}

	@Override
	public String getCaption( Locale... preferredLocales )
	{
		ArgChecks.noNulls( preferredLocales, "preferredLocales" );
		ArgChecks.notEmpty( preferredLocales, "preferredLocales" );

		Map<Locale, String> captions = new HashMap<>();
		for( Map.Entry<String, String> entry : getCaptions().entrySet() )
		{
			// Keys are upper-cased tags such as EN-US; Locale.forLanguageTag reads them
			// case-insensitively, so EN-US becomes en_US.
			captions.put( Locale.forLanguageTag( entry.getKey() ), entry.getValue() );
		}
		String caption = FileroI10nUtils.getTranslation( captions, preferredLocales );
		// as for classes, the name stands in for a missing caption
		return caption != null ? caption : getName();
	}

	@Override
	public String getCaption( String... preferredLocales )
	{
		ArgChecks.noNulls( preferredLocales, "preferredLocales" );
		ArgChecks.notEmpty( preferredLocales, "preferredLocales" );
		return getCaption( Stream.of( preferredLocales ).map( Locale::forLanguageTag ).toArray( Locale[]::new ) );
	}

	@Override
	public Map<String, String> getCaptions()
	{
		Map<String, String> result = new HashMap<>();
		if( this.archiveDescWs.getCaptions() != null )
		{
			for( PairOfCaptionsKeyStringType pair : this.archiveDescWs.getCaptions().getCaptionsItem() )
			{
				if( pair != null && pair.getCaptionsKey() != null )
				{
					// Upper-casing with Locale.ENGLISH keeps keys independent of the default
					// locale; two keys differing only in case collapse into one entry, and the
					// later pair wins.
					result.put( pair.getCaptionsKey().toUpperCase( Locale.ENGLISH ), pair.getValue() );
				}
			}
		}
		return result;
	}

	@Override
	public String toString()
	{
		return String.format( "FileroArchiveNode[id=%d, path=%s]", getId(), getArchiveNodePath() );
	}
}
