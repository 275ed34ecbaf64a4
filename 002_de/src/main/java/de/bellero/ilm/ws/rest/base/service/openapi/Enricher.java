package de.bellero.ilm.ws.rest.base.service.openapi;

import com.fasterxml.jackson.core.type.ResolvedType;
import com.fasterxml.jackson.databind.type.SimpleType;

import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.OperationResponses;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.ilm.util.IlmException;
import de.bellero.ilm.util.WrappingException;

import io.swagger.v3.core.converter.AnnotatedType;
import io.swagger.v3.core.converter.ModelConverter;
import io.swagger.v3.core.converter.ModelConverterContext;
import io.swagger.v3.core.util.ReflectionUtils;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.media.ComposedSchema;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.responses.ApiResponses;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.validation.constraints.DecimalMax;
import javax.validation.constraints.DecimalMin;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.Negative;
import javax.validation.constraints.NegativeOrZero;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Positive;
import javax.validation.constraints.PositiveOrZero;
import javax.validation.constraints.Size;

/**
 * Additions to the OpenAPI specification.
 */
public class Enricher implements ModelConverter {
	/**
	 * The internal response code to represent any server error.
	 */
	public static final int DEFAULT_SERVER_ERROR_RESPONSE_CODE = -51010;

	/**
	 * The replacement of {@link #DEFAULT_SERVER_ERROR_RESPONSE_CODE} in the final
	 * API specification file.
	 */
	protected static final String DEFAULT_SERVER_ERROR_RESPONSE = "5XX";

	/**
	 * Dynamic replacements for parts of default values in annotations (e.g., for
	 * versioning).
	 */
	protected final Map<String, String> defValueRepl;

	/**
	 * Create the model converter.
	 * 
	 * @param defValueRepl Dynamic replacements for parts of default values in
	 *                     annotations.
	 */
	public Enricher(Map<String, String> defValueRepl) {
		this.defValueRepl = defValueRepl;
	}

	/**
	 * Creates the operation data and adds all possibly declared errors.
	 * 
	 * @param op             the to be filled operation
	 * @param method         the method for which to create the operation
	 * @param classResponses the responses specified at the class level
	 * @param createOp       the function to create the operation
	 * 
	 * @return the created operation
	 */
	public Operation addDeclaredResponses(Operation op, Method method, ApiResponse[] classResponses,
			Function<ApiResponse[], Operation> createOp) {
		Operation ret = op;

		Optional<io.swagger.v3.oas.models.responses.ApiResponse> defResponse = //
				Optional.ofNullable(ret.getResponses()).map(r -> r.getDefault());
		// Only the first content entry of the default response counts; its key becomes the media
		// type of the responses that replace the default.
		Optional<Map.Entry<String, MediaType>> entry = defResponse.map(r -> r.getContent()).map(c -> c.entrySet()) //
				.map(v -> v.iterator().next());
		String mediaType = entry.map(e -> e.getKey()).orElse("application/json");
		Schema<?> defSchema = entry.map(e -> e.getValue()).map(m -> m.getSchema()).orElse(null);

		// The method annotations are applied to the default schema before the operation is
		// rebuilt; applyDefaultResponseSchema later puts this same schema object into placeholder
		// responses.
		applyValidationAnnotations(method.getDeclaredAnnotations(), defSchema);

		List<OperationResponse> declaredResponses = getDeclaredResponses(method);

		Pair<ApiResponse[], Boolean> pair = joinResponses(declaredResponses, mediaType, classResponses);
		// The operation is built again from the joined responses, so any change to the responses
		// must happen on this new operation, not on op.
		ret = createOp.apply(pair.getFirst());

		applyDefaultResponseSchema(ret, defSchema, declaredResponses);

		ApiResponses responses = ret.getResponses();
		if (!pair.getSecond().booleanValue()) {
			String codeString;
			if (null != defSchema) {
				codeString = Integer.toString(200);
			} else {
				codeString = Integer.toString(204);
			}

			if (!responses.containsKey(codeString)) {
				// Without a replacing response the plain default (200 with a default schema, 204
				// without) is kept under its code unless a declared response already uses that
				// code. This get fails if the operation had no default response.
				responses.put(codeString, defResponse.get());
			}
		}

		// replace the internal default error code by the server error range
		String codeString = Integer.toString(DEFAULT_SERVER_ERROR_RESPONSE_CODE);
		if (responses.containsKey(codeString)) {
			// The code is only a key inside this class; the published spec shows the whole server
			// error range under "5XX" instead of the negative number.
			responses.put(DEFAULT_SERVER_ERROR_RESPONSE, responses.remove(codeString));
		}
		// Every default response has been moved to an explicit code by now, so the generic default
		// entry is dropped from the published spec.
		responses.setDefault(null);

		return ret;
	}

