// Stand-in for the host deployment toolkit's exception for a component's bad
// configuration; the toolkit is not rebuilt here.
package com.midadex.soleng.eac.toolkit.exception;

public class AppConfigurationException extends Exception {
    public AppConfigurationException(String message) {
        super(message);
    }

    public AppConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    public AppConfigurationException(Throwable cause) {
        super(cause);
    }
}
