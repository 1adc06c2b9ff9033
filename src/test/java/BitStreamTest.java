/*
 * Checks that BitWriter and BitReader round-trip bits most significant first, that a trailing
 * partial byte is dropped and reads past the end give 0, and that Compression restores a long
 * input.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BitStreamTest {

   @Test
   public void bitsWrittenAreReadBackMostSignificantFirst() throws Exception {
      int[] bits = {1, 0, 1, 1, 0, 0, 1, 0, 0, 1, 1, 1, 0, 1, 0, 1};
      BitWriter writer = new BitWriter();
      for (int i = 0; i < bits.length; i++) {
         writer.writeBit((byte) bits[i]);
      }
      byte[] bytes = writer.toBytes();
      // The first eight bits, 1 0 1 1 0 0 1 0, fill the first byte from its top bit down.
      assertArrayEquals(new byte[] {(byte) 0xB2, (byte) 0x75}, bytes);
      BitReader reader = new BitReader(bytes);
      for (int i = 0; i < bits.length; i++) {
         assertEquals("bit " + i, bits[i], reader.readBit());
      }
   }

   @Test
   public void partialByteIsDroppedAndReadsPastTheEndGiveZero() throws Exception {
      BitWriter writer = new BitWriter();
      // Eleven bits make one whole byte; the other three never reach the output, so the ninth read
      // finds nothing.
      for (int i = 0; i < 11; i++) {
         writer.writeBit((byte) 1);
      }
      byte[] bytes = writer.toBytes();
      assertEquals(1, bytes.length);
      BitReader reader = new BitReader(bytes);
      for (int i = 0; i < 8; i++) {
         assertEquals(1, reader.readBit());
      }
      assertEquals(0, reader.readBit());
   }

   /** Past about two million bytes the coder's counts are halved, so a long input still decodes. */
   @Test(timeout = 60000)
   public void longInputRoundTrips() {
      byte[] input = new byte[4500000];
      for (int i = 0; i < input.length; i++) {
         input[i] = (byte) (i % 251);
      }
      assertArrayEquals(input, Compression.decompress(Compression.compress(input)));
   }
}
