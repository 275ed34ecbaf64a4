/*
 * Converts graphical transfer objects to and from the core de.bellero.adept2 graphical model.
 * Inbound fromIlm methods build render options and process image data through a
 * GraphicalModelFactory and rectangles by constructor; outbound toIlm methods fill new transfer
 * objects field by field. Unset optional sizes become 0 on the way in, and non-positive sizes or
 * negative coordinates become null on the way out. Nested viewports and area maps go through the
 * matching rectangle overload.
 */
package de.bellero.ilm.model.graphical;

import de.bellero.adept2.model.graphical.GraphicalModelFactory;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.ObjectTools;

import java.util.Map;
import java.util.function.Function;

public class Transformation
{

	/**
	 * Returns null for null input; a missing width or height is passed as 0, and a null viewport
	 * stays null.
	 */
	public static de.bellero.adept2.model.graphical.RenderOptions fromIlm(GraphicalModelFactory gmf, RenderOptions ro)
	{
		de.bellero.adept2.model.graphical.RenderOptions ret = null;
		if (null != ro) {
			int width = (null == ro.width) ? 0 : ro.width;
			int height = (null == ro.height) ? 0 : ro.height;
			de.bellero.adept2.model.graphical.Rectangle viewPort = ObjectTools.transformNullSafe(ro.viewPort, Transformation::fromIlm);
			ret = gmf.createRenderOptions(ro.type,
					width,
					height,
					viewPort,
					ro.dataEdgesVisible,
					ro.dataElementsVisible,
					ro.systemDataEdgesVisible,
					ro.systemDataElementsVisible,
					ro.decisionDataEdgesVisible,
					ro.decisionDataElementsVisible,
					ro.dataFlowLaneVisible,
					ro.syncEdgesVisible,
					ro.hiddenNodesVisible,
					ro.advOptions);
		}
		return ret;
	}

	/**
	 * Picks a core constructor: relative rectangles keep only width and height, absolute ones with
	 * both sizes keep position and size, and otherwise only the position is kept. Example:
	 * isRelative false, x 10, y 20, width null gives the position-only form (10, 20, false).
	 */
	public static de.bellero.adept2.model.graphical.Rectangle fromIlm(Rectangle r)
	{
		de.bellero.adept2.model.graphical.Rectangle ret = null;
		if (null != r) {
			if (r.isRelative) {
				ret = new de.bellero.adept2.model.graphical.Rectangle(r.width, r.height, true);
			} else if (null != r.width && null != r.height) {
				ret = new de.bellero.adept2.model.graphical.Rectangle(r.x, r.y, r.width, r.height);
			} else {
				ret = new de.bellero.adept2.model.graphical.Rectangle(r.x, r.y, false);
			}
		}
		return ret;
	}

	/**
	 * Null in, null out; map keys are kept and each area goes through toIlm(Rectangle).
	 */
	public static ProcessImageData toIlm(de.bellero.adept2.model.graphical.ProcessImageData pid)
	{
		ProcessImageData ret = null;
		if (null != pid) {
			ret = new ProcessImageData();
			ret.type = pid.getType();
			ret.image = pid.getImage();
			ret.imageSize = toIlm(pid.getImageSize());
			ret.nodeArea = CollectionTools.transformMap(pid.getNodeArea(), Function.identity(), Transformation::toIlm);
			ret.dataElementArea = CollectionTools.transformMap(pid.getDataElementArea(), Function.identity(), Transformation::toIlm);
		}
		return ret;
	}

	public static Rectangle toIlm(de.bellero.adept2.model.graphical.Rectangle r)
	{
		Rectangle ret = null;
		if (null != r) {
			ret = new Rectangle();
			// Coordinates are copied only when both are at least 0, and sizes only when both are
			// positive. Example: x -1, y 5, width 100, height 40 gives null x and y with width 100
			// and height 40.
			if ((-1 < r.getX()) && (-1 < r.getY())) {
				ret.x = r.getX();
				ret.y = r.getY();
			}
			if (0 < r.getWidth() && 0 < r.getHeight()) {
				ret.width = r.getWidth();
				ret.height = r.getHeight();
			}
			ret.isRelative = r.isRelative();
		}
		return ret;
	}

	/**
	 * Has no null guard and returns a new object each time; width and height stay null unless the
	 * core value is above 0.
	 */
	public static RenderOptions toIlm(de.bellero.adept2.model.graphical.RenderOptions ro)
	{
		RenderOptions ret = new RenderOptions();
		ret.advOptions = ro.getAdvancedOptions();
		ret.dataEdgesVisible = ro.dataEdgesVisible();
		ret.dataElementsVisible = ro.dataElementsVisible();
		ret.dataFlowLaneVisible = ro.dataFlowLaneVisible();
		ret.decisionDataEdgesVisible = ro.decisionDataEdgesVisible();
		ret.decisionDataElementsVisible = ro.decisionDataElementsVisible();
		if (ro.getHeight() > 0) {
			ret.height = ro.getHeight();
		}
		ret.hiddenNodesVisible = ro.hiddenNodesVisible();
		ret.syncEdgesVisible = ro.syncEdgesVisible();
		ret.systemDataEdgesVisible = ro.systemDataEdgesVisible();
		ret.systemDataElementsVisible = ro.systemDataElementsVisible();
		ret.type = ro.getType();
		ret.viewPort = toIlm(ro.getViewPort());
		if (ro.getWidth() > 0) {
			ret.width = ro.getWidth();
		}
		return ret;
	}

	/**
	 * Takes only width and height from ipid.imageSize, so imageSize must be non-null; area maps
	 * keep their keys.
	 */
	public static de.bellero.adept2.model.graphical.ProcessImageData fromIlm(GraphicalModelFactory gmf, ProcessImageData ipid)
	{
		Map<Integer, de.bellero.adept2.model.graphical.Rectangle> nodeArea = CollectionTools.transformMap(ipid.nodeArea, k -> k, Transformation::fromIlm);
		Map<Integer, de.bellero.adept2.model.graphical.Rectangle> dataElementArea = CollectionTools.transformMap(ipid.dataElementArea, k -> k, Transformation::fromIlm);
		return gmf.createProcessImageData(ipid.type, ipid.image, ipid.imageSize.width, ipid.imageSize.height, nodeArea, dataElementArea);
	}
}
