/*
 * Checks RSA key pairs made inside the service: generating a 1024-bit pair, reading its modulus,
 * exponent and public key, encrypting with the public key and decrypting with the private key, a
 * certification request, key info, and moving between pairs. Each pair is generated at a key set
 * and index first, and only later reached by a new CtKMS2RSAKey at that place or by selectKey.
 */
package CTOS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.Test;

public class CtKMS2RSAKeyTest extends KMS2TestBase {

    /** Generates a 1024-bit pair at keySet/keyIndex as an app does, and returns its modulus. */
    private static byte[] generate(int keySet, int keyIndex) throws CtKMS2Exception {
        CtKMS2RSAKey rsa = new CtKMS2RSAKey();
        rsa.setKeyLocation(keySet, keyIndex);
        return rsa.generateKeyPair(1024);
    }

    @Test
    public void generatedPairReportsItsPublicKey() throws Exception {
        CtKMS2RSAKey rsa = new CtKMS2RSAKey(6, 1);
        rsa.setKeyLocation(6, 1);
        byte[] modulus = rsa.generateKeyPair(1024);
        assertEquals(128, modulus.length);
        assertArrayEquals(modulus, rsa.getModulus());
        // The exponent comes back as its big-endian bytes 01 00 01, that is 65537, with no leading
        // zero.
        assertArrayEquals(new byte[] { 1, 0, 1 }, rsa.getExponent());

        RSAPublicKey publicKey = (RSAPublicKey) KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(rsa.getPublicKey()));
        assertEquals(new BigInteger(1, modulus), publicKey.getModulus());
        assertEquals(BigInteger.valueOf(65537), publicKey.getPublicExponent());
    }

    @Test
    public void publicEncryptionIsUndoneByPrivateDecryption() throws Exception {
        generate(6, 2);
        CtKMS2RSAKey rsa = new CtKMS2RSAKey(6, 2);
        byte[] message = "PIN key exchange".getBytes();
        rsa.setInputData(message);
        byte[] cipher = rsa.encryptByPublicKey();
        // The output is always the modulus length, 128 bytes, although the message is only 16
        // bytes long.
        assertEquals(128, cipher.length);

        rsa.setInputData(cipher);
        // The 16-byte message must come back exactly, with no padding bytes left around it.
        assertArrayEquals(message, rsa.decryptByPrivateKey());
    }

    @Test
    public void csrCarriesThePairsPublicKey() throws Exception {
        generate(6, 3);
        CtKMS2RSAKey rsa = new CtKMS2RSAKey(6, 3);
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(rsa.getCSR());
        // The request's subject key must match the pair's public key byte for byte, and the
        // request must verify under that key, so it was signed with the pair's private key.
        assertArrayEquals(rsa.getPublicKey(), csr.getSubjectPublicKeyInfo().getEncoded());
        assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())));
    }

    @Test
    public void keyInfoOfAnRsaKey() throws Exception {
        generate(6, 4);
        CtKMS2Key key = new CtKMS2Key(6, 4);
        // Key info reports type 4 and an exponent length of 3, the three bytes 01 00 01.
        assertEquals(4, key.getKeyType());
        assertEquals(3, key.getKeyExponentLength());
    }

    @Test
    public void selectingAnotherPairReadsThatPairsModulus() throws Exception {
        byte[] first = generate(7, 1);
        byte[] second = generate(7, 2);
        CtKMS2RSAKey rsa = new CtKMS2RSAKey();
        // One object can move between pairs; each selectKey makes getModulus read the selected
        // pair's modulus.
        rsa.selectKey(7, 1);
        assertArrayEquals(first, rsa.getModulus());
        rsa.selectKey(7, 2);
        assertArrayEquals(second, rsa.getModulus());
    }
}
