package org.norvedex.xfer.api.transform;

/**
 * Filter that asks for one application, by its id.
 */
public class AppIdFilterDef extends FilterDef {

    private long appId;

    public long getAppId() {
        return appId;
    }

    public void setAppId(long appId) {
        this.appId = appId;
    }

    @Override
    public String toString() {
        return "AppIdFilterDef(appId=" + appId + ")";
    }
}
