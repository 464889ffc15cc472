/*
 * Turns a form submission into two RSA key pairs, one for signing and one for encryption. Each
 * private key is written as a password-encrypted PKCS#8 PEM file, next to a PEM certificate
 * signing request built from that pair. The GET handler shows the form with the fixed subject
 * prefix. The POST handler validates the fields, ensures the storage folder exists, builds four
 * file names that share one tag, checks each stays inside the folder, then generates, signs and
 * writes. generateAndConvertRsaKeyPair needs the Bouncy Castle provider registered, so the handler
 * registers it before the first call; any failure re-renders the form with errMsg.
 */
package ca.almemex.identity.mce.web.controllers;

import ca.almemex.identity.mce.web.config.AppConfig;

import java.awt.Desktop;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;
import javax.servlet.http.HttpServletRequest;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.AsymmetricCipherKeyPairGenerator;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class GenKeysController {
   public static final String URL = "/gen-keys";
   public static final String URLAction = "/gen-keys-response";
   /**
    * Subject prefix for both CSRs; it ends with a comma so "CN=..." can be appended directly, and
    * the form displays it as the fixed part of the name.
    */
   private static final String BASE_DN = "C=CA,O=NS,";

    @RequestMapping(value = URL, method = RequestMethod.GET)
    public String genKeys(final Model model) {
        model.addAttribute("baseDn", BASE_DN);
        return "gen-keys";
    }

    @RequestMapping(value=URLAction, method = RequestMethod.POST)
    public String genKeysAction(HttpServletRequest request,
                                @RequestParam("commonName") String commonName,
                                @RequestParam("keySignPassword") String keySignPassword,
                                @RequestParam("keySignPassword2") String keySignPassword2,
                                @RequestParam("keyCryptPassword") String keyCryptPassword,
                                @RequestParam("keyCryptPassword2") String keyCryptPassword2,
                                Model model) {
        // Trimming comes before the length check, so a name of only spaces counts as empty and is
        // rejected; the 1 to 64 limit applies to the trimmed value.
        commonName = commonName.trim();
        if (commonName.length() == 0 || commonName.length() > 64) {
            model.addAttribute("errMsg", "Please enter a valid common name");
            return "gen-keys";
        }
        // Each password is compared with its confirmation before its length is checked, so a
        // mismatch is reported even when the values are also out of range; compareTo returns 0
        // only for identical strings.
        if (keySignPassword.compareTo(keySignPassword2) != 0) {
            model.addAttribute("errMsg", "Please ensure Signing key password and Signing key confirm password fields are the same");
            return "gen-keys";
        }
        if (keySignPassword.length() < 1 || keySignPassword.length() > 64) {
            model.addAttribute("errMsg", "Please enter a valid password for the Signing Key");
            return "gen-keys";
        }
        if (keyCryptPassword.compareTo(keyCryptPassword2) != 0) {
            model.addAttribute("errMsg", "Please ensure Encryption key password and Encryption confirm password fields are the same");
            return "gen-keys";
        }
        if (keyCryptPassword.length() < 1 || keyCryptPassword.length() > 64) {
            model.addAttribute("errMsg", "Please enter a valid password for the Encryption Key");
            return "gen-keys";
        }

        // 65537 is used as the public exponent for both key pairs.
        BigInteger SMALLEST_RSA_PUBLIC_EXPONENT = BigInteger.valueOf(65537);
        String basepath = AppConfig.MCEWEB_DIR;
        // makeFolder creates only the last directory of basepath, so its parent must already
        // exist; a path that already exists counts as success.
        if (!makeFolder(basepath)) {
            model.addAttribute("errMsg", "Unable to create a directory on the user's home directory. Please check application's write permission.");
            return "gen-keys";
        }
        Logger.getLogger(this.getClass().getName()).log(Level.INFO, "Storage path: " + basepath);

        // v tags this request's files: the low 32 bits of the clock, which may print as a negative
        // number, followed by a random number below 10000 with no separator. E.g. t=123456 and 42
        // give v="12345642", so "my server" yields "my-server12345642-sign.key".
        Random random = new Random();
        int t = (int) System.currentTimeMillis();
        String v = String.valueOf(t)+String.valueOf(random.nextInt(10000));
        // Whitespace runs become single hyphens in the file names only; the four names differ just
        // in their suffix, and their order must match the index constants below.
        String filenames[] = {
                Paths.get(basepath, commonName.replaceAll("\\s+", "-") + v + "-sign.key").toString(),
                Paths.get(basepath, commonName.replaceAll("\\s+", "-") + v + "-sign.csr").toString(),
                Paths.get(basepath, commonName.replaceAll("\\s+", "-") + v + "-enc.key").toString(),
                Paths.get(basepath, commonName.replaceAll("\\s+", "-") + v + "-enc.csr").toString()
        };
        // commonName comes from the form and may hold separators or "..". Each path must resolve
        // strictly inside basepath. E.g. "../x" resolves beside the folder and is rejected with the
        // same message as a bad name.
        for (String filename : filenames) {
            if (!isInsideFolder(basepath, filename)) {
                model.addAttribute("errMsg", "Please enter a valid common name");
                return "gen-keys";
            }
        }
        // Indexes into filenames and files; they tie each generated object to its path, so both
        // arrays must keep this order.
        final int SIGN_KEY_FILE = 0;
        final int SIGN_CSR_FILE = 1;
        final int ENC_KEY_FILE = 2;
        final int ENC_CSR_FILE = 3;

        File files[] = {
                new File(filenames[SIGN_KEY_FILE]),
                new File(filenames[SIGN_CSR_FILE]),
                new File(filenames[ENC_KEY_FILE]),
                new File(filenames[ENC_CSR_FILE])
        };

        try {
            // Registers Bouncy Castle so that KeyFactory.getInstance("RSA", "BC") in
            // generateAndConvertRsaKeyPair finds it; without it that call throws
            // NoSuchProviderException. Adding a provider that is already installed leaves the
            // provider list unchanged, so repeated requests don't stack copies.
            Security.addProvider(new BouncyCastleProvider());

            // Both pairs use the configured key size and a prime-test certainty of 80, and are
            // generated independently, so the signing and encryption keys share no primes.
            KeyPair signing = generateAndConvertRsaKeyPair(SMALLEST_RSA_PUBLIC_EXPONENT, AppConfig.KEY_SIZE, 80);
            KeyPair encryption = generateAndConvertRsaKeyPair(SMALLEST_RSA_PUBLIC_EXPONENT, AppConfig.KEY_SIZE, 80);

            //signing key
            JceOpenSSLPKCS8EncryptorBuilder encryptorBuilder = new JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.PBE_SHA1_3DES);
            // The encryptor derives its key from the password with SHA-1 and triple DES; the
            // PemObject holds the encrypted private key, so reading the signing key file back
            // needs keySignPassword.
            encryptorBuilder.setRandom(new SecureRandom());
            encryptorBuilder.setPasssword(keySignPassword.toCharArray());
            OutputEncryptor oe = encryptorBuilder.build();
            JcaPKCS8Generator signing_pkcs8 = new JcaPKCS8Generator(signing.getPrivate(), oe);
            PemObject signing_pem = signing_pkcs8.generate();

            //encryption key
            encryptorBuilder.setRandom(new SecureRandom());
            // The same builder is reused: a fresh random and the encryption password, then a
            // second build, give a separate encryptor, so the encryption key is protected only by
            // keyCryptPassword.
            encryptorBuilder.setPasssword(keyCryptPassword.toCharArray());
            oe = encryptorBuilder.build();
            JcaPKCS8Generator encryption_pkcs8 = new JcaPKCS8Generator(encryption.getPrivate(), oe);
            PemObject encryption_pem = encryption_pkcs8.generate();

            // Each CSR subject is BASE_DN + "CN=" + commonName + v + ext, e.g. "C=CA,O=NS,CN=my
            // server-123456742-sign". Unlike the file names, commonName keeps its spaces here. It
            // is escaped, so commas, '=' or '+' in it stay part of the common name.
            String ext = "-sign";
            //SIGNING: CSR

            PKCS10CertificationRequestBuilder signing_p10Builder = new JcaPKCS10CertificationRequestBuilder(
                    new X500Principal(BASE_DN + "CN=" + Rdn.escapeValue(commonName + v + ext)), signing.getPublic());

            //sign the CSR
            JcaContentSignerBuilder signing_csBuilder = new JcaContentSignerBuilder("SHA256withRSA");
            // The CSR is signed with the private half of the same pair, which proves possession of
            // the key whose public half it carries.
            ContentSigner signing_signer = signing_csBuilder.build(signing.getPrivate());
            PKCS10CertificationRequest signing_csr = signing_p10Builder.build(signing_signer);

            // Only this suffix changes between the two subjects, so the two CSRs differ in CN by
            // "-sign" versus "-enc".
            ext = "-enc";
            //ENCRYPTION: CSR
            PKCS10CertificationRequestBuilder encryption_p10Builder = new JcaPKCS10CertificationRequestBuilder(
                    new X500Principal(BASE_DN + "CN=" + Rdn.escapeValue(commonName + v + ext)), encryption.getPublic());

            //sign the CSR
            JcaContentSignerBuilder encryption_csBuilder = new JcaContentSignerBuilder("SHA256withRSA");
            ContentSigner encryption_signer = encryption_csBuilder.build(encryption.getPrivate());
            PKCS10CertificationRequest encryption_csr = encryption_p10Builder.build(encryption_signer);

            //Write everything to the files
            //Signing key
            PEMWriter signing_writer = new PEMWriter(new FileWriter(files[SIGN_KEY_FILE]));
            // Each writer is closed right after writing so its buffered PEM text reaches the file.
            // Keys are written before CSRs, and an IOException midway keeps the files already
            // written and returns the form with errMsg.
            signing_writer.writeObject(signing_pem);
            signing_writer.close();

            //encryption key
            PEMWriter encryption_writer = new PEMWriter(new FileWriter(files[ENC_KEY_FILE]));
            encryption_writer.writeObject(encryption_pem);
            encryption_writer.close();

            //signing CSR
            PEMWriter signing_csr_writer = new PEMWriter(new FileWriter(files[SIGN_CSR_FILE]));
            signing_csr_writer.writeObject(signing_csr);
            signing_csr_writer.close();

            //encryption CSR
            PEMWriter encryption_csr_writer = new PEMWriter(new FileWriter(files[ENC_CSR_FILE]));
            encryption_csr_writer.writeObject(encryption_csr);
            encryption_csr_writer.close();

            Logger.getLogger(this.getClass().getName()).log(Level.INFO, "Keys and CSRs successfully created for CN=" + commonName + BASE_DN);
        } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidKeySpecException | IOException | OperatorCreationException ex) {
            // Failures are logged and shown on the form instead of the results page.
            Logger.getLogger(GenKeysController.class.getName()).log(Level.SEVERE, null, ex);
            model.addAttribute("errMsg", "Unable to create the keys and CSRs. Please check application's write permission.");
            return "gen-keys";
        }

        Logger.getLogger(this.getClass().getName()).log(Level.INFO, filenames[SIGN_KEY_FILE] + " " + filenames[SIGN_CSR_FILE] + " " + filenames[ENC_KEY_FILE] + " " + filenames[ENC_CSR_FILE]);

        // The results view receives the full path of each of the four files plus the folder.
        model.addAttribute("signingKey", filenames[SIGN_KEY_FILE]);
        model.addAttribute("signingCsr", filenames[SIGN_CSR_FILE]);
        model.addAttribute("encryptionKey", filenames[ENC_KEY_FILE]);
        model.addAttribute("encryptionCsr", filenames[ENC_CSR_FILE]);
        model.addAttribute("basePath", basepath);

        return "gen-keys-results";
    }

    /**
     * Generates the pair with Bouncy Castle's lightweight RSA generator, then rebuilds JCA
     * PrivateKey and PublicKey objects from the raw numbers so the JCA-based PKCS#8 and CSR
     * builders can use them. The private key keeps every CRT value: modulus, both exponents, p, q,
     * the two prime exponents and the coefficient. The "BC" provider must be registered before
     * this is called, or getInstance throws NoSuchProviderException.
     */
    private KeyPair generateAndConvertRsaKeyPair(BigInteger pubExponent, int keysize, int certainty) throws NoSuchAlgorithmException, 
                                                                                                             NoSuchProviderException, 
                                                                                                             InvalidKeySpecException {
        RSAKeyGenerationParameters genParam = new RSAKeyGenerationParameters(pubExponent, new SecureRandom(), keysize,
                certainty);

        AsymmetricCipherKeyPairGenerator kpg = new RSAKeyPairGenerator();
        kpg.init(genParam);
        AsymmetricCipherKeyPair kp = kpg.generateKeyPair();

        // The casts hold because RSAKeyPairGenerator returns CRT private parameters and plain RSA
        // public parameters.
        RSAPrivateCrtKeyParameters rsapckp = (RSAPrivateCrtKeyParameters) kp.getPrivate();
        RSAKeyParameters rsakp = (RSAKeyParameters) kp.getPublic();

        KeyFactory fact = KeyFactory.getInstance("RSA", "BC");

        RSAPrivateCrtKeySpec prvKeySpecs = new RSAPrivateCrtKeySpec(rsapckp.getModulus(),
                rsapckp.getPublicExponent(),
                rsapckp.getExponent(),
                rsapckp.getP(),
                rsapckp.getQ(),
                rsapckp.getDP(),
                rsapckp.getDQ(),
                rsapckp.getQInv());

        PrivateKey privateKey = fact.generatePrivate(prvKeySpecs);
        RSAPublicKeySpec pubKeySpecs = new RSAPublicKeySpec(rsakp.getModulus(),
                rsakp.getExponent());

        PublicKey publicKey = fact.generatePublic(pubKeySpecs);

        return new KeyPair(publicKey, privateKey);
    }

    /**
     * Both paths are made absolute and normalized, so "." and ".." are resolved textually before
     * comparing. startsWith compares whole name elements: with base /h/mce, /h/mce/a.key passes,
     * while /h/mcex/a.key and /h/a.key fail, and the base itself is refused.
     */
    private static boolean isInsideFolder(String folderName, String fileName) {
        Path base = Paths.get(folderName).toAbsolutePath().normalize();
        Path target = Paths.get(fileName).toAbsolutePath().normalize();
        return target.startsWith(base) && !target.equals(base);
    }

    /**
     * Returns true when the path already exists or mkdir creates it, and false when mkdir fails or
     * throws; the error goes to standard output, not the logger.
     */
    private boolean makeFolder(String folderName) {
        File theDir = new File(folderName);
        if (!theDir.exists()) {
            try {
                return theDir.mkdir();
            } 
            catch (Exception se) {
                System.out.println("Error: Could not create directory " + folderName);
                return false;
            }
        }
        else {
            return true;
        }
    }

    /**
     * Asks the desktop to open the path in its file browser; it does nothing when no desktop is
     * available, and an IOException is only printed.
     */
    private void openFolder(String path) {
        if (Desktop.isDesktopSupported()) {
            try {
                Desktop.getDesktop().open(new File(path));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
