/*
 * Holds only a worklist id and a client worklist id so that a client worklist can be named for
 * unregistering without a real worklist behind it. Only getID and getClientWorklistId return
 * stored state. Every other interface method returns null, false or an empty array, or does
 * nothing. Equality and hashing depend on the two ids, and Java serialisation of an instance is
 * refused.
 */
package de.bellero.ilm.ws.model.worklistmodel;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.worklistmodel.ClientWorklist;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.ClientWorklistListener;
import de.bellero.adept2.model.worklistmodel.IncrementalWorklistUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistRevision;
import de.bellero.adept2.model.worklistmodel.WorklistUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration;
import de.bellero.adept2.util.HashCalc;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Dummy ClientWorklist instance. It serves as a holder instance for the worklist id and the client
 * worklist id a certain client worklist shall be unregistered for. All other methods return
 * {@code null}, {@code false} or an empty array, or do nothing.
 */
public class UnregisterClientWorklist implements ClientWorklist {

  /**
   * Declared even though writeObject below makes every attempt to serialise an instance fail.
   */
  public static final long serialVersionUID = 1L;

  protected final UUID worklistId;

  protected final long clientWorklistId;


  /**
   * clientWorklistId is unboxed into the primitive field, so passing null throws a
   * NullPointerException here.
   */
  public UnregisterClientWorklist(UUID worklistId, Long clientWorklistId) {
    super();
    this.worklistId = worklistId;
    this.clientWorklistId = clientWorklistId;
  }


  @Override
  public UUID getID() {
    return worklistId;
  }


  @Override
  public long getClientWorklistId() {
    return clientWorklistId;
  }


  @Override
  public QualifiedAgent getAgent() {
    return null;
  }


  @Override
  public WorklistRevision getRevision() {
    return null;
  }


  @Override
  public WorklistUpdateConfiguration getWorklistUpdateConfiguration() {
    return null;
  }


  @Override
  public ClientWorklistItem getWorklistItem(UUID itemID) {
    return null;
  }


  @Override
  public ClientWorklistItem getGroupingWorklistItem(UUID groupId) {
    return null;
  }


  @Override
  public List<ClientWorklistItem> getWorklistItems() {
    return null;
  }


  @Override
  public List<ClientWorklistItem> getWorklistItemGroup(UUID groupId) {
    return null;
  }


  @Override
  public boolean getAggregateGroups() {
    return false;
  }


  @Override
  public void setAggregateGroups(boolean aggregate) {
  }


  @Override
  public List<ClientWorklistItem> getWorklistItemsFlat(boolean includeGroupingItems) {
    return null;
  }


  @Override
  public void updateWorklist(WorklistUpdate update) {
  }


  @Override
  public void updateWorklistIncrementally(UUID worklistId, WorklistRevision srcRevision, long trgtRevision,
      int maxPriority, IncrementalWorklistUpdate update) {
  }


  @Override
  public void addWorklistListener(ClientWorklistListener listener) {
  }


  @Override
  public void removeWorklistListener(ClientWorklistListener listener) {
  }


  @Override
  public ClientWorklistListener[] getWorklistListeners() {
    // Returns a new zero-length array rather than null, so callers can loop over the result
    // without a null check.
    return new ClientWorklistListener[0];
  }


  @Override
  public String getUserAttributeValue(String attributeName) {
    return null;
  }


  @Override
  public void setUserAttributeValue(String attributeName, String attributeValue) {
  }


  @Override
  public void removeUserAttributeValue(String attributeName) {
  }


  @Override
  public Map<String, String> getUserAttributes() {
    return null;
  }


  @Override
  public int hashCode() {
    // Seeded with the ClientWorklist interface class rather than this concrete class, followed by
    // the two ids, so that this hash lines up with ClientWorklist.equals.
    HashCalc hash = new HashCalc(ClientWorklist.class);
    // The worklist ID and the client worklist id are hashed, as ClientWorklist.equals compares both.
    hash.feed(getID());
    hash.feed(getClientWorklistId());
    return hash.hashCode();
  }


  @Override
  public boolean equals(Object obj) {
    // Delegates to the interface's static comparison, so this holder can compare equal to any
    // ClientWorklist that equals accepts.
    return ClientWorklist.equals(this, obj);
  }


  /**
   * Serialisation hook. Enforces that this class is NOT serializable.
   *
   * @param oos the ObjectOutputStream used for serialising this instance
   */
  private void writeObject(ObjectOutputStream oos) throws IOException {
    // Throwing from the serialisation hook aborts writing at this object, so any object graph
    // containing an instance cannot be Java-serialised.
    throw new NotSerializableException(getClass().getName());
  }
}
