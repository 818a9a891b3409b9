/*
 * Command-line driver that loads one Config from the factory, then edits, lists and saves it in
 * that order, so the printed and saved properties reflect every edit given.
 */
import java.io.FileNotFoundException;

import csci320.Config;
import csci320.SteamExplorerConfigFactory;

/**
 * Reads FILE (plain text with --plain, else encrypted), applies key=value and -key edits in order,
 * prints the properties and saves them back to FILE encrypted.
 */
public class ConfigExample {

    public static void main(String[] args) throws Exception {
        boolean plain = args.length > 0 && args[0].equals("--plain");
        int i = plain ? 1 : 0;
        // The flag passed is !plain: with --plain the file is read as plain text, otherwise it is
        // decrypted on read.
        Config config = new SteamExplorerConfigFactory(args[i], !plain).getConfig();
        try {
            config.read();
        } catch (FileNotFoundException e) {
            System.err.println("Cannot read config file " + e.getMessage());
            System.exit(1);
        }
        // The pre-increment skips the file argument, so for "--plain app.cfg a=1" edits start at
        // index 2.
        for (i++; i < args.length; i++) {
            if (args[i].startsWith("-")) {
                config.removeProperty(args[i].substring(1));
            } else {
                // Limit 2 keeps any later '=' in the value: "url=a=b" gives key "url" and value
                // "a=b".
                String[] prop = args[i].split("=", 2);
                // A null lookup means the key is absent, so it is created; an existing key is
                // overwritten instead.
                if (config.getPropertyVal(prop[0]) == null) {
                    config.createProperty(prop[0], prop[1]);
                } else {
                    config.setPropertyVal(prop[0], prop[1]);
                }
            }
        }
        for (String key : config.getPropertySet()) {
            System.out.println(key + "=" + config.getPropertyVal(key));
        }
        config.save();
    }
}
