/*
 * The transaction of a received request, handed to SipPort with the request so that its answer
 * goes back through it. The files call none of its members yet.
 */
package com.smile.telephony.sip.stack;

public class ServerTransaction extends Transaction
{
}
