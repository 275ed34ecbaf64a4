package de.bellero.adept2.model.processmodel.tools;

import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.ReferencedProcess;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides methods for the handling of process element identifiers.
 */
public abstract class ProcessElementIdentifierTools {
  

  /** See {@link LoggerTools} */
  protected static final Logger logger = LoggerTools.getLogger(ProcessElementIdentifierTools.class);
	
	/** The delimiter used for the separation of the element type of the base and the base type */
	public static final String BASE_TYPE_DELIMITER = "-";
	
	/** The delimiter used for the separation of the IDs in the path of a process element identifier */
	public static final String PATH_ID_DELIMITER   = "-";
	
	/** The delimiter used for the separation of the bounds of a range of a process element identifier */
	public static final String RANGE_DELIMITER     = "-";
	
	/**
	 * Returns the type, i.e., the scheme of the given process element identifier URI, e.g., if the URI 
	 * <br> &nbsp; <em> &nbsp; &nbsp; instance://&lt;authority&gt;/04c3e000-5397-11e3-a718-000c295e58ad/0 </em>
	 * <br> is given, "instance" is returned. 
	 * @param elementIdentifier The process element identifier URI for which the type is queried.
	 * @return The type of the given process element identifier URI.
	 */
	public static String getType(URI elementIdentifier) {
	  return elementIdentifier.getScheme(); 
	}
	
	/**
   * Returns the first part, i.e., the type and authority of the base of the given process element identifier URI, 
   * e.g., if the URI 
   * <br> &nbsp; <em> &nbsp; &nbsp; instance://&lt;authority&gt;/04c3e000-5397-11e3-a718-000c295e58ad/0 </em> 
   * <br> is given, the URI "instance://&lt;authority&gt;/04c3e000-5397-11e3-a718-000c295e58ad" is returned. 
	 * @param elementIdentifier The process element identifier URI for which the base is queried.
	 * @return The base of the given process element identifier URI.
	 */
	public static URI getBase(URI elementIdentifier) {
	  
	  String baseURIStr = getBaseType(elementIdentifier) + "://" +
                        elementIdentifier.getAuthority() + "/" +
                        getBaseID(elementIdentifier);
	  
	  URI baseURI = null;
	  try {
	    baseURI = new URI(baseURIStr);
	  } catch (URISyntaxException use) {
      
      String message = String.format("Failed to construct the URI '%s' of the base because of an URISyntaxException!",
                                      baseURIStr);
      
      logger.log(Level.SEVERE, message, use);
    }
	  
	  // This is null if the rebuilt string is not a valid URI. The failure is only logged.
	  return baseURI;
	}
	
	/**
     * Determines the ID of the base of the given process element identifier, e.g., the ID "04c3e000-5397-11e3-a718-000c295e58ad"
     * for the identifier
     * <br> &nbsp; <em> &nbsp; &nbsp; instance://&lt;authority&gt;/04c3e000-5397-11e3-a718-000c295e58ad/0 </em>
     * 
     * @param elementIdentifier The process element identifier whose base's ID is to be determined
     * @return The ID of the base of the given process element identifier URI
     */
	public static String getBaseID(URI elementIdentifier) {
	  
	  // Get the path of the element identifier (refer to getIdentifierPath) and remove a leading '/'
    // if present
	  String identifierPath = getIdentifierPath(elementIdentifier);
    // getIdentifierPath always returns a path that starts with '/' (or the empty string), so this
    // removes that slash before splitting. replaceFirst takes a regex, and "/" has no special
    // meaning in one.
    if (identifierPath.startsWith("/")) {
      identifierPath = identifierPath.replaceFirst("/", "");
    }
	  
    // Locate the first path delimiter in the path
	  int indexOfDelimiter = identifierPath.indexOf('/');
	  
	  // For example, "/U" gives "U", and "/U/0" gives "U". For an empty path the empty string is
	  // returned.
	  if (indexOfDelimiter < 0) {
	    
	    // If there a no further path delimiters (i.e., a process element is "directly" 
	    // embedded in the base, its ID is the complete path) the path is returned
	    return identifierPath;
	  
	  } else {
	    
	    // Otherwise, the ID is stored before the delimiter of the path its substring before the 
	    // delimiter is returned
	    return identifierPath.substring(0, indexOfDelimiter);
	  }
	}
	
	/**
   * Returns the type of the base of the given process element identifier URI, i.e., the second part of the scheme, e.g., if the URI 
   * <br> &nbsp; <em> &nbsp; &nbsp; instance://&lt;authority&gt;/04c3e000-5397-11e3-a718-000c295e58ad/0 </em> 
   * <br> is given, "instance" is returned. 
   * @param elementIdentifier The process element identifier URI for which the type of the base is queried.
   * @return The type of the base of the given process activity
   */
	public static String getBaseType(URI elementIdentifier) {
	  
	  String type = getType(elementIdentifier);

		// lastIndexOf yields -1 when the scheme has no '-', so the +1 gives 0 and the whole scheme
		// is returned. For example, "node-instance" gives "instance" and "instance" gives
		// "instance". Because the last delimiter is used, a scheme "a-b-instance" also gives
		// "instance".
		return type.substring(type.lastIndexOf(BASE_TYPE_DELIMITER)+1);
	}
	
