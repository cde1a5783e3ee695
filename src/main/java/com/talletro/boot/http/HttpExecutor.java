package com.talletro.boot.http;

import java.util.Map;

/**
 * http 执行器，调用get,post方法
 *
 */
public interface HttpExecutor {

	/**
	 * get 方式提交并返回
	 * 
	 * @param url
	 * @param params
	 * @return
	 * @throws Exception
	 */
	public String get(String url, Map<String, String> params)
			throws Exception;

	/**
	 * get 方式提交并返回 headers 表示http请求需要允许携带的参数
	 * 
	 * @param url
	 * @param params
	 * @param headers
	 * @return
	 * @throws Exception
	 */
	public String get(String url, Map<String, String> params,
					  Map<String, String> headers) throws Exception;

	/**
	 * post 方式提交并返回 application/json，需要设置headers
	 * 
	 * @param url
	 * @param paramJson
	 * @param headers
	 * @return
	 * @throws Exception
	 */
	public String post(String url, String paramJson,
					   Map<String, String> headers) throws Exception;

	/***
	 * post 方式提交并返回，以from 表单方式提交数据
	 * 
	 * @param url
	 * @param params
	 * @param headers
	 * @return
	 * @throws Exception
	 */
	public String post(String url, Map<String, String> params,
					   Map<String, String> headers) throws Exception;

	
}
