/*
 * Stores and reads activity-repository icons in SQL: released icon descriptors and their image
 * bytes for each size, their revision history, and development copies kept per branch. Read
 * methods open a transaction through the inherited transaction manager and bind parameters to a
 * query from Queries.IconQuery. They then either map a single row or hand the open result set to
 * an iterator built with this storage. Collection variants drain such an iterator and drop it.
 * Branch write methods give the icon its own row in the branch before changing its sizes, and
 * store copies the current image data when it creates that row. SQL and data-source failures are
 * rethrown as InternalServiceException.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation.sql;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.defaultimplementation.storage.IconStorage;
import de.bellero.adept2.core.transactionmanager.ManagedExtendedConnection;
import de.bellero.adept2.core.transactionmanager.ManagedPreparedStatement;
import de.bellero.adept2.core.transactionmanager.ManagedResultSet;
import de.bellero.adept2.model.activitymodel.ChangeableIconDescriptor;
import de.bellero.adept2.model.common.Branch;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.IconDescriptor;
import de.bellero.adept2.model.common.IconDescriptor.Dimension;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.Revision;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.UnknownEntityException;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Icon sub-storage of SQLActivityRepositoryStorage. It gets its transaction manager, model factory
 * and column helpers from AbstractSQLSubStorage, and calls back into the owning storage for branch
 * data.
 */
public class SQLIconStorage extends AbstractSQLSubStorage implements IconStorage
{

  /**
   * iteratorAliveTime is passed on to every result-set iterator this class creates.
   */
  public SQLIconStorage(SQLActivityRepositoryStorage storage, long iteratorAliveTime)
  {
    super(storage, iteratorAliveTime);
  }

  /**
   * Loads every latest icon descriptor into memory by draining the paging iterator, then drops the
   * iterator so its transaction and result set are released.
   */
  @Override
  public Collection<IconDescriptor> getLatestIcons(SessionToken session, boolean productionOnly)
  {
    try
    {
      RemoteIterator<List<IconDescriptor>> it = getLatestIconsIterator(session, productionOnly);
      // getAll reads every remaining page. A DataConsistencyException or DataSourceException
      // raised while paging is wrapped below, so callers see only InternalServiceException.
      Collection<IconDescriptor> ret = it.getAll();
      it.drop();
      return ret;
    }
    catch (DataConsistencyException dce)
    {
      String msg = "An error occurred while accessing the database in the activity repository!";
      throw new InternalServiceException(msg, dce);
    }
    catch (DataSourceException dse)
    {
      String msg = "An error occurred while accessing the database in the activity repository!";
      throw new InternalServiceException(msg, dse);
    }
  }

  /**
   * Returns a lazy iterator over the latest descriptors. On success the result set stays open and
   * belongs to the returned iterator, so the caller must drop it.
   */
  @Override
  public RemoteIterator<List<IconDescriptor>> getLatestIconsIterator(SessionToken session, boolean productionOnly)
  {
    ArgChecks.notNull(session, "session");
    ManagedExtendedConnection con = null;
    ManagedPreparedStatement pstmt = null;
    ManagedResultSet rs = null;
    boolean successful = false;
    try
    {
      // An iterator transaction is used here rather than startTransaction, because the cursor has
      // to outlive this method.
      con = getTxManager().startIteratorTransaction(session);

      try
      {
        String query;
        // The flag only chooses between two query texts. Neither query takes parameters.
        if (productionOnly)
          query = Queries.IconQuery.getLatestIcons_prodOnly;
        else
          query = Queries.IconQuery.getLatestIcons;

        pstmt = con.prepareStatement(query);
        rs = pstmt.executeQuery();
        RemoteIterator<List<IconDescriptor>> ret = new IconDescResSetIterator(rs, iteratorAliveTime, this);
        // Set just before returning, so any earlier exception leaves it false and the inner
        // finally ends the iterator transaction.
        successful = true;
        return ret;
      }
      finally
      {
        if (!successful)
        {
          // Runs only on failure. After a successful return the transaction stays open for the
          // iterator.
          con = getTxManager().finishIteratorTransaction(con);
        }
      }
    }

    catch (SQLException ex)
    {
      String msg = "An error occurred while accessing the database in the activity repository!";
      throw new InternalServiceException(msg, ex);
    }
    catch (DataSourceException dse)
    {
      String msg = "An error occurred while accessing the database in the activity repository!";
      throw new InternalServiceException(msg, dse);
    }
    finally
    {
      // Runs on every path, including a successful return; rs and pstmt are passed in the state
      // they reached.
      getTxManager().closeIteratorTransaction(rs, pstmt, session);
    }
  }

  /**
   * Looks up the newest descriptor of one icon. It throws UnknownEntityException when the query
   * yields no row, which is what ensureIconExists relies on.
   */
  @Override
  public IconDescriptor getLatestIconDescriptor(SessionToken session, UUID id)
  {
    ArgChecks.notNull(session, "session");
    ArgChecks.notNull(id, "id");

    PreparedStatement pstmt = null;
    ResultSet rs = null;

    try
    {
      ExtendedConnection con = getTxManager().startTransaction(session, true);
      pstmt = con.prepareStatement(Queries.IconQuery.getLatestIconDescriptor);

      // The query takes the icon id twice. Each col++ moves to the next placeholder, and the index
      // setUUID returns is kept so the counter stays right for the following binding.
      int col = 0;
      col++;
      col = setUUID(pstmt, col, id);
      col++;
      setUUID(pstmt, col, id);

      rs = pstmt.executeQuery();
      // An empty result is reported with the message variant that does not mention a dimension.
      if (!rs.next())
        throw newEntityNotExistingException(id, false);

      // The descriptor is read from a join that has one row per stored size, and
      // readIconDescriptorFromJoin gathers those rows into one dimension array.
      IconDescriptor result = readIconDescriptorFromJoin(rs);
      // Ends the transaction normally. The finally block below still calls closeTransaction on
      // every path, including when an exception was thrown.
      getTxManager().finishTransaction(rs, pstmt, session);
      return result;
    }
    catch (SQLException | XMLFormatException | IOException ex)
    {
      String msg = "An error occurred while accessing the database in the activity repository!";
      throw new InternalServiceException(msg, ex);
    }
    finally
    {
      getTxManager().closeTransaction(rs, pstmt, session);
    }
  }

