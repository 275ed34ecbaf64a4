package de.bellero.adept2.base.communication;

import de.bellero.adept2.base.service.ADEPT2Service;

import java.net.InetAddress;

/**
 * A communication service connects the services of this node with those of other nodes. It
 * exports local services and callbacks, creates stubs for remote ones and provides the
 * communication stacks of both sides.
 * <p>
 * The simple instance name of a communication service is the scheme of the URIs it creates and
 * handles.
 *
 * @param <SI>
 *            the input type of the skeleton (server side) stack
 * @param <SO>
 *            the output type of the skeleton stack
 * @param <CI>
 *            the input type of the stub (client side) stack
 * @param <CO>
 *            the output type of the stub stack
 */
public interface CommunicationService<SI, SO, CI, CO> extends ADEPT2Service {

	/**
	 * @return the export of local services
	 */
	ADEPT2ServiceExport getADEPT2ServiceExport();

	/**
	 * @return the factory for stubs of remote services
	 */
	ADEPT2StubFactory<ADEPT2Service> getADEPT2ServiceStubFactory();

	/**
	 * @return the export of local callback objects
	 */
	ADEPT2CallbackExport getADEPT2CallbackExport();

	/**
	 * @return the factory for stubs of remote callback objects
	 */
	ADEPT2StubFactory<Object> getADEPT2CallbackStubFactory();

	/**
	 * @return the factory of the identifiers of this communication service
	 */
	ADEPT2RemoteObjectIdentifierFactory getADEPT2RemoteObjectIdentifierFactory();

	/**
	 * @return the communication stack answering invocations from remote callers
	 */
	CommunicationStack<SI, SO> getSkeletonCommunicationStack();

	/**
	 * @return the communication stack sending invocations to remote objects
	 */
	CommunicationStack<CI, CO> getStubCommunicationStack();

	/**
	 * @return the target for invocations of the stubs of this communication service
	 */
	InvocationTarget getInvocationTarget();

	/**
	 * @return the address this communication service listens on
	 */
	InetAddress getListeningAddress();

	/**
	 * @return the version of the communication, compared with the one of the remote side
	 */
	String getVersion();
}
