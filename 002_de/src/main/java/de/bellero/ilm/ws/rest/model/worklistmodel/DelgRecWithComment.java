/*
 * Delegation payload: a non-empty recipient list whose qualified agents are each validated, plus a
 * comment.
 */
package de.bellero.ilm.ws.rest.model.worklistmodel;

import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;

import java.io.Serializable;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;

public class DelgRecWithComment implements Serializable {

        private static final long serialVersionUID = 1L;

        /** The recipients of activities which are to be delegated. */
        @NotEmpty
        public List<@Valid QualifiedAgent> recipients;
        /**
         * Unconstrained, so null or an empty string passes validation.
         */
        public String comment;
    }
