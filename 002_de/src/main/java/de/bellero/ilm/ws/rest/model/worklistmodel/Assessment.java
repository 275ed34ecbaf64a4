package de.bellero.ilm.ws.rest.model.worklistmodel;

import java.util.List;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

    /**
     * Item UUID with the weights to assess it against. A null or empty weight list passes
     * validation.
     */
    public class Assessment {

        /**
         * This class does not implement Serializable, so this field has no effect.
         */
        private static final long serialVersionUID = 1L;

        /** The UUID of the item for which assessments are to be done. */
        @NotNull
        public UUID itemId;
        /** The weights taken into consideration in the assessment */
        public List<@Valid QaAssessment> weights;
    }