	/**
	 * Gets responses defined through {@link OperationResponse}.
	 * 
	 * @param m the method for which to get the responses
	 * 
	 * @return the response annotation
	 */
	protected List<OperationResponse> getDeclaredResponses(Method m) {
		List<OperationResponse> ret = null;

		OperationResponses container = ReflectionUtils.getAnnotation(m, OperationResponses.class);
		if (null != container) {
			OperationResponse[] value = container.value();

			// A container with an empty value gives no responses at all; the repeatable
			// annotations are only read when there is no container.
			if (null != value && 0 < value.length) {
				ret = Arrays.asList(value);
			}
		} else {
			ret = ReflectionUtils.getRepeatableAnnotations(m, OperationResponse.class);
		}

		boolean addDefaultErrorResponse = true;
		if (null != ret) {
			for (OperationResponse resp : ret) {
				// A method that declares the internal server error code itself keeps its own
				// description and classes, and no generic response is added.
				if ((DEFAULT_SERVER_ERROR_RESPONSE_CODE) == resp.statusCode()) {
					addDefaultErrorResponse = false;
					break;
				}
			}
		}

		if (addDefaultErrorResponse) {
			if (null == ret) {
				ret = new ArrayList<>(1);
			} else {
				List<OperationResponse> oldRet = ret;
				// The list is copied into a new one, since the lists from Arrays.asList or the
				// reflection lookup may not accept add.
				ret = new ArrayList<>(oldRet.size() + 1);
				ret.addAll(oldRet);
			}

			Map<String, Object> map = new HashMap<>(3);
			map.put("statusCode", DEFAULT_SERVER_ERROR_RESPONSE_CODE);
			map.put("value", new Class<?>[] { IlmException.class });
			map.put("description", "Server error response for which no specific exception exists.");
			ret.add(createAnnotationInstance(OperationResponse.class, map));
		}

		return ret;
	}

	/**
	 * Applies the default response schema to all {@link OperationResponse}s that
	 * have a {@link OperationResponse.DefaultResponsePlaceholder} as value.
	 * 
	 * @param op                the to be changed operation
	 * @param defSchema         the default schema
	 * @param declaredResponses the responses to be considered
	 */
	protected void applyDefaultResponseSchema(Operation op, Schema<?> defSchema,
			List<? extends OperationResponse> declaredResponses) {
		ApiResponses responses = op.getResponses();

		for (OperationResponse er : declaredResponses) {
			Class<?>[] classes = distinguishClasses(er.value()).getFirst();
			for (int i = 0; classes.length > i; ++i) {
				if (OperationResponse.DefaultResponsePlaceholder.class.equals(classes[i])) {
					// The response is found by its status code as a string, which is how
					// joinResponses registered it.
					io.swagger.v3.oas.models.responses.ApiResponse ar = responses.get(Integer.toString(er.statusCode()));
					Optional<MediaType> mt = Optional.ofNullable(ar).map(r -> r.getContent()) //
							.map(c -> c.get("application/json"));

					// A single placeholder class stands for the whole JSON schema; with several
					// classes only the oneOf entry at the same index is replaced, so oneOf must
					// keep the order of the folded classes.
					if (1 == classes.length) {
						mt.ifPresent(m -> m.setSchema(defSchema));
					} else {
						Schema<?> s = mt.map(m -> m.getSchema()).orElse(null);
						if (null != s) {
							//TODO this entry in oneOf is duplicated - now needed replacements and modifications
							//     after this don't happen to every occurrence ...
							//     - do the breadth first search myself?
							((ComposedSchema) s).getOneOf().set(i, defSchema);
						}
					}
				}
			}
		}
	}

