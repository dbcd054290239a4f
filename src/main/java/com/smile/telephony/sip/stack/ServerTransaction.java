/*
 * The transaction of a received request, handed to SipPort with the request so that its answer
 * goes back through it: to the address the request came from, resent when the request is resent.
 */
package com.smile.telephony.sip.stack;

import com.smile.telephony.sip.message.Request;

public class ServerTransaction extends Transaction
{
	public ServerTransaction(Request request)
	{
		super(request);
	}
}
