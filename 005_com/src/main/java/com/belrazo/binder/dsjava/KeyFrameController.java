/*
 * Keeps a list of blocks indexed by blockIndex, grows it on demand and replaces entries only when
 * a newer pdu id arrives. Callers push received blocks with AttendeePushBlock or
 * AttendeeRequestedBlock, ask whether a screen position already shows a given cache, and get or
 * create the block for a position with getScreenBlock.
 */
package com.belrazo.binder.dsjava;

import android.graphics.Rect;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class KeyFrameController {

    private List<Object> blocks = new ArrayList<Object>();

    public void Reset() {
        blocks.clear();
    }

    /**
     * Any index beyond the end is filled with fresh blocks numbered by their slot: with 2 blocks
     * stored, id 4 adds blocks 2, 3 and 4 and returns the last. A negative id makes the list get
     * throw.
     */
    public DSDefines.Block GetIndexedBlock(int id) {
        if (id < this.blocks.size())
            return (DSDefines.Block) this.blocks.get(id);
        else {
            for (int i = this.blocks.size(); i < id + 1; i++) {
                DSDefines.Block oDSBlock = new DSDefines.Block();
                oDSBlock.blockIndex = i;
                this.blocks.add(oDSBlock);
            }
            return (DSDefines.Block) this.blocks.get(id);
        }

    }

    public int GetBlockCount() {
        return this.blocks.size();
    }

    public void AttendeePushBlock(DSDefines.Block oDSBlock) {
        DSDefines.Block oIndexedDSBlock = GetIndexedBlock(oDSBlock.blockIndex);

        // A block replaces the stored one only if its pdu id is strictly greater, so duplicates
        // and older pdus are ignored.
        if (oIndexedDSBlock.blockPduId < oDSBlock.blockPduId) {
            this.blocks.set(oDSBlock.blockIndex, oDSBlock);
            if ((GetIndexedBlock(oDSBlock.blockIndex).cacheIndex == 0)
                    && (GetIndexedBlock(oDSBlock.blockIndex).blockPduId == 0)) {
                GetIndexedBlock(oDSBlock.blockIndex).cacheIndex = oDSBlock.cacheIndex;
            }

        }

        if (oDSBlock.cacheIndex == 0 && oDSBlock.cachePduId == 0) {
            Log.d("", "AttendeePushBlock ");
        }
    }

    public void AttendeeCleanBlocks() {
        this.blocks.clear();
    }

    public void AttendeeRequestedBlock(DSDefines.Block oDSBlock) {
        DSDefines.Block oIndexedDSBlock = GetIndexedBlock(oDSBlock.blockIndex);
        if (oIndexedDSBlock.blockPduId < oDSBlock.blockPduId) {
            this.blocks.set(oDSBlock.blockIndex, oDSBlock);
        }
    }

    public boolean isSameCacheInPosition(int position, int cachePduId) {
        boolean isSame = false;
        for (int i = 0; i < this.blocks.size(); i++) {
            DSDefines.Block block = (DSDefines.Block) this.blocks.get(i);
            // Only the first block at the position decides the answer; later blocks at the same
            // position are not checked.
            if (block != null && block.blockPostion == position) {
                if (block.cachePduId == cachePduId) {
                    isSame = true;
                }
                break;
            }
        }
        return isSame;
    }

    public DSDefines.Block getScreenBlock(int monitorId, int blockPduId, int blockPosition, Rect rcBlock, int cacheIndex,
            int cachePduId) {

        // The first block at this position is updated in place and returned; the Rect is copied so
        // the caller can reuse its own.
        for (int i = 0; i < this.blocks.size(); i++) {
            DSDefines.Block block = (DSDefines.Block) this.blocks.get(i);
            if (block != null && block.blockPostion == blockPosition) {
                block.blockPduId = blockPduId;
                block.cacheIndex = cacheIndex;
                block.cachePduId = cachePduId;
                block.monitorId = monitorId;
                block.rcBlock = new Rect(rcBlock);

                return block;
            }
        }

        // With no match, a new block is appended at index size and given the requested position.
        DSDefines.Block block = GetIndexedBlock(this.blocks.size());
        if (block != null) {
            block.blockPostion = blockPosition;
            block.blockPduId = blockPduId;
            block.cacheIndex = cacheIndex;
            block.cachePduId = cachePduId;
            block.monitorId = monitorId;
            block.rcBlock = new Rect(rcBlock);
        }
        return block;
    }
}
