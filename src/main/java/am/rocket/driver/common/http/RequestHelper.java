/*
 * Sends a prepared body as an HTTP POST with HttpURLConnection and wraps each outcome in a
 * CxRequestResult that holds a numeric result code, the HTTP status or -1, and any caught error.
 * processPost builds the URL and body once. It then calls processPostInternal in a loop until a
 * result is not repeatable, the attempts run out, or the request's maximum duration passes.
 * processPostInternal opens, configures, connects, writes, reads the status and passes a 200 on to
 * handleStatusOK, while the request's own handler methods produce the content of each result. The
 * static _canRepeatRequest flag is shared by the whole process and gates every repeat.
 */
package am.rocket.driver.common.http;

import am.rocket.driver.common.utils.CxLog;
import am.rocket.driver.common.utils.DeveloperUtils;

import ru.cylevel.cx.exception.CxException;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

public class RequestHelper
{
    /**
     * Turns a System.nanoTime difference into milliseconds, at 1,000,000 ns per ms, so
     * 2,500,000,000 ns gives 2500.
     */
    public final static long NANO_TO_MSEC_COEF = 1000 * 1000;
    
    private static final String PREFIX_HTTP = "http://";
    private static final String PREFIX_HTTPS = "https://";
    /**
     * Read by processPost on every call; while false, getAttemptsCount is ignored and no id is
     * added to the URL.
     */
    private static boolean _canRepeatRequest = false;
    
    
    /**
     * Affects only processPost calls that start after it; each change is logged as a warning.
     */
    public static void setCanRepeatRequest(boolean value)
    {
        _canRepeatRequest = value;
        CxLog.w("RequestHelper CanRepeatRequest:" + value);
    }
    