  /**
   * Returns the stored bytes of the newest icon in exactly one size. A missing icon and a missing
   * size both give the same UnknownEntityException.
   */
  @Override
  public byte[] getLatestIcon(SessionToken session, UUID id, Dimension dimension)
  {
    ArgChecks.notNull(session, "session");
    ArgChecks.notNull(id, "id");
    ArgChecks.notNull(dimension, "dimension");

    PreparedStatement pstmt = null;
    ResultSet rs = null;

    try
    {
      ExtendedConnection con = getTxManager().startTransaction(session, true);
      pstmt = con.prepareStatement(Queries.IconQuery.getLatestIcon);

      // Binds the id, the id again, then width and height, in the query's placeholder order. For a
      // 32x16 dimension the last two parameters get 32 and 16.
      int col = 0;
      col++;
      col = setUUID(pstmt, col, id);
      col++;
      col = setUUID(pstmt, col, id);
      col++;
      pstmt.setInt(col, dimension.width);
      col++;
      pstmt.setInt(col, dimension.height);

      rs = pstmt.executeQuery();
      // data=true picks the message that says the icon or the requested dimension is missing,
      // since this query cannot tell the two apart.
      if (!rs.next())
        throw newEntityNotExistingException(id, true);

      byte[] result = readIcon(rs);
      getTxManager().finishTransaction(rs, pstmt, session);
      return result;
    }

    catch (SQLException ex)
    {
      String msg = "An error occurred while accessing the database in the activity repository!";
      throw new InternalServiceException(msg, ex);
    }
    finally
    {
      getTxManager().closeTransaction(rs, pstmt, session);
    }
  }

  /**
   * Loads the whole revision history of one icon by draining its iterator. An unknown id surfaces
   * as UnknownEntityException thrown by the iterator method.
   */
  @Override
  public List<IconDescriptor> getIconRevisionHistory(SessionToken session, UUID id)
  {
    try
    {
      RemoteIterator<List<IconDescriptor>> it = getIconRevisionHistoryIterator(session, id);
      List<IconDescriptor> ret = it.getAll();
      it.drop();
      return ret;
    }
    catch (DataConsistencyException dce)
    {
      String msg = "An error occurred while accessing the database in the activity repository!";
      throw new InternalServiceException(msg, dce);
    }
    catch (DataSourceException dse)
    {
      String msg = "An error occurred while accessing the database in the activity repository!";
      throw new InternalServiceException(msg, dse);
    }
  }

  /**
   * Iterator over all stored revisions of one icon. An unknown id is rejected up front rather than
   * producing an empty iterator.
   */
  @Override
  public RemoteIterator<List<IconDescriptor>> getIconRevisionHistoryIterator(SessionToken session, UUID id)
  {
    ArgChecks.notNull(session, "session");
    ArgChecks.notNull(id, "id");
    ManagedExtendedConnection con = null;
    ManagedPreparedStatement pstmt = null;
    ManagedResultSet rs = null;
    boolean successful = false;

    try
    {
      con = getTxManager().startIteratorTransaction(session);

      try
      {
        pstmt = con.prepareStatement(Queries.IconQuery.getIconRevisionHistory);

        int col = 0;
        col++;
        setUUID(pstmt, col, id);

        rs = pstmt.executeQuery();
        // The first execution only checks that at least one revision exists. Its cursor has
        // already moved past the first row, so it cannot be handed to the iterator.
        if (!rs.next())
          throw newEntityNotExistingException(id, false);
        // The checking cursor is closed before the statement runs again, so only one result set on
        // pstmt is open at a time.
        rs = getTxManager().close(rs);

        // Running the same prepared statement again gives a fresh cursor positioned before the
        // first row, and this one is handed to the iterator.
        rs = pstmt.executeQuery();
        RemoteIterator<List<IconDescriptor>> ret = new IconDescResSetIterator(rs, iteratorAliveTime, this);
        successful = true;
        return ret;
      }
      finally
      {
        if (!successful)
        {
          con = getTxManager().finishIteratorTransaction(con);
        }
      }

    }

    catch (SQLException ex)
    {
      String msg = "An error occurred while accessing the database in the activity repository!";
      throw new InternalServiceException(msg, ex);
    }
    catch (DataSourceException dse)
    {
      String msg = "An error occurred while accessing the database in the activity repository!";
      throw new InternalServiceException(msg, dse);
    }
    finally
    {
      getTxManager().closeIteratorTransaction(rs, pstmt, session);
    }
  }

  /**
   * Loads all icon descriptors belonging to a given repository revision, drops the iterator, and
   * wraps paging failures.
   */
  @Override
  public Collection<IconDescriptor> getIconsOfRevision(SessionToken session, long revisionNo)
  {
    try
    {
      RemoteIterator<List<IconDescriptor>> it = getIconsOfRevisionIterator(session, revisionNo);
      Collection<IconDescriptor> ret = it.getAll();
      it.drop();
      return ret;
    }
    catch (DataConsistencyException dce)
    {
      String msg = "An error occurred while accessing the database in the activity repository!";
      throw new InternalServiceException(msg, dce);
    }
    catch (DataSourceException dse)
    {
      String msg = "An error occurred while accessing the database in the activity repository!";
      throw new InternalServiceException(msg, dse);
    }
  }

