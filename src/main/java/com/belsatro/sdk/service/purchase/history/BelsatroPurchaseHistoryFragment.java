/*
 * Lists a contest's purchases as text rows. updateContent reads the contest key from the intent
 * bundle, finds the contest's shop key in a Realm read, turns every matching purchase into a
 * finished string and hands the list to showRows, which rebuilds the row views. onLayoutCreated
 * must have run before showRows can draw; until then, or once the fragment has no context, the
 * result is dropped.
 */
package com.belsatro.sdk.service.purchase.history;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.BelsatroIntentKeys;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroPurchaseData;
import com.belsatro.sdk.service.settings.BelsatroSettings;

import io.realm.RealmQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's purchases for a contest (type "pending_purchase", opened from the contest header with
 * "intent_contest_key"): one row per stored purchase whose key is the contest key or whose shop is
 * the contest's shop, showing its package and whether it is still pending (status "pending") or
 * confirmed. "No purchases" when there are none.
 */
public class BelsatroPurchaseHistoryFragment extends BelsatroContentFragment {

    /**
     * Container for the rows, which are TextViews made in code rather than inflated items.
     */
    private LinearLayout listLayout;
    /**
     * Shown instead of the rows when the list is null or empty.
     */
    private TextView emptyText;

    @Override
    public int getLayout() {
        return R.layout.belsatro_purchase_history_fragment;
    }

    @Override
    public void onLayoutCreated(View contentRoot, Bundle content) {
        listLayout = contentRoot.findViewById(R.id.belsatro_purchase_history_list);
        emptyText = contentRoot.findViewById(R.id.belsatro_purchase_history_empty);
    }

    @Override
    public void updateContent(@NonNull BelsatroScreenActivity activity, @NonNull Bundle intentBundle) {
        final String contestKey = intentBundle.getString(BelsatroIntentKeys.CONTEST_KEY);
        // Rows are built as plain strings inside the read, so no Realm object is carried into the
        // result callback.
        BelsatroRealmHelper.read(realm -> {
            BelsatroContestData contest = realm.where(BelsatroContestData.class).equalTo("key", contestKey).findFirst();
            // When no contest has this key, shopKey stays null and only purchases whose key equals
            // the contest key match.
            String shopKey = contest != null ? contest.getShopKey() : null;
            List<String> rows = new ArrayList<>();
            for (BelsatroPurchaseData purchase : purchasesQuery(realm.where(BelsatroPurchaseData.class), contestKey, shopKey).findAll()) {
                // Each call gets a fresh realm.where because purchasesQuery adds conditions to the
                // query it is given. Pending is decided by a second query: the same group,
                // narrowed to this purchase's key and status "pending". A count above zero shows
                // the row as pending, and every other status shows it as confirmed.
                boolean pending = purchasesQuery(realm.where(BelsatroPurchaseData.class), contestKey, shopKey)
                        .equalTo("key", purchase.getKey())
                        .equalTo("status", "pending")
                        .count() > 0;
                // The purchase's package key fills the format argument of whichever string is
                // chosen.
                rows.add(BelsatroSettings.getString(pending ? R.string.belsatro_purchase_history_pending
                        : R.string.belsatro_purchase_history_confirmed, purchase.getPackageKey()));
            }
            return rows;
        }).onResult(this::showRows).runTransactionAsync();
    }

    /**
     * Purchases with the contest's key or of the contest's shop.
     */
    private static RealmQuery<BelsatroPurchaseData> purchasesQuery(RealmQuery<BelsatroPurchaseData> query, String contestKey, String shopKey) {
        // The group keeps the OR together, so conditions added after endGroup apply to the whole
        // alternative. With contest c, shop s and purchase k this reads key = k AND (key = c OR
        // shopKey = s), not key = c OR (shopKey = s AND key = k).
        query.beginGroup().equalTo("key", contestKey);
        if (shopKey != null) {
            query.or().equalTo("shopKey", shopKey);
        }
        return query.endGroup();
    }

    private void showRows(List<String> rows) {
        // The rows arrive asynchronously, so the layout may not exist yet or the fragment may
        // already be detached.
        if (listLayout == null || getContext() == null) return;
        // Cleared first so a repeated update replaces the rows instead of adding to them.
        listLayout.removeAllViews();
        boolean empty = rows == null || rows.isEmpty();
        emptyText.setVisibility(empty ? View.VISIBLE : View.GONE);
        if (empty) return;
        // Each row gets the same padding above and below it, with none at the sides.
        int padding = BelsatroSettings.getDimensionPixelSize(R.dimen.margin_normal);
        for (String row : rows) {
            TextView rowText = new TextView(getContext());
            rowText.setText(row);
            rowText.setTextColor(Color.BLACK);
            rowText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            rowText.setPadding(0, padding, 0, padding);
            listLayout.addView(rowText);
        }
    }
}
