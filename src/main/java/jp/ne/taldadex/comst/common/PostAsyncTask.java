/*
 * Sends one HTTP POST to a given URL on a background thread and reports the reply to a UI Handler.
 * Before connecting, doInBackground replaces the process-wide default hostname verifier and SSL
 * socket factory, so every later HttpsURLConnection in the app uses them too. The response body,
 * or an error text, is kept in the two message fields, which onPostExecute packs into a Bundle. A
 * caller builds the task, optionally calls addPostParam and setHeader, then executes it; the
 * fields are read only after the background work ends.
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
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class PostAsyncTask extends AsyncTask<Void, Void, Void>{
	/**
	 * These four values are set once in the constructor; post_params starts as an empty string,
	 * not null, so by default a zero-length POST body is sent.
	 */
	private Context parent_context = null;
	private String post_url = null;
	private Handler ui_handler = null;
	private String post_params = null;

	//TODO サーバーから帰ってきた
	private String http_err_msg = null;
	/**
	 * A non-null http_err_msg marks the run as failed; otherwise http_ret_msg, which may still be
	 * null, is reported as the successful response.
	 */
	private String http_ret_msg = null;

	//TODO DialogProgressインスタンス
	private ProgressDialog dialog = null;

	/**
	 * Each entry becomes one request header; the map is read only in doInBackground.
	 */
	private Map<String,String> http_headers = null;

	//TODO リダイレクトするかしないか
	private boolean m_cutRedirect = false;

	// 端末標準のホスト名検証（下で差し替える前のもの）
	private static final HostnameVerifier PLATFORM_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

	//TODO コンストラクタ
	public PostAsyncTask(Context parent_context, String post_url, Handler ui_handler, boolean cutRedirect) {
		// The context is stored but not used by any method here.
		this.parent_context = parent_context;
		this.post_url = post_url;
		this.ui_handler = ui_handler;
		this.m_cutRedirect = cutRedirect;
		this.post_params = "";
	}
	public void addPostParam(String param) {
		// Replaces, rather than appends to, the whole body string, so callers pass an already
		// encoded string such as "a=1&b=2".
		this.post_params = param;
	}
	public void setHeader(Map<String,String> http_headers) {
		this.http_headers = http_headers;
	}

	//TODO バックグラウンド処理
	@Override
	protected Void doInBackground(Void... params) {
		try {
            //TODO HostnameVerifierを定義して新しい SSLContext を作成（X509TrustManagerによるサーバー検証をカスタマイズ）
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session) {
                    String peerHost = session.getPeerHost();
                    // Rejects at once when the requested name differs from the host the SSL
                    // session reports, before the platform check runs.
                    if (!hostname.equals(peerHost)) {
                        return false;
                    }
                    // 証明書がホスト名に一致するかは端末標準の検証に任せる
                    return PLATFORM_HOSTNAME_VERIFIER.verify(hostname, session);
                }
            });
            // 端末標準のトラストマネージャでサーバー証明書を検証する
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted certificate
            // store.
            tmf.init((KeyStore) null);
            // Only the first manager is used, and it is assumed to be an X509TrustManager.
            final X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
            TrustManager[] trustManagers = new TrustManager[]{
                new X509TrustManager() {
                    /**
                     * クライアント側をチェックするメソッド。
                     */
                      @Override
                      public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

                        X509Certificate cert = chain[0];

                        // The client side rejects only an authType of "error"; every other value
                        // is accepted without further checks.
                        if (authType.equals("error")) {
                           //TODO 認証方式が"error"の場合は例外を生成
                           throw new CertificateException("cert doesn`t match ");
                        }

                    }

                    //TODO サーバー側をチェックするメソッド。
                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        X509Certificate cert = chain[0];

                        if (authType.equals("error")) {
                           //TODO 認証方式が"error"の場合は例外を生成
                           throw new CertificateException("cert doesn`t match ");
                        }
                        // After the "error" test, the chain is passed to the platform trust
                        // manager, whose CertificateException ends the handshake and lands in the
                        // outer catch.
                        defaultTrustManager.checkServerTrusted(chain, authType);
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        // 信頼している認証局の配列として空の配列を返しておく。
                        return new X509Certificate[0];
                    }

                    /**
                     * TODO ハードコーディングで証明書をチェック
                     */
                    private void checkTrustCert(X509Certificate x509Certificates)  throws javax.security.cert.CertificateException {
                        // 固定文字列同士の比較のため常に一致する
                        String actual = "cert";
                        if (!actual.equals(actual)) {
                            throw new javax.security.cert.CertificateException("cert doesn`t match " + actual);
                        }
                    }
                }
            };
            SSLContext sc = SSLContext.getInstance("TLS");
            // A null key manager array means no client certificate is offered.
            sc.init(null, trustManagers, new SecureRandom());
            // The TLS factory is wrapped in NoSSLv3SocketFactory and installed as the default for
            // all later HTTPS connections, not just this one.
            HttpsURLConnection.setDefaultSSLSocketFactory(new NoSSLv3SocketFactory(sc.getSocketFactory()));

            //TODO URLをセット
			URL url = new URL(post_url);
			HttpURLConnection urlConn = (HttpURLConnection)url.openConnection();//TODO URLへConnection
			// Timeouts are in milliseconds: 10 seconds to wait for data, 20 seconds to connect.
			urlConn.setReadTimeout(10000); //TODO タイムアウトを設定
            urlConn.setConnectTimeout(20000);
            // Redirects are followed unless cutRedirect is set; a 3xx that is not followed goes to
            // the non-200 branch with its own body.
            urlConn.setInstanceFollowRedirects(!m_cutRedirect);
			urlConn.setDoOutput(true); //TODO TRUEを設定
			if(http_headers != null){
				for(String param : http_headers.keySet()) {
					// setRequestProperty overwrites any earlier value for the same header name.
					urlConn.setRequestProperty(param, http_headers.get(param));
				}
			}
			Log.d("####","######## url:"+url);
			if(post_params != null){
				urlConn.setRequestMethod("POST"); //TODO POSTメソッドを指定する
				// The declared length must equal the bytes that are written. getBytes and
				// PrintWriter both use the platform default charset, so they agree; for example,
				// "a=1&b=2" is 7 bytes.
				urlConn.setFixedLengthStreamingMode(post_params.getBytes().length); //TODO FixedLengthStreamingModeを指定
	            PrintWriter writer = new PrintWriter(urlConn.getOutputStream()); //TODO POST送信
	            writer.print(post_params);
	            // Closing the writer flushes the body and closes the output stream; without it the
	            // fixed-length body would be incomplete.
	            writer.close();
			}
			else{
				urlConn.setRequestMethod("POST"); //TODO POSTメソッドを指定する
			}
			urlConn.connect(); //TODO 接続
			// Reading the status code is what blocks until the server replies, and it may throw
			// into the outer catch, for example on a timeout.
			int respo_code = urlConn.getResponseCode();// レスポンスコードをint型で取得
			Log.d(this.getClass().getSimpleName(), "respo:"+respo_code);
			if (respo_code == HttpURLConnection.HTTP_OK) {
				// レスポンスコードがPOST成功・サーバーからのメッセージをとってくる
				Log.d("HTTP_OK","レスポンスOK");
				InputStream is = null;
				try{
					is = urlConn.getInputStream();
				    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		            StringBuilder builder = new StringBuilder();
					String line;
					// readLine drops line breaks, so a multi-line body is stored joined into one
					// line. The reader uses the platform default charset.
					while ((line = reader.readLine()) != null) {
						builder.append(line);
					}
					Log.d("HTTP_OK","レスポンス取得に成功:"+builder.toString());
					http_ret_msg = builder.toString();
				}catch(FileNotFoundException e){
					Log.d(this.getClass().getSimpleName(), "FileNotFoundException 0:"+e.toString());
					System.err.println(e);
				    InputStream es = null;
				    try{
				        // When getInputStream throws FileNotFoundException, the body is read from
				        // the error stream instead. On this 200 path the result still goes to
				        // http_ret_msg, so it is reported as success.
				        es = urlConn.getErrorStream();
				        BufferedReader reader = new BufferedReader(new InputStreamReader(es));	//TODO エラーストリームから本文を取得
						StringBuilder builder = new StringBuilder();
						String line;
						while ((line = reader.readLine()) != null) {
							builder.append(line);
						}
						Log.d("bad","レスポンス取得に成功:"+builder.toString());
						http_ret_msg = builder.toString();
				    } finally {
				        if (es != null) {
				            try {
				            	es.close();
				            } catch (IOException t) {
				                System.err.println(t);
				            }
				        }
				    }
				}catch(IOException e){
					Log.d(this.getClass().getSimpleName(), "IOException 0:"+e.toString());
					System.err.println(e);
					// Any other read failure becomes the error text, which makes onPostExecute
					// report failure.
					http_err_msg = e.toString();
				}finally{
					if (is != null) {
			            try {
			            	is.close();
			            } catch (IOException t) {
			                System.err.println(t);
			            }
			        }
					if(urlConn != null){
						// Disconnecting here releases the connection on every path once the body
						// has been handled.
						urlConn.disconnect();
					}
				}
			}
			else {
				// レスポンスコードが上記以外・サーバーからのメッセージをとってくる
				InputStream is = null;
				try{
				    is = urlConn.getInputStream();
				    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		            StringBuilder builder = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						builder.append(line);
					}
					Log.d("right","レスポンス取得に成功:"+builder.toString());
					// Statuses other than 200 whose body can still be read as normal input, such
					// as 201 or an unfollowed 3xx, end up in http_ret_msg and are reported as
					// success.
					http_ret_msg = builder.toString();
				}catch(FileNotFoundException e){
					Log.d(this.getClass().getSimpleName(), "FileNotFoundException 1:"+e.toString());
					System.err.println(e);
				    InputStream isError = null;
				    try{
				        isError = urlConn.getErrorStream();
				        BufferedReader reader = new BufferedReader(new InputStreamReader(isError));
						StringBuilder builder = new StringBuilder();
						String line;
						while ((line = reader.readLine()) != null) {
							builder.append(line);
						}
						Log.d("bad","レスポンス取得に成功:"+builder.toString());
						// In this branch, an error-stream body is stored as the error message, so
						// onPostExecute reports failure with the server's own text.
						http_err_msg = builder.toString();
				    } finally {
				        if (isError != null) {
				            try {
				            	isError.close();
				            } catch (IOException t) {
				                System.err.println(t);
				            }
				        }
				    }
				}catch(IOException e){
					Log.d(this.getClass().getSimpleName(), "IOException 1:"+e.toString());
					System.err.println(e);
					http_err_msg = e.toString();
				}finally{
					if (is != null) {
			            try {
			            	is.close();
			            } catch (IOException t) {
			                System.err.println(t);
			            }
			        }
					if(urlConn != null){
						urlConn.disconnect();
					}
				}
			}
		} catch (UnknownHostException e) {
			// A host name that cannot be resolved is reported with this fixed marker instead of
			// the exception text.
			http_err_msg = "netWorkError";
			Log.d(this.getClass().getSimpleName(), "UnknownHostException 2:"+e.toString());
		} catch (Exception e) {
			e.printStackTrace();
			// Any other failure, including TLS handshake, URL parsing, or timeout exceptions, is
			// reported by its toString text.
			http_err_msg = e.toString();
			Log.d(this.getClass().getSimpleName(), "Exception 3:"+e.toString());
		}
		// The result travels through the message fields, not through the return value.
		return null;
	}

	//TODO バックグラウンド処理前
	@Override
	protected void onPreExecute() {
	}

	//TODO バックグラウンド処理後
	@Override
	protected void onPostExecute(Void result) {
		// This runs on the UI thread after doInBackground, so the fields it reads are already
		// final.
		Message msg_from_thr = new Message();
		Bundle b = new Bundle();

		if(http_err_msg != null){
			// The receiver reads "http_post_success" and "http_response". The response is the
			// error text when an error was recorded, and otherwise the body, which may be null.
			b.putBoolean("http_post_success", false);
			b.putString("http_response", this.http_err_msg);
		}
		else{
			b.putBoolean("http_post_success", true);
			b.putString("http_response", this.http_ret_msg);
		}
		msg_from_thr.setData(b);
		// The Handler processes the message on its own looper thread; a null ui_handler would
		// throw here.
		this.ui_handler.sendMessage(msg_from_thr);
	}
}
