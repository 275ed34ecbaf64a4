package de.bellero.adept2.core.processimagerenderer.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.processimagerenderer.SimpleProcessImageRenderer;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.graphical.GraphicalModelFactory;
import de.bellero.adept2.model.graphical.ProcessImageData;
import de.bellero.adept2.model.graphical.Rectangle;
import de.bellero.adept2.model.graphical.RenderOptions;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.util.ArgChecks;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.configuration2.Configuration;

/**
 * <b>Plain stand-in renderer.</b> It does not lay out the process graph; it draws the nodes of a
 * template (in topological order) as a row of labelled boxes, for an instance with the state of
 * each node, and the data elements as a second row. The areas of the boxes are returned as node
 * and data element areas. The image has the format requested by the render options (an image
 * format of {@link ImageIO}, PNG by default) and, if given, their size.
 */
public class DefaultSimpleProcessImageRenderer extends AbstractADEPT2Service implements SimpleProcessImageRenderer {

	/** The default image format. */
	protected static final String DEFAULT_TYPE = "png";

	/** The width of a box. */
	protected static final int BOX_WIDTH = 140;

	/** The height of a box. */
	protected static final int BOX_HEIGHT = 50;

	/** The gap between boxes and around the image. */
	protected static final int GAP = 20;

	/** The factory of the graphical model; set in {@link #start()}. */
	protected GraphicalModelFactory gmf;

	/**
	 * Creates the renderer.
	 *
	 * @param config
	 *            the configuration
	 * @param reg
	 *            the registry
	 * @throws ConfigurationException
	 *             in case of configuration problems
	 */
	public DefaultSimpleProcessImageRenderer(Configuration config, Registry reg) throws ConfigurationException {
		this(config, reg, SimpleProcessImageRenderer.class);
	}

	/**
	 * Creates the renderer as service of the given interface.
	 *
	 * @param config
	 *            the configuration
	 * @param reg
	 *            the registry
	 * @param iface
	 *            the interface of the service
	 * @throws ConfigurationException
	 *             in case of configuration problems
	 */
	protected DefaultSimpleProcessImageRenderer(Configuration config, Registry reg, Class<? extends ADEPT2Service> iface)
		throws ConfigurationException {
		super(config, reg, iface);
	}

	@Override
	public void start() throws AbortServiceException {
		super.start();
		gmf = registry.getModelFactory("GraphicalModelFactory", GraphicalModelFactory.class);
	}

	@Override
	public ProcessImageData renderTemplate(Template template, RenderOptions options) {
		ArgChecks.notNull(template, "template");
		return render(template, null, options);
	}

	@Override
	public ProcessImageData renderInstance(Instance instance, RenderOptions options) {
		ArgChecks.notNull(instance, "instance");
		return render(instance.getTemplate(), instance, options);
	}

