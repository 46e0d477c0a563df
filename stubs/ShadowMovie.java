// Stand-in for android.graphics.Movie's native GIF decoder, which Robolectric leaves out: a shadow
// that decodes with the JDK's GIF reader and draws the frame due at the set time as a Bitmap.
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(Movie.class)
public class ShadowMovie {
	private final List<Bitmap> frames = new ArrayList<>();
	private final List<Integer> ends = new ArrayList<>();
	private int width, height, time;

	@Implementation
	protected static Movie decodeStream(InputStream is) {
		try {
			ImageReader r = ImageIO.getImageReadersByFormatName("gif").next();
			r.setInput(ImageIO.createImageInputStream(is));
			Movie m = ReflectionHelpers.callConstructor(Movie.class, ClassParameter.from(long.class, 1L));
			ShadowMovie s = Shadow.extract(m);
			s.width = r.getWidth(0);
			s.height = r.getHeight(0);
			BufferedImage all = new BufferedImage(s.width, s.height, BufferedImage.TYPE_INT_ARGB);
			int end = 0;
			for (int i = 0; i < r.getNumImages(true); i++) {
				IIOMetadataNode n = (IIOMetadataNode) r.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
				IIOMetadataNode d = (IIOMetadataNode) n.getElementsByTagName("ImageDescriptor").item(0);
				IIOMetadataNode g = (IIOMetadataNode) n.getElementsByTagName("GraphicControlExtension").item(0);
				all.getGraphics().drawImage(r.read(i), Integer.parseInt(d.getAttribute("imageLeftPosition")),
						Integer.parseInt(d.getAttribute("imageTopPosition")), null);
				end += g == null ? 0 : 10 * Integer.parseInt(g.getAttribute("delayTime"));
				s.ends.add(end);
				s.frames.add(Bitmap.createBitmap(all.getRGB(0, 0, s.width, s.height, null, 0, s.width),
						s.width, s.height, Bitmap.Config.ARGB_8888));
			}
			return m;
		} catch (Exception e) {
			return null;
		}
	}

	@Implementation
	protected static Movie decodeByteArray(byte[] data, int offset, int length) {
		return decodeStream(new ByteArrayInputStream(data, offset, length));
	}

	@Implementation
	protected int width() {
		return width;
	}

	@Implementation
	protected int height() {
		return height;
	}

	@Implementation
	protected int duration() {
		return ends.get(ends.size() - 1);
	}

	/**
	 * This always returns true, whereas Android's Movie clamps the time to the duration and
	 * returns true only when the time actually changes.
	 */
	@Implementation
	protected boolean setTime(int time) {
		this.time = time;
		return true;
	}

	@Implementation
	protected void draw(Canvas c, float x, float y) {
		int i = 0;
		while (i < ends.size() - 1 && ends.get(i) <= time) {
			i++;
		}
		c.drawBitmap(frames.get(i), x, y, null);
	}
}
