/*
 * Rewrites the text of a generated OpenAPI document by plain substring replacement while the
 * swagger spec filter walks it, and drops operations whose path ends in "model-types".
 * filterOpenAPI starts at the document root and descends through info, servers and components.
 * filterOperation handles each kept operation, descending into its parameters, request body,
 * responses and callback operations. Every text field passes through replaceAll with one of two
 * maps from OpenApiVariables: variousRepl for titles, summaries, descriptions and string examples,
 * and extDocRepl for external documentation and server URLs. The models are changed in place, and
 * null parts are skipped at every level.
 */
package de.bellero.ilm.ws.rest.base.service.openapi;

import de.bellero.adept2.base.communication.rest.OpenApiVariables;

import io.swagger.v3.core.filter.AbstractSpecFilter;
import io.swagger.v3.core.model.ApiDescription;
import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.ExternalDocumentation;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.examples.Example;
import io.swagger.v3.oas.models.headers.Header;
import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.parameters.RequestBody;
import io.swagger.v3.oas.models.responses.ApiResponse;
import io.swagger.v3.oas.models.servers.Server;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Pattern;

public class OpenApiFilter extends AbstractSpecFilter {

    @Override
    public Optional<OpenAPI> filterOpenAPI(OpenAPI openApi, Map<String, List<String>> params, Map<String, String> cookies,
            Map<String, List<String>> headers) {
        replaceOpenApi(openApi);
        replaceExternalDoc(openApi.getExternalDocs());
        return super.filterOpenAPI(openApi, params, cookies, headers);
    }

    @Override
    public Optional<io.swagger.v3.oas.models.Operation> filterOperation(io.swagger.v3.oas.models.Operation operation, ApiDescription api,
            Map<String, List<String>> params, Map<String, String> cookies, Map<String, List<String>> headers) {
        Optional<io.swagger.v3.oas.models.Operation> ret;
        // Matching is on the suffix only, so "/types/model-types" and "/x-model-types" are both
        // dropped. An empty Optional tells the spec filter to leave the operation out, and such an
        // operation is never rewritten.
        if(api.getPath().endsWith("model-types")) {
            ret = Optional.empty();
        }
        else {
            // Text is replaced before delegating, so the base filter sees the rewritten operation.
            replaceOperation(operation);
            ret = super.filterOperation(operation, api, params, cookies, headers);
        }
        
        return ret;
    }

