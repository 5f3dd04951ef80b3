/*
 * Tests Wallet's route detection, password check and each prepared action, on accounts built by
 * helpers. keyed() makes a record whose stored key is the one PASSWORD derives, by asking
 * Wallet.publicKey, so the tests need no fixed hashes. Transactions are matched against the layout
 * wallet*amount_receiver,gas$field0~field1%field2; and signature() extracts field0 so the hash
 * chain can be checked: hashing a signature twice must give the previous signature, or the
 * recorded key at counter 0. refused() collects the message of each expected
 * IllegalArgumentException.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

final class WalletTest {
    static final char[] PASSWORD = "correct horse".toCharArray();
    /**
     * With counter 0, check reports this key as "setup" and SETUP accepts it. With a nonzero
     * counter, check refuses it.
     */
    static final String PLACEHOLDER = "1234567890abcdef1234567890abcdef1234567890abcdef1234567890abcdef";
    static final String XUID = "2535400000000001";
    /**
     * The seventh dot-separated field is XUID, the same value account() uses as the player, so
     * this block takes the xbox route.
     */
    static final String XBOX = "3000000.a.b.c.d.e." + XUID;
    static final String STEAM = "2000000.a.b.c.d.e.76561198000000001";
    static final String MINECRAFT = "5.116384-21474836485.b.c.d.e.f";

    /**
     * The player is always XUID and the wallet "w". The balance goes through toString, so both int
     * and BigInteger work.
     */
    static Wallet.Account account(String firstBlock, Object balance, int count, String key) {
        return new Wallet.Account(XUID, "w", balance.toString(), count, firstBlock, key);
    }

    // An account whose recorded key is the one PASSWORD derives at this counter.
    static Wallet.Account keyed(String firstBlock, Object balance, int count) {
        // The inner account, with an empty key, only supplies the first block and counter for
        // which publicKey derives the key.
        return account(firstBlock, balance, count,
                Wallet.publicKey(account(firstBlock, balance, count, ""), Wallet.privateKey(PASSWORD)));
    }

    static Wallet.Prepared prepare(Wallet.Account account, Wallet.Action action,
                                   String amount, String receiver, String gas) {
        return Wallet.prepare(account, PASSWORD, action, amount, receiver, gas, false);
    }

    static String refused(Executable job) {
        return assertThrows(IllegalArgumentException.class, job).getMessage();
    }

    static String signature(String transaction) {
        // The text between '$' and '~', which is field0.
        return transaction.substring(transaction.indexOf('$') + 1, transaction.indexOf('~'));
    }

    static BigInteger coins(long whole) {
        // whole times Wallet.UNIT, as raw units.
        return Wallet.UNIT.multiply(BigInteger.valueOf(whole));
    }

    @Test
    void routesFollowTheFirstMinedBlock() {
        assertEquals(new Wallet.Identity("xbox", XUID), Wallet.identity(account(XBOX, 0, 0, "")));
        assertEquals(new Wallet.Identity("steam", "76561198000000001"), Wallet.identity(account(STEAM, 0, 0, "")));
        // Also the steam route, with the id taken from the second field of this first block.
        assertEquals(new Wallet.Identity("steam", "76561198000000002"),
                Wallet.identity(account("5.76561198000000002.b.c.d.e.f", 0, 0, "")));
        assertEquals(new Wallet.Identity("minecraft", "00000001000040008000000000000005"),
                Wallet.identity(account(MINECRAFT, 0, 0, "")));
        // An Xbox-range record whose seventh field is not the player tries no other route.
        Wallet.Account other = new Wallet.Account("someone", "w", "0", 0, XBOX, PLACEHOLDER);
        assertEquals("unsupported", Wallet.identity(other).kind());
        assertEquals("No supported API route for this historical record. Viewing remains available.",
                refused(() -> prepare(other, Wallet.Action.SETUP, null, null, null)));
    }

    @Test
    void checkComparesThePasswordWithTheRecordedKey() {
        assertEquals("setup", Wallet.check(account(XBOX, 0, 0, PLACEHOLDER), PASSWORD).status());
        assertEquals("Placeholder key with a nonzero counter. Check the wallet record.",
                refused(() -> Wallet.check(account(XBOX, 0, 5, PLACEHOLDER), PASSWORD)));
        assertEquals("match", Wallet.check(keyed(XBOX, 0, 0), PASSWORD).status());
        assertEquals("mismatch", Wallet.check(keyed(XBOX, 0, 0), "wrong".toCharArray()).status());
        String key = keyed(STEAM, 0, 0).publicKey();
        // Keeps the first 63 characters and changes the last. At counter 0, check reports
        // "steam-prefix"; at counter 1 the same key is a mismatch.
        String near = key.substring(0, 63) + (key.endsWith("0") ? "1" : "0");
        assertEquals("steam-prefix", Wallet.check(account(STEAM, 0, 0, near), PASSWORD).status());
        assertEquals("mismatch", Wallet.check(account(STEAM, 0, 1, near), PASSWORD).status());
        assertEquals("mismatch", Wallet.check(account(STEAM, 0, 0, "abc"), PASSWORD).status());
        assertEquals("Enter your KMCoin wallet password. It stays on this device.",
                refused(() -> Wallet.check(keyed(XBOX, 0, 0), new char[0])));
    }

    @Test
    void setupPublishesTheNewKey() {
        Wallet.Prepared xbox = prepare(account(XBOX, 0, 0, PLACEHOLDER), Wallet.Action.SETUP, null, null, null);
        // Setup sends 1 raw unit to 21000002 with gas 1. The two unused fields are written as
        // "null", and field2 carries the new key.
        assertEquals("w*1_21000002,1$null~null%" + keyed(XBOX, 0, 0).publicKey() + ";", xbox.transaction());
        assertEquals(List.of(new Wallet.Output("Xbox Bio - complete transaction on its own line",
                xbox.transaction())), xbox.outputs());
        Wallet.Prepared steam = prepare(account(STEAM, 0, 0, PLACEHOLDER), Wallet.Action.SETUP, null, null, null);
        assertEquals(List.of(new Wallet.Output("Steam real name - 63 characters",
                keyed(STEAM, 0, 0).publicKey().substring(0, 63))), steam.outputs());
        assertEquals("This wallet already has a key. Initial setup cannot replace it.",
                refused(() -> prepare(keyed(XBOX, 0, 0), Wallet.Action.SETUP, null, null, null)));
    }

    @Test
    void transferSignsWithTheNextLinkOfTheChain() {
        Wallet.Account first = keyed(XBOX, 100, 0);
        String transaction = prepare(first, Wallet.Action.TRANSFER, "90", "7", "10").transaction();
        // A transfer fills only field0; field1 and field2 stay "null".
        assertTrue(transaction.matches("w\\*90_7,10\\$[0-9a-f]{64}~null%null;"), transaction);
        assertEquals(first.publicKey(), Wallet.hash(Wallet.hash(signature(transaction))));
        // Counter 1 reveals the link two hashes below counter 0's signature, so hashing it twice
        // returns that signature.
        String second = prepare(keyed(XBOX, 100, 1), Wallet.Action.TRANSFER, "1", "7", "1").transaction();
        assertEquals(signature(transaction), Wallet.hash(Wallet.hash(signature(second))));
        assertEquals("Reserved receiver. Use the appropriate action; validator additions are not supported.",
                refused(() -> prepare(first, Wallet.Action.TRANSFER, "1", "21000001", "1")));
        // 91 + 10 = 101 exceeds the balance of 100, while 90 + 10 = 100 above was accepted.
        assertEquals("Amount plus gas exceeds the current balance.",
                refused(() -> prepare(first, Wallet.Action.TRANSFER, "91", "7", "10")));
        assertEquals("Complete initial key setup before spending.",
                refused(() -> prepare(account(XBOX, 100, 0, PLACEHOLDER), Wallet.Action.TRANSFER, "1", "7", "1")));
    }

    @Test
    void bridgeTakesTenToSixtySevenWholeCoins() {
        Wallet.Account account = keyed(XBOX, coins(100), 0);
        String transaction = prepare(account, Wallet.Action.BRIDGE, coins(10).toString(), null, null).transaction();
        // A bridge goes to 21000001 with a fixed gas of 69 and "KMC" in field1.
        assertTrue(transaction.matches("w\\*" + coins(10) + "_21000001,69\\$[0-9a-f]{64}~KMC%null;"), transaction);
        // 9 and 68 coins fall outside 10 to 67, and 10 coins plus one raw unit is not a whole
        // number of coins.
        for (BigInteger amount : List.of(coins(9), coins(68), coins(10).add(BigInteger.ONE))) {
            assertEquals("Bridge 10-67 whole KMCoin, in multiples of 100,000,000,000,000 raw units.",
                    refused(() -> prepare(account, Wallet.Action.BRIDGE, amount.toString(), null, null)));
        }
        // A balance of exactly 10 coins leaves nothing for the 69 raw units of gas.
        assertEquals("Balance must cover the bridge and 69 raw units of gas.", refused(() -> prepare(
                keyed(XBOX, coins(10), 0), Wallet.Action.BRIDGE, coins(10).toString(), null, null)));
    }

    @Test
    void nativeBridgeInfersTheAmountForSteamWallets() {
        // A balance of 25 coins plus 50 raw units gives an inferred amount of 24 whole coins.
        Wallet.Account steam = keyed(STEAM, coins(25).add(BigInteger.valueOf(50)), 0);
        assertEquals(coins(24), Wallet.nativeBridgeAmount(steam));
        Wallet.Prepared prepared = prepare(steam, Wallet.Action.NATIVE_BRIDGE, null, null, null);
        String transaction = prepared.transaction();
        assertTrue(transaction.startsWith("w*" + coins(24) + "_21000001,69$"), transaction);
        assertEquals(steam.publicKey(), Wallet.hash(Wallet.hash(signature(transaction))));
        // For Steam, the output is the first 63 characters of the signature, not the whole
        // transaction.
        assertEquals(List.of(new Wallet.Output("Steam real name - 63 characters",
                signature(transaction).substring(0, 63))), prepared.outputs());
        assertEquals("Native bridges require a Steam-linked wallet.", refused(() ->
                prepare(keyed(XBOX, coins(25), 0), Wallet.Action.NATIVE_BRIDGE, null, null, null)));
    }

    @Test
    void renewalAtStep999RegistersTheNextCyclesKey() {
        assertEquals("Key renewal is not due at this counter.",
                refused(() -> prepare(keyed(XBOX, 100, 5), Wallet.Action.RENEW, null, null, null)));
        // At counter 999 only RENEW is allowed.
        Wallet.Account due = keyed(XBOX, 100, 999);
        assertEquals("The next transaction must renew your key. Transfers and bridges must wait.",
                refused(() -> prepare(due, Wallet.Action.TRANSFER, "1", "7", "1")));
        Matcher renewal = Pattern.compile("w\\*1_21000002,1\\$(\\w{64})~(\\w{64})%(\\w{64});")
                .matcher(prepare(due, Wallet.Action.RENEW, null, null, null).transaction());
        assertTrue(renewal.matches());
        // field1 hashes once to field0, as in the chain where field1 is the last link.
        assertEquals(renewal.group(1), Wallet.hash(renewal.group(2)));
        assertNotEquals(due.publicKey(), renewal.group(3));
        // The registered key is the one PASSWORD derives once the counter reaches 1000.
        assertEquals("match", Wallet.check(account(XBOX, 100, 1000, renewal.group(3)), PASSWORD).status());
    }

    @Test
    void mismatchedPasswordNeedsUnverifiedPreparation() {
        Wallet.Account account = keyed(XBOX, 100, 0);
        char[] wrong = "wrong".toCharArray();
        assertEquals("Password does not match the recorded key. Check it or explicitly enable unverified preparation.",
                refused(() -> Wallet.prepare(account, wrong, Wallet.Action.TRANSFER, "1", "7", "1", false)));
        // With the flag set, the same request is prepared anyway, but it is marked unverified and
        // its warning starts with UNVERIFIED.
        Wallet.Prepared prepared = Wallet.prepare(account, wrong, Wallet.Action.TRANSFER, "1", "7", "1", true);
        assertFalse(prepared.verified());
        assertTrue(prepared.warning().startsWith("UNVERIFIED"), prepared.warning());
    }
}
