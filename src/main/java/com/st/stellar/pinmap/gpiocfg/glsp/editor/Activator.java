/*
 * Manages the plug-in life cycle and its shared resources. start publishes the shared instance and
 * then runs the GpiocfgStandaloneSetup initialisation, and stop clears the instance. Icons are
 * registered in the plug-in image registry under the IMG_ keys, each loaded from the bundle's
 * icons folder. getImage and getImageDescriptor look them up by those same keys.
 */
package com.st.stellar.pinmap.gpiocfg.glsp.editor;

import com.st.stellar.pinmap.GpiocfgStandaloneSetup;

import java.net.URL;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.st.stellar.pinmap.gpiocfg.glsp.editor"; //$NON-NLS-1$

	// The shared instance
	private static Activator instance;
	
	/**
	 * Used by registerImage to report failures while loading an icon.
	 */
	static Logger LOGGER = LogManager.getLogger(Activator.class);

	/**
	 * Each IMG_ constant is a registry key that initializeImageRegistry pairs with one icon file
	 * name.
	 */
	public static final String IMG_DEC_ERROR = "image.error";

	public static final String IMG_DEC_PIN = "image.pinned";
	public static final String IMG_PIN = "image.pin";
	public static final String IMG_PERIPHERAL = "image.peripheral";
	public static final String IMG_FUNCTIONS = "image.functions";
	public static final String IMG_LOCATE = "image.locate";
	public static final String IMG_INPUT = "image.input";
	public static final String IMG_OUTPUT = "image.output";
	public static final String IMG_INPUT_OUTPUT = "image.inout";
	public static final String IMG_PIN_NOT_USED = "image.notUsed";
	public static final String IMG_RENAME_PIN = "image.renamePin";
	
	/**
	 * The constructor
	 */
	public Activator() {
	}

	/*
	 * (non-Javadoc)
	 * @see
     * org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
   public void start(BundleContext context) throws Exception {
      super.start(context);
      // The instance is assigned only after super.start succeeds. From then on, getDefault returns
      // a started plug-in.
      instance = this;
      GpiocfgStandaloneSetup.doSetup();
   }

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop, so getDefault returns null from here on.
		instance = null;
		super.stop(context);
	}
	
	public static void error(String msg, Throwable e) {
		// Works only while the plug-in is started: outside start and stop, getDefault is null and
		// this line throws NullPointerException. The logged status has code 0 and carries the
		// plug-in ID.
		getDefault().getLog().log(new Status(Status.ERROR,PLUGIN_ID,0,msg,e));
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return instance;
	}

	/**
	 * AbstractUIPlugin calls this the first time getImageRegistry is used, so the first getImage
	 * or getImageDescriptor call triggers all registrations.
	 */
	@Override
	protected void initializeImageRegistry(ImageRegistry reg) {
		registerImage(reg, IMG_DEC_ERROR, "error_ovr.gif");

		registerImage(reg, IMG_DEC_PIN, "pinned_ovr.gif");
		registerImage(reg, IMG_PIN, "pin.gif");
		registerImage(reg, IMG_PERIPHERAL, "peripheral.gif");
		registerImage(reg, IMG_FUNCTIONS, "functions.gif");
		registerImage(reg, IMG_LOCATE, "locate.png");
		registerImage(reg, IMG_INPUT, "input.png");
		registerImage(reg, IMG_OUTPUT, "output.png");
		registerImage(reg, IMG_INPUT_OUTPUT, "inout.png");
		registerImage(reg, IMG_PIN_NOT_USED, "notUsed.png");
		registerImage(reg, IMG_RENAME_PIN, "renamePin.png");
	}
	
	/**
	 * Resolves icons/ plus imageName inside this bundle. If the file is not found, the key is left
	 * unregistered and later lookups for it return null. Any exception is logged and swallowed, so
	 * one failing icon does not stop the remaining registrations.
	 */
	private void registerImage(ImageRegistry reg, String key, String imageName) {
	   try {
	      // Images come from our bundle
	      IPath path = new Path("icons/" + imageName);
	
	      // Find the image file in the bundle
	      URL url = FileLocator.find(getBundle(), path, null);
	      if (url != null) {
	         ImageDescriptor desc = ImageDescriptor.createFromURL(url);
	         reg.put(key, desc);
	      }
	   } catch (Exception e) {
	      LOGGER.error(e);
	   }
	}
	
	public Image getImage(String key) {
		// The returned Image belongs to the registry and is disposed with it, so callers must not
		// dispose it.
		return getImageRegistry().get(key);
	}
	
	public ImageDescriptor getImageDescriptor(String key) {
		return getImageRegistry().getDescriptor(key);
	}

}
