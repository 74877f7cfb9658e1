/*
 * Sends text fields and image bytes as one multipart/form-data POST in the background and hands
 * the outcome to an optional callback. addText and addImage fill two maps; doInBackground runs
 * makePostData to serialize them into a byte array, then send writes that array and returns the
 * body only for a 200 response. A null from either step becomes postFailure in onPostExecute on
 * the UI thread. Both makePostData and the request header use the same fixed BOUNDARY constant.
 */
package jp.ne.taldadex.comst.common;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class ImagePostTask extends AsyncTask<Void, Void, String> {
	// Boundary
    private static final String BOUNDARY = "MyBoundaryString";

    // 送信先URL
    private String mURL;
    
    // コールバック
    private ImagePostCallback mAsyncCallback = null;
    
	/**
	 * postCompletion receives the body of a 200 response. postFailure covers every other outcome:
	 * build failure, exception, or non-200 status.
	 */
	public interface ImagePostCallback {
        public void postCompletion(String result);
        public void postFailure();
    }

    // パラメータ用 Map
    private HashMap<String, String> mTexts;
    // 画像用 Map
    private HashMap<String, byte[]> mImages;

    // コンストラクタ
    public ImagePostTask(String url) {
        // Without a callback the task still posts, but onPostExecute discards the result.
        mURL = url;
        mTexts = new HashMap<String, String>();
        mImages = new HashMap<String, byte[]>();
    }
    
    public ImagePostTask(String url, ImagePostCallback l) {
        mURL = url;
        mTexts = new HashMap<String, String>();
        mImages = new HashMap<String, byte[]>();
        mAsyncCallback = l;
    }


 	/*
     * パラメータを追加
     * @param key
     * @param value
     */
    public void addText(String key, String value) {
        // A repeated key replaces the earlier value, so each field name appears at most once.
        mTexts.put(key, value);
    }

    /*
     * 画像パラメータを追加
     * @param key
     * @param value
     */
    public void addImage(String key, byte[] value) {
        // The key only keeps entries apart in the map; makePostData gives every image part the
        // same field name and file name.
        mImages.put(key, value);
    }

    /*
     * 送信処理
     * @param data
     * @return
     */
    private String send(byte[] data) {

        // Postデータがない場合は処理を終了
        if (data == null) return null;

        // 処理に必要な変数を定義
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        InputStream stream = null;
        HttpURLConnection connection = null;

        try {
            // POST用URLをセット
            URL url = new URL(mURL);
            // 接続オブジェクトを取得
            connection = (HttpURLConnection) url.openConnection();

            // ヘッダを設定
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            // The boundary announced here must be the BOUNDARY that makePostData writes between
            // parts, or the server cannot split the body.
            connection.setRequestMethod("POST");

            connection.setRequestProperty("Connection", "Keep-Alive");
            // The length comes from the fully built array, which is why the whole body is
            // assembled in memory before sending.
            connection.setRequestProperty("Content-Length", String.valueOf(data.length));

            // データの送信を有効化
            connection.setDoOutput(true);

            // 接続
            connection.connect();

            // OutputStreamを取得しデータを送信
            OutputStream out = connection.getOutputStream();
            // The entire body is written in one call; closing the stream finishes the request
            // before the status is read.
            out.write(data);
            out.close();

            // レスポンスコードが正常の場合
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // BufferedReaderでレスポンスデータを読む
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder builder = new StringBuilder();

                String line;
                // readLine drops line terminators, so the returned text has the lines joined
                // without newlines.
                while((line = reader.readLine()) != null){
                    builder.append(line);
                }

                return builder.toString();

            }

        } catch (Exception e) {
            // 通信エラー発生時の処理
            e.printStackTrace();

        } finally {
            // Streamを閉じる
            try{ stream.close(); }catch(Exception ignore){}
            // 接続を強制的に遮断
            try{ connection.disconnect(); }catch(Exception ignore){}
            // ByteArrayOutputStreamを閉じる
            try{ bao.close(); }catch(Exception ignore){}
        }

        // Reached on a non-200 status or after any exception, which gives postFailure.
        return null;
    }

    /*
     * POSTデータを作成
     * 例外が発生した場合はnullを返す
     * @return
     */
    private byte[] makePostData() {

        // 一時的にデータを吐き出すByteArrayOutputStream
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        // getBytes() uses the platform default charset for all header and text bytes.
        try {

            // 文字列パラメータを連結する
            Set<Map.Entry<String, String>> entrySet = mTexts.entrySet();
            // HashMap iteration order is unspecified, so the order of the parts is not the order
            // in which addText was called.
            for (Map.Entry<String, String> e: entrySet) {
                String key = e.getKey();
                String parameter = e.getValue();

                // With one text pair a=1 and no images, the body is
                // "--MyBoundaryString\r\nContent-Disposition:
                // form-data;name=\"a\"\r\n\r\n1\r\n--MyBoundaryString--\r\n". With both maps
                // empty, only the closing line is written.
                bao.write(("--" + BOUNDARY + "\r\n").getBytes());
                bao.write("Content-Disposition: form-data;".getBytes());
                bao.write(("name=\"" + key + "\"\r\n\r\n").getBytes());
                bao.write((parameter + "\r\n").getBytes());
            }

            // 可変長画像パラメータを連結
            Set<Map.Entry<String, byte[]>> entrySet2 = mImages.entrySet();
            for (Map.Entry<String, byte[]> e: entrySet2) {
            	byte[] parameter = e.getValue();

                // Every image part uses the field name "path", the file name "image_file" and the
                // type image/jpeg, whatever key it was added under.
                String name = "path";
                String fileName = "image_file";
                bao.write(("--" + BOUNDARY + "\r\n").getBytes());
                bao.write("Content-Disposition: form-data;".getBytes());
                
                bao.write(("name=\"" + name + "\";").getBytes());
                bao.write(("filename=\"" + fileName + "\"\r\n").getBytes());
                bao.write("Content-Type: image/jpeg\r\n\r\n".getBytes());
                
                // The raw bytes are written as-is, followed by CRLF to end the part.
                bao.write(parameter);
                bao.write("\r\n".getBytes());
            }
            // The closing "--boundary--" ends the body once, after the last part.
            bao.write(("--" + BOUNDARY + "--\r\n").getBytes());

            return bao.toByteArray();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try{ bao.close(); }catch(Exception ignore){}
        }
        return null;
    }

    // バックグラウンド処理
	@Override
	protected String doInBackground(Void... params) {
		
		// If makePostData returns null, send returns null at once without opening a connection.
		return send(makePostData());
	}

    //バックグラウンド処理が終わり次第呼ばれる関数
    @Override
    protected void onPostExecute(String res){
    	// コールバックなしで生成された場合は通知しない
    	if (mAsyncCallback == null)
    		return;
    	// コールバック渡す
    	if (res != null)
    		mAsyncCallback.postCompletion(res);
    	else
    		mAsyncCallback.postFailure();
    	
    }

	
    /* 〜〜〜〜〜〜〜〜〜〜〜〜〜〜〜〜　以下ある程度一意のboundary分割文字列を発行するコード　〜〜〜〜〜〜〜〜〜〜〜〜〜〜〜〜 */
    private static final char[] MULTIPART_CHARS = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    /**
     * Builds a random string of 30 to 40 characters drawn from the 64-character MULTIPART_CHARS
     * set.
     */
    protected String generateBoundary() { 
    	    StringBuilder buffer = new StringBuilder(); 
    	    Random rand = new Random(); 
    	    // nextInt(11) returns 0 to 10, so count falls between 30 and 40.
    	    int count = rand.nextInt(11) + 30; // a random size from 30 to 40 
    	    for (int i = 0; i < count; i++) { 
    	    	buffer.append(MULTIPART_CHARS[rand.nextInt(MULTIPART_CHARS.length)]); 
    		    } 
    	    return buffer.toString(); 
    }
    
    private static int part;
    /**
     * Synchronized on the class so the shared static counter increments one caller at a time. From
     * part 0 it produces "----=_Part_1_" followed by a hash code, '.', and the current
     * milliseconds.
     */
    private static synchronized String getBoundary() { 
    	++part; 
    	// Resets the counter to 0 before it can overflow, so the numbers stay non-negative.
    	if (part == Integer.MAX_VALUE) {
    		part = 0; 
    	}
    	StringBuffer buf = new StringBuffer(64); 
	    	buf.append("----=_Part_").append(part).append('_'); 
	    	buf.append(new Object().hashCode()).append('.'); 
	    	buf.append(System.currentTimeMillis());
    	return buf.toString(); 
    } 
}