    /**
     * Never throws: the outer catch turns any unexpected Throwable into result 5 with null content
     * and status -1. context is used only for the network check when repeats are on.
     */
    public static <TContent> CxRequestResult<TContent> processPost(
            Context context, CxHttpRequest<TContent> httpRequest)
    {
    	try
		{
	        // Repeats are allowed only after setCanRepeatRequest(true); otherwise every request
	        // gets exactly one attempt, whatever the request asks for.
	        final int attemptsCount = _canRepeatRequest ? httpRequest.getAttemptsCount() : 1;
	        final boolean isRepeatRequest = attemptsCount > 1;
	        final URL url;
	        String requestUrl = httpRequest.getUrl();
	        if (isRepeatRequest)
	        {
	            requestUrl += requestUrl.contains("?") ? "&id=" : "?id=";
	            requestUrl += UUID.randomUUID().toString().replaceAll("-", "");
	        }
	        try
	        {
	            url = new URL(requestUrl);
	            CxLog.d(20, "HttpRequest start URL:" + url);
	        }
	        catch (MalformedURLException e)
	        {
	            CxLog.w(e, "Error while processing request. Invalid URL: " + requestUrl);
	            // A bad URL fails before any attempt, so it is never retried.
	            return new CxRequestResult<TContent>(6,
	                httpRequest.handleConnectionError(0, e), -1, e);
	        }
	        
	        // Called on every request because it changes settings for the whole process; with
	        // redirects off, a 3xx status reaches the retry check instead of being followed.
	        enableEmptyResponseCodeWorkaround();
	        
	        final byte[] data;
	        // The body is serialised once and the same bytes are sent on every attempt; if writing
	        // it fails, the call ends with result 5 without contacting the server.
	        if (httpRequest.hasParametersData())
	        {
	            ByteArrayOutputStream buffer = null;
	            try
	            {
	                buffer = new ByteArrayOutputStream();
	                httpRequest.writeParamsData(buffer);
	                data = buffer.toByteArray();
	            }
	            catch (Throwable e)
	            {
	                CxLog.w(e, "Error while processing request. Unable to set write data to buffer. URL: "
	                    + requestUrl);
	                return new CxRequestResult<TContent>(5,
	                    httpRequest.handleConnectionError(0, e), -1, e);
	            }
	            finally
	            {
	                // Errors while closing the buffer are ignored, so they cannot replace the
	                // result being returned.
	                try
	                {
	                    if (buffer != null) buffer.close();
	                }
	                catch (Throwable e)
	                {
	                }
	            }
	        }
	        else
	        {
	        	// null tells processPostInternal to skip Content-Length and the body write.
	        	data = null; 
	        }
	        
	        // The duration limit counts from here, so serialising the body does not count, but
	        // waiting for the network and every attempt do.
	        long start = System.nanoTime();
	        CxRequestResult<TContent> requestResult = null;
	        int attempt = 0;
	        // Loops while the last result is repeatable per isConnectionError, and stops at a
	        // final result, after the last attempt, or once the duration is exceeded. Example with
	        // 3 attempts: a 503, then a timeout, then a 200 gives three calls and returns the 200,
	        // while three 503s return the last 503.
	        while (requestResult == null || isConnectionError(requestResult))
	        {
	            if (attempt < attemptsCount && !isExpired(httpRequest, start))
	            {
	                // With the network down, the loop sleeps one second and tries again without
	                // counting an attempt, so only the maximum duration bounds this wait.
	                // Single-attempt requests skip the check and go straight ahead.
	                if (isRepeatRequest && !isNetworkAvailable(context))
	                {
	                    CxLog.d(20, "HttpRequest: unable to start (Network is unavailable)");
	                    try
	                    {
	                        // An interrupt during the sleep is swallowed and the loop goes on.
	                        Thread.sleep(1000);
	                    }
	                    catch (Exception e)
	                    {
	                    }
	                    continue;
	                }
	                
	                if (attempt > 0)
	                {
	                    CxLog.d(20, "HttpRequest repeat URL:" + url);
	                }
	                requestResult = processPostInternal(httpRequest, url, data);
	            }
	            else
	            {
	                break;
	            }
	            attempt++;
	        }
	        
	        // Reached only when no attempt ran, e.g. the duration was already exceeded before the
	        // first one, or the network never came up in time.
	        if (requestResult == null)
	        {
	            requestResult = new CxRequestResult<TContent>(
	                4, 
	                httpRequest.handleConnectionError(0, null), 1, null);
	        }
	        
	        return requestResult;
		}
		catch (Throwable e)
		{
			CxLog.w(e, "Unexpected error while processing request");
			return new CxRequestResult<TContent>(
					5, null, 
					-1, e);
		}
    }
    
