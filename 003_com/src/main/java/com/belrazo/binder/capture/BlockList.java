package com.belrazo.binder.capture;

import android.graphics.Rect;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BlockList {
    private List<Object> blocks = new ArrayList();

    public BlockList() {
    }

    public void clearBlocks() {
        this.blocks.clear();
    }

    public CaptureTypes.BlockInfo getBlock(int index) {
        int i;
        if(index < this.blocks.size()) {
            return (CaptureTypes.BlockInfo)this.blocks.get(index);
        } else {
            for(i = this.blocks.size(); i < index + 1; ++i) {
                CaptureTypes.BlockInfo blockEntry = new CaptureTypes.BlockInfo();
                blockEntry.blkIndex = i;
                this.blocks.add(blockEntry);
            }

            return (CaptureTypes.BlockInfo)this.blocks.get(index);
        }
    }

    public int size() {
        return this.blocks.size();
    }

    public void updateBlock(CaptureTypes.BlockInfo blockEntry) {
        int index = blockEntry.blkIndex;
        CaptureTypes.BlockInfo localBlockEntry = this.getBlock(index);
        if(localBlockEntry.blockPduId < blockEntry.blockPduId) {
            this.blocks.set(blockEntry.blkIndex, blockEntry);
            localBlockEntry = this.getBlock(blockEntry.blkIndex);
            if(localBlockEntry.cacheIndex == 0 && localBlockEntry.blockPduId == 0) {
                localBlockEntry.cacheIndex = blockEntry.cacheIndex;
            }
        }

        if(blockEntry.cacheIndex == 0 && blockEntry.dataSize == 0) {
            Log.d("", "AttendeePushBlock ");
        }

    }

    public void reset() {
        this.blocks.clear();
    }

    public boolean matches(int pos, int size) {
        for(int i = 0; i < this.blocks.size(); ++i) {
            CaptureTypes.BlockInfo existedBlockEntry = (CaptureTypes.BlockInfo)this.blocks.get(i);
            if(existedBlockEntry != null && existedBlockEntry.pos == pos) {
                if(existedBlockEntry.dataSize == size) {
                    return true;
                }

                return false;
            }
        }

        return false;
    }

    public CaptureTypes.BlockInfo putBlock(int blkSize, int blkPduId, int pos, Rect rcBlock, int cacheIndex, int dataSize) {
        int i;
        CaptureTypes.BlockInfo existedBlockEntry;
        for(i = 0; i < this.blocks.size(); ++i) {
            existedBlockEntry = (CaptureTypes.BlockInfo)this.blocks.get(i);
            if(existedBlockEntry != null && existedBlockEntry.pos == pos) {
                existedBlockEntry.blockPduId = blkPduId;
                existedBlockEntry.cacheIndex = cacheIndex;
                existedBlockEntry.dataSize = dataSize;
                existedBlockEntry.blockSize = blkSize;
                existedBlockEntry.rcBlock = new Rect(rcBlock);
                return existedBlockEntry;
            }
        }

        existedBlockEntry = this.getBlock(this.blocks.size());
        if(existedBlockEntry != null) {
            existedBlockEntry.pos = pos;
            existedBlockEntry.blockPduId = blkPduId;
            existedBlockEntry.cacheIndex = cacheIndex;
            existedBlockEntry.dataSize = dataSize;
            existedBlockEntry.blockSize = blkSize;
            existedBlockEntry.rcBlock = new Rect(rcBlock);
        }

        return existedBlockEntry;
    }
}
