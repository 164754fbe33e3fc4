// Stands in for ksoap2's SoapFault: a SOAP Fault (or an unusable reply) read from the response.
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
	public SoapFault(String message) {
		super(message);
	}
}
