/*
 * Base class for the console commands of this package. JCommander fills the hidden, optional
 * service and tunnel options and the account option from the command line, and getURL builds
 * repository and tenant URL paths. The final init runs checkArgs before the inherited
 * initialization, so each subclass adds its own checks by overriding checkArgs and then calling
 * super.checkArgs.
 */
package com.sap.ecm.consolecommands;

import com.beust.jcommander.Parameter;
import com.sap.jpaas.infrastructure.console.command.RemoteCommand;
import com.sap.jpaas.infrastructure.console.exception.CommandException;
import com.sap.jpaas.infrastructure.console.util.CheckHelper;
import com.sap.jpaas.infrastructure.console.validator.SACValidator;

public abstract class AbstractCommand extends RemoteCommand {

    /**
     * Hidden override for the service segment of the request path. When it is null or empty, the
     * executor uses Constants.ECM_URL_IDENTIFIER instead.
     */
    @Parameter(names = {Constants.PARAM_LONG_ECM_SERVICE}, description = Constants.PARAM_ECM_OPTIONAL_PREFIX
        + Constants.PARAM_ECM_SERVICE_DESCRIPTION, hidden = true, required = false)
    private String serviceName;

    /**
     * Hidden prefix for the command tunnel host. When it is null or empty, the executor falls back
     * to "services".
     */
    @Parameter(names = {Constants.PARAM_LONG_TUNNEL_URL}, description = Constants.PARAM_ECM_OPTIONAL_PREFIX
        + Constants.PARAM_TUNNEL_URL_DESCRIPTION, hidden = true, required = false)
    private String cmdTunnelUrl;

    @Parameter(names = { "-a", "-account", "--account" }, description = "Name of the account for which you provide user and password", validateWith = SACValidator.class)
    private String account;

    /**
     * The encoded repository name is added only when it is non-null and non-empty. A non-null
     * tenant then adds "/tenants/" and the encoded tenant, so name r1 and tenant t1 give urlStart
     * + enc(r1) + "/tenants/" + enc(t1). An empty tenant string still counts as given.
     */
    protected static String getURL(String urlStart, String repositoryNameParameter, String tenantIdParameter) {
        StringBuffer url = new StringBuffer(urlStart);
        // only append repository name if it is really set!
        if (repositoryNameParameter != null && !"".equals(repositoryNameParameter)) {
            url.append(HttpClientProvider.encodeURLString(repositoryNameParameter));
        }
        if (tenantIdParameter != null) {
            // A tenant without a repository name throws here; the partly built buffer is dropped.
            if (repositoryNameParameter == null || "".equals(repositoryNameParameter)) {
                throw new CommandException("Parameter -t/--tenant can only be used in combination with parameter -n/--name");
            }
            url.append('/');
            url.append(Constants.URL_PARAMETER_TENANTS);
            url.append(HttpClientProvider.encodeURLString(tenantIdParameter));
        }
        return url.toString();
    }

    public final String getServiceName() {
        return this.serviceName;
    }

    public final String getTunnelUrl() {
        return this.cmdTunnelUrl;
    }

    public final String getAccount() {
        return this.account;
    }

    private final void checkArgAccount() {
        CheckHelper.checkArgSpecified("-a", "--account", getAccount());
    }

    public final String getGroup() {
        return Constants.ECM_GROUP;
    }

    @Override
    public final void init() throws CommandException {
        checkArgs();
        super.init();
    }

    /**
     * Subclasses check their own options and then call this method, so the account check always
     * runs last in the chain.
     */
    protected void checkArgs() {
        checkArgAccount();
    }

    public final void cleanup() throws CommandException {

    }

    public abstract void run() throws CommandException;

    /**
     * The default answer is always true; subclasses can override it to ask for confirmation.
     */
    protected boolean confirmMessage() {
        return true;
    }

}
