package com.example.ApiTest.Service;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class OperatorsServiceTest {

	static boolean verifies(PublicKey key, String signature, String content) throws Exception {
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(key);
		verifier.update(content.getBytes(StandardCharsets.UTF_8));
		return verifier.verify(Base64.getDecoder().decode(URLDecoder.decode(signature, "UTF-8")));
	}

	@Test
	void signsMethodUriClientTimeAndBody() throws Exception {
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		String privateKey = Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded());
		String signature = OperatorsService.getAliPaySignature("/v1/pay", "C1", "T", privateKey, "{\"a\":1}");
		assertTrue(verifies(keys.getPublic(), signature, "POST /v1/pay\nC1.T.{\"a\":1}"));
		assertFalse(verifies(keys.getPublic(), signature, "POST /v1/pay\nC2.T.{\"a\":1}"));
	}

}
