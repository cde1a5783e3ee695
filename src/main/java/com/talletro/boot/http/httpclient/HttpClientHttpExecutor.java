/*
 * Implements HttpExecutor on top of the RestTemplate passed to the constructor, and each call
 * returns the response body as a String. GET puts the parameters into the query string through URI
 * template variables. One POST sends a JSON string, and the other sends the map as a url-encoded
 * form. All requests take their headers from createHeaders. The code catches nothing, so
 * RestTemplate exceptions reach the caller; for example, a 404 arrives as
 * HttpClientErrorException.
 */
package com.talletro.boot.http.httpclient;

import java.net.URI;
import java.util.Collections;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

import com.talletro.boot.http.HttpExecutor;

/**
 * 基于连接池 RestTemplate 的 http 执行器
 *
 */
public class HttpClientHttpExecutor implements HttpExecutor {
	private RestTemplate restTemplate;

	public HttpClientHttpExecutor(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	@Override
	public String get(String url, Map<String, String> params) throws Exception {
		// An empty header map plus a null content type means the request goes out with no extra
		// headers at all.
		return get(url, params, Collections.emptyMap());
	}

	@Override
	public String get(String url, Map<String, String> params,
					  Map<String, String> headers) throws Exception {
		UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);
		// 参数值作为 uri 变量展开，按 UTF-8 严格编码
		for (String name : params.keySet()) {
			builder.queryParam(name, "{" + name + "}");
		}
		// Calling encode() before expansion makes Spring encode each variable value strictly, so
		// "a b&c=d+1" becomes a%20b%26c%3Dd%2B1 and cannot split into extra parameters. With an
		// empty map, the URL goes out unchanged.
		URI uri = builder.encode().buildAndExpand(params).toUri();
		return restTemplate.exchange(uri, HttpMethod.GET, new HttpEntity<>(createHeaders(headers, null)), String.class)
				.getBody();
	}

	@Override
	public String post(String url, String paramJson,
					   Map<String, String> headers) throws Exception {
		return restTemplate.postForObject(url,
				new HttpEntity<>(paramJson, createHeaders(headers, MediaType.APPLICATION_JSON)), String.class);
	}

	@Override
	public String post(String url, Map<String, String> params,
					   Map<String, String> headers) throws Exception {
		MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
		// setAll stores each value as a single-element list, and LinkedMultiValueMap keeps the
		// caller's order.
		form.setAll(params);
		return restTemplate.postForObject(url,
				new HttpEntity<>(form, createHeaders(headers, MediaType.APPLICATION_FORM_URLENCODED)), String.class);
	}

	private HttpHeaders createHeaders(Map<String, String> headers, MediaType contentType) {
		HttpHeaders httpHeaders = new HttpHeaders();
		// A null content type, as used by GET, leaves Content-Type unset.
		httpHeaders.setContentType(contentType);
		// This runs after setContentType, so a Content-Type in the caller's headers replaces the
		// one passed in.
		httpHeaders.setAll(headers);
		return httpHeaders;
	}
}
