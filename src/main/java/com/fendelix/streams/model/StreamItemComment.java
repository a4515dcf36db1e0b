/*
 * Holds one comment as a JSONObject with the keys "username", "text", "time" and "image_url", read
 * and written through the base class helpers; StreamItem stores each comment's JSON in its
 * comments array.
 */
package com.fendelix.streams.model;

import org.json.JSONObject;

/***
 * A comment on a stream item, stored as JSON.
 */
public class StreamItemComment extends AbstractSimpleJsonStorage {

  /**
   * Keeps a reference to the given object, so setters write into that same JSON.
   */
  public StreamItemComment(JSONObject o) { json = o; }
  public StreamItemComment() {  json = new JSONObject(); }
  
  
  public void setName( String val ) {
    set( "username", val );
  }
  
  public String getName() {
    return getString( "username" );
  }
  
  public void setText( String val ) {
    set( "text", val );
  }
  
  public String getText() {
    return getString( "text" );
  }
  
  public void setTimestamp( long val ) {
    set( "time", val );
  }
  
  public long getTimestamp() {
    return getLong( "time" );
  }
  
  public void setImageUrl( String val ) {
    set( "image_url", val );
  }
  
  public String getImageUrl() {
    return getString( "image_url" );
  }
  
}
