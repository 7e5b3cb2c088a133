package com.sap.cloud.security.oauth2;

import java.io.IOException;
import java.util.Iterator;
import java.util.ServiceLoader;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Oauth2 HTTP protocol filter{@link Filter javax.servlet.Filter} to protect
 * HTTP resources by OAuth 2.0 Bearer Tokens, and it checks the authorization
 * based on the scopes contained in the token.
 * 
 * On the first call to doFilter() the factory provides the actual filter
 * implementation, which is initialized with the remembered configuration.
 * The calls to doFilter() are then delegated to the actual implementation.
 */
public class OAuthAuthorizationFilter implements Filter {
	/**
	 * Static, so every filter instance takes its implementation from the same shared iterator
	 * over the registered Filter services.
	 */
	private static Iterator<Filter> factory = ServiceLoader.load(Filter.class).iterator();
	private volatile Filter filterImpl;
	private FilterConfig config;

	private static final Logger logger = LoggerFactory
			.getLogger(OAuthAuthorizationFilter.class);

	/**
	 * Delegates the call of doFilter to the actual filter implementation that
	 * is provided by the factory
	 */
	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {

		logger.debug("Entering doFilter");
		if (this.filterImpl != null) {
			this.filterImpl.doFilter(request, response, chain);
		} else {
			synchronized (OAuthAuthorizationFilter.class) {
				if (this.filterImpl == null) {
					if (factory == null) {
						logger.error("Factory is null. Cannot initialize filter");
						throw new ServletException(
								"Can not initialize OAuthAuthorizationFilter");
					}
					// Each first call consumes one element. An exhausted iterator (no implementation
					// registered, or all taken) gives null.
					Filter impl = factory.hasNext() ? factory.next() : null;
					if (impl == null) {
						logger.error("FilterImpl is null. Cannot initialize filter");
						throw new ServletException(
								"Can not initialize OAuthAuthorizationFilter");
					}
					// Applies the configuration stored by init before the first delegated request. It is
					// null if init was never called.
					impl.init(config);
					this.filterImpl = impl;
				}
			}
			this.filterImpl.doFilter(request, response, chain);
		}
	}

	/**
	 * Remembers the filter configuration. This filter configuration is later
	 * applied when the actual filter implementation is created.
	 */
	@Override
	public void init(FilterConfig config) throws ServletException {
		// Only stores the configuration. The implementation is created and initialized on the
		// first doFilter call.
		this.config = config;
	}

	@Override
	public void destroy() {
	}
}
