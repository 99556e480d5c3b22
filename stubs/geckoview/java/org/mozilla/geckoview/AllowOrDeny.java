// Plain stand-in for GeckoView's AllowOrDeny (the engine is not rebuilt): only the members the app calls.
package org.mozilla.geckoview;

/** The answer to a load request. */
public enum AllowOrDeny {
    ALLOW,
    DENY
}