	/**
	 * Joins the given responses together.
	 * 
	 * @param declaredResponses the declared responses
	 * @param defMediaType      the media type that is replaced by this operation
	 * @param classResponses    the responses defined at class level
	 * 
	 * @return the response codes and the information whether any declared response
	 *         replaces the default response
	 */
	protected Pair<ApiResponse[], Boolean> joinResponses(Collection<? extends OperationResponse> declaredResponses,
			String defMediaType, ApiResponse[] classResponses) {
		ApiResponse[] ret = new ApiResponse[declaredResponses.size()];

		Boolean replace = Boolean.FALSE;
		int i = 0;
		for (OperationResponse response : declaredResponses) {
			String mediaType;
			if (response.replacesDefault()) {
				replace = Boolean.TRUE;
				mediaType = defMediaType;
			} else {
				mediaType = "application/json";
			}

			// Exceptions that are not IlmException are folded into one WrappingException entry;
			// the folded classes only show up in the description.
			Pair<Class<?>[], List<Class<?>>> pair = distinguishClasses(response.value());
			Class<?>[] classes = pair.getFirst();

			final io.swagger.v3.oas.annotations.media.Content jsonContent;
			if (0 < classes.length) {
				Map<String, Object> values = new HashMap<>(1);
				// One class is given as the implementation; several become a oneOf, whose order
				// applyDefaultResponseSchema depends on.
				if (1 == classes.length) {
					values.put("implementation", classes[0]);
				} else {
					values.put("oneOf", classes);
				}

				io.swagger.v3.oas.annotations.media.Schema schema = createAnnotationInstance(
						io.swagger.v3.oas.annotations.media.Schema.class, values);

				values = new HashMap<>(2);
				values.put("mediaType", mediaType);
				values.put("schema", schema);

				jsonContent = createAnnotationInstance(io.swagger.v3.oas.annotations.media.Content.class, values);
			} else {
				jsonContent = createAnnotationInstance(//
						io.swagger.v3.oas.annotations.media.Content.class, Collections.emptyMap());
			}

			Map<String, Object> values = new HashMap<>(3);
			values.put("responseCode", Integer.toString(response.statusCode()));
			values.put("description", getDescription(response.description(), pair.getSecond()));

			if (response.allowPlainText()) {
				Map<String, Object> textValues = new HashMap<>(1);
				textValues.put("type", "string");
				io.swagger.v3.oas.annotations.media.Schema schema = createAnnotationInstance(
						io.swagger.v3.oas.annotations.media.Schema.class, textValues);

				textValues = new HashMap<>(2);
				textValues.put("mediaType", "text/plain");
				textValues.put("schema", schema);
				io.swagger.v3.oas.annotations.media.Content textContent = createAnnotationInstance(
						io.swagger.v3.oas.annotations.media.Content.class, textValues);

				values.put("content", ArrayTools.toArray(//
						new io.swagger.v3.oas.annotations.media.Content[] { jsonContent, textContent }));
			} else {
				values.put("content", ArrayTools.toArray(//
						new io.swagger.v3.oas.annotations.media.Content[] { jsonContent }));
			}

			ret[i++] = createAnnotationInstance(ApiResponse.class, values);
		}

		if (null != classResponses) {
			// Class-level responses come before the method's own, so a method response with the
			// same code can follow a class one.
			ret = ArrayTools.join(new ApiResponse[][] { classResponses, ret });
		}

		return new Pair<>(ret, replace);
	}

