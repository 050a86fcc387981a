/*
 * Exposes one POST endpoint at /payment that passes its four request parameters to
 * OperatorsService and sends no response body.
 */
package com.example.ApiTest.Controller;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import com.example.ApiTest.Service.OperatorsService;

@RestController
public class OperatorsController {

	@Autowired
	OperatorsService operatorsService;

	@PostMapping("/payment")
	public void payment(@RequestParam String uri, @RequestParam String clientId, @RequestParam String privateKey,
			@RequestParam String agentToken) throws IOException {
		// A missing parameter is rejected by Spring before this call, and an IOException from the
		// service propagates to the caller.
		operatorsService.paymentProcess(uri, clientId, privateKey, agentToken);
	}

}
