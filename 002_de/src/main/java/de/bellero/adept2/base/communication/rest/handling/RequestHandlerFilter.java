/*
 * Captures the headers and cookies of each incoming request in thread-local fields and exposes the
 * custom x-AF request parameters read from them. The request filter stores both, the getters read
 * them, and the response filter removes them. The getters therefore only see data when called on
 * the same thread between those two filters; otherwise they return null or false, throw
 * ParameterMissingException, or produce a random session id. Where both sources are consulted,
 * headers take precedence over cookies.
 */
package de.bellero.adept2.base.communication.rest.handling;

import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.configuration.GlobalProperties;
import de.bellero.adept2.model.communication.webservice.ParameterException;
import de.bellero.adept2.model.communication.webservice.ParameterMissingException;
import de.bellero.adept2.model.communication.webservice.ParameterTypeException;
import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.StringTools;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.text.StringEscapeUtils;

public class RequestHandlerFilter implements ContainerRequestFilter, ContainerResponseFilter, RequestHandler {

	/**
	 * Charset name passed to URLDecoder in getAddAttributes.
	 */
	protected final String 								UTF8_CHARSET 	= GlobalProperties.getUtf8Charset().name();

	// fields that need safe use in multithreading
	protected final ThreadLocal<MultivaluedMap<String, String>> headers 		= new ThreadLocal<>();
	/**
	 * Per-thread, so that requests handled on different threads never see each other's headers and
	 * cookies.
	 */
	protected final ThreadLocal<Map<String, Cookie>>		cookies		= new ThreadLocal<>();



	/**
	 * {@inheritDoc}
	 * @see javax.ws.rs.container.ContainerRequestFilter#filter(javax.ws.rs.container.ContainerRequestContext)
	 */
	@Override
	public void filter(ContainerRequestContext requestContext) {
		// extract necessary data
		headers.set(requestContext.getHeaders());
		cookies.set(requestContext.getCookies());
	}

	/**
	 * {@inheritDoc}
	 * @see de.bellero.adept2.base.communication.rest.RequestHandler#getAuthorisation()
	 */
	@Override
	public String getAuthorisation() {
		return getFirstOccurenceOf("Authorization");
	}

	/**
	 * {@inheritDoc}
	 * @see de.bellero.adept2.base.communication.rest.RequestHandler#getApiVersion()
	 */
	@Override
	public String getApiVersion() {
		return getFirstOccurenceOf("x-AF-Accept-Version");
	}

	/**
	 * {@inheritDoc}
	 * @see de.bellero.adept2.base.communication.rest.RequestHandler#keepExceptionStack()
	 */
	@Override
	public boolean keepExceptionStack() {
		// Only the presence of the header matters and its value is ignored; without captured
		// headers the answer is false.
		return Optional.ofNullable(headers.get())
		               .map(h -> h.containsKey("x-AF-Exception-Stack"))
		               .orElse(Boolean.FALSE);
	}


