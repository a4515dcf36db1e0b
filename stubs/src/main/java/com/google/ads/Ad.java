// Stand-in for the old AdMob SDK (com.google.ads), which no registry serves. Only the members
// this app calls.
package com.google.ads;

/**
 * Something that shows an ad; passed to the {@link AdListener} callbacks.
 */
public interface Ad
{
}
