/*
 * Holds a byte stream in memory as a chain of fixed-size blocks, so that one thread can write it
 * while others read it. The output stream fills the current block. Once the block is full, it
 * links a new block and wakes readers waiting on the old block's monitor; close marks the last
 * block final and wakes them too. Each input stream walks the chain from the block that was the
 * start when it was created, blocking on each block until the writer has finished with it. Readers
 * keep separate positions.
 */
package com.zenbenex.cbline.talk_engine.audio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MemoryFile
{
    DataBlock startBlock = new DataBlock();
    int blocksCount = 0;
    Object lock = new Object();

    /**
     * Файл в памяти в виде блоков данных для организации производитель-потребитель
     */
    public MemoryFile()
    {
        // The first block is marked as being written before any stream exists, so a reader opened
        // early blocks instead of finding an empty block and returning -1.
        startBlock.isWriting = true;
    }

    /**
     * A block whose isWriting is false no longer changes, and its nextBlock is already linked
     * unless isFinal is set.
     */
    public static class DataBlock {
        public static final int BLOCK_SIZE = 1024;
        byte[] buffer = new byte[BLOCK_SIZE];
        DataBlock nextBlock = null;
        /**
         * Count of valid bytes: BLOCK_SIZE in every block except possibly the final one.
         */
        private int dataEnd = 0;
        public boolean isFinal = false;
        /**
         * Volatile, as the writer clears it without holding the block's monitor.
         */
        public volatile boolean isWriting = false;
    }

    public OutputStream getOutputStream() {
        return new OutputStream() {

            DataBlock dataBlock = startBlock;

            @Override
            public void write(int b) throws IOException {
                int blockSize = dataBlock.buffer.length;

                // The next block is linked only when a byte needs it, so a block left exactly full
                // stays in the writing state until more data arrives or close is called.
                if (dataBlock.dataEnd >= blockSize) {
                    DataBlock newDataBlock = new DataBlock();
                    newDataBlock.isWriting = true;

                    // Link first, then clear the volatile flag, so a reader that sees isWriting
                    // false also sees nextBlock.
                    dataBlock.nextBlock = newDataBlock;
                    dataBlock.isWriting = false;

                    synchronized (dataBlock) {
                        dataBlock.notifyAll();
                    }

                    dataBlock = newDataBlock;
                    startBlock = newDataBlock;
                    blocksCount++;
                }
                dataBlock.buffer[dataBlock.dataEnd] = (byte) b;
                dataBlock.dataEnd++;
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                int blockSize = dataBlock.buffer.length;
                int remainingBlockSize = blockSize - dataBlock.dataEnd;
                // Example: with 1000 bytes in the block and len 100, 24 bytes fill it here, a new
                // block is linked, and the other 76 go through the recursive call.
                int availableLen = Math.min(remainingBlockSize, len);
                System.arraycopy(b, off, dataBlock.buffer, dataBlock.dataEnd, availableLen);
                dataBlock.dataEnd += availableLen;
                if (len > remainingBlockSize) {
                    int remainingLen = len - remainingBlockSize;
                    DataBlock newDataBlock = new DataBlock();
                    newDataBlock.isWriting = true;

                    dataBlock.nextBlock = newDataBlock;
                    dataBlock.isWriting = false;

                    synchronized (dataBlock) {
                        dataBlock.notifyAll();
                    }

                    dataBlock = newDataBlock;
                    blocksCount++;
                    write(b, off + availableLen, remainingLen);
                }
            }

            @Override
            public void close() throws IOException {
                super.close();
                // The current block, possibly empty, becomes the end; woken readers read up to its
                // dataEnd, then return -1.
                dataBlock.isWriting = false;
                dataBlock.isFinal = true;
                synchronized (dataBlock) {
                    dataBlock.notifyAll();
                }
            }
        };
    }

    public InputStream getInputStream() {

        return new InputStream() {
            int pointer = 0;
            DataBlock dataBlock = startBlock;

            @Override
            public int read() throws IOException {
                // A full block is left only after it was waited on, so nextBlock is linked, or is
                // null when the stream ended exactly at a block boundary.
                if (pointer >= DataBlock.BLOCK_SIZE) {
                    dataBlock = dataBlock.nextBlock;
                    pointer = 0;
                }
                DataBlock curBlock = dataBlock;
                if (curBlock == null) {
                    // reached end of stream
                    return -1;
                } else {
                    // Waits on the block's monitor until the writer notifies that the block is
                    // full or closed. The flag is read under the monitor, so that notification
                    // cannot come between the check and the wait.
                    synchronized (curBlock) {
                        while (curBlock.isWriting) {
                            try {
                                curBlock.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Only the final block can end short of BLOCK_SIZE; its end is the stream's.
                    if (pointer >= curBlock.dataEnd) {
                        return -1;
                    }
                    return dataBlock.buffer[pointer++] & 0xFF;
                }
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (b == null) {
                    throw new NullPointerException();
                } else if (off < 0 || len < 0 || len > b.length - off) {
                    throw new IndexOutOfBoundsException();
                } else if (len == 0) {
                    return 0;
                }

                // The first byte goes through read() so that the wait, and any move to the next
                // block, happen there; after that the current block is complete and can be copied
                // in bulk.
                int firstValue = read();
                if (firstValue == -1)
                {
                    return -1;
                }
                b[off] = (byte) firstValue;
                off++;
                len--;

                int remainingBlockSize = dataBlock.dataEnd - pointer;
                int availableLen = Math.min(remainingBlockSize, len);
                System.arraycopy(dataBlock.buffer, pointer, b, off, availableLen);
                pointer += availableLen;
                // The recursion waits for further blocks, so this returns only when len bytes are
                // filled or the stream ends; a -1 from it counts as zero. Example: pointer 1,
                // dataEnd 1024, len 1999 left: 1023 are copied here and 976 requested recursively.
                if (len > remainingBlockSize) {
                    int remainingLen = len - remainingBlockSize;
                    return availableLen + 1 + Math.max(read(b, off + availableLen, remainingLen), 0);
                }
                else {
                    return availableLen + 1;
                }
            }
        };
    }

}