  /**
   * Iterator over the icons of one revision. The revision is checked first, so an unknown revision
   * fails before any iterator transaction is opened.
   */
  @Override
  public RemoteIterator<List<IconDescriptor>> getIconsOfRevisionIterator(SessionToken session, long revisionNo)
  {
    ArgChecks.notNull(session, "session");
    ArgChecks.notNegative(revisionNo, "revisionNo");
    // Runs outside the try, so whatever it throws is not wrapped into InternalServiceException.
    ensureRevisionExists(session, revisionNo);

    ManagedExtendedConnection con = null;
    ManagedPreparedStatement pstmt = null;
    ManagedResultSet rs = null;
    boolean successful = false;

    try
    {
      con = getTxManager().startIteratorTransaction(session);

      try
      {
        pstmt = con.prepareStatement(Queries.IconQuery.getIconsOfRevision);

        int col = 0;
        col++;
        // Only parameter of getIconsOfRevision. An existing revision with no icons gives an empty
        // iterator, not an error.
        pstmt.setLong(col, revisionNo);

        rs = pstmt.executeQuery();
        RemoteIterator<List<IconDescriptor>> ret = new IconDescResSetIterator(rs, iteratorAliveTime, this);
        successful = true;
        return ret;
      }
      finally
      {
        if (!successful)
        {
          con = getTxManager().finishIteratorTransaction(con);
        }
      }

    }

    catch (SQLException ex)
    {
      String msg = "An error occurred while accessing the database in the activity repository!";
      throw new InternalServiceException(msg, ex);
    }
    catch (DataSourceException dse)
    {
      String msg = "An error occurred while accessing the database in the activity repository!";
      throw new InternalServiceException(msg, dse);
    }
    finally
    {
      getTxManager().closeIteratorTransaction(rs, pstmt, session);
    }
  }

  /**
   * Reads one icon's descriptor as it stood in the given revision. revisionNo must be non-negative
   * and must exist, and the icon must have a row for that revision.
   */
  @Override
  public IconDescriptor getIconDescriptorRevision(SessionToken session, UUID id, long revisionNo)
  {
    ArgChecks.notNull(session, "session");
    ArgChecks.notNull(id, "id");
    ArgChecks.notNegative(revisionNo, "revisionNo");
    ensureRevisionExists(session, revisionNo);

    PreparedStatement pstmt = null;
    ResultSet rs = null;

    try
    {
      ExtendedConnection con = getTxManager().startTransaction(session, true);
      pstmt = con.prepareStatement(Queries.IconQuery.getIconDescriptorRevision);

      // Placeholder order is id, id, revisionNo, revisionNo, matching
      // Queries.IconQuery.getIconDescriptorRevision.
      int col = 0;
      col++;
      col = setUUID(pstmt, col, id);
      col++;
      col = setUUID(pstmt, col, id);
      col++;
      pstmt.setLong(col, revisionNo);
      col++;
      pstmt.setLong(col, revisionNo);

      rs = pstmt.executeQuery();
      if (!rs.next())
        throw newEntityNotExistingException(id, revisionNo, false);

      IconDescriptor result = readIconDescriptorFromJoin(rs);
      getTxManager().finishTransaction(rs, pstmt, session);
      return result;
    }
    catch (SQLException | XMLFormatException | IOException ex)
    {
      String msg = "An error occurred while accessing the database in the activity repository!";
      throw new InternalServiceException(msg, ex);
    }
    finally
    {
      getTxManager().closeTransaction(rs, pstmt, session);
    }
  }

  /**
   * Returns image bytes for one size of an icon at a given revision. The binding matches
   * getIconDescriptorRevision, but the dimension is not bound here.
   */
  @Override
  public byte[] getIconRevision(SessionToken session, UUID id, Dimension dimension, long revisionNo)
  {
    ArgChecks.notNull(session, "session");
    ArgChecks.notNull(id, "id");
    ArgChecks.notNull(dimension, "dimension");
    ArgChecks.notNegative(revisionNo, "revisionNo");
    ensureRevisionExists(session, revisionNo);

    PreparedStatement pstmt = null;
    ResultSet rs = null;

    try
    {
      // Transactions opened with true serve reads. The store and mutate methods below pass false.
      ExtendedConnection con = getTxManager().startTransaction(session, true);
      pstmt = con.prepareStatement(Queries.IconQuery.getIconRevision);

      int col = 0;
      col++;
      col = setUUID(pstmt, col, id);
      col++;
      col = setUUID(pstmt, col, id);
      col++;
      pstmt.setLong(col, revisionNo);
      col++;
      pstmt.setLong(col, revisionNo);

      rs = pstmt.executeQuery();
      if (!rs.next())
        throw newEntityNotExistingException(id, revisionNo, true);

      byte[] result = readIcon(rs);
      getTxManager().finishTransaction(rs, pstmt, session);
      return result;
    }
    catch (SQLException ex)
    {
      String msg = "An error occurred while accessing the database in the activity repository!";
      throw new InternalServiceException(msg, ex);
    }
    finally
    {
      getTxManager().closeTransaction(rs, pstmt, session);
    }
  }

  /**
   * Loads the development view of a branch as changeable descriptors. With changedOnly it returns
   * only icons that have their own row in the branch.
   */
  @Override
  public Collection<ChangeableIconDescriptor> getDevelopmentIcons(SessionToken session, long branchNo,
      boolean changedOnly)
  {
    try
    {
      RemoteIterator<List<ChangeableIconDescriptor>> it = getDevelopmentIconsIterator(session, branchNo, changedOnly);
      Collection<ChangeableIconDescriptor> ret = it.getAll();
      it.drop();
      return ret;
    }
    catch (DataConsistencyException dce)
    {
      String msg = "An error occurred while accessing the database in the activity repository!";
      throw new InternalServiceException(msg, dce);
    }
    catch (DataSourceException dse)
    {
      String msg = "An error occurred while accessing the database in the activity repository!";
      throw new InternalServiceException(msg, dse);
    }
  }