	/**
	 * Distinguishes {@link IlmException}-compatible classes from other classes.
	 * 
	 * @param value the array of classes to be distinguished
	 * 
	 * @return the distinguished classes, the first entry in the pair are all the
	 *         relevant classes in their given order, with a single
	 *         {@link WrappingException} at the position of the first exception
	 *         that is not an IlmException, the second all exceptions wrapped by
	 *         this {@link WrappingException}
	 */
	protected Pair<Class<?>[], List<Class<?>>> distinguishClasses(Class<?>[] value) {
		boolean wrappingAdded = false;

		List<Class<?>> relevant = new ArrayList<>();
		List<Class<?>> wrapped = new ArrayList<>();

		if (null != value && 0 < value.length) {
			for (Class<?> cls : value) {
				if (Throwable.class.isAssignableFrom(cls)) {
					if (IlmException.class.isAssignableFrom(cls)) {
						boolean isWrapping = WrappingException.class.equals(cls);
						// Only one WrappingException is kept, whether it is listed directly or
						// inserted for foreign exceptions. E.g. [A, IOException,
						// WrappingException, SQLException] gives [A, WrappingException] and
						// wrapped [IOException, SQLException], with A an IlmException.
						if (!isWrapping || !wrappingAdded) {
							relevant.add(cls);
						}

						wrappingAdded |= isWrapping;
					} else {
						if (!wrappingAdded) {
							relevant.add(WrappingException.class);
							wrappingAdded = true;
						}

						wrapped.add(cls);
					}
				} else {
					// Classes that are not throwables, such as plain response types or the
					// placeholder, are kept as they are.
					relevant.add(cls);
				}
			}
		}

		return new Pair<>(relevant.toArray(new Class[relevant.size()]), wrapped);
	}

	/**
	 * Creates an instance of the specified annotation type (mainly to easier
	 * programmatically set annotation values).
	 * 
	 * @param <T>          the type of the annotation
	 * @param annotClass   the class of the annotation
	 * @param nonDefValues the annotation values with non-default values (if any) -
	 *                     all other values will be the default values specified in
	 *                     the annotation
	 * 
	 * @return the created annotation instance
	 */
	protected <T extends Annotation> T createAnnotationInstance(Class<T> annotClass, Map<String, Object> nonDefValues) {

		Map<String, Object> values = new HashMap<>();
		for (Method method : annotClass.getDeclaredMethods()) {
			// Every member first gets its declared default; members without a default get null and
			// must be set through nonDefValues.
			values.put(method.getName(), method.getDefaultValue());
		}

		values.putAll(nonDefValues);

		// The map needs an entry for each member of the annotation, as the instance answers member
		// calls from this map.
		// The JDK-internal annotation parser is not accessible, so the instance is a proxy answering
		// the member calls from the map and the methods of Annotation as the Annotation contract says.
		InvocationHandler handler = (proxy, method, args) -> {
			switch (method.getName()) {
				case "annotationType":
					return annotClass;
				case "hashCode":
					int hash = 0;
					for (Map.Entry<String, Object> e : values.entrySet()) {
						hash += (127 * e.getKey().hashCode()) ^ Arrays.deepHashCode(new Object[] { e.getValue() }) - 31;
					}
					return hash;
				case "equals":
					Object other = args[0];
					if (!annotClass.isInstance(other)) {
						return false;
					}
					for (Method m : annotClass.getDeclaredMethods()) {
						if (!Objects.deepEquals(values.get(m.getName()), m.invoke(other))) {
							return false;
						}
					}
					return true;
				case "toString":
					return "@" + annotClass.getName() + values;
				default:
					return values.get(method.getName());
			}
		};
		return annotClass.cast(Proxy.newProxyInstance(annotClass.getClassLoader(), new Class<?>[] { annotClass }, handler));
	}

