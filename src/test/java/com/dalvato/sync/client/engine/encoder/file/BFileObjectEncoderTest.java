package com.dalvato.sync.client.engine.encoder.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvato.sync.client.engine.parser.WbXmlWriter;
import com.dalvato.utils.BUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A file object as BFileConnector sends it, chunk by chunk, and as BGetConnector and
 * BFileConnector read it back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BFileObjectEncoderTest {

    private static final byte[] BODY = new byte[3000];

    static {
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) (i * 31);
        }
    }

    private static BFileObjectEncoder encoder(long a_Offset) {
        BFileObjectEncoder encoder = new BFileObjectEncoder();
        encoder.setName("plage été.jpg");
        encoder.setModificationDate(1300000000000L);
        encoder.setSize(BODY.length);
        encoder.setMetaData(2, "Plage", "Vacances", new String[] { "mer", "sable" }, 1);
        encoder.setBody(new ByteArrayInputStream(BODY), a_Offset);
        return encoder;
    }

    /** Each chunk is exactly as long as getEncodedSize predicted. */
    private static List<byte[]> chunks(BFileObjectEncoder a_Encoder, int a_ChunkSize) throws Exception {
        List<byte[]> chunks = new ArrayList<byte[]>();
        do {
            a_Encoder.setAvailableSize(a_ChunkSize);
            int predicted = a_Encoder.getEncodedSize();
            WbXmlWriter writer = new WbXmlWriter(predicted);
            a_Encoder.encode(writer);
            assertEquals(predicted, writer.getLength());
            chunks.add(writer.getData());
        } while (a_Encoder.moreData());
        return chunks;
    }

    private static byte[] concat(List<byte[]> a_Chunks, int a_From, int a_To) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = a_From; i < a_To; i++) {
            out.write(a_Chunks.get(i), 0, a_Chunks.get(i).length);
        }
        return out.toByteArray();
    }

    @Test
    public void encodedFileParsesBackWholeAndInTwoPieces() throws Exception {
        List<byte[]> whole = chunks(encoder(0), 100000);
        assertEquals(1, whole.size());
        BFileObjectParser parser = new BFileObjectParser(0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        parser.setOutput(out);
        parser.parse(whole.get(0), false);
        parser.resume();
        assertEquals("plage été.jpg", parser.getName());
        assertEquals(BUtils.dateToUTC(1300000000000L), parser.getModified());
        assertEquals(BODY.length, parser.getSize());
        assertArrayEquals(BODY, out.toByteArray());

        // First chunk = header and the start of the body, the other chunks raw body bytes: the
        // parser stops at Size so the output can be set, then takes the rest as it comes.
        List<byte[]> chunks = chunks(encoder(0), 1000);
        assertEquals(4, chunks.size());
        parser = new BFileObjectParser(0);
        parser.parse(chunks.get(0), false);
        assertEquals(BODY.length, parser.getSize());
        out = new ByteArrayOutputStream();
        parser.setOutput(out);
        parser.resume();
        assertTrue(out.size() > 0 && out.size() < 1000);
        parser.resume(concat(chunks, 1, chunks.size()));
        assertArrayEquals(BODY, out.toByteArray());
        assertEquals(BODY.length, parser.getSizeReceive());
        assertArrayEquals(concat(whole, 0, 1), concat(chunks, 0, chunks.size()));
    }

    @Test
    public void resumedSendStartsWithShortHeaderAtOffset() throws Exception {
        BFileObjectEncoder encoder = encoder(1200);
        List<byte[]> chunks = chunks(encoder, 1000);
        assertEquals(2, chunks.size());
        assertFalse(encoder.moreData());
        BFileObjectParser parser = new BFileObjectParser(1200);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        parser.parse(chunks.get(0), false);
        assertEquals(null, parser.getName());
        assertEquals(BODY.length - 1200, parser.getSize());
        parser.setOutput(out);
        parser.resume();
        parser.resume(chunks.get(1));
        assertArrayEquals(Arrays.copyOfRange(BODY, 1200, BODY.length), out.toByteArray());
        assertEquals(BODY.length, parser.getSizeReceive());
    }
}
