package app.crawler;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA decryption with a public key, for values that the key owner encrypted with the private key.
 */
public final class CipherUtil {

    private CipherUtil() {
    }

    /**
     * @param base64PublicKey the X.509 public key, Base64
     * @param data the encrypted bytes, Base64
     * @return the decrypted bytes
     */
    public static byte[] decrypt(String base64PublicKey, String data) throws Exception {
        // Both arguments are plain Base64, and the key must be an X.509 encoding, or
        // generatePublic throws.
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(base64PublicKey)));
        // The padding must match the encrypting side's, and the data must fit in one RSA block,
        // the size of the key's modulus.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(Base64.getDecoder().decode(data));
    }
}
