/*
 * Keeps a process-wide map from integer id to string content, shared by every caller through
 * static methods.
 */
package com.obrovik.usdk.io.queue;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class CacheData {

    public static ConcurrentMap<Integer, String> mapCache = new ConcurrentHashMap<>();
    private static long lastTime = 0;

    public static void add(int id, String content) {
        try {
            // ConcurrentHashMap rejects null values, so adding null content throws
            // NullPointerException, which is caught and printed, leaving any earlier entry for
            // that id unchanged.
            mapCache.put(id, content);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void remove(int id) {

        if (mapCache.containsKey(id)) {
            try {
                mapCache.remove(id);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public static void clearMap() {
        try {
            mapCache.clear();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    public static String getContent(int id){
    String content ="";

    try {
        // For an unknown id get returns null, so callers receive null rather than the empty
        // string.
        content = mapCache.get(id);
    }catch (Exception e){
        e.printStackTrace();
    }
    return content;
    }

    public static boolean isContains(int id){
        boolean is = false;
        try {
            is = mapCache.containsKey(id);
        }catch (Exception e){
            e.printStackTrace();
        }
        return is;
    }

}
