// Stands in for the app's web services: an HTTPS server on loopback speaking their SOAP, plus the static pages and recordings.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

public class StubServer {
	static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";

	private final HttpsServer mServer;
	private final ExecutorService mExecutor;
	private final State mState;
	private final Ops mOps;
	private final Path mDir;

	/** Loads seed.txt and serves on loopback; port 0 picks a free port. */
	public static StubServer start(int port) throws Exception {
		return new StubServer(port);
	}

	private StubServer(int port) throws Exception {
		mDir = Paths.get(System.getProperty("stub.dir", "stubs/server"));
		mState = new State(mDir.resolve("seed.txt"));
		char[] password = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(mDir.resolve("server.p12"))) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		// Sets the provider up now: Robolectric may put its own provider first later in the run
		ssl.createSSLEngine();
		mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
		mServer.createContext("/", this::handle);
		mExecutor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		mServer.setExecutor(mExecutor);
		mOps = new Ops(mState, "https://localhost:" + mServer.getAddress().getPort());
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	public int port() {
		return mServer.getAddress().getPort();
	}

	/** The live state, for tests to read what a call changed */
	public State state() {
		return mState;
	}

	public static void main(String[] args) throws Exception {
		StubServer s = start(Integer.getInteger("stub.port", 8443));
		System.out.println("Stand-in server on https://localhost:" + s.port() + "/");
	}

	private void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			if (ex.getRequestMethod().equals("GET")) {
				get(ex, path);
				return;
			}
			Node env = parse(ex.getRequestBody().readAllBytes());
			// An envelope in any namespace other than SOAP 1.2's is answered as SOAP 1.1,
			// including a root that is not a SOAP Envelope at all. No VersionMismatch fault is
			// raised, although SOAP defines one for that case.
			boolean soap12 = SOAP12.equals(env.ns);
			Node header = env.child("Header"), body = env.child("Body");
			// Requests are routed by the first element in the Body. The SOAPAction HTTP header,
			// which SOAP 1.1 clients send, is never read.
			Node op = body == null || body.kids.isEmpty() ? null : body.kids.get(0);
			Node auth = header == null ? null : header.child("AuthenticationHeader");
			int code = 200;
			String payload;
			synchronized (mState) {
				try {
					if (op == null)
						throw new Ops.Fault("No operation in the SOAP Body");
					payload = mOps.run(op, auth == null ? new Node("", "") : auth);
				} catch (Ops.Fault f) {
					code = 500;
					payload = soap12 ? "<soap:Fault><soap:Code><soap:Value>soap:Sender</soap:Value></soap:Code><soap:Reason><soap:Text xml:lang=\"en\">"
							+ Ops.esc(f.getMessage()) + "</soap:Text></soap:Reason></soap:Fault>"
							: "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + Ops.esc(f.getMessage()) + "</faultstring></soap:Fault>";
				}
			}
			String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + (soap12 ? SOAP12 : SOAP11)
					+ "\"><soap:Body>" + payload + "</soap:Body></soap:Envelope>";
			send(ex, code, soap12 ? "application/soap+xml; charset=utf-8" : "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			// A failure other than an Ops.Fault, such as a body that is not well-formed XML, is
			// returned as plain text with status 400 rather than as a SOAP Fault envelope.
			send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Static files from www/, and a short generated WAV for /rec/{callId}.wav */
	private void get(HttpExchange ex, String path) throws Exception {
		if (path.startsWith("/rec/") && path.endsWith(".wav")) {
			State.Call c;
			synchronized (mState) {
				c = mState.calls.get(path.substring(5, path.length() - 4));
				if (c != null && c.audio)
					c.listened = true;
			}
			if (c != null && c.audio) {
				// Every call with audio gets the same half-second tone, whatever the call's secs.
				send(ex, 200, "audio/wav", wav());
				return;
			}
		} else {
			Path www = mDir.resolve("www").toAbsolutePath().normalize();
			Path file = www.resolve(path.substring(1)).normalize();
			if (file.startsWith(www) && Files.isRegularFile(file)) {
				send(ex, 200, path.endsWith(".pdf") ? "application/pdf" : "text/html; charset=utf-8", Files.readAllBytes(file));
				return;
			}
		}
		send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
	}

	/** Half a second of a 440 Hz tone, 8 kHz 8-bit mono PCM */
	private static byte[] wav() {
		int n = 4000;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
		writeLittleEndian(out, 36 + n, 4);
		out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		writeLittleEndian(out, 16, 4); writeLittleEndian(out, 1, 2); writeLittleEndian(out, 1, 2); writeLittleEndian(out, 8000, 4); writeLittleEndian(out, 8000, 4); writeLittleEndian(out, 1, 2); writeLittleEndian(out, 8, 2);
		out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
		writeLittleEndian(out, n, 4);
		for (int i = 0; i < n; i++)
			out.write((int) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / 8000)));
		return out.toByteArray();
	}

	private static void writeLittleEndian(ByteArrayOutputStream out, int v, int bytes) {
		for (int i = 0; i < bytes; i++)
			out.write(v >> (8 * i));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) {
		try {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(code, body.length);
			ex.getResponseBody().write(body);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	/** An XML element: local name, namespace, text and child elements */
	static class Node {
		final String name, ns;
		final StringBuilder text = new StringBuilder();
		final List<Node> kids = new ArrayList<>();

		Node(String name, String ns) {
			this.name = name;
			this.ns = ns;
		}

		Node child(String name) {
			for (Node k : kids)
				if (k.name.equals(name))
					return k;
			return null;
		}

		/** The child's text, "" when absent */
		String get(String name) {
			Node k = child(name);
			return k == null ? "" : k.text.toString().trim();
		}
	}

	static Node parse(byte[] xml) throws Exception {
		XMLStreamReader r = XMLInputFactory.newFactory().createXMLStreamReader(new ByteArrayInputStream(xml));
		List<Node> stack = new ArrayList<>();
		Node root = null;
		while (r.hasNext()) {
			int e = r.next();
			if (e == XMLStreamConstants.START_ELEMENT) {
				Node n = new Node(r.getLocalName(), r.getNamespaceURI() == null ? "" : r.getNamespaceURI());
				if (stack.isEmpty())
					root = n;
				else
					stack.get(stack.size() - 1).kids.add(n);
				stack.add(n);
			} else if (e == XMLStreamConstants.END_ELEMENT) {
				stack.remove(stack.size() - 1);
			} else if ((e == XMLStreamConstants.CHARACTERS || e == XMLStreamConstants.CDATA) && !stack.isEmpty()) {
				stack.get(stack.size() - 1).text.append(r.getText());
			}
		}
		return root;
	}
}