	/**
   * Returns the type of the process element identified by the given identifier URI, i.e., the first part of the scheme, e.g., if the URI
   * <br> &nbsp; <em> &nbsp; &nbsp; node-instance://&lt;authority&gt;/04c3e000-5397-11e3-a718-000c295e58ad/0 </em> 
   * <br> is given, "node" is returned. 
   * @param elementIdentifier The process element identifier URI for which the element type is queried.
   * @return The element type of the given process element identifier.
   */
  public static String getElementType(URI elementIdentifier) {
    
    String type = getType(elementIdentifier);
    int lastIndexOfBASE_TYPE_DELIMITER = type.lastIndexOf(BASE_TYPE_DELIMITER);
    
    if (lastIndexOfBASE_TYPE_DELIMITER < 0) {
      
      // If the identifier belongs to a base the returned element type is the same as the base's type
      return getBaseType(elementIdentifier);
      
    } else {
      
      // Everything before the last '-' is the element type. For example, "node-instance" gives
      // "node" and "a-b-instance" gives "a-b". This keeps getElementType and getBaseType splitting
      // at the same position.
      return type.substring(0, lastIndexOfBASE_TYPE_DELIMITER);
    }
  }
	
	/**
	 * Returns the path of identification of the given process element URI relative to its host, e.g., if the URI 
	 * <br> <em> &nbsp; &nbsp; instance://&lt;authority&gt;/04c3e000-5397-11e3-a718-000c295e58ad/0 </em> 
	 * <br> is given, "/04c3e000-5397-11e3-a718-000c295e58ad/0" is returned. 
	 * 
	 * @param elementIdentifier The process element identifier to be used
	 * 
	 * @return The specified path.
	 */
	public static String getIdentifierPath(URI elementIdentifier) {
    
	  String identifierPath = elementIdentifier.getPath();
	  
	  // Make sure that the path beings with a '/'
      while (!identifierPath.startsWith("/")) {
          identifierPath = "/" + identifierPath;
      }
    
      // Remove trailing '/' (if present)
      while (identifierPath.endsWith("/")) {
          identifierPath = identifierPath.substring(0, identifierPath.length() - 1);
      }
    
      return identifierPath;
	}
	
	/**
   * Returns the (identification path of the) given identifier relative to the base of the process element identifier that is used, 
   * e.g., if the base of the identifier 
   * <br> <em> &nbsp; &nbsp; node-instance://&lt;authority&gt;/04c3e000-5397-11e3-a718-000c295e58ad/0 </em> 
   * <br> is given, "/0" is returned (because "0" is the ID of the node whose identifier has been provided). 
   * 
   * @param elementIdentifier The process element identifier the path relative to whose base should be determined.
   * 
   * @return The relative path specified above.
   */
	public static String getIdentifierPathRelToBase(URI elementIdentifier) {
	  
	  // Get the path of the element identifier (refer to getIdentifierPath) and remove a leading '/'
    // if present
	  String identifierPath = getIdentifierPath(elementIdentifier);
    if (identifierPath.startsWith("/")) {
      identifierPath = identifierPath.replaceFirst("/", "");
    }
    
    // Locate the first path delimiter in order to find out the position of the base id in the path
    int indexOfPathDelimiter = identifierPath.indexOf('/');
    
    // If there are further path delimiters (i.e., the path does not only contain the base ID)...
    if (indexOfPathDelimiter >= 0) {
      
      // ...the part of the path starting with the first path delimiter is returned
      return identifierPath.substring(indexOfPathDelimiter);
    
    } else {
      
      // Otherwise, an empty relative path is returned
      return "";
    }
	}
	
	/**
   * Returns the types of the IDs in the identification path of the given process element identifier URI
   *  
   * @param elementIdentifier The process element identifier for which the complete list of types should be queried, 
   *                          e.g., if an identifier of the complete format 
   *                          <br> &nbsp; <em> &nbsp; &nbsp; node-instance://&lt;authority&gt;/04c3e000-5397-11e3-a718-000c295e58ad/0 </em> 
   *                          <br> is given, ["instance", "node"] is returned
   *                          
   * @return An array holding the names of the types of the ID in the identification path of the given process element identifier
   */
	public static String[] getTypesOfIdentifierPath(URI elementIdentifier) {
    
	  String elementType = getElementType(elementIdentifier);
	  String[] identifierPathRelToBase = ProcessConstants.ProcessElementIdentifierPath.getIdentifierPathRelToBase(elementType);
	    
	  // Create the field to be returned with enough space to hold all entries of the identifierPathRelToBase
	  // as well as the base type
	  String[] typesOfIdentifierPath = new String[identifierPathRelToBase.length + 1];
	  
	  // First entry is the base type...
	  typesOfIdentifierPath[0] = getBaseType(elementIdentifier);
	  
	  // ...followed by the remaining entries of  the identifierPathRelToBase
	  System.arraycopy(identifierPathRelToBase, 0, typesOfIdentifierPath, 1, identifierPathRelToBase.length);
	  
	  return typesOfIdentifierPath; 
	}
	
