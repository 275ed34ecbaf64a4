package de.bellero.adept2.xml1.model.graphical;

import de.bellero.adept2.model.graphical.GraphicalModelFactory;
import de.bellero.adept2.model.graphical.Rectangle;
import de.bellero.adept2.model.graphical.RenderOptions;
import de.bellero.adept2.util.xml.XMLHelperTools;
import de.bellero.adept2.xml1.util.BasicUnmarshaller;

import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Deserialisation methods for objects of the graphical model.
 */
public class GRPUnmarshaller {

	/**
	 * Unmarshals {@link RenderOptions}. All child elements are optional and may appear in any
	 * order: <code>type</code>, <code>width</code>, <code>height</code>, <code>viewPort</code>
	 * (a rectangle), the visibility flags (<code>dataEdgesVisible</code>,
	 * <code>dataElementsVisible</code>, <code>systemDataEdgesVisible</code>,
	 * <code>systemDataElementsVisible</code>, <code>decisionDataEdgesVisible</code>,
	 * <code>decisionDataElementsVisible</code>, <code>dataFlowLaneVisible</code>,
	 * <code>syncEdgesVisible</code>, <code>hiddenNodesVisible</code>) and
	 * <code>advancedOptions</code> (a string map). A missing size is 0, a missing flag
	 * <code>null</code>.
	 * 
	 * @param gmf
	 *            the factory of the graphical model
	 * @param node
	 *            the node containing the render options
	 * @return the render options
	 */
	public static RenderOptions unmarshalRenderOptions(GraphicalModelFactory gmf, Node node) {
		// A missing size stays 0, while a missing flag stays null, so an unset flag can be told
		// apart from false.
		String type = null;
		int width = 0;
		int height = 0;
		Rectangle viewPort = null;
		Boolean dataEdges = null;
		Boolean dataElements = null;
		Boolean sysDataEdges = null;
		Boolean sysDataElements = null;
		Boolean decDataEdges = null;
		Boolean decDataElements = null;
		Boolean dataFlowLane = null;
		Boolean syncEdges = null;
		Boolean hiddenNodes = null;
		Map<String, String> advOptions = null;

		// Only element children are visited, so text and comments are skipped. If an element
		// occurs twice, the later one wins.
		for (Element child = XMLHelperTools.getElement(node.getFirstChild()); null != child; child = XMLHelperTools.nextElement(child)) {
			// A node from a parser that is not namespace-aware has no local name, so its node name
			// is used instead.
			String name = null != child.getLocalName() ? child.getLocalName() : child.getNodeName();
			switch (name) {
				case "type":
					type = child.getTextContent();
					break;
				case "width":
					width = BasicUnmarshaller.unmarshalInteger(child);
					break;
				case "height":
					height = BasicUnmarshaller.unmarshalInteger(child);
					break;
				case "viewPort":
					viewPort = unmarshalRectangle(child);
					break;
				case "dataEdgesVisible":
					dataEdges = BasicUnmarshaller.unmarshalBoolean(child);
					break;
				case "dataElementsVisible":
					dataElements = BasicUnmarshaller.unmarshalBoolean(child);
					break;
				case "systemDataEdgesVisible":
					sysDataEdges = BasicUnmarshaller.unmarshalBoolean(child);
					break;
				case "systemDataElementsVisible":
					sysDataElements = BasicUnmarshaller.unmarshalBoolean(child);
					break;
				case "decisionDataEdgesVisible":
					decDataEdges = BasicUnmarshaller.unmarshalBoolean(child);
					break;
				case "decisionDataElementsVisible":
					decDataElements = BasicUnmarshaller.unmarshalBoolean(child);
					break;
				case "dataFlowLaneVisible":
					dataFlowLane = BasicUnmarshaller.unmarshalBoolean(child);
					break;
				case "syncEdgesVisible":
					syncEdges = BasicUnmarshaller.unmarshalBoolean(child);
					break;
				case "hiddenNodesVisible":
					hiddenNodes = BasicUnmarshaller.unmarshalBoolean(child);
					break;
				case "advancedOptions":
					advOptions = BasicUnmarshaller.unmarshalStringMap(child);
					break;
				default:
					// unknown elements are skipped
					break;
			}
		}

		return gmf.createRenderOptions(type, width, height, viewPort, dataEdges, dataElements, sysDataEdges, sysDataElements, decDataEdges,
			decDataElements, dataFlowLane, syncEdges, hiddenNodes, advOptions);
	}

	/**
	 * Unmarshals a {@link Rectangle} as written by
	 * {@link GRPMarshaller#marshalRectangle(Rectangle, Node, Element)}: a relative rectangle has a
	 * width and a height, an absolute one a position and optionally a size.
	 * 
	 * @param node
	 *            the node containing the rectangle
	 * @return the rectangle
	 */
	public static Rectangle unmarshalRectangle(Node node) {
		// If x or y is missing, the default is -1.
		int x = -1;
		int y = -1;
		Integer width = null;
		Integer height = null;
		boolean relative = false;

		for (Element child = XMLHelperTools.getElement(node.getFirstChild()); null != child; child = XMLHelperTools.nextElement(child)) {
			String name = null != child.getLocalName() ? child.getLocalName() : child.getNodeName();
			switch (name) {
				case "x":
					x = BasicUnmarshaller.unmarshalInteger(child);
					break;
				case "y":
					y = BasicUnmarshaller.unmarshalInteger(child);
					break;
				case "width":
					width = BasicUnmarshaller.unmarshalInteger(child);
					break;
				case "height":
					height = BasicUnmarshaller.unmarshalInteger(child);
					break;
				case "relative":
					relative = BasicUnmarshaller.unmarshalBoolean(child);
					break;
				default:
					// unknown elements are skipped
					break;
			}
		}

		Rectangle ret;
		// A relative rectangle uses only its size, and x and y are ignored. A missing width or
		// height becomes 0.
		if (relative) {
			ret = new Rectangle(null == width ? 0 : width, null == height ? 0 : height, true);
		} else if (null != width && null != height) {
			ret = new Rectangle(x, y, width, height);
		} else {
			ret = new Rectangle(x, y, false);
		}
		return ret;
	}
}
