/*
 * Captures the desktop so it can be sent as video. setCurrentScreenForShowDesktop finds the
 * monitor under the mouse pointer and stores it in two static fields. getImageMulti later grabs
 * that monitor, or the default screen size when none was found, scales the grab to the requested
 * size and packs it as three bytes per pixel. The fields are static, so the chosen screen is
 * shared by every caller and stays in effect until the setter runs again.
 */
package smile.cti.phone.video;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

import smile.util.ResourceStore;

public class ShowDesktop {

	/**
	 * Device of the monitor that holds the pointer; only read when currentScreen is non-null.
	 */
	private static GraphicsDevice currentGraphicsDevice;
	
	/**
	 * Bounds of that monitor, or null when the pointer was inside no configuration.
	 */
	private static Rectangle currentScreen;
	
	public static void setCurrentScreenForShowDesktop() {
		
		// Cleared first, so a pointer outside every screen makes getImageMulti fall back to the
		// default screen size.
		currentScreen = null;
		
		PointerInfo pInfo = MouseInfo.getPointerInfo();
		Point p = pInfo.getLocation();
		
		ResourceStore.toLog("setShowDesktop MouseInfo =" + p); 
		
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] gds = ge.getScreenDevices();
		for (int i = 0; i < gds.length; i++) {
			GraphicsDevice graphicsDevice = gds[i];
			
			ResourceStore.toLog("setShowDesktop graphicsDevice =" + graphicsDevice); 
			
			GraphicsConfiguration[] gcs = graphicsDevice.getConfigurations();
			for (int j = 0; j < gcs.length; j++) {
				GraphicsConfiguration graphicsConfiguration = gcs[j];
				ResourceStore.toLog("setShowDesktop graphicsConfiguration =" + graphicsConfiguration.getBounds());
				ResourceStore.toLog("setShowDesktop contains(p.x, p.y) =" + graphicsConfiguration.getBounds().contains(p.x, p.y));
				// The loop does not stop at a match, so if several configurations contain the
				// point, the last one found wins.
				if (graphicsConfiguration.getBounds().contains(p.x, p.y)) {
					currentScreen = graphicsConfiguration.getBounds();
					currentGraphicsDevice = graphicsDevice;
				}
			}
		}
		
	}
	
	/**
	 * Scales the whole captured screen to width by height, ignoring its aspect ratio, and returns
	 * width*height*3 bytes.
	 */
	public static byte[] getImageMulti(int width, int height) throws Exception { 

		Robot pixReader = null;
		Rectangle canvasRect = null;
		
		ResourceStore.toLog("setShowDesktop currentScreen =" + currentScreen); 
			
		if (currentScreen != null) {
			pixReader = new Robot(currentGraphicsDevice);//Use desktop image
			canvasRect = currentScreen;
		} else {	
			pixReader = new Robot();//Use desktop image
			Dimension ds = Toolkit.getDefaultToolkit().getScreenSize();
			// The fallback rectangle starts at the origin and uses only the default toolkit's
			// screen size.
			canvasRect = new Rectangle(0, 0, (int)ds.getWidth(), (int)ds.getHeight());
		}

		BufferedImage image = pixReader.createScreenCapture(canvasRect);
		BufferedImage resizedImage =
		    new BufferedImage(width, height, BufferedImage.TYPE_INT_BGR);
		Graphics2D graphics2D = resizedImage.createGraphics();
		graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
						        RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		graphics2D.setRenderingHint(RenderingHints.KEY_RENDERING,
						        RenderingHints.VALUE_RENDER_QUALITY);
		graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						        RenderingHints.VALUE_ANTIALIAS_ON);
		// Drawing into the target size does the scaling, using the bilinear and quality hints set
		// above.
		graphics2D.drawImage(image, 0, 0, width, height, null);
		graphics2D.dispose();
		
		// getRGB returns packed ints in 0xAARRGGBB form, whatever type the image stores.
		int[] bb = resizedImage.getRGB(0, 0, width, height, null, 0, width);
		
		// Three bytes per pixel, so a 320x240 request gives 230400 bytes.
		byte[] pdata = new byte[bb.length*3];
		int j = 0;
		for (int i = 0; i < bb.length; i++)
		{
			// Low byte first gives blue, green, red order: 0x00112233 becomes 0x33, 0x22, 0x11;
			// alpha is dropped.
			pdata[j++] = (byte) bb[i];
			pdata[j++] = (byte) (bb[i] >> 8);
			pdata[j++] = (byte) (bb[i] >> 16);
		}
		return pdata;
	}
}