  /**
   * Returns the IDs of the identification path of the given process element identifier URI (the type of the IDs in the path
   * can be determined by using the getTypesOfIdentifierPath method).
   *  
   * @param elementIdentifier The process element identifier for which the complete list of IDs should be queried, 
   *                          e.g., if an identifier of the complete format 
   *                          <br> &nbsp; <em> &nbsp; &nbsp; node-instance://&lt;authority&gt;/04c3e000-5397-11e3-a718-000c295e58ad/0 </em> 
   *                          <br> is given, ["04c3e000-5397-11e3-a718-000c295e58ad", "0"] is returned
   *                          
   * @return An array holding the IDs in the identification path of the given process element identifier
   */
    public static String[] getPathIDsOfIdentifierPath(URI elementIdentifier) {
      
      // Get the path of the element identifier (refer to getIdentifierPath) and remove a leading '/'
      // if present
      String identifierPath = getIdentifierPath(elementIdentifier);
      if (identifierPath.startsWith("/")) {
        identifierPath = identifierPath.replaceFirst("/", "");
      }
      
      // Split the identifier at the (fixed) path delimiters ('/')
      return identifierPath.split("/");
    }
	
	/**
	 * Returns the ID of the process element identified by the given identifier, that is, the last part of the path,
	 * e.g., if the URI 
   * <br> <em> &nbsp; &nbsp; instance://&lt;authority&gt;/04c3e000-5397-11e3-a718-000c295e58ad/0 </em> 
   * <br> is given, "0" is returned. 
	 * 
	 * @param elementIdentifier The process element identifier URI for whose represented process element the ID is queried.
   * 
	 * @return The last path id.
	 */
	public static String getElementID(URI elementIdentifier) {
    
	  // This uses the raw path, not the normalized one from getIdentifierPath. A path that ends in
	  // '/' therefore gives an empty ID. For "/U/0" the result is "0", and for "/U" it is "U".
	  String path = elementIdentifier.getPath();
	  
	  return path.substring(path.lastIndexOf("/") + 1);
	}
	
	/**
	 * Returns the field part of the given process element URI, e.g., if the URI 
   * <br> &nbsp; <em> &nbsp; &nbsp; node-instance://&lt;authority&gt;/04c3e000-5397-11e3-a718-000c295e58ad/0?name </em> 
   * <br> is given, "name" is returned. 
	 * 
	 * @param elementIdentifier The process element identifier URI for which the requested field is queried.
   * 
	 * @return The queried field part of the specified URI.
	 */
	public static String getField(URI elementIdentifier) {
    
	  // This is the decoded query, or null if the URI has none.
	  return elementIdentifier.getQuery();
	}
	
	/**
	 * Returns the range part of the given process element URI.
	 * 
	 * @param elementIdentifier The process element identifier URI for which the requested range is queried.
   * 
	 * @return The queried range part of the specified URI.
	 */
	public static String getRange(URI elementIdentifier) {
    
	  // This is the decoded fragment, or null if the URI has none. The range bounds inside it are
	  // separated by RANGE_DELIMITER.
	  return elementIdentifier.getFragment();
	}
	
	/**
   * Generates the URI describing a process element identifier that results from appending the given identifierPathRelToBase to 
   * base (with the latter consisting of the type and authority of the host as well as the ID, that is, the first part of the 
   * path, of the base of the process element, e.g., "instance://&lt;authority&gt;/04c3e000-5397-11e3-a718-000c295e58ad").
   * <br><br>
   * The fields and the as well as the range of the described process element are left <code>null</code>.
   * <br><br>
	 * For example, if the base "instance://&lt;authority&gt;/04c3e000-5397-11e3-a718-000c295e58ad" is passed as base, the elementType
	 * "node" and the "/0" as identifierPathRelToBase, the returned URI is 
	 * <br> &nbsp; <em> &nbsp; &nbsp; node-instance://&lt;authority&gt;/04c3e000-5397-11e3-a718-000c295e58ad/0 </em> 
	 * <br> because "0" is the identifier of the complete folder/node.
	 * 
	 * @param baseURI The process element identifier of the base, e.g., identifier of a template process or process instance.
	 * @param elementType  The type of the process element, e.g., "node" or "dataelement".
	 * @param identifierPathRelToBase The identification path of the described process element relative to the base.
   * 
	 * @return The URI describing the process element identifier resulting from the given parameters.
	 */
  public static URI generateProcessElementIdentifierURI(URI baseURI, String elementType, String identifierPathRelToBase) {
    
    return generateProcessElementIdentifierURI(baseURI, elementType, identifierPathRelToBase, null, null);
  }
  
