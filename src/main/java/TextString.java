/**
 * Stores text as bytes in one of two layouts and supports appending, placeholder formatting,
 * copying and conversion to a String. The low seven bits of encoding choose the layout: 0 stores
 * each character as two bytes, high byte first, and any other value uses one byte. The top bit
 * marks a buffer that append and clear may change. copyChars moves characters between the layouts,
 * widening single bytes through FontRenderer.mapChar. length counts characters, not bytes.
 */
public final class TextString {
    byte[] data;
    int offset;
    short length;
    byte encoding;

    // Copies len characters and returns the number of bytes written; encoding 0 stores two bytes per character.
    private static int copyChars(byte[] src, int srcIdx, byte[] dst, int dstIdx, short len, int srcEnc, int dstEnc) {
        int byteCount = dstEnc == 0 ? len << 1 : (int) len;
        // The widening path runs when the encodings differ, except that a source of encoding 1
        // going into a one-byte target is copied byte for byte; bytes above 127 are remapped
        // through FontRenderer.mapChar.
        if (srcEnc != dstEnc && (srcEnc != 1 || dstEnc == 0)) {
            short ch;
            for (int pos = srcIdx; pos < srcIdx + len; pos++) {
                if ((ch = (short) (src[pos] & 255)) > 127) {
                    ch = FontRenderer.mapChar(ch);
                }
                dst[dstIdx++] = (byte) (ch >> 8);
                dst[dstIdx++] = (byte) (ch & 255);
            }
        } else {
            System.arraycopy(src, srcIdx, dst, dstIdx, byteCount);
        }
        return byteCount;
    }


    private boolean isChangeable() {
        // Tests the top bit of encoding, which the TextString(int, int) constructor sets.
        if ((this.encoding & -128) == 0) {
            return false;
        }
        return true;
    }


    public final TextString append(TextString str) {
        if (!isChangeable()) {
            return this;
        }
        int ownEncoding = this.encoding & 127;
        int strEncoding = str.encoding & 127;
        // Text in another encoding is accepted only when it is encoding 1 or this buffer is
        // two-byte; otherwise the buffer is returned unchanged.
        if (ownEncoding != strEncoding && strEncoding != 1) {
            if (ownEncoding == 0) {
            } else {
                return this;
            }
        }
        // Writes just after the current characters, so a two-byte buffer at offset 0 holding 3
        // characters continues at byte 6.
        int position = this.offset + (ownEncoding != 0 ? this.length : this.length << 1);
        copyChars(str.data, str.offset, this.data, position, str.length, strEncoding, ownEncoding);
        this.length = (short) (this.length + str.length);
        return this;
    }


    final short charAt(int i) {
        if ((this.encoding & 127) != 0) {
            return (short) (this.data[this.offset + i] & 255);
        }
        // Character i of two-byte text sits at bytes 2i and 2i+1, high byte first, so bytes 0 and
        // 65 give 65.
        int k = this.offset + (i << 1);
        return (short) (((this.data[k] & 255) << 8) | this.data[k + 1] & 255);
    }


