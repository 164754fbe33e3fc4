/*
 * Socket factory that CallTask uses for its HTTPS connections. It wraps the factory of a TLS
 * SSLContext built with the platform's default key managers, trust managers and random source.
 * Every create call is forwarded to it, and each new socket passes through enableTls12 before it
 * is returned. Cipher suites stay the platform's, while the enabled protocols are set to TLS 1.2
 * alone.
 */
package com.alneno.callbright.helper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * TLS socket factory over the default key and trust managers that enables TLS 1.2 on every socket.
 */
public class CustomSSLSocketFactory extends SSLSocketFactory {
	private SSLSocketFactory mFactory;

	public CustomSSLSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
		SSLContext context = SSLContext.getInstance("TLS");
		// Null arguments make the context use the default managers and random source.
		context.init(null, null, null);
		mFactory = context.getSocketFactory();
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return mFactory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return mFactory.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return enableTls12(mFactory.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return enableTls12(mFactory.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return enableTls12(mFactory.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return enableTls12(mFactory.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return enableTls12(mFactory.createSocket(address, port, localAddress, localPort));
	}

	private Socket enableTls12(Socket socket) {
		// Only SSL sockets are changed; the array replaces the enabled protocol list, so other TLS
		// versions are turned off on that socket.
		if (socket instanceof SSLSocket)
			((SSLSocket) socket).setEnabledProtocols(new String[] {"TLSv1.2"});
		return socket;
	}
}
