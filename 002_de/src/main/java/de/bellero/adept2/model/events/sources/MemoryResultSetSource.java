package de.bellero.adept2.model.events.sources;

import de.bellero.adept2.model.events.MemoryResultSetEvent;

/**
 * A shared source polling a database with one statement for all of its sharing sources and passing each sharing
 * source the rows selected by its key values as a memory result set event.
 */
public interface MemoryResultSetSource extends EventSource<MemoryResultSetEvent>
{
	/**
	 * @param source
	 *            a sharing source
	 * @return whether the source can share the polling of this source
	 */
	public boolean supportsSharingSource(SharingSource<?> source);
}
