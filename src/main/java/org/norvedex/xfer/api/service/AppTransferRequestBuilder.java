package org.norvedex.xfer.api.service;

import org.norvedex.xfer.api.AppFieldSelector;
import org.norvedex.xfer.api.AppIdScope;
import org.norvedex.xfer.api.AppTransferRequest;
import org.norvedex.xfer.api.ApplicationType;
import org.norvedex.xfer.api.NewScope;
import org.norvedex.xfer.api.TransferScope;
import org.norvedex.xfer.api.transform.AppIdFilterDef;
import org.norvedex.xfer.api.transform.FieldDef;
import org.norvedex.xfer.api.transform.FileDownloadDef;
import org.norvedex.xfer.api.transform.FilterDef;
import org.norvedex.xfer.api.transform.JobDef;

public class AppTransferRequestBuilder {

  /**
   * Builds one request per job from four parts. Fields are the union of all named fields over its
   * download definitions. The definitions must share one application type. The scope comes from
   * the filter, and the MIS codes from the job.
   */
  public static AppTransferRequest buildRequest(JobDef job) {
    AppFieldSelector fs = new AppFieldSelector();
    AppTransferRequest req = new AppTransferRequest();

    // Loop over download definitions for a job to find union of all fields
    // Keep track of application type in our loop, to make sure all
    // downloaded fields are in the same context. Any conflict should throw.
    ApplicationType appType = null;
    for (FileDownloadDef downloadDef : job.getDownloadDefs()) {
      // This will throw if appType conflict is found
      appType = getCompatibleAppType(appType, downloadDef.getFormatDefinition().getApplicationType());
      // Set on every pass, so the request ends with the type agreed over all definitions. With no
      // definitions it stays null.
      req.setApplicationType(appType);
      for (FieldDef ff : downloadDef.getFormatDefinition().getFields()) {
        // Definitions without a name add nothing to the selector.
        if (ff.getName() != null) {
          fs.addField(ff.getName());
        }
      }
    }
    
    req.setUrl(job.getUrl());
    req.setFieldSelector(fs);

    FilterDef filter = job.getFilter();
    TransferScope scope;
    // No filter means a NewScope, and an app id filter means a one-id scope. Any other filter type
    // is rejected.
    if (filter == null) {
      scope = new NewScope();
    }
    else if (filter instanceof AppIdFilterDef) {
      scope = new AppIdScope().addAppId(((AppIdFilterDef)filter).getAppId());
    }
    else {
      throw new IllegalArgumentException("Unhandled job filter: " + filter);
    }
    
    // setMisCode also splits a comma list into misCodes.
    scope.setMisCode(job.getMisCode());
    req.setScope(scope);
    return req;
  }
  
  /**
   * (re)throws if appType1 and appType2 are mutually incompatible.
   */
  private static ApplicationType getCompatibleAppType(ApplicationType appType1, ApplicationType appType2) {
    // Two nulls give Unspecified. Unspecified with Apply or BogFW adopts the specific type. A null
    // with anything yields the other. Any other differing pair throws. For example, (Unspecified,
    // BogFW) gives BogFW, but (Unspecified, Intl) throws.
    if (appType1 == null && appType2 == null) return ApplicationType.Unspecified;
    if ((appType1 == ApplicationType.Unspecified || appType2 == ApplicationType.Unspecified) &&
        (appType1 == ApplicationType.Apply || appType1 == ApplicationType.BogFW ||
        appType2 == ApplicationType.Apply || appType2 == ApplicationType.BogFW)) {
    
      return appType1 == ApplicationType.Unspecified ? appType2 : appType1;
    }

    if (appType1 != null && appType2 != null && appType1 != appType2) {
      throw new RuntimeException("Each job should only access a single application type (Apply, Intl or BogFW)");
    }

    return appType1 == null ? appType2 : appType1;
  }
}
