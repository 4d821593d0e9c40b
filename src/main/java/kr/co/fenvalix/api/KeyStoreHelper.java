/*
 * Keeps one RSA key pair in the Android key store under a fixed alias and uses it to encrypt and
 * decrypt Base64 text. initialize creates the pair only when it is missing and must run before
 * getInstance. getInstance lazily builds a single helper that reads the pair and a shared cipher
 * once. Data can also be encrypted for another party by passing that party's Base64 X.509 public
 * key. All ciphertext goes in and out as Base64 with no line wrapping, and failures are logged and
 * returned as null.
 */
package kr.co.fenvalix.api;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

import kr.co.fenvalix.doorlock.Logger;

public class KeyStoreHelper {
    /**
     * Both initialize and the constructor look up the pair by this alias, so the two must agree.
     */
    private static String Alias = "WeltaLor";
    /**
     * PKCS#1 v1.5 padding adds 11 bytes, so a 2048-bit key can encrypt at most 256 - 11 = 245
     * bytes per call.
     */
    private static String CipherFormat = "RSA/ECB/PKCS1Padding";
    /**
     * NO_WRAP keeps each encoded value on one line, and decoding uses the same flags so that round
     * trips match.
     */
    private static int Base64Flags = Base64.NO_WRAP;

    // AndroidKeyStore 를 처음 접근한다.
    // keystore 에 WeltaLor 의 키쌍이 없을 때만 새로 만들어 키저장소에 저장해준다.
    public static void initialize(Context context) {
        Logger.verbose(Logger.Level.SYSTEM, "KeyStoreHelper.initialize : context = " + context);
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore provider needs load(null) before any lookup.
            keyStore.load(null);
            // A new pair is made only when the alias is absent, so data encrypted under an
            // existing pair can still be decrypted.
            if (!keyStore.containsAlias(Alias))
                generateKeyPair(context, Alias);
        } catch (IOException | GeneralSecurityException e) {
            // Failures are only logged, and the caller gets no signal that the pair may be
            // missing.
            Logger.logException(Logger.Level.SYSTEM, "KeyStoreHelper.initialize : ", e);
        }
    }

    private static KeyStoreHelper sKeyStoreHelper;
    public static KeyStoreHelper getInstance() {
        // The key store is read once, when the instance is first created.
        if (sKeyStoreHelper == null) {
            sKeyStoreHelper = new KeyStoreHelper();
        }
        return sKeyStoreHelper;
    }

    private KeyPair mKeyPair;
    private Cipher mCipher;
    /**
     * If a key store step fails it is only logged, and mKeyPair and mCipher stay null for every
     * later call. A missing key pair throws NullPointerException out of getInstance, which then
     * caches nothing, so a call after initialize finds the pair.
     */
    private KeyStoreHelper() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(Alias, null);
            mKeyPair = new KeyPair(entry.getCertificate().getPublicKey(), entry.getPrivateKey());
            mCipher = Cipher.getInstance(CipherFormat);
        } catch (IOException | GeneralSecurityException e) {
            Logger.logException(Logger.Level.SYSTEM, "KeyStoreHelper : ", e);
        }
    }

    // RSA 키쌍을 만들어 AndroidKeyStore 에 저장한다.
    private static void generateKeyPair(Context context, String alias) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        Logger.verbose(Logger.Level.SYSTEM, "generateKeyPair : alias = " + alias);

        Calendar start = new GregorianCalendar();
        Calendar end = new GregorianCalendar();
        // The certificate is valid for 100 years from the moment of generation.
        end.add(Calendar.YEAR, 100);
        // key generator initialize
        KeyPairGeneratorSpec.Builder builder = new KeyPairGeneratorSpec.Builder(context);
        builder.setAlias(alias)
                .setSubject(new X500Principal("CN=" + alias))
                .setSerialNumber(new BigInteger(64, new Random(System.currentTimeMillis())))
                .setStartDate(start.getTime())
                .setEndDate(end.getTime());
        // Below KitKat the builder gets no explicit size, so the provider's default key size
        // applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            builder.setKeySize(2048);
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        keyPairGenerator.initialize(builder.build());

        // generate key pair
        keyPairGenerator.generateKeyPair();
    }

    private PublicKey generatePublicKey(String value ) {
        byte[] encodedPublicKey = null;
        try {
            // Any failure, such as bad Base64 or a key that is not RSA, is caught and turned into
            // a null return.
            encodedPublicKey = Base64.decode(value.getBytes(), Base64Flags);
            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(encodedPublicKey);
            KeyFactory keyFactory = KeyFactory.getInstance( "RSA" );
            return keyFactory.generatePublic( publicKeySpec );
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // WeltaLor 의 Public Key 를 리턴한다.
    public String getPublicKey() {
        // The output is Base64 of the X.509 encoding, the same form generatePublicKey accepts, so
        // it can be passed as the key argument of encrypt.
        String pubkey = Base64.encodeToString(mKeyPair.getPublic().getEncoded(), Base64Flags);
        Logger.debug(Logger.Level.SYSTEM, "KeyStoreHelper.getPublicKey = " + pubkey);
        return pubkey;
    }

    // 전달받은 public 키를 사용하여 데이터를 암호화한다.
    public String encrypt(String key, byte[] data) {
        try {
            // A fresh cipher is used here, so the shared mCipher is left untouched.
            Cipher cipher = Cipher.getInstance(CipherFormat);
            cipher.init(Cipher.ENCRYPT_MODE, generatePublicKey(key));
            return Base64.encodeToString(cipher.doFinal(data), Base64Flags);
        } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException e) {
            Logger.logException(Logger.Level.SYSTEM, "KeyStoreHelper.encrypt : PublicKey =  " + key + " : ", e);
        }
        return null;
    }

    // WeltaLor 의 public 키를 사용하여 데이터를 암호화한다.
    public String encrypt(byte[] data) {
        try {
            // mCipher is shared with decrypt. Calling init on every use resets the mode left by
            // the previous call.
            mCipher.init(Cipher.ENCRYPT_MODE, mKeyPair.getPublic());
            return Base64.encodeToString(mCipher.doFinal(data), Base64Flags);
        } catch (InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
            // A null data array is reported as length 0.
            Logger.logException(Logger.Level.SYSTEM, "KeyStoreHelper.encrypt : data length = " + (data != null ? data.length : 0) + "\nExceptino : ", e);
        }
        return null;
    }

    // WeltaLor 의 private 키를 사용하여 데이터를 복호화한다.
    public byte[] decrypt(String data) {
        try {
            mCipher.init(Cipher.DECRYPT_MODE, mKeyPair.getPrivate());
            // This reverses encrypt(byte[]): the input is decoded from NO_WRAP Base64 and then
            // decrypted with the private key.
            return mCipher.doFinal(Base64.decode(data, Base64Flags));
        } catch (InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
            Logger.logException(Logger.Level.SYSTEM, "KeyStoreHelper.decrypt : data = " + data + "\nExceptino : ", e);
        }
        return null;
    }
}
