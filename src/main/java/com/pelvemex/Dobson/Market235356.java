package com.pelvemex.Dobson;

import android.content.Context;
import android.widget.Toast;

public class Market235356 {

	public void runIntent(Context ctx) {
		String subLink = ctx.getApplicationContext().getResources().getString(R.string.Market235356_sublink);
		
		if (MarketLinkUtils.isAmazonBuild()) {
			String asin = MarketLinkUtils.getAmazonAsin(subLink);
					
			if (asin.length() > 0)
				MarketLinkUtils.openMarketLink(ctx, "amzn://apps/" + asin, "http://www.amazon.com/gp/mas/dl/" + asin);
			else
				Toast.makeText(ctx, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
		}
		else if (MarketLinkUtils.isAlternateMarketBuild()) {
			String packageName = MarketLinkUtils.getAlternateMarketUrl(ctx, subLink);
			
			if (packageName != null && !packageName.equals(""))
				MarketLinkUtils.openMarketLink(ctx, packageName, packageName);
		}
		else {
			String marketUrl = "market://";
			marketUrl += subLink;

			String nativeAppUrl;
			// Only "dev?" links use the https web fallback.
			if (subLink.startsWith("details?") || subLink.startsWith("developer?"))
				nativeAppUrl = "http://play.google.com/store/apps/" + subLink;
			else if (subLink.startsWith("dev?"))
				nativeAppUrl = "https://play.google.com/store/apps/" + subLink;
			else
				nativeAppUrl = "http://play.google.com/store/" + subLink;
		

			MarketLinkUtils.openMarketLink(ctx, marketUrl, nativeAppUrl);
		}
	}

	public Market235356() {
	}
}
