/*
 * Fixed-capacity FIFO of shorts backed by an array twice the capacity, in which each slot i is
 * mirrored at i + capacity. Writers advance writePos and grow available. Readers locate the oldest
 * element as writePos - available, wrapped into the ring, and consume by shrinking available.
 * Because of the mirror, any run of up to capacity elements that starts inside the ring is
 * contiguous, so a bulk read needs one copy.
 */
package com.zenbenex.cbline.talk_engine.audio;

public class RingBufferShort {

    public short[] elements = null;
    /**
     * Полный размер ёмкости кольцевого буфера
     */
    private int capacity = 0;
    /**
     * Текущий индекс записи в кольцевой массив
     */
    private volatile int writePos = 0;
    /**
     * Число элементов, доступных для чтения
     */
    private volatile int available = 0;

    public RingBufferShort(int fullCapacity) {
        this.capacity = fullCapacity;
        //Двойной размер массива - часть его данных повторяется для зацикленности
        elements = new short[capacity * 2];
    }

    public void reset() {
        writePos = 0;
        available = 0;
    }

    public int capacity() {
        return capacity;
    }

    public int available() {
        return available;
    }

    public int remainingCapacity() {
        return capacity - available;
    }

    public boolean write(short value) {
        if (available < capacity) {
            // write(short) wraps only before the next write, so writePos can rest at capacity
            // between calls; writePos - available still lands inside the ring.
            if (writePos >= capacity) {
                writePos = 0;
            }
            elements[writePos] = value;
            elements[writePos + capacity] = value;

            writePos++;
            available++;
            return true;
        } else return false;
    }

    /**
     * len must be at most remainingCapacity(); unlike write(short), this method does not test for
     * fullness.
     */
    public void write(short[] buffer, int offset, int len) {

        // Example with capacity 8, writePos 6 and len 4: slots 6..9 get b0..b3 (slots 8 and 9
        // mirror 0 and 1), mirror slots 14 and 15 get b0 and b1, and slots 0 and 1 get b2 and b3;
        // writePos becomes 2.
        int maxPartLen = Math.min(len, elements.length - writePos);
        int repeatingParLen = Math.min(len, elements.length / 2 - writePos);
        System.arraycopy(buffer, offset, elements, writePos, maxPartLen);
        System.arraycopy(buffer, offset, elements, writePos + elements.length / 2, repeatingParLen);

        int overfillingElements = len - repeatingParLen;

        if (overfillingElements > 0) {
            System.arraycopy(buffer, offset + repeatingParLen, elements, 0, overfillingElements);
        }

        writePos = (writePos + len) % capacity;
        available += len;
    }

    public int read(short[] buffer, int offset, int len) {
        int partLen = Math.min(len, available);

        // As in read(), a start before the beginning of the ring is taken from its end.
        int readPosition = writePos - available;
        if (readPosition < 0) {
            readPosition += capacity;
        }
        // Example: capacity 8, writePos 2 and available 5 give readPosition 5, and slots 5..9 hold
        // ring elements 5, 6, 7, 0, 1 through the mirror.
        System.arraycopy(elements, readPosition, buffer, offset, partLen);

        available -= partLen;
        return partLen;
    }

    public short read() {
        // On an empty buffer this returns 0 and changes nothing; check available() to tell this
        // case from a stored zero.
        if (available == 0)
            return 0;

        int readPosition = writePos - available;
        if (readPosition < 0) {
            //Позиция чтения перешла через начало кольца
            readPosition += capacity;
        }

        short value = elements[readPosition];
        available--;
        return value;
    }

    /**
     * Returns the backing array itself, mirror half included.
     */
    public short[] getElements() {
        return elements;
    }

    public int getWritePos() {
        return writePos;
    }

    public int getAvailable() {
        return available;
    }

    /**
     * The read position is derived as writePos - available, so lowering available discards the
     * oldest elements.
     */
    public void setAvailable(int available) {
        this.available = available;
    }
}
