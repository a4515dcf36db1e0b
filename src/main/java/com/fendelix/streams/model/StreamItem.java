/*
 * Represents one stream entry as a fixed set of list-level fields (ids, stream type, timestamp,
 * title, domain, summary, image urls, flags) plus a JSONObject of detailed properties. The
 * properties are read and written through typed get/set helpers keyed by the string constants.
 * Factory methods build dummy, image, missing-article and tweet items, and the copy constructor
 * and itemToJSON/JSONToItem move items between instances and JSON. Because properties is
 * transient, an item read back by Java serialization has it null, and isFullItem reports exactly
 * that state. has, getString and getInt(key) tolerate a null properties object; the setters write
 * into it directly, so they need a full item.
 */
package com.fendelix.streams.model;

import android.content.Context;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.URLBuilder;
import com.fendelix.streams.util.MiscUtil;
import com.fendelix.streams.util.TextUtil;

import java.io.Serializable;
import java.net.IDN;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamItem implements Serializable, Comparable {

  private static final long serialVersionUID = 1L;

  /**
   * Combined with streamType, and with a caller-given feed id for image keys, in getLongItemId,
   * summaryImageKey and mediaImageKey.
   */
  public long id;

  /**
   * Together with streamType this forms getStreamIdentifier, e.g. type "feed" and id 3 give
   * "feed-3"; every factory method sets it to 0.
   */
  public long streamId;
  public String streamType;

  /**
   * Sort key for compareTo, and the value compared against a stream's markReadTimestamp in isRead.
   */
  public long timestamp;
  private String title;
  /**
   * May hold the marker "_", set by createImageItem, which getDomain turns into an empty string.
   */
  private String domain;
  private String shortSummary;
  private String mainImageUrl;
  private String favImageUrl;
  
  /**
   * Real pixel size of the main image; getMainImage applies these only when both are positive, so
   * 0 leaves the size unset.
   */
  public int mainImageWidth = 0, mainImageHeight = 0;
  
  /**
   * Only part of the read state: isRead also counts an item as read when it is not newer than its
   * stream's mark-read time.
   */
  public boolean read;
  public boolean bookmarked;
  public long sortOrder;
  public boolean hasRelated;

  /**
   * Detailed JSON data; it is null after Java deserialization and after a copy made without
   * linkProperties.
   */
  public transient JSONObject properties = new JSONObject();

  /**
   * String extras kept only in memory and created lazily by setTemporary; isDummy reads the
   * "dummy" key from here.
   */
  public Map<String, String> temporaryProperties = null;

  public boolean forceWrite = false;

  /**
   * Keys stored in properties; the VALUE_MEDIA_TYPE constants are values for the MEDIA_TYPE key.
   */
  public static final String MEDIA_TYPE = "mediaType";

  public static final String VALUE_MEDIA_TYPE_VIDEO_STREAM = "video_stream";
  public static final String VALUE_MEDIA_TYPE_VIDEO_WEB = "video_web";
  public static final String VALUE_MEDIA_TYPE_PHOTO = "photo_web";

  public static final String PARENT_FEEDS = "parentFeeds";
  public static final String PARENT_TAGS = "parentTags";

  /** social data */
  public static final String LIKES = "likes";
  public static final String LIKES_COUNT = "likesCount";
  public static final String COMMENTS = "comments";
  public static final String COMMENTS_COUNT = "commentsCount";

  public static final String FACEBOOK_INFO = "facebookInfo";

  /** Is set if this post can be liked */
  public static final String SOCIAL_LIKEABLE = "socialLikeable";

  /** True if the logged in user liked this post */
  public static final String SOCIAL_I_LIKE = "facebookILike";

  /** Is set if this post can be commented on */
  public static final String SOCIAL_COMMENTABLE = "socialCommentable";

  /** Comments on this post, stored as a JSON array */
  public static final String SOCIAL_COMMENTS = "fb_comments";


  public static final String TWITTER_PROTECTED = "tw_protected";
  public static final String TWITTER_SCREEN_NAME = "tw_screen_name";
  public static final String TWITTER_REAL_NAME = "tw_real_name";
  public static final String FENDELIX_TWITTER_DATA = "fendelix_twitter";

  public static final String LINKED_CONTENT_URL = "linkedContentURL";
  public static final String LINKED_IMAGE_URL = "linkedImageURL";
  public static final String LINKEDIN_ID = "linkedinId";

  /** Post share url */
  public static final String SHARE_URL = "shareUrl";
  public static final String SOCIAL_ORIGINAL_ID = "facebookPostId";

  public static final String FENDELIX_TYPE = "fendelixArticleType";
  public static final String TEMPLATE = "template";
  /**
   * Prefixes joined with "Url", "Width" and "Height" by getImage and setImage, e.g. the media
   * prefix gives the key "mediaImageUrl".
   */
  public static final String PREFIX_IMAGE_MEDIA_THUMBNAIL = "mediaImage";
  public static final String PREFIX_IMAGE_SOCIAL_PROFILE = "socialProfileImage";
  public static final String SUMMARY_TYPE = "summary_type";

  public static final String ADVERT_TILE = "advertTile";

  public static final String ADVERT_IN_ARTICLE = "advert";

  public static final String RELATED_ITEMS = "relatedItems2";

  public static final String SOCIAL_RETWEETED_ARTICLE = "retweeted_article";

  public static final String SUMMARY = "summary";

  public static final String ATTRIBUTION = "attribution";
  public static final String URL = "url";
  public static final String ORIGINAL_URL = "original_url";

  /**
   * The title starts with "__dummy", which is what isDummy tests; id 7 gives title "__dummy 7" and
   * summary "dummy 7".
   */
  public static StreamItem createDummyItem( long id ) {
    StreamItem s = new StreamItem();
    s.id = id;
    s.streamType = "nostream";
    s.streamId = 0;
    s.title = "__dummy " + id;
    s.setShortSummary( "dummy " + id );
    return s;
  }
  
  /**
   * Creates a dummy item pointing at the given url.
   */
  public static StreamItem createDummyItem( String url ) {
    // Id -1 gives the title "__dummy -1", so this item also reports isDummy.
    StreamItem s = createDummyItem( -1 );
    s.set( URL, url);
    return s;
  }
  

  public static StreamItem createImageItem( String imageUrl ) {
    StreamItem s = new StreamItem();
    s.streamType = "nostream";
    s.streamId = 0;
    s.setMainImageUrl( imageUrl );
    s.set( URL, imageUrl);
    // The "_" domain makes getDomain return an empty string instead of the host of the image url.
    s.setDomain( "_" );
    return s;
  }

  
  /**
   * Builds an item of stream type "feed" whose title is the localized article-gone string and
   * whose summary is empty.
   */
  public static StreamItem createMissingItem( Context ctx, long id ) {
    StreamItem s = new StreamItem();
    s.id = id;
    s.streamType = "feed";
    s.streamId = 0;
    s.title = ctx.getString( R.string.error_article_gone );
    s.setShortSummary( "" );
    return s;
  }

  /**
   * Creates a stream item from a tweet JSON object. Returns null if the tweet
   * has no text or cannot be parsed.
   */
  public static StreamItem createTwitterItem( JSONObject twitterItem ) {
    StreamItem i = null;
    try {
      i = new StreamItem();
      // getLong throws if "id" is missing or not numeric, and the catch below turns that into a
      // null result.
      i.id = twitterItem.getLong( "id" );
      i.title = "";
      i.domain = "twitter.com";
      i.streamType = "twitter";
      i.streamId = 0;

      // create a snippet that links to the tweet and does nothing else
      if( twitterItem.has( "text" ) ) {
        i.set( SUMMARY, twitterItem.getString( "text" ) );
        i.setShortSummary( new String( twitterItem.getString( "text" ) ) );

        if( twitterItem.has( "user" ) ) {
          JSONObject u = twitterItem.getJSONObject( "user" );
          if( u.has( "screen_name" ) ) {
            i.set( TWITTER_SCREEN_NAME, u.getString( "screen_name" ) );
            i.setTitle( u.getString( "screen_name" ) );
            i.set( URL, "https://twitter.com/#!/" + u.getString( "screen_name" ) + "/status/" + i.id );
          }
          if( u.has( "name" ) ) {
            i.set( TWITTER_REAL_NAME, u.getString( "name" ) );
          }
          if( u.has( "profile_image_url" ) ) {
            // Goes through setImage, which writes it only if imageTypeToPrefix knows
            // ImageInfo.TYPE_SOCIAL_PROFILE.
            i.setImage( new ImageInfo( ImageInfo.TYPE_SOCIAL_PROFILE, new String( u.getString( "profile_image_url" ) ), ImageInfo.SCALE_NONE ) );
          }
        }

      } else {
        // A tweet without text yields null rather than an empty item.
        i = null;
      }

    } catch( JSONException e ) {
      e.printStackTrace();
      i = null;
    }
    return i;
  }

  /**
   * Orders items by timestamp, newest first.
   */
  @Override
  public int compareTo( Object another ) {
    // Returns 1 when the other item is newer, so sorting puts it first; e.g. this 100 and other
    // 200 give 1. Equal timestamps, and any argument that is not a StreamItem, compare as 0.
    return another instanceof StreamItem ? ( (StreamItem)another ).timestamp == timestamp ? 0
        : ( (StreamItem)another ).timestamp > timestamp ? 1 : -1 : 0;
  }

  public void setTitle(String title) { this.title = TextUtil.stringSmartCopy( title ); }
  public String getTitle() { return title; }
  
  /**
   * Return true if this item has a non-empty title.
   */
  public boolean hasTitle() {
    return (title != null) && !title.equals( "" );
  }

  public String getShortSummary() { return shortSummary; }
  public void setShortSummary(String val) { shortSummary = val; }

  public String getMainImageUrl() { return mainImageUrl; }
  public void setMainImageUrl(String cardImageUrl) {
    this.mainImageUrl = cardImageUrl;
  }

  public String getFavImageUrl() { return favImageUrl; }
  public void setFavImageUrl(String favImageUrl) { this.favImageUrl = favImageUrl; }

  /**
   * E.g. stream type "twitter" and streamId 0 give "twitter-0".
   */
  public String getStreamIdentifier() { return streamType + "-" + streamId; }

  /**
   * False for items read back by Java serialization or copied without linkProperties, since both
   * leave properties null.
   */
  public boolean isFullItem() { return properties != null; }

  /**
   * Returns true if the item has a title that starts with "__dummy", or has a title and
   * the temporary "dummy" property.
   */
  public boolean isDummy() {
    boolean result = false;
    // A null title makes the item non-dummy even when the temporary "dummy" flag is set.
    if( title != null ) {
      if( title.startsWith( "__dummy" ) ) {
        result = true;
      } else {
        if( getTemporary( "dummy" ) != null ) {
          result = true;
        }
      }
    }
    return result;
  }

  public boolean isTileAd() {
    // Ad tiles are recognized only by the exact title "__ad".
    return title != null && title.equals( "__ad" );
  }

  public StreamItem() {
  }

  /**
   * Copies the list-level fields but not temporaryProperties or forceWrite. linkProperties decides
   * whether the copy gets properties at all; copyProperties then picks between an independent
   * JSONObject parsed from the source's text and the same shared instance, in which case edits
   * show in both items.
   */
  public StreamItem(StreamItem copyItem, boolean linkProperties, boolean copyProperties) {
    this.streamId = copyItem.streamId;
    if( copyItem.streamType != null ) {
      this.streamType = TextUtil.stringSmartCopy( copyItem.streamType );
    }
    this.id = copyItem.id;
    this.timestamp = copyItem.timestamp;

    this.read = copyItem.read;
    this.bookmarked = copyItem.bookmarked;
    this.sortOrder = copyItem.sortOrder;
    if (copyItem.title != null) {
      setTitle( copyItem.title );
    }
    if( copyItem.domain != null ) {
      setDomain( copyItem.domain );
    }
    this.hasRelated = copyItem.hasRelated;

    if( copyItem.getShortSummary() != null ) {
      this.setShortSummary( copyItem.getShortSummary() );
    }
    
    if( copyItem.getMainImageUrl() != null ) {
      this.setMainImageUrl( copyItem.getMainImageUrl() );
    }
    if( copyItem.getFavImageUrl() != null ) {
      this.setFavImageUrl( copyItem.getFavImageUrl() );
    }
    mainImageWidth = copyItem.mainImageWidth;
    mainImageHeight = copyItem.mainImageHeight;

    if( copyItem.properties != null && linkProperties ) {
      if( copyProperties ) {
        try {
          // If re-parsing fails, the empty catch leaves this.properties at its initial empty
          // JSONObject.
          this.properties = new JSONObject( TextUtil.stringSmartCopy( copyItem.properties.toString() ) );
        } catch( JSONException e ) {
        }
      } else {
        this.properties = copyItem.properties;
      }
    } else {
      // The copy then reports isFullItem as false.
      this.properties = null;
    }

  }

  ////////////////////////////////////////////////////////////////////
  // GET METHODS FOR DETAILED (JSON) ARTICLE DATA                   //
  ////////////////////////////////////////////////////////////////////

  public boolean has(String key) {
    // A partial item is reported as having no keys at all.
    if( properties == null ) {
      return false;
    }
    return properties.has( key );
  }
  
  public String getString(String key) {
    String result = null;
    if( properties != null ) {
      try {
        result = properties.getString( key );
      } catch( JSONException e ) {
        // if key does not exist return null
      }
    }
    return result;
  }

  /**
   * Falls back only when the key is missing or properties is null, e.g. getString("x", "") gives
   * "" for an absent "x".
   */
  public String getString(String key, String defaultValue) {
    String o = getString( key );
    return o != null ? o : defaultValue;
  }

  public Integer getInt(String key) {
    Integer result = null;
    if( properties != null ) {
      try {
        result = properties.getInt( key );
      } catch( JSONException e ) {
        // if key does not exist return null
      }
    }
    return result;
  }

  /**
   * Unlike getInt(key), this reads properties without a null check, so it needs a full item; a
   * missing or non-integer value gives defaultValue.
   */
  public int getInt(String key, int defaultValue) {
    Integer result;
    try {
      result = properties.getInt( key );
    } catch( JSONException e ) {
      // if key does not exist return defaultValue
      result = defaultValue;
    }
    return result;
  }

  /**
   * This and the getters below through getDouble also read properties without a null check; a
   * missing or mistyped key gives null.
   */
  public Boolean getBoolean(String key) {
    Boolean b = null;
    try {
      b = properties.getBoolean( key );
    } catch( JSONException e ) {
      // if key does not exist return null
    }
    return b;
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    Boolean b = getBoolean( key );
    return b != null ? b.booleanValue() : defaultValue;
  }

  public JSONArray getJSONArray(String key) {
    JSONArray a = null;
    try {
      a = properties.getJSONArray( key );
    } catch( JSONException e ) {
      // if key does not exist return null
    }
    return a;
  }

  public JSONObject getJSONObject(String key) {
    JSONObject result = null;
    try {
      result = properties.getJSONObject( key );
    } catch( JSONException e ) {
      // if key does not exist return null
    }
    return result;
  }

  public Double getDouble(String key) {
    Double d = null;
    try {
      d = properties.getDouble( key );
    } catch( JSONException e ) {
      // if key does not exist return null
    }
    return d;
  }

  ////////////////////////////////////////////////////////////////////
  // SET METHODS FOR DETAILED (JSON) ARTICLE DATA                   //
  ////////////////////////////////////////////////////////////////////

  /**
   * Sets a property; a null value removes it.
   */
  public void set(String key, String value) {
    try {
      if( value == null ) {
        properties.remove( key );
      } else {
        properties.put( TextUtil.stringSmartCopy( key ), TextUtil.stringSmartCopy( value ) );
      }
    } catch( JSONException e ) {
    }
  }

  /**
   * The int and boolean overloads have no remove case and always put the value.
   */
  public void set(String key, int value) {
    try {
      properties.put( TextUtil.stringSmartCopy( key ), value );
    } catch( JSONException e ) {
    }
  }

  public void set(String key, JSONArray value) {
    try {
      if( value == null ) {
        properties.remove( key );
      } else {
        properties.put( TextUtil.stringSmartCopy( key ), value );
      }
    } catch( JSONException e ) {
    }
  }

  public void set(String key, JSONObject value) {
    try {
      if( value == null ) {
        properties.remove( key );
      } else {
        properties.put( TextUtil.stringSmartCopy( key ), value );
      }
    } catch( JSONException e ) {
    }
  }

  public void set(String key, boolean value) {
    try {
      properties.put( TextUtil.stringSmartCopy( key ), value );
    } catch( JSONException e ) {
    }
  }

  public void remove(String key) {
    if( properties != null ) {
      properties.remove( key );
    }
  }

  public void setTemporary(String key, String value) {
    // The map is created only when a non-null value arrives, so clearing a key on an item without
    // extras does nothing.
    if( value != null || ( temporaryProperties != null && temporaryProperties.size() != 0 ) ) {
      if( temporaryProperties == null ) {
        temporaryProperties = new HashMap<String, String>();
      }
      if( value == null ) {
        temporaryProperties.remove( key );
      }
      temporaryProperties.put( TextUtil.stringSmartCopy( key ), TextUtil.stringSmartCopy( value ) );
    }
  }

  public String getTemporary(String key) {
    return temporaryProperties == null ? null : temporaryProperties.get( key );
  }

  public String summaryImageKey(long feedId) {
    // Uses the caller's feedId, not streamId: type "feed", feedId 3 and id 9 give
    // "images/summary/feed-3-9".
    return "images/summary/" + streamType + "-" + feedId + "-" + id;
  }

  public String mediaImageKey(long feedId) {
    return "images/media/" + streamType + "-" + feedId + "-" + id;
  }

  public String getLongItemId() {
    // When Stream.isFendelix(streamType) is true the prefix is "fendelix-" whatever the stream type.
    // Otherwise streamType "twitter" and id 5 give "twitter-5".
    return Stream.isFendelix( streamType ) ? "fendelix-" + id : ( streamType + "-" + id );
  }

  public boolean isRead( Stream s ) {
    boolean result = false;
    // Falls back to the stream's "markReadTimestamp" property, and an item at or before it counts
    // as read. With mark 1000, timestamp 1000 is read and 1001 is not. A missing stream, missing
    // value or value that is not a long leaves the item unread.
    if( read == true ) {
      result = true;
    } else {
      try {
        if( s != null && ( s.get( "markReadTimestamp" ) ) != null ) {
          if( timestamp <= Long.parseLong( s.get( "markReadTimestamp" ) ) ) {
            result = true;
          }
        }
      }catch( NumberFormatException e ) {
        result = false;
      }
    }
    return result;
  }

  public void setDomain(String d) {
    domain = TextUtil.stringSmartCopy( d );
  }
  
  public String getRawDomain() {
    return domain;
  }

  /**
   * Returns the item domain, falling back to the host of the item url.
   */
  public String getDomain( boolean parseAutomatically ) {
    String other, result;

    // The "_" marker set by createImageItem means "show no domain".
    if( domain != null && domain.equals( "_" ) ) {
      return "";
    }

    // A stored domain is discarded when it is empty, or when parseAutomatically is true and it has
    // no dot (e.g. "localhost"); then the host of the URL property is used.
    result = domain == null || domain.equals( "" ) || (!domain.contains( "." ) && parseAutomatically) ? null : domain;

    // parse domain from url
    if( result == null ) {
      other = getString( URL );
      if( other != null ) {
        try {
          other = new java.net.URL( other ).getHost();
          if( other.startsWith( "www." ) ) {
            other = other.substring( 4 );
          }
          // A host parsed from the url returns here, so it never reaches the punycode conversion
          // below.
          return other;
        } catch( java.net.MalformedURLException e ) {
          e.printStackTrace();
        } catch( Exception e ) {
          e.printStackTrace();
        }
      }
    }

    if( result != null ) {
      // from API level 9 on punycode can be decoded
      if( com.fendelix.streams.Settings.firmwareVersion >= 9 ) {
        if( result.contains( "xn--" ) ) {
          result = IDN.toUnicode( result );
        }
      }
    }

    // Null when neither a usable stored domain nor a parseable url is present.
    return result;
  }

  public String getDomain() {
    return getDomain( true );
  }
  
  /**
   * Other types give null, which hasImage and setImage treat as no image slot.
   */
  private String imageTypeToPrefix(int type) {
    switch( type ) {
    case 1:
      return StreamItem.PREFIX_IMAGE_MEDIA_THUMBNAIL;
    case 6:
      return StreamItem.PREFIX_IMAGE_SOCIAL_PROFILE;
    default:
      return null;
    }
  }
  
  /**
   * Builds an ImageInfo from the prefixed "Url" property; width and height are read only when both
   * keys exist, and a non-integer size becomes -1.
   */
  public ImageInfo getImage(int imageType) {
    ImageInfo result = null;
    String imagePrefix = imageTypeToPrefix( imageType );
    // try to load the image
    if( has( imagePrefix + "Url" ) ) {

      // create and set the basic image object
      result = new ImageInfo( getString( imagePrefix + "Url" ) );
      result.type = imageType;

      // try to load the image sizes if the image exists
      if( has( imagePrefix + "Width" ) && has( imagePrefix + "Height" ) ) {
        result.width = getInt( imagePrefix + "Width", -1 );
        result.height = getInt( imagePrefix + "Height", -1 );
      }

    }
    return result;
  }

  public void setImage(ImageInfo image) {
    if( image == null || image.url == null ) {
      return;
    }
    String imagePrefix = imageTypeToPrefix( image.type );
    if( imagePrefix != null ) {
      set( imagePrefix + "Url", image.url );
      // apply image size if available
      if( image.width > -1 && image.height > -1 ) {
        set( imagePrefix + "Width", image.width );
        set( imagePrefix + "Height", image.height );
      }
    }
  }
  /**
   * Unlike setImage, this writes the plain main-image fields. Sizes update only when both are
   * positive, so an image without sizes keeps the previous width and height.
   */
  public void setMainImage(ImageInfo image) {
    if( image == null ) {
      setMainImageUrl( null );
    } else {
      setMainImageUrl( image.url );
      if( image.width > 0 && image.height > 0 ) {
        this.mainImageWidth = image.width;
        this.mainImageHeight = image.height;
      }
    }
  }
  
  public boolean hasImage( int imageType ) {
    String imagePrefix = imageTypeToPrefix( imageType );
    return imagePrefix != null && has( imagePrefix + "Url" );
  }

  public ImageInfo getScaledLargeDetailsImage() {
    ImageInfo result = getMainImage();
    // Null when there is no main image url; otherwise scaled to the large detail-image width and
    // maximum height from Settings.
    return result == null ? null : MiscUtil.resizeImageNicely(
        result, Settings.getDetailsLargeImageWidth(), Settings.getDetailsLargeImageMaxHeight(), true);
  }

  public ImageInfo getScaledSocialProfileImage() {
    ImageInfo result = getImage( 6 );
    // A square of 40 density-scaled pixels, e.g. resDensity 1.5 gives 60 by 60.
    return result == null ? null : MiscUtil.resizeImageNicely(
        result, (int)( Settings.resDensity * 40.0 ), (int)( Settings.resDensity * 40.0 ), true );
  }

  public ImageInfo getMediaImage() {
    return getImage( 1 );
  }

  public ImageInfo getScaledMediaImage() {
    ImageInfo result = getMediaImage();
    return result == null ? null : MiscUtil.resizeImageNicely(
        result, Settings.getDetailsLargeImageWidth(), Settings.getDetailsLargeImageMaxHeight(), true);
  }

  /**
   * The preferred main image
   */
  public ImageInfo getMainImage() {
    ImageInfo result = null;
    if( mainImageUrl != null ) {
      // Unlike getImage, this is built from the plain fields, not from properties.
      result = new ImageInfo( ImageInfo.TYPE_MAIN, mainImageUrl, ImageInfo.SCALE_FENDELIX );
      
      // for large images the real resolution may be given
      if( mainImageHeight > 0 && mainImageWidth > 0 ) {
        result.width = mainImageWidth;
        result.height = mainImageHeight;
      }
    }
    return result;
  }

  /**
   * The main card image url, changed to the card size of the given stream.
   */
  public String getScaledCardImageUrl( Stream s ) {
    // The stream is dereferenced whenever a main image url exists, so s must be non-null then.
    return mainImageUrl == null ? null :
      URLBuilder.changeResolutionOfFendelixImageUrl( mainImageUrl, s.getCardWidth( true ), s.getCardHeight( true ) );
  }

  /**
   * Convenience methods for comments on items
   */
  public void setComments(JSONArray comments) {
    set( SOCIAL_COMMENTS, comments );
  }

  public void setComments(List<StreamItemComment> comments) {
    // A null or empty list removes the comments property rather than storing an empty array.
    if( comments == null || comments.size() == 0 ) {
      set( SOCIAL_COMMENTS, (JSONArray)null );
    } else {
      JSONArray j = new JSONArray();
      for( StreamItemComment c : comments ) {
        j.put( c.getJson() );
      }
      setComments( j );
    }
  }

  public void addComment(StreamItemComment c) {
    // Appends to the stored array, creating it on the first comment, and writes it back under
    // SOCIAL_COMMENTS.
    JSONArray j = getJSONArray( SOCIAL_COMMENTS );
    if( j == null ) {
      j = new JSONArray();
    }
    j.put( c.getJson() );
    set( SOCIAL_COMMENTS, j );
  }

  public List<StreamItemComment> getComments() {
    JSONArray j = getJSONArray( SOCIAL_COMMENTS );
    // Returns null, not an empty list, when there are no comments, and null for the whole list if
    // any entry is not a JSON object.
    if( j == null || j.length() == 0 ) {
      return null;
    } else {
      List<StreamItemComment> result = null;
      try {
        result = new ArrayList<StreamItemComment>( j.length() );
        for( int i = 0; i < j.length(); i++ ) {
          JSONObject o = j.getJSONObject( i );
          result.add( new StreamItemComment( o ) );
        }
      } catch( JSONException e ) {
        return null;
      }
      return result;
    }
  }

  /**
   * Transforms items into json items and back again
   */
  public static JSONObject itemToJSON( StreamItem item ) {
    // Saves only these fields; domain, summary, flags, sortOrder and image sizes are left out, so
    // a round trip through JSONToItem drops them. A null value passed to put removes that key
    // instead of storing it.
    JSONObject i = null;
    try {
      i = new JSONObject();
      i.put( "id", item.id );
      i.put( "streamId", item.streamId );
      i.put( "streamType", item.streamType );
      i.put( "title", item.title );
      i.put( "timestamp", item.timestamp );
      i.put( "mainImageUrl", item.getMainImageUrl() );
      i.put( "favImageUrl", item.getFavImageUrl() );
      i.put( "properties", item.properties );
    } catch( JSONException e ) {
      i = null;
    }
    return i;
  }

  /**
   * id, streamId, streamType, title and timestamp are required, and any missing one makes the
   * result null. Without jsonItemHasProperties, or without a "properties" key, the item keeps its
   * fresh empty properties object.
   */
  public static StreamItem JSONToItem( JSONObject object, boolean jsonItemHasProperties ) {
    StreamItem i = null;
    if( object != null ) {
      i = new StreamItem();
      try {
        i.id = object.getLong( "id" );
        i.streamId = object.getLong( "streamId" );
        i.streamType = TextUtil.stringSmartCopy( object.getString( "streamType" ) );
        i.setTitle( object.getString( "title" ) );
        i.timestamp = object.getLong( "timestamp" );
        if( object.has( "mainImageUrl" ) ) {
          i.setMainImageUrl( object.getString( "mainImageUrl" ) );
        }
        if( object.has( "favImageUrl" ) ) {
          i.setFavImageUrl( object.getString( "favImageUrl" ) );
        }
        if( object.has( "properties" ) && jsonItemHasProperties ) {
          i.properties = object.getJSONObject( "properties" );
        }
      } catch( JSONException e ) {
        i = null;
      }
    }
    return i;
  }

}
