/*
 * REST callback variant; besides the inherited fields, it requires a worklistCallback URL.
 */
package de.bellero.ilm.ws.rest.model.worklistmodel;

import java.net.URL;

import javax.validation.constraints.NotNull;

public class ClientWorklistRestCallbackData extends ClientWorklistCallbackData {

        private static final long serialVersionUID = 1L;

        @NotNull
        public URL worklistCallback;
    }
