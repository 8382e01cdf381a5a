/*
 * Wires the billing module into the service and turns server replies into billing callbacks.
 * During init it registers itself as the transfer delegate for "BankCheckReceipt" requests and
 * gives the my-games billing singleton a MyGamesBillingImpl. It then chooses the base for the
 * MRGSBilling wrapper, either from the billing substitution parameter or from Samsung params and
 * the billing version. Activity onStart/onStop are forwarded to the wrapper. uploadFinished and
 * uploadFailed convert upload results into requestSuccess or requestFail on the same wrapper,
 * passing the request context through unchanged.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.integration.CheckIntegrationRequest;
import games.my.mrgs.internal.integration.CheckIntegrationResult;
import games.my.mrgs.internal.integration.CoreDiagnostic;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.integration.OnIntegrationInterceptor;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.Map;

import org.json.JSONObject;

/** @see MRGSModules#BILLING */
@Keep
@SuppressWarnings("unused")
final class MRGSBillingModule extends MRGSLifecycleModule implements MRGSTransferManager.MRGSTransferManagerDelegate, OnIntegrationInterceptor {

    @Override
    @NonNull
    public String getName() {
      return MRGSModules.BILLING.moduleName;
    }

    public String getVersion() { return "6.13.3"; }

    public String getBuild() { return String.valueOf(11396); }

    @Override
    public String getVersionString() { return "6.13.3:" + String.valueOf(11396); }

    @Override
    public boolean init(@NonNull MRGService service,
                        final @NonNull MRGServiceParams params,
                        @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParamsMap,
                        @NonNull Map<String, JSONObject> configMap) {
        // billingDiagnostic later receives the Samsung params, which may be null, so diagnostics
        // reflect the chosen Samsung setup.
        BillingDiagnostic billingDiagnostic = MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class);
        CoreDiagnostic diagnostic = MRGSIntegrationCheck.getDiagnosticInfo(CoreDiagnostic.class);
        diagnostic.billingEnabled();

        MRGServiceImpl impl = (MRGServiceImpl) service;
        // The key ties "BankCheckReceipt" uploads to this object, so their results arrive in
        // uploadFinished and uploadFailed below.
        impl.registerTransferManagerDelegate("BankCheckReceipt", this);

        // The cast relies on getInstance creating a DelegatingBilling. The implementation is set
        // before the substitution check so the singleton already works if the next branch makes it
        // the default.
        DelegatingBilling mgBilling = (DelegatingBilling) MRGSMyGamesBilling.getInstance();
        mgBilling.setBilling(new MyGamesBillingImpl());

        final BillingWrapper currentBilling = (BillingWrapper) MRGSBilling.getInstance();

        // если установка биллинга определена MRGSService params, ставим нужную реализацию
        if (MRGSStringUtils.isNotEmpty(params.getBillingSubstitution())) {
            // Any non-empty substitution returns early. Only "my-games" sets a base; any other
            // value leaves the wrapper without default setup and without startConnection.
            if (params.getBillingSubstitution().equals(MRGSMyGamesBilling.BILLING_MY_GAMES)) {
                MRGSLog.d("MRGSBilling: Use MRGSMyGames billing as default.");
                currentBilling.setBase(MRGSMyGamesBilling.getInstance());
            }

            return true;
        }

        // установка стандартного поведения (по конфигу)
        if (!currentBilling.isInitialised()) {
            MRGSLog.d("MRGSBilling: use default billing behaviour.");

            Context context = impl.getContext();

            MRGSSamsungBillingParams samsungBillingParams = null;
            // Params passed explicitly in the module map take precedence over the "SamsungBilling"
            // JSON config. The config is used only when its "enable" is true.
            if (moduleParamsMap.containsKey(MRGSSamsungBillingParams.class)) {
                samsungBillingParams = (MRGSSamsungBillingParams) moduleParamsMap.get(MRGSSamsungBillingParams.class);
            } else {
                JSONObject configJson = configMap.get("SamsungBilling");
                if (configJson != null) {
                    boolean enable = configJson.optBoolean("enable", false);
                    if (enable) {
                        String modeString = configJson.optString("mode");
                        MRGSSamsungBillingParams.OperationMode operationMode = null;
                        // The mode must equal a modeName exactly. For example, "test" gives TEST,
                        // while "Test" or a missing mode falls through to PRODUCTION.
                        if (MRGSStringUtils.isNotEmpty(modeString)) {
                            for (MRGSSamsungBillingParams.OperationMode op: MRGSSamsungBillingParams.OperationMode.values()) {
                                if (op.modeName.equals(modeString)) {
                                    operationMode = op;
                                    break;
                                }
                            }
                        }

                        if (operationMode == null) {
                            operationMode = MRGSSamsungBillingParams.OperationMode.PRODUCTION;
                        }

                        samsungBillingParams = MRGSSamsungBillingParams.init(operationMode);
                    }
                }
            }
            billingDiagnostic.setParams(samsungBillingParams);

            boolean isBuy2 = false;
            // A remote config, when present, decides alone. Without one, the version stored at
            // first run is used, and only the value 2 selects buy2; for example, 1 gives false.
            MRGSConfig config = MRGSRemoteConfig.getInstance().getLatestConfig();
            if (config != null) {
                isBuy2 = config.isNewBillingAvailable();
            } else {
                final int billingVersion = params.getBillingVersionAtFirstRun();
                isBuy2 = billingVersion == 2;  // for buy2
            }

            final MRGSBilling initialized = BillingFactory.createBilling(
                    context,
                    params,
                    samsungBillingParams,
                    isBuy2
            );

            // The base is set before startConnection, so the connection starts on the newly
            // created billing.
            currentBilling.setBase(initialized);
            currentBilling.startConnection();
        } else {
            MRGSLog.d("MRGSBilling: already have an initialized billing: " + currentBilling.getBillingName());
        }

