/*
 * Drives one HTTP/1.1 request at a time over a non-blocking SocketChannel registered with a shared
 * Selector. The caller runs init, then connect, then calls process with the channel's SelectionKey
 * each time the selector reports readiness. Each call moves the connection through CONNECTING,
 * CONNECTED (request sent), READ_HEADER and READ_BODY to FINISHED_KEEPALIVE, FINISHED_CLOSE or
 * ERROR, and setState keeps the key's interest ops in step with that state. Response bytes go
 * through a byte-by-byte header parser, then a body reader that follows Content-Length or chunked
 * framing. getContent returns the body gunzipped and, for zip or octet-stream bodies, moves a
 * leading real content type into the Content-Type header.
 */
package com.fendelix.downloadlib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

public class NBConnection {

	public static final int STATE_NONE = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;
	public static final int STATE_READ_HEADER = 3;
	public static final int STATE_READ_BODY = 4;
	public static final int STATE_FINISHED_KEEPALIVE = 5;
	public static final int STATE_FINISHED_CLOSE = 6;
	public static final int STATE_ERROR = 7;
	
	private static final int STATE_BODY_NULL = 0;
	private static final int STATE_BODY_CHUNKED_HEADER = 1;
	private static final int STATE_BODY_REAL_CONTENT_TYPE = 3;
	private static final int STATE_BODY_CONTENT = 4;
	private static final int STATE_BODY_CHUNKED_HEADER_LAST_NEWLINE = 5;
	
	private int state = STATE_NONE;
	
	private int error = 0;
	public final static int ERROR_NONE = 0;
	public final static int ERROR_404 = 1;
	public final static int ERROR_TIMEOUT = 2;
	public final static int ERROR_CONNECTION = 3;
	public final static int ERROR_INCOMPLETE_BODY = 4;
	public final static int ERROR_CONNECTION_MISSING = 5;
	public final static int ERROR_WRONG_CONTENT_TYPE = 6;
	public final static int ERROR_TOO_MANY_REDIRECTS = 7;
	
	private boolean inUse = false;
	
	private SocketChannel sChannel = null;
	
	/**
	 * Shared read buffer: each retrieveData call fills it with up to 4096 bytes, flips it,
	 * consumes it and clears it again.
	 */
	ByteBuffer buffer = ByteBuffer.allocate(4096);
	/**
	 * -1 means the channel is not yet registered with the selector, so setState registers it
	 * instead of changing an existing key.
	 */
	private int interestOps = -1;
	private byte leftOverByte = 0;
	private boolean XleftOverByteAvailable = false;
	
	private String ip = null;
	private int port = 0;
	private String hostname = null;
	private String path = null;
	private String additionalRequestHeader = null;
	private byte[] postData = null;
	
	private int timeout = 0;

	private int stateHeader = STATE_HEADER_STATUS;
	private static final int STATE_HEADER_STATUS = 0;
	private static final int STATE_HEADER_KEY = 1;
	private static final int STATE_HEADER_SPACE = 2;
	private static final int STATE_HEADER_VALUE = 3;
	private static final int STATE_HEADER_NEWLINE_CR = 4;
	private static final int STATE_HEADER_NEWLINE_LF = 5;
	private static final int STATE_HEADER_MAYBE_LAST_NEWLINE = 6;
	private static final int STATE_HEADER_LAST_NEWLINE = 7;
	
	private StringBuffer headerKey = null;
	private StringBuffer headerValue = null;
	private Map<String, String> header = null;
	private int httpStatus = 0;
	
	private int stateBody = STATE_BODY_NULL;
	private ByteArrayOutputStream bodyBuffer = null;
	/**
	 * Bytes still expected from Content-Length or from the current chunk; init sets -1, meaning
	 * the length is unknown and the body ends only when the server closes.
	 */
	private int remainingBodyBytes = -2;

	/**
	 * 0 means no content-type extraction; 1 means a plain zip or octet-stream body whose leading
	 * type is extracted while reading; 2 means the same body gzip-encoded, handled after decoding
	 * in getContent; 3 means extraction has run.
	 */
	int fctState = 0;
	
	/**
	 * Updated on connect, setInUse(true) and every read that returns data.
	 */
	long timestampOfLastAction = 0;
	
	Selector selector;
	CacheConfig cacheConfig;

