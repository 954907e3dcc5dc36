/*
 * Wraps a billing response code with a readable message; code 0 counts as success and any other
 * code as failure.
 */
package live.vvid.util.billing;

public class IabResult {
    int response;
    String message;

    public IabResult(int response, String message) {
        this.response = response;

        // A null or blank message is replaced by the description for the code; otherwise that
        // description is appended in parentheses.
        if (message == null || message.trim().length() == 0) {
            this.message = IabHelper.getResponseDesc(response);
        } else {
            this.message = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
