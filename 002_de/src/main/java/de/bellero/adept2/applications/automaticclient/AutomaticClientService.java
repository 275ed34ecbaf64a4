package de.bellero.adept2.applications.automaticclient;

import de.bellero.adept2.applications.ConsoleTools;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.core.registry.BelleRoPlatform;

import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

/**
 * The java wrapper service. Use this to manage the BelleRoPlatform instance as windows service or linux daemon.
 */
public class AutomaticClientService implements WrapperListener {

	/** The main instance. */
	private BelleRoPlatform platform;

	/** Private constructor. */
	private AutomaticClientService() {
	}

	/**
	 * The application entry method.
	 * 
	 * @param args application start arguments.
	 */
	public static void main(String[] args) {
		WrapperManager.start(new AutomaticClientService(), args);
	}

	/**
	 * The start call. This is called only when the application is started.
	 * 
	 * @param args application start arguments.
	 * @return exit code. null if the application does not terminate.
	 */
	@Override
	public Integer start(String[] args) {

		String productInfo = ConsoleTools.printProductInformation("Automatic Client", AutomaticClientService.class);
		// A non-null result means the Java check failed; it is returned as the exit code and the
		// platform is not started.
		Integer ret = ConsoleTools.checkJava("Automatic Client");

		try {
			if (null == ret) {
				long start = System.nanoTime();
				this.platform = new BelleRoPlatform();

				ConsoleTools.retrieveAndPrintLicenceInformation(this.platform);

				ConsoleTools.printStartInformation(productInfo, "Automatic Client", start);
			}
		} catch (RuntimeException re) {
			// Negative exit codes tell failure kinds apart: -2 startup runtime failure, -4 aborted
			// service, -3 (in stop) runtime failure while terminating.
			ret = -2;
			re.printStackTrace();
		} catch (AbortServiceException ase) {
			ret = -4;
			ase.printStackTrace();
		}

		// Null is returned after a successful start, meaning the application keeps running.
		return ret;
	}

	/**
	 * The stop call. This is called if the application gets a stop signal.
	 * 
	 * @param exitCode normal exit code. Maybe 0.
	 * 
	 * @return new exit value.
	 */
	@Override
	public int stop(int exitCode) {
		int ret = exitCode;

		// The platform is null if start returned early or failed before construction, so there is
		// nothing to terminate.
		if (this.platform != null) {
			try {
				System.out.println("shutting down...");
				this.platform.terminate();
				System.out.println("Have a nice day.");
			} catch (RuntimeException re) {
				ret = -3;
				re.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * A wrapper internal control event.
	 * 
	 * @param event Control Code representing the event being processed.
	 */
	@Override
	public void controlEvent(int event) {
		// Control events are handled here only when no native wrapper controls the JVM; console
		// close, Ctrl+C and shutdown then stop with exit code 0.
		if (!WrapperManager.isControlledByNativeWrapper()) {
			if (event == WrapperManager.WRAPPER_CTRL_C_EVENT || event == WrapperManager.WRAPPER_CTRL_CLOSE_EVENT
					|| event == WrapperManager.WRAPPER_CTRL_SHUTDOWN_EVENT) {
				WrapperManager.stop(0);
			}
		}
	}
}
