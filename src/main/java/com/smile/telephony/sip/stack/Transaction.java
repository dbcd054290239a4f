/*
 * A SIP transaction (RFC 3261 section 17): the request that opened it and the last response sent
 * or received in it. SipCall keeps the transaction of its INVITE; SipEndpoint's transaction layer
 * adds what it needs to resend either over UDP until the transaction completes.
 */
package com.smile.telephony.sip.stack;

import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;

public class Transaction
{
	protected Request request;
	protected Response response;

	public Transaction(Request request)
	{
		this.request = request;
	}

	public Request getRequest()
	{
		return request;
	}

	public Response getResponse()
	{
		return response;
	}

	public void setResponse(Response response)
	{
		this.response = response;
	}

	/** The request's method; a CANCEL or an ACK makes its own transaction. */
	public String getMethod()
	{
		return request.getMethod();
	}
}
