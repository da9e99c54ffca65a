/*
 * Looks up a format definition by its id.
 */
package org.norvedex.xfer.api.service;

import org.norvedex.xfer.api.transform.FormatDef;

public interface FormatDefService {
	FormatDef getFormatDef(String id);
}
