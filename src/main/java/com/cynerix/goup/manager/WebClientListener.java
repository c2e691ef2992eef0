package com.cynerix.goup.manager;

public interface WebClientListener {

	/**
	 * This method will be invoked when the connection did completed.
	 * <pre><code>
	 *         private WebClientListener listener = new WebClientListener() {
	 *         public void onFinish(String response) {
	 *         DLog.e(TAG, response);
	 *         }
	 *         };
	 * </code></pre>
	 * 
	 * @param response Data will be received through the connection.
	 */
	public void onFinish(String response);
}
