/*
 * Builds pooled connection settings from the properties and hands out Apache HttpClient instances
 * that all share them. init creates a socket-factory registry for http and https, a pooling
 * connection manager with total and per-route limits, socket options, a retry handler and
 * timeouts. getHttpClient then builds clients over that state, and destroy closes the pool. Calls
 * must run in the order init, getHttpClient, destroy.
 */
package com.talletro.boot.http.httpclient;

import javax.net.ssl.SSLContext;

import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public class HttpClientPool {
	private HttpClientProperties httpClientProperties;

	/**
	 * This manager is shared by every client from getHttpClient, so they all draw on one set of
	 * connection limits. It stays null until init runs.
	 */
	private PoolingHttpClientConnectionManager connectionManager;
	private SocketConfig socketConfig;
	private RequestConfig requestConfig;
	private HttpRequestRetryHandler retryHandler;
	
	public HttpClientPool(HttpClientProperties httpClientProperties) {
		this.httpClientProperties = httpClientProperties;
	}

	public void init() throws Exception {
		SSLContext sslContext = SSLContexts.createDefault();
		// 设置协议http和https对应的处理socket链接工厂的对象
		SSLConnectionSocketFactory sslcsf = new SSLConnectionSocketFactory(sslContext);

		// Only the http and https schemes get a socket factory here. https uses the JVM default
		// TLS context created above.
		Registry registry = RegistryBuilder.create().register("http", PlainConnectionSocketFactory.INSTANCE)
				.register("https", sslcsf).build();

		// For example, a total of 200 with 20 per route allows at most 20 connections to one host
		// and 200 across all hosts.
		connectionManager = new PoolingHttpClientConnectionManager(registry);
		// 最大连接数
		connectionManager.setMaxTotal(httpClientProperties.getMaxConnectionNumber());
		// 路由基数
		connectionManager.setDefaultMaxPerRoute(httpClientProperties.getMaxConnectionNumberPerroute());
		
		//socket 配置
		socketConfig = SocketConfig.custom()
				.setSoKeepAlive(true)
				.setTcpNoDelay(true)
				.build();
		
		
		//请求重试
		retryHandler = new DefaultRetryHandler();
		
		//连接配置
		requestConfig = RequestConfig.custom().setSocketTimeout(httpClientProperties.getReadTimeout())
				.setConnectTimeout(httpClientProperties.getConnectTimeout())
				.setStaleConnectionCheckEnabled(true)//setStaleConnectionCheckEnabled是否检查已过期的连接
				.build();
	}

	/**
	 * Each call builds a new client, but the client carries the same manager, socket config,
	 * request config and retry handler.
	 */
	public HttpClient getHttpClient() {
		return HttpClients.custom()
				.setConnectionManager(connectionManager)
				.setDefaultSocketConfig(socketConfig)
				.setDefaultRequestConfig(requestConfig)
				.setRetryHandler(retryHandler)
				.build();
	}

	/**
	 * The null check lets destroy run even when init never completed. Closing the manager affects
	 * every client already handed out.
	 */
	public void destroy() {
		if (connectionManager != null) {
			connectionManager.close();
		}
	}
}
