/*
 * Builds one HTTP request from a base URL, an endpoint, a suffix and a list of parameters, and
 * runs it synchronously or on a worker thread. openConnection joins the URL parts. For "GET" it
 * appends the parameters as a query string; for any other method it writes them straight away as a
 * multipart body. fetchText and fetchBytes read the response and return null on failure. The
 * request* and uploadFile methods store the Handler, set running and start a thread that calls one
 * of those readers and reports back through the Handler. Each call replaces handler, so the
 * threads all report to whichever Handler was stored last.
 */
package com.cynetix.speanity150102.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class HttpRequest {
	
	/**
	 * Volatile because worker threads clear it and other threads read it through isRunning.
	 */
	volatile boolean running;
	/**
	 * Parameters stay across requests until clearParams is called.
	 */
	private ArrayList<RequestParam> params;	
	
	private String baseUrl;
	private String endpoint;
	private String suffix;

	Handler handler;	

	ProgressDialog progressDialog;
	/**
	 * Written by FileUploadThread and read by ProgressUpdater on the UI thread. uploadFile resets
	 * it to 0.
	 */
	int progress = 0;	
	
	/**
	 * Must be called before any request. The three parts are joined with no separator between
	 * them.
	 */
	public void setUrl(String baseUrl, String endpoint, String suffix) {
		this.baseUrl = baseUrl;
		this.endpoint = endpoint;
		this.suffix = suffix;
	}
	
	
	public HttpRequest() {	
		
		// 파라미터 정보 초기화.
		params = new ArrayList<RequestParam>();
	}

	/**
	 * Reads the response character by character in the given charset. Any exception, including
	 * failures while writing a multipart body, is printed and gives null.
	 */
	final String fetchText(String charset, String method) {
		Tracer.traceStep("doParsing");
		
		HttpURLConnection con = null;
		try {
			con = openConnection(charset, method);

			InputStream is = con.getInputStream();
			StringBuffer sb = new StringBuffer();

			BufferedReader reader = new BufferedReader(new InputStreamReader(is,charset));

			int rd;
			while ((rd = reader.read()) != -1) {
				sb.append((char) rd);
			}

			is.close();
			con.disconnect();

			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (con != null) con.disconnect();
		}
		return null;
	}

	public void clearParams() {
		params.clear();
	}

	public void addParam(String key, String val) {
		params.add(new RequestParam(this, key, val));
	}

	public void addFileParam(String key, String val, boolean isFile) {
		params.add(new RequestParam(this, key, val, isFile));
	}

	/**
	 * Returns at once. The result comes later as a Handler message whose tag is null.
	 */
	public void requestString(String charset, String method, Handler handler) {
		this.handler = handler;

		running = true;

		// Thread 시작
		StringRequestThread thread = new StringRequestThread(this, charset, method, null);
		thread.start();
	}

	public void requestStringTagged(String charset, String method, String tag, Handler handler) {
		this.handler = handler;

		running = true;

		// Thread 시작
		StringRequestThread thread = new StringRequestThread(this, charset, method, tag);
		thread.start();
	}

	public void requestBytes(String charset, String method, Handler handler) {
		this.handler = handler;

		running = true;

		// Thread 시작
		ByteRequestThread thread = new ByteRequestThread(this, charset, method, null);
		thread.start();
	}

	public void requestBytesTagged(String charset, String method, String tag, Handler handler) {
		this.handler = handler;

		running = true;

		// Thread 시작
		ByteRequestThread thread = new ByteRequestThread(this, charset, method, tag);
		thread.start();
	}

	/**
	 * Resets progress and shows the dialog only if it is given and not already showing, so a
	 * dialog that is already open keeps its current settings.
	 */
	public void uploadFile(String charset, String method, String tag, Handler handler, Context context, ProgressDialog pd) {
		Tracer.traceStep("startUploadFile3");
		this.handler = handler;
		running = true;
		progress = 0;

		progressDialog = pd;
		if ((progressDialog != null) && (!progressDialog.isShowing())) {
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage("\ufffd\ufffd\ufffd\u03b5\ufffd \ufffd\ufffd");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		FileUploadThread thread = new FileUploadThread(this, charset, method, context, tag);
		thread.start();
	}

	/**
	 * 이진 데이터를 요청한다.
	 * 
	 * @return 이진 데이터
	 */

	public byte[] fetchBytes(String charset, String method) {
		// A call on the caller's thread blocks until the whole body is read.
		HttpURLConnection con = null;
		try {
			con = openConnection(charset, method);

			InputStream is = con.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte b[] = null;

			// read codes..
			int intBufferSize = is.available();
			// available() can be 0 before any data arrives, so the buffer falls back to 1024
			// bytes. The buffer size affects only how big each read is, not the result.
			if (intBufferSize <= 0)
				intBufferSize = 1024;
			b = new byte[intBufferSize];
			int count = 0;

			while ((count = is.read(b)) != -1) {
				bos.write(b, 0, count);
			}
			b = bos.toByteArray();
			bos.close();

			is.close();
			con.disconnect();

			return b;
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} finally {
			if (con != null) con.disconnect();
		}
		return null;
	}

	public boolean isRunning() {
		return running;
	}

	final HttpURLConnection openConnection(String charset, String method) throws IOException {
		String urlString = baseUrl + endpoint + suffix;

		// 요청 URL, 요청 Method 설정
		HttpURLConnection con = null;
		// Query branch. Values are URL-encoded as UTF-8 whatever the charset argument says, and
		// names are added as they are; parameters a=1 and b="x y" give ?a=1&b=x+y.
		if (method == "GET") {
			String separator = "?";
			int size = params.size();
			for (int i = 0; i < size; i++) {
				RequestParam p = params.get(i);

				String encoded_val = URLEncoder.encode(p.value, "utf-8");

				urlString += separator + p.name + "=" + encoded_val;
				separator = "&";
			}

			URL urlObj = new URL(urlString);
			con = (HttpURLConnection) urlObj.openConnection();
			con.setConnectTimeout(10000);
			con.setDefaultUseCaches(false);
			con.setDoInput(true);
			con.setRequestMethod(method);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		} else {
			// Any other method sends a multipart body. It is written and closed here, so it has
			// been fully sent before the caller calls getInputStream.
			final String boundary = "*****";

			// URL 객체 생성 및 HttpURLConnection 생성
			URL urlObj = new URL(urlString);
			con = (HttpURLConnection) urlObj.openConnection();

			con.setConnectTimeout(10000);
			con.setDefaultUseCaches(false);
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestMethod(method);
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

			// URL 요청 파라미터 설정
			BufferedOutputStream out = new BufferedOutputStream(con.getOutputStream());

			int size = params.size();
			for (int i = 0; i < size; i++) {
				RequestParam p = params.get(i);

				if (p.isFile) {
					// Each part begins with CRLF, then "--" plus the boundary, then CRLF. The
					// headers use the platform default encoding from getBytes().
					out.write((("\r\n" + "--" + boundary + "\r\n").getBytes()));
					out.write(("Content-Disposition: form-data; name=\"" + p.name + "\"; filename=\"" + p.value + "\"\r\n").getBytes());
					out.write(("Content-Type: application/octet-stream" + "\r\n" + "\r\n").getBytes());

					// An empty value still produces the part headers, just with no file bytes.
					if (p.value.length() > 0) {
						int maxBufferSize = 1024;
						FileInputStream fileInputStream = new FileInputStream(p.value);
						// The read buffer is sized from available(), with 1024 used when that
						// gives 0 or less.
						int bytesAvailable = fileInputStream.available();
						if (bytesAvailable <= 0)
							bytesAvailable = maxBufferSize;
						byte[] buffer = new byte[bytesAvailable];
						try {
							int bytesRead = fileInputStream.read(buffer, 0, bytesAvailable);
							while (bytesRead > 0) {
								out.write(buffer, 0, bytesRead);
								bytesRead = fileInputStream.read(buffer, 0, bytesAvailable);
							}
						} finally {
							fileInputStream.close();
						}
					}
				} else {
					out.write((("\r\n" + "--" + boundary + "\r\n").getBytes()));
					out.write(("Content-Disposition: form-data; name=\"" + p.name + "\"" + "\r\n" + "\r\n").getBytes());
					// Text values are encoded as UTF-8.
					out.write(p.value.getBytes("utf-8"));
				}
			}

			// The closing delimiter is the boundary followed by "--", which ends the multipart
			// body.
			out.write((("\r\n" + "--" + boundary + "--" + "\r\n").getBytes()));
			out.flush();
			out.close();
		}

		return con;
	}
}
