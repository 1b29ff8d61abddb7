package com.belrazo.binder.capture;

import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BlockCache {
    private HashMap<String, CaptureTypes.PduCacheEntry> entries = new HashMap();
    private int entryCount = 0;

    public BlockCache() {
    }

    public void put(CaptureTypes.PduCacheEntry cacheEntry) {
        String key = String.valueOf(cacheEntry.index);
        CaptureTypes.PduCacheEntry existedCaheEntry = this.entries.get(key);
        if(existedCaheEntry != null) {
            this.entries.remove(key);
            this.entries.put(key, cacheEntry);
            return;
        }

        if(this.entryCount < 800) {
            ++this.entryCount;
            this.entries.put(key, cacheEntry);
        } else {
            // Cache is full: evict the least recently touched entry
            CaptureTypes.PduCacheEntry entry1 = null;
            Iterator it = this.entries.entrySet().iterator();

            while(it.hasNext()) {
                Map.Entry pair = (Map.Entry)it.next();
                CaptureTypes.PduCacheEntry entry = (CaptureTypes.PduCacheEntry)pair.getValue();
                if(entry1 == null || entry.timestamp < entry1.timestamp) {
                    entry1 = entry;
                }
            }

            if(entry1 != null) {
                String oldestKey = String.valueOf(entry1.index);
                this.entries.remove(oldestKey);
            }

            this.entries.put(key, cacheEntry);
        }
    }

    public CaptureTypes.PduCacheEntry getBlock(int index, int sequence) {
        String key = String.valueOf(index);
        CaptureTypes.PduCacheEntry existedCaheEntry = this.entries.get(key);
        if(existedCaheEntry == null) {
            return null;
        } else {
            existedCaheEntry.touch();
            return existedCaheEntry;
        }
    }

    public void touch(int index) {
        String key = String.valueOf(index);
        CaptureTypes.PduCacheEntry existedCaheEntry = this.entries.get(key);
        if(existedCaheEntry != null) {
            existedCaheEntry.touch();
        }

    }

    public byte[] digestRegion(MonitorData monitorData, Rect rect, byte[] bufferComp, int[] bufferSrc) {
        int SHMX = monitorData.screenInfo.rcMonitor.width();
        int SHMY = monitorData.screenInfo.rcMonitor.height();
        int[] pixels = monitorData.getPixels();
        if(rect.left >= 0 && rect.top >= 0 && rect.left <= rect.right && rect.top <= rect.bottom
                && rect.right <= SHMX && rect.left < SHMX && rect.bottom <= SHMY
                && pixels != null && (long) rect.bottom * SHMX <= pixels.length) {
            int bmWidth = monitorData.screenInfo.rcMonitor.width();
            int w = rect.width();
            ByteBuffer buffer = ByteBuffer.wrap(bufferComp);
            MessageDigest dg = null;

            int i;
            int j;
            int index;
            for(i = rect.top; i < rect.bottom; ++i) {
                j = i * bmWidth + rect.left;
                index = (i - rect.top) * w * 4;
                ByteBuffer debugBuffer = ByteBuffer.wrap(bufferComp, index, w * 4);
                IntBuffer debugCompBuffer = debugBuffer.asIntBuffer();
                debugCompBuffer.put(pixels, j, w);
                System.arraycopy(pixels, j, bufferSrc, index >> 2, w);
            }

            try {
                dg = MessageDigest.getInstance("MD5");
                dg.update(buffer);
                return dg.digest();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

            return null;
        } else {
            return null;
        }
    }

    /*
     * Returns the entry holding the same payload, otherwise a new or the oldest entry refilled with it
     */
    public CaptureTypes.PduCacheEntry findOrCreate(byte[] buffer) {
        CaptureTypes.PduCacheEntry oldestEntry = null;
        CaptureTypes.PduCacheEntry entry;

        Map.Entry pair;
        for(Iterator it = this.entries.entrySet().iterator(); it.hasNext(); ) {
            pair = (Map.Entry)it.next();
            entry = (CaptureTypes.PduCacheEntry)pair.getValue();
            if(entry != null && entry.payload != null && Arrays.equals(entry.payload, buffer)) {
                entry.touch();
                return entry;
            }

            if(oldestEntry == null || entry != null && entry.timestamp < oldestEntry.timestamp) {
                oldestEntry = entry;
            }
        }

        if(entries.size() < 800) {
            oldestEntry = this.getOrCreate(entries.size() + 1);
        }


        if(oldestEntry != null) {
            oldestEntry.clear();
            oldestEntry.touch();
            oldestEntry.payload = buffer;
        }

        return oldestEntry;
    }

    CaptureTypes.PduCacheEntry getOrCreate(int cacheIndex) {
        String key = String.valueOf(cacheIndex);
        CaptureTypes.PduCacheEntry existedCaheEntry = this.entries.get(key);
        if(existedCaheEntry != null) {
            return existedCaheEntry;
        } else {
            existedCaheEntry = new CaptureTypes.PduCacheEntry();
            existedCaheEntry.index = cacheIndex;
            this.put(existedCaheEntry);
            return existedCaheEntry;
        }
    }

}