	/**
	 * Creates the description. If none was specified, it gets generated from the
	 * constituting classes as good as possible.
	 * 
	 * @param description specified description (if any)
	 * @param causedBy    classes that may be underlying causes for this response
	 * 
	 * @return the description
	 */
	protected String getDescription(String description, List<Class<?>> causedBy) {
		String ret = description;
		// An empty description counts the same as null, so annotation defaults of "" get a
		// generated text.
		if (null == description || 0 >= description.length()) {
			if (null != causedBy && 0 < causedBy.size()) {
				StringBuilder sb = new StringBuilder();
				sb.append("The WrappingException of this response may be caused by the following ");
				sb.append("exceptions of the underlying service: ");

				for (Class<?> cause : causedBy) {
					sb.append(cause.getName()).append(", ");
				}

				// This removes only the comma of the trailing ", ", leaving a trailing space. E.g.
				// "...service: a.B, c.D, " becomes "...service: a.B, c.D ".
				sb.deleteCharAt(sb.length() - 2);

				ret = sb.toString();
			} else {
				ret = "See corresponding Javadoc for details, especially the response type.";
			}
		}

		return ret;
	}

	/**
	 * Applies the given annotations to the schema. Handles the annotations
	 * {@link NotNull}, {@link NotEmpty}, {@link Size} and {@link Pattern} for
	 * string and array types, {@link Min}, {@link DecimalMin}, {@link Positive}
	 * and {@link PositiveOrZero} as well as {@link Max}, {@link DecimalMax},
	 * {@link Negative} and {@link NegativeOrZero} for number types, and
	 * {@link Default} for the default value.
	 * 
	 * @param annots the annotations to be applied
	 * @param schema the schema
	 * 
	 * @see NotNull
	 * @see Min
	 * @see DecimalMin
	 * @see Positive
	 * @see PositiveOrZero
	 * @see Max
	 * @see DecimalMax
	 * @see Negative
	 * @see NegativeOrZero
	 */
	protected void applyValidationAnnotations(Annotation[] annots, Schema<?> schema) {
		if (null != schema && null != annots && 0 < annots.length) {
			BigDecimal min = null;
			Boolean minExclusive = null;

			BigDecimal max = null;
			Boolean maxExclusive = null;

			boolean nullable = true;

			Integer minSize = null;
			Integer maxSize = null;

			String pattern = null;

			String defaultValue = null;

			for (Annotation a : annots) {
				if (NotNull.class.equals(a.annotationType())) {
					nullable = false;
				} else if (Min.class.equals(a.annotationType())) {
					min = new BigDecimal(((Min) a).value());
				} else if (DecimalMin.class.equals(a.annotationType())) {
					// TODO what if decimal gets used for primitive int?
					min = new BigDecimal(((DecimalMin) a).value());
				} else if (Positive.class.equals(a.annotationType())) {
					min = new BigDecimal(0);
					minExclusive = Boolean.TRUE;
				} else if (PositiveOrZero.class.equals(a.annotationType())) {
					min = new BigDecimal(0);
				}

				// Max checks run apart from the Min chain because one annotation set may give both
				// bounds.
				if (Max.class.equals(a.annotationType())) {
					max = new BigDecimal(((Max) a).value());
				} else if (DecimalMax.class.equals(a.annotationType())) {
					// TODO what if decimal gets used for primitive long?
					max = new BigDecimal(((DecimalMax) a).value());
				} else if (Negative.class.equals(a.annotationType())) {
					max = new BigDecimal(0);
					maxExclusive = Boolean.TRUE;
				} else if (NegativeOrZero.class.equals(a.annotationType())) {
					max = new BigDecimal(0);
				}

				// NotEmpty only sets a minimum size of 1 when no Size minimum was seen earlier; a
				// later Size still overrides it.
				if (NotEmpty.class.equals(a.annotationType()) && null == minSize) {
					nullable = false;
					minSize = 1;
				}

				if (Size.class.equals(a.annotationType())) {
					Size s = (Size) a;

					// Size defaults (min 0, max Integer.MAX_VALUE) mean no bound and are not
					// written into the schema.
					if (0 < s.min()) {
						minSize = s.min();
					}

					if (Integer.MAX_VALUE > s.max()) {
						maxSize = s.max();
					}
				}

				if (Pattern.class.equals(a.annotationType())) {
					pattern = ((Pattern) a).regexp();
				}

				if (Default.class.equals(a.annotationType())) {
					defaultValue = ((Default) a).value();
					if (null != defaultValue) {
						// The default value is read again through the supplier so that the
						// configured replacements (e.g. a version) are put into it.
						defaultValue = OpenApiFilter.replaceAll(() -> ((Default) a).value(), s -> {
						} // no need to log here
								, defValueRepl);
					}
				}
			}

			// Existing schema values always win; the annotations only fill empty fields.
			setValueIfNotSet(min, schema::getMinimum, schema::setMinimum);
			setValueIfNotSet(minExclusive, schema::getExclusiveMinimum, schema::setExclusiveMinimum);

			setValueIfNotSet(max, schema::getMaximum, schema::setMaximum);
			setValueIfNotSet(maxExclusive, schema::getExclusiveMaximum, schema::setExclusiveMaximum);

			setValueIfNotSet(defaultValue, schema::getDefault, schema::setDefault);

			// For strings nothing is set once the schema already has a minimum length, so maximum
			// length and pattern are skipped then too.
			if ("string".equals(schema.getType()) && null == schema.getMinLength()) {
				// A minimum size is only published for non-nullable values; otherwise null would
				// also be valid despite the size.
				if (!nullable) {
					setValueIfNotSet(minSize, schema::getMinLength, schema::setMinLength);
				}
				setValueIfNotSet(maxSize, schema::getMaxLength, schema::setMaxLength);
				setValueIfNotSet(pattern, schema::getPattern, schema::setPattern);
			} else if ("array".equals(schema.getType())) {
				if (!nullable) {
					setValueIfNotSet(minSize, schema::getMinItems, schema::setMinItems);
				}
				setValueIfNotSet(maxSize, schema::getMaxItems, schema::setMaxItems);
			}
		}
	}

