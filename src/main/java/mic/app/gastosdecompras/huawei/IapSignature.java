/*
 * Verifies an RSA signature with SHA-256 over a UTF-8 string, using one Base64-encoded public key
 * built into the class. check decodes the key and the signature, feeds the data bytes to a
 * Signature verifier and returns its verdict. Empty input and every caught crypto exception both
 * yield false, so a caller sees the same result for a bad signature and a setup failure, and only
 * the log tells them apart.
 */
package mic.app.gastosdecompras.huawei;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class IapSignature {
    /**
     * Base64 text of an X.509-encoded key. check decodes and parses it again on every call rather
     * than once.
     */
    private static final String PUBLIC_KEY = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAkDjdUpIRSBE+sU5VoddS6Y+cgLg2ezOGLsk4Evh3T6pKFpKUhfzPsOtuAdToXawqdD1hLVjBVpfk/U8l6oZCDPl+0jpi6i+JyGMgJ+HpoCwtGZWkJt+6O8qRFS7VGzom3EeDVbS5ybDg+hPDralMjANSCq1Ps0qnQ9r48UUT+ALNpCbvraWlMbt19Ye622Mc+H0Bvc67RX8ldbW0vipBFj+dVih/GRs7EjaTw59/xFKGsXqh0qx1XZcqHaVYxLx1EJQE7IQhU+/tu8N7AvtkUJccPRNZx3jafwjf40+pzU/2FhbBNnL7oVN3Wbb7oacD+PNSHSjDrLVLLeLZIn5R8XqVZzmUuBF1iDgNP36oMOP+UZsQF7x8EEKc+2cJDKXuxX0bN5MSqD3DX99G57dn0tZQlZqBaBd/G8kmGo0jpVns/60E51n8e1W8QNGaydrZag5qjnlXnjqQQbnkBE0RFDu+JV6vPCQt7nnFU1RgQ8s+2D4CsmBDlu3iXX4JMu9zAgMBAAE=";
    private static final String SIGN_ALGORITHMS = "SHA256WithRSA";
    private static final String TAG = "SIGNATURE";

    /**
     * Returns true only when sign, after Base64 decoding, is a valid signature of data's UTF-8
     * bytes under the built-in key.
     */
    public static boolean check(String data, String sign) {
        // Null and empty strings are both rejected here, before any decoding.
        if (TextUtils.isEmpty(data) || TextUtils.isEmpty(sign)) {
            Log.e(TAG, "data is error");
            return false;
        }
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            byte[] encodePublicKey = Base64.decode(PUBLIC_KEY, Base64.DEFAULT);
            PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(encodePublicKey));
            java.security.Signature signature = java.security.Signature.getInstance(SIGN_ALGORITHMS);
            signature.initVerify(publicKey);
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            boolean bverify = signature.verify(Base64.decode(sign, Base64.DEFAULT));
            return bverify;
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "check NoSuchAlgorithmException" + e);
        } catch (InvalidKeySpecException e) {
            Log.e(TAG, "check InvalidKeySpecException" + e);
        } catch (InvalidKeyException e) {
            Log.e(TAG, "check InvalidKeyException" + e);
        } catch (SignatureException e) {
            Log.e(TAG, "check SignatureException" + e);
        }
        // Reached only after one of the caught exceptions has been logged.
        return false;
    }
}
