package games.my.mrgs.billing;

import android.annotation.SuppressLint;

import com.android.billingclient.api.SkuDetails;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSJson;

/**
 * Product built from a Play SkuDetails, with its fields copied into the shared product shape.
 */
final class SkuProduct extends BillingProduct
{
	
	private final SkuDetails skuDetails;
	
	static SkuProduct fromSkuDetails(final SkuDetails skuDetails)
	{
		return new SkuProduct(skuDetails);
	}
	
	@SuppressLint("WrongConstant")
	private SkuProduct(final SkuDetails skuDetails)
	{
		this.skuDetails = skuDetails;
		this.rawPurchaseInfo = skuDetails.getOriginalJson();
		this.dictionary = MRGSJson.mapWithString(this.rawPurchaseInfo);
		this.sku = skuDetails.getSku();
		this.originalPrice = skuDetails.getOriginalPrice();
		// Micros amounts become decimal strings. For example, 990000 becomes "990000", which is
		// 0.99 in the local currency.
		this.originalPriceMicros = Long.toString(skuDetails.getOriginalPriceAmountMicros());
		this.introductoryPrice = skuDetails.getIntroductoryPrice();
		this.introductoryPeriod = skuDetails.getIntroductoryPricePeriod();
		// The cycle count is also kept as a string. For example, 3 becomes "3".
		this.introductoryPriceCycles = String.valueOf(skuDetails.getIntroductoryPriceCycles());
		this.introductoryPriceMicros = Long.toString(skuDetails.getIntroductoryPriceAmountMicros());
		this.price = skuDetails.getPrice();
		this.type = skuDetails.getType();
		this.title = skuDetails.getTitle();
		this.description = skuDetails.getDescription();
		
		// These checks guard against a dictionary that could not be built from the raw JSON.
		if (this.dictionary != null && this.dictionary.containsKey("purchaseToken"))
		{
			this.purchaseToken = (String) this.dictionary.valueForKey("purchaseToken");
		}
		if (this.dictionary != null && this.dictionary.containsKey("developerPayload"))
		{
			// The outer value is itself JSON, and its inner "developerPayload" is taken. If that
			// JSON does not parse, the field is left unset.
			final String developerPayload = (String) this.dictionary.valueForKey("developerPayload");
			final MRGSMap payload = MRGSJson.mapWithString(developerPayload);
			if (payload != null)
			{
				this.developerPayload = (String) payload.objectForKey("developerPayload");
			}
		}
	}
	
	final SkuDetails getSkuDetails()
	{
		return this.skuDetails;
	}
	
	final String getOriginalJson()
	{
		return skuDetails.getOriginalJson();
	}
}
