/*
 * A checked exception with no message or cause, signalling a refused access token.
 */
package com.fendelix.streams.social;

/**
 * Thrown when a social network rejects the access token.
 */
public class OAuthException extends Exception
{
	private static final long serialVersionUID = 1L;

	public OAuthException()
	{
		super();
	}
}
