package games.my.mrgs.recsys;

import java.util.HashMap;
import java.util.Map;

/**
 * Parameter bag for a recommendation-system event. Keys are the PARAM_* constants and values are
 * arbitrary objects.
 */
public class MRGSRecSysEvent {

    //generic tracked events types
    public static final String EVENT_OFFER_ACTION = "recsys_offer";
    public static final String EVENT_LVL_GAIN = "level_gain";
    public static final String EVENT_PLAY_MATCH = "play_match";
    public static final String EVENT_CURRENCY_CHANGE = "currency_change";
    public static final String EVENT_INVENTORY_CHANGE = "inventory_change";

    // generic tracked params
    /*
        recsys_offer: eventName=view,click,purchase eventType=offerId<number>:objectId<example:productId>
        ex: offerId100:productId203344563

        level_gain: eventName=result eventType=stage<stageId>
        ex: stage100:superboss

        play_match: eventName=stage<stageId>:result resultType=currency<example:gold>:amt<example:1850>
        ex: stage404:result:success resultType=currency:gold:0

        currency_change: eventName=currency eventType=amt<example:256>:currency<example:gold>
        ex: currency eventType=amt100:currency:gold

        inventory_change: eventName=objectId<example:productId>:transactionId<example:uuid> eventType=cnt<number>
        ex: productId1520418:sfsf34563sdf1sdf3sfd eventType=cnt5
    */
    public static final String PARAM_OFFER_ID           = "offerId"; // offer source id ex: offerId<example:400>,
    public static final String PARAM_OBJECT_ID          = "objectId"; //object id ex: objectId<example:rareChest>,
    public static final String PARAM_STAGE              = "stage"; // stage id string ex:stage<example:bs400>,
    public static final String PARAM_CURRENCY           = "currency"; // virtual/real2virtual currency name  ex: currency<example:coins>,
    public static final String PARAM_TRANSACTION_ID     = "transactionId"; // transaction id of transaction as UUID version 4, ex: transactionId<example:e73cb7a6-865e-4ecb-8b74-82174cea3e5c>
    /**
     * These keys have no inline example; their values follow the per-event formats in the block
     * above.
     */
    public static final String PARAM_EVENT_NAME         = "eventName";
    public static final String PARAM_EVENT_TYPE        = "eventType";
    public static final String PARAM_RESULT             = "result";
    public static final String PARAM_AMOUNT             = "amt";
    public static final String PARAM_COUNT              = "cnt";

    /**
     * Allowed eventName values for the recsys_offer event.
     */
    public static final String ACTION_TYPE_VIEW     = "view";
    public static final String ACTION_TYPE_CLICK    = "click";
    public static final String ACTION_TYPE_PURCHASE = "purchase";

    /**
     * Created lazily on the first putParam, so it stays null for an event with no params.
     */
    private Map<String, Object> eventParams;

    public void putParam(String key, Object value) {
        if (eventParams == null) {
            eventParams = new HashMap<>();
        }
        // A repeated key replaces the earlier value, and HashMap keeps no insertion order.
        eventParams.put(key, value);
    }

    /**
     * Returns the live map rather than a copy, so callers that change it change the event. Returns
     * null if putParam was never called.
     */
    public Map<String, Object> getEventParams(){
        return eventParams;
    }
}
