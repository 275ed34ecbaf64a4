package de.bellero.ilm.ws.rest.model.worklistmodel;

import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;

import java.io.Serializable;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

/**
 * Request body for an absence: who is absent, for what period, and which substitution rule
 * applies.
 */
public class AbsenceData implements Serializable {

        private static final long serialVersionUID = 1L;

        /** The absentee */
        @NotNull
        @Valid
        public QualifiedAgent absentee;
        /** The start of the period of absence */
        @Default("0")
        public Long from;
        /** The end of the period of absence */
        @Default("0")
        public Long to;
        /** Name of substitution rule */
        @NotBlank
        public String substitutionRule;
    }
