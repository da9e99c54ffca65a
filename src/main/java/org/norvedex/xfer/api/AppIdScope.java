/*
 * A transfer scope restricted to listed application ids; addAppId appends in call order, keeps
 * duplicates and returns this for chaining.
 */
package org.norvedex.xfer.api;

import java.util.ArrayList;
import java.util.List;

public class AppIdScope extends TransferScope {

  private List<Long> appIdList = new ArrayList<Long>();

  public List<Long> getAppIdList() {
    return appIdList;
  }

  public AppIdScope addAppId(long appId) {
    appIdList.add(Long.valueOf(appId));
    return this;
  }

  @Override
  public String toString() {
    return "AppIdScope [appIdList=" + appIdList + "]";
  }

}
