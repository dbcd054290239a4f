/*
 * A SIP transaction, kept by SipCall with its request. The transaction layer of SipEndpoint
 * (not written yet) gives it its state; the files call none of its members yet.
 */
package com.smile.telephony.sip.stack;

public class Transaction
{
}
