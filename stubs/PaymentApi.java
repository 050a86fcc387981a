// Stand-in for the payment API, not the real service. Run: java stubs/PaymentApi.java PORT PUBLIC_KEY_PEM
// It checks each POST's Signature with the public key and answers {"signatureVerified":..,"request":<body>}.
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

public class PaymentApi {

	public static void main(String[] args) throws Exception {
		String pem = Files.readString(Path.of(args[1])).replaceAll("-----[^-]*-----", "");
		PublicKey key = KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(pem)));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Headers headers = exchange.getRequestHeaders();
			String content = String.format("POST %s\n%s.%s.%s", exchange.getRequestURI(), headers.getFirst("Client-Id"),
					headers.getFirst("Request-Time"), body);
			boolean verified;
			try {
				Signature verifier = Signature.getInstance("SHA256withRSA");
				verifier.initVerify(key);
				verifier.update(content.getBytes(StandardCharsets.UTF_8));
				verified = verifier.verify(Base64.getDecoder().decode(
						URLDecoder.decode(headers.getFirst("Signature").split("signature=", 2)[1], StandardCharsets.UTF_8)));
			} catch (Exception e) {
				verified = false;
			}
			byte[] answer = ("{\"signatureVerified\":" + verified + ",\"request\":" + body + "}")
					.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
	}

}