    // A backslash followed by a character from '0' to 'Z' inserts the matching argument; a doubled backslash leaves one backslash.
    public final TextString format(TextString[] args) {
        byte srcEncoding = (byte) (this.encoding & Byte.MAX_VALUE);
        TextString textString = new TextString();
        textString.encoding = srcEncoding;
        textString.offset = 0;
        int extraLength = 0;
        int argIndex;
        for (argIndex = 0; argIndex < args.length; argIndex++) {
            if (args[argIndex] != null) {
                // Each argument is taken to replace a two-character placeholder: for A, backslash,
                // 0, B (4 characters) with a 3-character argument, the estimate is 4 + 1 = 5.
                extraLength += args[argIndex].length - 2;
                byte argEncoding;
                // The result switches to two-byte encoding when an argument's encoding differs
                // from the source's and is not 1.
                if ((argEncoding = (byte) (args[argIndex].encoding & Byte.MAX_VALUE)) != textString.encoding && argEncoding != 1) {
                    textString.encoding = (byte) 0;
                }
            }
        }

        int shift = textString.encoding == 0 ? 1 : 0;
        // Arguments shorter than two characters can make the estimate negative, so it is raised to
        // 0.
        if (extraLength < 0) {
            extraLength = 0;
        }


        textString.data = new byte[this.length + extraLength << shift];

        int outPos = 0;
        int segmentStart = 0;
        int srcShift = srcEncoding == 0 ? 1 : 0;
        int index = 0;
        while (index < this.length) {
            // k is the byte index of the character: offset plus index, doubled for two-byte text.
            int k = this.offset + index << srcShift;
            short ch = (short) (srcEncoding == 0 ? ((this.data[k] & 255) << 8) | this.data[k + 1] & 255 : this.data[k] & 255);
            if (ch == 92) {
                short segmentLength = (short) (index - segmentStart);


                // Grows the output only when the copy would overflow it, keeping the outPos bytes
                // already written.
                if (outPos + (segmentLength << shift) > textString.data.length) {
                    byte[] old = textString.data;
                    textString.data = new byte[outPos + (segmentLength << shift)];
                    System.arraycopy(old, 0, textString.data, 0, outPos);
                }


                // Copies the literal text since the last placeholder, up to but not including the
                // backslash.
                outPos += copyChars(this.data, this.offset + (segmentStart << srcShift), textString.data, outPos, segmentLength, srcEncoding, textString.encoding);
                // segmentStart now points at the backslash, so if the next character starts no
                // placeholder, the backslash stays as literal text in the next segment.
                segmentStart = index++;
                if (index < this.length) {
                    k += 1 << srcShift;
                    ch = srcEncoding == 0 ? (short) (((this.data[k] & 255) << 8) | this.data[k + 1] & 255) : (short) (this.data[k] & 255);


                    if (ch == 92) {
                        // Starting the next segment at the second backslash keeps one backslash,
                        // and the index++ below steps past it.
                        segmentStart = index;
                    } else if (ch >= 48 && ch <= 90) {
                        // Character '0' selects args[0]; args must have an entry at that index and
                        // it must not be null.
                        int argIdx = ch - 48;
                        if (outPos + (args[argIdx].length << shift) > textString.data.length) {
                            byte[] old = textString.data;
                            textString.data = new byte[outPos + (args[argIdx].length << shift)];
                            System.arraycopy(old, 0, textString.data, 0, outPos);
                        }


                        outPos += copyChars(args[argIdx].data, args[argIdx].offset, textString.data, outPos, args[argIdx].length, args[argIdx].encoding & 127, textString.encoding);
                        segmentStart = index + 1;
                    }
                }
            }
            index++;
        }


        // Copies whatever follows the last placeholder, including a backslash at the very end.
        short segmentLength = (short) (this.length - segmentStart);
        if (outPos + (segmentLength << shift) > textString.data.length) {
            byte[] old = textString.data;
            textString.data = new byte[outPos + (segmentLength << shift)];
            System.arraycopy(old, 0, textString.data, 0, outPos);
        }

        // Trims the array to the bytes written, so capacity() of the result equals its length.
        if ((index = outPos + copyChars(this.data, this.offset + (segmentStart << srcShift), textString.data, outPos, segmentLength, srcEncoding, textString.encoding)) < textString.data.length) {
            byte[] old = textString.data;
            textString.data = new byte[index];
            System.arraycopy(old, 0, textString.data, 0, index);
        }
        textString.length = (short) (index >> shift);
        return textString;
    }


    public TextString() {
    }


    public TextString(String s) {
        this.encoding = (byte) 1;
        this.offset = 0;
        this.length = (short) s.length();
        this.data = new byte[this.length];
        for (int i = 0; i < this.length; i++) {
            this.data[i] = (byte) s.charAt(i);
        }
    }


    public TextString(char[] chars, int start, int count) {
        this.encoding = (byte) 0;
        this.offset = 0;
        this.length = (short) count;
        this.data = new byte[count << 1];
        for (int k = 0; k < count; k++) {
            this.data[k << 1] = (byte) (chars[start + k] >> 8);
            this.data[(k << 1) + 1] = (byte) (chars[start + k] & 255);
        }
    }


    public TextString(int sizeArray, int i) {
        // Sets only the top bit, marking the buffer changeable; the low bits are 0, so it stores
        // two bytes per character and holds sizeArray characters.
        this.encoding = (byte) -128;
        this.data = new byte[sizeArray << 1];
        this.offset = 0;
        this.length = (short) 0;
    }


    public final String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < this.length; i++) {
            stringBuffer.append((char) charAt(i));
        }
        return stringBuffer.toString();
    }


    public final TextString copy() {
        // Concatenating with an empty one-byte string keeps this string's encoding, so the result
        // holds the same characters in a new array at offset 0, without the changeable bit.
        TextString other = new TextString("");
        byte ownEncoding = (byte) (this.encoding & 127);
        byte otherEncoding = (byte) (other.encoding & 127);
        TextString textString = new TextString();
        textString.length = (short) (this.length + other.length);
        textString.offset = 0;
        if (ownEncoding != otherEncoding && otherEncoding != 1) {
            textString.encoding = (byte) 0;
        } else {
            textString.encoding = ownEncoding;
        }
        textString.data = new byte[textString.encoding == 0 ? textString.length << 1 : (int) textString.length];
        int written = copyChars(this.data, this.offset, textString.data, 0, this.length, ownEncoding, textString.encoding);
        copyChars(other.data, other.offset, textString.data, written, other.length, otherEncoding, textString.encoding);
        return textString;
    }


    public final int capacity() {
        if ((this.encoding & 127) == 0) {
            // Capacity is counted in characters, which is half the bytes for two-byte text.
            return this.data.length >> 1;
        }
        return this.data.length;
    }


    public final int getLength() {
        return this.length;
    }


    public final void clear(int i) {
        if (!isChangeable()) {
            return;
        }
        // Only the length is reset; the bytes stay and are overwritten by later appends.
        this.length = 0;
    }
}
