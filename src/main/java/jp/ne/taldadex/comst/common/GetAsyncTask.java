/*
 * Runs one HTTPS GET in the background while a progress dialog is shown, then reports the outcome
 * to a Handler on the UI thread. The constructor, addGetParam and setHeader only store values;
 * doInBackground reads them to build the URL, headers and redirect setting, installs a
 * process-wide TLS socket factory, and records the outcome in http_ret_msg or http_err_msg.
 * onPostExecute turns those two fields into a Bundle, with http_err_msg taking precedence.
 * onPreExecute must run before onPostExecute because it creates the dialog that onPostExecute
 * dismisses.
 */
package jp.ne.taldadex.comst.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class GetAsyncTask extends AsyncTask<Void, Void, Void> {

	private Context parent = null;
	private String get_url = null;
	private Handler ui_handler = null;
	private String get_params = null;
	/**
	 * Set by any failure path. When it is non-null it wins in onPostExecute even if http_ret_msg
	 * was also filled, and it is sent as the response text with success false.
	 */
	private String http_err_msg = null;
	/**
	 * Response body text for the success case; it stays null if no body was read.
	 */
	private String http_ret_msg = null;
	private ProgressDialog dialog = null;
	private Map<String, String> http_headers = null;
	private boolean m_cutRedirect = false;

	public GetAsyncTask(Context _parent, String _get_url, Handler _ui_handler, boolean cutRedirect){
		this.parent = _parent;
		this.get_url = _get_url;
		this.ui_handler = _ui_handler;
		this.m_cutRedirect = cutRedirect;

		// Starts empty so doInBackground builds the URL with no query string until addGetParam is
		// called.
		this.get_params = "";
	}

	/**
	 * Replaces rather than appends. It takes the whole query string without the leading '?', for
	 * example "a=1&b=2".
	 */
	public void addGetParam(String _get_params){
		this.get_params = _get_params;
	}

	/**
	 * The map is kept by reference and read only when doInBackground runs, so entries changed
	 * before then are the ones sent.
	 */
	public void setHeader(Map<String, String> headers){
		this.http_headers = headers;
	}

	@Override
	protected void onPreExecute(){
		// Runs on the UI thread before doInBackground; onPostExecute dismisses this same dialog.
		dialog = new ProgressDialog(parent);
		dialog.setMessage("通信中・・・");
		dialog.show();
	}

	@Override
	protected Void doInBackground(Void... params) {
		TrustManager tm = new X509TrustManager() {
			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[]{};
			}
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType)	throws CertificateException {

				X509Certificate cert = chain[0];
				// An authType of exactly "error" is rejected before anything else is checked.
				if(authType.equals("error")){
					throw new CertificateException("cert doesn`t match ");
				}
			}
			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {

				X509Certificate cert = chain[0];
				if(authType.equals("error")){
					throw new CertificateException("cert doesn`t match ");
				}
				// 端末標準のトラストストアで証明書チェーンを検証する
				TrustManagerFactory tmf;
				try {
					// A null KeyStore makes the factory load the platform's default trust store.
					// The first X509TrustManager it yields decides the outcome, and a factory
					// setup failure becomes a CertificateException, so the handshake fails.
					tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					tmf.init((KeyStore) null);
				} catch (NoSuchAlgorithmException | KeyStoreException e) {
					throw new CertificateException(e);
				}
				for (TrustManager defaultTm : tmf.getTrustManagers()) {
					if (defaultTm instanceof X509TrustManager) {
						((X509TrustManager) defaultTm).checkServerTrusted(chain, authType);
						return;
					}
				}
				throw new CertificateException("no default trust manager");
			}
			private void checkTrustCert(X509Certificate cert) throws javax.security.cert.CertificateException {
		  		if("cert".equals("cert") == false) {
		  			throw new javax.security.cert.CertificateException("cert doesn`t match " + "cert");
		  		}
			}
		};


		try{
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, new TrustManager[]{tm}, new SecureRandom());
			// setDefaultSSLSocketFactory is process-wide. Every HttpsURLConnection created
			// afterwards in the app, not only this one, uses the factory built on tm and wrapped
			// in NoSSLv3SocketFactory.
			HttpsURLConnection.setDefaultSSLSocketFactory(new NoSSLv3SocketFactory(sslContext.getSocketFactory()));

			URL url;
			// The query is added only when it is non-empty. For example, get_url "base" with
			// get_params "a=1" gives "base?a=1", while "" gives "base".
			if(get_params != null && !get_params.equals(""))
				url = new URL(get_url + "?" + get_params);
			else
				url = new URL(get_url);

			// A non-https URL yields a plain HttpURLConnection, so this cast throws
			// ClassCastException; the outer catch then stores its text in http_err_msg.
			HttpsURLConnection c = (HttpsURLConnection)url.openConnection();
			// Both values are in milliseconds: 10 s to wait for data and 20 s to establish the
			// connection.
			c.setReadTimeout(10000);
			c.setConnectTimeout(20000);
			// Redirects are followed unless cutRedirect is set; a 3xx that is not followed lands in
			// the default branch with its own body.
			c.setInstanceFollowRedirects(!m_cutRedirect);
			c.setDoOutput(false);

			// setRequestProperty replaces any earlier value for the same key, so each header name
			// ends up with exactly one value from the map.
			if(http_headers != null){
				Set<String> hset = http_headers.keySet();
				Iterator<String> hitr = hset.iterator();
				while(hitr.hasNext()){
					String key = hitr.next();
					c.setRequestProperty(key, http_headers.get(key));
				}
			}


			Log.d("####", "######## url:" + url);
			c.setRequestMethod("GET");
			c.connect();
			// This call completes the request if needed and reads the status line. An unresolvable
			// host throws UnknownHostException here or at connect, which maps to "netWorkError".
			int respo = c.getResponseCode();
			Log.d(getClass().getSimpleName(), "respo:" + respo);

			switch(respo){
			// For a 200 response, whatever text is read, including the error-stream fallback, goes
			// into http_ret_msg, so the handler sees success true.
			case HttpURLConnection.HTTP_OK:
				//レスポンスBodyの取得
	            InputStream is = null;
	            try {
	                is = c.getInputStream();
	                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	                StringBuilder builder = new StringBuilder();
	                String line;
	                // readLine strips line terminators, so a body "a\nb" is stored as "ab".
	                while((line = reader.readLine()) != null){
	                 builder.append(line);
	                }
	                http_ret_msg = builder.toString();

	            } catch (FileNotFoundException e) {
	                System.err.println(e);
	                // 本文が取れない場合はエラーストリームを読む
	                InputStream ses = null;
	                try {
	                    ses = c.getErrorStream();
	                    BufferedReader err_reader = new BufferedReader(new InputStreamReader(ses));
	                    StringBuilder err_builder = new StringBuilder();
	                    String err_line;
	                    while((err_line = err_reader.readLine()) != null){
	                    	err_builder.append(err_line);
	                    }
	                    http_ret_msg = err_builder.toString();
	                }
	                finally{
	                    if (ses != null){
	                        try {
	                        	ses.close();
	                        } catch (IOException ce) {
	                            System.err.println(ce);
	                        }
	                    }
	                }

	            } catch (IOException e) {
	                System.err.println(e);
	                http_err_msg = e.toString();
	            }
	            finally{
	                if (is != null){
	                    try {
	                        is.close();
	                    } catch (IOException e) {
	                        System.err.println(e);
	                    }
	                }
	                if(c != null) {
	                	c.disconnect();
	                }

	            }
				break;
			// For any other status the readable body also goes into http_ret_msg and is reported
			// as success, for example a 201. Only when getInputStream throws FileNotFoundException
			// is the error-stream text routed to http_err_msg.
			default:
				//レスポンスBodyの取得
	            InputStream dis = null;
	            try {
	                dis = c.getInputStream();
	                BufferedReader reader = new BufferedReader(new InputStreamReader(dis));
	                StringBuilder builder = new StringBuilder();
	                String line;
	                while((line = reader.readLine()) != null){
	                 builder.append(line);
	                }
	                http_ret_msg = builder.toString();

	            } catch (FileNotFoundException e) {
	                System.err.println(e);
	                // 本文が取れない場合はエラーストリームを読む
	                InputStream ses = null;
	                try {
	                    ses = c.getErrorStream();
	                    BufferedReader err_reader = new BufferedReader(new InputStreamReader(ses));
	                    StringBuilder err_builder = new StringBuilder();
	                    String err_line;
	                    while((err_line = err_reader.readLine()) != null){
	                    	err_builder.append(err_line);
	                    }
	                    // Unlike in the 200 branch, this text goes into http_err_msg, so
	                    // onPostExecute reports failure with the server's error body as the
	                    // response.
	                    http_err_msg = err_builder.toString();
	                }
	                finally{
	                    if (ses != null){
	                        try {
	                        	ses.close();
	                        } catch (IOException ce) {
	                            System.err.println(ce);
	                        }
	                    }
	                }

	            } catch (IOException e) {
	                System.err.println(e);
	                 // 例外発生時処理
	                 http_err_msg = e.toString();
	            }
	            finally{
	                if (dis != null){
	                    try {
	                        dis.close();
	                    } catch (IOException e) {
	                        System.err.println(e);
	                    }
	                }
	                if(c != null) c.disconnect();

	            }
				break;
			}		
		}
		catch (UnknownHostException e) {
			 // 例外発生時処理
			http_err_msg = "netWorkError";
		}
		catch(Exception e){
			// Any other failure, such as a TLS handshake rejection or a stream error, is reported
			// through the exception's toString text.
			e.printStackTrace();
			// 例外発生時処理
			http_err_msg = e.toString();
		}
		// The result travels through the fields rather than this return value.
		return null;
	}

	@Override
	protected void onPostExecute(Void v){
		// Runs on the UI thread after doInBackground returns.
		dialog.dismiss();
		Message m = new Message();
		Bundle b = new Bundle();
		// The receiver reads two keys: boolean "http_post_success" and string "http_response". The
		// string may be null on success if no body was set.
		if(http_err_msg != null){
			b.putBoolean("http_post_success", false);
			b.putString("http_response", http_err_msg);
		}
		else{
			b.putBoolean("http_post_success", true);
			b.putString("http_response", http_ret_msg);
		}
		m.setData(b);
		// The Message has no what code, so the handler tells results apart only by the Bundle
		// contents.
		ui_handler.sendMessage(m);
	}
}
