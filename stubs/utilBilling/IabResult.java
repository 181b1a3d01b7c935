/*
 * Stand-in for the in-app billing helper's IabResult, written for this project: the store is not
 * rebuilt here. A result is a response code (0 is success) and a message.
 */
package utilBilling;

public class IabResult {
	private final int mResponse;
	private final String mMessage;

	/**
	 * Stores the message as given; the helper's IabResult appends the response description, or
	 * uses that description alone when the message is blank.
	 */
	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess() {
		return mResponse == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	/**
	 * The helper's toString shows only the message, with no separate response code.
	 */
	public String toString() {
		return "IabResult: " + mMessage + " (response " + mResponse + ")";
	}
}
