/*
 * Builds and sends one HTTP request over HttpURLConnection. Most constructors set up a
 * multipart/form-data connection with a time-based boundary and, for methods other than GET, open
 * the body stream at once. Part headers go out as text through writer, while file bytes go
 * straight to outputStream. writer is flushed before each raw write so that the two stay in order.
 * readResponse closes the body, stores the status and body, then disconnects, and the getters read
 * what it stored.
 */
package com.renvorio.doforms.android.utilities;

import android.util.Log;

import com.renvorio.doforms.android.utilities.HttpConnUtil.METHOD;

import multipart.FilePart;
import multipart.StreamFilePart;
import multipart.Part;
import multipart.StringPart;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Set;

@SuppressWarnings("unused")
public final class MultipartRequest {

	public final String logTag = getClass().getSimpleName();
    /**
     * Current milliseconds between === marks, so 123 gives ===123===; the same value appears in
     * the Content-Type header and in every part delimiter.
     */
    public final String boundary;
    private final String lineFeed = "\r\n";
    public final HttpURLConnection connection;
    /**
     * Raw body stream; null when the request is a GET.
     */
    public OutputStream outputStream;
    /**
     * UTF-8 text writer over outputStream; null for GET and for the PUT constructor, so
     * addFormField and addFilePart return early and readResponse skips the closing boundary.
     */
    public PrintWriter writer;
    /**
     * Set by readResponse; 0 until then.
     */
    public int responseCode;
    /**
     * Whole response body stored by readResponse; null until then.
     */
    public byte[] responseBody = null;

	public MultipartRequest(String targetURL) {
		// Uses 60000 ms for both the connect and read timeouts.
		this(targetURL, HttpConnUtil.METHOD.POST, 1*60000, 1*60000);
	}

	public MultipartRequest(String targetURL, int connectTimeout,
							int readTimeout) {
		this(targetURL, HttpConnUtil.METHOD.POST, connectTimeout, readTimeout);
	}

	public MultipartRequest(String targetURL, METHOD method) {
		this(targetURL, method, 1*60000, 1*60000);
	}

