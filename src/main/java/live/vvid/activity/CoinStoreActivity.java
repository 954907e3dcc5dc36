/*
 * Lists the coin packs as buttons and shows the coin count of the stored user. A click logs an
 * analytics event and starts the billing flow for that pack. A completed purchase is sent to the
 * server, and only a success there consumes it and asks for the profile again, after which the
 * count is redrawn from the local store. A failed flow or a failed send only shows a toast.
 */
package live.vvid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;

import live.vvid.R;
import live.vvid.api.InAppBillingCreate;
import live.vvid.api.UserProfile;
import live.vvid.application.GlobalApplication;
import live.vvid.model.User;
import live.vvid.prefs.LocalUserStore;
import live.vvid.util.AnalyticsLogger;
import live.vvid.util.ToastUtils;
import live.vvid.util.billing.IabHelper;
import live.vvid.util.billing.Purchase;

/**
 * Coin store: the user's coins and one button per coin pack. A paid purchase is sent to the server,
 * which adds the coins, and is then consumed.
 */
public class CoinStoreActivity extends BaseActivity {
    /**
     * Store product ids of the coin packs on sale.
     */
    private static final String[] SKUS = {"coin_100", "coin_500", "coin_1000"};

    /**
     * One helper serves the whole screen, so the purchase flow and the consume go through the same
     * instance.
     */
    private final IabHelper iabHelper = new IabHelper();
    private TextView coinView;

    public static Intent newIntent() {
        return new Intent(GlobalApplication.context, CoinStoreActivity.class);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coin_store);

        coinView = findViewById(R.id.tv_coin);
        findViewById(R.id.btn_close).setOnClickListener(v -> finish());

        LinearLayout productList = findViewById(R.id.ll_products);
        // Each button's label is the raw product id, and its listener keeps the id from its own
        // pass through the loop.
        for (String sku : SKUS) {
            Button button = new Button(this);
            button.setText(sku);
            button.setOnClickListener(v -> purchase(sku));
            productList.addView(button);
        }
        showCoins();
    }

    private void showCoins() {
        User user = LocalUserStore.getInstance().getUser();
        // With no stored user the count shows 0. The number uses the device locale's grouping,
        // e.g. 1000 shows as "1,000" in English.
        coinView.setText(NumberFormat.getInstance().format(user == null ? 0 : user.coin));
    }

    private void purchase(String sku) {
        AnalyticsLogger.logButtonEvent(analytics, "coin_store_" + sku);
        iabHelper.launchPurchaseFlow(sku, (result, purchase) -> {
            if (result.isFailure()) {
                ToastUtils.show(R.string.toast_purchase_not_completed);
            } else {
                sendPurchase(purchase);
            }
        });
    }

    /**
     * The purchase stays owned until the server has taken it, so a failed send can be retried.
     */
    private void sendPurchase(Purchase purchase) {
        new InAppBillingCreate(purchase).execute(response -> {
            if (response.isSuccess()) {
                iabHelper.consume(purchase);
                // The count is read again from the store once the profile call answers. No error
                // handler is given here, so a failed profile call leaves the old count on screen.
                new UserProfile().execute(profile -> showCoins(), null);
            } else {
                ToastUtils.show(response.status.message);
            }
        }, error -> ToastUtils.show(R.string.toast_network_failed));
    }
}
