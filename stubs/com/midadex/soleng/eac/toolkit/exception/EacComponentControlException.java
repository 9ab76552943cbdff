// Stand-in for the host deployment toolkit's exception for a component's
// failure while it runs; the toolkit is not rebuilt here.
package com.midadex.soleng.eac.toolkit.exception;

public class EacComponentControlException extends Exception {
    public EacComponentControlException(String message, Throwable cause) {
        super(message, cause);
    }

    public EacComponentControlException(Throwable cause) {
        super(cause);
    }
}
