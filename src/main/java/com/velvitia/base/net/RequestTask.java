/*
 * Runs an ApiRequest on a background thread. doInBackground calls runRequest, which adds the app
 * tag and device locale when a tag is set. It then sends either a URL-encoded POST through
 * DefaultHttpClient or a hand-built multipart body through HttpURLConnection. Each send path
 * either writes the reply body into the request with setQueryString or sets failed. onPostExecute
 * hands the request to deliverResult, which calls onComplete directly or passes the request to
 * ResponseDispatcher. The cookieStore field is given to the HttpClient paths and read by
 * getCookieHeader for the multipart path.
 */
package com.velvitia.base.net;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.webkit.MimeTypeMap;

import com.velvitia.base.util.Logger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class RequestTask extends AsyncTask {
	/**
	 * The same value goes into the multipart Content-Type header, every part marker and the
	 * closing marker, so all of them must agree.
	 */
	public static String BOUNDARY = "==================================";
	
	private Context context = null;
	private String cookieHeader = "";
	/**
	 * Given to each DefaultHttpClient and replaced by that client's store after a successful read,
	 * so cookies set by a response are kept on this task.
	 */
	private CookieStore cookieStore = new BasicCookieStore();    
	private String tag = "";
	
	public RequestTask( Context context, String tag ) {
		super();
		this.context = context;
		this.tag = tag;
	}
	
	/**
	 * Only params[0] is used. Connect and read timeouts are 12 seconds, and a non-200 status
	 * throws into the catch like any other error, which sets failed and still returns the request.
	 */
	public ApiRequest executeGet( ApiRequest... params )
	{
		DefaultHttpClient httpClient = new DefaultHttpClient();
		
		try {

			httpClient.setCookieStore( cookieStore );
			final HttpParams httpParams = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout( httpParams, 12000 );
			HttpConnectionParams.setSoTimeout( httpParams, 12000 );
			
			HttpGet httpGet = new HttpGet( params[0].getUrl() );
			HttpResponse response = httpClient.execute( httpGet );
			StatusLine status = response.getStatusLine();
			if( status.getStatusCode() != HttpStatus.SC_OK ){
				throw new HttpStatusException( "Invalid response from server: " + status.toString() );
			}
			
			InputStream inputStream = response.getEntity().getContent();
			// readLine strips line terminators and the loop appends '\n' after every line, so the
			// text always ends with a newline.
			BufferedReader reader = new BufferedReader( new InputStreamReader( inputStream, "utf-8" ), 8 );
			StringBuilder builder = new StringBuilder();
			
			String line = null;
			while( (line = reader.readLine()) != null ) {
				builder.append(line).append("\n");
			}
			inputStream.close();
			
			cookieStore = httpClient.getCookieStore( );
			
			String resultXml = builder.toString();
			Logger.info( "[result xml]\n" + resultXml );
			
			// The reply text goes into the query string field, which ResponseDispatcher parses as
			// JSON.
			params[0].setQueryString( resultXml );
			
			return params[0];
			
		} catch( Throwable thx ) {
			params[0].failed = true;
			thx.printStackTrace();
		} finally {
			// The client is created per call, and shutting down its connection manager in finally
			// releases its connections on both success and failure.
			httpClient.getConnectionManager().shutdown();
		}
		return params[0];
	}
	
	
	/**
	 * Rebuilds the header from scratch on each call: cookies a=1 and b=2 give "a=1; b=2", and an
	 * empty store gives an empty string.
	 */
	public String getCookieHeader()
	{
		List<Cookie> cookies = cookieStore.getCookies();
		cookieHeader = "";
		for(int i=0; i<cookies.size(); i++)
		{
			if( !"".equals( cookieHeader ) )
				cookieHeader += "; ";
			cookieHeader += cookies.get(i).getName() + "=" + cookies.get(i).getValue();
		}
		Logger.info( "[Cookies] = " + cookieHeader );
		return cookieHeader;
		
	}
	static class HttpStatusException extends Exception {
		public HttpStatusException(String detailMessage) {
			super(detailMessage);
		}
	}

	/**
	 * Called from onPostExecute on the main thread. A failed request skips parsing and gets
	 * onComplete directly; others go to ResponseDispatcher, which parses the reply and then calls
	 * onComplete.
	 */
	protected void deliverResult( ApiRequest params )
	{
		if( params.failed )
		{
			Activity activity = (Activity)context;
			params.onComplete();
		}
		else
		{
			ResponseDispatcher.dispatch( context, params );
		}
			
	}
	
	//-----------------------------------------------------------
	// 파일전송부분
	//-----------------------------------------------------------
	public void writeFilePart( DataOutputStream outStream, String filePath, int index ) throws IOException {
		FileInputStream fileStream = null;
		try {
			// The part header names the field uploadfile_<index>, uses the file's absolute path as
			// filename and takes the Content-Type from MimeTypeMap by extension.
			File file = new File( filePath );
			String extension =  MimeTypeMap.getFileExtensionFromUrl( filePath );  
			String mime =  MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			outStream.writeBytes("--" + BOUNDARY + "\r\n");
			outStream.writeBytes("Content-Disposition: form-data; name=\"uploadfile_"+ String.valueOf(index) +"\"; filename=\"" + file.getAbsoluteFile() + "\";\r\n");
			outStream.writeBytes("Content-Type: " + mime + "\r\n");
			outStream.writeBytes("\r\n");
			
			fileStream = new FileInputStream( file );
			int maxBufferSize = 1024 * 16;
			
			// Copies in chunks of at most 16 KB sized by available(), and the loop ends once a
			// read returns no bytes.
			int bufferSize = Math.min(fileStream.available(), maxBufferSize);
			byte[] buffer = new byte[bufferSize];
			int bytesRead = fileStream.read(buffer, 0, bufferSize);
			
			while (bytesRead > 0) {
				outStream.write(buffer, 0, bytesRead);
				bufferSize = Math.min(fileStream.available(), maxBufferSize);
				bytesRead = fileStream.read(buffer, 0, bufferSize);
			}
			outStream.writeBytes("\r\n");
			fileStream.close();
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			// A file that can't be read fails the whole request.
			e.printStackTrace();
			throw e;
		} finally {
			// Closes the stream here when the try did not reach its own close, for example after a
			// failed read.
			if (fileStream != null) fileStream.close();
		}
	}
	
	/**
	 * Writes one text part with the value as UTF-8 bytes. An IOException is printed and not
	 * rethrown, so the caller goes on writing later parts.
	 */
	public void writeFormField ( DataOutputStream outStream, String BOUNDARY, String fieldName, String fieldValue ){
		try {
			outStream.writeBytes("--");
			outStream.writeBytes(BOUNDARY);
			outStream.writeBytes("\r\n");
			outStream.writeBytes("Content-Disposition: form-data; name=\"" + fieldName + "\"");
			
			outStream.writeBytes("\r\n");
			outStream.writeBytes("\r\n");

			outStream.write( fieldValue.getBytes("UTF-8") );
			outStream.writeBytes("\r\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Queued upload files reroute to executeMultipart whatever the multipart flag says. Otherwise
	 * the parameters go as a UTF-8 URL-encoded form, with the same timeouts, status check and
	 * reply handling as executeGet.
	 */
	public ApiRequest executePost( ApiRequest... params )
	{
		if( params[0].getUploadFiles().size() > 0 ) {
			return executeMultipart( params );
		}
		//-----------------------
		// 클라이안트생성
		//-----------------------
		DefaultHttpClient httpClient = new DefaultHttpClient();
		
		try {
			// When a query string is set, this returns pairs parsed from it instead of the pairs
			// added with addPostParam.
			ArrayList<NameValuePair> postParams = params[0].getParams();
			
			httpClient.setCookieStore( cookieStore );
			final HttpParams httpParams = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout( httpParams, 12000 );
			HttpConnectionParams.setSoTimeout( httpParams, 12000 );
			
			//-----------------------
			// 요청 파라멘터 추가
			//-----------------------
			HttpPost httpPost = new HttpPost( params[0].getUrl() );
			httpPost.setEntity( new UrlEncodedFormEntity(postParams, HTTP.UTF_8) );
			
			HttpResponse response = httpClient.execute( httpPost );
			StatusLine status = response.getStatusLine();
			if( status.getStatusCode() != HttpStatus.SC_OK ){
				throw new HttpStatusException( "Invalid response from server: " + status.toString() );
			}
			
			InputStream inputStream = response.getEntity().getContent();
			BufferedReader reader = new BufferedReader( new InputStreamReader( inputStream, "utf-8" ), 8 );
			StringBuilder builder = new StringBuilder();
			
			String line = null;
			while( (line = reader.readLine()) != null ) {
				builder.append(line).append("\n");
			}
			inputStream.close();
			
			cookieStore = httpClient.getCookieStore( );
			
			String resultXml = builder.toString();
			Logger.info( "[result xml]\n" + resultXml );
			
			params[0].setQueryString( resultXml );
			
			return params[0];
			
		} catch( Throwable thx ) {
			params[0].failed = true;
			thx.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return params[0];
	}
	
	/**
	 * 멀티파트 전송
	 */
	public ApiRequest executeMultipart( ApiRequest... params )
	{
		// Writes all form fields first, then files indexed from 0, then the closing marker. Unlike
		// the HttpClient paths, a non-200 code sets failed here without throwing.
		HttpURLConnection httpConn = null;
		String lineEnd = "\r\n";
		String twoHyphens = "--";
		try {
			URL url = new URL( params[0].getUrl() );
			httpConn = (HttpURLConnection)url.openConnection();
			httpConn.setDoOutput(true); 
			httpConn.setDoInput(true);
			httpConn.setConnectTimeout(12000); //timeout

			httpConn.setReadTimeout(12000);

			httpConn.setUseCaches( false );
			httpConn.setRequestMethod("POST");

			// HttpURLConnection does not use the HttpClient cookie store, so its cookies are
			// copied into this header by hand.
			httpConn.setRequestProperty("cookie", getCookieHeader() );
			httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			DataOutputStream outputStream = new DataOutputStream(httpConn.getOutputStream());

			ArrayList<NameValuePair> postParams = params[0].getParams();
			//-----------------------------------
			// 파라멘터 매핑
			//-----------------------------------
			for( NameValuePair np : postParams )
			{
				writeFormField( outputStream, BOUNDARY, np.getName(), np.getValue() );
			}
			for( int i=0; i<params[0].getUploadFiles().size(); i++ )
			{
				String filPath = params[0].getUploadFiles().get( i );
				writeFilePart( outputStream, filPath, i );
			}

			// The boundary with "--" on both sides marks the end of the multipart body.
			outputStream.writeBytes(twoHyphens + BOUNDARY + twoHyphens + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.flush();
			outputStream.close();

			// Asking for the response code after the body is flushed and closed completes the
			// request and reads the status.
			int responseCode = httpConn.getResponseCode();

			// always check HTTP response code from server
			if( responseCode == HttpURLConnection.HTTP_OK )
			{
				InputStreamReader fr = new InputStreamReader( httpConn.getInputStream(), "utf-8" );
				BufferedReader br = new BufferedReader( fr );
				StringBuilder sb = new StringBuilder();
				String line = null;
				while((line=br.readLine()) != null)
				{
					sb.append(line).append('\n');
				}
				String resultXml = sb.toString();
				Logger.info( "[Result xml]\n" + resultXml);
				params[0].setQueryString( resultXml );
			} else {
				Logger.info( "Received the response code : " + responseCode + " from the URL : " + url );
				params[0].failed = true;
			}

		} catch( Throwable thx ) {
			params[0].failed = true;
			thx.printStackTrace();
		}
		finally {
			// Disconnects on every outcome once a connection object exists.
			if( httpConn != null )
				httpConn.disconnect();
		}
		return params[0];
	}

	// 파라메타에 따른 실 작업
	protected ApiRequest runRequest( ApiRequest... args )
	{
		// 필수파라멘터 추가
		String appTag = tag;
		// app_tag and device_locale (for example "en_US") are added only for a non-empty tag. They
		// are appended to postParams on each run, and they are sent only while the query string is
		// empty, because getParams otherwise ignores postParams.
		if(appTag!=null && appTag.length()>0) {
			args[0].addPostParam( "app_tag", appTag );
			
			Locale locale = context.getResources().getConfiguration().locale;
			args[0].addPostParam( "device_locale", locale.toString() );
		}
		
		// The multipart flag forces the multipart path even without files.
		if( args[0].multipart ) {
			return executeMultipart( args );
		} else {
			return executePost( args );
		}
	}
	
	protected void onCancelled() {
		super.onCancelled();
	}

	
	@Override
	protected Object doInBackground(Object[] params) {
		// Only the first execute argument is used, and it must be an ApiRequest.
		return runRequest( (ApiRequest) params[0] );
	}

	@Override
	protected void onPostExecute(Object result) {
		// onPostExecute runs on the main thread, so onComplete and the parse callbacks run there.
		deliverResult( (ApiRequest) result );
	}

	
}
