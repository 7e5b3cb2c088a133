/*
 * Servlet filter that passes a request on only when its "clientProperties" request attribute holds
 * an account equal to the landscape's account and an application id that starts with "ecm". init
 * reads the landscape once. On the DEV landscape the filter checks the component property, and on
 * every other landscape it checks the appliance property. The checks run in a fixed order:
 * presence of the attribute, account, appliance, account equality, then application. The first
 * check that fails sends 403, writes an audit entry and returns without calling the chain.
 */
package com.sap.ecm.gateway.mongodb.servlet;

import com.sap.ecm.gateway.data.logging.AuditLog;
import com.sap.ecm.server.internal.LandscapeConfigUtil;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only allow ECM requests
 * 
 *
 */
public class EcmOnlyFilter implements Filter
{
	private static final Logger LOG = LoggerFactory.getLogger(EcmOnlyFilter.class);
	private static final String DEV_LANDSCAPE = "DEV";
	/**
	 * Set only in init, so it stays false until the container calls init.
	 */
	private boolean isDevLandscape = false;

	/**
	 * Callers must pass a non-null appId. For example, appliance "ecmdocs" with a null component
	 * passes outside DEV, but on DEV a null component fails.
	 */
	private boolean isEcmApplication(String appId, String component)
	{
		return this.isDevLandscape ? component != null && component.startsWith("ecm") : appId.startsWith("ecm");
	}

	@Override
	public void destroy()
	{
	}

	@Override
	public void init(FilterConfig cfg) throws ServletException
	{
		String landscape = LandscapeConfigUtil.getLandscape();
		// equalsIgnoreCase returns false for a null landscape, so a missing landscape is treated
		// as non-DEV.
		isDevLandscape = DEV_LANDSCAPE.equalsIgnoreCase(landscape);
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException
	{
		// Returns without sending an error or running the chain, so nothing is written to the
		// response.
		if (!(req instanceof HttpServletRequest))
		{
			LOG.error("Invalid request, request is not a HttpServletRequest!");
			// Just kill the request
			return;
		}

		if (!(resp instanceof HttpServletResponse))
		{
			LOG.error("Invalid request, response is not a HttpServletResponse!");
			// Just kill the request
			return;
		}

		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) resp;

		// Any value that is not a Properties instance is handled the same way as a missing
		// attribute.
		Object attributeClientProperties = request.getAttribute("clientProperties");
		// No certificate found
		if (attributeClientProperties == null || !(attributeClientProperties instanceof Properties))
		{
			String msg = "No VM certificate found in request";
			LOG.error(msg);
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			AuditLog.getInstance().forbiddenAccessAttemptForServletRequest(request, new StringBuilder("EcmOnlyFilter: ").append(msg).toString());
			return;
		}

		Properties clientProperties = (Properties) attributeClientProperties;
		String account = clientProperties.getProperty("account");
		String appId = clientProperties.getProperty("appliance");
		String component = clientProperties.getProperty("component");

		// The appliance is required even on DEV, where isEcmApplication only looks at the
		// component.
		if (account == null)
		{
			String msg = "No account found in VM certificate";
			LOG.error(msg);
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			AuditLog.getInstance().forbiddenAccessAttemptForServletRequest(request, new StringBuilder("EcmOnlyFilter: ").append(msg).toString());
			return;
		}

		if (appId == null)
		{
			String msg = "No appId found in VM certificate";
			LOG.error(msg);
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			AuditLog.getInstance().forbiddenAccessAttemptForServletRequest(request, new StringBuilder("EcmOnlyFilter: ").append(msg).toString());
			return;
		}

		// A null services account makes the equality check below fail for every request.
		String servicesAccount = LandscapeConfigUtil.getAccount();

		if (!account.equals(servicesAccount))
		{
			String msg = new StringBuilder().append("Request is not from wrong account, request is from: ")
										.append(account)
										.append(", expected was: ")
										.append(servicesAccount)
										.append(" (should be services) rejecting request")
										.toString();
			LOG.error(msg);
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			AuditLog.getInstance().forbiddenAccessAttemptForServletRequest(request, new StringBuilder("EcmOnlyFilter: ").append(msg).toString());
			return;
		}

		// Runs only after the account check has passed, so rejected requests from other accounts
		// never reach this test.
		if (!isEcmApplication(appId, component))
		{
			String msg = new StringBuilder().append("Request is not from wrong application, received: ")
										.append(appId)
										.append(", expected: ")
										.append(component)
										.append(", rejecting request")
										.toString();
			LOG.error(msg);
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			AuditLog.getInstance().forbiddenAccessAttemptForServletRequest(request, new StringBuilder("EcmOnlyFilter: ").append(msg).toString());
			return;
		}

		// Reached only when every check has passed, and only here is the request handed on to the
		// chain.
		if (LOG.isDebugEnabled())
		{
			LOG.debug(new StringBuilder("Accepting request ").append(request.getRequestURI()).toString());
		}

		// accepted ECM request
		chain.doFilter(request, response);
		return;
	}

}
