/*
 * Base for transfer scopes, holding a raw comma-separated code string and the list split from it;
 * bind attaches the scope to a request.
 */
package org.norvedex.xfer.api;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helps define where apps are downloaded from.
 * Multiple filters and queries can be constructed from this object
 */
public abstract class TransferScope {
  private final Log log = LogFactory.getLog(getClass());
  
	protected String misCode;
  private List<String> misCodes;
	
	public TransferScope() {}
	
	/**
	 * Sets only misCode; getMisCodes stays null until setMisCode is called.
	 */
	public TransferScope(String misCode) {
		this.misCode = misCode;
	}
	
	public String getMisCode() {
		return misCode;
	}
	
	/**
	 * StringUtils.split drops empty pieces, so "A,,B" gives [A, B]; null input yields a null array
	 * that Arrays.asList rejects, and that error is logged and the old list kept.
	 */
	public void setMisCode(String misCode) {
    this.misCode = misCode;
	  try {
      setMisCodes(Arrays.asList(StringUtils.split(misCode, ",")));
    } catch (Exception e) {
      log.error("Failed to set MIS codes: " + e.getMessage(), e);
    }
	}
	
  public List<String> getMisCodes() {
    return misCodes;
  }

  private void setMisCodes(List<String> misCodes) {
    this.misCodes = misCodes;
  }
	
	public void bind(AppTransferRequest req) {
		req.setScope(this);
	}
	
}
