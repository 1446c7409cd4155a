// Stand-in for the Iapppay pay SDK's signature check: a signvalue is the JSON
// {"transdata": the signed text, "sign": its SHA256withRSA signature in Base64}.
package com.iapppay.sdk.main;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.json.JSONObject;

public class IAppPayOrderUtils {
	/** True when sign is transdata's signature by the private half of publicKey (X.509, Base64). */
	public static boolean checkPayResult(String signvalue, String publicKey) {
		try {
			JSONObject json = new JSONObject(signvalue);
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initVerify(KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
			signature.update(json.getString("transdata").getBytes(StandardCharsets.UTF_8));
			return signature.verify(Base64.getDecoder().decode(json.getString("sign")));
		} catch (Exception e) {
			return false;
		}
	}
}
