// Stand-in for the vendor library's HTTP call (the body of Rfnet.wgetHttpSend): one HTTP/1.1 exchange with
// str_ip:port, plain or TLS, sending str_head and str_body; the reply head and de-chunked body fill get_head/get_body.
package com.valroro.stub;

import com.valroro.sdk.Rfnet;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class WgetHttp {
    private static final int TIMEOUT_MS = 15000;

    private WgetHttp() {
    }

    static int send(Rfnet.HttpSendData data) {
        data.get_head = null;
        data.get_body = null;
        try (Socket socket = open(data.str_ip, data.port, data.isSSL == 1)) {
            OutputStream out = socket.getOutputStream();
            out.write(data.str_head.getBytes());
            out.write(data.str_body.getBytes());
            out.flush();
            InputStream in = new BufferedInputStream(socket.getInputStream());
            byte[] head;
            do {
                head = readHead(in);
            } while (status(head) / 100 == 1);
            String headers = new String(head, StandardCharsets.ISO_8859_1).toLowerCase(Locale.US);
            byte[] body;
            if (headers.matches("(?s).*\r\ntransfer-encoding:[^\r]*chunked.*"))
                body = readChunked(in);
            else if (headers.contains("\r\ncontent-length:"))
                body = readExactly(in, Integer.parseInt(header(headers, "content-length")));
            else
                body = readToEnd(in);
            data.get_head = head;
            data.get_body = body;
            return 0;
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    private static Socket open(String host, int port, boolean tls) throws IOException {
        Socket plain = new Socket();
        try {
            plain.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
            plain.setSoTimeout(TIMEOUT_MS);
            if (!tls)
                return plain;
            SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(plain, host, port, true);
            ssl.startHandshake();
            return ssl;
        } catch (IOException e) {
            plain.close();
            throw e;
        }
    }

    private static int status(byte[] head) throws IOException {
        String[] line = new String(head, StandardCharsets.ISO_8859_1).split("\r\n", 2)[0].split(" ");
        if (line.length < 2 || !line[0].startsWith("HTTP/"))
            throw new IOException("not an HTTP reply");
        return Integer.parseInt(line[1]);
    }

    private static String header(String headers, String name) {
        int at = headers.indexOf("\r\n" + name + ":") + name.length() + 3;
        int end = headers.indexOf("\r\n", at);
        return headers.substring(at, end < 0 ? headers.length() : end).trim();
    }

    /** The status line and headers, up to and including the blank line. */
    private static byte[] readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        while (matched < 4) {
            int c = in.read();
            if (c < 0)
                throw new IOException("reply ended in its head");
            head.write(c);
            matched = (c == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (c == '\r' ? 1 : 0);
        }
        return head.toByteArray();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0)
                throw new IOException("reply ended in a chunk line");
            if (c != '\r')
                line.write(c);
        }
        return line.toString("ISO-8859-1");
    }

    private static byte[] readChunked(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        while (true) {
            String size = readLine(in).split(";", 2)[0].trim();
            int n = Integer.parseInt(size, 16);
            if (n == 0)
                break;
            body.write(readExactly(in, n));
            readLine(in);
        }
        while (readLine(in).length() > 0) {
            // trailer fields
        }
        return body.toByteArray();
    }

    private static byte[] readExactly(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        for (int off = 0; off < n; ) {
            int r = in.read(b, off, n - off);
            if (r < 0)
                throw new IOException("reply shorter than its Content-Length");
            off += r;
        }
        return b;
    }

    private static byte[] readToEnd(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int r; (r = in.read(b)) > 0; )
            body.write(b, 0, r);
        return body.toByteArray();
    }
}
