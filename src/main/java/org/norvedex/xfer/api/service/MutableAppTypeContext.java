/*
 * Holds an application type that can be replaced at any time; reading it before a value is set, or
 * after setting null, throws a RuntimeException.
 */
package org.norvedex.xfer.api.service;

import org.norvedex.xfer.api.ApplicationType;

/**
 * Represents an application type that can be updated.
 */
public class MutableAppTypeContext implements IAppTypeContext {
    private ApplicationType type;

    @Override
    public ApplicationType getApplicationType() {
        if (type == null) {
            throw new RuntimeException("ApplicationType not set");
        }
        return type;
    }

    @Override
    public void setApplicationType(ApplicationType type) {
        this.type = type;
    }
}
