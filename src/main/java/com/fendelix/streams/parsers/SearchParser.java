/*
 * Turns the JSON body of a search response into the SearchResult held in the public result field.
 * The constructor records the search term and the Android context, and parse then reads five
 * optional top-level sections in a fixed order: tag streams, social streams, feed streams,
 * autocomplete strings and external provider settings. Each section has its own try block, so a
 * JSONException there abandons only the remaining entries of that section, while entries already
 * added and later sections are kept. Top-level JSON that cannot be parsed throws from the
 * JSONObject constructor out of parse.
 */
package com.fendelix.streams.parsers;

import android.content.Context;

import com.fendelix.streams.R;
import com.fendelix.streams.model.SearchResult;
import com.fendelix.streams.model.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchParser {
    public SearchResult result = new SearchResult();
    private Context context;

    /**
     * The context is used only to load the localized "based on" text that rewrites tag stream
     * descriptions.
     */
    public SearchParser(Context context, String term){
        result.term = term;
        this.context = context;
    }

    /**
     * Parses a JSON search response into tag, social and feed streams,
     * auto-completions and the external provider settings.
     * @param s the JSON response
     * @throws Exception
     */
    public void parse(String s) throws Exception {
        JSONObject json = new JSONObject(s);
        
        // The counters are shared by all sections. In a tag stream, j serves first the children
        // loop and then the feeds loop, which run one after the other.
        int i = 0;
        int j = 0;

        try{
            if(json.has("tagstreams") && !json.isNull("tagstreams")){
                JSONArray tagstreams = json.getJSONArray("tagstreams");
                for(i=0; i<tagstreams.length(); i++){
                    JSONObject tagstream = tagstreams.getJSONObject(i);
                    if(tagstream != null){
                        // Tag entries that lack either id or value are skipped silently.
                        if(tagstream.has("id") && !tagstream.isNull("id")
                           && tagstream.has("value") && !tagstream.isNull("value")
                        ){
                            Stream s2 = new Stream(tagstream.getLong("id"), "tag", new String(tagstream.getString("value")));
                            
                            // check description
                            if(tagstream.has("description") && !tagstream.isNull("description") && 
                                    !tagstream.getString("description").equals("")){
                                String description = tagstream.getString("description");
                                // Such descriptions mark the stream as a search-stream candidate
                                // and are rebuilt from the quoted term. For Based on articles
                                // about "cats", pos1 is the index of the first quote, and the
                                // substring from pos1+1 to length-1 is cats, since the last
                                // character is dropped. That term then replaces $1 in the
                                // localized string. Without a quote, indexOf returns -1 and the
                                // original text is kept.
                                if (description.startsWith("Based on articles")){
                                    s2.set("search_stream_candidate", "1");
                                    // rewrite description with the quoted term
                                    int pos1 = description.indexOf("\"");
                                    if (pos1 > 0){
                                        description = context.getString(R.string.search_based_on).replace("$1", description.substring(pos1+1, description.length() - 1));
                                    }
                                    
                                }
                                s2.setDescription(new String(description));
                            } else if(tagstream.has("children") && !tagstream.isNull("children")){
                                StringBuilder description = new StringBuilder();
                                JSONArray children = tagstream.getJSONArray("children");
                                if(children != null && children.length() > 0){
                                    for(j=0; j<children.length(); j++){
                                        JSONObject child = children.getJSONObject(j);
                                        if(child.has("value") && !child.isNull("value")){
                                            description.append(new String(child.getString("value")) + (j < children.length()-1? ", " : ""));
                                        }
                                    }
                                    s2.setDescription(description.toString());
                                }
                            }
                            
      
                            // Feeds lacking id or name are dropped. The compressed child list is
                            // stored in the "feeds" attribute only when the stream ends up with at
                            // least one child.
                            if(tagstream.has("feeds") && !tagstream.isNull("feeds")){
                                JSONArray feeds = tagstream.getJSONArray("feeds");
                                for(j=0; j<feeds.length(); j++){
                                    JSONObject feedstream = feeds.getJSONObject(j);
                                        
                                    if(feedstream.has("id") && !feedstream.isNull("id")
                                            && feedstream.has("name") && !feedstream.isNull("name")
                                    ){
                                        Stream f = new Stream(feedstream.getInt("id"), "feed", new String(feedstream.getString("name")));
                                        s2.addChild(f);
                                    }
                                }
                                if(s2.children != null && s2.children.size() > 0){
                                    s2.set("feeds", new String(Stream.children2compressed(s2.children)));
                                }
                            }
                            
                            // The tag stream is added even when it has neither a description nor
                            // feeds.
                            result.add("tag", s2);
                            
                        }
                    }
                }
            }
        } catch(JSONException jsone){
        }

        try{
            if(json.has("socialstreams") && !json.isNull("socialstreams")){
                JSONArray socialstreams = json.getJSONArray("socialstreams");
                for(i=0; i<socialstreams.length(); i++){
                    JSONObject socialstream = socialstreams.getJSONObject(i);
                    if(socialstream != null){
                        // Social entries need streamId, streamType and displayName, and they are
                        // kept only when Stream.isSupportedFromExternal accepts their id and type.
                        if(socialstream.has("streamId") && !socialstream.isNull("streamId") &&
                           socialstream.has("streamType") && !socialstream.isNull("streamType") &&
                           socialstream.has("displayName") && !socialstream.isNull("displayName")
                        ){
                            Stream s2 = new Stream(socialstream.getLong("streamId"), 
                                    new String(socialstream.getString("streamType")), 
                                    new String(socialstream.getString("displayName")));
                            if (Stream.isSupportedFromExternal(s2.id, s2.type)){
                                result.add("social", s2);
                            }
                        }
                    } 
                }
            }
        } catch(JSONException jsone){
        }

        try{
            if(json.has("feedstreams") && !json.isNull("feedstreams")){
                JSONArray feedstreams = json.getJSONArray("feedstreams");
                for(i=0; i<feedstreams.length(); i++){
                    JSONObject feedstream = feedstreams.getJSONObject(i);
                    
                    if(feedstream != null){ 
                        if(feedstream.has("name") && !feedstream.isNull("name")
                        ){
                            // org.json's isNull is also true for a missing key, so an absent or
                            // null id becomes 0, and name is the only required field.
                            Stream s2 = new Stream(feedstream.isNull("id")?0:feedstream.getLong("id"), "feed", new String(feedstream.getString("name")));
                            
                            if(feedstream.has("description") && !feedstream.isNull("description")){
                                s2.setDescription(new String(feedstream.getString("description")));
                            }
                            
                            if(feedstream.has("media") && !feedstream.isNull("media")){
                                s2.setTemporary("contentMedia", feedstream.getString("media"));
                            }                            
                            
                            if(feedstream.has("domain") && !feedstream.isNull("domain")){
                                s2.set("domain", new String(feedstream.getString("domain")));
                            }                            
                            
                            // A missing twitterstring counts as null and is skipped. Otherwise its
                            // first character is dropped before the value becomes the handle, and
                            // the stream is given the TWITTER subtype.
                            if(!feedstream.isNull("twitterstring") && feedstream.getString("twitterstring").length() > 0){
                                s2.set("fendelixTwitterHandle", new String(feedstream.getString("twitterstring").substring(1)));
                                s2.set("subtype", "TWITTER");
                            } 
                            
                            // A twitter_handle is taken whole and overrides any handle taken from
                            // twitterstring. If data is present but null or not an object,
                            // getJSONObject throws, and that JSONException drops this stream and
                            // every later feed entry.
                            if(!feedstream.isNull("twitter_handle")){
                                s2.set("fendelixTwitterHandle", new String(feedstream.getString("twitter_handle")));
                                s2.set("subtype", "TWITTER"); 
                                if(feedstream.has("data") && feedstream.getJSONObject("data").has("url")){
                                    s2.set("imageLarge", feedstream.getJSONObject("data").getString("url"));
                                }   
                                // the feed name is the Twitter user name
                                s2.set("fendelixTwitterUsername", feedstream.getString("name"));
                            }              
                            
                            // feedImage replaces any imageLarge set from data above. favIcon is
                            // used only when feedImage is absent or null.
                            if(!feedstream.isNull("feedImage")){
                                s2.set("imageLarge", feedstream.getString("feedImage"));
                            } else if(!feedstream.isNull("favIcon")){
                                s2.set("imageFavicon", feedstream.getString("favIcon"));
                            }                            

                            if(!feedstream.isNull("url")){
                                s2.setUrl(feedstream.getString("url"));
                            }                            
                            
                            // Feed entries are added in response order, and only after all
                            // optional fields have been applied.
                            result.add("feed", s2);
                        }
                    }
                }
            }
        } catch(JSONException jsone){
        }
        
        try{
            if(json.has("autocomplete") && !json.isNull("autocomplete")){
                JSONArray autoCompletions = json.getJSONArray("autocomplete");
                // Completion strings are appended in response order. A failing element stops the
                // loop but keeps the completions already read.
                for(i=0; i<autoCompletions.length(); i++){
                    String jsonString = autoCompletions.getString(i);
                    result.autoCompletions.add(jsonString);
                }
            }
        } catch(JSONException jsone){
        }        

        try{
            if(json.has("externalapiproviders") && !json.isNull("externalapiproviders")){
                JSONArray externalapiproviders = json.getJSONArray("externalapiproviders");
                if(externalapiproviders.length() > 0){
                    // Only the first provider is used. The three fields are read in order and
                    // useExternalProvider is set last, so a missing type, imageURL or description
                    // throws before the flag turns true, while fields read before the failure stay
                    // assigned.
                    JSONObject externalapiprovider = externalapiproviders.getJSONObject(0);
                    result.externalProviderType = externalapiprovider.getString("type");
                    result.externalProviderIcon = externalapiprovider.getString("imageURL");
                    result.externalProviderButtonDescription = externalapiprovider.getString("description");
                    result.useExternalProvider = true;
                }
            }
        } catch(JSONException jsone){
        }        
        
    }
    
    
}
