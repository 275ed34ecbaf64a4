/*
 * Declares the repository calls for icons, keyed by UUID, each made of a descriptor plus image
 * bytes per IconDescriptor.Dimension. Reads come as latest, fixed-revision and development-branch
 * views; the branch view returns ChangeableIconDescriptor where the others return IconDescriptor.
 * In a branch the descriptor and the images are written by separate calls: BundleImport first
 * calls storeDevelopmentIconDescriptor, then addDevelopmentIcon once for each image file of that
 * icon.
 */
package de.bellero.adept2.core.activityrepository;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.activitymodel.ChangeableIconDescriptor;
import de.bellero.adept2.model.common.IconDescriptor;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.util.CheckReport;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * The part of the activity repository handling the icons.
 */
public interface IconManager {

	public Collection<IconDescriptor> getLatestIconDescriptors(SessionToken session, boolean productionOnly);

	public RemoteIterator<List<IconDescriptor>> getLatestIconDescriptorsIterator(SessionToken session, boolean productionOnly);

	public IconDescriptor getLatestIconDescriptor(SessionToken session, UUID iconID);

	/**
	 * The image bytes are chosen by UUID and dimension together.
	 */
	public byte[] getLatestIcon(SessionToken session, UUID iconID, IconDescriptor.Dimension dimension);

	public List<IconDescriptor> getIconDescriptorRevisions(SessionToken session, UUID iconID);

	public RemoteIterator<List<IconDescriptor>> getIconDescriptorRevisionsIterator(SessionToken session, UUID iconID);

	/**
	 * Gives every icon descriptor at one repository revision.
	 */
	public Collection<IconDescriptor> getIconDescriptorsRevision(SessionToken session, long revision);

	public RemoteIterator<List<IconDescriptor>> getIconDescriptorsRevisionIterator(SessionToken session, long revision);

	public IconDescriptor getIconDescriptorRevision(SessionToken session, UUID iconID, long revision);

	public byte[] getIconRevision(SessionToken session, UUID iconID, IconDescriptor.Dimension dimension, long revision);

	/**
	 * Returns the changeable descriptor type, unlike the latest and revision views.
	 */
	public Collection<ChangeableIconDescriptor> getDevelopmentIconDescriptors(SessionToken session, long branch);

	public RemoteIterator<List<ChangeableIconDescriptor>> getDevelopmentIconDescriptorsIterator(SessionToken session, long branch);

	public ChangeableIconDescriptor getDevelopmentIconDescriptor(SessionToken session, UUID iconID, long branch);

	public byte[] getDevelopmentIcon(SessionToken session, UUID iconID, IconDescriptor.Dimension dimension, long branch);

	/**
	 * Takes a plain IconDescriptor, which BundleImport passes as deserialised.
	 */
	public void storeDevelopmentIconDescriptor(SessionToken session, IconDescriptor iconDescriptor, long branch);

	/**
	 * Takes no dimension, only the bytes, while removal below does take one.
	 */
	public void addDevelopmentIcon(SessionToken session, UUID iconID, byte[] icon, long branch);

	public void removeDevelopmentIcon(SessionToken session, UUID iconID, IconDescriptor.Dimension dimension, long branch);

	/**
	 * Addresses the whole icon by UUID, with no dimension.
	 */
	public void revertDevelopmentIcon(SessionToken session, UUID iconID, long branch);

	public CheckReport simulateUpdateOfDevelopmentIcon(SessionToken session, UUID iconID, long branch);

	public void outdateIcon(SessionToken session, UUID iconID);
}
