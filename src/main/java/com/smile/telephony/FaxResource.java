/*
 * A resource that sends and receives fax documents.
 */
package com.smile.telephony;

import java.io.File;

public interface FaxResource extends Resource {

	void setHeaderInfo(String header);

	void setLocalID(String id);

	/** Sends the file at the rate; the result is the fax resource's status code. */
	int transmit(File file, int rate, boolean sub, boolean ecm);

	/** Receives a fax into the file; the result is the fax resource's status code. */
	int receive(File file, boolean ecm, boolean sub);

	int getTransferredPages();

	String getRemoteID();
}
