// Plain stand-in for GeckoView (the engine is not rebuilt): only the members the app calls.
package org.mozilla.geckoview;

/** Why a load failed: a category and a code within it. */
public class WebRequestError extends Exception {
    public final int category;
    public final int code;

    public WebRequestError(int category, int code) {
        super("load error " + category + "/" + code);
        this.category = category;
        this.code = code;
    }
}