	/**
	 * Draws the image of the template or instance.
	 *
	 * @param template
	 *            the template
	 * @param instance
	 *            the instance, <code>null</code> for the template
	 * @param options
	 *            the render options (may be <code>null</code>)
	 * @return the image data
	 */
	protected ProcessImageData render(Template template, Instance instance, RenderOptions options) {
		List<Node> nodes = new ArrayList<>(template.getNodes());
		nodes.sort(Comparator.comparingInt(n -> template.getNodeTopologicalID(n.getID())));
		List<DataElement> dataElements = new ArrayList<>(template.getDataElements());
		dataElements.sort(Comparator.comparingInt(DataElement::getID));

		// At least one column, so the image stays at least 180 pixels wide even with no nodes and
		// no data elements. For example, 3 nodes and 2 data elements give 3 columns and a natural
		// width of 20 + 3 * 160 = 500.
		int columns = Math.max(1, Math.max(nodes.size(), dataElements.size()));
		// A second row is reserved only when there are data elements to draw in it.
		int rows = dataElements.isEmpty() ? 1 : 2;
		int naturalWidth = GAP + columns * (BOX_WIDTH + GAP);
		// The title band (2 * GAP) comes first, then one box plus gap per row, then a bottom
		// margin. With two rows this is 40 + 20 + 140 = 200.
		int naturalHeight = 2 * GAP + GAP + rows * (BOX_HEIGHT + GAP);
		// A missing or non-positive requested size falls back to the natural size, so the image is
		// never sized zero or negative.
		int width = null != options && 0 < options.getWidth() ? options.getWidth() : naturalWidth;
		int height = null != options && 0 < options.getHeight() ? options.getHeight() : naturalHeight;
		// One uniform factor, the smaller of the two ratios, keeps the boxes' proportions. A
		// request of 250 x 400 against a natural 500 x 200 gives 0.5, and the unused height stays
		// white.
		double scale = Math.min((double) width / naturalWidth, (double) height / naturalHeight);
		// Lower-cased with the root locale so the format name does not depend on the default
		// locale; an empty type counts as absent.
		String type = null != options && null != options.getType() && !options.getType().isEmpty()
			? options.getType().toLowerCase(Locale.ROOT) : DEFAULT_TYPE;

		// The image has no alpha channel, so the white fill below is the background of every
		// format.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		Map<Integer, Rectangle> nodeArea = new HashMap<>();
		Map<Integer, Rectangle> dataElementArea = new HashMap<>();
		// The graphics context is disposed even if drawing fails.
		try {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(Color.WHITE);
			// Filled before scaling, so the whole requested size is covered, including what lies
			// outside the scaled drawing.
			g.fillRect(0, 0, width, height);
			// From here on everything is drawn in natural coordinates; only the returned areas are
			// converted to image coordinates.
			g.scale(scale, scale);
			g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
			g.setColor(Color.BLACK);
			// The baseline of the title is at (GAP, GAP), above the first row of boxes at 2 * GAP.
			g.drawString(null != instance ? instance.getName() : template.getName(), GAP, GAP);

			int y = 2 * GAP;
			for (int i = 0; i < nodes.size(); i++) {
				Node node = nodes.get(i);
				int x = GAP + i * (BOX_WIDTH + GAP);
				String state = null;
				if (null != instance) {
					NodeState ns = instance.getNodeState(node.getID());
					// A node without a state gets no second line and the same fill as in a
					// template.
					state = null != ns ? ns.name() : null;
				}
				drawBox(g, x, y, node.getName(), state, stateColour(state));
				// A line joins the right edge of the previous box to this one at half box height;
				// the first box has none.
				if (0 < i) {
					g.setColor(Color.DARK_GRAY);
					g.drawLine(x - GAP, y + BOX_HEIGHT / 2, x, y + BOX_HEIGHT / 2);
				}
				// Keyed by node ID, so a repeated ID keeps only the last area.
				nodeArea.put(node.getID(), area(x, y, scale));
			}

			// The second row starts one box plus one gap below the first.
			y += BOX_HEIGHT + GAP;
			for (int i = 0; i < dataElements.size(); i++) {
				DataElement de = dataElements.get(i);
				int x = GAP + i * (BOX_WIDTH + GAP);
				drawBox(g, x, y, de.getName(), null, new Color(0xFFF4C0));
				dataElementArea.put(de.getID(), area(x, y, scale));
			}
		} finally {
			g.dispose();
		}

		byte[] bytes;
		try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
			// ImageIO.write returns false when it has no writer for the format. The buffer is then
			// cleared and PNG is written, so the returned type is always the format actually
			// encoded.
			if (!ImageIO.write(image, type, bos)) {
				type = DEFAULT_TYPE;
				bos.reset();
				ImageIO.write(image, type, bos);
			}
			bytes = bos.toByteArray();
		} catch (IOException ioe) {
			throw new UncheckedIOException("The process image cannot be encoded.", ioe);
		}
		return gmf.createProcessImageData(type, bytes, width, height, nodeArea, dataElementArea);
	}

	/**
	 * Draws a box with a name and an optional second line.
	 */
	private static void drawBox(Graphics2D g, int x, int y, String name, String second, Color fill) {
		g.setColor(fill);
		g.fillRoundRect(x, y, BOX_WIDTH, BOX_HEIGHT, 10, 10);
		g.setColor(Color.DARK_GRAY);
		g.drawRoundRect(x, y, BOX_WIDTH, BOX_HEIGHT, 10, 10);
		g.setColor(Color.BLACK);
		// A missing name is drawn as empty text.
		g.drawString(abbreviate(null != name ? name : ""), x + 6, y + 20);
		if (null != second) {
			g.drawString(abbreviate(second), x + 6, y + 38);
		}
	}

	/**
	 * @return the text shortened to fit into a box
	 */
	private static String abbreviate(String text) {
		// At most 20 characters are shown. A text of 25 characters becomes its first 19 plus an
		// ellipsis; one of exactly 20 is kept as it is.
		return 20 < text.length() ? text.substring(0, 19) + "\u2026" : text;
	}

	/**
	 * @return the fill colour of a node in the given state (<code>null</code> for a template)
	 */
	private static Color stateColour(String state) {
		// null means a template, or an instance node without a state.
		if (null == state) {
			return new Color(0xDDE8F5);
		}
		// Compared against NodeState names; any state not listed gets the default fill.
		switch (state) {
			case "NS_RUNNING":
			case "NS_SELECTED":
				return new Color(0xFFE08A);
			case "NS_ACTIVATED":
				return new Color(0xC8F0C8);
			case "NS_COMPLETED":
				return new Color(0xB0B0B0);
			case "NS_FAILED":
				return new Color(0xF5A0A0);
			default:
				return new Color(0xEEEEEE);
		}
	}

	/**
	 * @return the area of a box in image coordinates
	 */
	private static Rectangle area(int x, int y, double scale) {
		// Each value is truncated toward zero. At scale 0.5 a box at x = 180 maps to x = 90 with
		// size 70 x 25.
		return new Rectangle((int) (x * scale), (int) (y * scale), (int) (BOX_WIDTH * scale), (int) (BOX_HEIGHT * scale));
	}
}