	public NBConnection(Selector s, CacheConfig cacheConfig) {
		super();
		this.selector = s;
		this.cacheConfig = cacheConfig;
	}
	
	public void closeConnection() {
		if(sChannel != null) {
			try {
				sChannel.close();
			} catch (IOException e) {
				//close connection. ignore exception at this point.
			}
			sChannel = null;
		}
	}
	
	/**
	 * Resets per-request parser state but keeps a still-connected channel so keep-alive
	 * connections can be reused; otherwise it opens a fresh non-blocking channel.
	 */
	public void init() {
		headerKey = null;
		headerValue = null;
		
		bodyBuffer = null;
		stateHeader = STATE_HEADER_STATUS;
		stateBody = STATE_BODY_NULL;
		header = null;
		
		httpStatus = 0;
		additionalRequestHeader = null;
		
		remainingBodyBytes = -1;
		fctState = 0;
		
		timeout = 0;
		try {
			if(sChannel != null && !sChannel.isConnected()) {
				closeConnection();
			}
			if(sChannel == null) {
				sChannel = SocketChannel.open();
				sChannel.configureBlocking(false);
			}
			setState(STATE_NONE);
		} catch (IOException e) {
			// With no channel, the next process call reports ERROR_CONNECTION_MISSING.
			sChannel = null;
		}
	}
	
	public void cleanup() {
		bodyBuffer = null;
		header = null;
		additionalRequestHeader = null;
	}
	
	/**
	 * Builds the address from a dotted quad without any DNS lookup; the (byte) cast keeps the low
	 * eight bits, so "203" becomes -53, which getByAddress reads back as 203. Strings without
	 * exactly four parts give null.
	 */
	public InetAddress getInetAddress(String ip) {
		InetAddress ia = null;
		if(ip != null) {
			String[] parts = ip.split("\\.");
			if(parts.length == 4) {
				byte[] bparts = new byte[4];
				for(int i=0; i<parts.length; i++) {
					bparts[i] = (byte)Integer.parseInt(parts[i]);
				}
				try {
					ia = Inet4Address.getByAddress(bparts);
				} catch (UnknownHostException e) {
					ia = null;
				}
			}
		}
		return ia;
	}
	
	public void setTimeout(int t) {
		timeout = t;
	}
	
	public int getTimeout() {
		return timeout;
	}
	
	public void connect(String ip, String hostname, int port, String path, byte[] postData) {
		timestampOfLastAction = System.currentTimeMillis();
		InetAddress ia = getInetAddress(ip);
		if(sChannel == null) {
			return;
		}
		// Returns without setting a state or an error when no channel exists or the ip isn't a
		// dotted quad.
		if(ia == null) {
			return;
		}
		
		int newState = -1;
		try {
			// The open channel is reused only when it already points at the same ip and port.
			if(sChannel.isConnected() && this.ip != null && this.ip.equals(ip) && this.port == port) { //connected
				newState = STATE_CONNECTED;
			} else {
				if(sChannel.isConnected()) {
					sChannel.close();
					sChannel = SocketChannel.open();
					sChannel.configureBlocking(false);
					interestOps = -1;
				}
				SocketAddress addr = new InetSocketAddress(ia, port);
				sChannel.connect(addr);
				// On a non-blocking channel this may not finish at once; the STATE_CONNECTING path
				// in process completes it later.
				sChannel.finishConnect();
				newState=STATE_CONNECTING;
			}
		} catch (Exception e) {
			sChannel = null;
			newState = -1;
			setError(ERROR_CONNECTION);
			setState(STATE_ERROR);
		}
		
		// Stored even after a failed connect; the next connect compares ip and port against these
		// values to decide on reuse.
		this.ip = ip;
		this.port = port;
		this.hostname = hostname;
		this.path = path;
		this.postData = postData;
		
		if(newState > -1) {
			setState(newState);
		}
	}
	
	public void connect(String ip, String hostname, int port, String path) {
		connect(ip, hostname, port, path, null);
	}

	
	public boolean isInUse() {
		return inUse;
	}

	public boolean isConnected() {
		return sChannel == null ? false : sChannel.isConnected();
	}

	
	public void setInUse(boolean b) {
		inUse = b;
		if(b) {
			timestampOfLastAction = System.currentTimeMillis();
		}
	}

	public int getState() {
		return state;
	}
	
	public void setState(int s) {
		setState(s, null);
	}
	