  /**
   * Generates the URI describing a process element identifier that results from appending the given identifierPathRelToBase to 
   * base and adding the passed field (with the base consisting of the type and authority of the host as well as the ID, that is, 
   * the first part of the path, of the base of the process element, e.g., "instance://&lt;authority&gt;/04c3e000-5397-11e3-a718-000c295e58ad").
   * The range of the described process element is left <code>null</code>.
   * <br><br>
   * For example, if the base "instance://&lt;authority&gt;/04c3e000-5397-11e3-a718-000c295e58ad" is passed as base, the elementType
   * "node", the "/0" as identifierPathRelToBase and "1" as field, the returned URI is 
   * <br> &nbsp; <em> &nbsp; &nbsp; node-instance://&lt;authority&gt;/04c3e000-5397-11e3-a718-000c295e58ad/0?1 </em> 
   * <br> because "0" is the identifier of the complete folder/node.
   * 
   * @param baseURI The process element identifier of the base, e.g., identifier of a template process or process instance.
   * @param elementType  The type of the process element, e.g., "node" or "dataelement".
   * @param identifierPathRelToBase The identification path of the described process element relative to the base.
   * @param field The optional field of the described section of the process element (use null if no field or range should be used).
   * 
   * @return The URI describing the process element identifier resulting from the given parameters.
   */
  public static URI generateProcessElementIdentifierURI(URI baseURI, 
                                                        String elementType, 
                                                        String identifierPathRelToBase,
                                                        String field) {
    
    return generateProcessElementIdentifierURI(baseURI, elementType, identifierPathRelToBase, field, null);
  }
  
   /**
    * Generates the URI describing a process element identifier that results from appending the given identifierPathRelToBase to 
    * base, adding the passed field and setting the passed range (with the base consisting of the type and authority of the host as 
    * well as the ID, that is, the first part of the path, of the base of the process element, e.g., "instance://&lt;authority&gt;/04c3e000-5397-11e3-a718-000c295e58ad").
    * <br><br>
    * For example, if the base "instance://&lt;authority&gt;/04c3e000-5397-11e3-a718-000c295e58ad" is passed as base, the elementType
    * "node", the "/0" as identifierPathRelToBase and "1" as field and "0-1" as range, the returned URI is 
    * <br> &nbsp; <em> &nbsp; &nbsp; node-instance://&lt;authority&gt;/04c3e000-5397-11e3-a718-000c295e58ad/0?1#0-1 </em> 
    * <br> because "0" is the identifier of the complete folder/node.
    * <br><br>
    * Requirements: If the range is not <code>null</code>, the field value must not be <code>null</code>. Otherwise, <code>null</code> 
    * is returned.
    * 
    * @param baseURI The process element identifier of the base, e.g., identifier of a template process or process instance.
    * @param elementType  The type of the process element, e.g., "node" or "dataelement".
    * @param identifierPathRelToBase The identification path of the described process element relative to the base.
    * @param field The optional field of the described section of the process element (use null if no field or range should be used).
    * @param range The optional range of the described section of the process element (use null if no range should be used). 
    * 
    * @return The URI describing the process element identifier resulting from the given parameters or <null> if the range is 
    *         not null while the field is null.
    */
   public static URI generateProcessElementIdentifierURI(URI baseURI, 
                                                         String elementType, 
                                                         String identifierPathRelToBase,
                                                         String field,
                                                         String range) {
     
     // Construct the type of the URI as <elementType>-<baseType> (unless the two types are equal, in which
     // case <baseType> is sufficient)
     String baseType = baseURI.getScheme();
     String type     = baseType.equals(elementType) ? baseType : elementType + BASE_TYPE_DELIMITER + baseType;   
     
     // A range is only meaningful inside a field. With range set and field null, this logs and
     // returns null instead of building a URI that has a fragment but no query.
     if (field == null && range != null) {
       
       String errorMessage = String.format("Failed to construct the URI from the parameters " + 
                                           "baseURI = '%s', elementType = '%s', identifierPathRelToBase = '%s', " +
                                           "field = 'null', range = '%s': " + 
                                           "The field parameter must not be null if the range parameter is set!)",
                                           baseURI, elementType, identifierPathRelToBase, range);
       
       logger.log(Level.SEVERE, errorMessage);
       return null;
     }
     
     // Construct and return the URI
     try {
       
       // The seven-argument URI constructor quotes characters that are illegal in each component,
       // and it requires the path to start with '/' when a host is given. Here that holds because
       // the base path is "/<id>" and the relative paths produced in this class all begin with
       // '/'. An undefined port is -1 and is passed through unchanged. Field becomes the query
       // after '?', and range becomes the fragment after '#'. For example, base "/04c3...", rel
       // "/0", field "1" and range "0-1" give ".../04c3.../0?1#0-1".
       return new URI(type, 
                      baseURI.getUserInfo(),
                      baseURI.getHost(),
                      baseURI.getPort(),                   
                      baseURI.getPath() + identifierPathRelToBase,
                      field, 
                      range);
       
     } catch (URISyntaxException use) {
       
       String errorMessage = String.format("Failed to construct the URI from the parameters " + 
                                           "baseURI = '%s', elementType = '%s', identifierPathRelToBase = '%s', " +
                                           "field = '%s', range = '%s': " +
                                           "An URISyntaxException was thrown!)",
                                           baseURI, elementType, identifierPathRelToBase, field, range);
       
       logger.log(Level.SEVERE, errorMessage, use);
       // Every overload and get*Identifier method built on this one passes the null through, so
       // callers must check for null.
       return null;
     }
   }
   
