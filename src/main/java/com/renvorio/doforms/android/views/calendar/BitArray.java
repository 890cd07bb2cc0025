package com.renvorio.doforms.android.views.calendar;

import java.io.Serializable;

/**
 * 一个简洁的二进制数组。数组元素位打包成整数，可根据需要增长。
 * type 为 0 时用作日历事件：size 为文字颜色，bits 为事件文字。
 */
public final class BitArray {

    /**
     * Type 0 is an event holder: bits is the text String and size is a colour. Type 1 is a bit
     * array: bits is an int[] of 32-bit words and size is the bit count. Bit methods cast bits to
     * int[], so they only work on type 1.
     */
    public final int type;

    public int size;
    public Serializable bits;

    public BitArray(final int size) {
        type = 1;
        this.size = size;
        // Words needed, rounded up: size 33 gives 2 words.
        bits = new int[size + 31 >> 5];
    }

    /**
     * type 为 1 时创建一个空的BitArray
     */
    public BitArray(final int type, final byte ind) {
        // Type 0 leaves bits null and size 0 for the caller to fill.
        this.type = type;
        switch (type) {
            case 0: {
                break;
            }
            case 1: {
                this.size = 0;
                this.bits = new int[1];
                break;
            }

        }
    }

    /**
     * 获取下一个。根据位设定从比特关键的起始位置的最小指数
     *
     * @return the next set bit, or the size of the array if no bits are set
     */
    public int getNextSet(final int from) {
        if (from >= size) {
            return size;
        }
        // Word index and bit within the word: from 37 is word 1, bit 5. The mask then drops bits 0
        // to 4 of that word.
        int bitsOffset = from >> 5;
        int currentBits = ((int[]) bits)[bitsOffset];
        // mask off lesser bits first
        currentBits &= ~((1 << (from & 0x1F)) - 1);
        while (currentBits == 0) {
            if (++bitsOffset == ((int[]) bits).length) {
                return size;
            }
            currentBits = ((int[]) bits)[bitsOffset];
        }
        final int result = (bitsOffset << 5) + Integer.numberOfTrailingZeros(currentBits);
        // Spare bits past size in the last word can be set, so the result is clamped to size.
        return result > size ? size : result;
    }

    /**
     * Gets the next unset.
     *
     * @param from the from
     * @return the next unset
     */
    public int getNextUnset(final int from) {
        if (from >= size) {
            return size;
        }
        int bitsOffset = from >> 5;
        // Inverted so the same scan finds zeros. High bits past size in the last word read as
        // unset, hence the clamp to size.
        int currentBits = ~((int[]) bits)[bitsOffset];
        // mask off lesser bits first
        currentBits &= ~((1 << (from & 0x1F)) - 1);
        while (currentBits == 0) {
            if (++bitsOffset == ((int[]) bits).length) {
                return size;
            }
            currentBits = ~((int[]) bits)[bitsOffset];
        }
        final int result = (bitsOffset << 5) + Integer.numberOfTrailingZeros(currentBits);
        return result > size ? size : result;
    }

    /**
     * 设置一个比特
     *
     * @param i bit to set
     */
    public void set(final int i) {
        ((int[]) bits)[i >> 5] |= (1 << (i & 0x1F));
    }

    /**
     * 获取一个比特
     *
     * @return true, if the bit at i is set; false, otherwise
     */
    public boolean get(final int i) {
        // Neither get nor set checks i against size. Only the array length bounds it.
        return (((int[]) bits)[i >> 5] & (1 << (i & 0x1F))) != 0;
    }

    /**
     *     Returns true if all the bits from {@code start} to {@code end} in this array are unset.
     *
     * @param start first range to check; inclusive.
     * @param end   end of range to check; exclusive.
     * @return true of all bits started at start and ended at end are unset.
     * false, otherwise.
     */
    public boolean isRangeClear(final int start, final int end) {
        if (end < start) {
            throw new IllegalArgumentException();
        }
        if (end == start) {
            return true;// empty range matches
        }
        final int last = end - 1;
        // Example: start 3 and end 40 check word 0 over bits 3 to 31 and word 1 over bits 0 to 7,
        // since last is 39.
        final int firstInt = start >> 5;
        final int lastInt = last >> 5;
        for (int i = firstInt; i <= lastInt; i++) {
            final int firstBit = i > firstInt ? 0 : start & 0x1F;
            final int lastBit = i < lastInt ? 31 : last & 0x1F;
            int mask;
            if (firstBit == 0 && lastBit == 31) {
                mask = -1;
            } else {
                mask = 0;
                for (int j = firstBit; j <= lastBit; j++) {
                    mask |= 1 << j;
                }
            }

            // Return false if we're looking at a word with any bit set and masked
            if ((((int[]) bits)[i] & mask) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds the bit.
     *
     * @param bit the bit
     */
    public void addBit(final boolean bit) {
        // Grows before writing. The new bit goes at index size.
        ensureCapacity(size + 1);
        if (bit) {
            ((int[]) bits)[size >> 5] |= (1 << (size & 0x1F));
        }
        size++;
    }

    /**
     * 追加位
     *
     * @param value   值
     * @param numBits numBits - num bits
     */
    public void appendBits(final int value, final int numBits) {
        // numBits 0 appends nothing, and 32 takes the whole int.
        if (numBits < 0 || numBits > 32) {
            throw new IllegalArgumentException("Num bits must be between 0 and 32");
        }
        ensureCapacity(size + numBits);
        // The most significant of the numBits goes first: value 5 with numBits 3 appends 1, 0, 1.
        for (int numBitsLeft = numBits; numBitsLeft > 0; numBitsLeft--) {
            addBit(((value >> (numBitsLeft - 1)) & 0x01) == 1);
        }
    }

    /**
     * 确保capacity
     *
     * @param size the size
     */
    public void ensureCapacity(final int size) {
        // Capacity in bits is words*32. It grows to exactly enough words and never shrinks.
        if (size > ((int[]) bits).length << 5) {
            final int[] newBits = new int[size + 31 >> 5];
            System.arraycopy(bits, 0, newBits, 0, ((int[]) bits).length);
            bits = newBits;
        }
    }

    /**
     * 反向数组
     */
    public void reverse() {
        // Bit i takes bit size-1-i. Bits beyond size come out clear in the new array.
        final int[] newBits = new int[((int[]) bits).length];
        for (int i = 0; i < size; i++) {
            if (get(size - i - 1)) {
                newBits[i >> 5] |= 1 << (i & 0x1F);
            }
        }
        bits = newBits;
    }

    @Override
    public String toString() {
        switch (type) {
            case 0: {
                return super.toString();
            }
            case 1: {
                // A space goes before every group of 8 bits: size 10 with only bit 0 set gives "
                // X....... ..".
                final StringBuilder result = new StringBuilder(size);
                for (int i = 0; i < size; i++) {
                    if ((i & 0x07) == 0) {
                        result.append(' ');
                    }
                    result.append(get(i) ? 'X' : '.');
                }
                return result.toString();
            }
        }
        return super.toString();

    }
}