	/**
	 * A result may be retried because of its status, via canRepeat, or because its result code is
	 * 4 or 3. Errors without a status carry -1, which canRepeat accepts, so the result-5 failures
	 * from processPostInternal are retried as well.
	 */
	private static <TContent> boolean isConnectionError(CxRequestResult<TContent> requestResult)
	{
		int result = requestResult.getResult();
		// 4: connection error, 3: timeout
		return canRepeat(requestResult.getResponseCode())
				|| result == 4
				|| result == 3;
	}
	
	
    /**
     * Makes one attempt: each stage catches its own errors and returns a result, so a stage runs
     * only if every earlier stage succeeded. The finally disconnects any connection that was
     * opened.
     */
    private static <TContent> CxRequestResult<TContent>
        processPostInternal(CxHttpRequest<TContent> httpRequest, URL url, byte[] data)
        throws IOException
    {
        // Open connection
        HttpURLConnection connection = null;
        try
        {
            try
            {
                // Opening the connection does not contact the server yet; failing here gives
                // result 4.
                connection = (HttpURLConnection) url.openConnection();
                CxLog.d(30, "HttpRequest after \"openConnection\":" + url);
            }
            catch (Throwable e)
            {
                CxLog.w(e, "Error while processing request. Unable to open connection. URL: "
                    + httpRequest.getUrl());
                return new CxRequestResult<TContent>(4,
                    httpRequest.handleConnectionError(0, e), -1, e);
            }
            
            // Set connection properties
            try
            {
                connection.setRequestProperty("User-Agent", httpRequest.getUserAgent());
                if (httpRequest.getContext() != null
                    && httpRequest.getContext().getSessionID() != null)
                {
                    // The session id is URL-encoded as UTF-8 and sent as a JSESSIONID cookie only
                    // when the request has a context that holds a session.
                    connection.setRequestProperty("Cookie", "JSESSIONID="
                        + URLEncoder.encode(httpRequest.getContext().getSessionID(), "UTF-8"));
                }
                
                connection.setUseCaches(false);
                // Asking for identity encoding keeps the body uncompressed, so the length passed
                // to handleSuccess describes the bytes in the stream.
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                // Both timeouts are in milliseconds; a connect timeout becomes result 3 through
                // handleConnectionTimeout, and a read timeout becomes result 3 through
                // handleReadTimeout.
                connection.setConnectTimeout(httpRequest.getConnectTimeout());
                connection.setReadTimeout(httpRequest.getRequestTimeout());
                connection.setRequestMethod("POST");
                
                if (data != null) connection.setRequestProperty("Content-Length", data.length + "");
                // Input stays on even without result data: getResponseCode reads the response, and
                // a connection without input refuses it. handleStatusOK reads no body then.
                connection.setDoInput(true);
                // Follows hasParametersData, the same check that decided whether data was built.
                connection.setDoOutput(httpRequest.hasParametersData());
            }
            catch (Throwable e)
            {
                CxLog.w(e, "Error while processing request. Unable to set request options. URL: "
                    + httpRequest.getUrl());
                return new CxRequestResult<TContent>(5,
                    httpRequest.handleConnectionError(0, e), -1, e);
            }
            
            try
            {
                connection.connect();
                CxLog.d(30, "HttpRequest after \"connect\":" + url);
            }
            catch (SocketTimeoutException e)
            {
                CxLog.w(e,
                    "Error while processing request. Socket timeout occurred while connecting. URL: "
                        + httpRequest.getUrl());
                // A connect timeout goes to handleConnectionTimeout instead of
                // handleConnectionError, and result 3 makes it repeatable.
                return new CxRequestResult<TContent>(3,
                    httpRequest.handleConnectionTimeout(e), -1, e);
            }
            catch (IOException e)
            {
                CxLog.w(e,
                    "Error while processing request. IOException occurred while connecting. URL: "
                        + httpRequest.getUrl());
                return new CxRequestResult<TContent>(4,
                    httpRequest.handleConnectionError(0, e), -1, e);
            }
            catch (Throwable e)
            {
                CxLog.w(e,
                    "Error while processing request. Unexpected error occurred while connecting. URL: "
                        + httpRequest.getUrl());
                return new CxRequestResult<TContent>(5,
                    httpRequest.handleConnectionError(0, e), -1, e);
            }
            
            // Write data
            if (data != null)
            {
                try
                {
                    // The stream is closed even when the write fails; only IOException is caught
                    // here, and other errors reach processPost's outer catch.
                    OutputStream out = connection.getOutputStream();
                    try
                    {
                        out.write(data);
                    }
                    finally
                    {
                        out.close();
                    }
                }
                catch (IOException e)
                {
                    CxLog.w(e,
                        "Error while processing request. Error while writing parameters. URL: "
                            + httpRequest.getUrl());
                    return new CxRequestResult<TContent>(4,
                        httpRequest.handleConnectionError(0, e), -1, e);
                }
            }
            
            int status = -1;
            try
            {
                // Sends the request if it is not yet sent and reads the status line; a timeout
                // here gives result 3 with status -1.
                status = connection.getResponseCode();
            }
            catch (SocketTimeoutException e)
            {
                logReadTimeout(httpRequest, e);
                return handleReadTimeout(httpRequest, e, -1);
            }
            catch (IOException e)
            {
                CxLog.w(e,
                    "Error while processing request. IOException occurred while reading from server. URL: "
                        + httpRequest.getUrl());
                return new CxRequestResult<TContent>(4,
                    httpRequest.handleConnectionError(0, e), -1, e);
            }
            catch (Throwable e)
            {
                CxLog.w(e,
                    "Error while processing request. Unexpected error occurred while reading from server. URL: "
                        + httpRequest.getUrl());
                return new CxRequestResult<TContent>(5,
                    httpRequest.handleConnectionError(0, e), -1, e);
            }
            
            // Only 200 counts as success; every other status, other 2xx codes included, becomes
            // result 2 with handleErrorResponse content and is retried only if canRepeat accepts
            // that code.
            if (status == HttpURLConnection.HTTP_OK)
            {
                CxLog.d(20, "HttpRequest SC_OK URL:" + url);
                status = connection.getResponseCode();
                return handleStatusOK(httpRequest, connection);
            }
            else
            {
                CxLog.d(20, "HttpRequest error. URL: {0} Status: {1}", url, status);
                return new CxRequestResult<TContent>(2,
                    httpRequest.handleErrorResponse(status), status, null);
            }
        }
        finally
        {
            // Runs after handleStatusOK has consumed and closed the body, because the finally
            // follows the evaluation of the return expression.
            if (connection != null)
            {
                try
                {
                    connection.disconnect();
                    CxLog.d(40, "RequestHelper.processPost After close connection (URL: {0})", httpRequest.getUrl());
                }
                catch (Throwable e)
                {
                    CxLog.w(e, "Error while closing http connection");
                }
            }
        }
    }
    
    
    /**
     * Changes HttpURLConnection and system properties for the whole process on each call.
     * Keep-alive is off when DeveloperUtils.isLessFROYO is true and on otherwise.
     */
    public static void enableEmptyResponseCodeWorkaround()
    {
        // Fix invalid empty response code
        HttpURLConnection.setFollowRedirects(false);
        if (DeveloperUtils.isLessFROYO())
        {
            System.setProperty("http.keepAlive", "false");
        }
        else
        {
            System.setProperty("http.keepAlive", "true"); 
        }
    }
    
