package com.belrazo.binder.dsjava;

import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The capture screen block cache controller
 * 
 * <pre>
 * {@code
 * (1) If the in-coming cache index is existed in the cache, then the cache in the cache map is replaced.
 * (2) If the in-coming cache index is new, then the cache is added for this index.
 * 
 * If there are already 800 cache items, the oldest cache is removed
 * so in the end, there are only 800 items in the cache map.
 *   
 * }
 * </pre>
 */
public class CacheController {

    /**
     * Keys are the decimal string of cacheIndex. cacheCount counts insertions under the 800 limit
     * and can differ from cacheMap.size().
     */
    private HashMap<String, DSDefines.Cache> cacheMap = new HashMap<String, DSDefines.Cache>();
    private int cacheCount = 0;

    /**
     * Zeroes only the insertion counter; cacheMap keeps all its entries.
     */
    public void Reset (){
    	cacheCount = 0;
    }
    
    /**
     * Replaces an entry with the same index. Otherwise it adds a new entry while fewer than 800
     * have been counted, or evicts the entry with the smallest time first.
     */
    public void AddCacheToHashMap (DSDefines.Cache cache) {
        String stIndex = String.valueOf(cache.cacheIndex);
        DSDefines.Cache mapCache = cacheMap.get(stIndex);
        if (mapCache != null) {
        	//replace the cache in cacheMap
            cacheMap.remove(stIndex);
            cacheMap.put(stIndex, cache);
        }
        else if (cacheCount < 800) {
        	//add new cache, not over the 800 max caches.
        	cacheCount++;
        	cacheMap.put(stIndex, cache);
        }
        else {
        	DSDefines.Cache removeCache = null;
            Set<Map.Entry<String, DSDefines.Cache>> caches = cacheMap.entrySet();
            for (Map.Entry<String, DSDefines.Cache> cacheEntry : caches) {
            	DSDefines.Cache item = cacheEntry.getValue();
                // This is a linear scan. On equal times, the first entry met in HashMap iteration
                // order is the one evicted, and that order is unspecified.
                if (removeCache == null || item.time < removeCache.time) { // remove the oldest one
                	removeCache = item;
                }
            }
            if (removeCache != null) {         	
                cacheMap.remove(String.valueOf(removeCache.cacheIndex));
            }
            cacheMap.put(stIndex, cache);
      }
    }


    /**
     * Looks up by index only. On a hit it calls touch() on the entry; on a miss it returns null.
     */
    public DSDefines.Cache GetCacheByIndexAndPduIdFromMap (int index, int pduId) {
        String stIndex = String.valueOf(index);
        DSDefines.Cache foundCache = cacheMap.get(stIndex);
        if (foundCache == null) {
            return null;
        }
        foundCache.touch();
        return foundCache;
    }
    
    
    public void touchCacheByIndex (int index) {
    	String stIndex = String.valueOf(index);
    	DSDefines.Cache foundCache = cacheMap.get(stIndex);
        if (foundCache != null) {
        	foundCache.touch();
        }
    }

    
    /**
     * Copies the block rows into ppBlockData as 4-byte big-endian ints (ByteBuffer's default
     * order) and into ppBlockDataInt. It then returns the MD5 of the whole of ppBlockData. Returns
     * null if the block starts right of or ends below the monitor.
     */
    public  byte[] GetBlockMD5 (CMonitorData monitorData, Rect blockRect, byte[] ppBlockData, int[] ppBlockDataInt) {
        int monitorWidth = monitorData.m_Monitor.rcMonitor.width();
        int monitorHeight = monitorData.m_Monitor.rcMonitor.height();
        if (blockRect.left >= monitorWidth || blockRect.bottom > monitorHeight){
            return null;
        }
    	    	
        int blockLeft = blockRect.left;
        int blockWidth = blockRect.width();
        int[] screenDataInt  = monitorData.GetScreenDataAsInt(); //use IntBuffer to accelerate the process.

        ByteBuffer wrappedPixelBuf = ByteBuffer.wrap(ppBlockData);
        
        int index = 0;
        int size = blockWidth*4;
        // index is a byte offset with blockWidth*4 bytes per row, so index>>2 is the matching int
        // offset. For a 128-wide block, row 3 starts at byte 1536, which is int 384.
        for (int i=blockRect.top; i<blockRect.bottom; ++i, index+=size ) {
        	wrappedPixelBuf = ByteBuffer.wrap(ppBlockData, index, size);
        	int offset = i*monitorWidth + blockLeft;
        	IntBuffer intBuf = wrappedPixelBuf.asIntBuffer();
        	intBuf.put(screenDataInt, offset, blockWidth); //use fast method
        	System.arraycopy(screenDataInt, offset, ppBlockDataInt, (index >> 2), blockWidth);
        }
        
        try {
        	MessageDigest mdInst = MessageDigest.getInstance("MD5");
        	// The digest covers the entire array, so any length beyond the block's bytes also
        	// affects the hash.
        	ByteBuffer pixelBuf = ByteBuffer.wrap(ppBlockData);
        	mdInst.update(pixelBuf);
        	return mdInst.digest();
        } catch (NoSuchAlgorithmException e) {
        	e.printStackTrace();
        	return null;
        }
    }