	/**
	 * Sets the specified new field value if the old value is <code>null</code>.
	 * 
	 * @param <T>      the type of the field
	 * 
	 * @param newValue the new value for the field
	 * @param oldValue the method to call to check whether the old value already
	 *                 exists
	 * @param setNew   the method to call to (re-)set the value
	 */
	private <T> void setValueIfNotSet(T newValue, Supplier<T> oldValue, Consumer<T> setNew) {
		Optional.ofNullable(newValue) //
				.filter(v -> null == oldValue.get()) //
				.ifPresent(setNew);
	}

	@Override
	public Schema resolve(AnnotatedType type, ModelConverterContext context, Iterator<ModelConverter> chain) {
		Schema ret = null;
		// With no further converter in the chain this converter resolves nothing and returns null.
		if (chain.hasNext()) {
			if (type.getType() instanceof ResolvedType) {
				ResolvedType rType = (ResolvedType) type.getType();
				if (rType.isArrayType()) {
					ResolvedType inner = rType.getContentType();
					// byte arrays are represented as base64 encoded strings
					if (inner.isPrimitive() && byte.class.equals(inner.getRawClass())) {
						// The type is changed before the call goes on down the chain, so the next
						// converters see a string with format byte rather than an array.
						type.type(SimpleType.constructUnsafe(String.class));

						Annotation[] annot = new Annotation[1];
						Map<String, Object> values = new HashMap<>(1);
						values.put("format", "byte");
						annot[0] = createAnnotationInstance(io.swagger.v3.oas.annotations.media.Schema.class, values);

						Annotation[] current = type.getCtxAnnotations();
						if (null != current && 0 < current.length) {
							// The format annotation is added after the existing context
							// annotations, which stay as they are.
							current = ArrayTools.join(new Annotation[][] { current, annot });
						} else {
							current = annot;
						}

						type.setCtxAnnotations(current);
					}
				}
			}

			ret = chain.next().resolve(type, context, chain);

			if (null != ret) {
				// Validation annotations at the use site are applied after the schema is resolved,
				// and only where the schema fields are still empty.
				applyValidationAnnotations(type.getCtxAnnotations(), ret);
			}
		}

		return ret;
	}
}
