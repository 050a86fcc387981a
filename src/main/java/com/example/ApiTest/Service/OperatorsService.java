/*
 * Signs a JSON payment request and sends it to a remote payment API, then saves the API's JSON
 * reply to a file. paymentProcess reads inputRequest.json from the configured folder and stamps
 * the current time. It signs the URI, client id, time and body with an RSA key, posts the body
 * with those values as headers, and hands the reply to storeResponseInFile. The same body string
 * and time are used for both the signature and the request, so the server can check one against
 * the other.
 */
package com.example.ApiTest.Service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

import org.apache.tomcat.util.codec.binary.Base64;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class OperatorsService {

	/**
	 * Folder holding both inputRequest.json, which is read, and paymentResponse.json, which is
	 * written.
	 */
	@Value("${json.config.folder}")
	String jsonConfigFolder;

	/**
	 * Prefix joined directly to the request URI; host H and uri /pay give H/pay.
	 */
	@Value("${payment.api.host}")
	String paymentApiHost;

	/**
	 * privateKey is a Base64 PKCS#8 RSA key string.
	 */
	public void paymentProcess(String uri, String clientId, String privateKey, String agentToken) throws IOException {
		try (FileReader reader = new FileReader(jsonConfigFolder +"/inputRequest.json")) {
			// parsing json
			JSONParser parser = new JSONParser();
			JSONObject jsonObject = (JSONObject) parser.parse(reader);
			// The body is re-serialized from the parsed object, so it may differ from the file's
			// text; only this string is signed and sent.
			String requestBody = jsonObject.toString();
			
			// getting the input parameters
			String requestTime = OffsetDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx"));
			// The uri is also part of the signed content, so it must match what the server sees.
			String baseUrl = paymentApiHost + uri;
			System.out.println("calling payment api..");

			// calling the payment api and getting its response
			String paymentResponse = getAliPayPaymentResponse(requestBody, uri, clientId, requestTime, privateKey, agentToken,
					baseUrl);
			System.out.println("got the success response..");

			storeResponseInFile(paymentResponse);

			System.out.println("complete");

		} catch (ParseException e) {
			e.printStackTrace();
			// JSON parse errors reach the caller as IOException.
			throw new IOException(e);
		}

	}

	/**
	 * Overwrites any earlier paymentResponse.json; the reply must be a JSON object or the cast
	 * fails.
	 */
	private void storeResponseInFile(String paymentResponse) throws IOException {
		System.out.println("inside method storeResponseInFile");
		// Parse and write failures are printed and rethrown.
		try {
			JSONParser parser = new JSONParser();
			JSONObject json = (JSONObject) parser.parse(paymentResponse);
			System.out.println("final json--");
			System.out.println(json);// printing the json in console
			ObjectMapper mapper = new ObjectMapper();
			// writing the json in file
			mapper.writeValue(new File(jsonConfigFolder, "paymentResponse.json"), json);
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e);
		}
		System.out.println("end method storeResponseInFile");
	}

	private static String getAliPayPaymentResponse(String requestBody, String uri, String clientId, String requestTime,
			String privateKey, String agentToken, String baseUrl) {
		// generating the signature with the getAliPaySignature method
		String finalResult = getAliPaySignature(uri, clientId, requestTime, privateKey, requestBody);
		// keyVersion is fixed at 1, so the key must match that version on the server.
		String signature = "algorithm=RSA256,keyVersion=1,signature=" + finalResult;

		// preparing headers
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.set("Request-Time", requestTime);
		headers.set("Signature", signature);
		headers.set("Agent-Token", agentToken);
		headers.set("Client-Id", clientId);

		// returning the response from the payment api
		HttpEntity<String> entity = new HttpEntity<String>(requestBody, headers);
		RestTemplate restTemplate = new RestTemplate();
		String result = null;

		try {
			URI baseUri = new URI(baseUrl);
			// Returns the reply body as text; HTTP error statuses surface as RestTemplate
			// exceptions.
			result = restTemplate.postForObject(baseUri, entity, String.class);
			return result;

		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

		// Reached only when baseUrl is not a valid URI, and then returns null.
		return result;

	}

	/**
	 * Generate content according to Alipay API doc and calculate its signature
	 */
	public static String getAliPaySignature(String requestURI, String clientId, String requestTime, String privateKey,
			String requestBody) {
		// With uri /pay, client C1, time T and body {}, the signed text is "POST /pay" then a
		// newline and "C1.T.{}".
		String content = String.format("POST %s\n%s.%s.%s", requestURI, clientId, requestTime, requestBody);
		try {
			Signature signature = Signature.getInstance("SHA256withRSA");
			PrivateKey priKey = KeyFactory.getInstance("RSA")
					.generatePrivate(new PKCS8EncodedKeySpec(Base64.decodeBase64(privateKey.getBytes("UTF-8"))));
			signature.initSign(priKey);
			signature.update(content.getBytes("UTF-8"));
			byte[] signed = signature.sign();
			// Base64 output is URL-encoded, so '+', '/' and '=' become %2B, %2F and %3D in the
			// header.
			return URLEncoder.encode(new String(Base64.encodeBase64(signed), "UTF-8"), "UTF-8");
		} catch (Exception e) {
			// Key decoding and signing failures surface unchecked.
			throw new RuntimeException(e);
		}
	}

}
