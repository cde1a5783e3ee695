/*
 * Holds the values bound from the "httpclient" prefix. HttpClientPool.init reads the two timeouts
 * and the two connection limits. Any field left unset keeps its Java default of zero or false.
 */
package com.talletro.boot.http.httpclient;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "httpclient")
public class HttpClientProperties {
	// 读数据超时时间
	private int readTimeout;
	// 连接超时时间
	private int connectTimeout;
	// 最大连接数
	private int maxConnectionNumber;
	// 每个路由最大连接数
	private int maxConnectionNumberPerroute;
	// 支持https
	private boolean supportSSL;
	// 时间阈值
	private long timeThreshold;

	/**
	 * Used as the socket timeout in milliseconds. The unset default of 0 makes HttpClient wait
	 * indefinitely for data.
	 */
	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	/**
	 * Used as the connect timeout in milliseconds, and 0 likewise means no limit.
	 */
	public int getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public int getMaxConnectionNumber() {
		return maxConnectionNumber;
	}

	public void setMaxConnectionNumber(int maxConnectionNumber) {
		this.maxConnectionNumber = maxConnectionNumber;
	}

	/**
	 * Caps connections to a single route inside the overall maxConnectionNumber limit.
	 */
	public int getMaxConnectionNumberPerroute() {
		return maxConnectionNumberPerroute;
	}

	public void setMaxConnectionNumberPerroute(int maxConnectionNumberPerroute) {
		this.maxConnectionNumberPerroute = maxConnectionNumberPerroute;
	}

	public boolean isSupportSSL() {
		return supportSSL;
	}

	public void setSupportSSL(boolean supportSSL) {
		this.supportSSL = supportSSL;
	}

	public long getTimeThreshold() {
		return timeThreshold;
	}

	public void setTimeThreshold(long timeThreshold) {
		this.timeThreshold = timeThreshold;
	}

}