    /**
     * Builds the result for a 200 response: result 1 with handleSuccess content, or result 4 with
     * status -1 if opening or handling the body fails. A read timeout gives result 3 with status
     * 200; canRepeat rejects 200, so only the result code 3 makes it repeatable.
     */
    public static <TContent> CxRequestResult<TContent> handleStatusOK(
        CxHttpRequest<TContent> httpRequest, HttpURLConnection connection)
    {
        // When no result data is expected, the response body is never read and the result carries
        // status 200, so it is not taken for a failure that may be repeated.
        if (httpRequest.hasResultData())
        {
            InputStream inputStream = null;
            try
            {
                inputStream = connection.getInputStream();
            }
            catch (SocketTimeoutException e)
            {
                logReadTimeout(httpRequest, e);
                return handleReadTimeout(httpRequest, e, HttpURLConnection.HTTP_OK);
            }
            catch (IOException e)
            {
                return new CxRequestResult<TContent>(4,
                    httpRequest.handleConnectionError(0, e), -1, e);
            }
            
            try
            {
                // handleSuccess gets the stream and the length from the header, which is -1 when
                // the server sends none.
                return new CxRequestResult<TContent>(1,
                    httpRequest.handleSuccess(inputStream, connection.getContentLength()),
                    HttpURLConnection.HTTP_OK, null);
            }
            catch (Throwable e)
            {
                return new CxRequestResult<TContent>(4,
                    httpRequest.handleConnectionError(0, e), -1, e);
            }
            finally
            {
                try
                {
                    // The stream is closed once handleSuccess returns, so the handler must read
                    // everything it needs before then, for example with readAll.
                    if (inputStream != null) inputStream.close();
                }
                catch (IOException e)
                {
                }
            }
        }
        else
        {
            return new CxRequestResult<TContent>(1,
                httpRequest.handleSuccess(null, -1), HttpURLConnection.HTTP_OK, null);
        }
    }
    
    
    /**
     * Keeps the status it is given: -1 when the timeout came before any status, 200 when it came
     * while opening the body.
     */
    public static <TContent> CxRequestResult<TContent> handleReadTimeout(CxHttpRequest<TContent> httpRequest,
        SocketTimeoutException e, int status)
    {
        return
            new CxRequestResult<TContent>(3,
                httpRequest.handleReadTimeout(e), status, e);
    }
    
    
    public static <TContent> void logReadTimeout(CxHttpRequest<TContent> httpRequest, SocketTimeoutException e)
    {
        CxLog.w(e, "Error while processing request. Read timeout occurred. URL: "
            + httpRequest.getUrl());
    }
    