    /**
     * Returns the entry whose md5 matches, after touching it. Otherwise it picks a new index while
     * under 800 entries, or else the oldest entry. That entry is reset with makeResuable(),
     * touched, and given this MD5.
     */
    public DSDefines.Cache getMD5Cache(byte[] MD5){
        DSDefines.Cache cache = null;
        DSDefines.Cache oldestCache = null;        
        Set<Map.Entry<String, DSDefines.Cache>> caches = cacheMap.entrySet();
        for (Map.Entry<String, DSDefines.Cache> cacheEntry : caches) {
        	DSDefines.Cache item = cacheEntry.getValue();
        	if (item!=null && item.md5 != null && Arrays.equals(item.md5, MD5)) {
                item.touch();
                cache = item;
                return cache;
            }
            if (oldestCache == null || (item != null && item.time < oldestCache.time)) { // track the oldest one
            	oldestCache = item;
            }
        }
        
        if(cacheMap.size() < 800) {
        	// Indexes start at 1. If size+1 is already taken, getOrCreateCache returns that
        	// existing entry and it is the one reused.
        	cache = getOrCreateCache(cacheMap.size() + 1); //index starts with 1
        }
        else{
        	cache = oldestCache;
        }
        
        if (cache != null) {
        	cache.makeResuable();
            cache.touch();
            cache.md5 = MD5;
        }

        return cache;
    }
    
    
    /**
     * Same lookup as the single-argument form, except new indexes start at size+20 and the chosen
     * entry is not passed through makeResuable().
     */
    public DSDefines.Cache getMD5Cache(byte[] MD5, int pdu_param1, int pdu_param2){
        DSDefines.Cache cache = null;
        DSDefines.Cache oldestCache = null;        
        Set<Map.Entry<String, DSDefines.Cache>> caches = cacheMap.entrySet();
        for (Map.Entry<String, DSDefines.Cache> cacheEntry : caches) {
        	DSDefines.Cache item = cacheEntry.getValue();
        	if (item!=null && item.md5 != null && Arrays.equals(item.md5, MD5)) {
                item.touch();
                cache = item;
                return cache;
            }
            if (oldestCache == null || (item != null && item.time < oldestCache.time)) { // track the oldest one
            	oldestCache = item;
            }
        }
        
        if(cacheMap.size() < 800) {
            int cacheIndex = cacheMap.size() + 20;
        	cache = getOrCreateCache(cacheIndex);
        }
        else{
        	cache = oldestCache;
        }
        
        if (cache != null) {
        	cache.touch();
            cache.md5 = MD5;
        }

        return cache;
    }

    
    /**
     * Registers new entries through AddCacheToHashMap, so the 800-entry cap and oldest-first
     * eviction apply to them.
     */
    DSDefines.Cache getOrCreateCache(int cacheIndex){
        DSDefines.Cache cache = cacheMap.get(String.valueOf(cacheIndex));
        if (cache != null) {
            return cache;
        }
        cache = new DSDefines.Cache();
        cache.cacheIndex = cacheIndex;
        AddCacheToHashMap(cache);
        return cache;
    }
}
