/*
 * Call-provider connection service used for the telecom account registered with the
 * connection-manager and call-provider capabilities; all behaviour comes from
 * MyConnectionService26.
 */
package smile.android.api.audio.call.connectionservice;

public class CallProviderConnectionService extends MyConnectionService26 {}