  /**
   * The branch is looked up before the transaction opens, because the full view needs its base
   * revision and an unknown branch should fail early.
   */
  @Override
  public RemoteIterator<List<ChangeableIconDescriptor>> getDevelopmentIconsIterator(SessionToken session, long branchNo,
      boolean changedOnly)
  {
    ArgChecks.notNull(session, "session");
    ArgChecks.notNegative(branchNo, "branchNo");
    Branch branch = getStorage().getRevisionStorage().getBranchData(session, branchNo);

    ManagedExtendedConnection con = null;
    ManagedPreparedStatement pstmt = null;
    ManagedResultSet rs = null;
    boolean successful = false;

    try
    {
      con = getTxManager().startIteratorTransaction(session);

      try
      {
        // The changed-only query takes just the branch number. The full query combines branch rows
        // with released rows at the base revision using the connection's EXCEPT keyword.
        if (changedOnly)
        {
          pstmt = con.prepareStatement(Queries.IconQuery.getDevelopmentIcons_changedOnly);
          int col = 0;
          col++;
          pstmt.setLong(col, branchNo);
        }
        else
        {
          // getEXCEPTKeyword supplies the set-difference word for the connected database, so the
          // query text is built per connection.
          pstmt = con
              .prepareStatement(Queries.IconQuery.getDevelopmentIcons(con.getEXCEPTKeyword()));
          int col = 0;
          col++;
          // Placeholder order: branchNo, base revision number, branchNo. For a branch based on
          // revision 12 with number 3, this binds 3, 12, 3.
          pstmt.setLong(col, branchNo);
          col++;
          pstmt.setLong(col, branch.getBaseRevision().getRevision());
          col++;
          pstmt.setLong(col, branchNo);
        }

        rs = pstmt.executeQuery();

        // ChngIconDescResSetIterator yields ChangeableIconDescriptor pages instead of plain
        // IconDescriptor pages.
        RemoteIterator<List<ChangeableIconDescriptor>> ret = new ChngIconDescResSetIterator(rs, iteratorAliveTime,
            this);
        successful = true;
        return ret;
      }
      finally
      {
        if (!successful)
        {
          con = getTxManager().finishIteratorTransaction(con);
        }
      }

    }

    catch (SQLException ex)
    {
      String msg = "An error occurred while accessing the database in the activity repository!";
      throw new InternalServiceException(msg, ex);
    }
    catch (DataSourceException dse)
    {
      String msg = "An error occurred while accessing the database in the activity repository!";
      throw new InternalServiceException(msg, dse);
    }
    finally
    {
      getTxManager().closeIteratorTransaction(rs, pstmt, session);
    }
  }

  /**
   * Reads the descriptor an icon has in a branch: the branch's own copy if there is one, otherwise
   * the released one at the branch's base revision. An unknown icon gives UnknownEntityException.
   */
  @Override
  public ChangeableIconDescriptor getDevelopmentIconDescriptor(SessionToken session, UUID id, long branchNo)
  {
    ArgChecks.notNull(session, "session");
    ArgChecks.notNull(id, "id");
    ArgChecks.notNegative(branchNo, "branchNo");
    Branch branch = getStorage().getRevisionStorage().getBranchData(session, branchNo);

    PreparedStatement pstmt = null;
    ResultSet rs = null;

    try
    {
      ExtendedConnection con = getTxManager().startTransaction(session, true);
      pstmt = con.prepareStatement(Queries.IconQuery.getDevelopmentIconDescriptor(con.getEXCEPTKeyword()));

      // Six placeholders in the order id, id, branchNo, base revision, id, branchNo. The same
      // order is used in getDevelopmentIcon.
      int col = 0;
      col++;
      col = setUUID(pstmt, col, id);
      col++;
      col = setUUID(pstmt, col, id);
      col++;
      pstmt.setLong(col, branchNo);
      col++;
      pstmt.setLong(col, branch.getBaseRevision().getRevision());
      col++;
      col = setUUID(pstmt, col, id);
      col++;
      pstmt.setLong(col, branchNo);

      rs = pstmt.executeQuery();

      if (!rs.next())
        throw newEntityNotExistingExceptionDev(id, branchNo, false);

      // Reads from a size-per-row join just like the released lookup, but produces a
      // ChangeableIconDescriptor.
      ChangeableIconDescriptor result = readChangeableIconDescriptorFromJoin(rs);
      getTxManager().finishTransaction(rs, pstmt, session);
      return result;
    }
    catch (SQLException | XMLFormatException | IOException ex)
    {
      String msg = "An error occurred while accessing the database in the activity repository!";
      throw new InternalServiceException(msg, ex);
    }
    finally
    {
      getTxManager().closeTransaction(rs, pstmt, session);
    }

  }

  /**
   * Returns the image bytes for one size as seen from a branch, resolved like
   * getDevelopmentIconDescriptor.
   */
  @Override
  public byte[] getDevelopmentIcon(SessionToken session, UUID id, Dimension dimension, long branchNo)
  {
    ArgChecks.notNull(session, "session");
    ArgChecks.notNull(id, "id");
    ArgChecks.notNull(dimension, "dimension");
    ArgChecks.notNegative(branchNo, "branchNo");
    Branch branch = getStorage().getRevisionStorage().getBranchData(session, branchNo);

    PreparedStatement pstmt = null;
    ResultSet rs = null;

    try
    {
      ExtendedConnection con = getTxManager().startTransaction(session, true);
      pstmt = con.prepareStatement(Queries.IconQuery.getDevelopmentIcon(con.getEXCEPTKeyword()));

      int col = 0;
      col++;
      col = setUUID(pstmt, col, id);
      col++;
      col = setUUID(pstmt, col, id);
      col++;
      pstmt.setLong(col, branchNo);
      col++;
      pstmt.setLong(col, branch.getBaseRevision().getRevision());
      col++;
      col = setUUID(pstmt, col, id);
      col++;
      pstmt.setLong(col, branchNo);

      rs = pstmt.executeQuery();

      if (!rs.next())
        throw newEntityNotExistingExceptionDev(id, branchNo, true);

      byte[] result = readIcon(rs);
      getTxManager().finishTransaction(rs, pstmt, session);
      return result;
    }
    catch (SQLException ex)
    {
      String msg = "An error occurred while accessing the database in the activity repository!";
      throw new InternalServiceException(msg, ex);
    }
    finally
    {
      getTxManager().closeTransaction(rs, pstmt, session);
    }
  }

