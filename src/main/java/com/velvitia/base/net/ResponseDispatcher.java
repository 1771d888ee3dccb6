package com.velvitia.base.net;

import android.content.Context;

import org.json.JSONObject;

public class ResponseDispatcher {
	public static void dispatch( Context context, ApiRequest req ) {
		try {
			// The request task stores the reply body in queryString, so it is parsed here as JSON.
			JSONObject response = new JSONObject( req.getQueryString() );
			
			// These stay at "-1" and "" when the reply lacks result or result_string.
			req.resultCode = "-1";
			req.resultMessage = "";
			
			if( !response.isNull("result") && !response.isNull("result_string") ) {
				req.processResult( context, response.getString("result"), response.getString("result_string") );
			}
			// Without a "data" object, the whole reply goes to parseResponse.
			if( !response.isNull("data") ) {
				req.parseResponse( response.getJSONObject("data") );
			} else {
				req.parseResponse( response );
			}
		} catch (Exception e) {
			e.printStackTrace();
			req.failed = true;
		}
		// This runs even when parsing throws, so onComplete fires once per dispatch; failed then
		// tells the caller the reply could not be read.
		req.onComplete();
	}
}
