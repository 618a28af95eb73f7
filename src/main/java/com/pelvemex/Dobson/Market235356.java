/*
 * Opens the store page named by the Market235356_sublink resource, choosing a store-app URL and a
 * web URL according to the build type.
 */
package com.pelvemex.Dobson;

import android.content.Context;
import android.widget.Toast;

public class Market235356 {

	public void runIntent(Context ctx) {
		String subLink = ctx.getApplicationContext().getResources().getString(R.string.Market235356_sublink);
		
		if (MarketLinkUtils.isAmazonBuild()) {
			String asin = MarketLinkUtils.getAmazonAsin(subLink);
					
			// An empty ASIN cannot form a link, so only a short toast is shown.
			if (asin.length() > 0)
				MarketLinkUtils.openMarketLink(ctx, "amzn://apps/" + asin, "http://www.amazon.com/gp/mas/dl/" + asin);
			else
				Toast.makeText(ctx, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
		}
		else if (MarketLinkUtils.isAlternateMarketBuild()) {
			String alternateMarketUrl = MarketLinkUtils.getAlternateMarketUrl(ctx, subLink);
			
			// Without a URL for the alternate store, nothing happens.
			if (alternateMarketUrl != null && !alternateMarketUrl.equals(""))
				MarketLinkUtils.openMarketLink(ctx, alternateMarketUrl, alternateMarketUrl);
		}
		else {
			String marketUrl = "market://";
			marketUrl += subLink;

			String webUrl;
			if (subLink.startsWith("details?") || subLink.startsWith("developer?"))
				webUrl = "http://play.google.com/store/apps/" + subLink;
			else if (subLink.startsWith("dev?"))
				webUrl = "https://play.google.com/store/apps/" + subLink;
			else
				webUrl = "http://play.google.com/store/" + subLink;
		

			MarketLinkUtils.openMarketLink(ctx, marketUrl, webUrl);
		}
	}

	public Market235356() {
	}
}
