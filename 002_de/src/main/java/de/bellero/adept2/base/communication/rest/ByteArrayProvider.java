/*
 * Reads and writes byte arrays as JSON for JAX-RS by handing each body to the Jackson mapper given
 * at construction. Before either direction is used, the matching is-method must accept the media
 * type and the type, and must find no OpenAPI operation among the annotations. Only then do
 * readFrom and writeTo build the Jackson type and stream the body through the mapper.
 */
package de.bellero.adept2.base.communication.rest;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.util.StringTools;

import io.swagger.v3.oas.annotations.Operation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;

/**
 * Byte array (de)serialisation as JSON (a Base64 string); skipped for OpenAPI operations.
 */
@Produces("application/json")
@Consumes("application/json")
public class ByteArrayProvider implements  MessageBodyReader<byte[]>, MessageBodyWriter<byte[]> {

	/**
	 * Shared by all four callbacks; its configuration decides the JSON form of the bytes.
	 */
	protected final ObjectMapper om;
	
	
	/**
	 * @param om
	 */
	public ByteArrayProvider(ObjectMapper om) {
		this.om = om;
	}


	@Override
	public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		// Any media type other than JSON-compatible ones ends the check with false, before the
		// mapper is consulted.
		boolean ret = MediaType.APPLICATION_JSON_TYPE.isCompatible(mediaType);
		
		if(ret) {
			// The generic type is used here, while isWriteable asks the mapper about the raw
			// class.
			JavaType javaType = om.getTypeFactory().constructType(genericType);
			ret = om.canDeserialize(javaType);
		}
		
		// With null annotations the OpenAPI check is skipped, so the provider stays applicable.
		if(ret  &&  null != annotations) {
			ret = !isOpenApiOperation(annotations);
		}
		return ret;
	}


	@Override
	public byte[] readFrom(Class<byte[]> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, String> httpHeaders, InputStream entityStream)
			throws IOException, WebApplicationException {
		
		JavaType javaType = om.getTypeFactory().constructType(genericType);
		return (byte[]) om.readerFor(javaType).readValue(entityStream);
	}


	@Override
	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		boolean ret = MediaType.APPLICATION_JSON_TYPE.isCompatible(mediaType);
		
		if(ret) {
			ret = om.canSerialize(type);
		}
		
		if(ret  &&  null != annotations) {
			ret = !isOpenApiOperation(annotations);
		}
		return ret;
	}


	@Override
	public void writeTo(byte[] t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream)
			throws IOException, WebApplicationException {
		
		JavaType javaType = om.getTypeFactory().constructType(genericType);
		om.writerFor(javaType).writeValue(entityStream, t);
	}
	
	
	/**
	 * Only the first Operation annotation is inspected. An operationId of "OpenAPI-json" gives
	 * true, while "getItems", an empty id or no Operation at all gives false.
	 */
	protected boolean isOpenApiOperation(Annotation[] annotations) {
		boolean ret = false;
		for(Annotation annotation : annotations) {
			if(Operation.class.equals(annotation.annotationType())) {
				Operation op = (Operation) annotation;
				ret = StringTools.hasValue(op.operationId())
				   && op.operationId().startsWith("OpenAPI-");
				break;
			}
		}
		return ret;
	}


}
