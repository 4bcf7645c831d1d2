/*
 * Carries a response code and message from BillingHelper to its listeners. Code 0 counts as
 * success and every other code as failure, and toString adds a readable name for logs.
 */
package de.zallarex.video.tv.cast.browser.roku.iab;

/**
 * Outcome of a billing step: the response code of the billing service (0 is success), or one of
 * BillingHelper's own negative codes, with a message for the log.
 */
public class IabResult
{
	// Names of the service's response codes 0 to 8
	private static final String[] RESPONSE_NAMES = { "ok", "user cancelled", "service unavailable",
			"billing unavailable", "item unavailable", "developer error", "error", "item already owned",
			"item not owned" };

	int response;
	String message;

	public IabResult(int response, String message)
	{
		this.response = response;
		this.message = message;
	}

	public String getMessage()
	{
		return message;
	}

	public boolean isSuccess()
	{
		// Only code 0 succeeds, so a user cancellation (1) also counts as a failure.
		return response == BillingHelper.RESPONSE_OK;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	@Override
	public String toString()
	{
		// Codes 0 to 8 index the name table; for example, 7 gives "item already owned", while
		// -1003 or any code from 9 upward gives "helper error".
		String name = response >= 0 && response < RESPONSE_NAMES.length ? RESPONSE_NAMES[response] : "helper error";
		return message + " (response " + response + ": " + name + ")";
	}
}
