package de.bellero.adept2.xml1.model.runtimeenvironment;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.ActivityState;
import de.bellero.adept2.model.runtimeenvironment.SerialisableDataContext;
import de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext;
import de.bellero.adept2.model.runtimeenvironment.TerminatedActivityState;
import de.bellero.adept2.model.runtimeenvironment.UnknownSessionException;
import de.bellero.adept2.model.runtimeenvironment.WrongRuntimeManagerException;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.xml1.model.common.CMNMarshaller;
import de.bellero.adept2.xml1.model.execution.EXMMarshaller;
import de.bellero.adept2.xml1.model.processmodel.PMMarshaller;
import de.bellero.adept2.xml1.util.BasicMarshaller;

import java.io.Serializable;
import java.net.URI;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.ws.WebServiceException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Marshalling functionality for runtimeenvironment classes.
 * 
 */
public class RTMMarshaller {

	/**
	 * Defines the order in which map entries are written, so that equal maps always give the same
	 * XML. It is Serializable so that a TreeSet built with it can itself be serialised.
	 */
	protected static class EBPInstanceReferenceComparator
			implements Serializable, Comparator<EBPInstanceReference> {

		/** The serial UID for {@link EBPInstanceReferenceComparator} */
		private static final long serialVersionUID = -7718647956828136735L;

		/**
		 * Compares its two arrays of URIs. Returns zero if the arrays are equal
		 * and positive or negative integers depending on the relative order of the
		 * arrays of URIs. Shorter arrays are sorted before longer ones, arrays of
		 * the same length are compared element by element.
		 *
		 * {@code null} (as array or as element) is sorted before everything else.
		 * 
		 * @param o1 The first array of URIs to be compared.
		 * @param o2 The second array of URIs to be compared.
		 * 
		 * @return Negative integer, zero, or positive integer, if the
		 * 		<em>first</em> array of URIs is less than,
		 *          equal to, or greater than the <em>second</em> array.
		 */
		protected int compare(URI[] o1, URI[] o2) {

			// Stays zero when both arrays are null, so two null arrays count as equal.
			int ret = 0;

			if (o1 == null) 		{

				if (o2 != null)
					ret = -1;

			} else if (o2 == null) {

				ret = 1;

			} else {

				// Length decides before content. For example, an array of one URI sorts before any
				// array of two URIs, because 1 - 2 gives -1.
				ret = o1.length - o2.length;
				if (ret == 0) {

					// Only reached for equal lengths, so o2[i] is always in range here.
					for(int i = 0; i < o1.length; i++) {

						if (o1[i] == null) 			{

							if (o2[i] != null)
								ret = -1;

						} else if (o2[i] == null) {

							ret = 1;

						} else {

							ret = o1[i].compareTo(o2[i]);
						}

						// The first differing element decides the result; the remaining elements
						// are not looked at.
						if(ret != 0)
							break;
					}
				}
			}

			return ret;
		}

		/**
		 * Compares its two {@link EBPInstanceReference}s. Returns zero if the
		 * compared properties of the references are equal and
		 * positive or negative integers depending on the relative order of the
		 * references.
		 *
		 * {@code null} is sorted before everything else. The following sort
		 * order has been defined on {@link EBPInstanceReference}s:
		 *
		 * <ol><li>{@link EBPInstanceReference#getInstanceID()}</li>
		 * <li>{@link EBPInstanceReference#getBaseTemplateID()}</li>
		 * <li>{@link EBPInstanceReference#getNodeID()}</li>
		 * <li>{@link EBPInstanceReference#getNodeIteration()}</li>
		 * <li>{@link EBPInstanceReference#getType()}</li>
		 * <li>{@link EBPInstanceReference#getExecutionManagerURIs()}</li>
		 * </ol>
		 *
		 * @param o1 The first EBPInstanceReference to be compared.
		 * @param o2 The second EBPInstanceReference to be compared.
		 *
		 * @return Negative integer, zero, or positive integer, if the
		 * 		<em>first</em> EBPInstanceReference is less than,
		 *          equal to, or greater than the <em>second</em> EBPInstanceReference.
		 */
		@Override
		public int compare(EBPInstanceReference o1,
				EBPInstanceReference o2) {

			// Stays zero when both references are null.
			int ret = 0;

			if (o1 == null) 		{

				if (o2 != null)
					ret = -1;

			} else if (o2 == null) {

				ret = 1;

			} else {

				// Instance ID and base template ID are dereferenced without a null check, so both
				// references must carry them.
				ret = o1.getInstanceID().compareTo(o2.getInstanceID());
				if(ret == 0) {

					ret = o1.getBaseTemplateID().compareTo(o2.getBaseTemplateID());
					if(ret == 0) {

						// Node ID and node iteration are compared by difference, so the sign of
						// the result follows their numeric order.
						ret = o1.getNodeID() - o2.getNodeID();
						if(ret == 0) {

							ret = o1.getNodeIteration() - o2.getNodeIteration();
							if(ret == 0) {

								// Types are compared by their enum declaration order, not by name.
								ret = o1.getType().ordinal() - o2.getType().ordinal();
								if(ret == 0) {

									// The URI arrays are compared last, so they only matter when
									// all other properties are equal.
									ret = this.compare(o1.getExecutionManagerURIs(),
											o2.getExecutionManagerURIs());
								}
							}
						}
					}
				}
			}

			return ret;
		}
	}

