package org.norvedex.xfer.api.service;

import org.norvedex.xfer.api.ApplicationType;

/**
 * Represents an application type that does not allow update.
 */
public class ImmutableAppTypeContext implements IAppTypeContext {

    private ApplicationType type;

    public ImmutableAppTypeContext(ApplicationType type) {
        this.type = type;
    }

    /**
     * Returns the set application type.
     *
     * @return ApplicationType
     */
    @Override
    public ApplicationType getApplicationType() {
        if (type == null) {
            throw new RuntimeException("Application type not set");
        }
        return type;
    }

    @Override
    public void setApplicationType(ApplicationType type) {
        // Only the value already held, compared by reference, is accepted, and nothing changes;
        // any other value throws, including null once a type is held.
        if (type != this.type) {
            throw new RuntimeException("Unsupported attempt to update application type to: " + type);
        }
    }
}
