/*
 * Each test starts its own server on a fresh data directory and changes the activity repository
 * only inside branches created by its revision manager. The first test stores the four development
 * parts of a calculator template in one branch, shows that the template cannot be found until
 * releaseBranch, and then reads back its class, staff rule and parameters. The other tests check
 * branch isolation: a branch reads the released version of an item another open branch has
 * changed, a second branch changing the same item as an already released one is refused, and an
 * icon with no sizes is read back from its branch.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.core.activityrepository.RevisionManager;
import de.bellero.adept2.core.registry.TestPlatform;
import de.bellero.adept2.model.activitymodel.ATParameter;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.activitymodel.ActivityTemplate;
import de.bellero.adept2.model.activitymodel.RevisionConflictException;
import de.bellero.adept2.model.activitymodel.StorageActivityModelParameter;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.IconDescriptor.Dimension;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.UnknownEntityException;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The activity repository stores an activity template (executable component, operation with its parameters,
 * configuration set, activity template definition) in a branch and hands it out once the branch is released.
 */
class ActivityRepositoryTest
{
	@Test
	void activityTemplateIsStoredAndReadWithItsParameters(@TempDir Path dataDir) throws Exception
	{
		try (TestPlatform server = TestPlatform.startServer(dataDir))
		{
			SessionToken session = server.getSession();
			ActivityRepository ar = server.getService("ActivityRepository", ActivityRepository.class);
			ActivityModelFactory amf = server.getClientService().getActivityModelFactory();

			// The branch number returned here goes to every store call, so all four parts land in
			// the same branch.
			long branch = ar.getRevisionManager().createBranch(session, "calculator").getBranch();
			// The executable component carries the implementation class that the template reports
			// later.
			ar.getECDManager().storeDevelopmentECD(session, amf.createStorageExecutableComponentDescription("Calculator", "", 0,
					State.IN_DEVELOPMENT, "org.example.Calculator", List.of(), ClassLoaderUsage.NON_SHARED, null, null,
					new ExecutionControlProperties(false, false, false), null, null, null, List.of(), null, Map.of()), branch);
			UUID universal = ProcessConstants.UNIVERSAL_IDENTIFIER_ID;
			// Parameter a is passed as the operation's input list below and sum as its output
			// list.
			StorageActivityModelParameter a = amf.createStorageParameter("a", "summand", "", AdeptDataType.INTEGER, null, universal, false,
					false, false, null, null, null, null, Map.of());
			StorageActivityModelParameter sum = amf.createStorageParameter("sum", "the sum", "", AdeptDataType.INTEGER, null, universal,
					false, false, false, null, null, null, null, Map.of());
			// The two lists after NO_CHANGES are inputs then outputs, so a is read and sum is
			// written; the string is the staff assignment rule checked later.
			ar.getOperationManager().storeDevelopmentOperation(session, amf.createStorageOperation("Calculator", "add", "adds", "", 0,
					State.IN_DEVELOPMENT, null, null, null, null, null, null, false, false, null, null, null, null, null,
					ParameterChangePolicy.NO_CHANGES, List.of(a), List.of(sum), Map.of(), "Agent(username='supervisor')", null, Map.of()),
					branch);
			// The configuration set is named Office, the name the activity template definition
			// refers to.
			ar.getCSManager().storeDevelopmentCS(session, amf.createStorageConfigurationSet("Office", "", 0, State.IN_DEVELOPMENT, null,
					Map.of()), branch);
			// The definition joins component Calculator, operation add and set Office under the
			// name Add, the three names used for the lookups below.
			ar.getATDManager().storeDevelopmentATD(session, amf.createStorageActivityTemplateDefinition("Calculator", "add", "Office",
					null, "Add", "adds two numbers", "", 0, State.IN_DEVELOPMENT, null, null, null, null, null, null, null, null, null,
					null, null, null, null, null, Map.of(), Map.of(), Map.of(), null, null, Map.of()), branch);
			// not visible before the branch is released
			assertThrows(UnknownEntityException.class, () -> ar.getLatestActivityTemplate(session, "Calculator", "add", "Add"));
			ar.getRevisionManager().releaseBranch(session, branch, "calculator");

			// The template is looked up by component, operation and definition name.
			ActivityTemplate at = ar.getLatestActivityTemplate(session, "Calculator", "add", "Add");
			assertEquals("org.example.Calculator", at.getImplementationClass());
			assertEquals("Agent(username='supervisor')", at.getStaffAssignmentRule());
			ATParameter in = at.getParameter("a", AccessType.READ);
			assertEquals(AdeptDataType.INTEGER, in.getDataType());
			assertEquals("sum", at.getParameters(AccessType.WRITE).iterator().next().getName());
			// sum is only an output, so asking for it as a READ parameter yields null.
			assertNull(at.getParameter("sum", AccessType.READ));
			// Reading by ID returns the same template as the lookup by names.
			assertEquals(at.getID(), ar.getActivityTemplate(session, at.getID()).getID());
		}
	}

