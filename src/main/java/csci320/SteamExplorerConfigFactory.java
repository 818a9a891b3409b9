/*
 * Builds Config objects tied to one file path, each keeping its entries in its own in-memory map.
 * read loads the file either as plain text or as password-based encrypted text, then parses
 * newline-separated key=value lines into a new map. The getters and setters work only on that map,
 * so nothing reaches the file until save is called. save always writes the encrypted form,
 * whatever the decrypt flag, and uses the same password, salt derivation and iteration count as
 * read so that the two stay compatible.
 */
package csci320;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class SteamExplorerConfigFactory {

    private String fileName;
    /**
     * Decides in read whether the file bytes are decrypted before parsing; save ignores it.
     */
    private boolean decrypt;

    public SteamExplorerConfigFactory(final String fileName) {
        this.fileName = fileName;
        decrypt = true;
    }

    public SteamExplorerConfigFactory(final String fileName, boolean decrypt) {
        this.fileName = fileName;
        this.decrypt = decrypt;
    }

    /**
     * Each call returns a separate Config whose map stays empty until read is called.
     */
    public Config getConfig() {
        return new Config() {
            private HashMap<String, String> properties = new HashMap<String, String>();

            @Override
            public void read() throws FileNotFoundException, IOException {
                FileInputStream in = new FileInputStream(fileName);
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                // When available reports no bytes, the map is reset to empty and the cipher is
                // never used.
                int avail = in.available();
                if (avail < 1) {
                    properties = new HashMap<String, String>();
                    in.close();
                    return;
                } else {
                    // Rounds up to the next multiple of 32 and always adds at least one byte, so
                    // 50 becomes 64 and 64 becomes 96. This only sets the chunk size, because the
                    // loop still reads to end of stream.
                    avail += 32 - avail % 32;
                }
                byte[] data = new byte[avail];
                int readIn;
                while ((readIn = in.read(data, 0, data.length)) != -1) {
                    buf.write(data, 0, readIn);
                }
                buf.flush();
                data = buf.toByteArray();
                in.close();
                if(!decrypt) {
                    String cfg = new String(data, "US-ASCII");
					String[] lines = cfg.trim().split("\n");
					properties = new HashMap<String, String>();

					for(int i = 0; i < lines.length; i++) {
						// All whitespace is removed before splitting, so "a = b c" becomes a=bc.
						// Lines that don't split into exactly two parts, such as a=b=c or a=, are
						// dropped, and a repeated key keeps its last value.
						String[] prop = lines[i].replaceAll("\\s", "").split("=");
						if(prop.length == 2) {
							properties.put(prop[0], prop[1]);
                        }
					}
                    return;
                }
                try {
                    final char[] password = {'C', 'H', 'A', 'N', 'G', 'E', '_',
                        'M', 'E', '_', 'P', 'A', 'S', 'S', 'W', 'O', 'R', 'D'};
                    // Salt: first 8 sorted password bytes, XORed with the password chars
                    byte[] salt = new String(password).getBytes();
                    Arrays.sort(salt);
                    salt = Arrays.copyOf(salt, 8);
                    for(int i = 0; i < salt.length; i++) {
                        salt[i] ^= (byte) password[i];
                    }
                    SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
                    SecretKey key = keyFactory.generateSecret(new PBEKeySpec(password));
                    Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");

                    // The salt and the count of 20 must match save exactly, or decryption fails.
                    pbeCipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(salt, 20));
                    String rawConfig = new String(pbeCipher.doFinal(data), "US-ASCII");
                    // Parsed with the same rules as the plain-text branch.
                    String[] lines = rawConfig.trim().split("\n");
                    properties = new HashMap<String, String>();

                    for(int i = 0; i < lines.length; i++) {
                        String[] prop = lines[i].replaceAll("\\s", "").split("=");
                        if(prop.length == 2) {
                            properties.put(prop[0], prop[1]);
                        }
                    }
                } catch (GeneralSecurityException e) {
                    // Any key or cipher failure, such as a wrong key or damaged data, leaves the
                    // map empty instead of throwing.
                    properties = new HashMap<String, String>();
                    e.printStackTrace();
                } finally {
                    in.close();
                }
            }

            @Override
            public Set<String> getPropertySet() {
                // Returns the map's live key view, which follows later edits but not a map
                // replaced by a later read.
                return properties.keySet();
            }

            @Override
            public String getPropertyVal(String property) {
                return properties.get(property);
            }

            @Override
            public void createProperty(String property, String value) {
                // Same as setPropertyVal: an existing key is overwritten, not rejected.
                properties.put(property, value);
            }

            @Override
            public void setPropertyVal(String property, String prop_val) {
                properties.put(property, prop_val);
            }

            @Override
            public void removeProperty(String property) {
                properties.remove(property);
            }

            @Override
            public void save() {
                // With no entries, nothing is written and the file keeps its previous contents.
                if (properties.keySet().size() < 1) {
                    return;
                }
                // HashMap order is unspecified, so the saved line order can differ from the order
                // in which the lines were read.
                Iterator<String> it = properties.keySet().iterator();
                StringBuilder builder = new StringBuilder();
                while (it.hasNext()) {
                    String key = it.next();
                    // Whitespace or extra '=' in a value won't read back unchanged, because of
                    // read's parsing rules.
                    builder.append(key + "=" + properties.get(key) + "\n");
                }
                try {
                    final char[] password = {'C', 'H', 'A', 'N', 'G', 'E', '_',
                        'M', 'E', '_', 'P', 'A', 'S', 'S', 'W', 'O', 'R', 'D'};
                    // Salt: first 8 sorted password bytes, XORed with the password chars
                    byte[] salt = new String(password).getBytes();
                    Arrays.sort(salt);
                    salt = Arrays.copyOf(salt, 8);
                    for(int i = 0; i < salt.length; i++) {
                        salt[i] ^= (byte) password[i];
                    }
                    byte[] data = builder.toString().getBytes("US-ASCII");
                    // Zero-pad to a multiple of 16; the padding is trimmed away on read
                    int len = data.length;
                    // Always adds 1 to 16 bytes: 20 bytes pad to 32, and 32 pad to 48.
                    int paddedLen = len + (16 - len % 16);
                    data = Arrays.copyOf(data, paddedLen);

                    SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
                    SecretKey key = keyFactory.generateSecret(new PBEKeySpec(password));
                    Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
                    pbeCipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(salt, 20));
                    byte[] bytes = pbeCipher.doFinal(data);
                    // Truncates rather than appends, and the stream is closed even if write
                    // throws.
                    try (FileOutputStream out = new FileOutputStream(fileName, false)) {
                        out.write(bytes);
                    }
                } catch (GeneralSecurityException e) {
                    e.printStackTrace();
                } catch(UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch(IOException e) {
                    // Write errors become unchecked, while cipher and encoding errors are only
                    // printed and leave the file untouched.
                    throw new UncheckedIOException(e);
                }
            }
        };
    }
}
