package de.melsanix.android.request;

/**
 * BaseRequest.cancel() sets this as the retry policy of a cancelled request.
 */
public class ForceCancelRetryPolicy extends BaseRetryPolicy{

    /** The default socket timeout in milliseconds */
    public static final int DEFAULT_TIMEOUT_MS = 100;

    /** The default number of retries */
    public static final int DEFAULT_MAX_RETRIES = 0;

    /** The default backoff multiplier */
    public static final float DEFAULT_BACKOFF_MULT = 1f;

    public ForceCancelRetryPolicy(){
        super(DEFAULT_TIMEOUT_MS,
                DEFAULT_MAX_RETRIES,
                DEFAULT_BACKOFF_MULT);
    }
}