	/**
	 * Request properties and timeouts must be set before getOutputStream, because that call opens
	 * the connection. Any failure, including a checked IOException from the URL or the connection,
	 * leaves through rethrowUnchecked without being wrapped.
	 */
	public MultipartRequest(String targetURL, METHOD method,
			int connectTimeout, int readTimeout) {
		boundary = "===" + System.currentTimeMillis() + "===";

		try {
			URL url = new URL(targetURL);
			Log.d(logTag, "url: " + targetURL.toString());
			boolean isPost = method != METHOD.GET ? true : false;
			connection = (HttpURLConnection) url.openConnection();
			connection.setUseCaches(false);
			connection.setDoOutput(isPost); // indicates POST method
			connection.setDoInput(true);
			connection.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + boundary);
			connection.setConnectTimeout(connectTimeout);
			connection.setReadTimeout(readTimeout);
			if(isPost){
				outputStream = connection.getOutputStream();
				writer = new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"), true);
			}
		} catch(Throwable t){
			throw rethrowUnchecked(t);
		}
	}
	
	/**
	 * Same as the four-argument form with 60000 ms timeouts, plus an Authorization header when
	 * callerAuth is neither null nor empty.
	 */
	public MultipartRequest(String targetURL, METHOD method, String callerAuth) {
		boundary = "===" + System.currentTimeMillis() + "===";

		try {
			URL url = new URL(targetURL);
			Log.d(logTag, "url: " + targetURL.toString());
			boolean isPost = method != METHOD.GET ? true : false;
			connection = (HttpURLConnection) url.openConnection();
			connection.setUseCaches(false);
			connection.setDoOutput(isPost); // indicates POST method
			connection.setDoInput(true);
			connection.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + boundary);
			connection.setConnectTimeout(1*60000);
			connection.setReadTimeout(1*60000);
	        if(!StringUtils.isNullOrEmpty(callerAuth)){
	        	connection.setRequestProperty("Authorization", callerAuth);
			}
			if(isPost){
				outputStream = connection.getOutputStream();
				writer = new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"), true);
			}
		} catch(Throwable t){
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * Opens a request with a JSON content type; the int argument only selects this constructor.
	 */
	public MultipartRequest(String targetURL, METHOD method, int ignored) throws IOException {
		boundary = "===" + System.currentTimeMillis() + "===";

		// Unlike the multipart constructors, this one lets checked exceptions propagate directly
		// through its declared IOException.
		URL url = new URL(targetURL);
		Log.d(logTag, "url: " + targetURL.toString());
		boolean isPost = method != METHOD.GET ? true : false;
		connection = (HttpURLConnection) url.openConnection();
		connection.setUseCaches(false);
		connection.setDoOutput(isPost);
		connection.setDoInput(true);
		connection.setRequestProperty("Content-Type", "application/json");
		connection.setConnectTimeout(1*60000);
		connection.setReadTimeout(1*60000);
		if(isPost){
			outputStream = connection.getOutputStream();
			writer = new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"), true);
		}
	}

	/**
	 * Opens a chunked PUT request with the given request headers.
	 */
	public MultipartRequest(String targetURL, HashMap headers) throws IOException {
		boundary = "===" + System.currentTimeMillis() + "===";

		URL url = new URL(targetURL);
		Log.d(logTag, "url: " + targetURL.toString());
		connection = (HttpURLConnection) url.openConnection();
		connection.setUseCaches(false);
		connection.setDoOutput(true);
		connection.setRequestMethod("PUT");
		connection.setDoInput(true);
		if(headers.size() > 0){
			// Each header value is cast to String, so a value of another type throws
			// ClassCastException.
			for(String key : (Set<String>) headers.keySet()){
				connection.setRequestProperty(key, (String) headers.get(key));
			}
		}
		// Chunked mode sends the body in 1024-byte chunks without a known length; it has to be set
		// before getOutputStream.
		connection.setChunkedStreamingMode(1024);
		connection.setConnectTimeout(120000);
		connection.setReadTimeout(120000);
		// the body is the file alone (writeFile): no writer, so no multipart end is added to it
		outputStream = connection.getOutputStream();
	}
	
	/**
	 * Adds a form field to the request
	 * 
	 * @param name
	 *            field name
	 * @param value
	 *            field value
	 */
	public void addFormField(String name, String value) {
		// There is no body stream for GET or PUT requests, so the field is dropped and only a log
		// line is written.
		if(writer == null){
			Log.d(logTag, "addFormField return due to writer = null");
			return;
		}
		// For name a and value b, this writes the delimiter, the disposition and content-type
		// headers, a blank line and then b, each line ended by CRLF.
		writer.append("--" + boundary).append(lineFeed);
		writer.append("Content-Disposition: form-data; name=\"" + name + "\"")
		.append(lineFeed);
		writer.append("Content-Type: text/plain; charset=UTF-8").append(
				lineFeed);
		writer.append(lineFeed);
		writer.append(value).append(lineFeed);
		// The PrintWriter's auto-flush covers only println, so this explicit flush is what pushes
		// the text out ahead of any later raw bytes.
		writer.flush();
	}

	/**
	 * Writes the given string as the raw request body, in UTF-8.
	 */
	public void writeRawBody(String body){
        // Writes to the connection's stream directly and closes it, so nothing can be written
        // afterwards; an IOException is only printed, not passed on.
        try {
        	DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            outputStream.write(body.getBytes("UTF-8"));
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
	}
    public void addPart(final String name, final Part part) {
        // The content is copied into a byte stream and turned into text with
        // ByteArrayOutputStream.toString, which uses the platform default charset.
        if(part instanceof StringPart){
        	OutputStream os = new ByteArrayOutputStream();
        	try{
	        	InputStream in = new ByteArrayInputStream(((StringPart)part).content);
	        	byte[] buf = new byte[4096];
	        	int count;
				while((count = in.read(buf)) != -1){
					os.write(buf, 0, count);
				}
				os.flush();
        		addFormField(name, os.toString());
	        	os.close();
        	}catch(IOException e){
        		e.printStackTrace();
        	}
        } else if (part instanceof FilePart) {
        	try {
				// The IOException is wrapped in a RuntimeException because addPart declares no
				// checked exceptions.
				addFilePart(name, ((FilePart)part).file, part.contentType);
			} catch (IOException e) {
        		e.printStackTrace();
				throw new RuntimeException(e);
			}
        } else if (part instanceof StreamFilePart) {
            // Uses the same framing as addFilePart but omits the Content-Transfer-Encoding line;
            // the part's stream is closed after copying, even when the copy fails.
            final StreamFilePart part2 = (StreamFilePart) part;
            writer.append("--" + boundary).append(lineFeed);
            writer.append("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + part2.fileName + "\"").append(lineFeed);
            writer.append("Content-Type: " + part.contentType).append(lineFeed);
            writer.append(lineFeed);
            writer.flush();
            
            try {
				InputStream is = part2.stream;
				if (outputStream != null) {
					try {
						byte[] buf = new byte[4096];
						int len;
						while ((len = is.read(buf)) != -1) {
							outputStream.write(buf, 0, len);
						}
						outputStream.flush();
					} finally {
						is.close();
					}

					outputStream.flush();
				} else {
					throw new IllegalArgumentException("Output stream may not be null");
				}
				
				writer.append(lineFeed);
	            writer.flush();
				
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
        }
        else {
        	// Any other Part type is only logged and adds nothing to the body.
        	Log.d(logTag, "addPart not supported yet" + part.getClass().getSimpleName()); 
        }
    }

	/**
	 * Adds a upload file section to the request
	 * 
	 * @param fieldName
	 *            name attribute in <input type="file" name="..." />
	 * @param uploadFile
	 *            a File to be uploaded
	 * @throws IOException
	 */
	public void addFilePart(String fieldName, File uploadFile, String contentType)
			throws IOException {
		if(writer == null){
			Log.d(logTag, "addFilePart return due to writer = null");
			return;
		}
		try {
			String fileName = uploadFile.getName();
			writer.append("--" + boundary).append(lineFeed);
			writer.append(
					"Content-Disposition: form-data; name=\"" + fieldName
							+ "\"; filename=\"" + fileName + "\"")
					.append(lineFeed);
			writer.append(
					"Content-Type: ".concat(contentType)).append(
					lineFeed);
			writer.append("Content-Transfer-Encoding: binary").append(lineFeed);
			writer.append(lineFeed);
			// The headers must reach the stream before the file bytes that follow through
			// outputStream.
			writer.flush();

			FileInputStream inputStream = new FileInputStream(uploadFile);
			byte[] buffer = new byte[4096];
			int bytesRead;
			int count = 0;
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				count = count + bytesRead;
				outputStream.write(buffer, 0, bytesRead);
			}
			outputStream.flush();
			inputStream.close();
			Log.d(logTag, "addFilePart count:" + count);

			// This CRLF ends the part before the next delimiter or the closing boundary.
			writer.append(lineFeed);
			writer.flush();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Sends the file as the entire raw body, with no multipart framing, as the PUT constructor
	 * expects.
	 */
	public void writeFile(File uploadFile)
			throws IOException {

		FileInputStream inputStream = null;
		try{
			inputStream = new FileInputStream(uploadFile);
			byte[] buffer = new byte[4096];
			int bytesRead;
			int count = 0;
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				count = count + bytesRead;
				outputStream.write(buffer, 0, bytesRead);
			}
			outputStream.flush();
			inputStream.close();
			Log.d(logTag, "addFilePart count:" + count);
		}catch(IOException e){
			e.printStackTrace();
			throw e;
		}
		
	}

	/**
	 * Returns null when the response has no Location header.
	 */
	public String getLocationHeader(){
		return connection.getHeaderField("Location");
	}
	/**
	 * Decodes responseBody as UTF-8; returns an empty string before readResponse has stored a
	 * body.
	 */
	public String getResponseText(){
		try{
			return responseBody != null ? new String(responseBody, "UTF-8") : "";
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}
		return "";
	}

	public int getResponseCode(){
		return responseCode;
	}
	
	/**
	 * Expects status 200. Precise rethrow lets the Exception caught here leave under the
	 * IOException signature, since the try block throws no other checked type.
	 */
	public final void execute() throws IOException {
		try {
			readResponse(HttpURLConnection.HTTP_OK);
		} catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Finishes the multipart body and reads the response; the error stream is
	 * read when the status code differs from the expected one. A failed connection (time-out,
	 * unknown host, refused) reaches the caller as its IOException, after the connection is
	 * closed; the callers tell the user which one it was.
	 */
	public final void readResponse(int exp_status) throws IOException {
		HttpURLConnection http = connection;
		PrintWriter writer = this.writer;
		BufferedInputStream response = null;
		try{
			// Emits the CRLF and the --boundary-- line that end the multipart body; closing writer
			// also closes outputStream.
			if(writer != null){
				writer.append(lineFeed).flush();
				writer.append("--" + boundary + "--").append(lineFeed);
				writer.close();
			}

			// checks server's status code first
			responseCode = http.getResponseCode();
			// Any status other than exp_status, including other 2xx codes, is read from the error
			// stream instead.
			if(responseCode == exp_status){
				response = new BufferedInputStream(http.getInputStream(), 1024*10);
			} else {
				response = new BufferedInputStream(http.getErrorStream(), 10240);
			}
	        ByteArrayOutputStream result = new ByteArrayOutputStream();
	        byte[] buffer_ = new byte[1024*10];
	        int length_;
	        while ((length_ = response.read(buffer_)) > 0) {
	            result.write(buffer_, 0, length_);
	        }
	        result.flush();
	        responseBody = result.toByteArray();
	        String out = result.toString();
	        
	        
	        result.close();
	        // Logs at most the first 20 characters, so a 25-character body shows 20 characters
	        // followed by ....
	        Log.i(logTag, "excecute response: "+responseCode+", out:"+
	        		(out.length() > 20 ? out.substring(0,20)+"...":out));
		} catch(Error t){
			t.printStackTrace();
		} catch(IOException e){
			e.printStackTrace();
			http.disconnect();
			throw e;
		} catch(Exception e){
			e.printStackTrace();
		} 
	    http.disconnect();
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// The generic cast is erased at runtime, so the throwable leaves unchanged. The
		// RuntimeException return type lets callers write throw, which ends that constructor path
		// without assigning the final field.
		throw (T) thrown;
	}

}
