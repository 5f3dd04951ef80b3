/*
 * Tests that SkinCodec writes a prepared transaction into a PNG skin and reads it back unchanged.
 * It also tests that SkinCodec refuses a skin with no transaction, one of the wrong size, one with
 * a broken checksum, and text that is not a single transaction ending in a semicolon. skin()
 * generates uniform grey images in memory, and the round trip goes through real files in a JUnit
 * temporary folder.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

final class SkinCodecTest {
    // An opaque grey skin: no channel holds the semicolon byte.
    static byte[] skin(int width, int height) throws IOException {
        // ARGB with every pixel set from one array, using the width as the scanline stride.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int[] grey = new int[width * height];
        Arrays.fill(grey, 0xff808080);
        image.setRGB(0, 0, width, height, grey, 0, width);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ImageIO.write(image, "png", output);
        return output.toByteArray();
    }

    @Test
    void minecraftTransactionRoundTripsThroughTheUsersSkin(@TempDir Path folder) throws IOException {
        Wallet.Prepared prepared = WalletTest.prepare(WalletTest.keyed(WalletTest.MINECRAFT, 100, 0),
                Wallet.Action.TRANSFER, "5", "7", "1");
        assertTrue(prepared.skin());
        // The original is written to disk and read back through a path, the same way WalletApp
        // loads a skin.
        Path original = Files.write(folder.resolve("skin.png"), skin(64, 64));
        Path encoded = Files.write(folder.resolve("encoded.png"),
                SkinCodec.encode(SkinCodec.read(original), prepared.transaction()));
        assertEquals(prepared.transaction(), SkinCodec.decode(SkinCodec.read(encoded)));
    }

    @Test
    void skinsWithoutATransactionOrOfAnotherShapeAreRefused() throws IOException {
        assertEquals("No complete transaction found in this skin.",
                WalletTest.refused(() -> SkinCodec.decode(skin(64, 64))));
        assertEquals("Only 64x64 Java skins are supported.",
                WalletTest.refused(() -> SkinCodec.decode(skin(64, 32))));
        // The 8 signature bytes, then IHDR's 4-byte length, 4-byte type and 13 data bytes end at
        // offset 28, so the CRC takes offsets 29 to 32. Flipping one bit there breaks the
        // checksum.
        byte[] damaged = skin(64, 64);
        damaged[32] ^= 1; // the last byte of IHDR's CRC
        assertEquals("PNG is damaged. Choose the original skin again.",
                WalletTest.refused(() -> SkinCodec.decode(damaged)));
        // "a;b;" holds two semicolons, so it is two transactions, not one.
        assertEquals("Use one complete transaction ending in a semicolon, without line breaks.",
                WalletTest.refused(() -> SkinCodec.encode(skin(64, 64), "a;b;")));
    }
}
