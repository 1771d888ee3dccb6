/*
 * Progress callback; ApiRequest reports 50 once a result code of "1" is handled.
 */
package com.velvitia.base.net;

public interface ProgressListener {
	int onProgress( int rate );
}
