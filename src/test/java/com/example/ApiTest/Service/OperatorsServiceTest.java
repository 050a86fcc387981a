/*
 * Drives the payment flow end to end: a local HTTP server plays the payment API, MockMvc posts to
 * /payment, and the test checks the signed request that arrives there. An RSA key pair is made
 * once: its private half goes in as a request parameter and its public half checks signatures. The
 * service reads its input from target/inputRequest.json and writes the answer to
 * target/paymentResponse.json.
 */
package com.example.ApiTest.Service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.LocalDate;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

@SpringBootTest(properties = "json.config.folder=target")
@AutoConfigureMockMvc
class OperatorsServiceTest {

	/**
	 * These static fields are shared between the tests and the server's handler thread, which
	 * fills receivedBody and receivedHeaders on each request.
	 */
	static KeyPair keys;
	static String privateKey;
	static String receivedBody;
	static Headers receivedHeaders;

	@Autowired
	MockMvc mockMvc;

	/**
	 * Runs before the Spring context is built, so payment.api.host already points at this server
	 * when the service is created.
	 */
	@DynamicPropertySource
	static void paymentApi(DynamicPropertyRegistry registry) throws Exception {
		keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		privateKey = Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded());
		// Port 0 lets the system pick a free port, which is then read back for the registered
		// host.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			receivedBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			receivedHeaders = exchange.getRequestHeaders();
			// 13 is the exact byte length of {"paid":true}.
			exchange.sendResponseHeaders(200, 13);
			exchange.getResponseBody().write("{\"paid\":true}".getBytes());
			exchange.close();
		});
		server.start();
		registry.add("payment.api.host", () -> "http://127.0.0.1:" + server.getAddress().getPort());
	}

	/**
	 * The signature is URL-decoded before Base64 decoding, because the service sends it
	 * URL-encoded.
	 */
	static boolean verifies(String signature, String content) throws Exception {
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(keys.getPublic());
		verifier.update(content.getBytes(StandardCharsets.UTF_8));
		return verifier.verify(Base64.getDecoder().decode(URLDecoder.decode(signature, "UTF-8")));
	}

	void postPayment(String inputRequest) throws Exception {
		// Resetting this first lets a test prove that no request reached the server.
		receivedBody = null;
		Files.writeString(Path.of("target/inputRequest.json"), inputRequest);
		mockMvc.perform(post("/payment").param("uri", "/v1/pay").param("clientId", "C1")
				.param("privateKey", privateKey).param("agentToken", "A1"));
	}

	@Test
	void signsMethodUriClientTimeAndBody() throws Exception {
		// With uri /v1/pay, client C1, time T and body {"a":1}, the signed text is "POST
		// /v1/pay\nC1.T.{"a":1}". Changing only the client to C2 breaks verification, which shows
		// the client id is covered by the signature.
		String signature = OperatorsService.getAliPaySignature("/v1/pay", "C1", "T", privateKey, "{\"a\":1}");
		assertTrue(verifies(signature, "POST /v1/pay\nC1.T.{\"a\":1}"));
		assertFalse(verifies(signature, "POST /v1/pay\nC2.T.{\"a\":1}"));
	}

	@Test
	void paymentPostsSignedRequestAndStoresAnswer() throws Exception {
		Path responseFile = Path.of("target/paymentResponse.json");
		Files.deleteIfExists(responseFile);
		postPayment("{\"amount\":1}");
		assertEquals("{\"amount\":1}", receivedBody);
		assertEquals("C1", receivedHeaders.getFirst("Client-Id"));
		assertEquals("A1", receivedHeaders.getFirst("Agent-Token"));
		// The header carries the signature after the text "signature=".
		String signature = receivedHeaders.getFirst("Signature").split("signature=")[1];
		String requestTime = receivedHeaders.getFirst("Request-Time");
		// Only today's ISO date prefix is checked, because the exact time is set inside the
		// service.
		assertTrue(requestTime.startsWith(LocalDate.now().toString()));
		assertTrue(verifies(signature, "POST /v1/pay\nC1." + requestTime + ".{\"amount\":1}"));
		assertEquals("{\"paid\":true}", Files.readString(responseFile));
		Files.delete(responseFile);
	}

	@Test
	void malformedRequestFailsAndIsNotPosted() throws Exception {
		// Truncated JSON fails while it is parsed, before any HTTP call, and MockMvc rethrows that
		// failure to the test.
		Exception error = assertThrows(Exception.class, () -> postPayment("{\"amount\":"));
		assertNull(receivedBody);
		assertTrue(error.getMessage().contains("Unexpected token END OF FILE"));
	}

}
