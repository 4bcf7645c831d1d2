/*
 * Plain checked exception with no extra state, built with or without a message.
 */
package de.zallarex.video.tv.cast.browser.roku.iab;

public class ShopException extends Exception {
	public ShopException() { super(); }
    public ShopException(String message) { super(message); }
}
