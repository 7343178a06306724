/*
 * Checks that Payment.pay orders through the pay backend AppRun starts, and that an order is
 * confirmed only when the Alipay SDK's test switch reports it paid.
 */
package com.rensator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alipay.sdk.app.PayTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    private static final String MONTH = "{\"provider\":\"alipay\",\"tierId\":\"month\",\"amount\":12,\"title\":\"VIP\"}";

    @After
    public void unpaid() {
        // The paid switch is set through a static call, so it goes back to unpaid after each test.
        PayTask.setPaidForTest(false);
    }

    @Test
    public void payOrdersFromTheBackendAndConfirmsOnlyWhenAlipayPaid() throws Exception {
        AppRun app = AppRun.start();
        // AppRun keeps a single pay backend in a static field for every test, so confirmations are
        // counted from this starting number.
        int confirmed = AppRun.payBackend().confirmed().size();
        JSONObject unpaid = app.call("Payment", "pay", MONTH).data;
        assertFalse(unpaid.getBoolean("success"));
        assertFalse(unpaid.getBoolean("demo"));
        assertEquals("支付宝返回 6001：用户中途取消", unpaid.getString("error"));
        assertEquals(confirmed, AppRun.payBackend().confirmed().size());

        PayTask.setPaidForTest(true);
        assertTrue(app.call("Payment", "pay", MONTH).data.getBoolean("success"));
        assertEquals(confirmed + 1, AppRun.payBackend().confirmed().size());
    }

    @Test
    public void payRefusesOtherProvidersAndFailsWithoutAnOrder() throws Exception {
        AppRun app = AppRun.start();
        PayTask.setPaidForTest(true);
        assertEquals("当前仅支持支付宝支付", app.call("Payment", "pay", MONTH.replace("alipay", "wechat")).data.getString("error"));
        // Blanking tierId gets no order, so pay fails with the order-failed message.
        JSONObject noOrder = app.call("Payment", "pay", MONTH.replace("month", "")).data;
        assertFalse(noOrder.getBoolean("success"));
        assertEquals("下单失败：无法连接后端或档位无效", noOrder.getString("error"));
    }
}
