/*
 * Drives DeviceManager's firmware-update state machine only through getFrameByParsingResponse,
 * feeding it three-byte replies and checking the frame it returns each time, or null once it
 * stops. setFirmwareUpdateData starts each transfer on the shared manager instance; a start ACK
 * then yields the first page header. The first test follows a whole image through headers, data
 * chunks and the end frame. The second counts NAK retries at chunk, page and header level, and the
 * third checks the byte-sum command checksum.
 */
package com.zalsaren.spirobanksmartsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zalsaren.HexUtility;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The firmware update's frames and the device's replies, without a link. */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerFrameTest {

    private final DeviceManager manager = DeviceManager.getInstance(RuntimeEnvironment.getApplication());

    /** A reply: ACK (6) or NAK (21), the stage (0 header, 6 page, 0xFF chunk), XOR checksum. */
    private byte[] answer(int type, int stage) {
        // The third byte makes the XOR of all three zero: an ACK for a header is {6, 0, 6}, and an
        // ACK for a chunk is {6, 0xFF, 0xF9}.
        return manager.getFrameByParsingResponse(new byte[]{(byte) type, (byte) stage, (byte) (type ^ stage)});
    }

    /** Reference CRC-16 (polynomial 0x1021, initial 0, MSB first). */
    private static int crc16(byte[] data, int from, int length) {
        // Each byte is XORed into the high byte and shifted out bit by bit, applying 0x1021 when
        // the top bit was set; the mask keeps 16 bits.
        int crc = 0;
        for (int i = from; i < from + length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int j = 0; j < 8; j++) crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1) & 0xFFFF;
        }
        return crc;
    }

    @Test
    public void imageGoesOutAsCrcPagesOfChunksThenTheEndFrame() {
        // 0x31C3 is the standard check value of CRC-16/XMODEM for "123456789", so the reference is
        // confirmed before it judges the manager.
        assertEquals(0x31C3, crc16("123456789".getBytes(), 0, 9));
        // The 300-byte image is expected to go out padded with 0xFF to 384 bytes, three 128-byte
        // pages.
        byte[] padded = new byte[384];
        for (int i = 0; i < 300; i++) padded[i] = (byte) (i * 7 + 3);
        Arrays.fill(padded, 300, 384, (byte) 0xFF);
        manager.setFirmwareUpdateData(Arrays.copyOf(padded, 300));

        ByteArrayOutputStream received = new ByteArrayOutputStream();
        StringBuilder kinds = new StringBuilder();
        // A chunk-stage ACK stands for the accepted start command and returns the first page
        // header.
        byte[] frame = answer(6, 0xFF); // the start command accepted
        while (frame != null) {
            assertEquals(DeviceManager.FRAME_LENGTH, frame.length);
            byte xor = 0;
            for (byte b : frame) xor ^= b;
            // Every frame's bytes XOR to zero, the same rule the replies follow.
            assertEquals(0, xor);
            if (frame[0] == 9) {
                // Each finished page adds 'H' plus eight chunk digits, nine characters. After the
                // first page kinds has length 9, so page is 1.
                int page = kinds.length() / 9;
                kinds.append('H');
                // Byte 4 numbers pages from 1 and byte 5 counts down from 254; bytes 1 and 2 hold
                // the page CRC, high byte first.
                assertEquals(page + 1, frame[4]);
                assertEquals((byte) (254 - page), frame[5]);
                assertEquals(crc16(padded, page * 128, 128), ((frame[1] & 0xFF) << 8) | (frame[2] & 0xFF));
                frame = answer(6, 0);
            } else if (frame[0] == 10) {
                kinds.append('E');
                assertEquals(4, frame[1]);
                frame = answer(6, 0xFF);
            } else {
                // Chunks 1 to 8 each carry 16 data bytes from byte 1, 128 per page. The reply to
                // chunk 8 uses the page stage 6, the others the chunk stage.
                kinds.append(frame[0]);
                received.write(frame, 1, 16);
                frame = answer(6, frame[0] == 8 ? 6 : 0xFF);
            }
        }
        assertEquals("H12345678H12345678H12345678E", kinds.toString());
        assertArrayEquals(padded, received.toByteArray());
        // The ACK to the end frame returns null, which ends the loop and must leave the status
        // complete.
        assertEquals(Device.UpdateStatus.UpdateComplete, manager._firmwareUpdateStatus);
    }

    @Test
    public void naksResendUpToTheRetryLimit() {
        // 256 zero bytes make two pages, so a second chunk exists to test the reset of the retry
        // count.
        byte[] image = new byte[256];
        manager.setFirmwareUpdateData(image);
        byte[] header = answer(6, 0xFF);
        byte[] chunk1 = answer(6, 0);
        // A wrong checksum is ignored; a chunk NAK resends the chunk and an ACK clears the count.
        assertNull(manager.getFrameByParsingResponse(new byte[]{21, -1, 0}));
        for (int i = 0; i < DeviceManager.MAX_CHUNK_RETRY; i++) assertArrayEquals(chunk1, answer(21, 0xFF));
        // The ACK resets the count, so chunk 2 gets the full MAX_CHUNK_RETRY resends again.
        byte[] chunk2 = answer(6, 0xFF);
        assertEquals(2, chunk2[0]);
        for (int i = 0; i < DeviceManager.MAX_CHUNK_RETRY; i++) assertArrayEquals(chunk2, answer(21, 0xFF));
        // One NAK beyond the limit ends the transfer with null.
        assertNull(answer(21, 0xFF));
        assertEquals(Device.UpdateStatus.UpdateError, manager._firmwareUpdateStatus);

        // A page NAK restarts the page from its header.
        manager.setFirmwareUpdateData(image);
        answer(6, 0xFF);
        for (int i = 0; i < DeviceManager.MAX_PAGE_RETRY; i++) {
            // Each page NAK brings back the header, and the header's ACK brings back chunk 1 of
            // that page.
            assertArrayEquals(header, answer(21, 6));
            assertArrayEquals(chunk1, answer(6, 0));
        }
        assertEquals(Device.UpdateStatus.UpdateInProgress, manager._firmwareUpdateStatus);
        assertNull(answer(21, 6));
        assertEquals(Device.UpdateStatus.UpdateError, manager._firmwareUpdateStatus);

        // A header NAK resends the header, counted as a chunk retry.
        manager.setFirmwareUpdateData(image);
        answer(6, 0xFF);
        // A NAK at the header stage returns the header itself.
        for (int i = 0; i < DeviceManager.MAX_CHUNK_RETRY; i++) assertArrayEquals(header, answer(21, 0));
        assertNull(answer(21, 0));
        assertEquals(Device.UpdateStatus.UpdateError, manager._firmwareUpdateStatus);
    }

    @Test
    public void commandChecksumIsTheByteSumInTheLastByte() {
        // The update's final command carries its sum already.
        assertArrayEquals(HexUtility.hexStringToByteArray("00B21234560000000000000000000000004E"),
                manager.appendChecksumToCommand(HexUtility.hexStringToByteArray("00B212345600000000000000000000000000")));
        // The last byte becomes the low byte of the sum of the others: 0x80 + 0x90 + 5 = 0x115
        // gives 0x15. For the first command, 0xB2 + 0x12 + 0x34 + 0x56 = 0x14E gives 0x4E.
        assertArrayEquals(new byte[]{(byte) 0x80, (byte) 0x90, 5, 0x15},
                manager.appendChecksumToCommand(new byte[]{(byte) 0x80, (byte) 0x90, 5, 0}));
    }
}
