// Stand-in for the console framework's account name validator (outside code).
package com.sap.jpaas.infrastructure.console.validator;

import com.beust.jcommander.IParameterValidator;
import com.beust.jcommander.ParameterException;

public class SACValidator implements IParameterValidator {

    @Override
    public void validate(String name, String value) throws ParameterException {
        // an account name goes into URL paths: letters, digits, dot, dash and underscore only
        if (value == null || !value.matches("[a-zA-Z0-9][a-zA-Z0-9._-]*")) {
            throw new ParameterException("Invalid account name for " + name + ": " + value);
        }
    }
}
