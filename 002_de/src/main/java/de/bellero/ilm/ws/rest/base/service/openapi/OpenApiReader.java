/*
 * Builds the OpenAPI model from JAX-RS resource classes by extending the swagger jaxrs2 Reader.
 * setApplication must run first: it takes the requested API level, the sort flag, the Javadoc base
 * URL and the default-value replacements from the application properties, and creates the
 * Enricher. read(Set, Map) reads only classes marked with Resource and, when sorting is requested,
 * orders the tags, servers, paths and component maps by name. During the base reader's walk,
 * parseMethod drops methods above the requested API level and adapts the rest: tag, Javadoc link,
 * header-data note, composed-schema types and callbacks. Tag descriptions collected per method in
 * subResTags become Tag entries in the per-class read.
 */
package de.bellero.ilm.ws.rest.base.service.openapi;

import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.databind.introspect.AnnotatedMethod;

import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.reflection.ReflectionTools;

import io.swagger.v3.core.converter.ModelConverters;
import io.swagger.v3.jaxrs2.Reader;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.integration.api.OpenAPIConfiguration;
import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.ExternalDocumentation;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.Paths;
import io.swagger.v3.oas.models.media.ComposedSchema;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.parameters.RequestBody;
import io.swagger.v3.oas.models.responses.ApiResponses;
import io.swagger.v3.oas.models.security.SecurityRequirement;
import io.swagger.v3.oas.models.servers.Server;
import io.swagger.v3.oas.models.tags.Tag;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Application;

public class OpenApiReader extends Reader {

    /**
     * Shared by all readers in the JVM. The ModelConverters instance is global, so only the first
     * reader that runs setApplication gets its Enricher added as a converter; the enrichers of
     * later readers still serve their own addDeclaredResponses calls.
     */
    protected static final AtomicBoolean MODEL_CONVERTER_REGISTERED = new AtomicBoolean();

    /**
     * Highest API level to document; requiredApiLevel rejects methods with a higher level.
     */
    protected int apiLevel;
    protected boolean sorted;

    /**
     * Prefix for generated Javadoc links; while it is null, setExtDocUrl adds none.
     */
    protected String javadocServletBaseUrl;

    protected Enricher enricher;

    /**
     * Maps tag name to description. setTag fills it for each adapted operation, and the per-class
     * read turns it into Tag entries. It lives as long as the reader, so names seen in earlier
     * classes are carried along.
     */
    protected final Map<String, String> subResTags = new HashMap<>();

    public OpenApiReader() {
        super();
    }

    public OpenApiReader(OpenAPI openAPI) {
        super(openAPI);
    }

    public OpenApiReader(OpenAPIConfiguration openApiConfiguration) {
        super(openApiConfiguration);
    }

