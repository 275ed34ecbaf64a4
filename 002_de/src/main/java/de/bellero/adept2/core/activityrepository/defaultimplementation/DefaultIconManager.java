/*
 * Serves icon metadata and PNG bytes of an activity repository, both as committed revisions and as
 * per-branch development copies. Every method follows the same order: check the arguments, call
 * sessionActive, open storage access, delegate to the icon storage, then release storage access
 * and finally call sessionFinished. One-shot calls reserve a storage connection, while the
 * iterator variants wrap only the creation of the iterator in an iterator transaction. The storage
 * and the session tracking come from AbstractManager. addDevelopmentIcon is the only method that
 * computes anything itself: it reads the PNG's width and height and stores the bytes under that
 * size.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation;

import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.IconManager;
import de.bellero.adept2.model.activitymodel.ChangeableIconDescriptor;
import de.bellero.adept2.model.common.IconDescriptor;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.CheckReport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

public class DefaultIconManager extends AbstractManager implements IconManager {

	/**
	 * Holds no fields of its own; the repository passed here gives AbstractManager access to
	 * storage and sessions.
	 */
	public DefaultIconManager(DefaultActivityRepository activityRepository) {
		super(activityRepository);
	}

	/**
	 * Arguments are checked before sessionActive, so a rejected argument never marks the session
	 * active. The nested try blocks release in reverse order: the connection is unreserved before
	 * sessionFinished. If reserveConnection itself throws, only sessionFinished runs. Read methods
	 * pass true to reserveConnection, and the write methods further down pass false.
	 */
	@Override
	public Collection<IconDescriptor> getLatestIconDescriptors(SessionToken session, boolean productionOnly) {
		ArgChecks.notNull(session, "session");
		sessionActive(session);
		try {
			getStorage().reserveConnection(session, true);
			try {
				return getStorage().getIconStorage().getLatestIcons(session, productionOnly);
			} finally {
				getStorage().unreserveConnection(session);
			}
		} finally {
			sessionFinished(session);
		}
	}

	/**
	 * The start and close calls surround only the creation of the iterator, because the finally
	 * block runs as soon as the return value is computed. The caller's later fetches of List
	 * batches therefore happen after closeIteratorTransaction has already run.
	 */
	@Override
	public RemoteIterator<List<IconDescriptor>> getLatestIconDescriptorsIterator(SessionToken session, boolean productionOnly) {
		ArgChecks.notNull(session, "session");
		sessionActive(session);
		try {
			getStorage().startIteratorTransaction(session);
			try {
				return getStorage().getIconStorage().getLatestIconsIterator(session, productionOnly);
			} finally {
				getStorage().closeIteratorTransaction(session);
			}
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public IconDescriptor getLatestIconDescriptor(SessionToken session, UUID iconID) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(iconID, "iconID");
		sessionActive(session);
		try {
			getStorage().reserveConnection(session, true);
			try {
				return getStorage().getIconStorage().getLatestIconDescriptor(session, iconID);
			} finally {
				getStorage().unreserveConnection(session);
			}
		} finally {
			sessionFinished(session);
		}
	}

	/**
	 * The dimension picks one stored size of the icon, in the same form as the width and height
	 * that addDevelopmentIcon measures from the image bytes.
	 */
	@Override
	public byte[] getLatestIcon(SessionToken session, UUID iconID, IconDescriptor.Dimension dimension) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(iconID, "iconID");
		ArgChecks.notNull(dimension, "dimension");
		sessionActive(session);
		try {
			getStorage().reserveConnection(session, true);
			try {
				return getStorage().getIconStorage().getLatestIcon(session, iconID, dimension);
			} finally {
				getStorage().unreserveConnection(session);
			}
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public List<IconDescriptor> getIconDescriptorRevisions(SessionToken session, UUID iconID) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(iconID, "iconID");
		sessionActive(session);
		try {
			getStorage().reserveConnection(session, true);
			try {
				return getStorage().getIconStorage().getIconRevisionHistory(session, iconID);
			} finally {
				getStorage().unreserveConnection(session);
			}
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public RemoteIterator<List<IconDescriptor>> getIconDescriptorRevisionsIterator(SessionToken session, UUID iconID) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(iconID, "iconID");
		sessionActive(session);
		try {
			getStorage().startIteratorTransaction(session);
			try {
				return getStorage().getIconStorage().getIconRevisionHistoryIterator(session, iconID);
			} finally {
				getStorage().closeIteratorTransaction(session);
			}
		} finally {
			sessionFinished(session);
		}
	}

	/**
	 * notNegative accepts revision 0 and rejects a value such as -1 before the session is marked
	 * active.
	 */
	@Override
	public Collection<IconDescriptor> getIconDescriptorsRevision(SessionToken session, long revision) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNegative(revision, "revision");
		sessionActive(session);
		try {
			getStorage().reserveConnection(session, true);
			try {
				return getStorage().getIconStorage().getIconsOfRevision(session, revision);
			} finally {
				getStorage().unreserveConnection(session);
			}
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public RemoteIterator<List<IconDescriptor>> getIconDescriptorsRevisionIterator(SessionToken session, long revision) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNegative(revision, "revision");
		sessionActive(session);
		try {
			getStorage().startIteratorTransaction(session);
			try {
				return getStorage().getIconStorage().getIconsOfRevisionIterator(session, revision);
			} finally {
				getStorage().closeIteratorTransaction(session);
			}
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public IconDescriptor getIconDescriptorRevision(SessionToken session, UUID iconID, long revision) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(iconID, "iconID");
		ArgChecks.notNegative(revision, "revision");
		sessionActive(session);
		try {
			getStorage().reserveConnection(session, true);
			try {
				return getStorage().getIconStorage().getIconDescriptorRevision(session, iconID, revision);
			} finally {
				getStorage().unreserveConnection(session);
			}
		} finally {
			sessionFinished(session);
		}
	}

	/**
	 * The icon id, size and revision together select exactly one byte array, so all three
	 * arguments are null-checked or range-checked first.
	 */
	@Override
	public byte[] getIconRevision(SessionToken session, UUID iconID, IconDescriptor.Dimension dimension, long revision) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(iconID, "iconID");
		ArgChecks.notNull(dimension, "dimension");
		ArgChecks.notNegative(revision, "revision");
		sessionActive(session);
		try {
			getStorage().reserveConnection(session, true);
			try {
				return getStorage().getIconStorage().getIconRevision(session, iconID, dimension, revision);
			} finally {
				getStorage().unreserveConnection(session);
			}
		} finally {
			sessionFinished(session);
		}
	}

	/**
	 * The third storage argument is fixed to false, the same value the iterator variant below
	 * passes. This keeps the list view and the iterator view of a branch consistent.
	 */
	@Override
	public Collection<ChangeableIconDescriptor> getDevelopmentIconDescriptors(SessionToken session, long branch) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNegative(branch, "branch");
		sessionActive(session);
		try {
			getStorage().reserveConnection(session, true);
			try {
				return getStorage().getIconStorage().getDevelopmentIcons(session, branch, false);
			} finally {
				getStorage().unreserveConnection(session);
			}
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public RemoteIterator<List<ChangeableIconDescriptor>> getDevelopmentIconDescriptorsIterator(SessionToken session,
			long branch) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNegative(branch, "branch");
		sessionActive(session);
		try {
			getStorage().startIteratorTransaction(session);
			try {
				return getStorage().getIconStorage().getDevelopmentIconsIterator(session, branch, false);
			} finally {
				getStorage().closeIteratorTransaction(session);
			}
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public ChangeableIconDescriptor getDevelopmentIconDescriptor(SessionToken session, UUID iconID, long branch) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(iconID, "iconID");
		ArgChecks.notNegative(branch, "branch");
		sessionActive(session);
		try {
			getStorage().reserveConnection(session, true);
			try {
				return getStorage().getIconStorage().getDevelopmentIconDescriptor(session, iconID, branch);
			} finally {
				getStorage().unreserveConnection(session);
			}
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public byte[] getDevelopmentIcon(SessionToken session, UUID iconID, IconDescriptor.Dimension dimension, long branch) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(iconID, "iconID");
		ArgChecks.notNull(dimension, "dimension");
		ArgChecks.notNegative(branch, "branch");
		sessionActive(session);
		try {
			getStorage().reserveConnection(session, true);
			try {
				return getStorage().getIconStorage().getDevelopmentIcon(session, iconID, dimension, branch);
			} finally {
				getStorage().unreserveConnection(session);
			}
		} finally {
			sessionFinished(session);
		}
	}

	/**
	 * Writes go through reserveConnection with false. The descriptor is handed to storage as
	 * given, after only a null check here.
	 */
	@Override
	public void storeDevelopmentIconDescriptor(SessionToken session, IconDescriptor iconDescriptor, long branch) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(iconDescriptor, "iconDescriptor");
		ArgChecks.notNegative(branch, "branch");
		sessionActive(session);
		try {
			getStorage().reserveConnection(session, false);
			try {
				getStorage().getIconStorage().storeDevelopmentIconDescriptor(session, iconDescriptor, branch);
			} finally {
				getStorage().unreserveConnection(session);
			}
		} finally {
			sessionFinished(session);
		}
	}

	/**
	 * The caller supplies no size. The stored Dimension is derived from the PNG bytes themselves,
	 * so removeDevelopmentIcon must later be called with that measured size.
	 */
	@Override
	public void addDevelopmentIcon(SessionToken session, UUID iconID, byte[] icon, long branch) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(iconID, "iconID");
		ArgChecks.notNull(icon, "icon");
		ArgChecks.notNegative(branch, "branch");
		sessionActive(session);
		try {
			getStorage().reserveConnection(session, false);
			try {
				// TODO: move all checks for storage functions into storages?
				Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("png");
				// With no PNG reader registered, the failure is logged as severe and raised as
				// InternalServiceException, which separates a setup problem from bad caller input.
				if (!readers.hasNext()) {
					String msg = "An image reader for 'png' is required but none is registered!";
					logger.severe(msg);
					throw new InternalServiceException(msg);
				}
				// Only the first registered reader is used.
				ImageReader reader = readers.next();
				// MemoryCacheImageInputStream buffers the byte array in memory rather than in a
				// temporary file.
				ImageInputStream imageIn = new MemoryCacheImageInputStream(new ByteArrayInputStream(icon));
				// The flags passed here are seekForwardOnly and ignoreMetadata, both set to true.
				// Only the image size is needed, so the reader is not asked to seek back or to
				// keep metadata.
				reader.setInput(imageIn, true, true);
				try {
					// Image index 0 is measured. For example, a 48 by 48 PNG gives width 48 and
					// height 48, and storage receives Dimension(48, 48).
					int width = reader.getWidth(0);
					int height = reader.getHeight(0);
					// The reader is disposed before the storage call, so its resources are
					// released while the bytes are still being stored.
					reader.dispose();
					getStorage().getIconStorage().addDevelopmentIcon(session, iconID, icon, new IconDescriptor.Dimension(width, height), branch);
				} catch (IOException ex) {
					String msg = "The icon does not seem to be a valid PNG image!";
					throw new IllegalArgumentException(msg, ex);
				}
			} finally {
				getStorage().unreserveConnection(session);
			}
		} finally {
			sessionFinished(session);
		}
	}

	/**
	 * Unlike addDevelopmentIcon, the size is given explicitly here, and it is passed to storage
	 * together with the id and branch.
	 */
	@Override
	public void removeDevelopmentIcon(SessionToken session, UUID iconID, IconDescriptor.Dimension dimension, long branch) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(iconID, "iconID");
		ArgChecks.notNull(dimension, "dimension");
		ArgChecks.notNegative(branch, "branch");
		sessionActive(session);
		try {
			getStorage().reserveConnection(session, false);
			try {
				getStorage().getIconStorage().removeDevelopmentIcon(session, iconID, dimension, branch);
			} finally {
				getStorage().unreserveConnection(session);
			}
		} finally {
			sessionFinished(session);
		}
	}

	/**
	 * The revert is delegated in full to storage for the given id and branch, under a write
	 * reservation.
	 */
	@Override
	public void revertDevelopmentIcon(SessionToken session, UUID iconID, long branch) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(iconID, "iconID");
		ArgChecks.notNegative(branch, "branch");
		sessionActive(session);
		try {
			getStorage().reserveConnection(session, false);
			try {
				getStorage().getIconStorage().revertDevelopmentIcon(session, iconID, branch);
			} finally {
				getStorage().unreserveConnection(session);
			}
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public CheckReport simulateUpdateOfDevelopmentIcon(SessionToken session, UUID iconID, long branch) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(iconID, "iconID");
		ArgChecks.notNegative(branch, "branch");
		sessionActive(session);
		try {
			// TODO: implement
			throw new UnsupportedOperationException("not yet implemented");
		} finally {
			sessionFinished(session);
		}
	}

	/**
	 * No branch is involved, and unlike outdateIdentifier, no check on the id is made before
	 * storage is called.
	 */
	@Override
	public void outdateIcon(SessionToken session, UUID iconID) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(iconID, "iconID");
		sessionActive(session);
		try {
			getStorage().reserveConnection(session, false);
			try {
				getStorage().getIconStorage().outdateIcon(session, iconID);
			} finally {
				getStorage().unreserveConnection(session);
			}
		} finally {
			sessionFinished(session);
		}
	}
}
