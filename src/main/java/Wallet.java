/*
 * Prepares transaction text for a wallet record and tells the user where to publish it. prepare is
 * the single path: it classifies firstBlock with identity, derives a private key by double-hashing
 * the password, derives the expected public key by chained SHA-256 over firstBlock, that key and a
 * counter cycle, and compares it with the recorded key in checkDerived. It then validates amounts
 * against the balance, takes key fields from KeyRotation for spending, and assembles the
 * transaction plus output fields for the chosen Action. Every rejection goes through require, so
 * refused input surfaces as IllegalArgumentException with a user message; SkinCodec uses the same
 * helper.
 */
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;

final class Wallet {
    /**
     * Ten to the fourteenth raw units; bridge amounts must be whole multiples of it, and
     * nativeBridgeAmount rounds down to it.
     */
    static final BigInteger UNIT = new BigInteger("100000000000000");

    /**
     * balance is a decimal string parsed with BigInteger where needed, count is the transaction
     * counter, and firstBlock is the dot-separated string that identity expects to split into
     * seven fields.
     */
    record Account(String player, String wallet, String balance, int count,
                   String firstBlock, String publicKey) {}
    record Identity(String kind, String id) {}
    record Check(String status, String expected) {}
    record Output(String label, String value) {}
    record Prepared(String transaction, List<Output> outputs, String instructions,
                    String warning, boolean skin, boolean verified) {}

    enum Action {
        SETUP("Initial key setup"),
        TRANSFER("Regular transfer via Xbox"),
        BRIDGE("Full bridge via Xbox"),
        NATIVE_BRIDGE("Inferred bridge via Steam"),
        RENEW("Renew public key via Xbox");

        final String label;
        Action(String label) { this.label = label; }
        @Override public String toString() { return label; }
    }

