/*
 * Holds token data for an account and converts it both ways between JSON text and Java
 * serialization. The JSON constructor reads what toString writes, and optional keys are applied
 * only when they are present. The transient additional object holds extra key/value strings.
 * writeObject and readObject carry it by hand as a JSON string, because org.json's JSONObject is
 * not Serializable.
 */
package com.fendelix.streams.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Credential implements Serializable {
	private static final long serialVersionUID = 1L;
	public String token;
	public String secret;
	public String refreshToken = null;
	public long tokenRefreshTimestamp = 0;
	public long tokenExpireTimestamp = 0;
	public String accessUrl = null;
	public String consumerKey = null;
	public String consumerSecret = null;
	private transient JSONObject additional = null;

	/**
	 * The extra string is written after the default fields, and readObject reads it in that same
	 * order; a null here means there was no additional data.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeObject(additional != null ? additional.toString() : null);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		String json = (String) in.readObject();
		if (json != null) {
			try {
				additional = new JSONObject(json);
			} catch (JSONException e) {
				// Unparseable stored JSON makes deserialization fail instead of leaving additional
				// half set.
				throw new IOException(e.getMessage());
			}
		}
	}

	/**
	 * Empty strings rather than null, so hasToken is false and the token is still written by
	 * toString.
	 */
	public Credential() {
		token = "";
		secret = "";
	}

	public Credential(String token, String secret) {
		this.token = token;
		this.secret = secret;
	}

	public Credential(String jsonString) throws JSONException {
		JSONObject temp = new JSONObject(jsonString);
		// "token" is required, and getString throws JSONException when it is missing. "secret" is
		// optional and stays null when it is absent.
		this.token = temp.getString("token");
		if (temp.has("secret")) {
			this.secret = temp.getString("secret");
		}

		if (temp.has("refreshToken")) {
			this.refreshToken = temp.getString("refreshToken");
		}

		if (temp.has("tokenRefreshTimestamp")) {
			this.tokenRefreshTimestamp = temp.getLong("tokenRefreshTimestamp");
		}

		if (temp.has("tokenExpireTimestamp")) {
			this.tokenExpireTimestamp = temp.getLong("tokenExpireTimestamp");
		}

		if (temp.has("accessUrl")) {
			this.accessUrl = temp.getString("accessUrl");
		}

		if (temp.has("consumerKey")) {
			this.consumerKey = temp.getString("consumerKey");
		}

		if (temp.has("consumerSecret")) {
			this.consumerSecret = temp.getString("consumerSecret");
		}
		
		if (temp.has("additional")) {
			this.additional = temp.getJSONObject("additional");
		}
	}

	public boolean hasToken() {
		return this.token != null && this.token.length() > 0;
	}

	@Override
	public String toString() {
		String string = null;
		try {
			JSONObject temp = new JSONObject();
			temp.put("token", token);
			if (secret != null) {
				temp.put("secret", secret);
			}
			if (refreshToken != null) {
				temp.put("refreshToken", refreshToken);
			}
			if (accessUrl != null) {
				temp.put("accessUrl", accessUrl);
			}
			if (consumerKey != null) {
				temp.put("consumerKey", consumerKey);
			}
			if (consumerSecret != null) {
				temp.put("consumerSecret", consumerSecret);
			}
			// Timestamps of 0 are left out, so when the text is read back they come back as the
			// field default of 0.
			if (tokenRefreshTimestamp > 0) {
				temp.put("tokenRefreshTimestamp", tokenRefreshTimestamp);
			}
			if (tokenExpireTimestamp > 0) {
				temp.put("tokenExpireTimestamp", tokenExpireTimestamp);
			}
			if (additional != null) {
				temp.put("additional", additional);
			}
			string = temp.toString();
		} catch (JSONException e) {

		}
		// Null when building the JSON throws.
		return string;
	}
	
	public void setAdditional(String key, String value) {
		// Created lazily, so a credential that never gets extras also serializes a null for
		// additional.
		if (additional == null) {
			additional = new JSONObject();
		}
		try {
			additional.put(key, value);
		} catch (JSONException e) {
		}
	}
	
	/**
	 * Returns null both when no extras exist and when the key is missing, since getString throws
	 * for an absent key.
	 */
	public String getAdditional(String key) {
		String result = null;
		if (additional != null) {
			try {
				result = additional.getString(key);
			} catch (JSONException e) {
			}
		}
		return result;
	}
}
