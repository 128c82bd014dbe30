/*
 * Integer message codes and two int-taking callbacks, onMessage and onError; codes 0 and 1 mark
 * recording start and stop, and codes 2 through 8 mark errors.
 */
package com.telrevan.streaming.mp3;

public interface LameCallback {

	int MSG_REC_STARTED = 0;
	int MSG_REC_STOPPED = 1;

	int MSG_ERROR_GET_MIN_BUFFERSIZE = 2;
	int MSG_ERROR_CREATE_FILE = 3;
	int MSG_ERROR_REC_START = 4;
	int MSG_ERROR_AUDIO_RECORD = 5;
	int MSG_ERROR_AUDIO_ENCODE = 6;
	int MSG_ERROR_WRITE_FILE = 7;
	int MSG_ERROR_CLOSE_FILE = 8;

	void onError(int message);

	void onMessage(int message);

}
