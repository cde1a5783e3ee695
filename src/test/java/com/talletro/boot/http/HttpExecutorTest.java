/*
 * Starts the auto-configured HttpExecutor with 1-second timeouts and runs it against a loopback
 * JDK HttpServer. The tests check GET query encoding, header passing, JSON and form bodies, 404
 * mapping, the read timeout, and recovery from a connection dropped before any reply. @BeforeAll
 * starts the server once and sets the shared static url, which every test then uses.
 */
package com.talletro.boot.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.util.StreamUtils;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;

import com.sun.net.httpserver.HttpServer;

// 像应用一样启动：自动配置由 spring.factories 注册
@SpringBootTest(classes = HttpExecutorTest.Application.class, properties = { "httpclient.read-timeout=1000",
		"httpclient.connect-timeout=1000", "httpclient.max-connection-number=10",
		"httpclient.max-connection-number-perroute=5" })
class HttpExecutorTest {
	// Gives SpringBootTest a configuration to boot from, with nothing declared beyond
	// auto-configuration.
	@SpringBootConfiguration
	@EnableAutoConfiguration
	static class Application {
	}

	// A cached pool lets a sleeping /slow handler or the raw socket peer run without blocking
	// /echo requests.
	private static ExecutorService threads = Executors.newCachedThreadPool();
	private static HttpServer server;
	private static String url;

	@Autowired
	private HttpExecutor httpExecutor;

	private Map<String, String> params = new LinkedHashMap<>();
	private Map<String, String> none = Collections.emptyMap();
	private Map<String, String> headers = Collections.singletonMap("X-Token", "t1");

	{
		// This value holds a space, '&', '=' and '+', so it only round-trips if every one of them
		// is percent-encoded.
		params.put("q", "a b&c=d+1");
		params.put("城市", "北京");
	}

	// /echo 回显：方法|查询参数|X-Token|Content-Type|请求体；/slow 3 秒后才应答
	@BeforeAll
	static void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/echo", exchange -> {
			// Because the decoded query is a LinkedHashMap, its toString can be compared with
			// params.toString(), and the order must match. A missing header prints as "null".
			byte[] reply = (exchange.getRequestMethod() + "|" + decode(exchange.getRequestURI().getRawQuery()) + "|"
					+ exchange.getRequestHeaders().getFirst("X-Token") + "|"
					+ exchange.getRequestHeaders().getFirst("Content-Type") + "|"
					+ StreamUtils.copyToString(exchange.getRequestBody(), StandardCharsets.UTF_8))
					.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.createContext("/slow", exchange -> {
			try {
				// The handler sleeps three times longer than the configured 1000 ms read timeout.
				// If stop() interrupts the sleep, the handler simply closes the exchange.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
			}
			exchange.close();
		});
		server.setExecutor(threads);
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stop() {
		server.stop(0);
		threads.shutdownNow();
	}

	private static Map<String, String> decode(String raw) throws java.io.UnsupportedEncodingException {
		Map<String, String> map = new LinkedHashMap<>();
		// A request with no query has a null raw query. That yields an empty map, which prints as
		// "{}".
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			// The limit of 2 splits only at the first '='.
			String[] nameValue = pair.split("=", 2);
			map.put(URLDecoder.decode(nameValue[0], "UTF-8"), URLDecoder.decode(nameValue[1], "UTF-8"));
		}
		return map;
	}

	@Test
	void getSendsEncodedParamsAndHeaders() throws Exception {
		assertEquals("GET|" + params + "|null|null|", httpExecutor.get(url + "/echo", params));
		assertEquals("GET|" + params + "|t1|null|", httpExecutor.get(url + "/echo", params, headers));
		assertEquals("GET|{}|null|null|", httpExecutor.get(url + "/echo", none));
		// Any path without a context gets a 404 from the JDK server.
		assertThrows(HttpClientErrorException.NotFound.class, () -> httpExecutor.get(url + "/missing", none));
	}

	@Test
	void postSendsJsonAsUtf8() throws Exception {
		String json = "{\"城市\":\"北京 a&b\"}";
		assertEquals("POST|{}|t1|application/json|" + json, httpExecutor.post(url + "/echo", json, headers));
	}

	@Test
	void postSendsForm() throws Exception {
		String[] reply = httpExecutor.post(url + "/echo", params, headers).split("\\|", 5);
		assertEquals("POST|{}|t1", reply[0] + "|" + reply[1] + "|" + reply[2]);
		assertTrue(reply[3].startsWith("application/x-www-form-urlencoded"), reply[3]);
		assertEquals(params, decode(reply[4]));
	}

	@Test
	void readTimeoutReachesPool() {
		long start = System.currentTimeMillis();
		assertThrows(ResourceAccessException.class, () -> httpExecutor.get(url + "/slow", none));
		// A time under 2.5 s shows the client's read timeout ended the call, not the server's
		// 3-second reply.
		assertTrue(System.currentTimeMillis() - start < 2500);
	}

	@Test
	void droppedConnectionIsRetried() throws Exception {
		AtomicInteger tries = new AtomicInteger();
		// A raw socket is used because it can drop a connection after reading a request, which
		// HttpServer cannot do.
		try (ServerSocket peer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			threads.submit(() -> {
				for (int i = 0; i < 2; i++) {
					try (Socket socket = peer.accept()) {
						BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
						// Reading stops at the blank line that ends the headers; a GET sends no
						// body after it.
						while (!in.readLine().isEmpty()) {
						}
						// 第一次读完请求即断开，第二次才应答
						if (tries.incrementAndGet() == 2) {
							// Content-Length is 2 to match the two body bytes "ok".
							socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes());
						}
					}
				}
				return null;
			});
			// This only returns "ok" if the client opens a second connection after the first
			// closed without a reply.
			assertEquals("ok", httpExecutor.get("http://127.0.0.1:" + peer.getLocalPort() + "/", none));
		}
		// This is checked after the ServerSocket closes, and it expects exactly one dropped try
		// followed by one answered try.
		assertEquals(2, tries.get());
	}
}