	/**
	 * sets the corresponding socket channel registration for read and write requests.
	 * @param s new state
	 * @param selKey SelectionKey which has the socket channel. Can be null.
	 */
	public void setState(int s, SelectionKey selKey) {

		int newInterestOps = 0;
		switch(s) {
		case STATE_NONE:
			newInterestOps = 0;
			break;
		case STATE_CONNECTING:
			newInterestOps = SelectionKey.OP_CONNECT;
			break;
		case STATE_CONNECTED:
			newInterestOps = SelectionKey.OP_WRITE;
			break;
		case STATE_READ_HEADER:
			newInterestOps = SelectionKey.OP_READ;
			break;
		case STATE_READ_BODY:
			newInterestOps = SelectionKey.OP_READ;
			break;
		case STATE_FINISHED_CLOSE:
			newInterestOps = 0;
			break;
		case STATE_FINISHED_KEEPALIVE:
			newInterestOps = SelectionKey.OP_READ;
			break;
		case STATE_ERROR:
			newInterestOps = 0;
			break;
		}
		
		// register on an already registered channel updates the existing key's interest set, so
		// both branches end with the same interest ops. If no key exists and the new ops are 0,
		// nothing is registered and interestOps stays unchanged.
		if(newInterestOps != interestOps && selector != null && sChannel != null) {
			try {
				if(interestOps != -1 && selKey != null)
				{
					if(newInterestOps == 0) {
						selKey.interestOps(0);
					} else {
						selKey.interestOps(newInterestOps);
					}
				} else if(newInterestOps != 0) {
					sChannel.register(selector, newInterestOps);
				}
				interestOps = newInterestOps;
				
			} catch (ClosedChannelException e) {
				e.printStackTrace();
			}
		}
		// The state is stored even when the registration change failed.
		state = s;
	}

	public int getError() {
		return error;
	}

	public void setError(int error) {
		this.error = error;
	}
	
	public String getIp() {
		return ip;
	}
	
	public int getPort() {
		return port;
	}
	
	public SocketChannel getSocketChannel() {
		return sChannel;
	}
	
	public void setAdditionalRequestHeader(String s) {
		additionalRequestHeader = s;
	}
	
	public long getTimestampOfLastAction() {
		return timestampOfLastAction;
	}
	
	/**
	 * returns the content. if content is gzip encoded it will be decoded
	 * and the Content-Encoding header line will be deleted.
	 * @return the body data, or null if there is none or decoding failed
	 */
	public byte[] getContent() {
		byte[] content = null;
		if(bodyBuffer != null) {
			// For gzip bodies the faked content type sits inside the compressed data, so
			// extraction runs during decoding once 200 bytes exist, and once more after the loop
			// for shorter bodies.
			if(getHeaderLine("Content-Encoding") != null &&
					getHeaderLine("Content-Encoding").equals("gzip")) {
				try {
					GZIPInputStream gzis = new GZIPInputStream(new ByteArrayInputStream(bodyBuffer.toByteArray()));
					ByteArrayOutputStream tbodyBuffer = new ByteArrayOutputStream();
					
					byte[] buf = new byte[2048];
					int l;
					while((l = gzis.read(buf))>= 0) {
						tbodyBuffer.write(buf, 0, l);
						if(fctState == 2 && tbodyBuffer.size() >= 200) {
							processFakedContentType(tbodyBuffer);
						}
					}
					// Removed so callers see headers that match the decoded bytes.
					deleteHeaderLine("Content-Encoding");
					if(fctState == 2) {
						processFakedContentType(tbodyBuffer);
					}
					content = tbodyBuffer.toByteArray();
				} catch (IOException e) {
					content = null;
				}
			} else {
				// retrieveData already extracts once 200 bytes have arrived; this covers bodies
				// that ended sooner.
				if(fctState == 1) {
					processFakedContentType(bodyBuffer);
				}
				content = bodyBuffer.toByteArray();
			}
		}
		return content;
	}
	
	/**
	 * Keeps the first one or two path segments and appends the whole path Base64-encoded. Example:
	 * "/api/v1/x" has its next '/' at index 7, so the prefix is "/api/v1/"; "/foo/bar" gives
	 * "/foo/". A path with no further '/' gets indexOf -1 + 1 = 0, an empty prefix.
	 */
	private String applyBase64PathHack(String path) {
		String ret;
		String reqP = null;
		if (path.startsWith("/api/"))
			reqP = path.substring(0, path.indexOf('/', 6) + 1);
		else if (path.startsWith("/nowiki/")) {
			return path;
		} else
			reqP = path.substring(0, path.indexOf('/', 1) + 1);
		ret = reqP + "b64enc:" + (Base64.encodeBytes(path.getBytes()));

		return ret;
	}

