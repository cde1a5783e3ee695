/*
 * Spring configuration that binds the httpclient properties, builds a pooled connection source,
 * and exposes a RestTemplate and an HttpExecutor over it. Because the class is a proxied
 * @Configuration, calls between the bean methods return the container's singletons, so every
 * caller shares one pool.
 */
package com.talletro.boot.http;

import com.talletro.boot.http.httpclient.HttpClientHttpExecutor;
import com.talletro.boot.http.httpclient.HttpClientPool;
import com.talletro.boot.http.httpclient.HttpClientProperties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

@Configuration
@EnableConfigurationProperties(HttpClientProperties.class)
public class HttpAutoConfiguration {
	@Autowired
	private HttpClientProperties httpClientProperties;

	/**
	 * Spring calls init before the bean is used and destroy at context shutdown. getHttpClient
	 * relies on the fields that init fills.
	 */
	@Bean(initMethod = "init", destroyMethod = "destroy")
	public HttpClientPool httpClientPool() {
		return new HttpClientPool(httpClientProperties);
	}

	@Bean
	public HttpExecutor httpExecutor() {
		return new HttpClientHttpExecutor(restTemplate());
	}

	@Bean
	public RestTemplate restTemplate() {
		// httpClientPool() returns the already-initialised bean, so this RestTemplate's requests
		// draw from the shared connection pool.
		HttpComponentsClientHttpRequestFactory clientHttpRequestFactory = new HttpComponentsClientHttpRequestFactory(
				httpClientPool().getHttpClient());
		return new RestTemplate(clientHttpRequestFactory);
	}

}
