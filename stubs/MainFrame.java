/*
 * Stand-in for the main frame (the main system where users sign in), a server we can't have,
 * for running and testing the sub-system here. Start it from the project root with
 * `java stubs/MainFrame.java`; it serves http://localhost:8090/main/execute from the data in
 * stubs/mainframe.properties, answering only the two checks PowerFilter makes.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Properties;

public class MainFrame {

	private static final Properties data = new Properties();

	public static void main(String[] args) throws Exception {
		try (FileInputStream in = new FileInputStream("stubs/mainframe.properties")) {
			data.load(in);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8090), 0);
		server.createContext("/main/execute", MainFrame::execute);
		server.start();
		System.out.println("main frame stand-in on http://localhost:8090/main/execute");
	}

	private static void execute(HttpExchange ex) throws java.io.IOException {
		String query = String.valueOf(ex.getRequestURI().getQuery());
		String answer;
		if (query.contains("dispcode=00010911")) {
			// 功能权限验证: the URLs granted to the posted userId
			String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
			String userId = "";
			for (String pair : body.split("&")) {
				if (pair.startsWith("userId=")) {
					userId = URLDecoder.decode(pair.substring(7), "UTF-8");
				}
			}
			StringBuilder urls = new StringBuilder();
			for (String url : data.getProperty("power." + userId, "").split(",")) {
				if (!url.isEmpty()) {
					urls.append(urls.length() > 0 ? "," : "").append("{\"URL\":\"").append(url).append("\"}");
				}
			}
			answer = "{\"header\":{\"resCode\":0,\"headerMsg\":\"\"},\"datas\":[{\"datas\":[" + urls + "]}]}";
		} else {
			// 会话验证: the session id comes as the cookie mainIframe
			String cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
			String sessionId = cookie.startsWith("mainIframe=") ? cookie.substring(11) : "";
			boolean signedIn = Arrays.asList(data.getProperty("sessions", "").split(",")).contains(sessionId);
			answer = signedIn ? "{\"header\":{\"resCode\":0,\"headerMsg\":\"\"}}"
					: "{\"header\":{\"resCode\":9,\"headerMsg\":\"session not signed in at the main frame\"}}";
		}
		System.out.println(ex.getRequestURI() + " -> " + answer);
		byte[] bytes = answer.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
