package de.melsanix.android.request;

import com.android.volley.DefaultRetryPolicy;

/**
 * Default policy for every BaseRequest. Volley adds timeout × multiplier after each retry, so
 * attempts run 10000, 20000 and 40000 ms.
 */
public class BaseRetryPolicy extends DefaultRetryPolicy{

    /** The default socket timeout in milliseconds */
    public static final int DEFAULT_TIMEOUT_MS = 10000;

    /** The default number of retries */
    public static final int DEFAULT_MAX_RETRIES = 2;

    /** The default backoff multiplier */
    public static final float DEFAULT_BACKOFF_MULT = 1f;

    public BaseRetryPolicy(){
        super(DEFAULT_TIMEOUT_MS,
                DEFAULT_MAX_RETRIES,
                DEFAULT_BACKOFF_MULT);
    }

    /**
     * Keeps the default retries and multiplier and changes only the first timeout.
     */
    public BaseRetryPolicy(int timeout){
        super(timeout,
                DEFAULT_MAX_RETRIES,
                DEFAULT_BACKOFF_MULT);
    }

    /**
     * For subclasses with their own timeout, retries and multiplier.
     */
    protected BaseRetryPolicy(int timeout, int maxRetries, float backoffMult){
        super(timeout, maxRetries, backoffMult);
    }
}