  /**
   * Creates or overwrites the branch-local descriptor row of an icon. Existing image data is
   * carried over so that creating the branch copy does not lose any sizes.
   */
  @Override
  public void storeDevelopmentIconDescriptor(SessionToken session, IconDescriptor descriptor, long branchNo)
  {
    ArgChecks.notNull(session, "session");
    ArgChecks.notNull(descriptor, "descriptor");
    ArgChecks.notNegative(branchNo, "branchNo");
    Branch branch = getStorage().getRevisionStorage().getBranchData(session, branchNo);

    PreparedStatement pstmt = null;

    try
    {
      ExtendedConnection con = getTxManager().startTransaction(session, false);
      // A negative result means the branch has no row of its own for this icon yet. Zero or more
      // means a row exists and is updated in place.
      long _id = iconIdInBranch(con, descriptor.getID(), branchNo);
      List<IconDescriptor.Dimension> iconDims = new ArrayList<IconDescriptor.Dimension>();
      List<byte[]> iconDatas = new ArrayList<byte[]>();

      if (_id >= 0)
      {
        pstmt = con.prepareStatement(Queries.IconQuery.storeDevelopmentIconDescriptor_update);
        int col = 0;
        col++;
        // writeIconDescriptor returns the last column it bound, so the next col++ reaches the
        // WHERE placeholder for the row id.
        col = writeIconDescriptor(pstmt, col, descriptor, _id, branch.getBaseRevision(), branch, State.IN_DEVELOPMENT);
        col++;
        pstmt.setLong(col, _id);
      }
      else
      {
        try
        {
          // Before the branch row exists, this lookup resolves to the icon's current released
          // view, and every stored size is read here so it can be attached to the new row.
          IconDescriptor newDescriptor = this.getDevelopmentIconDescriptor(session, descriptor.getID(), branchNo);

          for (Dimension dim : newDescriptor.getDimensions())
          {
            byte[] data = getDevelopmentIcon(session, descriptor.getID(), dim, branchNo);
            iconDims.add(dim);
            iconDatas.add(data);
          }
        }
        catch (UnknownEntityException e)
        {
        }

        // The new branch row gets a fresh internal id from the "AR_IconID" sequence.
        _id = con.nextID("AR_IconID");
        pstmt = con.prepareStatement(Queries.IconQuery.storeDevelopmentIconDescriptor_insert);
        int col = 0;
        col++;
        writeIconDescriptor(pstmt, col, descriptor, _id, branch.getBaseRevision(), branch, State.IN_DEVELOPMENT);
      }

      // The descriptor row must exist before the copied sizes are re-added, because
      // addDevelopmentIcon looks up the row's internal id.
      pstmt.executeUpdate();

      // Only filled on the insert path. Updating an existing branch row leaves its stored sizes as
      // they are.
      if (!iconDims.isEmpty())
      {
        int length = iconDims.size();
        for (int i = 0; i < length; i++)
        {
          Dimension dim = iconDims.get(i);
          byte[] data = iconDatas.get(i);
          // Each copied size goes through addDevelopmentIcon, which checks for duplicate sizes and
          // assigns a new data id.
          this.addDevelopmentIcon(session, descriptor.getID(), data, dim, branchNo);
        }
      }
      getTxManager().finishTransaction(pstmt, session);
    }
    catch (SQLException | IOException ex)
    {
      String msg = "An error occurred while accessing the database in the activity repository!";
      throw new InternalServiceException(msg, ex);
    }
    finally
    {
      getTxManager().closeTransaction(pstmt, session);
    }
  }

  /**
   * Adds image data for one new size to an icon in a branch. The icon must already be visible in
   * the branch, and that size must not already be stored.
   */
  @Override
  public void addDevelopmentIcon(SessionToken session, UUID id, byte[] icon, Dimension dimension, long branchNo)
  {
    ArgChecks.notNull(session, "session");
    ArgChecks.notNull(id, "id");
    ArgChecks.notNull(icon, "icon");
    ArgChecks.notNull(dimension, "dimension");
    ArgChecks.notNegative(branchNo, "branchNo");
    // Checks only that the branch exists. Nothing about the icon is checked here.
    ensureBranchExists(session, branchNo);

    PreparedStatement pstmt = null;

    try
    {
      ExtendedConnection con = getTxManager().startTransaction(session, false);
      // Throws UnknownEntityException if the icon is visible neither in the branch nor as released
      // at its base revision.
      ChangeableIconDescriptor descriptor = getDevelopmentIconDescriptor(session, id, branchNo);

      // Dimension is matched with equals through the list view of the array. Adding a second 32x32
      // image is rejected with IllegalArgumentException.
      if (Arrays.asList(descriptor.getDimensions()).contains(dimension))
      {
        String msg = "An icon with an identical size is already stored!";
        throw new IllegalArgumentException(msg);
      }

      long _id = iconIdInBranch(con, id, branchNo);

      // The icon is only inherited from the released version, so a branch copy is made first:
      // storeDevelopmentIconDescriptor writes it, and the id is then looked up again.
      if (_id < 0)
      {
        this.storeDevelopmentIconDescriptor(session, descriptor, branchNo);
        _id = iconIdInBranch(con, id, branchNo);
      }

      pstmt = con.prepareStatement(Queries.IconQuery.addDevelopmentIcon);

      int col = 0;
      col++;
      // Parameter order: row id, width, height, image bytes, new data id.
      pstmt.setLong(col, _id);
      col++;
      pstmt.setInt(col, dimension.width);
      col++;
      pstmt.setInt(col, dimension.height);
      col++;
      pstmt.setBytes(col, icon);
      col++;
      // Each image-data row gets its own id from the "AR_IcDaID" sequence.
      pstmt.setLong(col, con.nextID("AR_IcDaID"));

      pstmt.executeUpdate();
      getTxManager().finishTransaction(pstmt, session);

    }
    catch (SQLException ex)
    {
      String msg = "An error occurred while accessing the database in the activity repository!";
      throw new InternalServiceException(msg, ex);
    }
    finally
    {
      getTxManager().closeTransaction(pstmt, session);
    }
  }

