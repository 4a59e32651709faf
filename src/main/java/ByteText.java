/**
 * Holds a text as a byte array that each constructor fills through Dispatcher.copyBytesInto, from
 * another text, from raw bytes or from a number written in decimal. The fixed-point constructor
 * instead appends a sign, the whole digits, a point and two fraction digits one after another.
 */
public final class ByteText 
{ 
    public byte [] bytes;

     public ByteText(ByteText text)
     {
	  Dispatcher.copyBytesInto(text.bytes, 0,  (Helper.stringLength(text.bytes)), this);
     }
     public ByteText()
     {
	  byte [] tmp = new byte[16];
	  // writeDecimal returns where its digits start, and the copy takes tmp from there to its end,
	  // so the length is 16 - start.
	  final int start = Dispatcher.writeDecimal(tmp, 1);
	  Dispatcher.copyBytesInto(tmp, start, 16 - start, this);
     }

     public ByteText(ByteText text, int offset, int length)
     {
	  Dispatcher.copyBytesInto(text.bytes, offset, length, this);
     }

     public ByteText(byte ignored)
     {
	  // Zero bytes are copied, so the text starts empty.
	  Dispatcher.copyBytesInto(new byte[]{0}, 0, 0, this);
     }

     public ByteText( int value, byte ignored)
     {
	  byte [] tmp = new byte[16];
	  final int start = Dispatcher.writeDecimal(tmp, value);
	  Dispatcher.copyBytesInto(tmp, start, 16 - start, this);
     }

     public ByteText( char ignored)
     {
	  byte [] tmp = new byte[16];
	  // Gives the decimal text of 0, in the same way as the no-argument form gives that of 1.
	  final int start = Dispatcher.writeDecimal(tmp, 0);
	  Dispatcher.copyBytesInto(tmp, start, 16 - start, this);
     }

     public ByteText( byte [] bytes)
     {
	  Dispatcher.copyBytesInto(bytes, 0, Helper.stringLength(bytes), this);
     }

    public final boolean equals(Object object)
    {
        // Board.sameKey decides equality, and anything that is not a ByteText, null included, is
        // unequal.
        if((object instanceof ByteText))
        {
            final ByteText other = (ByteText)object;
            return Board.sameKey(other, this);
        } else
        {
            return false;
        }
    }

    // Formats a 16.16 fixed-point value with two decimal digits.
    public ByteText(int fixedPoint)
    {
        Dispatcher.copyInto(Engine.textFromString(""), this);
        final boolean isNegative = fixedPoint < 0;
        if(isNegative)
        {
            fixedPoint = -fixedPoint;
        }
        final int wholePart = fixedPoint >> 16;
        final int[] fraction = new int[2];
        // Each step multiplies the leftover fraction by ten and keeps the integer part as the next
        // digit, truncating rather than rounding. For -0x18000 the whole part is 1, then 0x8000 *
        // 10 gives the digit 5 and the next step gives 0, so the text is -1.50.
        int remainder = (fixedPoint - (wholePart << 16)) * 10;
        fraction[0] = remainder >> 16;
        for(int i = 1; i < 2; i++)
        {
            remainder = (remainder - (fraction[i - 1] << 16)) * 10;
            fraction[i] = remainder >> 16;
        }

        ByteText sign = new ByteText((byte) 0);
        if(isNegative)
        {
            sign = Engine.textFromString("-");
        } else
        {
            sign = Engine.textFromString("");
        }
        Engine.appendBytes(sign.bytes, this);
        ByteText digits = new ByteText((byte) 0);
        final byte[] tmp = new byte[16];
        final int start = Dispatcher.writeDecimal(tmp, wholePart);
        Dispatcher.copyBytesInto(tmp, start, 16 - start, digits);
        Engine.appendBytes(digits.bytes, this);
        Engine.appendBytes(Engine.textFromString(".").bytes, this);
        // Each fraction digit lies in 0..9, so writing them one at a time gives exactly one
        // character each.
        for(int i = 0; i < 2; i++)
        {
            digits = new ByteText((byte) 0);
            final byte[] tmp2 = new byte[16];
            final int start2 = Dispatcher.writeDecimal(tmp2, fraction[i]);
            Dispatcher.copyBytesInto(tmp2, start2, 16 - start2, digits);
            Engine.appendBytes(digits.bytes, this);
        }

    }
}
