package optimus.webframework.core.utils;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public class ImageUtils {

	/**
	 * Scales the image down, keeping its proportions, so that it fits in size x size. A smaller
	 * image keeps its size. The result has an alpha channel.
	 */
	public static BufferedImage createThumbnail(BufferedImage image, int size) {
		double scale = Math.min(1.0, Math.min((double) size / image.getWidth(), (double) size / image.getHeight()));
		int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
		int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
		BufferedImage thumbnail = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = thumbnail.createGraphics();
		try {
			graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			graphics.drawImage(image, 0, 0, width, height, null);
		} finally {
			graphics.dispose();
		}
		return thumbnail;
	}

}
