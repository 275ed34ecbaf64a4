/*
 * SSE callback variant; besides the inherited fields, it requires the sseConn UUID.
 */
package de.bellero.ilm.ws.rest.model.worklistmodel;

import java.util.UUID;

import javax.validation.constraints.NotNull;

public class ClientWorklistSseCallbackData extends ClientWorklistCallbackData {

        private static final long serialVersionUID = 1L;

        @NotNull
        public UUID sseConn;
    }