        return true;
    }

    @Override
    public void onInterceptRequest(@NonNull CheckIntegrationRequest request) {
        request.addPostParam("is_using_mrgs_bank", 1);
    }

    @Override
    public void onIntegrationResult(@NonNull CheckIntegrationResult result) {
        // do nothing
    }

    @Override
    public void onStart(@NonNull Activity activity) {
        ((BillingWrapper) MRGSBilling.getInstance()).onStart();
    }

    @Override
    public void onStop(@NonNull Activity activity) {
        ((BillingWrapper) MRGSBilling.getInstance()).onStop();
    }

    @Override
    public void uploadFailed(MRGSMap options, final String error, final MRGSMap context) {
        MRGSLog.error("MRGSBillingModule uploadFailed error = " + error);
        // The action is read from options.params.GET.action. If any level is missing, the failure
        // is only logged and the wrapper gets no requestFail.
        if (options != null) {
            MRGSMap params = (MRGSMap) options.valueForKey("params");
            if (params != null) {
                MRGSMap get = (MRGSMap) params.valueForKey("GET");
                if (get != null) {
                    String action = (String) get.valueForKey("action");
                    MRGSPayLog.log("uploadFailed", action + " - " + error);

                    // Network failures are reported as ValidationIsPending_ServerUnreachable with
                    // a null sq. For example, action "x" with a null error gives "[NetProblem] x -
                    // unknown".
                    String message = (error != null) ? "[NetProblem] " + action + " - " + error : "[NetProblem] " + action + " - unknown";
                    ((BillingWrapper) MRGSBilling.getInstance()).requestFail(MRGSBillingError.ValidationIsPending_ServerUnreachable, message, null, context);
                }
            }
        }
    }

    @Override
    public void uploadFinished(String result, MRGSMap context) {
        MRGSLog.d("MRGSBillingModule uploadFinished");

        // A result that does not parse, or that lacks "action", is ignored without any callback.
        MRGSMap map = MRGSJson.mapWithString(result);
        if (map != null) {
            Object action = map.valueForKey("action");
            if (action != null) {
                // PAYMENT_STAT_ONLY set to true in SENDING_PARAMS suppresses the billing
                // callbacks. When it is absent, the reply is handled as part of the billing
                // process.
                Object paymentStatOnly = context.getFromPath("SENDING_PARAMS", "PAYMENT_STAT_ONLY");
                boolean payloadBillingProcess = true;
                if (paymentStatOnly != null) {
                    payloadBillingProcess = !((Boolean) paymentStatOnly);
                }

                if (payloadBillingProcess) {
                    Object err = map.valueForKey("errorText");
                    Object sq = map.valueForKey("sq");
                    // The presence of "errorText" alone marks a failure. For example, "bad
                    // receipt" becomes "[SrvAns]bad receipt", and a missing sq is sent as "".
                    if (err != null) {
                        String error = "[SrvAns]" + err.toString();
                        String sqString = (sq != null ? sq.toString() : "");
                        ((BillingWrapper) MRGSBilling.getInstance()).requestFail(MRGSBillingError.ValidationFailed_PurchaseIsInvalid, error, sqString, context);
                    } else {
                        String response = map.valueForKey("response").toString();
                        String sqString = (sq != null ? sq.toString() : "");
                        ((BillingWrapper) MRGSBilling.getInstance()).requestSuccess(response, sqString, context);
                    }
                }
            }
        }
    }

}
