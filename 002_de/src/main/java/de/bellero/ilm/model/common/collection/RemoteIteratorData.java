/*
 * Base payload for one page of a remote iterator: the iterator's ID, the remaining alive time in
 * ms, a dropped flag, and a typed content list reached through abstract accessors.
 * RemoteIteratorHandler fills a fresh instance from its dataCreator on each request. When the
 * iterator is dropped, it sets remAliveTime to 0 and leaves iteratorId null. Otherwise it sets the
 * ID and the newly extended alive time, so a client can tell from dropped whether it still has to
 * drop the iterator itself. The subClass field carries the concrete type name, which lets JSON and
 * XML readers rebuild the right subclass.
 */
package de.bellero.ilm.model.common.collection;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.bellero.ilm.base.sessionmanagement.QaRemoteIteratorData;
import de.bellero.ilm.base.sessionmanagement.RaRemoteIteratorData;
import de.bellero.ilm.core.logmanager.logs.ErrorDataRemoteIteratorData;
import de.bellero.ilm.core.logmanager.logs.ExecHistEntryRemoteIteratorData;
import de.bellero.ilm.core.logmanager.logs.WorkHistEntryRemoteIteratorData;
import de.bellero.ilm.core.processmanager.TemplKindRemoteIteratorData;
import de.bellero.ilm.model.execution.EcRemoteIteratorData;
import de.bellero.ilm.model.orgmodel.EntityRemoteIteratorData;
import de.bellero.ilm.model.processmodel.InstIdPairRemoteIteratorData;
import de.bellero.ilm.model.processmodel.InstIdRemoteIteratorData;
import de.bellero.ilm.model.processmodel.InstRefRemoteIteratorData;
import de.bellero.ilm.model.processmodel.InstRemoteIteratorData;
import de.bellero.ilm.model.processmodel.InstStatusRemoteIteratorData;
import de.bellero.ilm.model.processmodel.TemplIdRemoteIteratorData;
import de.bellero.ilm.model.processmodel.TemplRefRemoteIteratorData;
import de.bellero.ilm.model.processmodel.TemplRemoteIteratorData;
import de.bellero.ilm.model.processmodel.TemplStatusRemoteIteratorData;
import de.bellero.ilm.model.resourcemodel.IdUdtRemoteIteratorData;
import de.bellero.ilm.model.resourcemodel.ResInstRemoteIteratorData;
import de.bellero.ilm.model.resourcemodel.ResRemoteIteratorData;
import de.bellero.ilm.model.runtimeenvironment.AsRemoteIteratorData;
import de.bellero.ilm.model.runtimeenvironment.NsRemoteIteratorData;
import de.bellero.ilm.model.runtimeenvironment.ScRemoteIteratorData;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * The XML schema type name is fixed here, so it does not depend on how JAXB would derive it from
 * the Java class name.
 */
@XmlType(name = "RemoteIteratorData")
@XmlSeeAlso({ //
      // InitialRemoteIteratorData is listed as well. It declares its own @XmlSeeAlso, so JAXB
      // reaches the initial-response subclasses through it in addition to the page-response
      // subclasses listed here.
      InitialRemoteIteratorData.class, //
      QaRemoteIteratorData.class, //
      RaRemoteIteratorData.class, //
      EntityRemoteIteratorData.class, //
      EcRemoteIteratorData.class, //
      InstIdPairRemoteIteratorData.class, //
      InstIdRemoteIteratorData.class, //
      InstRefRemoteIteratorData.class, //
      InstRemoteIteratorData.class, //
      InstStatusRemoteIteratorData.class, //
      TemplIdRemoteIteratorData.class, //
      TemplRefRemoteIteratorData.class, //
      TemplRemoteIteratorData.class, //
      TemplStatusRemoteIteratorData.class, //
      TemplKindRemoteIteratorData.class, //
      IdUdtRemoteIteratorData.class, //
      ResRemoteIteratorData.class, //
      ResInstRemoteIteratorData.class, //
      AsRemoteIteratorData.class, //
      NsRemoteIteratorData.class, //
      ScRemoteIteratorData.class, //
      ErrorDataRemoteIteratorData.class, //
      ExecHistEntryRemoteIteratorData.class, //
      WorkHistEntryRemoteIteratorData.class//
})
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "subClass", visible = true)
@JsonSubTypes({ //
      // With EXISTING_PROPERTY, Jackson writes no extra type property on output and relies on the
      // value already held in the subClass field. visible=true leaves the value read from the
      // input in that field instead of consuming it. Each concrete page type must appear in this
      // list, or JSON carrying its name cannot be turned back into an object through this base
      // type.
      @Type(InitialRemoteIteratorData.class), //
      @Type(QaRemoteIteratorData.class), //
      @Type(RaRemoteIteratorData.class), //
      @Type(EntityRemoteIteratorData.class), //
      @Type(EcRemoteIteratorData.class), //
      @Type(InstIdPairRemoteIteratorData.class), //
      @Type(InstIdRemoteIteratorData.class), //
      @Type(InstRefRemoteIteratorData.class), //
      @Type(InstRemoteIteratorData.class), //
      @Type(InstStatusRemoteIteratorData.class), //
      @Type(TemplIdRemoteIteratorData.class), //
      @Type(TemplRefRemoteIteratorData.class), //
      @Type(TemplRemoteIteratorData.class), //
      @Type(TemplStatusRemoteIteratorData.class), //
      @Type(TemplKindRemoteIteratorData.class), //
      @Type(IdUdtRemoteIteratorData.class), //
      @Type(ResRemoteIteratorData.class), //
      @Type(ResInstRemoteIteratorData.class), //
      @Type(AsRemoteIteratorData.class), //
      @Type(NsRemoteIteratorData.class), //
      @Type(ScRemoteIteratorData.class), //
      @Type(ErrorDataRemoteIteratorData.class), //
      @Type(ExecHistEntryRemoteIteratorData.class), //
      @Type(WorkHistEntryRemoteIteratorData.class)//
})
public abstract class RemoteIteratorData<T> implements Serializable {

   // The explicit value fixes the Java serialization identity, so compatible changes to this class
   // keep earlier serialized data readable. Changing it breaks deserialization of instances
   // written before.
   private static final long serialVersionUID = 1L;
   /**
    * The concrete class name of the instance. Automatically set on construction. <br>
    * This field is needed to ensure round-trips via REST. Its value must not be modified.
    */
   @NotBlank
   @XmlElement(required = true)
   public String             subClass         = this.getClass().getSimpleName();
   /**
    * The iterator's ID.
    */
   public UUID               iteratorId;
   /**
    * The remaining alive time in ms.
    */
   @NotNull
   @XmlElement(required = true)
   public Long               remAliveTime;
   /**
    * This flag indicates that the remote iterator was dropped on the server side and does not need to be dropped by the client.
    */
   @NotNull
   @XmlElement(required = true)
   public Boolean            dropped;




   /**
    * @return The content of the iterator.
    */
   @XmlTransient
   @JsonIgnore
   public abstract List<@Valid T> getContentAbstract();




   /**
    * Set the content.
    *
    * @param content
    *           The content.
    */
   public abstract void setContentAbstract(List<@Valid T> content);
}
