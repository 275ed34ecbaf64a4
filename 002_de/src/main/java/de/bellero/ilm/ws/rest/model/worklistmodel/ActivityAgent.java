/*
 * Request payload that binds an activity instance reference to a qualified agent; both are
 * required, and @Valid validates each in depth.
 */
package de.bellero.ilm.ws.rest.model.worklistmodel;

import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.model.processmodel.EbpInstanceReference;

import java.io.Serializable;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

public class ActivityAgent implements Serializable {

        private static final long serialVersionUID = 1L;

        /** The activity */
        @NotNull
        @Valid
        public EbpInstanceReference activity;
        /** the agent */
        @NotNull
        @Valid
        public QualifiedAgent agent;
    }
