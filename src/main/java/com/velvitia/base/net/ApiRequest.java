/*
 * Holds one API call: target URL, POST pairs, upload file paths, flags, and the result code,
 * message and reply text. RequestTask reads the URL and parameters, stores the reply body through
 * setQueryString and sets failed on error. ResponseDispatcher then parses that text as JSON, calls
 * processResult and parseResponse, and finally onComplete; subclasses supply the last two.
 */
package com.velvitia.base.net;

import android.content.Context;

import com.velvitia.base.util.Logger;

import java.util.ArrayList;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public abstract class ApiRequest {
	public boolean failed = false;
	private String url = null;
	/**
	 * Also receives the server reply text, and while it is non-empty getParams parses it instead
	 * of returning postParams.
	 */
	private String queryString = "";
	public Map extras = null;
	public boolean cacheable = true;
	public boolean multipart = false;
	public boolean enabled = true;
	protected boolean showDialog = true;
	protected boolean finished = false;
	protected String title = null;
	protected String message = null;
	protected String resultCode = null;
	protected String resultMessage = null;
	private ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
	private ArrayList<String> uploadFiles = new ArrayList<String>();
	protected ProgressListener listener = null;
	
	/**
	 * Constructor
	 */
	public ApiRequest( ProgressListener listener )
	{
		this.listener = listener;
		postParams.clear();
		uploadFiles.clear();
	}
	
	public String getQueryString()
	{
		return queryString;
	}
	
	public void setQueryString( String s )
	{
		queryString = s;
	}
	
	/**
	 * POST데이터 추가
	 */
	public void addPostParam( String key, String value )
	{
		postParams.add( new BasicNameValuePair(key, value) );
		Logger.debug( " + PostAdd : [" + key + ":" + value + "]" );
	}
	
	/**
	 * 응답해석
	 */
	public abstract void parseResponse( JSONObject data );

	/**
	 * 결과해석
	 */
	protected boolean handleResult( Context context, String code, String msg )
	{
		resultCode = code;
		resultMessage = msg;
		// Only the exact string "1" counts as success, and only then is 50 reported to the
		// listener.
		if( "1".equals( resultCode ) )
		{
			if( listener != null )
				listener.onProgress( 50 );
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * 파라멘터 얻기
	 */
	public ArrayList<NameValuePair> getParams()
	{
		// Pieces are split on '&' and then on '='. A piece without '=' is dropped and extra parts
		// are ignored, so "a=1&b&c=2=3" gives a=1 and c=2. Otherwise the postParams list itself is
		// returned, not a copy.
		if( queryString.length() > 0 )
		{
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			String[] arr = queryString.split("&");
			for(String s:arr)
			{
				String[] a = s.split("=");
				if( a.length >= 2 )
				{
					params.add( new BasicNameValuePair( a[0], a[1] ) );
				}
			}
			return params;
		}
		else
			return postParams;
	}
	
	/**
	 * 요청URL설정
	 */
	public void setUrl( String s )
	{
		url = s;
		Logger.info( "setUrl : " + url );
	}
	
	/**
	 * 결과처리
	 */
	public boolean processResult( Context context, String resultCode, String resultString )
	{
		return handleResult( context, resultCode, resultString );
	}
	
	public abstract void onComplete();

	/**
	 * 업로드 파일들 
	 */
	public ArrayList<String> getUploadFiles()
	{
		return uploadFiles;
	}
	
	public String getUrl()
	{
		return url;
	}
	
}
