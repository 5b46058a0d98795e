package cn.zalvozo.operation.management.engine.filter;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Sends real HTTP POSTs to the app that jetty-maven-plugin starts on port 8080.
 */
class Pages {

	/** The session cookie of the last answer that set one. */
	static String cookie;

	static String post(String path, String body, String... headers) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8080" + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		// Headers come as name, value pairs; an odd count throws.
		for (int i = 0; i < headers.length; i += 2) {
			c.setRequestProperty(headers[i], headers[i + 1]);
		}
		c.getOutputStream().write(body.getBytes("UTF-8"));
		// Reading a header sends the request; only name=value before the first ";" is kept.
		if (c.getHeaderField("Set-Cookie") != null) {
			cookie = c.getHeaderField("Set-Cookie").split(";")[0];
		}
		// "\A" makes the whole body one token; an empty body gives "".
		Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
		return in.hasNext() ? in.next() : "";
	}
}
