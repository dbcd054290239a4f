package smile.android.api.util.viewers.movie;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;

/** Which avatar files are animated: a GIF is told by its header, whatever the file is called. */
public class MovieFileExecutorTest {

	@Test
	public void gifIsToldByItsHeader() throws Exception {
		BufferedImage img = new BufferedImage(24, 16, BufferedImage.TYPE_INT_RGB);
		File gif = File.createTempFile("avatar", ".png"), png = File.createTempFile("avatar", ".gif");
		gif.deleteOnExit();
		png.deleteOnExit();
		ImageIO.write(img, "gif", gif);
		ImageIO.write(img, "png", png);
		assertTrue(MovieFileExecutor.checkGifFormat(gif));
		assertFalse(MovieFileExecutor.checkGifFormat(png));
		Files.write(png.toPath(), new byte[] { 'G', 'I', 'F' });
		assertFalse(MovieFileExecutor.checkGifFormat(png));
		assertFalse(MovieFileExecutor.checkGifFormat(new File(png.getParent(), "none.gif")));
		assertFalse(MovieFileExecutor.checkGifFormat(null));
	}
}