  /**
   * Removes one size's image data from an icon in a branch, first making a branch copy if the icon
   * is only inherited.
   */
  @Override
  public void removeDevelopmentIcon(SessionToken session, UUID id, Dimension dimension, long branchNo)
  {
    ArgChecks.notNull(session, "session");
    ArgChecks.notNull(id, "id");
    ArgChecks.notNull(dimension, "dimension");
    ArgChecks.notNegative(branchNo, "branchNo");
    ensureBranchExists(session, branchNo);

    PreparedStatement pstmt = null;

    try
    {
      ExtendedConnection con = getTxManager().startTransaction(session, false);

      ChangeableIconDescriptor descriptor = getDevelopmentIconDescriptor(session, id, branchNo);

      // Unlike addDevelopmentIcon, a missing size is reported as UnknownEntityException rather
      // than IllegalArgumentException.
      if (!Arrays.asList(descriptor.getDimensions()).contains(dimension))
      {
        String msg = "An icon with the specified dimension does not exist!";
        throw new UnknownEntityException(msg);
      }

      long _id = iconIdInBranch(con, id, branchNo);

      // The copy step duplicates all inherited sizes into the branch row, so the delete below
      // removes the branch's copy and leaves the released data untouched.
      if (_id < 0)
      {
        this.storeDevelopmentIconDescriptor(session, descriptor, branchNo);
        _id = iconIdInBranch(con, id, branchNo);
      }

      // The delete matches on row id, width and height, so only the one size is removed.
      pstmt = con.prepareStatement(Queries.IconQuery.removeDevelopmentIcon);

      int col = 0;
      col++;
      pstmt.setLong(col, _id);
      col++;
      pstmt.setInt(col, dimension.width);
      col++;
      pstmt.setInt(col, dimension.height);

      pstmt.executeUpdate();
      getTxManager().finishTransaction(pstmt, session);

    }
    catch (SQLException ex)
    {
      String msg = "An error occurred while accessing the database in the activity repository!";
      throw new InternalServiceException(msg, ex);
    }
    finally
    {
      getTxManager().closeTransaction(pstmt, session);
    }
  }

  /**
   * Reverts the branch's changes to one icon in a single update. The branch and icon are not
   * checked first, so unknown values change no rows and raise no error.
   */
  @Override
  public void revertDevelopmentIcon(SessionToken session, UUID id, long branchNo)
  {
    ArgChecks.notNull(session, "session");
    ArgChecks.notNull(id, "id");
    ArgChecks.notNegative(branchNo, "branchNo");

    PreparedStatement pstmt = null;
    try
    {
      ExtendedConnection con = getTxManager().startTransaction(session, false);

      pstmt = con.prepareStatement(Queries.IconQuery.revertDevelopmentIcon);
      int col = 0;
      col++;
      // Placeholder order here is branchNo first, then the id, unlike the lookup queries.
      pstmt.setLong(col, branchNo);
      col++;
      setUUID(pstmt, col, id);

      pstmt.executeUpdate();
      getTxManager().finishTransaction(pstmt, session);
    }
    catch (SQLException ex)
    {
      String msg = "An error occurred while accessing the database in the activity repository!";
      throw new InternalServiceException(msg, ex);
    }
    finally
    {
      getTxManager().closeTransaction(pstmt, session);
    }
  }

  /**
   * Moves every development icon of a branch onto a new base revision in one statement. The new
   * revision number is bound first and the branch number second.
   */
  @Override
  public void updateDevelopmentIcons(SessionToken session, long branchNo, long newBaseRevisionNo)
  {
    ArgChecks.notNull(session, "session");
    ArgChecks.notNegative(branchNo, "branchNo");
    ArgChecks.notNegative(newBaseRevisionNo, "newBaseRevisionNo");
    PreparedStatement pstmt = null;
    try
    {
      ExtendedConnection con = getTxManager().startTransaction(session, false);
      int col;
      pstmt = con.prepareStatement(Queries.IconQuery.updateDevelopmentIcons);
      col = 0;
      col++;
      pstmt.setLong(col, newBaseRevisionNo);
      col++;
      pstmt.setLong(col, branchNo);
      pstmt.executeUpdate();

      getTxManager().finishTransaction(pstmt, session);
    }
    catch (SQLException ex)
    {
      String msg = "An error occurred while accessing the database in the activity repository!";
      throw new InternalServiceException(msg, ex);
    }
    finally
    {
      getTxManager().closeTransaction(pstmt, session);
    }
  }

  /**
   * Releases a branch's development icons under the given new revision number, in one statement
   * bound with the revision number first and the branch number second.
   */
  @Override
  public void releaseDevelopmentIcons(SessionToken session, long branchNo, long newRevisionNo)
  {
    ArgChecks.notNull(session, "session");
    ArgChecks.notNegative(branchNo, "branchNo");
    ArgChecks.notNegative(newRevisionNo, "newRevisionNo");
    PreparedStatement pstmt = null;

    try
    {
      ExtendedConnection con = getTxManager().startTransaction(session, false);
      pstmt = con.prepareStatement(Queries.IconQuery.releaseDevelopmentIcons);
      int col = 0;
      col++;
      pstmt.setLong(col, newRevisionNo);
      col++;
      pstmt.setLong(col, branchNo);
      pstmt.executeUpdate();

      getTxManager().finishTransaction(pstmt, session);
    }
    catch (SQLException ex)
    {
      String msg = "An error occurred while accessing the database in the activity repository!";
      throw new InternalServiceException(msg, ex);
    }
    finally
    {
      getTxManager().closeTransaction(pstmt, session);
    }
  }

  /**
   * Marks an icon as outdated in a single update keyed only by its id. An unknown id is not
   * reported.
   */
  @Override
  public void outdateIcon(SessionToken session, UUID id)
  {
    ArgChecks.notNull(session, "session");
    ArgChecks.notNull(id, "id");

    PreparedStatement pstmt = null;
    try
    {
      ExtendedConnection con = getTxManager().startTransaction(session, false);

      pstmt = con.prepareStatement(Queries.IconQuery.outdateIcon);
      int col = 0;
      col++;
      setUUID(pstmt, col, id);

      pstmt.executeUpdate();
      getTxManager().finishTransaction(pstmt, session);
    }
    catch (SQLException ex)
    {
      String msg = "An error occurred while accessing the database in the activity repository!";
      throw new InternalServiceException(msg, ex);
    }
    finally
    {
      getTxManager().closeTransaction(pstmt, session);
    }
  }

