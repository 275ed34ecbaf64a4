/*
 * Handles CORS and per-request response settings for a JAX-RS application. The request filter
 * answers CORS preflight calls at once. The response filter adds fixed headers, echoes the
 * caller's Origin and writes a version header. It then applies any status, headers and cookies
 * that code on the same thread stored earlier through the ResponseHandler setters. That
 * per-request state lives in thread-locals, so the setters must run on the request's thread before
 * the response filter. The response filter removes each thread-local after use, so nothing carries
 * over to the next request served by a pooled thread.
 */
package de.bellero.adept2.base.communication.rest.handling;

import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.model.communication.webservice.ReplacingException;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

@SuppressWarnings("squid:S1214")
public class ResponseHandlerFilter implements ContainerRequestFilter, ContainerResponseFilter, ResponseHandler {

	public static final String HEADER_ORIGIN = "Origin";
	
	public static final String HEADER_CORS_ALLOW_ORIGIN = "Access-Control-Allow-Origin";
	public static final String HEADER_CORS_ALLOW_METHODS = "Access-Control-Allow-Methods";
	public static final String HEADER_CORS_ALLOW_HEADERS = "Access-Control-Allow-Headers";
	public static final String HEADER_CORS_ALLOW_CREDENTIALS = "Access-Control-Allow-Credentials";
	public static final String HEADER_CORS_EXPOSE_HEADERS = "Access-Control-Expose-Headers";
	
	public static final String HEADER_AF_VERSION = "x-AF-Version";
	
	/**
	 * Headers that only preflight answers get. They are filled once in the constructor and queued
	 * through addCurrentHeaders when a preflight is detected.
	 */
	protected final Map<String, String> PREFLIGHT_HEADERS = new HashMap<>();
	/**
	 * Headers added to every response, whether preflight or not.
	 */
	protected final Map<String, String> GENERAL_HEADERS;
	
	/**
	 * Fallback version shared by all threads, used when no per-thread version was set; it stays
	 * null until setDefaultVersion is called.
	 */
	protected String defaultVersion;
	protected final ThreadLocal<String> version;
	/**
	 * The first element is the entity class the status is meant for (null means "no entity"); the
	 * second is the status to apply.
	 */
	protected final ThreadLocal<Pair<Class<?>, Response.StatusType>> status;
	protected final ThreadLocal<Map<String, String>> headers;
	protected final ThreadLocal<NewCookie[]> cookies;
	
	public ResponseHandlerFilter() {
		// CORS
		String[] phKeys = {HEADER_CORS_ALLOW_METHODS, HEADER_CORS_ALLOW_HEADERS, HEADER_CORS_ALLOW_CREDENTIALS};
		// Each value belongs to the key at the same index in phKeys, so both arrays must keep the
		// same length and order.
		String[] phValues = {
				StringTools.join(", ", "GET", "POST", "DELETE", "PUT"),
				StringTools.join(", ", "Content-Type", "api_key", 
						"Authorization", "x-AF-Accept-Version", 
						"x-AF-Security-Token", "x-AF-Caller-URI",
						"x-AF-Add-UrlEnc-Attr"),
				Boolean.TRUE.toString()};
		for (int i = 0; phKeys.length > i; i++) {
			PREFLIGHT_HEADERS.put(phKeys[i], phValues[i]);
		}
		
		// Built the same way as the preflight map: keys and values are matched by index.
		GENERAL_HEADERS = new HashMap<>();
		String[] hKeys = {HEADER_CORS_EXPOSE_HEADERS, "Vary"};
		String[] hValues = {HEADER_AF_VERSION, "Origin"};
		for (int i = 0; hKeys.length > i; i++) {
			GENERAL_HEADERS.put(hKeys[i], hValues[i]);
		}
		
		version = new ThreadLocal<>();
		status = new ThreadLocal<>();
		headers = new ThreadLocal<>();
		cookies = new ThreadLocal<>();
	}

	@Override
	public void filter(ContainerRequestContext requestContext) throws IOException {
		// abortWith skips the resource method, but the aborted 200 response still passes through
		// the response filter chain, which is where the queued preflight headers are written.
		if (isCorsPreflightReqest(requestContext)) {
			addCurrentHeaders(PREFLIGHT_HEADERS);
			requestContext.abortWith(Response.ok().build());
		}
	}
	
	protected boolean isCorsPreflightReqest(ContainerRequestContext request) {
		// A request counts as a preflight only if it has a non-empty Origin header and the method
		// is OPTIONS, in any letter case.
		return StringTools.hasValue(request.getHeaderString(HEADER_ORIGIN))
				&& StringTools.hasValue(request.getHeaderString(HEADER_ORIGIN))
				&& request.getMethod().equalsIgnoreCase("OPTIONS");
	}
	
