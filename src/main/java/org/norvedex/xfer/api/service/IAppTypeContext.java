package org.norvedex.xfer.api.service;

import org.norvedex.xfer.api.ApplicationType;

/**
 * Simple methods for setting an application type (Apply, BogFw, Intl)
 * on the service. Note that this bean must be declared request scoped
 * both in the caller, and in the spring injected service.
 */
public interface IAppTypeContext {
  
  /**
   * FieldInfoService reads this on every find and getAll. A null type makes its lookup throw.
   */
  public ApplicationType getApplicationType();
  public void setApplicationType(ApplicationType appType);

}
