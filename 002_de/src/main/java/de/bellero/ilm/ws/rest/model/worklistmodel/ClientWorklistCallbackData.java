/*
 * Abstract base for client worklist callback registrations, which are read and written as
 * polymorphic JSON. Jackson selects the REST or SSE subtype from the subClass property, and each
 * instance fills that property with its own class name.
 */
package de.bellero.ilm.ws.rest.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.model.worklistmodel.WorklistRevision;

import java.io.Serializable;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "subClass", visible = true)
@JsonSubTypes({ @JsonSubTypes.Type(ClientWorklistRestCallbackData.class), @JsonSubTypes.Type(ClientWorklistSseCallbackData.class) })
public abstract class ClientWorklistCallbackData implements Serializable {

        private static final long serialVersionUID = 1L;

        // Defaults to the runtime simple class name, which Jackson's name-based type ids match, so
        // renaming a subclass changes the accepted JSON value.
        @NotBlank
        public String subClass = this.getClass().getSimpleName();

        @NotNull
        public UUID id;
        @NotNull
        public Long clientWorklistId;
        @NotNull
        @Valid
        public QualifiedAgent agent;
        @NotNull
        @Valid
        public WorklistRevision revision;
        @NotNull
        @Valid
        public WorklistUpdateConfiguration wuConf;
    }
