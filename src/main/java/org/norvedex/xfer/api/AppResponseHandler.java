package org.norvedex.xfer.api;

/**
 * Callback for application responses. getContentType reports a MIME type.
 */
public interface AppResponseHandler {

  void begin();

  void handleResponse(AppResponse appResponse);

  void end();

  // returns the MIME type
  String getContentType();

}
