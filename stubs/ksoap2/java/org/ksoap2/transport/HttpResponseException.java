// Stands in for ksoap2's HttpResponseException: a reply with an HTTP status other than 200.
package org.ksoap2.transport;

import java.io.IOException;

public class HttpResponseException extends IOException {
	// The status is part of the caller's message; nothing reads it back
	public HttpResponseException(String message, int statusCode) {
		super(message);
	}
}
