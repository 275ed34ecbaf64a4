package de.bellero.adept2.model.execution.defaultimplementation;

import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.MergingConfiguration;
import de.bellero.adept2.model.common.defaultimplementation.DefaultActivityConfiguration;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * A configuration merged from several levels: a configuration added first takes precedence over
 * those added before, unless an entry is fixed in a configuration added before.
 */
public class DefaultMergingConfiguration implements MergingConfiguration
{
	/** the configurations, highest precedence first */
	private final LinkedList<Configuration> configurations = new LinkedList<>();

	/**
	 * @param base the configuration with the lowest precedence, may be null
	 */
	public DefaultMergingConfiguration(Configuration base)
	{
		if (null != base)
		{
			configurations.add(base);
		}
	}

	@Override
	public void addFirst(Configuration configuration)
	{
		if (null != configuration)
		{
			configurations.addFirst(configuration);
		}
	}

	/**
	 * @return the merged configuration; an activity configuration if an entry comes from an
	 *         input parameter or the process configuration of an activity configuration
	 */
	@Override
	public Configuration getMergedConfiguration()
	{
		// After the loop each entry sits in exactly one of values, fromInput and fromProcess.
		Map<String, String> values = new HashMap<>();
		Map<String, String> fromInput = new HashMap<>();
		Map<String, String> fromProcess = new HashMap<>();
		Set<String> fixed = new HashSet<>();
		Map<String, String> ids = new HashMap<>();
		// lowest precedence first, so that later ones overwrite the entries not fixed before
		Iterator<Configuration> it = configurations.descendingIterator();
		while (it.hasNext())
		{
			Configuration conf = it.next();
			// Suppose the base sets an entry and a configuration added with addFirst sets it too.
			// The added one wins, unless the base marks the entry fixed.
			for (String entry : conf.getAllEntries())
			{
				// A fixed entry blocks every configuration of higher precedence, including its ID.
				if (fixed.contains(entry))
				{
					continue;
				}
				// The entry is cleared from all three maps first, so that a value from a lower
				// level cannot remain in another map.
				values.remove(entry);
				fromInput.remove(entry);
				fromProcess.remove(entry);
				String input = conf instanceof ActivityConfiguration ? ((ActivityConfiguration) conf).fromInputParameter(entry)
						: null;
				String process = conf instanceof ActivityConfiguration
						? ((ActivityConfiguration) conf).fromProcessConfiguration(entry) : null;
				if (null != input)
				{
					fromInput.put(entry, input);
				}
				else if (null != process)
				{
					fromProcess.put(entry, process);
				}
				else
				{
					values.put(entry, conf.getString(entry));
				}
				// A null ID removes an ID that a lower level set for this entry.
				String id = conf.getConfigurationID(entry);
				if (null == id)
				{
					ids.remove(entry);
				}
				else
				{
					ids.put(entry, id);
				}
				if (conf.isFixed(entry))
				{
					fixed.add(entry);
				}
			}
		}
		return new DefaultActivityConfiguration(values, fromInput, fromProcess, fixed, ids);
	}
}
