/*
 * Servlet filter that lets a request through only when the account's parallel-thread control
 * allows it, and answers 429 otherwise.
 */
package com.sap.ecm.gateway.commons.resourcecontrol;

import com.sap.ecm.gateway.commons.transactionlog.TransactionFilter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class ResourceControlFilter implements Filter
{

    @Override
    public void init(FilterConfig filterConfig) throws ServletException
    {
    }

    @Override
    public void destroy()
    {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
    {
        String[] accountAndApplication = TransactionFilter.getAccountAndApplication((HttpServletRequest) request);
        // The account is the first element of the pair returned by TransactionFilter.
        String account = accountAndApplication[0];
        EcmResourceControlParallelThreadsInfo info = new EcmResourceControlParallelThreadsInfo((HttpServletRequest) request, account, true);
        try {
            // Entering happens before the check, so the finally block must always leave, even for
            // a rejected request.
            EcmResourceControlManager.enterRcParallelThreads(info);
            if (!info.isAllowed()) {
                String message = new StringBuilder("too many recources used by account ").append(account).toString();
                // After the 429 the method returns without calling the chain, but the finally
                // block still leaves.
                EcmResourceControlParallelThreads.fail429(request, response, message, null);
                return;
            }
            chain.doFilter(request, response);
        }
        finally {
            // Runs on success, on rejection and on exceptions, so each enter is paired with one
            // leave.
            EcmResourceControlManager.leaveRcParallelThreads(info);
        }
    }
}
