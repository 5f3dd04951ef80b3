/*
 * Hides one semicolon-terminated transaction inside a 64x64 PNG skin and reads it back. read caps
 * input at MAX_BYTES, and every load first passes through validatedPixelsOnly, which checks each
 * chunk and rebuilds the PNG from IHDR, PLTE, tRNS, IDAT and IEND before ImageIO decodes it.
 * encode writes the UTF-8 payload three bytes per pixel into the red, green and blue of the slots
 * laid out by pixel, then runs decode on its own output. decode walks the same slots until the
 * first semicolon byte and re-applies the payload rules.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

final class SkinCodec {
    static final int MAX_BYTES = 1_048_576;
    /**
     * 224 slots of three colour bytes give 672, and decode scans exactly those 224 slots.
     */
    static final int CAPACITY = 672;
    /**
     * Every accepted file must start with these eight bytes, and validatedPixelsOnly writes them
     * at the start of its rebuilt output.
     */
    static final byte[] SIGNATURE = {-119, 80, 78, 71, 13, 10, 26, 10};

    static byte[] read(Path path) throws IOException {
        try (InputStream input = Files.newInputStream(path)) {
            // Reading one byte past the limit detects an oversized file without loading all of it:
            // a result of MAX_BYTES + 1 bytes fails the check below.
            byte[] data = input.readNBytes(MAX_BYTES + 1);
            Wallet.require(data.length <= MAX_BYTES, "Skin PNG exceeds 1 MiB.");
            return data;
        }
    }

    static byte[] payload(String transaction) {
        // The text needs at least two characters, exactly one semicolon as its last character, and
        // no control characters below 32 or from 127 to 159, so line breaks are refused.
        Wallet.require(transaction.length() > 1 && transaction.endsWith(";")
                        && transaction.indexOf(';') == transaction.length() - 1
                        && transaction.chars().noneMatch(character ->
                                character < 32 || character >= 127 && character <= 159),
                "Use one complete transaction ending in a semicolon, without line breaks.");
        byte[] data = transaction.getBytes(StandardCharsets.UTF_8);
        // Decoding back catches text that does not survive UTF-8, such as an unpaired surrogate
        // that getBytes replaces; the limit counts encoded bytes, so a two-byte character uses two
        // of the 672.
        Wallet.require(new String(data, StandardCharsets.UTF_8).equals(transaction) && data.length <= CAPACITY,
                "Invalid transaction text or skin's 672-byte capacity exceeded. Nothing was truncated.");
        return data;
    }

    static byte[] validatedPixelsOnly(byte[] source) {
        // 45 is the smallest layout: 8 signature bytes, a 25-byte IHDR chunk (12 bytes of framing
        // plus 13 of data) and a 12-byte empty IEND.
        Wallet.require(source.length >= 45 && source.length <= MAX_BYTES && Arrays.equals(SIGNATURE, Arrays.copyOf(source, 8)),
                "Choose a PNG skin no larger than 1 MiB.");
        ByteBuffer buffer = ByteBuffer.wrap(source);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.writeBytes(SIGNATURE);
        int offset = 8;
        boolean started = false;
        boolean hasIdat = false;
        // Each chunk is a 4-byte big-endian length, a 4-byte type, the data and a 4-byte CRC,
        // hence 12 bytes of framing.
        while (offset + 12 <= source.length) {
            long length = Integer.toUnsignedLong(buffer.getInt(offset));
            long next = offset + 12L + length;
            // This check runs before any cast, so length stays within the 1 MiB source and the int
            // casts below cannot overflow.
            Wallet.require(next <= source.length, "Truncated PNG.");
            String type = new String(source, offset + 4, 4, StandardCharsets.US_ASCII);
            Wallet.require(type.matches("[a-zA-Z]{4}"), "Invalid PNG chunk.");
            CRC32 crc = new CRC32();
            crc.update(source, offset + 4, 4 + (int) length);
            Wallet.require(crc.getValue() == Integer.toUnsignedLong(buffer.getInt(offset + 8 + (int) length)),
                    "PNG is damaged. Choose the original skin again.");
            if (!started) {
                // IHDR data begins with four-byte width then height, so both must read 64.
                Wallet.require(type.equals("IHDR") && length == 13 && buffer.getInt(offset + 8) == 64
                                && buffer.getInt(offset + 12) == 64,
                        "Only 64x64 Java skins are supported.");
            } else {
                Wallet.require(!type.equals("IHDR"), "Duplicate PNG header.");
            }
            Wallet.require(!type.equals("acTL"), "Animated PNGs are not supported.");
            // Only these chunks are copied; an ancillary chunk, with a lower-case first letter, is
            // checked and dropped, while any other critical chunk is rejected.
            boolean required = List.of("IHDR", "PLTE", "tRNS", "IDAT", "IEND").contains(type);
            Wallet.require(required || Character.isLowerCase(type.charAt(0)), "Unknown critical PNG chunk.");
            if (required) {
                output.write(source, offset, (int) next - offset);
            }
            hasIdat |= type.equals("IDAT");
            if (type.equals("IEND")) {
                // IEND must be empty, end exactly at the last byte and follow at least one IDAT,
                // so trailing bytes are refused.
                Wallet.require(length == 0 && next == source.length && hasIdat, "Invalid PNG ending.");
                return output.toByteArray();
            }
            started = true;
            offset = (int) next;
        }
        // Reached when the bytes run out, or fewer than 12 remain, before an IEND chunk.
        throw new IllegalArgumentException("Incomplete PNG.");
    }

    static BufferedImage load(byte[] source) throws IOException {
        byte[] clean = validatedPixelsOnly(source);
        ImageReader reader = ImageIO.getImageReadersByFormatName("png").next();
        try (MemoryCacheImageInputStream input =
                     new MemoryCacheImageInputStream(new ByteArrayInputStream(clean))) {
            // Metadata is ignored, and the size is read from the header so a wrong size fails
            // before pixel decoding.
            reader.setInput(input, false, true);
            Wallet.require(reader.getWidth(0) == 64 && reader.getHeight(0) == 64,
                    "Only 64x64 Java skins are supported.");
            BufferedImage image = reader.read(0);
            Wallet.require(image != null, "Could not read the skin PNG.");
            return image;
        } finally {
            reader.dispose();
        }
    }

    // Maps a payload slot to a pixel index: the first 32 slots fill rows 16-19 at x 4-11,
    // the rest fill 16 pixels per row from row 20.
    static int pixel(int slot) {
        // Slot 0 gives 1028 (x 4, y 16), slot 31 gives 1227 (x 11, y 19), slot 32 gives 1280 (x 0,
        // y 20) and slot 223, the last decode reads, gives 1999 (x 15, y 31).
        return slot < 32
                ? (16 + slot / 8) * 64 + 4 + slot % 8
                : (20 + (slot - 32) / 16) * 64 + (slot - 32) % 16;
    }

    static byte[] encode(byte[] source, String transaction) throws IOException {
        byte[] data = payload(transaction);
        BufferedImage input = load(source);
        // Copying into a fresh ARGB image gives a known pixel layout whatever type the reader
        // produced.
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, 64, 64, input.getRGB(0, 0, 64, 64, null, 0, 64), 0, 64);
        for (int index = 0; index < data.length; index++) {
            int slot = index / 3;
            int x = pixel(slot) % 64;
            int y = pixel(slot) / 64;
            // Positions 0, 1 and 2 within a slot land in red, green and blue: index 4 is slot 1
            // with shift 8, so it replaces the green of x 5, y 16.
            int shift = 16 - 8 * (index % 3);
            // Alpha is forced to 255 because decode rejects any payload pixel that is not opaque;
            // pixels past the payload keep their colours.
            image.setRGB(x, y, 0xff_00_00_00 | image.getRGB(x, y) & ~(0xff << shift)
                    | (data[index] & 0xff) << shift);
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (MemoryCacheImageOutputStream imageOutput = new MemoryCacheImageOutputStream(output)) {
            Wallet.require(ImageIO.write(image, "png", imageOutput), "Could not write PNG.");
        }
        byte[] result = output.toByteArray();
        // Decoding the written bytes, including load's validation, proves the round trip before
        // anything is returned.
        Wallet.require(decode(result).equals(transaction), "Skin verification failed; no output prepared.");
        return result;
    }

    static String decode(byte[] source) throws IOException {
        BufferedImage image = load(source);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int slot = 0; slot < 224; slot++) {
            int rgb = image.getRGB(pixel(slot) % 64, pixel(slot) / 64);
            Wallet.require(rgb >>> 24 == 255, "Transaction pixels must be opaque.");
            for (int byteIndex = 0; byteIndex < 3; byteIndex++) {
                int current = rgb >>> 16 - byteIndex * 8 & 0xff;
                bytes.write(current);
                // Stopping at the first semicolon byte is sound for UTF-8 because every byte of a
                // multi-byte character is 128 or above, so only a real semicolon matches.
                if (current == ';') {
                    // The strict decoder throws on malformed bytes instead of substituting, and
                    // payload then re-checks the text rules and the 672-byte limit.
                    String transaction = StandardCharsets.UTF_8.newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT)
                            .decode(ByteBuffer.wrap(bytes.toByteArray()))
                            .toString();
                    payload(transaction);
                    return transaction;
                }
            }
        }
        // Reached when none of the 672 bytes in the 224 slots is a semicolon.
        throw new IllegalArgumentException("No complete transaction found in this skin.");
    }
}