	@Override
	public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext)
			throws IOException {
		// add general headers
		MultivaluedMap<String, Object> respHeaders = responseContext.getHeaders();
		// add appends rather than replaces, so any value already set for the same header is kept
		// next to this one.
		for (Map.Entry<String, String> genHead : GENERAL_HEADERS.entrySet()) {
			respHeaders.add(genHead.getKey(), genHead.getValue());
		}
		//CORS
		String origin = requestContext.getHeaderString(HEADER_ORIGIN);
		// The response reflects the request's own Origin value back, not a wildcard; without an
		// Origin header no allow-origin header is sent.
		if (StringTools.hasValue(origin)) {
			respHeaders.add(HEADER_CORS_ALLOW_ORIGIN, origin);
		}
		// add current REST interface version
		String ver = Optional.ofNullable(this.version.get()).orElse(defaultVersion);
		respHeaders.add(HEADER_AF_VERSION, ver);
		// Cleared right after use so a later request on the same thread falls back to the default
		// again.
		this.version.remove();
		//set status info, if possible	
		Pair<Class<?>, Response.StatusType> pair = this.status.get();
		if (null != pair) {
			Object entity = responseContext.getEntity();
			Class<?> entClass = Optional.ofNullable(entity).map(e -> e.getClass()).orElse(null);
			Optional<Class<?>> opt = Optional.ofNullable(pair.getFirst());
			String expClassName = opt.map(c -> c.getName()).orElse(null);
			Class<?> expClass = opt.orElse(null);
			// The stored status is applied in three cases: no expected class and no entity; an
			// entity that is an instance of the expected class; or a ReplacingException whose
			// replaced class name equals the expected class name. Example: after
			// setCurrentStatus(CREATED, Foo.class), a Foo entity gives 201, while an unrelated
			// exception entity keeps its original status.
			if ((null == pair.getFirst() && null == entity)
					|| (null != entClass && (
							(null != expClass && expClass.isAssignableFrom(entClass))
							|| (ReplacingException.class.isAssignableFrom(entClass) && (
									(ReplacingException) entity).getReplacedExceptionClassName().equals(expClassName)))
					)) {
				responseContext.setStatusInfo(pair.getSecond());
			}
		}
		// Removed whether or not the status matched, so an unused status never reaches the next
		// request.
		this.status.remove();
		// add current headers
		Map<String, String> h = this.headers.get();
		if (null != h && !h.isEmpty()) {
			for (Map.Entry<String, String> entry : h.entrySet()) {
				respHeaders.add(entry.getKey(), entry.getValue());
			}
		}
		this.headers.remove();
		// add current cookies
		NewCookie[] c = this.cookies.get();
		if (null != c && 0 < c.length) {
			for (NewCookie nc : c) {
				// Each cookie becomes its own Set-Cookie header value, because browsers expect one
				// cookie per Set-Cookie header.
				respHeaders.add("Set-Cookie", nc);
			}
		}
		this.cookies.remove();
		// send Throwables as JSON
		if (!MediaType.APPLICATION_JSON_TYPE.equals(responseContext.getMediaType())) {
			Object entity = responseContext.getEntity();
			if (entity instanceof Throwable) {
				responseContext.setEntity(entity, null, MediaType.APPLICATION_JSON_TYPE);
			}
		}
	}

	@Override
	public ResponseHandler setDefaultVersion(String defaultVersion) {
		// The value is written to a plain field, not a thread-local, so it affects the responses
		// of every thread.
		this.defaultVersion = defaultVersion;
		return this;
	}

	@Override
	public ResponseHandler setCurrentVersion(String version) {
		this.version.set(version);
		return this;
	}

	@Override
	public ResponseHandler setCurrentStatus(Response.StatusType status, Class<?> respEntityType) {
		// The pair stores the entity type first, the reverse of this method's parameter order.
		this.status.set(new Pair<>(respEntityType, status));
		return this;
	}

	@Override
	public ResponseHandler addCurrentHeaders(Map<String, String> header) {
		// Null or empty input is ignored. Otherwise the entries are merged into the thread's
		// existing map, or the given map itself becomes the thread's map. Later calls then putAll
		// into that same instance, so it must be mutable.
		if (null != header && !header.isEmpty()) {
			Map<String, String> oldHeaders = this.headers.get();
			if (null != oldHeaders && !oldHeaders.isEmpty()) {
				oldHeaders.putAll(header);
			} else {
				setCurrentHeaders(header);
			}
		}
		return this;
	}

	@Override
	public ResponseHandler setCurrentHeaders(Map<String, String> header) {
		this.headers.set(header);
		return this;
	}

	@Override
	public ResponseHandler addCurrentCookies(NewCookie... cookie) {
		// New cookies are combined with any already queued for this thread; null or empty input
		// leaves the queue unchanged.
		if (null != cookie && 0 < cookie.length) {
			NewCookie[] oldCookies = this.cookies.get();
			if (null != oldCookies && 0 < oldCookies.length) {
				setCurrentCookies(ArrayTools.join(oldCookies, cookie));
			} else {
				setCurrentCookies(cookie);
			}
		}
		return this;
	}

	@Override
	public ResponseHandler setCurrentCookies(NewCookie... cookie) {
		// Replaces, rather than extends, whatever cookies this thread had queued.
		this.cookies.set(cookie);
		return this;
	}
}