    static String hash(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    static String repeat(String value, int times) {
        // Each hex digest is fed back in as text; times of zero returns the value unchanged.
        for (int i = 0; i < times; i++) value = hash(value);
        return value;
    }

    static String privateKey(char[] password) {
        require(password.length != 0, "Enter your KMCoin wallet password. It stays on this device.");
        return hash(hash(new String(password)));
    }

    static String publicKey(Account account, String privateKey) {
        require(account.count >= 0 && account.count < Integer.MAX_VALUE, "Invalid transaction counter.");
        // The cycle changes every 1000 transactions and is appended only when nonzero: count 999
        // appends nothing, count 2500 appends 2.
        int cycle = account.count / 1000;
        return repeat(account.firstBlock + privateKey + (cycle == 0 ? "" : String.valueOf(cycle)), 2002);
    }

    static Check check(Account account, char[] password) {
        return checkDerived(account, privateKey(password));
    }

    /**
     * Returns the first status that applies: setup for the placeholder, match for a
     * case-insensitive exact match, steam-prefix, else mismatch; expected always carries the
     * derived key.
     */
    private static Check checkDerived(Account account, String privateKey) {
        String expected = publicKey(account, privateKey);
        String placeholder = "1234567890abcdef1234567890abcdef1234567890abcdef1234567890abcdef";
        if (account.publicKey.equalsIgnoreCase(placeholder)) {
            require(account.count == 0, "Placeholder key with a nonzero counter. Check the wallet record.");
            return new Check("setup", expected);
        }
        if (account.publicKey.equalsIgnoreCase(expected)) return new Check("match", expected);
        // prepare publishes only expected.substring(0, 63) as a real name for setup, so at counter
        // zero a matching 63-character prefix gets its own status.
        if (account.count == 0 && identity(account).kind.equals("steam")
                && account.publicKey.regionMatches(true, 0, expected, 0, 63)) {
            return new Check("steam-prefix", expected);
        }
        return new Check("mismatch", expected);
    }

    static Identity identity(Account account) {
        // The -1 limit keeps trailing empty fields, so a string ending in a dot still counts
        // toward the seven.
        String[] parts = account.firstBlock.split("\\.", -1);
        if (parts.length != 7) return new Identity("unsupported", "");
        // Only the last seven digits are parsed, so the int cannot overflow: 12003000001 is read
        // as 3000001.
        int year = parts[0].matches("[0-9]+")
                ? Integer.parseInt(parts[0].substring(Math.max(0, parts[0].length() - 7))) : -1;
        // A year in this range commits to the xbox route: if parts[6] is not a canonical number
        // within the 20-digit bound or differs from player, the record is unsupported with no
        // fallback.
        if (year >= 3_000_000 && year <= 3_099_999) {
            String xuid = parts[6];
            if (xuid.matches("[1-9][0-9]{0,19}")
                    && new BigInteger(xuid).compareTo(new BigInteger("18446744073709551615")) <= 0
                    && account.player.equals(xuid)) return new Identity("xbox", xuid);
            return new Identity("unsupported", "");
        }
        // The 7656119 pattern is tried in parts[6] for the 2,0xx,xxx range, then in parts[1] for
        // any year; otherwise parts[1] is read as a packed UUID.
        if (year >= 2_000_000 && year <= 2_099_999 && parts[6].matches("7656119[0-9]{10}")) {
            return new Identity("steam", parts[6]);
        }
        if (parts[1].matches("7656119[0-9]{10}")) {
            return new Identity("steam", parts[1]);
        }
        try {
            return new Identity("minecraft", minecraftUuid(parts[1]));
        } catch (IllegalArgumentException ignored) {
            return new Identity("unsupported", "");
        }
    }

    static String minecraftUuid(String encoded) {
        // Four ints of at most 11 characters each, such as -2147483648, bound the length at 44.
        require(encoded.matches("[-0-9]{4,44}"), "Invalid Minecraft UUID encoding.");
        List<String> candidates = new ArrayList<>();
        splitUuid(encoded, 0, new int[4], 0, candidates);
        // Zero candidates means no valid split, and more than one means the digits read several
        // ways; splitUuid stops once it holds two.
        require(candidates.size() == 1,
                "Minecraft identity is missing or ambiguous in the first-mined block.");
        return candidates.get(0);
    }

    // Splits the digits into four canonical ints forming a version-4 UUID; stops early once ambiguous.
    private static void splitUuid(String value, int offset, int[] parts,
                                  int index, List<String> output) {
        if (output.size() > 1) return;
        int needed = 4 - index;
        if (needed == 0) {
            if (offset != value.length()) return;
            StringBuilder text = new StringBuilder();
            // %08x prints the int's 32-bit pattern, so a negative part becomes hex such as
            // ffffffff and each UUID has 32 characters.
            for (int part : parts) text.append(String.format(Locale.ROOT, "%08x", part));
            output.add(text.toString());
            return;
        }
        // Prunes splits that cannot finish: with three ints still needed, 3 to 33 characters must
        // remain.
        if (value.length() - offset < needed || value.length() - offset > needed * 11) return;
        for (int end = offset + 1; end <= Math.min(value.length(), offset + 11); end++) {
            String token = value.substring(offset, end);
            int part;
            try {
                part = Integer.parseInt(token);
            } catch (NumberFormatException ignored) {
                continue;
            }
            // The toString round trip rejects leading zeros, a plus sign and -0, giving each int
            // one spelling.
            if (!Integer.toString(part).equals(token)) continue;
            if (index == 1 && (part & 0xf000) != 0x4000) continue;
            // Top bits 10 make the third int negative, between -2147483648 and -1073741825, so its
            // token starts with a minus sign.
            if (index == 2 && (part >>> 30) != 2) continue;
            parts[index] = part;
            splitUuid(value, end, parts, index + 1, output);
        }
    }

    static BigInteger nativeBridgeAmount(Account account) {
        // Balance minus 70, floored at zero, rounded down to whole UNITs and capped at 67: a
        // balance of 12 UNIT plus 50 becomes 12 UNIT minus 20, which rounds to 11 UNIT.
        return new BigInteger(account.balance).subtract(BigInteger.valueOf(70)).max(BigInteger.ZERO)
                .divide(UNIT).multiply(UNIT)
                .min(UNIT.multiply(BigInteger.valueOf(67)));
    }

    private static BigInteger positive(String value, String label, int digits) {
        // The pattern follows digits: 20 allows one to twenty digits without a leading zero, and
        // null is refused by the check.
        require(value != null && value.matches("[1-9][0-9]{0," + (digits - 1) + "}"),
                label + " must be a positive whole number without spaces or leading zeros.");
        return new BigInteger(value);
    }

    static Prepared prepare(
            Account account, char[] password, Action action,
            String amountText, String receiverText, String gasText,
            boolean allowUnverified) {
        Identity identity = identity(account);
        require(!identity.kind.equals("unsupported"),
                "No supported API route for this historical record. Viewing remains available.");
        String privateKey = privateKey(password);
        Check check = checkDerived(account, privateKey);
        // A mismatch goes ahead only with allowUnverified; the warning and verified flag below
        // then report it.
        require(!check.status.equals("mismatch") || allowUnverified,
                "Password does not match the recorded key. Check it or explicitly enable unverified preparation.");
        boolean renewalDue = KeyRotation.due(account.count);
        String transaction;
        if (action == Action.SETUP) {
            require(check.status.equals("setup"), "This wallet already has a key. Initial setup cannot replace it.");
            // A derived key equal to the placeholder would make checkDerived report setup again,
            // so such passwords are refused.
            require(!check.expected.equals("1234567890abcdef1234567890abcdef1234567890abcdef1234567890abcdef"),
                    "This key is reserved. Choose a different password.");
            transaction = account.wallet + "*1_21000002,1$null~null%" + check.expected + ";";
        } else {
            require(!check.status.equals("setup"), "Complete initial key setup before spending.");
            // Renewal uses fields[0] to fields[2]; transfers and bridges use fields[0] only.
            String[] fields = KeyRotation.walletFields(account.firstBlock, privateKey, account.count);
            if (action == Action.RENEW) {
                require(renewalDue, "Key renewal is not due at this counter.");
                transaction = KeyRotation.walletTransaction(account.wallet, "1",
                        "21000002", "1", fields[0], fields[1], fields[2]);
            } else {
                // While KeyRotation.due is true, RENEW is the only spending action accepted, and
                // RENEW is refused otherwise.
                require(!renewalDue, "The next transaction must renew your key. Transfers and bridges must wait.");
                if (action == Action.BRIDGE || action == Action.NATIVE_BRIDGE) {
                    require(action != Action.NATIVE_BRIDGE || identity.kind.equals("steam"),
                            "Native bridges require a Steam-linked wallet.");
                    // A native bridge ignores amountText; both bridge kinds must be 10 to 67 whole
                    // UNITs and leave 69 raw units for gas.
                    BigInteger amount = action == Action.NATIVE_BRIDGE
                            ? nativeBridgeAmount(account) : positive(amountText, "Bridge amount", 30);
                    require(amount.compareTo(UNIT.multiply(BigInteger.TEN)) >= 0
                                    && amount.compareTo(UNIT.multiply(BigInteger.valueOf(67))) <= 0
                                    && amount.mod(UNIT).signum() == 0,
                            "Bridge 10-67 whole KMCoin, in multiples of 100,000,000,000,000 raw units.");
                    require(amount.add(BigInteger.valueOf(69))
                                    .compareTo(new BigInteger(account.balance)) <= 0,
                            "Balance must cover the bridge and 69 raw units of gas.");
                    transaction = account.wallet + "*" + amount + "_21000001,69$"
                            + fields[0] + "~KMC%null;";
                } else {
                    require(action == Action.TRANSFER, "Unknown transaction action.");
                    BigInteger amount = positive(amountText, "Amount", 30);
                    BigInteger receiver = positive(receiverText, "Receiver", 20);
                    BigInteger gas = positive(gasText, "Gas", 30);
                    // 21000001 and 21000002 appear in the bridge and setup formats above; all
                    // three listed receivers are refused for plain transfers.
                    require(!List.of("21000001", "21000002", "69420247")
                                    .contains(receiver.toString()),
                            "Reserved receiver. Use the appropriate action; validator additions are not supported.");
                    require(amount.add(gas).compareTo(new BigInteger(account.balance)) <= 0,
                            "Amount plus gas exceeds the current balance.");
                    transaction = KeyRotation.walletTransaction(account.wallet,
                            amount.toString(), receiver.toString(), gas.toString(), fields[0], null, null);
                }
            }
        }
        List<Output> outputs = new ArrayList<>();
        String instructions;
        // Steam setup and native bridge publish a 63-character real-name field instead of a Bio
        // transaction.
        if (identity.kind.equals("steam")
                && (action == Action.SETUP || action == Action.NATIVE_BRIDGE)) {
            // For a native bridge this is the 63 characters after the first dollar sign, where
            // fields[0] begins in the bridge format.
            String field = action == Action.SETUP ? check.expected.substring(0, 63)
                    : transaction.substring(transaction.indexOf('$') + 1,
                    transaction.indexOf('$') + 64);
            outputs.add(new Output("Steam real name - 63 characters", field));
            instructions = "Set the public real name of SteamID " + identity.id
                    + " to this value. No Xbox Bio is needed. Leave it visible until confirmation.";
            if (action == Action.NATIVE_BRIDGE) {
                instructions += " The displayed amount is an estimate; the network infers the largest valid whole bridge from your balance when processed.";
            }
        } else {
            // Bio text must be printable non-space ASCII ending in its only semicolon, at most 500
            // characters in all.
            require(transaction.length() <= 500 && transaction.matches("[!-~]+;")
                            && transaction.indexOf(';') == transaction.length() - 1,
                    "Transaction exceeds the supported Bio format.");
            // Other Steam-linked actions pair the Bio with the first 63 hex characters of the
            // transaction's hash as a proof.
            if (identity.kind.equals("steam"))
                outputs.add(new Output("Steam real name - publish this proof FIRST",
                        hash(transaction).substring(0, 63)));
            outputs.add(new Output("Xbox Bio - complete transaction on its own line", transaction));
            String destination = identity.kind.equals("xbox")
                    ? "Publish in the Bio of XUID " + identity.id + ", visible to a producer's friend-list watcher."
                    : identity.kind.equals("steam")
                    ? "Publish the Steam proof on SteamID " + identity.id + " first, then publish the Xbox Bio transaction."
                    : "Upload the encoded skin to Minecraft Java UUID " + identity.id
                    + " first, then publish the Xbox Bio transaction. No UUID text is needed in the Bio.";
            instructions = destination
                    + " Keep all evidence visible until ledger confirmation. Watchers scan up to 20 friends per minute; "
                    + "100 friends take about 5 minutes to revisit, plus request delays and block processing.";
        }
        // The first true test wins: a mismatch overrides every action note, and both bridge
        // actions fall through to the last text.
        String risk = check.status.equals("mismatch")
                ? "UNVERIFIED: the password does not match the downloaded key. This transaction may be rejected."
                : action == Action.SETUP ? "Initial setup: save this password safely. No debit; counter stays at zero."
                : action == Action.RENEW ? "Key renewal: no debit. Acceptance advances the running counter once."
                : action == Action.TRANSFER ? "Check the receiver. An unassigned wallet can burn the transferred coins."
                : "Bridging burns KMCoin. Claiming KMC on Solana is a separate step, not performed here.";
        // skin is true only for the minecraft kind, whose instructions ask for the encoded skin
        // upload.
        return new Prepared(transaction, List.copyOf(outputs), instructions, risk,
                identity.kind.equals("minecraft"), !check.status.equals("mismatch"));
    }

    static void require(boolean condition, String message) {
        if (!condition) throw new IllegalArgumentException(message);
    }
}
