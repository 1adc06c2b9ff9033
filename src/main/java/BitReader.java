/**
 * Reads a byte array one bit at a time, most significant bit first, by shifting the current byte
 * left in mask. Past the last byte every call returns 0, and an empty array fails in the
 * constructor.
 */
final class BitReader
{
    private byte[] buffer;
    private int byteIndex = 0;
    private int bitIndex = 0;
    private byte mask = 0;

    BitReader(byte[] src)
    {
        this.buffer = src;
        this.mask = src[this.byteIndex];
    }

    final int readBit()
    {
        int rbit = this.mask >> 7 & 0x1;
        this.mask = (byte)(this.mask << 1);
        this.bitIndex += 1;
        if (this.bitIndex == 8)
        {
            this.byteIndex += 1;
            if (this.byteIndex > this.buffer.length - 1)
                this.mask = 0;
            else
            {
                this.mask = this.buffer[this.byteIndex];
                this.bitIndex = 0;
            }
        }
        return rbit;
    }
}