	/**
	 * @return
	 * @throws ParameterException
	 */
	@Override
	public byte[] getSecurityToken() throws ParameterException {
		String value = getFirstOccurenceOf("x-AF-Security-Token");
		if(null != value) {
			// Header values are JSON-unescaped before decoding, while cookie values are decoded as
			// they are.
			value = StringEscapeUtils.unescapeJson(value);
		} else {
			// Token isn't in the headers -> search in cookies
			Optional<String> cookie = Optional.ofNullable(cookies.get())
					.filter(c -> c.containsKey("x-AF-Security-Token"))
					.map (c -> c.get("x-AF-Security-Token"))
					.map (c -> c.getValue());
			if(!cookie.isPresent())  throw new ParameterMissingException("x-AF-Security-Token", "cookie", byte[].class);
			value = cookie.get();
		}
		
		try {
			// Expects URL-safe Base64; a decoding IOException becomes a ParameterTypeException.
			return Base64.decode(value, Base64.URL_SAFE);
		} catch(IOException ioe) {
			throw new ParameterTypeException("x-AF-Security-Token", "cookie", byte[].class, ioe);
		}
	}
	
	
	/**
	 * @return
	 * @throws ParameterException 
	 */
	@Override
	public List<URI> getCallerUri() throws ParameterException {
		// Takes every value of the header, not just the first. The cookie is only consulted when
		// the header is absent, and it yields a single value.
		Optional<List<String>> callerUri = Optional.ofNullable(headers.get())
				.filter(h -> h.containsKey("x-AF-Caller-URI"))
				.map(h -> h.get("x-AF-Caller-URI"));
		
		if(!callerUri.isPresent()) {
			callerUri = Optional.ofNullable(cookies.get())
					            .filter(c -> c.containsKey("x-AF-Caller-URI"))
					            .map   (c -> c.get("x-AF-Caller-URI"))
					            .map   (c -> c.getValue())
					            .map   (uri -> Collections.singletonList(uri));
			if(!callerUri.isPresent())  throw new ParameterMissingException("x-AF-Caller-URI",
			                                                                StringTools.join(",", "header", "cookie"),
			                                                                URI.class);
		}
		
		List<String> value = callerUri.get();
		List<URI> ret = new ArrayList<>(value.size());
		URISyntaxException urise = null;
		for(String s : value) {
			try {
				ret.add(new URI(s));
			} catch(URISyntaxException e) {
				urise = e;
			}
		}
		
		if(ret.isEmpty()) throw new ParameterTypeException("x-AF-Caller-URI",
		                                                   StringTools.join(",", "header", "cookie"),
		                                                   URI.class, String.class, urise);
		return ret;
	}
	
	
	/**
	 * @return
	 * @throws ParameterTypeException
	 */
	@Override
	public UUID getSessionId() throws ParameterTypeException {
		UUID ret = null;
		Optional<MultivaluedMap<String, String>> mmap = Optional.ofNullable(headers.get())
				.filter(h -> h.containsKey("x-AF-Session-ID"));
		// A present header must hold a valid UUID, and a blank or malformed value is rejected. An
		// absent header yields a fresh random id, so each call without it returns a different id.
		if( mmap.isPresent()) {
			String id = mmap.map(h -> h.getFirst("x-AF-Session-ID")).orElse(null);
			
			if(!StringTools.hasValue(id))  throw new ParameterTypeException("x-AF-Session-ID", "header", UUID.class, null);
			try {
				ret = UUID.fromString(id);
			} catch(IllegalArgumentException iae) {
				throw new ParameterTypeException("x-AF-Session-ID", "header", UUID.class, String.class, iae);
			}
		} else {
			ret = UUID.randomUUID();
		}
		return ret;
	}
	
	
	/**
	 * @return
	 */
	@Override
	public Map<String, String> getAddAttributes() {
		List<String> addAttrList = Optional.ofNullable(headers.get())
		                                                  .filter(h -> h.containsKey("x-AF-Add-UrlEnc-Attr"))
		                                                  .map(h -> h.get("x-AF-Add-UrlEnc-Attr"))
		                                                  .orElse(null);
		
		Map<String, String> ret = null;
		// Returns null, not an empty map, when the header is absent or has no values.
		if(null != addAttrList  &&  !addAttrList.isEmpty()) {
			ret = new HashMap<>(addAttrList.size());
			for(String addAttr : addAttrList) {
				try {
					// Decoding happens before the split, so an encoded '=' also acts as separator:
					// "a%3Db" gives key "a" and value "b", "a=b=c" gives key "a" and value "b=c",
					// and "flag" gives key "flag" with a null value. A repeated key keeps the last
					// value.
					addAttr = URLDecoder.decode(addAttr, UTF8_CHARSET);
					
					int sep = addAttr.indexOf('=');
					String key, value;
					if(0 > sep) {
						key = addAttr;
						value = null;
					} else {
						key = addAttr.substring(0, sep);
						value = addAttr.substring(sep+1, addAttr.length());
					}
					ret.put(key, value);
				} catch(UnsupportedEncodingException e) {
					// ignore
				}
			}
		}
		return ret;
	}
	
	protected String getFirstOccurenceOf(String field) {
		// First value of the named header, or null when no headers are captured or the header is
		// missing.
		return Optional.ofNullable(headers.get())
		               .map(h -> h.getFirst(field))
		               .orElse(null);
	}

	/**
	 * {@inheritDoc}
	 * @see javax.ws.rs.container.ContainerResponseFilter#filter(javax.ws.rs.container.ContainerRequestContext, javax.ws.rs.container.ContainerResponseContext)
	 */
	@Override
	public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
		// clear thread local variables / free resources, respectively
		cookies.remove();
		// Must run for every request, because a reused thread would otherwise carry the previous
		// request's headers and cookies into the next one.
		headers.remove();
	}

}
