/*
 * Wraps a caller-supplied list of streams, stored without copying, with lookups by identifier,
 * URL, type, title and stored properties. Only get(String) fills the synchronized identifier
 * cache; the other searches scan the list in order and return the first match. Methods that change
 * the list lock on this instance and evict the affected identifier, so the next lookup rescans.
 */
package com.fendelix.streams.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Streams {

    /**
     * The caller's own list; changes made to it elsewhere do not evict cache entries.
     */
    private List <Stream> streamList;
    private Map <String, Stream> streamIndex =  Collections.synchronizedMap(new HashMap <String, Stream>());

    public Streams  (List <Stream> list   ){
        this.streamList =  list;
        streamIndex.clear();
    }

    /**
     * Cache first, else the first stream with an equal identifier, which is then cached; null when
     * none, and misses are not cached.
     */
    public Stream get (String identifier) {
        synchronized (this){
            Stream it;
            if ( streamIndex.containsKey(identifier))
                it= streamIndex.get(identifier);
            else {
                it = null;
                for (Stream temp :  streamList){
                    if ( temp.getIdentifier().equals(identifier) ){
                        it = temp;
                        break;
                    }
                }
                if (it!= null)
                    streamIndex.put ( identifier, it);
            }
            return it;
        }
    }


    /**
     * Out-of-range indexes, negative ones included, return null.
     */
    public Stream get (int index) {
        synchronized (this){
            Stream stream = null;
            if (index>=0 && index< streamList.size())
                stream =  streamList.get(index);
            return stream;
        }
    }


    /**
     * Streams without a URL are skipped.
     */
    public Stream getByUrl (String url) {
        synchronized (this){
            for (Stream temp :  streamList){
                if ( temp.getUrl() ==null)
                    continue;
                if ( url.equals(temp.getUrl()) ){
                    return temp;
                }
            }
            return null;
        }
    }

    /**
     * Matches the fendelixTwitterHandle property; streams without it are skipped.
     */
    public Stream getByTwitterHandle (String handle) {

        synchronized (this){
            for (Stream temp :  streamList){
                if ( temp.has("fendelixTwitterHandle") &&  handle.equals(temp.get("fendelixTwitterHandle") )) {
                    return temp;
                }
            }
            return null;
        }

    }

    /**
     * Streams with no type are skipped.
     */
    public Stream getByType (String type) {
        synchronized (this){
            for (Stream temp :  streamList){
                if ( temp.type ==null)
                    continue;
                if ( type.equals(temp.type) ){
                    return temp;
                }
            }
            return null;
        }
    }



    /**
     * Compares against the untranslated visible title.
     */
    public Stream getByName (String name) {

        synchronized (this){

            for (Stream temp :  streamList){
                if ( temp.getVisibleTitleWithoutTranslation().equals(name) ){
                    return temp;
                }
            }
            return null;
        }

    }


    /**
     * The long is compared as its decimal string, so 42 matches a shortenedid of "42".
     */
    public Stream getByShortenedId (long identifier) {
        synchronized (this){
            for (Stream temp :  streamList){
                if ( temp.has("shortenedid") &&    temp.get("shortenedid").equals (""+identifier) ){
                    return temp;
                }
            }
            return null;
        }
    }


    public Stream getByUserAccountsUDID (String Udid) {
        synchronized (this){
            for (Stream temp :  streamList){
                if (temp.has("uaUDID") && temp.get("uaUDID").equals(Udid) ){
                    return temp;
                }
            }
            return null;
        }
    }

    /**
     * Falls back to get, which scans the list and caches a hit.
     */
    public boolean contains (String indentifier){
        if ( streamIndex.containsKey(indentifier) || get (indentifier)!=null )
            return true;
        return false;
    }

    public int size(){
        return  streamList.size();
    }

    /**
     * Counts streams whose type equals the argument; each get(i) takes the lock separately.
     */
    public int sizeByType (String type){
        int count = 0;
        for ( int i =0;  i< size() ; i++){
            Stream stream = get (i);
            if (stream!=null && stream.type!=null && stream.type.equals(type) )
                count++;
        }
        return count;
    }

    /**
     * Evicting the identifier makes the next get rescan, so it returns whichever stream with that
     * identifier comes first in the list.
     */
    public void addTop (Stream stream){
        synchronized (this){
            streamList.add(0, stream );
            streamIndex.remove(stream.getIdentifier());
        }
    }

    public void add (int pos, Stream stream){
        synchronized (this){
            // Positions past the end append; a position equal to size also appends, through
            // add(pos).
            if (pos > size() ){
                streamList.add(stream );
            } else
                streamList.add(pos,  stream );

            streamIndex.remove(stream.getIdentifier());
        }
    }

    /**
     * Removes every stream with this identifier and returns the last one removed, or null.
     */
    public Stream remove (String identifier){
        Stream stream = null;
        synchronized (this){
            Iterator<Stream> itr = streamList.iterator();
            while ( itr.hasNext()) {
                Stream temp = itr.next();
                if (temp.getIdentifier().equals(identifier)) {
                    stream = temp;
                    itr.remove();
                }
            }

            streamIndex.remove(identifier);
        }
        return stream;
    }

    public List<Stream> getStreamList (){
        return  streamList;
    }

    public List<String> getStreamIds (){
        // Identifiers in list order, in a new list the caller may change.
        List<String> ids = new  ArrayList<String>(streamList.size());
        synchronized (this){
            for (Stream stream  : streamList){
                ids.add(stream.getIdentifier());
            }
        }
        return  ids;
    }


    /**
     * Index of the first stream with this identifier, or -1.
     */
    public int getPositionByIdentifier (String identifier){
        synchronized (this){
            int i = 0;
            for (Stream stream  : streamList){
                if (stream.getIdentifier().equals(identifier))
                    return i;
                i++;
            }
        }
        return -1;
    }

}