    /**
     * The level and the sort flag arrive as ThreadLocals under the property keys, so their values
     * are taken from the calling thread. An absent property or an empty ThreadLocal falls back to
     * the default level and to unsorted output, and the casts expect an Integer and a Boolean
     * inside.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void setApplication(Application app) {
        super.setApplication(app);

        Map<String, Object> props = app.getProperties();
        this.apiLevel = (int) Optional.ofNullable(props.get("OA_RequestedApiLevel")).map(o -> (ThreadLocal<Object>) o)
                .map(tl -> tl.get()).orElse(ApiLevel.DEFAULT_API_LEVEL.intValue());

        this.sorted = (boolean) Optional.ofNullable(props.get("OA_RequestedSorted")).map(o -> (ThreadLocal<Object>) o)
                .map(tl -> tl.get()).orElse(Boolean.FALSE);

        this.javadocServletBaseUrl = Optional.ofNullable(props.get("OA_JavadocServletBaseUrl"))
                .map(o -> (String) o).orElse(null);

        Map<String, String> defValueRepl = Optional.ofNullable(props.get("OA_DefValueRepl"))
                .map(o -> (Map<String, String>) o).orElse(Collections.emptyMap());

        this.enricher = new Enricher(defValueRepl);

        // The synchronized block together with compareAndSet registers the converter at most once,
        // however many readers are configured at the same time.
        synchronized (MODEL_CONVERTER_REGISTERED) {
            if(MODEL_CONVERTER_REGISTERED.compareAndSet(false, true)) {
                ModelConverters.getInstance().addConverter(this.enricher);
            }
        }
    }

    @Override
    public OpenAPI read(Set<Class<?>> classes, Map<String, Object> resources) {
        // A LinkedHashSet keeps the caller's class order; classes without the Resource annotation
        // are not read at all.
        Set<Class<?>> set = new LinkedHashSet<>(classes.size());

        for (Class<?> cls : classes) {
            if (cls.isAnnotationPresent(Resource.class)) {
                set.add(cls);
            }
        }

        OpenAPI ret = super.read(set, resources);
        // Sorting is applied to the finished model; tags are sorted in place by name and servers
        // by URL.
        if(this.sorted && null != ret) {
            List<Tag> tags = ret.getTags();
            if(null != tags) {
                Collections.sort(tags, new StringTools.GenericStringComparator<>(t -> t.getName()));
            }
            List<Server> servers = ret.getServers();
            if(null != servers) {
                Collections.sort(servers, new StringTools.GenericStringComparator<>(s -> s.getUrl()));
            }

            sort(ret.getPaths());

            Components c = ret.getComponents();
            if(null != c) {
                sort(c.getSchemas());
                sort(c.getResponses());
                sort(c.getParameters());
                sort(c.getExamples());
                sort(c.getRequestBodies());
                sort(c.getHeaders());
                sort(c.getSecuritySchemes());
                sort(c.getLinks());
                sort(c.getCallbacks());
                sort(c.getExtensions());
            }
        }

        return ret;
    }

    /**
     * Per-class read, also reached recursively from addCallbacks. The steps after the base read
     * patch its result: the root Javadoc link, removal of the placeholder schema, and tags.
     */
    @SuppressWarnings("rawtypes")
    @Override
    public OpenAPI read(Class<?> cls, String parentPath, String parentMethod, boolean isSubresource, RequestBody parentRequestBody,
            ApiResponses parentResponses, Set<String> parentTags, List<Parameter> parentParameters,
            Set<Class<?>> scannedResources) {
        OpenAPI ret = super.read(cls, parentPath, parentMethod, isSubresource, parentRequestBody, parentResponses, parentTags,
                parentParameters, scannedResources);

        setExtDocUrl(ret::getExternalDocs, ret::setExternalDocs, () -> ReflectionTools.getJavadocRefString(cls));

        // The schema registered for OperationResponse.DefaultResponsePlaceholder is removed by its
        // simple name. Through the Optional chain, missing components or a missing schema map make
        // this a no-op.
        Optional.ofNullable(ret.getComponents()).map(c -> c.getSchemas())
                .map(s -> s.remove(OperationResponse.DefaultResponsePlaceholder.class.getSimpleName()));

        List<Tag> tags = ret.getTags();

        // A tag the result already has is dropped from subResTags, so it is not added a second
        // time and does not come back on later reads.
        if(null != tags && !tags.isEmpty()) {
            for(Tag tag : tags) {
                this.subResTags.remove(tag.getName());
            }
        }

        // The remaining names become new Tag entries with the description from the Resource
        // annotation. The map is not cleared, so these names are checked again on every later
        // read.
        for(Map.Entry<String, String> entry : this.subResTags.entrySet()) {
            Tag tag = new Tag();
            tag.name(entry.getKey()).description(entry.getValue());
            ret.addTagsItem(tag);
        }

        return ret;
    }

    @SuppressWarnings("rawtypes")
    @Override
    protected Operation parseMethod(Class<?> cls, Method method, List<Parameter> globalParameters, Produces methodProduces,
            Produces classProduces, Consumes methodConsumes, Consumes classConsumes, List<SecurityRequirement> classSecurityRequirements,
            Optional<ExternalDocumentation> classExternalDocs, Set<String> classTags, List<Server> classServers, boolean isSubresource,
            RequestBody parentRequestBody, ApiResponses parentResponses, JsonView jsonViewAnnotation, ApiResponse[] classResponses,
            AnnotatedMethod annotatedMethod) {
        Operation ret = null;

        // Methods above the requested API level get no operation; null is returned for them.
        if(requiredApiLevel(method)) {
            ret = super.parseMethod(cls, method, globalParameters, methodProduces, classProduces, methodConsumes, classConsumes,
                    classSecurityRequirements, classExternalDocs, classTags, classServers, isSubresource, parentRequestBody,
                    parentResponses, jsonViewAnnotation, classResponses, annotatedMethod);

            // The operation with id "headerData" keeps the base reader's result, with no declared
            // responses added and no adaptation.
            if(!"headerData".equals(ret.getOperationId())) {
                // The callback parses the method again with different class responses.
                ret = this.enricher.addDeclaredResponses(ret, method, classResponses,
                        r -> super.parseMethod(cls, method, globalParameters, methodProduces, classProduces, methodConsumes, classConsumes,
                                classSecurityRequirements, classExternalDocs, classTags, classServers, isSubresource, parentRequestBody,
                                parentResponses, jsonViewAnnotation, r, annotatedMethod));

                adaptOperation(method, ret);
            }
        }

        return ret;
    }