   /**
    * Generates the element identification path for data elements relative to its base.
    * 
    * @param dataElement The data element to generate the identification path 
    * 
    * @return The generate identification path.
    */
   private static String generateIdentifierPathRelToBase(DataElement dataElement) {
     
      return "/" + dataElement.getID();
   }
   
   /**
    * Generates the element identification path for nodes relative to its base.
    * 
    * @param node The node to generate the identification path 
    * 
    * @return The generate identification path.
    */
   private static String generateIdentifierPathRelToBase(Node node) {
    
    return "/" + node.getID();
   }

   /**
    * Generates the element identification path for data edges relative to its base.
    * 
    * @param node The node to generate the identification path 
    * @param dataElement The data element that is accessed by the data edge 
    * @param direction The access direction of the accessed data (input / output)
    * 
    * @return The generate identification path.
    */
   private static String generateIdentifierPathRelToBase(Node node, 
                                                         DataElement dataElement, 
                                                         ActivityConstants.AccessType direction) {
     
      // Data edge path: node 5, data element 3 and direction constant D give "/(5-3-D)". The
      // direction is the enum constant name, so renaming a constant changes the identifiers.
      return "/(" + Integer.toString(node.getID()) + "-" + 
                    dataElement.getID() + "-" + 
                    direction.name() + ")";
   }
   
   /**
    * Generates the element identification path for the EBP of a node relative to its base.
    * 
    * @param node The node to generate the identification path 
    * @param ebp The EBP that belongs to the node.
    * 
    * @return The generate identification path.
    */
   private static String generateIdentifierPathRelToBase(Node node, ExecutableBusinessProcess ebp) 
                                                         throws IllegalArgumentException {
     
     // The trailing '/' is part of the prefix, so the EBP ID is appended directly. For example,
     // node 5 with activity ID X gives "/5/X".
     String identifierPathRelToBase = "/" + node.getID() + "/";
     
     // A VariableParallelismEBP is replaced by its light-weight process before the type checks.
     // Its ID therefore comes from the wrapped Activity, ReferencedProcess or EmbeddedProcess, and
     // this step must stay ahead of the checks below.
     if (ebp instanceof VariableParallelismEBP ) {
     	
       ebp = ((VariableParallelismEBP)ebp).getLightWeightProcess();
     }
     
     if (ebp instanceof Activity) {
       
       Activity activity = (Activity)ebp;
       identifierPathRelToBase = identifierPathRelToBase + activity.getID().toString();
       
     } else if (ebp instanceof ReferencedProcess) {
       
       ReferencedProcess lwp = (ReferencedProcess)ebp;
       identifierPathRelToBase = identifierPathRelToBase + lwp.getTemplateID().toString();
       
     } else if (ebp instanceof EmbeddedProcess) {
       
    	 EmbeddedProcess lwp = (EmbeddedProcess)ebp;
    	   
    	 // If the template ID is set add it, else the value is unknown
    	 UUID parentID = lwp.getTemplate().getID();
    	 
    	 // If the template has no ID, the literal text "parentID unknown" is used in its place.
    	 // The path is still built, so different embedded processes without template IDs under the
    	 // same node get the same path.
    	 identifierPathRelToBase = String.format("%s%s", identifierPathRelToBase, parentID == null ? "parentID unknown" :parentID.toString());
       
       
     } else {
       
       // Any other EBP type ends here. getEBPIdentifier turns this into a logged null. The
       // parameter variants do not catch it, so for them the exception reaches the caller.
       throw new IllegalArgumentException("The ebp is not of type 'Activity' or 'LightWeightProcess'");
     }
     
     return identifierPathRelToBase;
   }
   
   /**
    * Generates the element identification path for edges relative to its base.
    * 
    * @param startNode The start node of the edge 
    * @param endNode The end node of the edge
    * 
    * @return The generate identification path.
    */
   public static String generateIdentifierPathRelToBase(Node startNode, Node endNode) {
     
     // Start node 3 and end node 7 give "/(3-7)". Control edges, sync edges, branches and blocks
     // all use this same path and differ only in the element type in the scheme.
     return "/(" + startNode.getID() + "-" + 
                   endNode.getID() + 
            ")";
   }
   
