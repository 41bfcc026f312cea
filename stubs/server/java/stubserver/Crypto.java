// Stand-in for the app's servers (not the app's own code): the AES of model/AES.java on the server side.
// AES/CBC/PKCS5Padding; key = IV = the first 16 UTF-8 bytes of the seed, zero-padded; Base64 text.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Crypto {
    private final SecretKeySpec key;
    private final IvParameterSpec iv;

    public Crypto(String seed) {
        byte[] keyBytes = new byte[16];
        byte[] seedBytes = seed.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(seedBytes, 0, keyBytes, 0, Math.min(seedBytes.length, keyBytes.length));
        key = new SecretKeySpec(keyBytes, "AES");
        iv = new IvParameterSpec(keyBytes);
    }

    /** The seed of the system property aes.seed, as the app's native-lib returns it. */
    public static Crypto fromSystemProperty() {
        return new Crypto(System.getProperty("aes.seed", "dining-offers-local-seed"));
    }

    /** Base64 without line breaks, as AES.encrypt sends it. */
    public String encrypt(String plainText) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            return Base64.getEncoder().encodeToString(cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Accepts line breaks (MIME) and a '+' that a form decoder turned into a space. */
    public String decrypt(String base64Text) {
        try {
            byte[] data = Base64.getMimeDecoder().decode(base64Text.trim().replace(' ', '+'));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot decrypt", e);
        }
    }
}
