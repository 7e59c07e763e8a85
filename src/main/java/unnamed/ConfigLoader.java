/*
 * reload parses the rules file into address blocks and a domain set, then swaps both in at once.
 * The lookup methods read whichever sets are current, without locking. Address lookups scan the
 * blocks in file order, and domain lookups walk up through a name's parent domains.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The routing rules, from the file that VpnController.ensureConfigFile downloads. Each line is an address block and a
 * country ("1.2.3.0/24 US"), or a domain to send through the node ("domain example.com"). '#' starts a comment.
 */
public class ConfigLoader {
    private static final ConfigLoader instance = new ConfigLoader();

    private static class Block {
        final BigInteger network;
        final int prefix;
        final int bits;
        final String country;

        Block(BigInteger network, int prefix, int bits, String country) {
            this.network = network;
            this.prefix = prefix;
            this.bits = bits;
            this.country = country;
        }

        boolean contains(InetAddress address) {
            byte[] raw = address.getAddress();
            if (raw.length * 8 != bits) {
                return false;
            }
            int shift = bits - prefix;
            return new BigInteger(1, raw).shiftRight(shift).equals(network.shiftRight(shift));
        }
    }

    /**
     * Volatile and replaced whole by reload, never changed in place, so a reader sees either the
     * old rules or the new ones.
     */
    private volatile List<Block> blocks = new ArrayList<>();
    private volatile Set<String> domains = new HashSet<>();

    public static ConfigLoader getInstance() {
        return instance;
    }

    public static File getFile() {
        return new File(VpnController.getApplication().getFilesDir() + StringDecoder.decode("", ""));
    }

    public synchronized void reload() {
        List<Block> newBlocks = new ArrayList<>();
        Set<String> newDomains = new HashSet<>();
        File file = getFile();
        // A missing file leaves both sets empty, so afterwards nothing matches.
        if (file.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Strips the comment and splits on runs of whitespace; blank lines and lines
                    // without exactly two fields are skipped.
                    String[] parts = line.replaceAll("#.*", "").trim().split("\\s+");
                    if (parts.length != 2) {
                        continue;
                    }
                    if (parts[0].equals("domain")) {
                        newDomains.add(parts[1].toLowerCase(Locale.ROOT));
                        continue;
                    }
                    String[] cidr = parts[0].split("/");
                    try {
                        byte[] raw = InetAddress.getByName(cidr[0]).getAddress();
                        int bits = raw.length * 8;
                        // Without a "/" the block is a single address: prefix 32 for IPv4, 128 for
                        // IPv6.
                        int prefix = cidr.length > 1 ? Integer.parseInt(cidr[1]) : bits;
                        newBlocks.add(new Block(new BigInteger(1, raw), prefix, bits, parts[1].toUpperCase(Locale.ROOT)));
                    } catch (IOException | RuntimeException e) {
                        DebugLog.warn("bad rule: " + line);
                    }
                }
            } catch (IOException e) {
                DebugLog.logError(e);
            }
        }
        // Also reached after a read error, so the rules parsed before the error take effect.
        blocks = newBlocks;
        domains = newDomains;
    }

    /** The address is in one of the rules' blocks. */
    public boolean matchesAddress(InetAddress address) {
        for (Block block : blocks) {
            if (block.contains(address)) {
                return true;
            }
        }
        return false;
    }

    /** The country of the block that holds the address, or "". */
    public String lookupCountry(String ip) {
        try {
            InetAddress address = InetAddress.getByName(ip);
            for (Block block : blocks) {
                if (block.contains(address)) {
                    // The first block in file order that holds the address decides the country.
                    return block.country;
                }
            }
        } catch (IOException ignored) {
        }
        // An address that cannot be parsed, or that falls in no block, gives "".
        return "";
    }

    /** The name, or a domain it belongs to, is to go through the node. */
    public boolean matchesDomain(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        while (true) {
            if (domains.contains(n)) {
                return true;
            }
            int dot = n.indexOf('.');
            if (dot < 0) {
                return false;
            }
            // Drops the leftmost label each time: "a.b.example.com" is tried as itself, then
            // "b.example.com", "example.com" and "com".
            n = n.substring(dot + 1);
        }
    }

    /** The region code for a country: the country itself when the rules have blocks for it, else "". */
    public String getRegionCode(String country) {
        // The match ignores case, since countries were upper-cased when the rules were loaded;
        // null gives "".
        String code = country == null ? "" : country.toUpperCase(Locale.ROOT);
        for (Block block : blocks) {
            if (block.country.equals(code)) {
                return code;
            }
        }
        return "";
    }
}
