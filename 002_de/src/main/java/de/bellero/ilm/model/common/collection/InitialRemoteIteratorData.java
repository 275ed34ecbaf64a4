/*
 * Base type for the first response of a remote iterator. It adds the snapshot and forwardOnly
 * flags to the ID, alive time, dropped flag and content inherited from RemoteIteratorData.
 * RemoteIteratorHandler.init builds it from initDataCreator and copies both flags straight from
 * the wrapped RemoteIterator. JAXB learns the concrete subclasses through @XmlSeeAlso. Jackson
 * selects the subclass from the existing "subClass" property, which stays visible on the object
 * after reading. Each concrete subtype holds the typed content list and exposes it through the
 * abstract accessors it inherits.
 */
package de.bellero.ilm.model.common.collection;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.bellero.ilm.base.sessionmanagement.QaInitialRemoteIteratorData;
import de.bellero.ilm.base.sessionmanagement.RaInitialRemoteIteratorData;
import de.bellero.ilm.core.logmanager.logs.ErrorDataInitialRemoteIteratorData;
import de.bellero.ilm.core.logmanager.logs.ExecHistEntryInitialRemoteIteratorData;
import de.bellero.ilm.core.logmanager.logs.WorkHistEntryInitialRemoteIteratorData;
import de.bellero.ilm.core.processmanager.TemplKindInitialRemoteIteratorData;
import de.bellero.ilm.model.execution.EcInitialRemoteIteratorData;
import de.bellero.ilm.model.orgmodel.EntityInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.InstIdInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.InstIdPairInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.InstInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.InstRefInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.InstStatusInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.TemplIdInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.TemplInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.TemplRefInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.TemplStatusInitialRemoteIteratorData;
import de.bellero.ilm.model.resourcemodel.IdUdtInitialRemoteIteratorData;
import de.bellero.ilm.model.resourcemodel.ResInitialRemoteIteratorData;
import de.bellero.ilm.model.resourcemodel.ResInstInitialRemoteIteratorData;
import de.bellero.ilm.model.runtimeenvironment.AsInitialRemoteIteratorData;
import de.bellero.ilm.model.runtimeenvironment.NsInitialRemoteIteratorData;
import de.bellero.ilm.model.runtimeenvironment.ScInitialRemoteIteratorData;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Result of an iterator's initialization.
 *
 * @param <T>
 *          An iterator's data type;
 */
@XmlType(name = "InitialRemoteIteratorData")
@XmlSeeAlso({ //
      // Listing these subclasses lets a JAXB context built for this base type also bind each
      // concrete initial-response form. A new subtype has to be added here, or that context will
      // not know it and cannot marshal or unmarshal it through this base type.
      QaInitialRemoteIteratorData.class, //
      RaInitialRemoteIteratorData.class, //
      EntityInitialRemoteIteratorData.class, //
      EcInitialRemoteIteratorData.class, //
      InstIdPairInitialRemoteIteratorData.class, //
      InstIdInitialRemoteIteratorData.class, //
      InstRefInitialRemoteIteratorData.class, //
      InstInitialRemoteIteratorData.class, //
      InstStatusInitialRemoteIteratorData.class, //
      TemplIdInitialRemoteIteratorData.class, //
      TemplRefInitialRemoteIteratorData.class, //
      TemplInitialRemoteIteratorData.class, //
      TemplStatusInitialRemoteIteratorData.class, //
      TemplKindInitialRemoteIteratorData.class, //
      IdUdtInitialRemoteIteratorData.class, //
      ResInitialRemoteIteratorData.class, //
      ResInstInitialRemoteIteratorData.class, //
      AsInitialRemoteIteratorData.class, //
      NsInitialRemoteIteratorData.class, //
      ScInitialRemoteIteratorData.class, //
      ErrorDataInitialRemoteIteratorData.class, //
      ExecHistEntryInitialRemoteIteratorData.class, //
      WorkHistEntryInitialRemoteIteratorData.class//
})
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "subClass", visible = true)
@JsonSubTypes({ //
      // Jackson matches the incoming subClass value against the names of these registered types.
      // With Id.NAME, and unless a subtype declares its own @JsonTypeName, that name is the
      // unqualified class name. This is exactly what the subClass field receives from
      // getSimpleName on construction, which makes JSON round-trips work. A subtype missing from
      // this list cannot be deserialized through this base type. Repeated entries refer to the
      // same class and add no further subtype.
      @Type(QaInitialRemoteIteratorData.class), //
      @Type(AsInitialRemoteIteratorData.class), //
      @Type(QaInitialRemoteIteratorData.class), //
      @Type(RaInitialRemoteIteratorData.class), //
      @Type(EntityInitialRemoteIteratorData.class), //
      @Type(EcInitialRemoteIteratorData.class), //
      @Type(InstIdPairInitialRemoteIteratorData.class), //
      @Type(InstIdInitialRemoteIteratorData.class), //
      @Type(InstRefInitialRemoteIteratorData.class), //
      @Type(InstInitialRemoteIteratorData.class), //
      @Type(InstStatusInitialRemoteIteratorData.class), //
      @Type(TemplIdInitialRemoteIteratorData.class), //
      @Type(TemplRefInitialRemoteIteratorData.class), //
      @Type(TemplInitialRemoteIteratorData.class), //
      @Type(TemplStatusInitialRemoteIteratorData.class), //
      @Type(TemplKindInitialRemoteIteratorData.class), //
      @Type(IdUdtInitialRemoteIteratorData.class), //
      @Type(ResInitialRemoteIteratorData.class), //
      @Type(ResInstInitialRemoteIteratorData.class), //
      @Type(AsInitialRemoteIteratorData.class), //
      @Type(NsInitialRemoteIteratorData.class), //
      @Type(ScInitialRemoteIteratorData.class), //
      @Type(ErrorDataInitialRemoteIteratorData.class), //
      @Type(ExecHistEntryInitialRemoteIteratorData.class), //
      @Type(WorkHistEntryInitialRemoteIteratorData.class)//
})
public abstract class InitialRemoteIteratorData<T> extends RemoteIteratorData<T> {

   // The explicit value fixes the Java serialization identity, so a recompile alone does not make
   // instances serialized earlier unreadable. Changing it would make them fail to deserialize.
   private static final long serialVersionUID = 1L;
   /**
    * The iterator is known to be a snapshot.
    */
   @NotNull
   @XmlElement(required = true)
   public Boolean            snapshot;
   /**
    * The iterator can only be iterated over in one direction.
    */
   @NotNull
   @XmlElement(required = true)
   public Boolean            forwardOnly;
}
