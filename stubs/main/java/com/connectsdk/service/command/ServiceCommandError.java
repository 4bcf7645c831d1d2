// Stands in for the Connect SDK calls the app makes: the error handed to failure callbacks.
package com.connectsdk.service.command;

public class ServiceCommandError extends Exception {
	public ServiceCommandError(String message, Throwable cause) {
		super(message, cause);
	}
}
