/*
 * Replacement for the DianJu SDK's certificate helper (the SDK is served by no registry): it makes
 * a real PKCS#7 (CMS) signature by handing on to BouncyCastle. Called members only.
 */
package dallaVex;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Enumeration;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class CertUtil {

	/** Signs data with the first key entry of the key store: a detached PKCS#7 signature, DER-encoded. */
	public static byte[] signP7Bytes(byte[] data, KeyStore ks, String password) throws Exception {
		Enumeration<String> aliases = ks.aliases();
		String alias = null;
		while (aliases.hasMoreElements()) {
			String candidate = aliases.nextElement();
			if (ks.isKeyEntry(candidate)) {
				alias = candidate;
				break;
			}
		}
		if (alias == null) {
			throw new IllegalArgumentException("no private key in the key store");
		}
		PrivateKey key = (PrivateKey) ks.getKey(alias, password.toCharArray());
		X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
				new JcaDigestCalculatorProviderBuilder().build())
				.build(new JcaContentSignerBuilder("SHA256with" + key.getAlgorithm()).build(key), cert));
		generator.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
		return generator.generate(new CMSProcessableByteArray(data), false).getEncoded();
	}
}