    /**
     * The first ApiLevel found wins, searched on the method, then its return type, then its
     * declaring class; without any, the default level applies. Example: a requested level of 2 and
     * a method annotation of 3 give 2 >= 3, which is false, so the method is left out even if the
     * class says 1.
     */
    protected boolean requiredApiLevel(Method m) {
        ApiLevel al = m.getAnnotation(ApiLevel.class);
        if(null == al) {
            al = m.getReturnType().getAnnotation(ApiLevel.class);
        }
        if(null == al) {
            al = m.getDeclaringClass().getAnnotation(ApiLevel.class);
        }

        return this.apiLevel >= (int) Optional.ofNullable(al).map(l -> l.value().intValue())
                .orElse(ApiLevel.DEFAULT_API_LEVEL.intValue());
    }

    /**
     * Runs after the declared responses are added, so removeStringTypeFromCompSchema also sees
     * those. addCallbacks comes last because it reads another class through this reader.
     */
    protected void adaptOperation(Method m, Operation o) {
        setTag(m, o);
        setExtDocUrl(o::getExternalDocs, o::setExternalDocs, () -> ReflectionTools.getJavadocRefString(m));
        setHeaderDataDescription(m, o);
        removeStringTypeFromCompSchema(o.getResponses());
        addCallbacks(m, o);
    }

    /**
     * The Resource annotation of the declaring class gives the tag name and description. The
     * description is only stored here and becomes a Tag in read. Methods of classes without this
     * annotation get no tag.
     */
    protected void setTag(Method m, Operation o) {
        Resource resource = m.getDeclaringClass().getAnnotation(Resource.class);
        if(null != resource) {
            String tagName = resource.value();
            String tagDesc = resource.description();
            o.addTagsItem(tagName);
            this.subResTags.put(tagName, tagDesc);
        }
    }

    /**
     * The suppliers and the consumer let the same logic serve both the document root and single
     * operations.
     */
    protected void setExtDocUrl(Supplier<ExternalDocumentation> extDocSupp, Consumer<ExternalDocumentation> extDocCons,
            Supplier<String> javadocRefString) {
        if(null != this.javadocServletBaseUrl) {
            ExternalDocumentation extDoc = extDocSupp.get();

            // A link is set when there is no external doc yet, the existing one has no URL, or its
            // URL is a link set here before (the classes a read reaches are read before it ends, so
            // the outermost class keeps the top-level link). An explicit URL is kept.
            if(null == extDoc || null == extDoc.getUrl() || extDoc.getUrl().startsWith(this.javadocServletBaseUrl)) {
                if(null == extDoc) {
                    extDoc = new ExternalDocumentation();
                    extDocCons.accept(extDoc);
                }

                // The link is the base URL followed directly by the reference string, with no
                // separator added; the reference is computed only when a link is set.
                StringBuilder sb = new StringBuilder(this.javadocServletBaseUrl);
                sb.append(javadocRefString.get());

                extDoc.setUrl(sb.toString());
            }
        }
    }

    /**
     * The default of true means a method whose declaring class has no Resource annotation gets no
     * note; only explicitHeaderParameters = false adds it. Example: "Loads X." becomes "Loads X.
     * This operation has additional header data: x-AF-Accept-Version (optional). See operation
     * /header-data for the corresponding data structures." With SessionHeader, three more headers
     * are listed before the period.
     */
    protected void setHeaderDataDescription(Method m, Operation o) {
        boolean explicitHeaders = (boolean) Optional.ofNullable(m).map(me -> me.getDeclaringClass()).map(c -> c.getAnnotation(Resource.class))
                .map(r -> r.explicitHeaderParameters()).orElse(true);

        if(!explicitHeaders) {
            StringBuilder sb = new StringBuilder(Optional.ofNullable(o.getDescription()).orElse(""));
            if(0 < sb.length()) {
                sb.append(' ');
            }
            sb.append("This operation has additional header data: ");
            sb.append("x-AF-Accept-Version").append(" (optional)");
            if(m.isAnnotationPresent(SessionHeader.class)) {
                sb.append(", ").append("x-AF-Caller-URI").append(" (required, may be a cookie)");
                sb.append(", ").append("x-AF-Security-Token").append(" (required, may be a cookie)");
                sb.append(", ").append("x-AF-Add-UrlEnc-Attr").append(" (optional)");
            }
            sb.append(". See operation /").append("header-data");
            sb.append(" for the corresponding data structures.");

            o.setDescription(sb.toString());
        }
    }

