// Stand-in for Android's AndroidKeyStore (a device part), which Robolectric lacks: a JCA provider
// named "AndroidKeyStore" with only what the app calls, its keys kept in memory. Tests and the start
// register it before the activity starts; the app never does.
package standin;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PublicKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
  private static final Map<String, Object> ENTRIES = new ConcurrentHashMap<>();

  public AndroidKeyStoreProvider() {
    super("AndroidKeyStore", "1.0", "in-memory stand-in for the AndroidKeyStore");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyPairGenerator.EC", EcGenerator.class.getName());
    put("KeyGenerator.AES", AesGenerator.class.getName());
  }

  /** Registers the provider with an empty store, as on a new phone. */
  public static void register() {
    ENTRIES.clear();
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStoreProvider());
  }

  private static String alias(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
    if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
    return ((KeyGenParameterSpec) params).getKeystoreAlias();
  }

  public static final class EcGenerator extends KeyPairGeneratorSpi {
    private String alias;
    private AlgorithmParameterSpec curve;
    @Override public void initialize(int keysize, SecureRandom random) { throw new UnsupportedOperationException("KeyGenParameterSpec required"); }
    @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
      alias = alias(params); curve = ((KeyGenParameterSpec) params).getAlgorithmParameterSpec();
    }
    @Override public KeyPair generateKeyPair() {
      try {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC"); generator.initialize(curve);
        KeyPair pair = generator.generateKeyPair(); ENTRIES.put(alias, pair); return pair;
      } catch (Exception e) { throw new IllegalStateException(e); }
    }
  }

  public static final class AesGenerator extends KeyGeneratorSpi {
    private String alias;
    private int bits = 256;
    @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException("KeyGenParameterSpec required"); }
    @Override protected void engineInit(int keysize, SecureRandom random) { throw new UnsupportedOperationException("KeyGenParameterSpec required"); }
    @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
      alias = alias(params); if (((KeyGenParameterSpec) params).getKeySize() > 0) bits = ((KeyGenParameterSpec) params).getKeySize();
    }
    @Override protected SecretKey engineGenerateKey() {
      byte[] key = new byte[bits / 8]; new SecureRandom().nextBytes(key);
      // The key is a SecretKeySpec whose getEncoded gives the raw bytes, unlike AndroidKeyStore,
      // whose keys never expose their material.
      SecretKey secret = new SecretKeySpec(key, "AES"); ENTRIES.put(alias, secret); return secret;
    }
  }

  public static final class Store extends KeyStoreSpi {
    @Override public void engineLoad(InputStream stream, char[] password) {}
    @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
    @Override public Key engineGetKey(String alias, char[] password) {
      Object entry = ENTRIES.get(alias); return entry instanceof KeyPair ? ((KeyPair) entry).getPrivate() : (Key) entry;
    }
    @Override public Certificate engineGetCertificate(String alias) {
      Object entry = ENTRIES.get(alias); return entry instanceof KeyPair ? new PublicKeyCertificate(((KeyPair) entry).getPublic()) : null;
    }
    @Override public Certificate[] engineGetCertificateChain(String alias) { Certificate certificate = engineGetCertificate(alias); return certificate == null ? null : new Certificate[] {certificate}; }
    /**
     * Always null here, whereas AndroidKeyStore gives the date the entry was created.
     */
    @Override public Date engineGetCreationDate(String alias) { return null; }
    /**
     * Importing a key is refused here, while AndroidKeyStore accepts setKeyEntry for keys it can
     * protect.
     */
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
    @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(ENTRIES.keySet()); }
    @Override public int engineSize() { return ENTRIES.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return ENTRIES.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
  }

  /** Carries the public half, which is all the app reads from the certificate. */
  private static final class PublicKeyCertificate extends Certificate {
    private final PublicKey key;
    PublicKeyCertificate(PublicKey key) { super("X.509"); this.key = key; }
    @Override public byte[] getEncoded() { return key.getEncoded(); }
    /**
     * Checks nothing and accepts any key, unlike a real X.509 certificate, which throws when the
     * signature does not verify.
     */
    @Override public void verify(PublicKey key) {}
    @Override public void verify(PublicKey key, String sigProvider) {}
    @Override public String toString() { return "AndroidKeyStore stand-in certificate"; }
    @Override public PublicKey getPublicKey() { return key; }
  }
}
