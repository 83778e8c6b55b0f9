/*
 * Checks that IapSignature.check refuses a purchase whose signature is empty, whose data is empty,
 * or whose signature is well-formed Base64 of 384 bytes that does not verify against the data.
 */
package mic.app.gastosdecompras.huawei;

import static org.junit.Assert.assertFalse;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IapSignatureTest {

    @Test
    public void refusesEmptyAndWrongSignatures() {
        String data = "{\"productId\":\"pro_month\"}";
        assertFalse(IapSignature.check(data, ""));
        assertFalse(IapSignature.check("", "c2lnbg=="));
        String wrong = Base64.encodeToString(new byte[384], Base64.NO_WRAP);
        assertFalse(IapSignature.check(data, wrong));
    }
}
