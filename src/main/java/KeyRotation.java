/**
 * Each cycle's key is the top of a SHA-256 chain over its seed, firstBlock + privateKey + the
 * cycle suffix. Every transaction reveals the link two hashes below the last one, so the chain
 * runs out at step 999 and that transaction must register the next cycle's key.
 */
final class KeyRotation {
    static boolean due(int count) {
        // Wallet.publicKey changes its suffix at count 1000, so the renewal is made at 999.
        return count % 1000 == 999;
    }

    static String[] walletFields(String firstBlock, String privateKey, int count) {
        int step = count % 1000;
        String seed = seed(firstBlock, privateKey, count / 1000);
        // [0] signs this transaction: two hashes give the previous [0], or the key at step 0.
        // [1] hashes once to [0]. Only the renewal sends it: at step 999 it is the last link.
        // [2] is the key Wallet.publicKey gives at count + 1.
        return new String[] {
                Wallet.repeat(seed, 2000 - 2 * step),
                Wallet.repeat(seed, 1999 - 2 * step),
                Wallet.repeat(seed(firstBlock, privateKey, (count + 1) / 1000), 2002)};
    }

    // The same seed as Wallet.publicKey: no suffix in cycle 0.
    private static String seed(String firstBlock, String privateKey, int cycle) {
        return firstBlock + privateKey + (cycle == 0 ? "" : String.valueOf(cycle));
    }

    static String walletTransaction(String wallet, String amount, String receiver, String gas,
                                    String field0, String field1, String field2) {
        // The layout of the setup and bridge literals in Wallet.prepare; concatenation writes a
        // null field as "null".
        return wallet + "*" + amount + "_" + receiver + "," + gas + "$"
                + field0 + "~" + field1 + "%" + field2 + ";";
    }
}
