/*
 * Carries what one transfer run needs: the scope, the field selector, the user, a URL, an optional
 * app id to confirm and the application type. All of it is plain mutable state set through
 * setters, with no checks here.
 */
package org.norvedex.xfer.api;

public class AppTransferRequest {

  private TransferScope scope;
  private AppFieldSelector fieldSelector;
  private TransferUser user;
  private String url;
  /**
   * Boxed, so it stays null when no id is set.
   */
  private Long confirmAppId;
  private ApplicationType applicationType;
  
  public TransferScope getScope() {
    return scope;
  }

  public void setScope(TransferScope scope) {
    this.scope = scope;
  }

  public AppFieldSelector getFieldSelector() {
    return fieldSelector;
  }

  public void setFieldSelector(AppFieldSelector fieldSelector) {
    this.fieldSelector = fieldSelector;
  }
  
  /**
   * Creates an empty selector on the first call and returns that same one afterwards, so callers
   * can add fields without a null check.
   */
  public AppFieldSelector buildFieldSelector() {
    if (fieldSelector == null) {
      fieldSelector = new AppFieldSelector();
    }
    
    return fieldSelector;
  }

  public ApplicationType getApplicationType() {
    return applicationType;
  }

  public void setApplicationType(ApplicationType applicationType) {
    this.applicationType = applicationType;
  }
  
  

  /**
   * Prints only scope and field selector; user, url, confirmAppId and application type are left
   * out.
   */
  @Override
  public String toString() {
    return "AppTransferRequest [scope=" + scope
        + ", fieldSelector=" + fieldSelector + "]";
  }

  public TransferUser getUser() {
    return user;
  }

  public void setUser(TransferUser user) {
    this.user = user;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public Long getConfirmAppId() {
    return confirmAppId;
  }

  public void setConfirmAppId(Long confirmAppId) {
    this.confirmAppId = confirmAppId;
  }

}
