package com.talletro.boot.http.httpclient;

import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;

/**
 * 请求重试：最多再试三次，已发送的非幂等请求（如 POST）不重试
 *
 */
public class DefaultRetryHandler extends DefaultHttpRequestRetryHandler {
}
