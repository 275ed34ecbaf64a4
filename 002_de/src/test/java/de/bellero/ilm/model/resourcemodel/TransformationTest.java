package de.bellero.ilm.model.resourcemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.resourcemodel.Value;
import de.bellero.adept2.model.resourcemodel.builder.ResourceModelFactory;
import de.bellero.adept2.model.resourcemodel.defaultimplementation.DefaultResourceModelFactory;
import de.bellero.adept2.util.types.Pair;

import org.junit.jupiter.api.Test;

/**
 * A resource sent to the ILM and back, as the resource model web services answer it and take it again, keeps its
 * values.
 */
class TransformationTest
{
	@Test
	void aValueThatOnlyReferencesAUdtKeepsTheReference()
	{
		ResourceModelFactory rmf = new DefaultResourceModelFactory(null);
		de.bellero.adept2.model.resourcemodel.Resource res = rmf.createResource("filler").setName("Filler")
				.addAttribute(rmf.createAttribute(de.bellero.adept2.model.resourcemodel.ValueAttribute.class).setName("Location")
						.setValue(rmf.createValue(AdeptDataType.USERDEFINED).setUdtRef("locFacA", "FloatPair")).build());

		Value back = ((de.bellero.adept2.model.resourcemodel.ValueAttribute) Transformation.fromIlm(rmf, Transformation.toIlm(res))
				.getAttributes().get("Location")).getValue();
		Pair<String, String> ref = back.getUdtRef();
		assertEquals("locFacA FloatPair", ref.getFirst() + " " + ref.getSecond());
	}
}
