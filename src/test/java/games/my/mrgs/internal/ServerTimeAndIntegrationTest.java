package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.annotation.NonNull;

import games.my.mrgs.TestSdk;
import games.my.mrgs.internal.integration.CheckIntegrationRequest;
import games.my.mrgs.internal.integration.CheckIntegrationResult;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.integration.OnIntegrationInterceptor;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerTimeAndIntegrationTest {

    @Test
    public void serverTimeComesFromTheServersReplies() throws Exception {
        TestSdk.reset();
        ServerTimeManager time = ServerTimeManager.getInstance(TestSdk.context());
        assertEquals(0, time.getServerTime());

        TestSdk.start();
        TestSdk.idleUntil(() -> time.getServerTime() != 0);
        assertEquals(System.currentTimeMillis() / 1000.0, time.getServerTime(), 2);
    }

    @Test
    public void integrationReportReachesTheServerWithTheModulesParams() throws Exception {
        AtomicReference<CheckIntegrationResult> verdict = new AtomicReference<>();
        OnIntegrationInterceptor module = new OnIntegrationInterceptor() {
            @Override
            public void onInterceptRequest(@NonNull CheckIntegrationRequest request) {
                request.addPostParam("t_module_param", 1);
            }

            @Override
            public void onIntegrationResult(@NonNull CheckIntegrationResult result) {
                verdict.set(result);
            }
        };
        MRGSIntegrationCheck.getInstance().addInterceptor(module);
        try {
            TestSdk.start();
            JSONObject report = new JSONObject(TestSdk.server().await("t_module_param", 5000).body);
            assertTrue(report.getJSONObject("diagnostics").getJSONObject("RecSysDiagnostic")
                    .getString("result").contains("isEnabled: true"));
            TestSdk.idleUntil(() -> verdict.get() != null);
            assertEquals("ok", verdict.get().getOriginalResponse().get("status"));
        } finally {
            Field field = MRGSIntegrationCheck.class.getDeclaredField("interceptors");
            field.setAccessible(true);
            ((List<?>) field.get(MRGSIntegrationCheck.getInstance())).remove(module);
        }
    }
}