	private void sendRequest() {
		try {
			String host;
			// The Host header may be swapped through the config map while the connection still
			// targets the given ip.
			if(cacheConfig.getReplaceHostName() != null && 
					cacheConfig.getReplaceHostName().get(hostname) != null) {
				host = cacheConfig.getReplaceHostName().get(hostname);
			} else {
				host = hostname;
			}
			
			String requestPath = path;
			if(requestPath == null || requestPath.equals("")) {
				requestPath = "/";
			}

			if(cacheConfig.isBase64RequestHack()) {
				requestPath = applyBase64PathHack(requestPath);
			}
			
			// additionalRequestHeader is inserted raw, so each of its lines must already end in
			// "\r\n". A User-Agent line is added only when that text lacks one, and POST requests
			// ask the server to close the connection.
			ByteBuffer requestBuffer = ByteBuffer.wrap((
					(postData == null ? "GET " : "POST ") + requestPath + " HTTP/1.1\r\n" +
					((additionalRequestHeader != null && additionalRequestHeader.contains("User-Agent: ") ? "" : ("User-Agent: " + cacheConfig.getUserAgent() + "\r\n"))) +
					"Accept-Encoding: gzip\r\n" +
					(additionalRequestHeader != null ? additionalRequestHeader : "") +
					(postData == null ? "" : ("Content-Length: " + postData.length + "\r\nContent-Type: application/x-www-form-urlencoded; charset=UTF-8\r\n")) +
					"Accept: text/*\r\n" +
					"Connection: " + (postData==null ? "open" : "close") + "\r\n" +
					"Host: " + host + "\r\n" +
					"\r\n").getBytes("utf-8"));
			sChannel.write(requestBuffer);
			if(postData != null) {
				sChannel.write(ByteBuffer.wrap(postData));
				sChannel.write(ByteBuffer.wrap("\r\n".getBytes()));
			}
			// Switching to READ_HEADER changes the interest ops from write to read.
			setState(STATE_READ_HEADER);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			setError(ERROR_CONNECTION);
			setState(STATE_ERROR);
		} catch (SocketException e) {
			e.printStackTrace();
			setError(ERROR_CONNECTION);
			setState(STATE_ERROR);
		} catch (IOException e) {
			e.printStackTrace();
			setError(ERROR_CONNECTION);
			setState(STATE_ERROR);
		}

	}
	
	public void setHeaderLine(String key, String value) {
		if(header == null) {
			// Created lazily with case-insensitive ordering; a repeated key overwrites the earlier
			// value, so only the last of two Set-Cookie lines is kept.
			header = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		}
		// Keys are trimmed but keep their case, and lookups ignore case, so "content-length"
		// matches "Content-Length".
		header.put(key.trim(), value.trim());
	}

	public String getHeaderLine(String key) {
		return header == null ? null : header.get(key);
	}
	
	public Map<String, String> getHeader() {
		return header;
	}
	
	public void deleteHeaderLine(String key) {
		if(header != null) {
			header.remove(key);
		}
	}
	
	public int getHttpStatusCode() {
		return httpStatus;
	}
	// parse from "HTTP/1.1 200 OK" "HTTP/1.1 302 Redirect" "HTTP/v 400 ErrorMessage"
	private void saveStatusLine(String s) {
		// At least three space-separated parts are needed, so "HTTP/1.1 200" without a reason
		// phrase leaves httpStatus at 0; an unparsable code keeps the previous value.
		if(s != null && s.toUpperCase().startsWith("HTTP/")) {
			String[] parts = s.split(" ");
			if(parts != null && parts.length > 2) {
				try {
					httpStatus = Integer.parseInt(parts[1]);
				} catch (NumberFormatException e) {
				}
			}
		}
	}
	
