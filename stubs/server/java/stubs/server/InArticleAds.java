/*
 * Stand-in, not part of the product: the in-article advert (type MEDIAFED) of the stand-in server.
 * A feed that carries an ad tile shows the same sponsor inside its articles as well.
 */
package stubs.server;

import java.util.Arrays;
import java.util.Map;

final class InArticleAds
{
	private InArticleAds()
	{
	}

	/** Adds "adverts" to the JSON of the article when its feed has an ad tile. */
	static void add(StubServer.Req r, Catalog.Article a, Map<String, Object> o)
	{
		if (a.feed == null)
			return;
		for (Catalog.Article ad : a.feed.articles)
		{
			if (ad.ad)
			{
				String link = ad.url.startsWith("/") ? r.base() + ad.url : ad.url;
				o.put("adverts", Arrays.asList(Json.obj("type", "MEDIAFED", "link_url", link,
					"image_url", r.base() + "/img/inad" + ad.id + ".png?w=300&h=250",
					"tracking_pixel_url", r.base() + "/img/pixel" + ad.id + ".png?w=1&h=1",
					"mf_gif", r.base() + "/img/mf" + ad.id + ".png?w=1&h=1")));
				return;
			}
		}
	}
}
