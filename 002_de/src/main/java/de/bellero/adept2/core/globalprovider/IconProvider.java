/*
 * Gives clients repository icons as raw byte arrays. An icon is addressed either by its UUID or by
 * an IconDescriptor, each with an overload that adds a width and height.
 */
package de.bellero.adept2.core.globalprovider;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.IconDescriptor;

import java.util.UUID;

/**
 * Supplies the icons of the activity repository to clients.
 */
public interface IconProvider {

	public IconDescriptor getIconDescriptor(SessionToken session, UUID iconID);

	public byte[] getIcon(SessionToken session, UUID iconID);

	public byte[] getIcon(SessionToken session, UUID iconID, int width, int height);

	public byte[] getIcon(SessionToken session, IconDescriptor iconDescriptor);

	public byte[] getIcon(SessionToken session, IconDescriptor iconDescriptor, int width, int height);
}
