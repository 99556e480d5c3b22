// Plain stand-in for GeckoView (the engine is not rebuilt): only the members the app calls.
package org.mozilla.geckoview;

public enum AllowOrDeny { ALLOW, DENY }