  /**
   * Generates the element identification path for parameters of an EBP of a node relative to its base.
   * 
   * @param node The node of which the EBP holds the parameter to generate the identification path.
   * @param ebp The EBP that belongs to the node.
   * @param parameter The parameter of the EBP of the node. 
   * 
   * @return The generate identification path.
   */
   public static String generateIdentifierPathRelToBase(Node node, 
                                                        ExecutableBusinessProcess ebp, 
                                                        ProcessModelParameter parameter) {
     
     // The parameter path extends the EBP path. For example, "/5/X" plus parameter "p" of data
     // type T gives "/5/X/(p-T)". The types of the nodes along the path come from ProcessConstants
     // and are not checked here.
     return generateIdentifierPathRelToBase(node, ebp) +
            "/(" + parameter.getName() + "-" + 
                   parameter.getDataType().name() + 
            ")";
   }
   
   
   /**
    * Constructs the identifier URI for the given template.
    * 
    * @param template The template for whose description the identifier URI should be constructed.
    * @param symbolicNameOfAuthority The symbolic name of the authority hosting the template.
    * 
    * @return The identifier URI for the given template or <null> if it could not be constructed.
    */
   public static URI getTemplateIdentifier(Template template, String symbolicNameOfAuthority) {
     
     try {
       return new URI("template", 
                      null,
                      symbolicNameOfAuthority,
                      -1, 
                      "/" + template.getID(),
                      null, 
                      null);
       
     } catch (URISyntaxException use) {
       
       String errorMessage = String.format("Failed to construct the process element identifier URI for the template '%s (ID = %s)' " + 
                                           "hosted by the authority '%s': " + "An URISyntaxException was thrown!",
                                           template.getName(), 
                                           template.getID(), 
                                           symbolicNameOfAuthority);
       
       logger.log(Level.SEVERE, errorMessage, use);
       return null;
     }
   }
   
   /**
    * Constructs the identifier URI for the given instance.
    * 
    * @param instance The instance for whose description the identifier URI should be constructed.
    * @param symbolicNameOfAuthority The symbolic name of the authority hosting the instance.
    * 
    * @return The identifier URI for the given instance or <null> if it could not be constructed.
    */
   public static URI getInstanceIdentifier(String symbolicNameOfAuthority, Instance instance) {
     
     try {
       return new URI("instance",
             null,
             symbolicNameOfAuthority,
             -1, 
             "/" + instance.getID(),
             null, 
             null);
       
     } catch (URISyntaxException use) {
       
       String errorMessage = String.format("Failed to construct the process element identifier URI for the instance '%s (ID = %s)' " +
                                           "hosted by the authority '%s': " + "An URISyntaxException was thrown!",
       																		 instance.getName(), instance.getID().toString(), symbolicNameOfAuthority);
       
       logger.log(Level.SEVERE, errorMessage, use);
       return null;
     }
   }
   
   /**
    * Constructs the identifier URI for the given node that belongs to a template or instance indicated by its identifier baseURI.
    * 
    * @param baseURI The identifier of the template or instance to which the given node belongs
    * @param node The node for which the identifier URI should be constructed.
    * 
    * @return The identifier URI for the given node or <null> if it could not be constructed.
    */
   public static URI getNodeIdentifier(URI baseURI, Node node) {
     
     // Node path "/" plus the node ID. For example, node 0 gives "/0" and then
     // "node-<basetype>://.../<base id>/0".
     String identifierPathRelToBase = generateIdentifierPathRelToBase(node);
     
     return generateProcessElementIdentifierURI(baseURI, 
                                                "node",
                                                identifierPathRelToBase);
   }
   
   /**
    * Constructs the identifier URI for the field field part of the given node that belongs to a template or instance
    * indicated by its identifier baseURI.
    * 
    * @param baseURI The identifier of the template or instance to which the given node belongs
    * @param node The node for which the identifier URI should be constructed.
    * @param field The field to be added to the describing URI.
    * 
    * @return The identifier URI for the given node or <null> if it could not be constructed.
    */
   public static URI getNodeIdentifier(URI baseURI, Node node, String field) {
     
     String identifierPathRelToBase = generateIdentifierPathRelToBase(node);
     
     return generateProcessElementIdentifierURI(baseURI, 
                "node",
                identifierPathRelToBase,
                field);
   }
   
   /**
    * Constructs the identifier URI for the field and range part of the given node that belongs to a template or instance
    * indicated by its identifier baseURI.
    * 
    * @param baseURI The identifier of the template or instance to which the given node belongs
    * @param node The node for which the identifier URI should be constructed.
    * @param field The field to be added to the describing URI.
    * @param range The range to be added to the describing URI.
    * 
    * @return The identifier URI for the given node or <null> if it could not be constructed.
    */
   public static URI getNodeIdentifier(URI baseURI, Node node, String field, String range) {
     
     String identifierPathRelToBase = generateIdentifierPathRelToBase(node);
     
     return generateProcessElementIdentifierURI(baseURI, 
                "node",
                identifierPathRelToBase,
                field,
                range);
   }
   
