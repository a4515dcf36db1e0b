/*
 * Persists the category list as one Java-serialized object in the file that settings.cacheFile
 * gives for "categories". setCategories writes the whole list, getCategories reads it back, and
 * getCategoriesLastModified tells how old that file is; dropTables deletes it along with the
 * "featured" file.
 */
package com.fendelix.streams.dao;

import com.fendelix.streams.Settings;
import com.fendelix.streams.model.StreamCategory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class StoreDAO {
    private Settings settings;
    
    public StoreDAO(Settings settings) {
        this.settings = settings;
    }
    
    public void createTables() {
    }
    
    public void dropTables() {
        settings.cacheFile("categories").delete();
        settings.cacheFile("featured").delete();
    }
    
    public void setCategories(List<StreamCategory> categories) {
        try {
            File file = settings.cacheFile("categories");
            // The parent directories are made on first write so the FileOutputStream can open the
            // file; any exception is swallowed, so a failed write leaves the earlier file or none.
            if (!file.exists()) {
                file.getParentFile().mkdirs();
            }
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
            out.writeObject(categories);
            out.close();
        } catch (Exception e) { }
    }
    
    public List<StreamCategory> getCategories() {
        List<StreamCategory> retVal;
        // Any failure, such as a missing file or an unreadable object, gives an empty list, never
        // null.
        try {
            File file = settings.cacheFile("categories");
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
            retVal = (List<StreamCategory>) in.readObject();
            in.close();
        } catch (Exception e) { retVal = new ArrayList<StreamCategory>(); }
        
        return retVal;
    }
    
    public long getCategoriesLastModified() {
        File file = settings.cacheFile("categories");
        // 0 stands for no cached categories.
        return !file.exists() ? 0 : file.lastModified();
    }
}
