/*
 * Extends the file download handler so that each app is handed to the superclass. A failure on one
 * app is logged and skipped instead of stopping the run, and end prints how many apps were handled
 * without error.
 */
package org.norvedex.xfer.client.tool;

import java.util.List;

import org.norvedex.xfer.api.AppResponse;
import org.norvedex.xfer.api.transform.FileDownloadDef;
import org.norvedex.xfer.api.transform.FileDownloadResponseHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientFileDownloadResponseHandler extends FileDownloadResponseHandler {
	private static final Logger logger = LoggerFactory.getLogger(ClientFileDownloadResponseHandler.class);
	/**
	 * Counts only apps whose superclass handling returned normally.
	 */
	private int count = 0;

	public ClientFileDownloadResponseHandler(List<FileDownloadDef> defList) {
		super(defList);
	}

	@Override
	public void begin() {
		super.begin();
		if (logger.isDebugEnabled()) {
			logger.debug("Starting ccctransfer processing");
		}
	}

	@Override
	public void handleResponse(AppResponse appResponse) {
		if (logger.isDebugEnabled()) {
			logger.debug("Processing app " + appResponse.getAppId());
		}
		try {
			super.handleResponse(appResponse);
			count++;
		} catch (Exception e) {
			// Swallowing the exception lets the apps after this one still be processed.
			logger.error("Error processing app " + appResponse.getAppId(), e);
		}
	}

	@Override
	public void end() {
		super.end();
		System.out.println("Download complete, processed " + count + " app(s)");
	}
}
