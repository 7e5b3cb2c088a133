// Stand-in for the landscape utilities' host check: a host (name, name:port or URL) is valid when
// its name resolves.
package com.sap.core.utils.infrastructure.validation;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;

public class LandscapeHostValidator {

    public static ValidationStatus isLandscapeHostValid(String host, String prefix) {
        if (host == null || host.trim().isEmpty()) {
            return ValidationStatus.error("No host given", null);
        }
        try {
            String name = host.contains("://") ? URI.create(host).getHost() : host.replaceFirst(":\\d+$", "");
            InetAddress.getByName(prefix == null ? name : prefix + name);
            return ValidationStatus.ok();
        } catch (UnknownHostException e) {
            return ValidationStatus.error("Unknown host " + host, e);
        }
    }
}
