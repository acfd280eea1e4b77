/*
 * Replacement for xUtils 2 (HTTP), which no registry serves. Hands the requests on to Apache
 * HttpClient 4.5, one background thread per request, and reports to the callback on the main
 * thread. It sends exactly the headers and parameters the caller adds and keeps no cookies or
 * cached answers of its own.
 *
 * The connection manager is given its socket factories here: HttpClient's default TLS factory
 * can't start where Android's own legacy org.apache.http.conn.ssl classes come first (as under
 * Robolectric), so https goes through the platform's javax.net.ssl with host name checking.
 */
package com.lidroid.xutils;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class HttpUtils {
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "xutils-http");
			thread.setDaemon(true);
			return thread;
		}
	});

	private final CloseableHttpClient client;
	private long currentHttpCacheExpiry;

	/**
	 * connTimeout, in milliseconds, bounds both connecting and waiting for data.
	 */
	public HttpUtils(int connTimeout) {
		RequestConfig config = RequestConfig.custom()
				.setConnectTimeout(connTimeout)
				.setConnectionRequestTimeout(connTimeout)
				.setSocketTimeout(connTimeout)
				.build();
		PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory>create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory())
						.register("https", new TlsSocketFactory())
						.build());
		connectionManager.setMaxTotal(20);
		connectionManager.setDefaultMaxPerRoute(10);
		client = HttpClients.custom()
				.setConnectionManager(connectionManager)
				.setDefaultRequestConfig(config)
				.disableCookieManagement()
				.build();
	}

	/**
	 * Recorded only: no answers are cached.
	 */
	public HttpUtils configCurrentHttpCacheExpiry(long currentHttpCacheExpiry) {
		this.currentHttpCacheExpiry = currentHttpCacheExpiry;
		return this;
	}

	/**
	 * Posts the body parameters form-encoded in UTF-8, with the headers; the answer reaches
	 * onSuccess as a String.
	 */
	public HttpHandler<String> send(HttpRequest.HttpMethod method, String url, RequestParams params,
			RequestCallBack<String> callBack) {
		HttpPost post;
		try {
			post = new HttpPost(url);
		} catch (IllegalArgumentException e) {
			HttpHandler<String> handler = new HttpHandler<String>(client, null, null, callBack);
			handler.fail(new HttpException("bad url: " + url, e));
			return handler;
		}
		if (params != null) {
			for (NameValuePair header : params.getHeaders()) {
				post.addHeader(header.getName(), header.getValue());
			}
			if (!params.getBodyParams().isEmpty()) {
				post.setEntity(new UrlEncodedFormEntity(params.getBodyParams(), StandardCharsets.UTF_8));
			}
		}
		HttpHandler<String> handler = new HttpHandler<String>(client, post, null, callBack);
		handler.start(EXECUTOR);
		return handler;
	}

	/**
	 * Fetches url and writes the body to target (folders made as needed); onSuccess gets the File.
	 */
	public HttpHandler<File> download(String url, String target, RequestCallBack<File> callBack) {
		HttpGet get;
		try {
			get = new HttpGet(url);
		} catch (IllegalArgumentException e) {
			HttpHandler<File> handler = new HttpHandler<File>(client, null, target, callBack);
			handler.fail(new HttpException("bad url: " + url, e));
			return handler;
		}
		HttpHandler<File> handler = new HttpHandler<File>(client, get, target, callBack);
		handler.start(EXECUTOR);
		return handler;
	}

	/**
	 * TLS over the platform's default SSLSocketFactory, checking that the certificate names the host.
	 */
	private static final class TlsSocketFactory implements LayeredConnectionSocketFactory {

		@Override
		public Socket createSocket(HttpContext context) {
			return new Socket();
		}

		@Override
		public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host,
				InetSocketAddress remoteAddress, InetSocketAddress localAddress, HttpContext context)
				throws IOException {
			Socket sock = socket != null ? socket : createSocket(context);
			if (localAddress != null) {
				sock.bind(localAddress);
			}
			try {
				sock.connect(remoteAddress, connectTimeout);
				return createLayeredSocket(sock, host.getHostName(), remoteAddress.getPort(), context);
			} catch (IOException e) {
				sock.close();
				throw e;
			}
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
				throws IOException {
			SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
					.createSocket(socket, target, port, true);
			SSLParameters parameters = ssl.getSSLParameters();
			parameters.setEndpointIdentificationAlgorithm("HTTPS");
			ssl.setSSLParameters(parameters);
			ssl.startHandshake();
			return ssl;
		}
	}
}
