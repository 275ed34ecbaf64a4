package de.bellero.adept2.xml1.model.globals;

import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.WorklistConstants;

import org.w3c.dom.Node;

/**
 * Deserialisation methods for the constants of the package de.bellero.adept2.model.globals. The
 * constants are marshalled by their names (see
 * {@link de.bellero.adept2.xml1.util.BasicMarshaller#marshalEnum(Enum, Node)}).
 */
public class GLBUnmarshaller
{
    /**
     * Unmarshals a access type.
     * 
     * @param node
     *            the node containing the name of the constant
     * @return the constant
     * @throws IllegalArgumentException
     *             if the node contains no name of a constant of the type
     */
    public static ActivityConstants.AccessType unmarshalAccessType(Node node)
    {
        // Each public method only fixes the enum class and delegates to unmarshalEnum, so all of
        // them share its trimming and error behaviour.
        return unmarshalEnum(ActivityConstants.AccessType.class, node);
    }

    /**
     * Unmarshals an ADEPT data type.
     * 
     * @param node
     *            the node containing the name of the constant
     * @return the constant
     * @throws IllegalArgumentException
     *             if the node contains no name of a constant of the type
     */
    public static ProcessConstants.AdeptDataType unmarshalAdeptDataType(Node node)
    {
        // Used for the dataType child of configuration description entries.
        return unmarshalEnum(ProcessConstants.AdeptDataType.class, node);
    }

    /**
     * Unmarshals a type of an executable business process.
     * 
     * @param node
     *            the node containing the name of the constant
     * @return the constant
     * @throws IllegalArgumentException
     *             if the node contains no name of a constant of the type
     */
    public static EBPType unmarshalEBPType(Node node)
    {
        return unmarshalEnum(EBPType.class, node);
    }

    /**
     * Unmarshals a edge type.
     * 
     * @param node
     *            the node containing the name of the constant
     * @return the constant
     * @throws IllegalArgumentException
     *             if the node contains no name of a constant of the type
     */
    public static ProcessConstants.EdgeType unmarshalEdgeType(Node node)
    {
        return unmarshalEnum(ProcessConstants.EdgeType.class, node);
    }

    /**
     * Unmarshals an execution mode.
     * 
     * @param node
     *            the node containing the name of the constant
     * @return the constant
     * @throws IllegalArgumentException
     *             if the node contains no name of a constant of the type
     */
    public static ProcessConstants.ExecutionMode unmarshalExecutionMode(Node node)
    {
        return unmarshalEnum(ProcessConstants.ExecutionMode.class, node);
    }

    /**
     * Unmarshals an execution status of an instance.
     * 
     * @param node
     *            the node containing the name of the constant
     * @return the constant
     * @throws IllegalArgumentException
     *             if the node contains no name of a constant of the type
     */
    public static ProcessConstants.InstanceExecutionStatus unmarshalInstanceExecutionStatus(Node node)
    {
        return unmarshalEnum(ProcessConstants.InstanceExecutionStatus.class, node);
    }

    /**
     * Unmarshals a migration status of an instance.
     * 
     * @param node
     *            the node containing the name of the constant
     * @return the constant
     * @throws IllegalArgumentException
     *             if the node contains no name of a constant of the type
     */
    public static ProcessConstants.InstanceMigrationStatus unmarshalInstanceMigrationStatus(Node node)
    {
        return unmarshalEnum(ProcessConstants.InstanceMigrationStatus.class, node);
    }

    /**
     * Unmarshals a node state.
     * 
     * @param node
     *            the node containing the name of the constant
     * @return the constant
     * @throws IllegalArgumentException
     *             if the node contains no name of a constant of the type
     */
    public static ProcessConstants.NodeState unmarshalNodeState(Node node)
    {
        return unmarshalEnum(ProcessConstants.NodeState.class, node);
    }

    /**
     * Unmarshals a node type.
     * 
     * @param node
     *            the node containing the name of the constant
     * @return the constant
     * @throws IllegalArgumentException
     *             if the node contains no name of a constant of the type
     */
    public static ProcessConstants.NodeType unmarshalNodeType(Node node)
    {
        return unmarshalEnum(ProcessConstants.NodeType.class, node);
    }

    /**
     * Unmarshals a buildtime state of a template.
     * 
     * @param node
     *            the node containing the name of the constant
     * @return the constant
     * @throws IllegalArgumentException
     *             if the node contains no name of a constant of the type
     */
    public static ProcessConstants.TemplateBuildtimeState unmarshalTemplateBuildtimeState(Node node)
    {
        return unmarshalEnum(ProcessConstants.TemplateBuildtimeState.class, node);
    }

    /**
     * Unmarshals a usage of a template.
     * 
     * @param node
     *            the node containing the name of the constant
     * @return the constant
     * @throws IllegalArgumentException
     *             if the node contains no name of a constant of the type
     */
    public static ProcessConstants.TemplateUsage unmarshalTemplateUsage(Node node)
    {
        return unmarshalEnum(ProcessConstants.TemplateUsage.class, node);
    }

    /**
     * Unmarshals a state of a worklist item.
     * 
     * @param node
     *            the node containing the name of the constant
     * @return the constant
     * @throws IllegalArgumentException
     *             if the node contains no name of a constant of the type
     */
    public static WorklistConstants.WorklistItemState unmarshalWorklistItemState(Node node)
    {
        return unmarshalEnum(WorklistConstants.WorklistItemState.class, node);
    }

    /**
     * Unmarshals a type of a worklist item update.
     * 
     * @param node
     *            the node containing the name of the constant
     * @return the constant
     * @throws IllegalArgumentException
     *             if the node contains no name of a constant of the type
     */
    public static WorklistConstants.WorklistItemUpdateType unmarshalWorklistItemUpdateType(Node node)
    {
        return unmarshalEnum(WorklistConstants.WorklistItemUpdateType.class, node);
    }

    /**
     * Unmarshals a constant of an enumeration by its name; white space around the name is ignored.
     */
    private static <E extends Enum<E>> E unmarshalEnum(Class<E> type, Node node)
    {
        // getTextContent is null for Document and DocumentType nodes. For elements it is at least
        // "".
        String name = node.getTextContent();
        // Only the null case gets a message with the node name. Empty or unknown text goes on to
        // Enum.valueOf, which also throws IllegalArgumentException.
        if (null == name)
        {
            String msg = "The node '%s' contains no constant of '%s'.";
            throw new IllegalArgumentException(String.format(msg, node.getNodeName(), type.getName()));
        }
        // Trimming lets indented text such as "\n  NAME\n" match "NAME". The match stays
        // case-sensitive.
        return Enum.valueOf(type, name.trim());
    }
}