	/** 
	 * Prepares url for HTTPURLConnection.
	 * @param server Server address.
	 * @return url with prefix "http://" or "https://".
	 */
	public static String getURLWithPrefix(String server)
	{
		if (server.startsWith(PREFIX_HTTP) || server.startsWith(PREFIX_HTTPS))
		{
			return server;
		}
		else
		{
			return PREFIX_HTTP + server;
		}
	}
	
	/** Removes tailing "/" and "\" and prepends "http://" to server name if absent. */
	public static String getValidURLWithoutSlashEnding(String url)
	{
	    int length = url.length();
	    while (url.endsWith("/") || url.endsWith("\\") && length > 1)
	    {
	        length--;
	        url = url.substring(0, length);
	    }
	    return getURLWithPrefix(url);
    }
	
	/** Reads the whole stream, as a handler reads an answer that is used after the request. */
	public static byte[] readAll(InputStream stream)
	{
		try
		{
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			// Reads in 8 KB chunks until read returns a count that is not positive; the stream is
			// left open for the caller to close.
			while ((count = stream.read(buffer)) > 0)
				result.write(buffer, 0, count);
			return result.toByteArray();
		}
		catch (IOException e)
		{
			// An IOException reaches the caller wrapped in a CxException.
			throw new CxException(e, "Error while reading the answer");
		}
	}
	
	/** Checks if network connection is available. */
	public static boolean isNetworkAvailable(Context context)
	{
		// Looks only at the active network: none counts as unavailable, and a connected one counts
		// as available even if the server cannot be reached.
		ConnectivityManager connectivityManager  = (ConnectivityManager)
			context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo != null)
		{
			return activeNetInfo.isConnected();
		}
		else
		{
			return false;
		}		
	}
	
	private static <TContent> boolean isExpired(CxHttpRequest<TContent> httpRequest, long start)
	{
	    // Elapsed milliseconds, truncated, so 1,999,999 ns counts as 1 ms. The limit is passed
	    // only when strictly greater, so a maximum of 0 still allows attempts within the first
	    // millisecond.
	    long duration = (System.nanoTime() - start) / NANO_TO_MSEC_COEF;
	    return duration > httpRequest.getMaxAttemptsDuration();
	}
	
	private static boolean canRepeat(int responseStatusCode)
	{
	    // A status of 0 or below covers results without an HTTP status (-1). Redirects and 304 end
	    // up here because following is turned off; 402, 404, 408, 434, 502, 503 and 504 are also
	    // repeatable, and every other status, 200 and 500 included, is final.
	    return responseStatusCode <= 0
	        || responseStatusCode == HttpURLConnection.HTTP_MOVED_PERM
	        || responseStatusCode == HttpURLConnection.HTTP_MOVED_TEMP
	        || responseStatusCode == HttpURLConnection.HTTP_SEE_OTHER
	        || responseStatusCode == HttpURLConnection.HTTP_NOT_MODIFIED
	        || responseStatusCode == HttpURLConnection.HTTP_USE_PROXY
	        || responseStatusCode == 307 // HTTP_TEMP_REDIRECT
	        || responseStatusCode == HttpURLConnection.HTTP_PAYMENT_REQUIRED
	        || responseStatusCode == HttpURLConnection.HTTP_NOT_FOUND
	        || responseStatusCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT
	        || responseStatusCode == 434
	        || responseStatusCode == HttpURLConnection.HTTP_BAD_GATEWAY
	        || responseStatusCode == HttpURLConnection.HTTP_UNAVAILABLE
	        || responseStatusCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT;
	}
}