	/**
	 * Consumes one byte and returns true once the blank line ending the header is complete. Trace
	 * for "HTTP/1.1 200 OK\r\nA: b\r\n\r\n": the status line collects until '\r', '\n' goes to
	 * MAYBE_LAST, 'A' re-enters as KEY, ':' then ' ' lead to VALUE, and '\r' stores A=b. Of the
	 * final "\r\n\r\n", the second '\r' reaches LAST_NEWLINE and the final '\n' returns true, so
	 * no header byte is left for the body.
	 */
	private boolean retrieveHeader(byte b) {
		switch(stateHeader) {
		case STATE_HEADER_STATUS:
			if(b == '\n' || b == '\r') {
				if(headerKey != null) {
					saveStatusLine(headerKey.toString());
				}
				headerKey = null;
				if(b == '\n') {
					stateHeader = STATE_HEADER_NEWLINE_LF;
				} else {
					stateHeader = STATE_HEADER_NEWLINE_CR;
				}
			} else {
				if(headerKey == null) {
					headerKey = new StringBuffer();
				}
				headerKey.append((char)b);
			}
			break;
		case STATE_HEADER_KEY:
			if(b == ':') {
				stateHeader = STATE_HEADER_SPACE;
			} else if(b == '\n' || b == '\r') {
				if(headerKey == null) {
					if(b == '\n') {
						stateHeader = STATE_HEADER_NEWLINE_LF;
					} else {
						stateHeader = STATE_HEADER_NEWLINE_CR;
					}
				} else {
					headerKey = null;
					headerValue = null;
					stateHeader = STATE_HEADER_KEY;
				}
			} else {
				if(headerKey == null) {
					headerKey = new StringBuffer();
				}
				headerKey.append((char)b);
			}
			break;
		case STATE_HEADER_SPACE:
			// A value must follow ": " with a space; "A:b" drops the whole line. Extra leading
			// spaces are trimmed later by setHeaderLine.
			if(b == ' ') {
				stateHeader = STATE_HEADER_VALUE;
			} else {
				headerKey = null;
				headerValue = null;
				stateHeader = STATE_HEADER_KEY;
			}
			break;
		case STATE_HEADER_VALUE:
			if(b == '\n' || b == '\r') {
				if(headerKey != null && headerValue != null) {
					setHeaderLine(headerKey.toString(), headerValue.toString());
				}
				headerKey = null;
				headerValue = null;
				if(b == '\n') {
					stateHeader = STATE_HEADER_NEWLINE_LF;
				} else {
					stateHeader = STATE_HEADER_NEWLINE_CR;
				}
			} else {
				if(headerValue == null) {
					headerValue = new StringBuffer();
				}
				headerValue.append((char)b);
			}
			break;
		case STATE_HEADER_NEWLINE_CR:
			if(b == '\n') {
				stateHeader = STATE_HEADER_MAYBE_LAST_NEWLINE;
			} else if(b == '\r') {
				return true; //blank line, header finished
			} else {
				// The non-newline byte starts the next key, so it is fed back through the KEY
				// state instead of being lost.
				stateHeader = STATE_HEADER_KEY;
				retrieveHeader(b);
			}
			break;
		case STATE_HEADER_NEWLINE_LF:
			if(b == '\r') {
				stateHeader = STATE_HEADER_MAYBE_LAST_NEWLINE;
			} else if(b == '\n') {
				return true; //blank line, header finished
			} else {
				stateHeader = STATE_HEADER_KEY;
				retrieveHeader(b);
			}
			break;
		case STATE_HEADER_MAYBE_LAST_NEWLINE:
			if(b == '\n' || b == '\r') {
				stateHeader = STATE_HEADER_LAST_NEWLINE;
			} else {
				stateHeader = STATE_HEADER_KEY;
				retrieveHeader(b);
			}
			break;
		case STATE_HEADER_LAST_NEWLINE:
			return true; //header finished
		}
		
		return false; //header not finished
	}
	
	public void retrieveBody(byte b) {
		if(bodyBuffer == null) {
			bodyBuffer = new ByteArrayOutputStream();
		}
		bodyBuffer.write(b);
	}

	public void retrieveChunkedHeader(byte b) {
		// Skips the CR/LF that ends the previous chunk's data before the next hexadecimal size.
		if((b == '\n' || b == '\r') && headerValue == null) {     //wait until hexadecimal chunk size begins
			return;
		}
		
		if((b == '\n' || b == '\r') && headerValue != null) {
			try {
				// Example: "1a\r\n" gives 26 bytes; the state then waits for one more newline
				// byte, which retrieveData consumes before reading the data.
				int chunkLength = Integer.parseInt(headerValue.toString(), 16);
				remainingBodyBytes = chunkLength;
			} catch (NumberFormatException e) {
				setError(NBConnection.ERROR_CONNECTION);
				setState(NBConnection.STATE_ERROR);
			}
			stateBody = STATE_BODY_CHUNKED_HEADER_LAST_NEWLINE;
			headerValue = null;
		} else {
			if(headerValue == null) {
				headerValue = new StringBuffer();
			}
			headerValue.append((char)b);
		}
	}

