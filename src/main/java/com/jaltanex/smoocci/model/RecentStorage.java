/*
 * A singleton cache of the recent-chats list, kept in memory as an array and stored as a JSON
 * array in recents.json in the store directory. The file is read once, when the instance is
 * created. setRecents changes only memory, so save must be called for the change to reach the
 * file.
 */
package com.jaltanex.smoocci.model;

import com.jaltanex.smoocci.utils.FileUtils;
import com.jaltanex.smoocci.utils.StoreUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class RecentStorage {
    /**
     * Stays null if the file is missing or unreadable, until setRecents is called.
     */
    private Recent[] mRecents;

    private static RecentStorage mInstance;

    public static RecentStorage getInstance() {
        if (mInstance == null) {
            mInstance = new RecentStorage();
        }

        return mInstance;
    }

    private RecentStorage() {
        load();
    }

    public void setRecents(Recent[] recents) {
        mRecents = recents;
    }

    public Recent[] getRecents() {
        return mRecents;
    }

    /**
     * Needs mRecents to be non-null. Entries with the same group id collapse to the last one, and
     * the result follows HashMap iteration order, not the stored order.
     */
    public Recent[] getRecentsWithoutThisRecent(String groupId) {
        HashMap<String, Recent> hash = new HashMap<>();

        for (Recent recent: mRecents) {
            hash.put(recent.getGroupId(), recent);
        }

        hash.remove(groupId);

        Recent[] filteredRecent = new Recent[hash.size()];
        return hash.values().toArray(filteredRecent);
    }

    private File getRecentFile() {
        return new File(StoreUtils.getStoreDir(), "recents.json");
    }

    public void save() {
        // With nothing loaded or set, nothing is written and the existing file stays as it was.
        if (mRecents != null) {
            JSONArray jsonArray = new JSONArray();

            for (Recent recent: mRecents) {
                jsonArray.put(recent.toJSONObject());
            }

            FileUtils.writeStringAsFile(jsonArray.toString(), getRecentFile());
        }
    }

    private void load() {
        File storeFile = getRecentFile();
        if (storeFile.exists()) {
            String recentsStr = FileUtils.readFileToString(storeFile);
            if (recentsStr != null) {
                ArrayList<Recent> recents = new ArrayList<>();

                try {
                    // A parse error keeps the rows read before it; for example, a bad third
                    // element leaves two rows loaded.
                    JSONArray array = new JSONArray(recentsStr);
                    for (int i = 0; i < array.length(); i++) {
                        recents.add(new Recent(array.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Reached on any successful file read, so a readable but invalid file gives an
                // empty array, not null.
                mRecents =  new Recent[recents.size()];
                recents.toArray(mRecents);
            }
        }
    }
}
