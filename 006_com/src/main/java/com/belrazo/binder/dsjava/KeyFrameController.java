/*
 * Keeps a list of blocks addressed by block index, growing it with empty placeholder `Block`s when
 * an index beyond its end is asked for. A pushed or requested block replaces the stored one only
 * when its `blockPduId` is higher. Position-based calls look up the first block at a screen
 * position and either update it in place or append a new one.
 */
package com.belrazo.binder.dsjava;

import android.graphics.Rect;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class KeyFrameController {

    /**
     * Holds only `DSDefines.Block` objects in this class, and each is cast back on read; a
     * placeholder's `blockIndex` equals its list position.
     */
    private List<Object> m_arrBlocks = new ArrayList<>();

    public void Reset() {
        m_arrBlocks.clear();
    }


    /**
     * An index past the end appends placeholders up to it: with size 3, index 5 adds blocks 3, 4
     * and 5 and returns block 5. A negative index goes straight to `get` and throws.
     */
    public DSDefines.Block GetIndexedBlock(int blockIndex) {
        if (blockIndex < m_arrBlocks.size()) {
            return (DSDefines.Block)m_arrBlocks.get(blockIndex);
        } else {
            // grow the list with empty blocks up to the requested index
            int counts = m_arrBlocks.size();
            while (counts < blockIndex + 1) {
                DSDefines.Block pBlock = new DSDefines.Block();
                pBlock.blockIndex = counts;
                m_arrBlocks.add(pBlock);
                counts++;
            }
            return  (DSDefines.Block)m_arrBlocks.get(blockIndex);
        }
    }

    public int GetBlockCount() {
        return m_arrBlocks.size();
    }

    public void AttendeePushBlock(DSDefines.Block blk) {
        DSDefines.Block pExistedBlock = GetIndexedBlock(blk.blockIndex);
        // A newer pdu replaces the entry: stored 4 and incoming 7 means the entry is replaced,
        // while an equal or lower id leaves the stored block. The stored object is swapped, not
        // updated.
        if (pExistedBlock.blockPduId < blk.blockPduId) {
            m_arrBlocks.set(blk.blockIndex, blk);
            pExistedBlock = GetIndexedBlock(blk.blockIndex);

            if (pExistedBlock.cacheIndex == 0 && pExistedBlock.blockPduId == 0) {
                pExistedBlock.cacheIndex = blk.cacheIndex;
            }
        }

        if (blk.cacheIndex == 0 && blk.cachePduId == 0) {
            Log.d("","AttendeePushBlock ");
        }
    }

    public void AttendeeCleanBlocks() {
        m_arrBlocks.clear();
    }


    /**
     * Same newer-pdu rule as `AttendeePushBlock`, without the cache-index step.
     */
    public void AttendeeRequestedBlock(DSDefines.Block pBlock) {
        DSDefines.Block pExistedBlock = GetIndexedBlock(pBlock.blockIndex);
        if (pExistedBlock.blockPduId < pBlock.blockPduId) {
            m_arrBlocks.set(pBlock.blockIndex,pBlock);
        }
    }


    /**
     * Only the first block found at the position decides the result; if no block has that
     * position, the answer is false.
     */
    public boolean isSameCacheInPosition(int blockPos, int cachePduId) {
        for (int i = 0; i < m_arrBlocks.size(); i++)
        {
            DSDefines.Block pBlock = (DSDefines.Block)m_arrBlocks.get(i);
            if (pBlock != null)
            {
                if (pBlock.blockPostion == blockPos)
                {
                    if (pBlock.cachePduId == cachePduId) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }

        return false;
    }


    /**
     * The first block at `blockPos` is updated in place and returned, so callers share the object
     * held in the list. When none matches, one block is appended at the end. The rectangle is
     * copied, so the caller may reuse `rect`.
     */
    public DSDefines.Block getScreenBlock(int monId, int blockPduId, int blockPos, Rect rect, int cacheIndex, int cachePduId) {
        for (int i = 0; i < m_arrBlocks.size(); i++) {
            DSDefines.Block aBlock = (DSDefines.Block)m_arrBlocks.get(i);
            if (aBlock != null) {
                if (aBlock.blockPostion == blockPos) {
                    aBlock.blockPduId = blockPduId;
                    aBlock.cacheIndex = cacheIndex;
                    aBlock.cachePduId = cachePduId;
                    aBlock.monitorId = monId;
                    aBlock.rcBlock = new Rect(rect);
                    return aBlock;
                }
            }
        }
        // Asking for index `size()` appends exactly one placeholder, whose `blockIndex` is the old
        // size.
        DSDefines.Block aBlock = GetIndexedBlock(m_arrBlocks.size());
        if (aBlock != null) {
            aBlock.blockPostion = blockPos;
            aBlock.blockPduId = blockPduId;
            aBlock.cacheIndex = cacheIndex;
            aBlock.cachePduId = cachePduId;
            aBlock.monitorId = monId;
            aBlock.rcBlock = new Rect(rect);
            return aBlock;
        }

        return null;
     }
}
