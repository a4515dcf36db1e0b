/*
 * Declares an empty subclass of AbstractSocial with no members of its own.
 */
package com.fendelix.streams.social;

public class GPlus extends AbstractSocial {
}