    /**
     * Rewrites one operation and everything hanging off it. For callbacks it walks each callback's
     * path items and calls itself on their operations, so nested callbacks at any depth are
     * covered. A null operation is ignored, which is also where the recursion ends.
     */
    protected void replaceOperation(Operation operation) {
        if(null != operation) {
            replaceAll(operation::getSummary, operation::setSummary, OpenApiVariables.variousRepl);
            replaceAll(operation::getDescription, operation::setDescription, OpenApiVariables.variousRepl);            
            replaceExternalDoc(operation.getExternalDocs());
            // Parameters are a list and responses a map; the two replaceValues overloads cover
            // both shapes.
            replaceValues(operation.getParameters(), p -> replaceParameter(p));
            replaceRequestBody(operation.getRequestBody());
            replaceValues(operation.getResponses(), r -> replaceResponse(r));
            Map<String, io.swagger.v3.oas.models.callbacks.Callback> callbacks = operation.getCallbacks();
            if(null != callbacks) {
                for(io.swagger.v3.oas.models.callbacks.Callback cb : callbacks.values()) {
                    Collection<PathItem> pItems = cb.values();
                    if(null != pItems) {
                        for(PathItem pItem : pItems) {
                            Map<PathItem.HttpMethod, Operation> cpOps = pItem.readOperationsMap();
                            if(null != cpOps) {
                                for(Operation cbOp : cpOps.values()) {
                                    replaceOperation(cbOp);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    protected void replaceOpenApi(OpenAPI openApi) {
        if(null != openApi) {
            replaceInfo(openApi.getInfo());
            replaceExternalDoc(openApi.getExternalDocs());
            replaceValues(openApi.getServers(), s -> replaceServer(s));
            replaceComponents(openApi.getComponents());
        }
    }
    
    protected void replaceInfo(Info info) {
        if(null != info) {
            replaceAll(info::getTitle, info::setTitle, OpenApiVariables.variousRepl);
            replaceAll(info::getDescription, info::setDescription, OpenApiVariables.variousRepl);
        }
    }

    protected void replaceExternalDoc(ExternalDocumentation extDoc) {
        if(null != extDoc) {
            replaceAll(extDoc::getDescription, extDoc::setDescription, OpenApiVariables.variousRepl);
            // URLs use the separate extDocRepl map, so the descriptive replacements never touch a
            // link.
            replaceAll(extDoc::getUrl, extDoc::setUrl, OpenApiVariables.extDocRepl);
        }
    }
    
    protected void replaceServer(Server server) {
        if(null != server) {
            replaceAll(server::getDescription, server::setDescription, OpenApiVariables.variousRepl);
            replaceAll(server::getUrl, server::setUrl, OpenApiVariables.extDocRepl);
        }
    }

    /**
     * Only the schemas, responses, parameters, examples, request bodies and headers of the
     * components are visited. Security schemes, links and callbacks keep their text.
     */
    protected void replaceComponents(Components components) {
        if(null != components) {
            replaceValues(components.getSchemas(), s -> replaceSchema(s));
            replaceValues(components.getResponses(), r -> replaceResponse(r));
            replaceValues(components.getParameters(), p -> replaceParameter(p));
            replaceValues(components.getExamples(), e -> replaceExample(e));
            replaceValues(components.getRequestBodies(), b -> replaceRequestBody(b));
            replaceValues(components.getHeaders(), h -> replaceHeader(h));
        }
    }

    protected void replaceParameter(Parameter parameter) {
        if(null != parameter) {
            replaceAll(parameter::getDescription, parameter::setDescription, OpenApiVariables.variousRepl);
            replaceSchema(parameter.getSchema());
            replaceValues(parameter.getExamples(), e -> replaceExample(e));
            replaceValues(parameter.getContent(), t -> replaceMediaType(t));
        }
    }
    
    protected void replaceRequestBody(RequestBody body) {
        if(null != body) {
            replaceAll(body::getDescription, body::setDescription, OpenApiVariables.variousRepl);
            replaceValues(body.getContent(), t -> replaceMediaType(t));
        }
    }
    
    protected void replaceResponse(ApiResponse response) {
        if(null != response) {
            replaceAll(response::getDescription, response::setDescription, OpenApiVariables.variousRepl);
            replaceValues(response.getContent(), t -> replaceMediaType(t));
            replaceValues(response.getHeaders(), h -> replaceHeader(h));
        }
    }
    
    /**
     * Changes only this schema's own description and example, not its property or item schemas. A
     * non-string example is left alone by replaceAllStrings.
     */
    protected void replaceSchema(Schema<?> schema) {
        if(null != schema) {
            replaceAll(schema::getDescription, schema::setDescription, OpenApiVariables.variousRepl);
            replaceAllStrings(schema::getExample, schema::setExample, OpenApiVariables.variousRepl);
        }
    }
    
    protected void replaceExample(Example example) {
        if(null != example) {
            replaceAll(example::getSummary, example::setSummary, OpenApiVariables.variousRepl);
            replaceAll(example::getDescription, example::setDescription, OpenApiVariables.variousRepl);
            replaceAllStrings(example::getValue, example::setValue, OpenApiVariables.variousRepl);
        }
    }
    
    protected void replaceHeader(Header header) {
        if(null != header) {
            replaceAll(header::getDescription, header::setDescription, OpenApiVariables.variousRepl);
            replaceSchema(header.getSchema());
            replaceValues(header.getExamples(), e -> replaceExample(e));
            replaceValues(header.getContent(), t -> replaceMediaType(t));
        }
    }
    
    protected void replaceMediaType(MediaType type) {
        if(null != type) {
            replaceSchema(type.getSchema());
            replaceValues(type.getExamples(), e -> replaceExample(e));
        }
    }
    
    /**
     * Applies the consumer to the map's values only, so keys such as media type names are never
     * rewritten.
     */
    private <V> void replaceValues(Map<String, V> map, Consumer<V> replaceValue) {
        if(null != map && !map.isEmpty()) {
            replaceValues(map.values(), replaceValue);
        }        
    }
    
    private <V> void replaceValues(Collection<V> collection, Consumer<V> replaceValue) {
        if(null != collection && !collection.isEmpty()) {
            collection.forEach(v -> replaceValue.accept(v));
        }
    }
    
    /**
     * Example values are typed Object, and only a String is rewritten, so a number, map or node
     * example stays as it is. The supplier is read twice: once for the type check and once inside
     * replaceAll.
     */
    private void replaceAllStrings(Supplier<Object> from, Consumer<String> to, Map<String, String> replMap) {
        if(null != from && from.get() instanceof String) {
            replaceAll(() -> (String) from.get(), to, replMap);
        }
    }

    /**
     * Applies every entry of replMap in the map's iteration order, each on the result of the
     * previous one, so text inserted by an earlier entry can be matched by a later key. The key is
     * quoted and matched literally, but the value is a regex replacement string, so a $ or
     * backslash in it keeps its group or escape meaning. Example: with {"{app}" -> "ILM"}, "About
     * {app}" becomes "About ILM". Returns the new text, or null when an argument or the text is
     * null.
     */
    public static String replaceAll(Supplier<String> from, Consumer<String> to, Map<String, String> replMap) {
        String ret = null;
        if(null != replMap && null != from && null != to) {
            ret = from.get();
            if(null != ret) {
                for(Map.Entry<String, String> replacement : replMap.entrySet()) {
                    // The contains check skips the regex call when the key does not occur.
                    if(ret.contains(replacement.getKey())) {
                        ret = ret.replaceAll(Pattern.quote(replacement.getKey()), replacement.getValue());
                    }
                }
                // The setter runs for any non-null text, even if no key matched.
                to.accept(ret);
            }
        }
        return ret;
    }
    
}