   /**
    * Constructs the identifier URI for the given data element that belongs to a template or instance
    * indicated by its identifier baseURI.
    * 
    * @param baseURI The identifier of the template or instance to which the given data element belongs
    * @param dataElement The data element for which the identifier URI should be constructed.
    * 
    * @return The identifier URI for the given data element or <null> if it could not be constructed.
    */
   public static URI getDataElementIdentifier(URI baseURI, DataElement dataElement) {
     
     // Data element path "/" plus its ID, for example "/4" under the "dataelement" type.
     String identifierPathRelToBase = generateIdentifierPathRelToBase(dataElement);
     
     return generateProcessElementIdentifierURI(baseURI, 
                "dataelement",
                identifierPathRelToBase);
   }
   
  /**
    * Constructs the identifier URI for the field of the given data element that belongs to a template or instance
    * indicated by its identifier baseURI.
    * 
    * @param baseURI The identifier of the template or instance to which the given data element belongs
    * @param dataElement The data element for which the identifier URI should be constructed.
    * @param field The field to be added to the describing URI.
    * 
    * @return The identifier URI for the given data element or <null> if it could not be constructed.
    */
   public static URI getDataElementIdentifier(URI baseURI, DataElement dataElement, String field) {
     
     String identifierPathRelToBase = generateIdentifierPathRelToBase(dataElement);
     
     return generateProcessElementIdentifierURI(baseURI, 
                "dataelement",
                identifierPathRelToBase,
                field);
   }
   
   /**
    * Constructs the identifier URI for the field and range of the given data element that belongs to a template or instance
    * indicated by its identifier baseURI.
    * 
    * @param baseURI The identifier of the template or instance to which the given data element belongs
    * @param dataElement The data element for which the identifier URI should be constructed.
    * @param field The field to be added to the describing URI.
    * @param range The range to be added to the describing URI.
    * 
    * @return The identifier URI for the given data element or <null> if it could not be constructed.
    */
   public static URI getDataElementIdentifier(URI baseURI, 
                                              DataElement dataElement, 
                                              String field,
                                              String range) {
     
     String identifierPathRelToBase = generateIdentifierPathRelToBase(dataElement);
     
     return generateProcessElementIdentifierURI(baseURI, 
                "dataelement",
                identifierPathRelToBase,
                field,
                range);
   }
   
   /**
    * Constructs the identifier URI for the data edge between the given node and data element that belongs to a template or instance
    * indicated by its identifier baseURI.
    * 
    * @param baseURI The identifier of the template or instance to which the given nodes belong
    * @param node The node of the data edge for which the identifier URI should be constructed.
    * @param dataElement The data element of the data edge for which the identifier URI should be constructed.
    * @param direction The access type indicating if the edge represents an input or output edge 
    * 
    * @return The identifier URI for the given data edge or <null> if it could not be constructed.
    */
   public static URI getDataEdgeIdentifier(URI baseURI, 
                                           Node node, 
                                           DataElement dataElement,
                                           ActivityConstants.AccessType direction) {
     
     String identifierPathRelToBase = generateIdentifierPathRelToBase(node, dataElement, direction);
     
     return generateProcessElementIdentifierURI(baseURI, 
                "dataedge",
                identifierPathRelToBase);
   }
   
   /**
    * Constructs the identifier URI for the EBP of the given node that belongs to a template or instance
    * indicated by its identifier baseURI.
    * 
    * @param baseURI The identifier of the template or instance to which the given node belongs
    * @param node The node which holds the EBP for which the identifier URI should be constructed.
    * @param ebp The EBP for which the identifier URI should be constructed.
    * 
    * @return The identifier URI for the given ebp or <null> if it could not be constructed.
    */
   public static URI getEBPIdentifier(URI baseURI, Node node, ExecutableBusinessProcess ebp) {
     
     String identifierPathRelToBase;
     try {
       
       identifierPathRelToBase = generateIdentifierPathRelToBase(node, ebp);
       
     } catch (IllegalArgumentException iae) {
       
       // The failure is logged with the node name, the node ID and the base, and null is returned
       // rather than the exception being rethrown.
       String errorMessage = String.format("Failed to construct the process element identifier URI for the EBP of node '%s (ID = %s)' " +
                                           "belonging to template/instance '%s': "  +
                                           "The activity is not of type 'Activity' or 'LightWeightProcess!",
                                           node.getName(), Integer.toString(node.getID()), baseURI);
       
       logger.log(Level.SEVERE, errorMessage, iae);
       return null;
     }
     
     return generateProcessElementIdentifierURI(baseURI, 
                "ebp",
                identifierPathRelToBase);
   }
   
   /**
    * Constructs the identifier URI for the edge between the given start and end node that belongs to a template or instance
    * indicated by its identifier.
    * 
    * @param baseURI The identifier of the template or instance to which the given nodes belong
    * @param startNode The source node of the edge for which the identifier URI should be constructed.
    * @param endNode The target node of the edge for which the identifier URI should be constructed.
    * @param type Indicates if the edge represents a control or sync edge.
    * 
    * @return The identifier URI for the given control or sync edge or <null> if it could not be constructed.
    */
   public static URI getEdgeIdentifier(URI baseURI, 
                                       Node startNode, 
                                       Node endNode,
                                       ProcessConstants.EdgeType type) {
     
     String identifierPathRelToBase = generateIdentifierPathRelToBase(startNode, endNode);
     
     // Edge types other than control and sync return null without logging.
     if (type == ProcessConstants.EdgeType.ET_CONTROL) {
       
       return generateProcessElementIdentifierURI(baseURI, 
                  "controledge",
                  identifierPathRelToBase);
       
     } else if (type == ProcessConstants.EdgeType.ET_SYNC ) {
       
       return generateProcessElementIdentifierURI(baseURI, 
                  "syncedge",
                  identifierPathRelToBase);
       
     } else {
       
       // Callers cannot tell this null apart from a URI construction failure.
       return null;
     }
   }
   