	/**
	 * Writes a marshalled {@link ActivityState} as child of the given {@code Node} to
	 * the same {@link Document} that the {@code Node} is part of.
	 *
	 * @param activityState The ActivityState to be marshalled.
	 * @param parent The Node to append the marshalled ActivityState information to.
	 * @param nsRoot The root Element of the XML document the ActivityState will be added
	 * to.
	 */
	public static void marshalActivityState(ActivityState activityState,
			Node parent, Element nsRoot) {

		Node child;
		// All new elements are created in the parent's document, so parent must belong to a
		// document.
		Document doc = parent.getOwnerDocument();

		// The rtm prefix is declared on the root element, not on the created elements. Every
		// public method here repeats this step so that it can be called on its own; setting the
		// same attribute again leaves it unchanged.
		nsRoot.setAttributeNS(
				"http://www.w3.org/2000/xmlns/",
				"xmlns:rtm",
				"http://bellero.de/adept2/xml1/model/runtimeenvironment");

		// marshal the last signal (if it exists)
		Integer i = activityState.getLastSignal();
		// The signal element is written only when a signal exists; the state element below is
		// always written.
		if (i != null) {

			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/runtimeenvironment",
					"rtm:signal");
			BasicMarshaller.marshalInteger(i, child);
			parent.appendChild(child);
		}

