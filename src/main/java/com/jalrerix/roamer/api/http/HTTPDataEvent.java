/*
 * Carries the result of a data request to an HTTPDataReceiver: the payload, the request code, an
 * error code and a cache flag.
 */
package com.jalrerix.roamer.api.http;

public class HTTPDataEvent {

	private Object data;
	private HTTPDataRequestCode requestCode;
	/**
	 * -1 means no error; hasError turns true once any other code is set.
	 */
	private int errorCode = -1;
	private Boolean useCache = false;

	public HTTPDataEvent(){}
	public HTTPDataEvent(Boolean useCache) {
		this.useCache = useCache;
	}

	public Object getData() {
		return data;
	}
	public void setData(Object data) {
		this.data = data;
	}
	public HTTPDataRequestCode getRequestCode() {
		return requestCode;
	}
	public void setRequestCode(HTTPDataRequestCode requestCode) {
		this.requestCode = requestCode;
	}
	public int getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
	public boolean hasError() {
		return (errorCode != -1);
	}
	public boolean useCache() { return useCache; }
}