  /**
   * Existence check that discards the descriptor and relies on getLatestIconDescriptor throwing
   * UnknownEntityException when the icon is missing.
   */
  void ensureIconExists(SessionToken session, UUID id)
  {
    getLatestIconDescriptor(session, id);
  }

  /**
   * Branch-aware existence check. It succeeds if the icon is visible in the branch or as released
   * at the branch's base revision.
   */
  void ensureIconExists(SessionToken session, UUID id, long branchNo)
  {
    getDevelopmentIconDescriptor(session, id, branchNo);
  }

  /**
   * Builds, but does not throw, the not-found error for released lookups. data=true selects the
   * wording that also mentions the requested dimension.
   */
  private UnknownEntityException newEntityNotExistingException(UUID id, boolean data)
  {
    String msg;
    if (data)
      msg = "The Icon '%s' or the requested dimension do not exist (as released or outdated)!";
    else
      msg = "The Icon '%s' does not exist (as released or outdated)!";

    msg = String.format(msg, id);
    return new UnknownEntityException(msg);
  }

  /**
   * Same as above for branch lookups, with the branch number filled into the second %d-free slot
   * of the format as a decimal.
   */
  private UnknownEntityException newEntityNotExistingExceptionDev(UUID id, long branchNo, boolean data)
  {
    String msg;

    if (data)
      msg = "The Icon '%s' or the requested dimension do not exist (as released, outdated or in branch #%d)!";
    else
      msg = "The Icon '%s' does not exist (as released, outdated or in branch #%d)!";

    msg = String.format(msg, id, branchNo);
    return new UnknownEntityException(msg);
  }

  /**
   * Revision-based variant. The id fills %s and the revision number fills %d.
   */
  private UnknownEntityException newEntityNotExistingException(UUID id, long revisionNo, boolean data)
  {
    String msg;

    if (data)
      msg = "The Icon '%s' or the requested dimension do not exist in revision #%d!";
    else
      msg = "The Icon '%s' does not exist in revision #%d!";

    msg = String.format(msg, id, revisionNo);
    return new UnknownEntityException(msg);
  }

  /**
   * Counts the branch rows of an icon and reports true when the count in the first column is above
   * zero. The result set is read without checking how many rows it has.
   */
  private boolean iconChangedInBranch(Connection con, UUID id, long branchNo) throws SQLException
  {
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try
    {
      pstmt = con.prepareStatement(Queries.IconQuery.iconChangedInBranch);
      int col = 0;
      col++;
      col = setUUID(pstmt, col, id);
      col++;
      pstmt.setLong(col, branchNo);
      rs = pstmt.executeQuery();
      rs.next();
      boolean result = rs.getInt(1) > 0;

      // Closed explicitly on success. closeQuietly in the finally block covers paths where an
      // exception left them open.
      rs = getTxManager().close(rs);
      pstmt = getTxManager().close(pstmt);
      return result;
    }
    finally
    {
      getTxManager().closeQuietly(rs, pstmt);
    }
  }

  /**
   * Looks up the internal row id of an icon's branch-local copy and returns -1 when none exists.
   * Callers compare against zero, so -1 is the only not-found value.
   */
  private long iconIdInBranch(Connection con, UUID id, long branchNo) throws SQLException
  {
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try
    {
      pstmt = con.prepareStatement(Queries.IconQuery.iconIdInBranch);
      int col = 0;
      col++;
      col = setUUID(pstmt, col, id);
      col++;
      pstmt.setLong(col, branchNo);
      rs = pstmt.executeQuery();
      long result;
      // Only the first row is read. If there is no row, the -1 sentinel is returned.
      if (rs.next())
        result = rs.getLong(1);
      else
        result = -1;

      rs = getTxManager().close(rs);
      pstmt = getTxManager().close(pstmt);
      return result;
    }
    finally
    {
      getTxManager().closeQuietly(rs, pstmt);
    }
  }

  // ------------------------------------------------------- reading from DB --------------------------------------------------------

  private IconDescriptor readIconDescriptorFromJoin(ResultSet rs)
      throws SQLException, XMLFormatException, IOException
  {
    // Reads one descriptor from a join with one row per stored size, and leaves the cursor on the
    // first row of the next icon or past the end. The header columns are taken from the current
    // row.
    UUID id = getUUID(rs, "id");
    String name = rs.getString("name");
    String description = getStringNN(rs, "description");
    long revisionNo = rs.getLong("revision");
    State state = getState(rs);
    PluginDataContainer pluginData = getPluginData(rs);
    Map<String, String> userAttributes = getUserAttributes(rs);

    List<IconDescriptor.Dimension> dimensionsList = new ArrayList<IconDescriptor.Dimension>();

    // A do-while loop because the caller has already positioned the cursor on the icon's first
    // row. Rows are read until the id changes: for ids A,A,B it collects two sizes and stops on B.
    do
    {
      int width = rs.getInt("width");
      // A NULL width means the outer join found no image data. The descriptor then has an empty
      // dimension array and the cursor is not advanced.
      if (rs.wasNull())
        break;

      int height = rs.getInt("height");
      dimensionsList.add(new IconDescriptor.Dimension(width, height));
    }
    while (rs.next() && getUUID(rs, "id").equals(id));

    Dimension[] dimensions = dimensionsList.toArray(new Dimension[dimensionsList.size()]);

    return getModelFactory().createIconDescriptor(id, name, description, dimensions, revisionNo, state, pluginData,
        userAttributes);
  }