		// marshal the state
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/runtimeenvironment",
				"rtm:state");

		BasicMarshaller.marshalEnum(activityState.getState(), child);
		parent.appendChild(child);

		// The terminated state and the error fields below are written only for terminated activity
		// states; other states stop after rtm:state.
		if (activityState instanceof TerminatedActivityState) {

			TerminatedActivityState tas =
					(TerminatedActivityState)activityState;

			// marshal the terminatedState
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/runtimeenvironment",
					"rtm:terminatedState");

			BasicMarshaller.marshalEnum(tas.getTerminatedState(),
					child);
			parent.appendChild(child);

			// marshal the suspendTimeout (if it exists)
			Long l = tas.getSuspendTimeout();
			// Each of the following optional fields is written only when it is non-null, so a
			// reader must treat them as absent rather than empty.
			if (l != null) {

				child = doc.createElementNS("http://bellero.de/adept2/xml1/model/runtimeenvironment",
						"rtm:suspendTimeout");
				BasicMarshaller.marshalLong(l, child);
				parent.appendChild(child);
			}

			// marshal the errorMessage (if it exists)
			String str = tas.getErrorMessage();
			if (str != null) {

				child = doc.createElementNS("http://bellero.de/adept2/xml1/model/runtimeenvironment",
						"rtm:errorMessage");
				child.setTextContent(str);
				parent.appendChild(child);
			}

			// marshal the errorState (if it exists)
			str = tas.getErrorState();
			if (str != null) {

				child = doc.createElementNS("http://bellero.de/adept2/xml1/model/runtimeenvironment",
						"rtm:errorState");
				child.setTextContent(str);
				parent.appendChild(child);
			}

			// marshal the errorCode (if it exists)
			l = tas.getErrorCode();
			if (l != null) {

				child = doc.createElementNS("http://bellero.de/adept2/xml1/model/runtimeenvironment",
						"rtm:errorCode");
				BasicMarshaller.marshalLong(l, child);
				parent.appendChild(child);
			}
		}
	}

	/**
	 * Appends a marshalled <tt>Map</tt> of {@link EBPInstanceReference}s to
	 * {@link ActivityState}s to the given {@code Node}. The
	 * serialisation information will be added to the same {@link Document} that
	 * the {@code Node} is part of. The entries are marshalled sorted by their
	 * {@link EBPInstanceReference}s.
	 * 
	 * @param activityStates The Map of {@link ActivityState}s to be
	 * marshalled.
	 * @param parent The Node to append the marshalled Map of
	 * EBPInstanceReferences and ActivityStates to.
	 * @param nsRoot The root Element of the XML document the ActivityStates will be
	 * added to.
	 */
	public static void marshalActivityStateMap(
			Map<EBPInstanceReference, ActivityState> activityStates, Node parent,
			Element nsRoot) {

		Node child;
		Document doc = parent.getOwnerDocument();

		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/",
				"xmlns:rtm",
				"http://bellero.de/adept2/xml1/model/runtimeenvironment");

		// sort the input data
		Collection<EBPInstanceReference> sorted = new TreeSet<EBPInstanceReference>(
				new EBPInstanceReferenceComparator());
		// Keys that compare as equal under the comparator collapse into one set entry, so only one
		// of them is written. The comparator looks at all six properties it lists, so only
		// references equal in all of them are merged.
		sorted.addAll(activityStates.keySet());

		// The map is iterated in the comparator's order, so the same map always gives the same
		// element order.
		for (EBPInstanceReference ebpIR : sorted) {

			// marshal the EBPInstanceReference to ActivityState mappings
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/runtimeenvironment",
					"rtm:activityStatePair");
			// The state is looked up again for each sorted key, because the set holds only the
			// keys.
			marshalActivityStatePair(ebpIR, activityStates.get(ebpIR),
					child, nsRoot);
			parent.appendChild(child);
		}
	}

	/**
	 * Appends marshalled {@link Collection} of {@link Pair}s of
	 * {@link EBPInstanceReference}s and {@link ActivityState}s to the given
	 * {@code Node}. The
	 * serialisation information will be added to the same {@link Document} that
	 * the {@code Node} is part of.
	 * 
	 * @param input The {@link Collection} of {@link Pair}s of
	 *        {@link EBPInstanceReference}s and {@link ActivityState}s
	 *        to be marshalled, may be {@code null}
	 * @param parent The Node to append the marshalled {@link Collection} of
	 *        {@link Pair}s of {@link EBPInstanceReference}s and {@link ActivityState}s to.
	 * @param nsRoot The root Element of the XML document the {@link ActivityState}s will be
	 *        added to.
	 */
	public static void marshalActivityStateMap(
			Collection<? extends Pair<EBPInstanceReference, ActivityState>> input,
			Node parent, Element nsRoot) {

		Node child;
		Document doc = parent.getOwnerDocument();

		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/",
				"xmlns:rtm",
				"http://bellero.de/adept2/xml1/model/runtimeenvironment");

		// marshal the EBPInstanceReference -> ActivityState mapping
		if (input != null)
			for (Pair<EBPInstanceReference, ActivityState> p : input) {

				child = doc.createElementNS("http://bellero.de/adept2/xml1/model/runtimeenvironment",
						"rtm:activityStatePair");
				marshalActivityStatePair(p.getFirst(), p.getSecond(), child,
						nsRoot);
				parent.appendChild(child);
			}
	}

	/**
	 * Appends a pair of {@link EBPInstanceReference} and {@link ActivityState} to
	 * the given {@code Node}. The
	 * XML serialisation information will be added to the same {@link Document}
	 * that the {@code Node} is part of.
	 * 
	 * @param activity The EBPInstanceReference to be marshalled into the
	 *        Node parent.
	 * @param state The ActivityState to be marshalled into the Node parent.
	 * @param parent The Node to append the pair to.
	 * @param nsRoot The root Element of the XML document the pair will be
	 *        added to.
	 */
	public static void marshalActivityStatePair(
			EBPInstanceReference activity,
			ActivityState state, Node parent, Element nsRoot) {

		Node child;
		Document doc = parent.getOwnerDocument();

		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/",
				"xmlns:rtm",
				"http://bellero.de/adept2/xml1/model/runtimeenvironment");

		// marshal the EBPInstanceReference
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/runtimeenvironment",
				"rtm:activity");
		PMMarshaller.marshalEBPInstanceReference(activity, child, nsRoot);
		parent.appendChild(child);

		// marshal the ActivityState
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/runtimeenvironment",
				"rtm:state");
		// The state's own fields become children of rtm:state, not of the pair element.
		marshalActivityState(state, child, nsRoot);
		parent.appendChild(child);
	}

	/**
	 * Appends a {@link Map} of {@link EBPInstanceReference}s to
	 * {@link ProcessConstants.NodeState}s to the given
	 * {@link Node}. The serialisation
	 * information will be added to the same {@link Document} that the
	 * {@link Node} is part of. The entries are marshalled sorted by their
	 * {@link EBPInstanceReference}s.
	 * 
	 * @param activityNodeStates The Map of {@link ProcessConstants.NodeState}s to
	 * be marshalled.
	 * @param parent The Node to append the marshalled Map of
	 * {@link EBPInstanceReference}s and {@link ProcessConstants.NodeState}s to
	 * @param nsRoot The root Element of the XML document the marshalled
	 * node states will be added to.
	 */
	public static void marshalActivityNodeStateMap(
			Map<EBPInstanceReference, ProcessConstants.NodeState> activityNodeStates,
			Node parent, Element nsRoot) {

		Node child;
		Document doc = parent.getOwnerDocument();

		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/",
				"xmlns:rtm",
				"http://bellero.de/adept2/xml1/model/runtimeenvironment");

		// sort the input data
		Collection<EBPInstanceReference> set =
				new TreeSet<EBPInstanceReference>(
						new EBPInstanceReferenceComparator());
		// As with the activity states, references that compare equal are merged into one entry
		// before writing.
		set.addAll(activityNodeStates.keySet());

		for (EBPInstanceReference ebpIR: set) {

			// marshal the EBPInstanceReference-NodeState pair
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/runtimeenvironment",
					"rtm:activityNodeStatePair");
			marshalActivityNodeStatePair(ebpIR,
					activityNodeStates.get(ebpIR), child, nsRoot);
			parent.appendChild(child);
		}
	}

	/**
	 * Appends a pair of {@link EBPInstanceReference} and
	 * {@link ProcessConstants.NodeState} to the given {@code Node}.
	 * The XML serialisation information will be added to the same {@code Document}
	 * that the {@code Node} is part of.
	 * 
	 * @param ebpIR The {@link EBPInstanceReference} to be marshalled into the
	 * {@code Node} parent.
	 * @param nodeState The {@code NodeState} to be marshalled into the
	 * Node parent. May be {@code null}
	 * @param parent The Node to append the marshalled {@code NodeState} and
	 * the {@link EBPInstanceReference} to
	 * @param nsRoot The root Element of the XML document the marshalled
	 * {@code NodeState} and the {@link EBPInstanceReference} will be added to
	 */
	public static void marshalActivityNodeStatePair(EBPInstanceReference ebpIR,
			ProcessConstants.NodeState nodeState, Node parent, Element nsRoot) {

		Node child;
		Document doc = parent.getOwnerDocument();

		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/",
				"xmlns:rtm",
				"http://bellero.de/adept2/xml1/model/runtimeenvironment");

		// marshal the EBPInstanceReference
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/runtimeenvironment",
				"rtm:activity");
		PMMarshaller.marshalEBPInstanceReference(ebpIR, child, nsRoot);
		parent.appendChild(child);

		// marshal the NodeState
		if (null != nodeState) {

			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/runtimeenvironment",
					"rtm:nodeState");

			BasicMarshaller.marshalEnum(nodeState, child);
			parent.appendChild(child);
		}
	}

	/**
	 * Appends an {@link UnknownSessionException} to the given {@code Node}. The
	 * XML serialisation information will be added to the same {@link Document} that
	 * the {@code Node} is part of.
	 * 
	 * @param use The UnknownSessionException to be marshalled into the Node
	 * parent.
	 * @param parent The Node to append the UnknownSessionException to.
	 * @param nsRoot The root Element of the XML document the
	 * UnknownSessionException will be added to.
	 */
	public static void marshalUnknownSessionException(
			UnknownSessionException use, Node parent, Element nsRoot) {

		Node child;
		Document doc = parent.getOwnerDocument();

		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/",
				"xmlns:rtm",
				"http://bellero.de/adept2/xml1/model/runtimeenvironment");

		// marshal the exception's message
		String message = use.getMessage();
		// The message is optional, but rtm:sessionID below is always written.
		if (message != null) {

			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/runtimeenvironment",
					"rtm:message");
			child.setTextContent(message);
			parent.appendChild(child);
		}

		// marshal the exception's sessionID
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/runtimeenvironment",
				"rtm:sessionID");
		child.setTextContent(use.getSessionID());
		parent.appendChild(child);
	}

	/**
	 * Appends a {@link WrongRuntimeManagerException} to the
	 * given {@code Node}. The XML serialisation information will be added to the same
	 * {@link Document} that the {@code Node} is part of.
	 * 
	 * @param wrme The WrongRuntimeManagerException to be marshalled into the
	 *        Node parent.
	 * @param parent The Node to append the WrongRuntimeManagerException to.
	 * @param nsRoot The root Element of the XML document the
	 *        WrongRuntimeManagerException will be added to
	 */
	public static void marshalWrongRuntimeManagerException(
			WrongRuntimeManagerException wrme, Node parent, Element nsRoot) {

		Node child;
		Document doc = parent.getOwnerDocument();

		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/",
				"xmlns:rtm",
				"http://bellero.de/adept2/xml1/model/runtimeenvironment");

		// marshal the exception's expected RuntimeManager URI(s)
		URI[] uris = wrme.getExpectedRuntimeManager();
		// A null or empty URI array writes no expected runtime manager element.
		if (uris != null && uris.length > 0) {

			child = doc.createElementNS(
					"http://bellero.de/adept2/xml1/model/runtimeenvironment",
					"rtm:expectedRuntimeManager");
			BasicMarshaller.marshalURIArray(uris, child, nsRoot);
			parent.appendChild(child);
		}

		// marshal the EBPInstanceReference
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/runtimeenvironment",
				"rtm:activity");

		PMMarshaller.marshalEBPInstanceReference(wrme.getEBPInstanceReference(),
				child, nsRoot);
		parent.appendChild(child);
	}

	/**
	 * Writes a marshalled {@link SimpleSessionContext} as child of the given
	 * Node to the same {@link Document} that the
	 * {@link Node} is part of.
	 *
	 * @param context The SimpleSessionContext to be marshalled.
	 * @param parent The Node to append the marshalled SimpleSessionContext information to.
	 * @param nsRoot The root Element of the XML document the SimpleSessionContext
	 * will be added to.
	 * @param logger The logger that will be used to report problems during
	 * marshalling.
	 * 
	 * @throws WebServiceException Thrown if invalid or unknown parameters are
	 * encountered.
	 */
	public static void marshalSimpleSessionContext(
			SimpleSessionContext context, Node parent, Element nsRoot, Logger logger) {

		Element child;
		Document doc = parent.getOwnerDocument();

		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/",
				"xmlns:rtm",
				"http://bellero.de/adept2/xml1/model/runtimeenvironment");

		// marshal the sessionID
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/runtimeenvironment",
				"rtm:sessionID");
		child.setTextContent(context.getSessionID());
		parent.appendChild(child);

		// marshal the resumed flag
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/runtimeenvironment",
				"rtm:resumed");
		BasicMarshaller.marshalBoolean(context.isResumed(), child);
		parent.appendChild(child);

		// marshal the optional savepoint name
		if (context.isResumed() && context.getSavepoint() != null) {

			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/runtimeenvironment",
					"rtm:savepoint");
			child.setTextContent(context.getSavepoint());
			parent.appendChild(child);
		}

		// marshal the EBPInstanceReference
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/runtimeenvironment",
				"rtm:ebpIR");

		// The reference is also needed below to decide how the activity instance is marshalled, so
		// it must not be null.
		EBPInstanceReference ebpIR = context.getEBPInstanceReference();
		PMMarshaller.marshalEBPInstanceReference(ebpIR, child, nsRoot);
		parent.appendChild(child);

		// marshal the serialisable data context
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/runtimeenvironment",
				"rtm:dataContext");
		marshalSerialisableDataContext(context.getDataContext(), child, nsRoot, logger);
		parent.appendChild(child);

		// marshal the activity instance
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/runtimeenvironment",
				"rtm:activityInstance");
		// The flag tells the instance marshaller whether the reference is of type TLPI.
		EXMMarshaller.marshalEBPInstance(context.getActivityInstance(),
				EBPType.TLPI == ebpIR.getType(), child, nsRoot, logger);
		parent.appendChild(child);

		// marshal the testMode
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/runtimeenvironment",
				"rtm:testMode");
		BasicMarshaller.marshalBoolean(context.isTestMode(), child);
		parent.appendChild(child);

		// marshal the viewOnly
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/runtimeenvironment",
				"rtm:viewOnly");
		BasicMarshaller.marshalBoolean(context.isViewOnly(), child);
		parent.appendChild(child);

		// marshal current enquiry if available
		Enquiry currentEnquiry = context.getCurrentEnquiry();
		// Both enquiries are optional and written independently of each other.
		if (currentEnquiry != null) {

			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/runtimeenvironment",
					"rtm:currentEnquiry");
			EXMMarshaller.marshalEnquiry(currentEnquiry, child, nsRoot);
			parent.appendChild(child);
		}

		// marshal replied enquiry if available
		Enquiry repliedEnquiry = context.getRepliedEnquiry();
		if (repliedEnquiry != null) {

			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/runtimeenvironment",
					"rtm:repliedEnquiry");
			EXMMarshaller.marshalEnquiry(repliedEnquiry, child, nsRoot);
			parent.appendChild(child);
		}

		// marshal user attributes if available
		Map<String, String> userAttrs = context.getUserAttributes();
		// A null or empty attribute map writes no rtm:userAttributes element.
		if (userAttrs != null && userAttrs.size() > 0) {

			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/runtimeenvironment",
					"rtm:userAttributes");
			BasicMarshaller.marshalStringMap(userAttrs, child, nsRoot);
			parent.appendChild(child);
		}
	}

	/**
	 * Appends a marshalled {@link Pair} of {@link Map}s of
	 * {@link EBPInstanceReference}s to {@link SimpleSessionContext}s and
	 * {@link EBPInstanceReference}s to {@link Throwable}s to the given
	 * {@code Node}. The
	 * serialisation information will be added to the same {@link Document} that
	 * the {@code Node} is part of.
	 *
	 * @param shortlivedOrTemporarySession The SessionToken that has been used to
	 *        invoke the web service.
	 * @param activitySimpleSessionContextsThrowablePair The Pair of
	 *        {@link Map}s of {@link EBPInstanceReference}s to
	 *        {@link SimpleSessionContext}s and {@link EBPInstanceReference}s to
	 *        {@link Throwable}s to be marshalled.
	 * @param result The Node to append the marshalled
	 * {@link SimpleSessionContext}s, the {@link EBPInstanceReference}s and the
	 * {@link Throwable}s to.
	 * @param nsRoot The root Element of the XML document the
	 * {@link SimpleSessionContext}s, the {@link EBPInstanceReference}s and the
	 * {@link Throwable}s will be added to.
	 * @param logger The logger using which any errors detected during marshalling
	 * will be reported.
	 */
	public static void marshalActivitySimpleSessionContextsThrowablePair(
			SessionToken shortlivedOrTemporarySession,
			Pair<Map<EBPInstanceReference, SimpleSessionContext>, Map<EBPInstanceReference, Throwable>>
				activitySimpleSessionContextsThrowablePair,
			Node result, Element nsRoot, Logger logger) {

		Element child;
		Document document =
				result.getOwnerDocument();

		// The prefix is declared on the document element of result's document, not on nsRoot.
		document.getDocumentElement().setAttributeNS(
				"http://www.w3.org/2000/xmlns/",
				"xmlns:rtm",
				"http://bellero.de/adept2/xml1/model/runtimeenvironment");

		// append the active contexts and associated information
		for (Map.Entry<EBPInstanceReference, SimpleSessionContext> entry :
			activitySimpleSessionContextsThrowablePair.getFirst().entrySet()) {

			child = document.createElementNS("http://bellero.de/adept2/xml1/model/runtimeenvironment",
					"rtm:activitySscPair");
			marshalActivitySscPair(shortlivedOrTemporarySession, entry.getKey(),
					entry.getValue(), child, nsRoot, logger);
			result.appendChild(child);
		}

		// append all occurred exceptions
		for (Map.Entry<EBPInstanceReference, Throwable> entry :
			activitySimpleSessionContextsThrowablePair.getSecond().entrySet()) {

			child = document.createElementNS("http://bellero.de/adept2/xml1/model/runtimeenvironment",
					"rtm:activityThrowablePair");
			EXMMarshaller.marshalActivityThrowablePair(entry.getKey(), entry.getValue(),
					child, nsRoot, logger);
			result.appendChild(child);
		}
	}

	/**
	 * Marshals an {@link EBPInstanceReference} and an associated
	 * {@link SimpleSessionContext} to be added as children of the given
	 * XML node.
	 *
	 * @param shortlivedOrTemporarySession The SessionToken that has been used to
	 * 		invoke the web service.
	 * 
	 * @param ebpIR EBPInstanceReference.
	 * @param ssc SimpleSessionContext.
	 * @param parent XML node to which the two entities will be added.
	 * @param nsRoot XML root element to store namespace information necessary for some
	 *        marshalling methods.
	 * @param logger Logger for informing about anomalies during marshalling.
	 */
	static void marshalActivitySscPair(
			SessionToken shortlivedOrTemporarySession, EBPInstanceReference ebpIR,
			SimpleSessionContext ssc, Node parent, Element nsRoot, Logger logger) {

		// No namespace is declared here; the calls below declare the rtm prefix on nsRoot.
		Element child;
		Document document =
				parent.getOwnerDocument();

		// append EBPInstanceReference
		child = document.createElementNS("http://bellero.de/adept2/xml1/model/runtimeenvironment",
				"rtm:activity");
		PMMarshaller.marshalEBPInstanceReference(ebpIR, child, nsRoot);
		parent.appendChild(child);

		// append SimpleSessionContext
		child = document.createElementNS("http://bellero.de/adept2/xml1/model/runtimeenvironment",
				"rtm:simpleSessionContext");
		// The context's fields become children of rtm:simpleSessionContext.
		marshalSimpleSessionContext(ssc, child, nsRoot, logger);
		parent.appendChild(child);
	}

	/**
	 * Serialises the given {@link SerialisableDataContext} to the given parent 
	 * {@code Node}.
	 *
	 * @param context The SerialisableDataContext whose parameter values shall be
	 *        serialised.
	 * @param result The Node the context will be appended to.
	 * @param nsRoot The root Element of the XML document the context will be added to.
	 * @param logger The logger where warnings will be reported to.
	 * 
	 * @throws WebServiceException Thrown if invalid or unknown parameters are
	 * encountered.
	 */
	public static void marshalSerialisableDataContext(SerialisableDataContext context,
			Node result, Element nsRoot, Logger logger) {

		Element child;
		Document doc = result.getOwnerDocument();

		// set namespace
		nsRoot.setAttributeNS(
				"http://www.w3.org/2000/xmlns/",
				"xmlns:rtm",
				"http://bellero.de/adept2/xml1/model/runtimeenvironment");

		// append readOnly
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/runtimeenvironment",
				"rtm:readOnly");
		BasicMarshaller.marshalBoolean(context.isReadOnly(), child);
		result.appendChild(child);

		// append in parameters
		Map<String, ProcessConstants.AdeptDataType> paramTypes = context.getParameters();
		// getParameters must not return null. When there are no input parameters, no
		// rtm:inputParameters element is written.
		if (paramTypes.size() > 0) {

			// Only values that are not null are put into this map, so it can hold fewer entries
			// than paramTypes. All declared types are still passed on to the parameter marshaller.
			Map<String, Serializable> paramValues =
					new HashMap<String, Serializable>(paramTypes.size());

			// values of null parameters are left out
			for(String paramName : new TreeSet<String>(paramTypes.keySet())) {

				ProcessConstants.AdeptDataType adt = paramTypes.get(paramName);
				Serializable value = null;

				try {

					if(!context.isNull(paramName)) {

						// Each data type is read through its own typed accessor. A type not listed
						// here throws IllegalArgumentException, which is not caught by the
						// handlers below.
						switch(adt) {

						case BOOLEAN:

							value = context.retrieveBooleanParameterValue(paramName);
							break;

						case DATE:

							value = context.retrieveDateParameterValue(paramName);
							break;

						case FLOAT:

							value = context.retrieveFloatParameterValue(paramName);
							break;

						case INTEGER:

							value = context.retrieveIntegerParameterValue(paramName);
							break;

						case STRING:

							value = context.retrieveStringParameterValue(paramName);
							break;

						case URI:

							value = context.retrieveURIParameterValue(paramName);
							break;

						case USERDEFINED:

							value = context.retrieveUDTParameterValue(paramName);
							break;

						default:

							String msg =
									String.format("Unsupported " +
											"data type '%s'!",
											adt);
							throw new IllegalArgumentException(msg);
						}

						paramValues.put(paramName, value);
					}

				} catch(InvalidDataTypeException idtEx) {

					String msg = "An InvalidDataTypeException occurred " +
							"while trying to marshal a SerialisableDataContext! Ignoring " +
							"the corresponding input parameter.";
					// Despite the wording of the message, the whole marshalling stops here: the
					// warning is logged and then rethrown as a WebServiceException.
					logger.log(Level.WARNING, msg, idtEx);
					throw new WebServiceException(msg, idtEx);

				} catch(NoSuchParameterException nspEx) {

					String msg = "A NoSuchParameterException occurred " +
							"while trying to marshal a ParameterDataContext! Ignoring " +
							"the corresponding input parameter.";
					logger.log(Level.WARNING, msg, nspEx);
					throw new WebServiceException(msg, nspEx);
				}
			}

			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/runtimeenvironment",
					"rtm:inputParameters");
			CMNMarshaller.marshalParameterValues(paramTypes, paramValues, child,
					nsRoot);
			result.appendChild(child);
		}

		// append out parameters
		paramTypes = context.getOutputParameters();
		// Output parameters follow the same rules as input parameters, with two differences:
		// values are read through the stored accessors, and they are left out when ignoredValue
		// reports them, not when they are null.
		if (paramTypes.size() > 0) {

			Map<String, Serializable> paramValues =
					new HashMap<String, Serializable>(paramTypes.size());

			// values of ignored parameters are left out
			for(String paramName : new TreeSet<String>(paramTypes.keySet())) {

				ProcessConstants.AdeptDataType adt = paramTypes.get(paramName);
				Serializable value = null;

				try {

					// An ignored output parameter keeps its declared type but gets no entry in
					// paramValues.
					if(!context.ignoredValue(paramName)) {

						switch (adt) {

						case BOOLEAN:
							value = context.storedBooleanParameterValue(paramName);
							break;

						case DATE:
							value = context.storedDateParameterValue(paramName);
							break;

						case FLOAT:
							value = context.storedFloatParameterValue(paramName);
							break;

						case INTEGER:
							value = context.storedIntegerParameterValue(paramName);
							break;

						case STRING:
							value = context.storedStringParameterValue(paramName);
							break;

						case URI:
							value = context.storedURIParameterValue(paramName);
							break;

						case USERDEFINED:
							value = context.storedUDTParameterValue(paramName);
							break;

						default:

							String msg =
									String.format("Unsupported " +
											"data type '%s'!",
											adt);
							throw new IllegalArgumentException(msg);
						}

						paramValues.put(paramName, value);
					}

				} catch(InvalidDataTypeException idtEx) {

					String msg = "An InvalidDataTypeException occurred " +
							"while trying to marshal a SerialisableDataContext! Ignoring " +
							"the corresponding output parameter.";
					// As with input parameters, one failing output parameter aborts the whole
					// marshalling with a WebServiceException.
					logger.log(Level.WARNING, msg, idtEx);
					throw new WebServiceException(msg, idtEx);

				} catch(NoSuchParameterException nspEx) {

					String msg = "A NoSuchParameterException occurred " +
							"while trying to marshal a ParameterDataContext! Ignoring " +
							"the corresponding output parameter.";
					logger.log(Level.WARNING, msg, nspEx);
					throw new WebServiceException(msg, nspEx);
				}
			}

			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/runtimeenvironment",
					"rtm:outputParameters");
			CMNMarshaller.marshalParameterValues(paramTypes, paramValues, child,
					nsRoot);
			result.appendChild(child);
		}

	}
}
