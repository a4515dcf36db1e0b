/*
 * Stand-in, not part of the product: placeholder pictures for the stand-in server, drawn in code.
 */
package stubs.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

final class Images
{
	private Images()
	{
	}

	/**
	 * A PNG whose colours follow the path. The size is dw x dh (the client rewrites those to the
	 * size it shows), else w x h, else 320 x 240.
	 */
	static StubServer.Resp png(StubServer.Req r)
	{
		int w = (int) Math.max(1, Math.min(1600, r.l("dw", r.l("w", 320))));
		int h = (int) Math.max(1, Math.min(1600, r.l("dh", r.l("h", 240))));
		int seed = r.path.hashCode();
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
		{
			for (int x = 0; x < w; x++)
			{
				int red = (seed >> 16 & 255) * x / w;
				int green = (seed >> 8 & 255) * y / h;
				int blue = ((x / 8 + y / 8) & 1) == 0 ? seed & 255 : 255 - (seed & 255);
				image.setRGB(x, y, red << 16 | green << 8 | blue);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			ImageIO.write(image, "png", out);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		return new StubServer.Resp(200, "image/png", out.toByteArray());
	}
}
