package com.zalsaren.spirobanksmartsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.robolectric.RuntimeEnvironment;

import com.zalsaren.HexUtility;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The firmware update's frames and replies, without a link. */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerFrameTest {

    private DeviceManager manager;

    @Before
    public void setUp() {
        manager = DeviceManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /** A device reply: ACK (6), NAK (21) or cancel (24), the stage byte, then the XOR checksum. */
    private static byte[] reply(int type, int stage) {
        byte[] frame = new byte[DeviceManager.FRAME_LENGTH];
        frame[0] = (byte) type;
        frame[1] = (byte) stage;
        for (int i = 0; i < frame.length - 1; i++) frame[frame.length - 1] ^= frame[i];
        return frame;
    }

    private static void assertXor(byte[] frame) {
        byte cs = 0;
        for (int i = 0; i < frame.length - 1; i++) cs ^= frame[i];
        assertEquals(cs, frame[frame.length - 1]);
    }

    /** Reference CRC-16 (polynomial 0x1021, initial 0, MSB first). */
    private static int crc16(byte[] data, int from, int length) {
        int crc = 0;
        for (int i = from; i < from + length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int j = 0; j < 8; j++) crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1) & 0xFFFF;
        }
        return crc;
    }

    @Test
    public void imageGoesOutInPagesWithCrcHeadersAndChunksThenEndFrame() {
        assertEquals(0x31C3, crc16("123456789".getBytes(), 0, 9));
        byte[] image = new byte[300];
        for (int i = 0; i < image.length; i++) image[i] = (byte) (i * 7 + 3);
        byte[] padded = Arrays.copyOf(image, 384);
        Arrays.fill(padded, 300, 384, (byte) 0xFF);

        manager.setFirmwareUpdateData(image);
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        int page = -1;
        int expectedChunk = 1;
        int headers = 0;
        boolean ended = false;
        byte[] answer = reply(6, 0xFF); // the device accepts the start command
        byte[] frame;
        while ((frame = manager.getFrameByParsingResponse(answer)) != null) {
            assertEquals(DeviceManager.FRAME_LENGTH, frame.length);
            assertXor(frame);
            if (frame[0] == 0x09) {
                page = (frame[4] & 0xFF) - 1;
                assertEquals(headers++, page);
                assertEquals((byte) (255 - frame[4]), frame[5]);
                assertEquals(crc16(padded, page * 128, 128), ((frame[1] & 0xFF) << 8) | (frame[2] & 0xFF));
                expectedChunk = 1;
                answer = reply(6, 0x00);
            } else if (frame[0] == 10) {
                assertEquals(4, frame[1]);
                assertEquals((byte) 0xFF, frame[2]);
                ended = true;
                answer = reply(6, 0xFF);
            } else {
                assertEquals(expectedChunk++, frame[0]);
                received.write(frame, 1, 16);
                // The device acknowledges a page's last chunk with a page ACK.
                answer = frame[0] == 8 ? reply(6, 0x06) : reply(6, 0xFF);
            }
        }
        assertEquals(3, headers);
        assertEquals(true, ended);
        assertArrayEquals(padded, received.toByteArray());
        assertEquals(Device.UpdateStatus.UpdateComplete, manager._firmwareUpdateStatus);
    }

    @Test
    public void naksResendUpToTheRetryLimitThenFail() {
        byte[] image = new byte[256];
        Arrays.fill(image, (byte) 0x5A);
        manager.setFirmwareUpdateData(image);
        byte[] header = manager.getFrameByParsingResponse(reply(6, 0xFF));
        byte[] firstChunk = manager.getFrameByParsingResponse(reply(6, 0x00));
        assertEquals(1, firstChunk[0]);

        // A reply with a wrong checksum is ignored.
        byte[] corrupt = reply(21, 0xFF);
        corrupt[17] ^= 1;
        assertNull(manager.getFrameByParsingResponse(corrupt));

        // A chunk NAK resends the same chunk; an ACK clears the count.
        for (int i = 0; i < DeviceManager.MAX_CHUNK_RETRY; i++) {
            assertArrayEquals(firstChunk, manager.getFrameByParsingResponse(reply(21, 0xFF)));
        }
        byte[] secondChunk = manager.getFrameByParsingResponse(reply(6, 0xFF));
        assertEquals(2, secondChunk[0]);
        for (int i = 0; i < DeviceManager.MAX_CHUNK_RETRY; i++) {
            assertArrayEquals(secondChunk, manager.getFrameByParsingResponse(reply(21, 0xFF)));
        }

        // A page NAK restarts the page from its header, up to the page limit.
        for (int i = 0; i < DeviceManager.MAX_PAGE_RETRY; i++) {
            assertArrayEquals(header, manager.getFrameByParsingResponse(reply(21, 0x06)));
            assertArrayEquals(firstChunk, manager.getFrameByParsingResponse(reply(6, 0x00)));
        }
        assertEquals(Device.UpdateStatus.UpdateInProgress, manager._firmwareUpdateStatus);
        assertNull(manager.getFrameByParsingResponse(reply(21, 0x06)));
        assertEquals(Device.UpdateStatus.UpdateError, manager._firmwareUpdateStatus);

        // A header NAK resends the header, and a chunk NAK the chunk, up to the chunk limit.
        manager.setFirmwareUpdateData(image);
        manager.getFrameByParsingResponse(reply(6, 0xFF));
        for (int i = 0; i < DeviceManager.MAX_CHUNK_RETRY; i++) {
            assertArrayEquals(header, manager.getFrameByParsingResponse(reply(21, 0x00)));
        }
        assertNull(manager.getFrameByParsingResponse(reply(21, 0x00)));
        assertEquals(Device.UpdateStatus.UpdateError, manager._firmwareUpdateStatus);
        manager.setFirmwareUpdateData(image);
        manager.getFrameByParsingResponse(reply(6, 0xFF));
        manager.getFrameByParsingResponse(reply(6, 0x00));
        for (int i = 0; i < DeviceManager.MAX_CHUNK_RETRY; i++) {
            assertArrayEquals(firstChunk, manager.getFrameByParsingResponse(reply(21, 0xFF)));
        }
        assertNull(manager.getFrameByParsingResponse(reply(21, 0xFF)));
        assertEquals(Device.UpdateStatus.UpdateError, manager._firmwareUpdateStatus);
    }

    @Test
    public void commandChecksumIsTheByteSumInTheLastByte() {
        assertArrayEquals(new byte[]{(byte) 0x80, (byte) 0x90, 0x05, 0x15},
                manager.appendChecksumToCommand(new byte[]{(byte) 0x80, (byte) 0x90, 0x05, 0x00}));
        // The update's start and final commands carry their sums already.
        for (String command : new String[]{"00801234560000000000000000000000001C", "00B21234560000000000000000000000004E"}) {
            byte[] packet = HexUtility.hexStringToByteArray(command);
            assertArrayEquals(packet.clone(), manager.appendChecksumToCommand(packet));
        }
    }
}