	/**
	 * Keep-alive only when the server sends exactly "keep-alive"; the parser states are reset so a
	 * reused connection starts again at the status line.
	 */
	public void dataFinished() {
		//received complete response
		if(getHeaderLine("Connection") != null && 
				getHeaderLine("Connection").equals("keep-alive")) {
			setState(STATE_FINISHED_KEEPALIVE);
		} else {
			setState(STATE_FINISHED_CLOSE);
		}
		
		stateHeader = NBConnection.STATE_HEADER_STATUS;
		stateBody = STATE_BODY_NULL;
	}
	
	private boolean retrieveData() {
		int len = -1;
		
		boolean finished = false;
		try {
			len = sChannel.read(buffer);
		} catch (IOException e) {
			if(state == NBConnection.STATE_READ_BODY) {
				setError(NBConnection.ERROR_INCOMPLETE_BODY);
				setState(NBConnection.STATE_ERROR);
			} else {
				setError(NBConnection.ERROR_CONNECTION);
				setState(NBConnection.STATE_ERROR);
			}
		}
		// End of stream inside a body is a normal finish when no counted bytes remain, which
		// covers bodies of unknown length that end when the server closes.
		if(len == -1) {
			if(state == NBConnection.STATE_READ_BODY) {
				if(remainingBodyBytes > 0) {
					setError(NBConnection.ERROR_INCOMPLETE_BODY);
					setState(NBConnection.STATE_ERROR);
				} else {
					setState(NBConnection.STATE_FINISHED_CLOSE);
				}
			} else {
				setError(NBConnection.ERROR_CONNECTION);
				setState(NBConnection.STATE_ERROR);
			}
		} else {
			if(len > 0) {
				finished = true;
				byte b;
				timestampOfLastAction = System.currentTimeMillis();
				buffer.flip();
				// Stops at a finished state; any bytes still in the buffer are dropped by the
				// clear below.
				while(buffer.hasRemaining() && state != NBConnection.STATE_FINISHED_KEEPALIVE && state != NBConnection.STATE_FINISHED_CLOSE) {
					if(state == NBConnection.STATE_READ_HEADER) {
						b = buffer.get();
						if(retrieveHeader(b)) {
							// Set directly rather than through setState because READ_HEADER and
							// READ_BODY both use OP_READ, so the key needs no change.
							state = NBConnection.STATE_READ_BODY;
							if(getHeaderLine("Transfer-Encoding") != null &&
									getHeaderLine("Transfer-Encoding").equals("chunked")) {
								stateBody = STATE_BODY_CHUNKED_HEADER;
							} else {
								stateBody = STATE_BODY_CONTENT;
							}
							
							if(getHeaderLine("Content-Length") != null) {
								try {
									remainingBodyBytes = Integer.parseInt(getHeaderLine("Content-Length"));
								} catch (NumberFormatException e) {
								}
							}
							
							if(getHeaderLine("Content-Type") != null &&
									(getHeaderLine("Content-Type").equals("application/zip") || getHeaderLine("Content-Type").equals("application/octet-stream")) &&
									getHeaderLine("Content-Encoding") != null && getHeaderLine("Content-Encoding").equals("gzip")) {
								fctState = 2;
							} else if(getHeaderLine("Content-Type") != null &&
									(getHeaderLine("Content-Type").equals("application/zip") || getHeaderLine("Content-Type").equals("application/octet-stream"))) {
								fctState = 1;
							}
						}
					} else {
						if(state == NBConnection.STATE_READ_BODY) {
							if(stateBody == STATE_BODY_CHUNKED_HEADER) {
								b = buffer.get();
								retrieveChunkedHeader(b);
							}
							
							// Consumes the newline after the size line; a zero-size chunk ends the
							// response.
							if(stateBody == STATE_BODY_CHUNKED_HEADER_LAST_NEWLINE && buffer.hasRemaining()) {
								b = buffer.get();
								if(remainingBodyBytes == 0) {
									dataFinished();
								} else {
									stateBody = STATE_BODY_CONTENT;
								}
							}
							
							if(stateBody == STATE_BODY_CONTENT) {
								byte[] bbuffer = buffer.array();
								if(bodyBuffer == null) {
									bodyBuffer = new ByteArrayOutputStream();
								}
								// With a known length, at most the remaining count is copied; with
								// an unknown length, everything available is taken. Example: with
								// 4000 bytes available and fctState 1, only 200 are copied,
								// extraction runs, fctState becomes 3, and the next pass copies
								// the rest.
								if(remainingBodyBytes > 0) {
									int readBytes = Math.min(remainingBodyBytes, buffer.remaining());
									if(fctState == 1) {
										readBytes = Math.min(readBytes, 200);
									}
									bodyBuffer.write(bbuffer, buffer.position(), readBytes);
									buffer.position(buffer.position() + readBytes);
									remainingBodyBytes -= readBytes;
								} else {
									bodyBuffer.write(bbuffer, buffer.position(), buffer.remaining());
									buffer.position(buffer.position() + buffer.remaining());
								}
								
								if(fctState == 1 && bodyBuffer.size() >= 200) {
									processFakedContentType(bodyBuffer);
								}
								// A finished chunk sends the reader back to expect the next size
								// line.
								if(remainingBodyBytes == 0 && getHeaderLine("Transfer-Encoding") != null &&
										getHeaderLine("Transfer-Encoding").equals("chunked")) {
									stateBody = STATE_BODY_CHUNKED_HEADER;
								}
							}
						}
					}
				}
				buffer.clear();
			}
		}
		// Content-Length 0 finishes right after the header; chunked bodies finish only on the
		// zero-size chunk.
		if(state == NBConnection.STATE_READ_BODY &&
				stateBody == STATE_BODY_CONTENT &&
				remainingBodyBytes == 0) {
			if(getHeaderLine("Transfer-Encoding") != null &&
				getHeaderLine("Transfer-Encoding").equals("chunked")) {
			} else {
				dataFinished();
			}
		}
		// True only when this call read at least one byte.
		return finished;
	}

