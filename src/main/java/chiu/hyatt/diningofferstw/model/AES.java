/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, carrying the ciphertext
 * as Base64 text. Both public methods turn the string from JniGet.stringFromJNI into the same
 * 16-byte value. So decrypt only recovers text that encrypt produced from the same seed. Text
 * becomes bytes with UTF-8 on both sides.
 */
package chiu.hyatt.diningofferstw.model;

import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES {
    private static final String characterEncoding = "UTF-8";
    private static final String cipherTransformation = "AES/CBC/PKCS5PADDING";
    private static final String aesEncryptionAlgorithm = "AES";

    public static String encrypt(String plainText) throws UnsupportedEncodingException,
            InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException {
        // An empty string still encrypts to one full 16-byte padding block, which is 24 Base64
        // characters.
        byte[] plainTextbytes = plainText.getBytes(characterEncoding);

        // the same bytes serve as key and IV
        byte[] keyBytes = getKeyBytes(getSeed());

        byte[] encryptedBytes = encrypt(plainTextbytes, keyBytes, keyBytes);
        // Base64.DEFAULT wraps lines every 76 characters and adds a trailing newline;
        // Base64.decode in decrypt accepts the text with or without them.
        String base64Encryptedtxt = Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
        // strip line breaks from the Base64 output
        base64Encryptedtxt = filter(base64Encryptedtxt);
        return base64Encryptedtxt;
    }

    private static byte[] encrypt(byte[] plainTextbytes, byte[] keyBytes, byte[] ivBytes)
            throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException,
            UnsupportedEncodingException {

        // Each call builds its own Cipher, so calls share no cipher state.
        Cipher cipher = Cipher.getInstance(cipherTransformation);
        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, aesEncryptionAlgorithm);
        IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        return cipher.doFinal(plainTextbytes);
    }

    public static String decrypt(String encryptedText) throws GeneralSecurityException,
            IOException {
        byte[] cipheredBytes = Base64.decode(encryptedText, Base64.DEFAULT);

        byte[] keyBytes = getKeyBytes(getSeed());

        byte[] decryptedBytes = decrypt(cipheredBytes, keyBytes, keyBytes);
        // A wrong key or IV most often fails in doFinal with BadPaddingException rather than
        // returning wrong text.
        return new String(decryptedBytes, characterEncoding);
    }

    private static byte[] decrypt(byte[] cipherTextbytes, byte[] keyBytes, byte[] ivBytes)
            throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = Cipher.getInstance(cipherTransformation);
        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, aesEncryptionAlgorithm);
        IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        return cipher.doFinal(cipherTextbytes);
    }

    /**
     * Creates a new JniGet and fetches the seed again on every encrypt or decrypt call.
     */
    private static String getSeed(){
        JniGet jniGet = new JniGet();
        return jniGet.stringFromJNI();
    }
    private static byte[] getKeyBytes(String seed) throws UnsupportedEncodingException {
        // The fixed 16-byte length gives AES-128. Seed bytes past 16 are dropped; a 10-byte seed
        // leaves bytes 10 to 15 at zero. The cut counts UTF-8 bytes, so it can split a multi-byte
        // character.
        byte[] keyBytes = new byte[16];
        byte[] parameterKeyBytes = seed.getBytes(characterEncoding);
        System.arraycopy(parameterKeyBytes, 0, keyBytes, 0, Math.min(parameterKeyBytes.length, keyBytes.length));
        return keyBytes;
    }

    private static String filter(String str) {
        StringBuffer filteredStr = new StringBuffer();
        // Copies every character except '\n' and '\r', keeping the order.
        for (int i = 0; i < str.length(); i++) {
            char currentChar = str.charAt(i);
            if (!(currentChar == '\n' || currentChar == '\r')) {
                filteredStr.append(str.subSequence(i, i + 1));
            }
        }
        return new String(filteredStr);
    }
}
