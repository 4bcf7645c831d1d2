// Stand-in for the MoPub SDK error codes: the app only names the type in its failure callbacks, and no stand-in fails.
package com.mopub.mobileads;

/**
 * Has no constants; MoPub's enum names failures such as NO_FILL.
 */
public enum MoPubErrorCode {
}
