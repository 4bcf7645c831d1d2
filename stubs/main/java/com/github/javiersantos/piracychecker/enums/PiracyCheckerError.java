// Stand-in for PiracyChecker's errors: why a licence check refused.
package com.github.javiersantos.piracychecker.enums;

public enum PiracyCheckerError {
	NOT_LICENSED("This copy of the app is not licensed.");

	private final String text;

	PiracyCheckerError(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
