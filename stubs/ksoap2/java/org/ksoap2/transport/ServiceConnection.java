// Stands in for ksoap2's ServiceConnection: the connection type a Transport opens.
package org.ksoap2.transport;

public interface ServiceConnection {
}
