// Stand-in for the cloud's device-management service: prints each POST that it is sent, its path,
// text form fields and the size of its log part, and answers 200 under /svc/device/v1/device-mgmt/
// and 404 elsewhere. It records and decides nothing else.
package stubs.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class CloudStandIn {

	private final HttpServer server;

	public CloudStandIn(URL cloudURL) throws IOException {
		int port = cloudURL.getPort() == -1 ? cloudURL.getDefaultPort() : cloudURL.getPort();
		server = HttpServer.create(new InetSocketAddress(cloudURL.getHost(), port), 0);
		server.createContext("/", this::handle);
		server.start();
		System.out.println("Cloud stand-in listening on " + server.getAddress());
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		int status = path.startsWith("/svc/device/v1/device-mgmt/") ? 200 : 404;
		StringBuilder out = new StringBuilder();
		out.append(exchange.getRequestMethod()).append(' ').append(path).append(" -> ").append(status);
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
		if (contentType != null && contentType.contains("boundary=")) {
			String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0];
			for (String part : body.split("--" + boundary)) {
				int headerEnd = part.indexOf("\r\n\r\n");
				int nameStart = part.indexOf("name=\"");
				if (headerEnd < 0 || nameStart < 0 || nameStart > headerEnd) {
					continue;
				}
				String name = part.substring(nameStart + 6, part.indexOf('"', nameStart + 6));
				// The part's content lies between the blank line and the CRLF before the next boundary
				String content = part.substring(headerEnd + 4, part.length() - 2);
				out.append("\n  ").append(name);
				if (part.substring(0, headerEnd).contains("filename=")) {
					out.append(": ").append(content.length()).append(" bytes");
				} else {
					out.append('=').append(new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
				}
			}
		}
		System.out.println(out);
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, read);
		}
		return bytes.toByteArray();
	}
}
