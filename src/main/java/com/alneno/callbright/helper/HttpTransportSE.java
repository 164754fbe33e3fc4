/*
 * Sends a ksoap2 SOAP envelope as an HTTPS POST and parses the reply back into the same envelope.
 * The shorter call overloads pass null headers and a null output file down to the four-argument
 * call. That call serializes the envelope as UTF-8, sets protocol headers, installs
 * CustomSSLSocketFactory and writes the body before reading the status. Response headers set the
 * read buffer size and decide whether a failed response is parsed as a SOAP fault or rethrown.
 * getServiceConnection supplies the HttpsServiceConnectionSE that call casts to, and the inherited
 * debug flag fills requestDump and responseDump.
 */
package com.alneno.callbright.helper;

import android.os.Build;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.transport.HttpResponseException;
import org.ksoap2.transport.HttpsServiceConnectionSE;
import org.ksoap2.transport.ServiceConnection;
import org.ksoap2.transport.Transport;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE extends Transport {
    public HttpTransportSE(String url) {
        super(null, url);
    }

    public HttpTransportSE(Proxy proxy, String url) {
        super(proxy, url);
    }

    public HttpTransportSE(String url, int timeout) {
        super(url, 30000);
    }

    public HttpTransportSE(Proxy proxy, String url, int timeout) {
        super(proxy, url, timeout);
    }

    public HttpTransportSE(String url, int timeout, int bufferSize) {
        super(url, timeout);
    }

    public HttpTransportSE(Proxy proxy, String url, int timeout, int bufferSize) {
        super(proxy, url, timeout);
    }

    /**
     * Discards the response headers that the longer overload returns.
     */
    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        this.call(soapAction, envelope, null);
    }

    public List call(String soapAction, SoapEnvelope envelope, List headers) throws IOException, XmlPullParserException {
        return this.call(soapAction, envelope, headers, null);
    }

    public List call(String soapAction, SoapEnvelope envelope, List headers, File outputFile) throws IOException, XmlPullParserException {
        List retHeaders = null;
        // A null action is replaced by a two-character quoted string, so the SOAPAction header is
        // never null.
        if (soapAction == null) {
            soapAction = "\"\"";
        }

        byte[] requestData = this.createRequestData(envelope, "UTF-8");

        // responseDump is cleared up front, so a failed call never leaves the previous response in
        // it.
        this.requestDump = this.debug ? new String(requestData) : null;
        this.responseDump = null;
        HttpsServiceConnectionSE connection = (HttpsServiceConnectionSE) this.getServiceConnection();
        connection.setRequestProperty("User-Agent", "ksoap2-android/2.6.0+");
        // SOAP 1.2 carries no SOAPAction header and uses application/soap+xml; earlier versions
        // send SOAPAction with text/xml.
        if (envelope.version != SoapEnvelope.VER12) {
            connection.setRequestProperty("SOAPAction", soapAction);
        }

        if (envelope.version == SoapEnvelope.VER12) {
            connection.setRequestProperty("Content-Type", "application/soap+xml;charset=utf-8");
        } else {
            connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            connection.setRequestProperty("Connection", "keep-alive");
        } else {
            connection.setRequestProperty("Connection", "close");
        }

        connection.setRequestProperty("Accept-Encoding", "gzip");
        connection.setRequestProperty("Content-Length", "" + requestData.length);
        
        // Fixed-length streaming sends the body without the connection buffering it, which
        // requires writing exactly requestData.length bytes, as done below.
        connection.setFixedLengthStreamingMode(requestData.length);

        // Caller headers are applied after the defaults, so one with the same name replaces the
        // default value.
        if (headers != null) {
            for (int i = 0; i < headers.size(); ++i) {
                HeaderProperty hp = (HeaderProperty)headers.get(i);
                connection.setRequestProperty(hp.getKey(), hp.getValue());
            }
        }

        // If the factory cannot be built, the error is only printed and the request continues with
        // the connection's existing socket factory.
        try {
            connection.setSSLSocketFactory(new CustomSSLSocketFactory());
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
        }

        connection.setRequestMethod("POST");

        OutputStream out = connection.openOutputStream();
        out.write(requestData, 0, requestData.length);
        out.flush();
        out.close();

        // Used as the read buffer size when no usable Content-Length arrives; for example, a
        // header of "1500" gives a 1500-byte buffer, and an unparsable value falls back to 8192.
        int contentLength = 8192;
        boolean gZippedInputStream = false;
        // Records whether the reply is XML, which decides below whether an error reply is parsed
        // as a SOAP fault.
        boolean xmlContent = false;
        InputStream is = null;

        boolean error = false;
        IOException exception = null;

        // The status is read before the try block, so an IOException here propagates to the caller
        // and never reaches the error-stream path.
        int status = connection.getResponseCode();

        try {
            retHeaders = connection.getResponseProperties();

            for (int i = 0; i < retHeaders.size(); ++i) {
                HeaderProperty hp = (HeaderProperty) retHeaders.get(i);
                if (hp.getKey() != null) {
                    if (hp.getKey().equalsIgnoreCase("content-length") && hp.getValue() != null) {
                        try {
                            contentLength = Integer.parseInt(hp.getValue());
                        } catch (NumberFormatException ignored) {
                            contentLength = 8192;
                        }
                    }

                    if (hp.getKey().equalsIgnoreCase("content-type")) {
                        if (hp.getValue().contains("xml")) {
                            xmlContent = true;
                        }
                    }

                    if (hp.getKey().equalsIgnoreCase("Content-Encoding")) {
                        if (hp.getValue().equalsIgnoreCase("gzip")) {
                            gZippedInputStream = true;
                        }
                    }

                }
            }

            // Thrown inside the try block, after the headers have been scanned, so a non-200
            // status is handled by the same catch as read failures.
            if (status != 200) {
                throw new HttpResponseException("HTTP request failed, HTTP status: " + status, status);
            }

            if (gZippedInputStream) {
                is = getUnZippedInputStream(new BufferedInputStream(connection.openInputStream(), contentLength));
            } else {
                is = new BufferedInputStream(connection.openInputStream(), contentLength);
            }

        } catch (IOException e) {
            exception = e;

            error = true;
        }

        //read error response
        if (error) {
            // Example: status 500 with text/xml reads the error stream and falls through to
            // parseResponse as a SOAP fault. Status 500 with text/html rethrows the
            // HttpResponseException. Any other IOException also goes on to parse the error stream.
            if (gZippedInputStream) {
                is = getUnZippedInputStream(new BufferedInputStream(connection.getErrorStream(), contentLength));
            } else {
                is = new BufferedInputStream(connection.getErrorStream(), contentLength);
            }

            //rethrow exception in case we did not get a valid response document
            if (exception instanceof HttpResponseException && !xmlContent) {
                if (this.debug && is != null) {
                    is = this.readDebug(is, contentLength, outputFile);
                }

                connection.disconnect();
                throw exception;
            }
        }

        // readDebug consumes the stream, so parsing must use the copy it returns.
        if (this.debug) {
            is = this.readDebug(is, contentLength, outputFile);
        }

        this.parseResponse(envelope, is);
        return retHeaders;
    }

    /**
     * Drains the stream in 256-byte reads into the output file or an in-memory buffer, closes the
     * original and returns a new stream over the copy. The buffer's initial size is contentLength,
     * or 262144 when that is not positive.
     */
    private InputStream readDebug(InputStream is, int contentLength, File outputFile) throws IOException {
        OutputStream bos;
        if (outputFile != null) {
            bos = new FileOutputStream(outputFile);
        } else {
            bos = new ByteArrayOutputStream(contentLength > 0 ? contentLength : 262144);
        }

        byte[] buf = new byte[256];

        while (true) {
            int rd = is.read(buf, 0, 256);
            if (rd == -1) {
                bos.flush();
                if (bos instanceof ByteArrayOutputStream) {
                    buf = ((ByteArrayOutputStream) bos).toByteArray();
                }

                this.responseDump = new String(buf);
                is.close();
                if (outputFile != null) {
                    is = new FileInputStream(outputFile);
                } else {
                    is = new ByteArrayInputStream(buf);
                }

                return is;
            }

            bos.write(buf, 0, rd);
        }
    }

    /**
     * Builds a fresh connection per call from the URL's host, port and path with the inherited
     * timeout; call casts the result to HttpsServiceConnectionSE.
     */
    public ServiceConnection getServiceConnection() throws IOException {
        return new HttpsServiceConnectionSE(this.getHost(), this.getPort(), this.getPath(), this.timeout);
    }

    //Responses are passed through as they are, without decompression
    private InputStream getUnZippedInputStream(InputStream inputStream) throws IOException {
        return inputStream;
    }
}
