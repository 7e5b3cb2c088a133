/*
 * Checks that the OAuth filter and the authorization service resolve the implementations
 * registered as services. It registers the nested RuntimeFilter and RuntimeAuthorization classes
 * for this. RuntimeFilter records every init and doFilter call in a static list. The first test
 * asserts the exact contents of that list, so it depends on no other code adding to it. It also
 * shows that the registered filter can be taken only once: a second OAuthAuthorizationFilter finds
 * no implementation and fails with a ServletException. The second test checks that the service
 * factory hands back the registered class itself.
 */
package com.sap.cloud.security.oauth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class OAuthServicesTest {

	/** Registered in META-INF/services as the runtime's OAuth filter. */
	public static class RuntimeFilter implements Filter {
		/**
		 * Static, so it is shared across instances and is never cleared between tests. The
		 * expected list of config, doFilter, doFilter holds only while this is the sole user of
		 * it.
		 */
		static final List<Object> calls = new ArrayList<>();

		@Override
		public void init(FilterConfig config) {
			calls.add(config);
		}

		@Override
		public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) {
			calls.add("doFilter");
		}

		@Override
		public void destroy() {
		}
	}

	/** Registered in META-INF/services as the runtime's OAuthAuthorization. */
	public static class RuntimeAuthorization extends OAuthAuthorization {
		@Override
		public boolean isAuthorized(HttpServletRequest request) {
			// True for any non-null request, regardless of its contents.
			return request != null;
		}

		@Override
		public boolean isAuthorized(HttpServletRequest request, String scope) {
			return false;
		}

		@Override
		public boolean isAuthorized(String scope) {
			// Only the scope "read" is granted; every other string, and null, gives false.
			return "read".equals(scope);
		}

		@Override
		public boolean isAuthorized(HttpServletRequest request, Set<String> scopes) {
			return false;
		}

		@Override
		public boolean isAuthorized(Set<String> scopes) {
			return false;
		}
	}

	@Test
	public void filterDelegatesToTheRuntimeFilter() throws Exception {
		OAuthAuthorizationFilter filter = new OAuthAuthorizationFilter();
		// A FilterConfig proxy whose every method returns null. It is enough here because init
		// only stores the instance, and the assertion below checks for that very object.
		FilterConfig config = (FilterConfig) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { FilterConfig.class }, (proxy, method, args) -> null);
		filter.init(config);
		// Null request, response and chain are accepted, because the recording filter ignores all
		// three.
		filter.doFilter(null, null, null);
		filter.doFilter(null, null, null);
		assertEquals(List.of(config, "doFilter", "doFilter"), RuntimeFilter.calls);
		try {
			// the one registered implementation is taken: the iterator is exhausted
			new OAuthAuthorizationFilter().doFilter(null, null, null);
			fail("no implementation left must be refused");
		} catch (ServletException expected) {
			// The failure surfaces as this exact message on the first doFilter, without any init
			// call on the new instance.
			assertEquals("Can not initialize OAuthAuthorizationFilter", expected.getMessage());
		}
	}

	@Test
	public void authorizationServiceIsTheRuntimeOne() throws OAuthSystemException {
		OAuthAuthorization service = OAuthAuthorization.getOAuthAuthorizationService();
		// assertSame on the class proves the factory returns the registered implementation
		// directly, not a wrapper around it.
		assertSame(RuntimeAuthorization.class, service.getClass());
		assertTrue(service.isAuthorized("read"));
	}
}