    /**
     * Only the "application/json" content of each response is checked. A composed schema there
     * with a type set has the type cleared; other schemas and media types are untouched.
     */
    protected void removeStringTypeFromCompSchema(ApiResponses responses) {
        if(null != responses && !responses.isEmpty()) {
            for(Map.Entry<String, io.swagger.v3.oas.models.responses.ApiResponse> entry : responses.entrySet()) {
                Optional<Schema<?>> schema = Optional.ofNullable(entry.getValue()).map(r -> r.getContent())
                        .map(c -> c.get("application/json")).map(m -> m.getSchema());

                schema.filter(s -> s instanceof ComposedSchema && null != s.getType()).ifPresent(s -> s.setType(null));
            }
        }
    }

    /**
     * Turns the operations of a callback interface into OpenAPI callbacks of this operation.
     */
    protected void addCallbacks(Method method, Operation o) {
        // the first parameter annotated with Callback determines the callback interface
        Callback cbAnnot = null;
        search:
        for(Annotation[] paramAnnotations : method.getParameterAnnotations()) {
            for(Annotation annot : paramAnnotations) {
                if(Callback.class.equals(annot.annotationType())) {
                    cbAnnot = (Callback) annot;
                    break search;
                }
            }
        }

        // The paths present before reading the interface are snapshotted, so the paths that the
        // read adds can be found as the difference. Those paths are then removed from the paths
        // map, which keeps them out of the top-level paths and leaves them only as callbacks.
        if(null != cbAnnot) {
            Paths paths = getOpenAPI().getPaths();

            Set<String> prevPaths;
            if(null != paths) {
                prevPaths = new HashSet<>(paths.keySet());
            }
            else {
                prevPaths = Collections.emptySet();
            }

            // A fresh parent path, tag set, parameter list and scanned set read the interface as a
            // standalone class. This re-enters the overridden read and parseMethod, so the
            // interface's methods are filtered and adapted too.
            OpenAPI apiWCallback = read(cbAnnot.iFace(), "", null, false, null, null, new LinkedHashSet<>(), new ArrayList<>(),
                    new HashSet<>());

            paths = apiWCallback.getPaths();

            Set<String> callbackPaths = new HashSet<>(paths.keySet());
            callbackPaths.removeAll(prevPaths);

            // In sorted mode the TreeSet and the LinkedHashMap put the callbacks in path order;
            // otherwise the HashMap order is unspecified.
            if(this.sorted) {
                Set<String> sortedSet = new TreeSet<>();
                sortedSet.addAll(callbackPaths);
                callbackPaths = sortedSet;
            }

            Map<String, io.swagger.v3.oas.models.callbacks.Callback> callbackMap;

            if(this.sorted) {
                callbackMap = new LinkedHashMap<>(callbackPaths.size());
            }
            else {
                callbackMap = new HashMap<>(callbackPaths.size());
            }

            for(String path : callbackPaths) {
                PathItem pathItem = paths.remove(path);

                // The callback name is the id of the path item's first operation with its first
                // letter lowercased, e.g. "OnChange" becomes "onChange". If two paths give the
                // same name, only the later one stays in the map.
                StringBuilder sb = new StringBuilder(pathItem.readOperations().get(0).getOperationId());
                char firstChar = sb.charAt(0);
                if(Character.isUpperCase(firstChar)) {
                    sb.setCharAt(0, Character.toLowerCase(firstChar));
                }

                String cbName = sb.toString();

                // The callback URL is the annotation's expression followed directly by the path,
                // e.g. expression "E" and path "/events" give "E/events".
                sb = new StringBuilder(cbAnnot.callbackUrlExpression());
                sb.append(path);

                String url = sb.toString();

                io.swagger.v3.oas.models.callbacks.Callback cb = new io.swagger.v3.oas.models.callbacks.Callback();
                cb.addPathItem(url, pathItem);

                callbackMap.put(cbName, cb);
            }

            // Replaces any callbacks the operation already had.
            o.setCallbacks(callbackMap);
        }
    }

    /**
     * Reorders a LinkedHashMap in place by removing and re-putting each key in TreeSet order,
     * which moves each key to the end; keys {"b","a"} end up as a, b. Any other map is copied into
     * a new sorted LinkedHashMap that only the return value holds, and null stays null. Keys must
     * be non-null, since the TreeSet compares them.
     */
    protected static <T> Map<String, T> sort(Map<String, T> map) {
        Map<String, T> ret = null;

        if(null != map) {
            boolean change = map instanceof LinkedHashMap;
            if(change) {
                ret = map;
            }
            else {
                ret = new LinkedHashMap<>();
            }

            Set<String> sorted = new TreeSet<>(map.keySet());
            for(String key : sorted) {
                ret.put(key, change ? map.remove(key) : map.get(key));
            }
        }

        return ret;
    }

}
