package com.evnonia.app;

/**
 * Builds the structured code the Android error page shows for a failed native
 * EVNONIA page load.
 *
 * A load error is reported as a category plus an error code. Outside the
 * network category the category name is folded into the shown code, so two
 * failures of different categories never render the same code.
 */
final class LoadErrorDetail {

    /** Code used when the main frame stopped loading without any recorded error. */
    static final String STOPPED_WITHOUT_ERROR = "load-stopped";

    private LoadErrorDetail() {}

    /** Error category -> short name. */
    static String category(int category) {
        // Unlisted values keep their number, e.g. 9 becomes "CATEGORY_9", so they never collide
        // with a named category.
        switch (category) {
            case 1:  return "UNKNOWN";
            case 2:  return "SECURITY";
            case 3:  return "NETWORK";
            case 4:  return "CONTENT";
            case 5:  return "URI";
            case 6:  return "PROXY";
            case 7:  return "SAFEBROWSING";
            default: return "CATEGORY_" + category;
        }
    }

    /** Load error code -> short name (numeric fallback for unlisted codes). */
    static String code(int code) {
        switch (code) {
            case 17:  return "UNKNOWN";
            case 34:  return "SECURITY_SSL";
            case 35:  return "NET_INTERRUPT";
            case 36:  return "UNSAFE_CONTENT_TYPE";
            case 37:  return "UNKNOWN_HOST";
            case 38:  return "PROXY_CONNECTION_REFUSED";
            case 39:  return "SAFEBROWSING_MALWARE_URI";
            case 50:  return "SECURITY_BAD_CERT";
            case 51:  return "NET_TIMEOUT";
            case 52:  return "CORRUPTED_CONTENT";
            case 53:  return "MALFORMED_URI";
            case 54:  return "UNKNOWN_PROXY_HOST";
            case 55:  return "SAFEBROWSING_UNWANTED_URI";
            case 67:  return "CONNECTION_REFUSED";
            case 68:  return "CONTENT_CRASHED";
            case 69:  return "UNKNOWN_PROTOCOL";
            case 71:  return "SAFEBROWSING_HARMFUL_URI";
            case 83:  return "UNKNOWN_SOCKET_TYPE";
            case 84:  return "INVALID_CONTENT_ENCODING";
            case 85:  return "FILE_NOT_FOUND";
            case 87:  return "SAFEBROWSING_PHISHING_URI";
            case 99:  return "REDIRECT_LOOP";
            case 101: return "FILE_ACCESS_DENIED";
            case 103: return "HARMFULADDON_URI";
            case 115: return "OFFLINE";
            case 117: return "DATA_URI_TOO_LONG";
            case 131: return "PORT_BLOCKED";
            case 147: return "NET_RESET";
            case 163: return "HTTPS_ONLY";
            case 179: return "BAD_HSTS_CERT";
            case 195: return "LOCAL_NETWORK_ACCESS_DENIED";
            default:  return "CODE_" + code;
        }
    }

    /** The rendered code, e.g. "net-UNKNOWN_HOST". */
    static String errorCode(int category, int code) {
        // Only category 3 gets the short prefix. Examples: (3, 37) gives "net-UNKNOWN_HOST", (2,
        // 34) gives "load-error-SECURITY-SECURITY_SSL", and (9, 1) gives
        // "load-error-CATEGORY_9-CODE_1".
        String prefix = category == 3
            ? "net-"
            : "load-error-" + category(category) + "-";
        return prefix + code(code);
    }

    /** The code for a main-frame stop with no recorded error. */
    static String stopCode(String pendingError) {
        // A recorded error takes precedence. Null means none was recorded.
        return pendingError != null ? pendingError : STOPPED_WITHOUT_ERROR;
    }
}
