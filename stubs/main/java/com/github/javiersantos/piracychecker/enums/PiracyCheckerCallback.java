// Stand-in for PiracyChecker's callback: the answer of a licence check.
package com.github.javiersantos.piracychecker.enums;

public interface PiracyCheckerCallback {

	void allow();

	void dontAllow(PiracyCheckerError error);
}
