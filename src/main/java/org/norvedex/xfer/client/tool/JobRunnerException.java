/*
 * Checked exception with the four standard Exception constructors and no state beyond message and
 * cause.
 */
package org.norvedex.xfer.client.tool;

public class JobRunnerException extends Exception {

	public JobRunnerException() {
	}

	public JobRunnerException(String message) {
		super(message);
	}

	public JobRunnerException(Throwable cause) {
		super(cause);
	}

	public JobRunnerException(String message, Throwable cause) {
		super(message, cause);
	}
}