	@Test
	void aBranchStillSeesAReleasedItemThatAnotherOpenBranchChanges(@TempDir Path dataDir) throws Exception
	{
		try (TestPlatform server = TestPlatform.startServer(dataDir))
		{
			SessionToken session = server.getSession();
			ActivityRepository ar = server.getService("ActivityRepository", ActivityRepository.class);
			ActivityModelFactory amf = server.getClientService().getActivityModelFactory();
			RevisionManager rm = ar.getRevisionManager();
			// Both sets are released first, so Office already exists in released form when the two
			// later branches are created.
			for (String name : new String[] { "Office", "Home" })
			{
				long branch = rm.createBranch(session, name).getBranch();
				ar.getCSManager().storeDevelopmentCS(session, amf.createStorageConfigurationSet(name, "", 0, State.IN_DEVELOPMENT, null, Map.of()), branch);
				rm.releaseBranch(session, branch, name);
			}
			// Both branches are created after the releases and before any change.
			long mine = rm.createBranch(session, "mine").getBranch(), other = rm.createBranch(session, "other").getBranch();
			ar.getCSManager().storeDevelopmentCS(session, amf.createStorageConfigurationSet("Office", "changed", 0, State.IN_DEVELOPMENT, null, Map.of()), other);
			// The lookup in mine still returns the Office set although other holds an unreleased
			// change to it.
			assertEquals("Office", ar.getCSManager().getDevelopmentCS(session, "Office", mine).getName());
		}
	}

	@Test
	void aBranchBasedOnAnOlderRevisionIsNotReleasedOverANewerRelease(@TempDir Path dataDir) throws Exception
	{
		try (TestPlatform server = TestPlatform.startServer(dataDir))
		{
			SessionToken session = server.getSession();
			ActivityRepository ar = server.getService("ActivityRepository", ActivityRepository.class);
			ActivityModelFactory amf = server.getClientService().getActivityModelFactory();
			RevisionManager rm = ar.getRevisionManager();
			// Both branches start from the same revision before either is released.
			long first = rm.createBranch(session, "first").getBranch(), second = rm.createBranch(session, "second").getBranch();
			// Each branch stores its own Office set, with a description that names the branch
			// number.
			for (long branch : new long[] { first, second })
				ar.getCSManager().storeDevelopmentCS(session, amf.createStorageConfigurationSet("Office", "in " + branch, 0, State.IN_DEVELOPMENT, null,
						Map.of()), branch);
			rm.releaseBranch(session, first, "first");
			// first already released a newer Office, so releasing second over it throws
			// RevisionConflictException.
			assertThrows(RevisionConflictException.class, () -> rm.releaseBranch(session, second, "second"));
			// The refused release changed nothing: the latest Office still carries first's
			// description.
			assertEquals("in " + first, ar.getCSManager().getLatestCS(session, "Office").getDeveloperDescription());
		}
	}

	@Test
	void anIconWithoutImagesIsReadInItsBranchWithoutSizes(@TempDir Path dataDir) throws Exception
	{
		try (TestPlatform server = TestPlatform.startServer(dataDir))
		{
			SessionToken session = server.getSession();
			ActivityRepository ar = server.getService("ActivityRepository", ActivityRepository.class);
			ActivityModelFactory amf = server.getClientService().getActivityModelFactory();
			long branch = ar.getRevisionManager().createBranch(session, "icons").getBranch();
			// A random ID keeps this descriptor apart from anything else in the repository.
			UUID id = UUID.randomUUID();
			// An empty Dimension array stores an icon with no image sizes.
			ar.getIconManager().storeDevelopmentIconDescriptor(session, amf.createIconDescriptor(id, "Calculator", "", new Dimension[0], 0,
					State.IN_DEVELOPMENT, null, Map.of()), branch);
			// The descriptor is read from the same branch because that branch was never released.
			assertEquals(0, ar.getIconManager().getDevelopmentIconDescriptor(session, id, branch).getDimensions().length);
		}
	}
}
