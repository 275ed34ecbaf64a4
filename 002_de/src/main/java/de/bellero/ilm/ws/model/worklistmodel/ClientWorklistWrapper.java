/*
 * Adapts an existing ClientWorklist so that a ClientWorklistCallback learns about worklist
 * changes: most calls go straight to the wrapped list, while the client worklist id is held by the
 * wrapper itself. Full and incremental updates are first announced to the callback and only then
 * applied to the wrapped list. When the callback is revision-aware, the reported revision comes
 * from the callback, converted back through the worklist model factory, instead of from the
 * wrapped list. Equality and hashing follow the ClientWorklist contract, and Java serialization of
 * the wrapper is refused.
 */
package de.bellero.ilm.ws.model.worklistmodel;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.worklistmodel.ClientWorklist;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.ClientWorklistListener;
import de.bellero.adept2.model.worklistmodel.IncrementalWorklistUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;
import de.bellero.adept2.model.worklistmodel.WorklistRevision;
import de.bellero.adept2.model.worklistmodel.WorklistUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration;
import de.bellero.adept2.util.HashCalc;
import de.bellero.ilm.core.worklistmanager.ClientWorklistCallback;
import de.bellero.ilm.core.worklistmanager.ClientWorklistRevRespectingCallback;
import de.bellero.ilm.model.worklistmodel.Transformation;
import de.bellero.ilm.model.worklistmodel.WorklistUpdateNotification;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ClientWorklistWrapper implements ClientWorklist {
   
   /**
    * writeObject below throws on every serialization attempt, so this value never ends up in a
    * written stream.
    */
   public static final long serialVersionUID = 1L;
   
   /**
    * Target of the delegating calls; items, listeners and user attributes live there and are never
    * copied into the wrapper.
    */
   protected final ClientWorklist wrapped;
   protected final long clientWorklistId;
   /**
    * Notified before the wrapped list changes; may also be the source of the revision reported by
    * getRevision.
    */
   protected final ClientWorklistCallback cwc;
   /**
    * Used only in getRevision, to turn the callback's ilm revision back into a WorklistRevision.
    */
   protected final WorklistModelFactory wmf;
   
   /**
    * The id arrives boxed but is stored as a primitive long, so passing null throws a
    * NullPointerException during construction.
    */
   public ClientWorklistWrapper(ClientWorklist cw, Long clientWorklistId, ClientWorklistCallback callback,
         WorklistModelFactory wmf) {
      this.wrapped = cw;
      this.clientWorklistId = clientWorklistId;
      this.cwc = callback;
      this.wmf = wmf;
   }
   
   @Override
   public UUID getID() {
      return wrapped.getID();
   }
   
   @Override
   public long getClientWorklistId() {
      return clientWorklistId;
   }
   
   @Override
   public QualifiedAgent getAgent() {
      return wrapped.getAgent();
   }
   
   @Override
   public WorklistRevision getRevision() {
      WorklistRevision ret;
      
      // Only a ClientWorklistRevRespectingCallback can supply a revision; for any other callback
      // the wrapped list's own revision is returned.
      if (this.cwc instanceof ClientWorklistRevRespectingCallback) {
         ret = Transformation.fromIlm(this.wmf, ((ClientWorklistRevRespectingCallback) this.cwc).getRevision());
      }
      else {
         ret = this.wrapped.getRevision();
      }
      
      return ret;
   }
   
   @Override
   public WorklistUpdateConfiguration getWorklistUpdateConfiguration() {
      return wrapped.getWorklistUpdateConfiguration();
   }
   
   @Override
   public ClientWorklistItem getWorklistItem(UUID itemID) {
      return wrapped.getWorklistItem(itemID);
   }
   
   @Override
   public ClientWorklistItem getGroupingWorklistItem(UUID groupId) {
      return wrapped.getGroupingWorklistItem(groupId);
   }
   
   @Override
   public List<ClientWorklistItem> getWorklistItems() {
      return wrapped.getWorklistItems();
   }
   
   @Override
   public List<ClientWorklistItem> getWorklistItemGroup(UUID groupId) {
      return wrapped.getWorklistItemGroup(groupId);
   }
   
   @Override
   public boolean getAggregateGroups() {
      return wrapped.getAggregateGroups();
   }
   
   @Override
   public void setAggregateGroups(boolean aggregate) {
      wrapped.setAggregateGroups(aggregate);
   }
   
   @Override
   public List<ClientWorklistItem> getWorklistItemsFlat(boolean includeGroupingItems) {
      return wrapped.getWorklistItemsFlat(includeGroupingItems);
   }
   
   @Override
   public void updateWorklist(WorklistUpdate update) {
      // The callback sees the converted update before the wrapped list applies it; if the callback
      // throws, the wrapped list is not updated.
      this.cwc.updateWorklist(Transformation.toIlm(update));
      this.wrapped.updateWorklist(update);
   }
   
   @Override
   public void updateWorklistIncrementally(UUID worklistId, WorklistRevision srcRevision, long trgtRevision,
         int maxPriority, IncrementalWorklistUpdate update) {
      // The notification carries only the worklist id, both revisions and the priority bound, not
      // the IncrementalWorklistUpdate itself; the update goes unchanged to the wrapped list after
      // the callback returns.
      WorklistUpdateNotification wun = new WorklistUpdateNotification();
      wun.worklistId = worklistId;
      wun.sourceRevision = Transformation.toIlm(srcRevision);
      wun.targetRevision = trgtRevision;
      wun.maxPriority = maxPriority;
      this.cwc.updateAvailable(wun);
      this.wrapped.updateWorklistIncrementally(worklistId, srcRevision, trgtRevision, maxPriority, update);
   }
   
   @Override
   public void addWorklistListener(ClientWorklistListener listener) {
      wrapped.addWorklistListener(listener);
   }
   
   @Override
   public void removeWorklistListener(ClientWorklistListener listener) {
      wrapped.removeWorklistListener(listener);
   }
   
   @Override
   public ClientWorklistListener[] getWorklistListeners() {
      return wrapped.getWorklistListeners();
   }
   
   @Override
   public String getUserAttributeValue(String attributeName) {
      return wrapped.getUserAttributeValue(attributeName);
   }
   
   @Override
   public void setUserAttributeValue(String attributeName, String attributeValue) {
      wrapped.setUserAttributeValue(attributeName, attributeValue);
   }
   
   @Override
   public void removeUserAttributeValue(String attributeName) {
      wrapped.removeUserAttributeValue(attributeName);
   }
   
   @Override
   public Map<String, String> getUserAttributes() {
      return wrapped.getUserAttributes();
   }
   
   @Override
   public int hashCode() {
      HashCalc hash = new HashCalc(ClientWorklist.class);
      // Hashes the worklist ID and the client worklist id, as ClientWorklist.equals compares both.
      hash.feed(getID()).feed(getClientWorklistId());
      return hash.hashCode();
   }
   
   @Override
   public boolean equals(Object obj) {
      // Equality follows the ClientWorklist contract.
      return ClientWorklist.equals(this, obj);
   }
   
   /**
    * Java serialization calls this instead of writing fields by default; throwing
    * NotSerializableException with the class name makes any attempt to serialize the wrapper fail.
    */
   private void writeObject(final ObjectOutputStream oos) throws IOException {
      throw new NotSerializableException(this.getClass().getName());
   }
}