   /**
    * Constructs the identifier URI for the branch between the given start and end node that belongs to a template or instance
    * indicated by its identifier.
    * 
    * @param baseURI The identifier of the template or instance to which the given nodes belong
    * @param startNode The source node of the branch for which the identifier URI should be constructed.
    * @param endNode The target node of the branch for which the identifier URI should be constructed.
    * 
    * @return The identifier URI for the given branch or <null> if it could not be constructed.
    */
   public static URI getBranchIdentifier(URI baseURI, Node startNode, Node endNode) {
     
     String identifierPathRelToBase = generateIdentifierPathRelToBase(startNode, endNode);
     
     return generateProcessElementIdentifierURI(baseURI, 
                "branch",
                identifierPathRelToBase);
   }
   
   /**
    * Constructs the identifier URI for the block between given start and end node that belongs to a template or instance
    * indicated by its identifier.
    * 
    * @param baseURI The identifier of the template or instance to which the given nodes belong
    * @param startNode The start node of the block for which the identifier URI should be constructed.
    * @param endNode The end node of the block for which the identifier URI should be constructed.
    * 
    * @return The identifier URI for the given block or <null> if it could not be constructed.
    */
   public static URI getBlockIdentifier(URI baseURI, Node startNode, Node endNode) {
     
     String identifierPathRelToBase = generateIdentifierPathRelToBase(startNode, endNode);
     
     return generateProcessElementIdentifierURI(baseURI, 
                "block",
                identifierPathRelToBase);
   }
   
   /**
    * Constructs the identifier URI for the parameter of an EBP that belongs to a template or instance
    * indicated by its identifier baseURI.
    * 
    * @param baseURI The identifier of the template or instance to which the given param belongs
    * @param node The node which holds the EBP.
    * @param ebp The EBP that holds the parameter for which the identifier URI should be constructed.
    * @param parameter The parameter for which the identifier URI should be constructed.
    * 
    * @return The identifier URI for the given param or <null> if it could not be constructed.
    */
   public static URI getParameterIdentifier(URI baseURI, 
                                            Node node, 
                                            ExecutableBusinessProcess ebp,
                                            ProcessModelParameter parameter) {
     
     String identifierPathRelToBase = generateIdentifierPathRelToBase(node, ebp, parameter);
     
     return generateProcessElementIdentifierURI(baseURI, 
                "parameter",
                identifierPathRelToBase);
   }
   
   /**
    * Constructs the identifier URI for the field of a parameter of an EBP that belongs to a template or instance
    * indicated by its identifier baseURI.
    * 
    * @param baseURI The identifier of the template or instance to which the given param belongs
    * @param node The node which holds the EBP.
    * @param ebp The EBP that holds the parameter for which the identifier URI should be constructed.
    * @param parameter The parameter for which the identifier URI should be constructed.
    * @param field The field to be added to the describing URI.
    * 
    * @return The identifier URI for the given param or <null> if it could not be constructed.
    */
   public static URI getParameterIdentifier(URI baseURI, 
                                            Node node, 
                                            ExecutableBusinessProcess ebp,
                                            ProcessModelParameter parameter,
                                            String field) {
     
     String identifierPathRelToBase = generateIdentifierPathRelToBase(node, ebp, parameter);
     
     return generateProcessElementIdentifierURI(baseURI, 
                "parameter",
                identifierPathRelToBase,
                field);
   }
   
   /**
    * Constructs the identifier URI for the field and range of a parameter of an EBP that belongs to a template or instance
    * indicated by its identifier baseURI.
    * 
    * @param baseURI The identifier of the template or instance to which the given param belongs
    * @param node The node which holds the EBP.
    * @param ebp The EBP that holds the parameter for which the identifier URI should be constructed.
    * @param parameter The parameter for which the identifier URI should be constructed.
    * @param field The field to be added to the describing URI.
    * @param range The range to be added to the describing URI.
    * 
    * @return The identifier URI for the given param or <null> if it could not be constructed.
    */
   public static URI getParameterIdentifier(URI baseURI, 
                                            Node node, 
                                            ExecutableBusinessProcess ebp,
                                            ProcessModelParameter parameter,
                                            String field,
                                            String range) {
     
     String identifierPathRelToBase = generateIdentifierPathRelToBase(node, ebp, parameter);
     
     return generateProcessElementIdentifierURI(baseURI, 
                "parameter",
                identifierPathRelToBase,
                field,
                range);
   }
}
