import com.lowagie.text.pdf.PdfSignatureAppearance;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;

import org.apache.commons.io.IOUtils;

/**
 * Portuguese Identity Card (Cartão de Cidadão), reached through the PKCS#11
 * library of its middleware
 *
 */
public class PortugueseIdentityCard
{
	private static final String SIGNATURE_ALIAS = "CITIZEN SIGNATURE CERTIFICATE";

	private final Provider provider;
	private final KeyStore keyStore;

	/**
	 * Constructor for the class
	 *
	 * @param provider PKCS#11 provider configured with the card's library
	 * @param keyStore Loaded key store of the card
	 */
	private PortugueseIdentityCard(Provider provider, KeyStore keyStore) {
		this.provider = provider;
		this.keyStore = keyStore;
	}

	/**
	 * Connects to the card in the reader through the middleware's PKCS#11
	 * library, named by the system property pteid.library
	 *
	 * @return the card
	 * @throws PortugueseIdentityCardException if the library, the reader or the card cannot be used
	 */
	public static PortugueseIdentityCard getInstance() throws PortugueseIdentityCardException {
		String library = System.getProperty("pteid.library", System.getProperty("os.name").startsWith("Windows")
				? "C:/Windows/System32/pteidpkcs11.dll" : "/usr/local/lib/libpteidpkcs11.so");
		try {
			// A configuration string starting with "--" is read as the configuration itself rather
			// than as a file name, and configure returns a new provider.
			Provider provider = Security.getProvider("SunPKCS11").configure("--name=PortugueseIdentityCard\nlibrary=" + library);
			// This is checked before KeyStore.getInstance so that a provider without a PKCS#11 key
			// store fails with this message.
			if (provider.getService("KeyStore", "PKCS11") == null) {
				throw new KeyStoreException("Could not find the Slot Id");
			}
			KeyStore keyStore = KeyStore.getInstance("PKCS11", provider);
			// A PKCS#11 key store takes no stream, because its entries are read from the token.
			keyStore.load(null, null);
			return new PortugueseIdentityCard(provider, keyStore);
		} catch (Exception e) {
			// This runs only when no cause is set, since initCause throws if one already is. A
			// missing library file is then reported as FileNotFoundException naming the path.
			if (e.getCause() == null && !new File(library).exists()) {
				e.initCause(new FileNotFoundException(library));
			}
			throw new PortugueseIdentityCardException(e);
		}
	}

	/**
	 * Certificate chain of the card's signature key, signing certificate first
	 *
	 * @return the certificate chain
	 * @throws PortugueseIdentityCardException if the chain cannot be read
	 */
	public Certificate[] getCertificates() throws PortugueseIdentityCardException {
		try {
			// KeyStore gives null when the alias is absent.
			return keyStore.getCertificateChain(SIGNATURE_ALIAS);
		} catch (Exception e) {
			throw new PortugueseIdentityCardException(e);
		}
	}

	/**
	 * Signs, with the card's signature key, every byte of the signature appearance's range
	 *
	 * @param sap Signature appearance of the PDF document, after preClose
	 * @return the SHA1withRSA signature
	 * @throws PortugueseIdentityCardException if the card cannot sign
	 */
	public byte[] createPDFSignature(PdfSignatureAppearance sap) throws PortugueseIdentityCardException {
		try {
			Signature signature = Signature.getInstance("SHA1withRSA", provider);
			signature.initSign((PrivateKey) keyStore.getKey(SIGNATURE_ALIAS, null));
			// The whole range is read into memory before it is signed.
			signature.update(IOUtils.toByteArray(sap.getRangeStream()));
			return signature.sign();
		} catch (ProviderException e) {
			// The cause is unwrapped here and may be null.
			throw new PortugueseIdentityCardException(e.getCause());
		} catch (Exception e) {
			throw new PortugueseIdentityCardException(e);
		}
	}
}
