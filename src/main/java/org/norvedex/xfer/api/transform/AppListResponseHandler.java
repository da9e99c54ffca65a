package org.norvedex.xfer.api.transform;

import java.util.ArrayList;
import java.util.List;

import org.norvedex.xfer.api.AppResponse;
import org.norvedex.xfer.api.AppResponseHandler;

/**
 * Implementation of AppResponseHandler that stores all application records
 * into a List for later processing.
 */
public class AppListResponseHandler implements AppResponseHandler {
    /**
     * Holds every response in arrival order with no size limit. The getter returns this same list,
     * so callers see later additions.
     */
    private List<AppResponse> appResponseList = new ArrayList<>();

    /**
     * Unused.
     * @return null
     */
    @Override
    public String getContentType() {
        return null;
    }

    /**
     * No-op.
     */
    @Override
    public void begin() {

    }

    /**
     * Stores appResponse in list.
     * @param appResponse The current record being processed
     */
    @Override
    public void handleResponse(AppResponse appResponse) {
        appResponseList.add(appResponse);
    }

    /**
     * No-op.
     */
    @Override
    public void end() {

    }

    public List<AppResponse> getAppResponseList() {
        return appResponseList;
    }
}
