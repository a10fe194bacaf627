package host;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * The local servers' stand-in for rendered map images and tiles, which are a renderer's work: a
 * plain PNG of the asked size in one opaque colour that the request's key decides, so that a test
 * can tell two tiles or two exports apart.
 */
public final class PlainImage {

    private PlainImage() {
    }

    /** The colour (0xRRGGBB) that the key gives; keys that differ a little give far colours. */
    public static int colour(String key) {
        int h = key.hashCode() * 0x9E3779B1;
        return (h ^ (h >>> 16)) & 0xFFFFFF;
    }

    /** Answers with the PNG, and an ETag that names its colour. */
    public static void send(HttpExchange exchange, int width, int height, String key) throws IOException {
        exchange.getResponseHeaders().set("ETag", Integer.toHexString(colour(key)));
        LocalServer.send(exchange, 200, "image/png", png(width, height, colour(key)));
    }

    public static byte[] png(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(pixels)) {
            byte[] row = new byte[1 + 3 * width];
            for (int x = 0; x < width; x++) {
                row[1 + 3 * x] = (byte) (rgb >> 16);
                row[2 + 3 * x] = (byte) (rgb >> 8);
                row[3 + 3 * x] = (byte) rgb;
            }
            for (int y = 0; y < height; y++) {
                deflate.write(row);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(width);
        h.writeInt(height);
        // 8 bits per channel, RGB, deflate, no filter, no interlace
        h.write(new byte[] {8, 2, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
