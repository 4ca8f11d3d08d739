/*
 * Stand-in for the web application that embeds IdentityCardApplet: on 127.0.0.1 at the given port
 * it answers a GET with the given PDF file and, for a multipart POST, saves the part that carries a
 * file name in the given folder and prints the Cookie header and each text field's name and value.
 * Run: java stubs/WebApplication.java <port> <PDF file> <folder>
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebApplication {

	public static void main(String[] args) throws IOException {
		serve(Integer.parseInt(args[0]), Path.of(args[1]), Path.of(args[2]));
	}

	static HttpServer serve(int port, Path document, Path folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			byte[] answer = new byte[0];
			if ("GET".equals(exchange.getRequestMethod())) {
				answer = Files.readAllBytes(document);
			} else {
				System.out.println("Cookie: " + exchange.getRequestHeaders().getFirst("Cookie"));
				String type = exchange.getRequestHeaders().getFirst("Content-Type");
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
				for (String part : body.split("\r\n--" + type.substring(type.indexOf("boundary=") + 9))) {
					int headersEnd = part.indexOf("\r\n\r\n");
					if (headersEnd < 0) {
						continue;
					}
					String headers = part.substring(0, headersEnd);
					String name = field(headers, "name"), fileName = field(headers, "filename");
					String content = part.substring(headersEnd + 4);
					if (fileName == null) {
						System.out.println(name + "=" + content);
					} else {
						Files.createDirectories(folder);
						Files.write(folder.resolve(fileName), content.getBytes(StandardCharsets.ISO_8859_1));
						System.out.println(name + ": saved as " + folder.resolve(fileName));
					}
				}
			}
			exchange.sendResponseHeaders(200, answer.length > 0 ? answer.length : -1);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		return server;
	}

	private static String field(String headers, String name) {
		Matcher matcher = Pattern.compile("; " + name + "=\"([^\"]*)\"").matcher(headers);
		return matcher.find() ? matcher.group(1) : null;
	}
}
