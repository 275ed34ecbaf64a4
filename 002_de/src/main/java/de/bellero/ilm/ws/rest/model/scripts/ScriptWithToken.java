/*
 * Adds to the script model a required token, which the OpenAPI schema describes as base64 byte
 * data.
 */
package de.bellero.ilm.ws.rest.model.scripts;

import de.bellero.ilm.model.scripts.Script;

import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.NotNull;

public class ScriptWithToken extends Script {

        private static final long serialVersionUID = 1L;

        @NotNull
        @Schema(format = "byte")
        public String token;
    }
