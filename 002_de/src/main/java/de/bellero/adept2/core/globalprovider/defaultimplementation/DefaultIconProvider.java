/*
 * Serves icons through the activity repository's icon manager, always using the latest stored
 * version of an icon. Each public method brackets its work between sessionActive and
 * sessionFinished, with the finish in a finally block, and turns an unknown icon ID into a null
 * result. The sized lookup picks one stored dimension and returns its bytes unchanged on an exact
 * size match; otherwise it rescales the image with a bicubic affine transform and re-encodes it as
 * PNG. The descriptor overloads only pass the descriptor's ID to the UUID overloads, so their
 * session bracketing nests around the inner call.
 */
package de.bellero.adept2.core.globalprovider.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.core.activityrepository.IconManager;
import de.bellero.adept2.core.globalprovider.IconProvider;
import de.bellero.adept2.model.common.IconDescriptor;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.UnknownEntityException;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;
import java.util.logging.Level;

import javax.imageio.ImageIO;

public class DefaultIconProvider extends AbstractSubService<DefaultGlobalProvider> implements IconProvider {
    protected IconManager iconManager;

    public DefaultIconProvider(DefaultGlobalProvider globalProvider, Registry dependencyRegistry, SessionToken initSession) throws AbortServiceException {
        super(globalProvider);
        // The icon manager is resolved once here, from the registry's "ActivityRepository" service
        // using the init session, and every later request reuses it.
        this.iconManager = dependencyRegistry.getServiceOfType(initSession, "ActivityRepository", ActivityRepository.class).getIconManager();
    }

    @Override
    public IconDescriptor getIconDescriptor(SessionToken session, UUID iconID) {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(iconID, "iconID");

        sessionActive(session);

        try {
            return this.iconManager.getLatestIconDescriptor(session, iconID);
        }
        catch(UnknownEntityException ex) {
            // A missing icon is reported as null rather than an exception; the finally block still
            // ends the session.
            return null;
        }
        finally {
            sessionFinished(session);
        }
    }

    @Override
    public byte[] getIcon(SessionToken session, UUID iconID) {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(iconID, "iconID");

        sessionActive(session);

        try {
            IconDescriptor descriptor = this.iconManager.getLatestIconDescriptor(session, iconID);
            return this.iconManager.getLatestIcon(session, iconID, descriptor.getDimensions()[0]); // just return the icon in the first available dimension
        }
        catch(UnknownEntityException ex) {
            return null;
        }
        finally {
            sessionFinished(session);
        }
    }

    @Override
    public byte[] getIcon(SessionToken session, UUID iconID, int width, int height) {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(iconID, "iconID");
        // Zero is rejected, but negative values pass and mean that no size was requested.
        ArgChecks.notZero(width, "width");
        ArgChecks.notZero(height, "height");

        sessionActive(session);

        try {
            // No image size was given, return first as it is ...
            if(width < 0 && height < 0) {
                return getIcon(session, iconID);
            }

            // Load individual icons
            IconDescriptor descriptor;
            try {
                descriptor = this.iconManager.getLatestIconDescriptor(session, iconID);
            }
            catch(UnknownEntityException ex) {
                return null;
            }

            // Method:
            //  1. Take the first icon, replaced by the last one larger than the requested size.
            //  2. If it has the requested width/height, return it.
            //  3. Otherwise interpolate to the given size and return that one.
            IconDescriptor.Dimension iconDim = null;
            // Not the smallest larger size but the last one in list order wins: with stored 16x16,
            // 64x64 and 32x32 and a request for 24x24, 16x16 is taken first, then 64x64, then
            // 32x32. If no later entry is larger on both sides, the first entry stays.
            for(IconDescriptor.Dimension dim : descriptor.getDimensions()) {
                if(iconDim == null) {
                    iconDim = dim;
                }
                else {
                    if(dim.width > width && dim.height > height) {
                        iconDim = dim;
                    }
                }
            }

            // Reached only when the descriptor lists no dimensions at all.
            if(iconDim == null) {
                return null;
            }

            byte[] iconData = this.iconManager.getLatestIcon(session, iconID, iconDim);
            // On an exact match the stored bytes are returned as is, without decoding, so their
            // format is whatever was stored and need not be PNG.
            if(width == iconDim.width && height == iconDim.height) {
                return iconData;
            }
            else if(!Arrays.asList(ImageIO.getWriterFormatNames()).contains("png")) {
                String msg = "The icon could not be scaled because there was no registered image writer for 'png'!";
                this.logger.log(Level.SEVERE, msg);
                return null;
            }

            try {
                BufferedImage icon = ImageIO.read(new ByteArrayInputStream(iconData));
                AffineTransform tx = new AffineTransform();
                // Scale factors are target size over source size per axis: 32x32 to 24x24 gives
                // 0.75 on each axis.
                tx.scale((double) width / iconDim.width, (double) height / iconDim.height);
                AffineTransformOp op = new AffineTransformOp(tx, AffineTransformOp.TYPE_BICUBIC);
                // Passing null as the destination makes the operation allocate a new image of the
                // scaled size.
                icon = op.filter(icon, null);

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(icon, "png", out);
                return out.toByteArray();
            }
            catch(IOException ex) {
                String msg = "The icon was found but it could not be scaled to the desired size!";
                this.logger.log(Level.SEVERE, msg, ex);
                return null;
            }
        }
        finally {
            sessionFinished(session);
        }

    }

    /**
     * The session is not null-checked here; that check happens in the delegated UUID overload.
     */
    @Override
    public byte[] getIcon(SessionToken session, IconDescriptor iconDescriptor) {
        ArgChecks.notNull(iconDescriptor, "iconDescriptor");

        sessionActive(session);

        try {
            return this.getIcon(session, iconDescriptor.getID());
        }
        finally {
            sessionFinished(session);
        }
    }

    @Override
    public byte[] getIcon(SessionToken session, IconDescriptor iconDescriptor, int width, int height) {
        ArgChecks.notNull(iconDescriptor, "iconDescriptor");

        sessionActive(session);

        try {
            return this.getIcon(session, iconDescriptor.getID(), width, height);
        }
        finally {
            sessionFinished(session);
        }
    }
}
