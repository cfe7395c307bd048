/*
 * Stand-in for the install4j installer, which the install4j builder makes and no registry serves: it plays
 * the host's part in console mode. It gives the beans an InstallerContext, creates the screens, calls
 * setInstallerContext and runs the actions as the installer would.
 * Usage: ExampleInstaller INSTALL_DIR TOOLBAR_URL EXTENSION_ID [ACTIVATION_CODE...]
 * Compiler variables are system properties (-DNAME=VALUE); the web services are reached through
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT (see InstallerServer).
 */
package com.calremex.install4j.stubs;

import com.calremex.install4j.InstallUtil;
import com.calremex.install4j.RaptrInstallAction;
import com.calremex.install4j.RaptrOfferScreen;
import com.calremex.install4j.ToolbarInstallAction;
import com.calremex.install4j.ToolbarOfferScreen;
import com.calremex.install4j.TuneUpInstallAction;
import com.calremex.install4j.TuneUpOfferScreen;
import com.calremex.install4j.VuzePlus;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.ProgressInterface;
import com.install4j.runtime.installer.InstallerVariables;
import com.install4j.runtime.installer.helper.InstallerUtil;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

public class ExampleInstaller {

	public static InstallerContext createContext(File installationDir) {
		InstallerVariables.setVariable("sys.installationDir", installationDir.getPath());
		// Only setPercentCompleted, which also prints, and getPercentCompleted work in this stub.
		// Other ProgressInterface calls such as setStatusMessage throw, unlike install4j, where
		// they update the progress display.
		final ProgressInterface progress = (ProgressInterface) proxy(ProgressInterface.class, new InvocationHandler() {
			private int percent;

			public Object invoke(Object proxy, Method method, Object[] args) {
				if (method.getName().equals("setPercentCompleted")) {
					percent = (Integer) args[0];
					System.out.println("Progress: " + percent + "%");
					return null;
				} else if (method.getName().equals("getPercentCompleted")) {
					return percent;
				}
				return unsupported(proxy, method, args);
			}
		});
		return (InstallerContext) proxy(InstallerContext.class, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				String name = method.getName();
				if (name.equals("getVariable")) {
					return InstallerVariables.getVariable((String) args[0]);
				} else if (name.equals("setVariable")) {
					InstallerVariables.setVariable((String) args[0], args[1]);
					return null;
				} else if (name.equals("getBooleanVariable")) {
					return InstallerVariables.getBooleanVariable((String) args[0]);
				} else if (name.equals("getCompilerVariable")) {
					// Compiler variables are read from system properties in this stub, unlike
					// install4j, which takes them from values fixed when the installer was built.
					return System.getProperty((String) args[0]);
				} else if (name.equals("getInstallationDirectory")) {
					return new File((String) InstallerVariables.getVariable("sys.installationDir"));
				} else if (name.equals("setInstallationDirectory")) {
					InstallerVariables.setVariable("sys.installationDir", ((File) args[0]).getPath());
					return null;
				} else if (name.equals("getDestinationFile")) {
					return new File((String) InstallerVariables.getVariable("sys.installationDir"), (String) args[0]);
				} else if (name.equals("isUnattended")) {
					return InstallerUtil.isUnattended();
				} else if (name.equals("getProgressInterface")) {
					return progress;
				} else if (name.equals("getMessage")) {
					// getMessage returns the key itself, unlike install4j, which looks up the
					// localized message text.
					return args[0];
				} else if (name.equals("getWizardContext")) {
					return null;
				}
				// Any other InstallerContext method throws UnsupportedOperationException in this
				// stub, whereas install4j's context implements them.
				return unsupported(proxy, method, args);
			}
		});
	}

	private static Object proxy(Class<?> type, InvocationHandler handler) {
		return Proxy.newProxyInstance(ExampleInstaller.class.getClassLoader(), new Class<?>[] { type }, handler);
	}

	private static Object unsupported(Object proxy, Method method, Object[] args) {
		if (method.getName().equals("toString")) {
			return "example " + proxy.getClass().getInterfaces()[0].getSimpleName();
		} else if (method.getName().equals("hashCode")) {
			return System.identityHashCode(proxy);
		} else if (method.getName().equals("equals")) {
			return proxy == args[0];
		}
		throw new UnsupportedOperationException(method.toString());
	}

	public static void main(String[] args) throws Exception {
		InstallerUtil.setConsole(true);
		InstallerContext context = createContext(new File(args[0]).getAbsoluteFile());

		InstallUtil.shutdownRunningClientInstance(context);

		InstallUtil.setInstallationDirectory(context);
		InstallUtil.migrateMacApplication();
		File log = InstallUtil.getInstalledFile(context, "installer.log");
		log.getParentFile().mkdirs();
		log.createNewFile();
		System.out.println("Installation directory: " + context.getInstallationDirectory());

		ToolbarOfferScreen toolbarScreen = new ToolbarOfferScreen();
		TuneUpOfferScreen tuneUpScreen = new TuneUpOfferScreen();
		RaptrOfferScreen raptrScreen = new RaptrOfferScreen();
		toolbarScreen.setInstallerContext(context);
		tuneUpScreen.setInstallerContext(context);
		raptrScreen.setInstallerContext(context);
		toolbarScreen.setFirefoxToolbarWinDownloadURL(args[1]);
		toolbarScreen.setFirefoxToolbarMacDownloadURL(args[1]);
		toolbarScreen.setFirefoxExtensionID(args[2]);

		boolean tuneUpAllowed = TuneUpOfferScreen.isTuneupOfferAllowed(context);
		boolean raptrAllowed = RaptrOfferScreen.isOfferAllowed(context);
		System.out.println("TuneUp offer allowed: " + tuneUpAllowed);
		System.out.println("Raptr offer allowed: " + raptrAllowed);

		new ToolbarInstallAction().install(context);
		if (tuneUpAllowed) {
			new TuneUpInstallAction().install(context);
		}
		if (raptrAllowed) {
			new RaptrInstallAction().install(context);
		}

		for (int i = 3; i < args.length; i++) {
			boolean valid = VuzePlus.validateLicense(context, args[i]);
			System.out.println("Activation code " + args[i] + " valid: " + valid);
			if (valid) {
				VuzePlus.writeVuzeLicense(context, args[i]);
			}
		}
		System.out.println("Stored activation codes: " + Arrays.toString(VuzePlus.getVuzeLicenses(context)));
		System.out.println("First valid activation code: " + VuzePlus.getFirstValidVuzeLicense(context));
	}
}
