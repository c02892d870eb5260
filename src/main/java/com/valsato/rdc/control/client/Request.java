package com.valsato.rdc.control.client;

import com.valsato.dart2.bosch.remote.common.dto.v1.Dto;

/**
 * One exchange: the dto to send, a hook just before sending, and response handling that reports
 * completion.
 */
public interface Request {

	// Returns the dto we will send
	public Dto getRequestDto();

	// Allows the request to do some handling just before the send occurs
	public Dto onSend();

	// Handles the response. The return value indicates whether the request is done
	public boolean handleResponse(Dto response);

	public boolean isTimedOut();
}
