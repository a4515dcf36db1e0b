/*
 * Holds one stream's items in a list kept newest first, beside an id-to-item cache that only get
 * fills. Batches passed to addAndDeleteNewItems and addOldItems are deduplicated by id, then
 * prepended or appended and trimmed. syncWithItemIdList reorders the list to follow a JSON id
 * list, inserting dummy items for ids it lacks. Bulk changes and removals clear the cache so later
 * lookups rescan the list.
 */
package com.fendelix.streams.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class StreamItems {
    private ArrayList<StreamItem> items;
    /**
     * Only get fills this; a missed id is not cached and is rescanned on each call.
     */
    private HashMap <Long, StreamItem> itemIndex = new  HashMap <Long, StreamItem>();
    public String streamType = null;
    public long streamId = 0;

    public StreamItems (String type, long streamId){
        items = new ArrayList<StreamItem>();
        this.streamId = streamId;
        this.streamType = type;

    }

    /**
     * Items with non-null properties are stored as new StreamItem objects built from them, via
     * addOldItem.
     */
    public StreamItems (String type, long streamId, List<StreamItem> list){
        items = new ArrayList<StreamItem>(list.size());

        for (StreamItem item : list){
            addOldItem(item);
        }
        this.streamId = streamId;
        this.streamType = type;
    }

    /**
     * With doAdNotRead false the copy is empty, giving getFilteredItems a container for the same
     * stream.
     */
    public StreamItems (StreamItems  items,  boolean doAdNotRead){
        this (items.streamType, items.streamId );
        if (doAdNotRead){
            for (int i =0; i< items.size(); i++) {
            StreamItem item = items.getAt(i);
                if (item!=null)
                    addOldItem (item);
            }
        }

    }


    /**
     * Cache first, else the first matching item in list order, which is then cached; null if none
     * matches.
     */
    public StreamItem get (long id) {
        synchronized (itemIndex){
            if ( itemIndex.containsKey(id))
                return itemIndex.get(id);
        }
        StreamItem it = null;
        synchronized (items){
            for (StreamItem item :  items){
                if (  item.id == id ){
                    it =item;
                    break;
                }
            }
            if (it!= null)
                itemIndex.put (it.id, it);
        }
        return it;
    }

    /**
     * An index at or past the end yields null instead of throwing.
     */
    public StreamItem getAt (int index) {
        synchronized (items){
            if (index >= items. size())
                return null;

            return items.get (index);
        }

    }

    public int  getPosition (long identifier) {
        synchronized (items){
            for (int i=0;  i<items.size(); i++){
                if (  items.get(i).id == identifier ){
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Like addOldItem but inserts at index 0; neither method touches the cache.
     */
    public void addNewItem (StreamItem item){
        synchronized (items){
            if (item.properties == null)
                items.add(0, item);
            else
                items.add(0, new StreamItem (item, false, false));
        }
    }

    public void addOldItem (StreamItem item){
        synchronized (items){
            if (item.properties == null)
                items.add(item);
            else
                items.add(new StreamItem (item, false, false));
        }
    }

    public void clearItems(){
        synchronized (items){
            items.clear();
        }
        itemIndex.clear();
    }

    /**
     * The result keeps the original order; an ad is dropped only if its title is non-null and
     * isTileAd holds.
     */
    public StreamItems getFilteredItems ( Stream  currentStream, boolean removeRead, boolean removeAds){
        StreamItems output = new StreamItems(this, false);

        synchronized (items) {
            for (int i =0; i<items.size(); i++) {
                StreamItem item = items.get(i);
                if (item != null){
                    if (removeRead && item.isRead( currentStream ))
                        continue;
                    if ( removeAds && item.getTitle()!= null && item.isTileAd())
                        continue;
                    output.addOldItem(item);
                }
            }
        }

        return output;
    }


    /*
    Adds the new items that are not yet present to the top of the stream
    and keeps at most 100 items.
     */
    public void addAndDeleteNewItems (List<StreamItem> newItems, boolean gap, boolean doSort) {
        // With a gap the batch cannot join the old items, so both the list and the cache are
        // discarded.
        if (gap) {
            synchronized (items){
                items =  new ArrayList<StreamItem> (newItems.size());
                itemIndex.clear();
            }
        }
        // Drops already held ids from the caller's own list.
        removeDuplicates ( newItems );

        synchronized (items){
            // Prepending in reverse keeps batch order: [A,B] onto [X] gives [B,X], then [A,B,X].
            for (int i= newItems.size()-1; i>=0; i--) {
                addNewItem (newItems.get(i));
            }
        }
        // Keeps the 100 newest entries; 130 items become 100.
        if (items.size() > 100) {
            synchronized (items) {
                List<StreamItem> list = new ArrayList<StreamItem>(items.subList(100, items.size()));
                items.removeAll(list);
            }
        }
        if( doSort )
            Collections.sort(items);
        // Stored objects and positions changed, so the cache is dropped.
        itemIndex.clear();
    }

    // returns True if items have been changed (thus, position of current item/cursor has changed).
    public boolean syncWithItemIdList( JSONArray idList ) {
        boolean changed = false;
        try {
            int posItems = 0;
            int posIdList = 0;

            // Two cursors align items with the id list slot by slot. Example: items [5,7], ids
            // [7,5]: 7 is found and moved to slot 0, giving [7,5], then 5 matches.
            while  (true){
                // Social stream items are not part of the id list, skip them.
                if (posItems < items.size() && Stream.isSocial(items.get(posItems).streamType)) {
                    posItems++;
                    continue;
                }

                // The loop ends only when both cursors are past their ends.
                if  (  posIdList  >=    idList.length()  &&   posItems >=  items.size())
                    break;

                // Once the ids run out, the else branch deletes each remaining non-social item
                // without advancing the cursor, so items [5,9] with ids [5] lose 9.
                if  ( posIdList  <   idList.length() ){
                    long articleId = -1;
                    try {
                        // An entry is either an object with articleId or a plain number; if
                        // neither parses, -1 is used as the id.
                        articleId  = idList.getJSONObject(posIdList).getLong("articleId");
                    } catch (JSONException e ){
                        // not an object, try a plain id below
                    }
                    if  (articleId ==-1){
                        try {
                            articleId  =  idList.getLong(posIdList);
                        } catch (JSONException e ){
                            // no usable id, articleId stays -1
                        }
                    }

                    if   ( ( posItems >= items.size() )  ||     articleId!=    items.get(posItems).id)   {
                        StreamItem  item = get(articleId);

                        // If the item is in the cursor but in the wrong place, move it.
                        if  ( item!= null){
                            // remove(Object) takes the item from its old slot before it is
                            // reinserted at the cursor.
                            items.remove(item);
                            items.add(posItems, item);
                            changed = true;
                        }

                        // Else the item is missing, so add a false article.
                        else{
                            item =StreamItem.createDummyItem(articleId);
                            item.streamType = "feed";
                            items.add(posItems, item);
                            changed = true;
                        }
                    }

                    if   ( posItems  < items.size())
                        posItems++;
                } else {
                    // Remove news articles that are no longer in the list.
                    items.remove(posItems);
                    changed = true;
                }

                if  ( posIdList < idList.length()){
                    posIdList++;
                }
            }
        } catch (Exception ex) {
            // An exception stops the sync; changes made so far stay and are still reported.
            ex.printStackTrace();
        }

        if  (changed )
            itemIndex.clear();
        return changed;
    }


    /**
     * Carries read flags over from held items, then replaces the list with the batch as given,
     * trimmed to its first 20 entries.
     */
    public void addAndDeleteNewItemsForSpecialSocialStreams (List<StreamItem> newItems, boolean doMarkDeleted){

        addDataFromCurrentItems(newItems);
        // A copy, so trimming leaves the caller's list intact.
        items = new ArrayList<StreamItem> (newItems);

        if (getStreamItemList().size() > 20) {

            List<StreamItem> list = new ArrayList<StreamItem>(getStreamItemList().subList(20, getStreamItemList().size()));
            getStreamItemList().removeAll(list);
        }

        itemIndex.clear();
    }

    /**
     * Appends only items whose ids are not yet held, after the existing ones.
     */
    public void addOldItems (List<StreamItem> newItems, boolean doSort){
        removeDuplicates ( newItems );
        for (StreamItem item : newItems){
            addOldItem (item);
        }
        if (doSort)
            Collections.sort(items);
        itemIndex.clear();
    }

    /**
     * Null when empty; otherwise the last entry, which is the oldest.
     */
    public StreamItem getOldestItem (){
        if ( items==null || items.size() <=0)
            return null;
        return items. get (items.size()-1) ;

    }


    public StreamItem getNewestItem (){
        if ( items==null || items.size() <=0)
            return null;
        return items. get (0) ;

    }

    /**
     * Removes every item with this id, not only the first.
     */
    public boolean remove(long id) {
        boolean removeHappen = false;
        Iterator<StreamItem> itr = items.iterator();
        while (itr.hasNext()) {
            StreamItem it = itr.next();
            if (it.id == id) {
                itr.remove();
                removeHappen = true;
            }
        }
        if (removeHappen)
            itemIndex.clear();
        return removeHappen;
    }

    /**
     * Inserting at oldPos shifts the first match to oldPos+1, where it is removed; returns false
     * if the id is absent.
     */
    public boolean replace(StreamItem item) {
        boolean replace = false;
        int oldPos = getPosition(item.id);

        if    (oldPos==-1)
            return false;

        synchronized (items){
            items.add(oldPos, item);
            items.remove(oldPos + 1);
        }

        itemIndex.remove(item.id);
        replace = true;
        return replace;
    }

    /**
     * @param newItems
     * remove any items that already appear in items
     */
    private void removeDuplicates (List<StreamItem> newItems){
        // Items inside newItems that share an id not yet held all stay.
        Iterator<StreamItem> itr = newItems.iterator();
        while(itr.hasNext()) {
            StreamItem item= itr.next();
            if (contains (item.id)){
                itr.remove();
            }
        }

    }

    /**
     * Only the read flag is copied; a null list is ignored.
     */
    public  void addDataFromCurrentItems (List<StreamItem> newItems){
        if (newItems==null)
            return;
        Iterator<StreamItem> itr = newItems.iterator();
        while(itr.hasNext()) {
            StreamItem item= itr.next();
            if (contains (item.id)){
                StreamItem oldItem = get (item.id);
                item.read = oldItem.read;
            }
        }

    }


    /**
     * Falls back to get, which scans the list and caches a hit.
     */
    public boolean contains (Long id){
        if ( itemIndex.containsKey(id) || get (id)!=null )
            return true;
        return false;
    }

    public int size(){
        return ( items==null ) ? 0:    items.size();
    }

    public int indexOf(StreamItem item) {
        return items.indexOf(item);
    }


    /**
     * The live list: changes made through it skip the lock and leave the cache as it is.
     */
    public ArrayList<StreamItem> getStreamItemList() {
        return  items;
    }

}