  /**
   * Reads the descriptor header from the row the cursor is on, and loads its sizes with a second
   * getIconSize query on the same connection, so the caller's cursor never moves.
   */
  IconDescriptor readIconDescriptor(ResultSet rs)
      throws SQLException, XMLFormatException, IOException
  {
    UUID id = getUUID(rs, "id");
    String name = rs.getString("name");
    String description = getStringNN(rs, "description");
    long revisionNo = rs.getLong("revision");
    State state = getState(rs);
    PluginDataContainer pluginData = getPluginData(rs);
    Map<String, String> userAttributes = getUserAttributes(rs);

    // Getting the connection from the result set's statement makes the size query run on the
    // connection that produced the row.
    Connection con = rs.getStatement().getConnection();

    PreparedStatement pstmt = null;
    ResultSet dsRs = null;

    try
    {
      pstmt = con.prepareStatement(Queries.IconQuery.getIconSize);
      // getIconSize takes only the icon id, bound at the first placeholder.
      setUUID(pstmt, 1, id);
      dsRs = pstmt.executeQuery();

      List<IconDescriptor.Dimension> dimensionsList = new ArrayList<IconDescriptor.Dimension>();

      // Every returned size row is collected. The first NULL width stops the loop, and any rows
      // after it are ignored.
      while (dsRs.next())
      {
        int width = dsRs.getInt("width");
        if (dsRs.wasNull())
          break;

        int height = dsRs.getInt("height");
        dimensionsList.add(new IconDescriptor.Dimension(width, height));
      }

      dsRs = getTxManager().close(dsRs);
      pstmt = getTxManager().close(pstmt);

      Dimension[] dimensions = dimensionsList.toArray(new Dimension[dimensionsList.size()]);

      return getModelFactory().createIconDescriptor(id, name, description, dimensions, revisionNo, state, pluginData,
          userAttributes);
    }
    finally
    {
      getTxManager().closeQuietly(dsRs, pstmt);
    }

  }

  /**
   * Changeable counterpart of readIconDescriptorFromJoin, with the same row-grouping and cursor
   * behaviour, building a ChangeableIconDescriptor.
   */
  private ChangeableIconDescriptor readChangeableIconDescriptorFromJoin(ResultSet rs)
      throws SQLException, XMLFormatException, IOException
  {
    UUID id = getUUID(rs, "id");
    String name = rs.getString("name");
    String description = getStringNN(rs, "description");
    long revisionNo = rs.getLong("revision");
    State state = getState(rs);
    PluginDataContainer pluginData = getPluginData(rs);
    Map<String, String> userAttributes = getUserAttributes(rs);

    List<IconDescriptor.Dimension> dimensionsList = new ArrayList<IconDescriptor.Dimension>();

    do
    {
      int width = rs.getInt("width");
      if (rs.wasNull())
        break;

      int height = rs.getInt("height");
      dimensionsList.add(new IconDescriptor.Dimension(width, height));
    }
    while (rs.next() && getUUID(rs, "id").equals(id));

    Dimension[] dimensions = dimensionsList.toArray(new Dimension[dimensionsList.size()]);

    return getModelFactory().createChangeableIconDescriptor(id, name, description, dimensions, revisionNo, state,
        pluginData,
        userAttributes);
  }

  /**
   * Changeable counterpart of readIconDescriptor. It runs a separate size query and leaves the
   * caller's cursor where it was.
   */
  ChangeableIconDescriptor readChangeableIconDescriptor(ResultSet rs) throws SQLException, XMLFormatException,
      IOException
  {
    UUID id = getUUID(rs, "id");
    String name = rs.getString("name");
    String description = getStringNN(rs, "description");
    long revisionNo = rs.getLong("revision");
    State state = getState(rs);
    PluginDataContainer pluginData = getPluginData(rs);
    Map<String, String> userAttributes = getUserAttributes(rs);

    Connection con = rs.getStatement().getConnection();

    PreparedStatement pstmt = null;
    ResultSet dsRs = null;

    try
    {
      pstmt = con.prepareStatement(Queries.IconQuery.getIconSize);
      setUUID(pstmt, 1, id);
      dsRs = pstmt.executeQuery();

      List<IconDescriptor.Dimension> dimensionsList = new ArrayList<IconDescriptor.Dimension>();

      while (dsRs.next())
      {
        int width = dsRs.getInt("width");
        if (dsRs.wasNull())
          break;

        int height = dsRs.getInt("height");
        dimensionsList.add(new IconDescriptor.Dimension(width, height));
      }

      dsRs = getTxManager().close(dsRs);
      pstmt = getTxManager().close(pstmt);

      Dimension[] dimensions = dimensionsList.toArray(new Dimension[dimensionsList.size()]);

      return getModelFactory().createChangeableIconDescriptor(id, name, description, dimensions, revisionNo, state,
          pluginData, userAttributes);
    }
    finally
    {
      getTxManager().closeQuietly(dsRs, pstmt);
    }
  }

  /**
   * Returns the raw bytes of the "data" column of the current row.
   */
  private byte[] readIcon(ResultSet rs) throws SQLException
  {
    return rs.getBytes("data");
  }

  // ------------------------------------------------------- writing to DB --------------------------------------------------------

  private int writeIconDescriptor(PreparedStatement pstmt, int firstColumn, IconDescriptor descriptor, long _id,
      Revision revision, Branch branch, State state)
      throws SQLException, IOException
  {
    // Binds the descriptor's columns starting at firstColumn and returns the index of the last
    // bound placeholder. The caller adds one to continue binding.
    int col = firstColumn - 1;

    // Fixed order: internal id, icon UUID, name, description, revision number, branch, state,
    // plugin data, user attributes. Both the insert and the update query depend on it.
    col++;
    pstmt.setLong(col, _id);
    col++;
    col = setUUID(pstmt, col, descriptor.getID());
    col++;
    pstmt.setString(col, descriptor.getName());
    col++;
    pstmt.setString(col, descriptor.getDescription());
    col++;
    // The revision comes from the argument, not the descriptor. The store path passes the branch's
    // base revision here.
    pstmt.setLong(col, revision.getRevision());
    col++;
    setBranch(pstmt, col, branch);
    col++;
    setState(pstmt, col, state);
    col++;
    setPluginData(pstmt, col, descriptor);
    col++;
    setUserAttributes(pstmt, col, descriptor.getUserAttributes());

    return col;
  }
}