	public boolean process(SelectionKey selKey) {
		boolean didsomething = false;
		
		try {
			if(sChannel == null) {
				if(getState() != STATE_ERROR) {
					setState(STATE_ERROR);
					setError(NBConnection.ERROR_CONNECTION_MISSING);
				}
				didsomething = true;
			} else {

				// The checks run in sequence, so one call can finish the connection and send the
				// request; a refused connect throws from finishConnect and lands in the catch
				// below.
				if(state == NBConnection.STATE_CONNECTING && sChannel.isConnectionPending()) {
					sChannel.finishConnect();
					didsomething = true;
				}
				
				if(state == NBConnection.STATE_CONNECTING && sChannel.isConnected()) {
					setState(NBConnection.STATE_CONNECTED);
					didsomething = true;
				}
				
				if(state == NBConnection.STATE_CONNECTING && !sChannel.isConnectionPending() && !sChannel.isConnected()) {
					setError(NBConnection.ERROR_CONNECTION);
					setState(NBConnection.STATE_ERROR);
					didsomething = true;
				}
				
				if(state == NBConnection.STATE_CONNECTED) {
					sendRequest();
					didsomething = true;
				}
				
				if((state == NBConnection.STATE_READ_HEADER || state == NBConnection.STATE_READ_BODY)) {
					if(retrieveData()) {
						didsomething = true;
					}
				}
			}
		} catch (Exception e) {
			setError(NBConnection.ERROR_CONNECTION);
			setState(NBConnection.STATE_ERROR);
		}
		return didsomething;
	}

	// the real content type precedes the data, terminated by a 0 byte
	private void processFakedContentType(ByteArrayOutputStream out) {
		byte tmp[] = out.toByteArray();
		for(int i=0; i<Math.min(200, tmp.length-10); i++) {
			if(tmp[i] == 0x00 && i>1) {
				ByteArrayOutputStream tos = new ByteArrayOutputStream();
				tos.write(tmp, 0, i);
				setHeaderLine("Content-Type", tos.toString());
				out.reset();
				out.write(tmp, i+1, tmp.length-i-1);
				break;
			}
		}
		// Marked done even when no 0 byte was found, so extraction never runs twice.
		fctState = 3;
	}
}
