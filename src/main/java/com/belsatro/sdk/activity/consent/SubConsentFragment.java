/*
 * Shows the sub-consents of one consent in a vertical list. updateContent takes the consent key
 * from the fragment arguments and the sub-consent type from the update bundle. It loads the
 * consent from Realm asynchronously and passes it to populateSubConsents, which adds only the
 * sub-consents of that type to the adapter. The adapter's key-to-switch-state map is exposed so
 * callers can read the user's choices.
 */
package com.belsatro.sdk.activity.consent;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.RealmQueryHelper;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.consent.BelsatroConsentData;
import com.belsatro.sdk.db.realm.model.consent.BelsatroSubConsentData;
import com.belsatro.sdk.util.CTextUtils;

import java.util.Map;

public class SubConsentFragment extends BelsatroContentFragment {

    public static final String INTENT_CONSENT_TYPE = "consent_type";

    public final SubConsentAdapter adapter = new SubConsentAdapter();
    /**
     * Type filter used by populateSubConsents; "primary" unless the update bundle names another
     * type.
     */
    public String consentType = "primary";


    @Override
    public final int getLayout() {
        return R.layout.belsatro_consent_tab_fragment;
    }

    @Override
    public final void onLayoutCreated(@NonNull View view, Bundle savedInstanceState) {
        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.belsatro_consent_tab_recycler);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public final void updateContent(BelsatroScreenActivity activity, Bundle bundle) {
        Bundle currentArgs = getArguments();
        final String consentKey = currentArgs != null ? currentArgs.getString("intent_belsatro_key") : null;

        if (CTextUtils.isEmpty(consentKey)) {
            logDebug("consentKey is empty");
            return;
        }

        logDebug("updateContent() consentKey: %s", consentKey);

        // Set before the async load starts, so populateSubConsents filters with the type from this
        // call.
        consentType = bundle.getString(INTENT_CONSENT_TYPE, "primary");

        BelsatroRealmHelper.read(realm -> {
            final BelsatroConsentData d = RealmQueryHelper.findFirst(realm, BelsatroConsentData.class, "key", consentKey);
            // copyFromRealm gives an unmanaged copy whose sub-consents can still be read in the
            // result callback after the read's Realm is closed.
            return d != null ? realm.copyFromRealm(d) : d;
        }).onResult(this::populateSubConsents)
          .runTransactionAsync();

    }

    /**
     * Add sub consents of current consent data to adapter.
     *
     * @param data {@link BelsatroConsentData}
     */
    public final void populateSubConsents(BelsatroConsentData data) {
        if (data == null) {
            logDebug("consent is null");
            return;
        }

        // Sub-consents of another type are skipped; e.g. with consentType "primary", an entry of
        // type "secondary" is not added.
        for (BelsatroSubConsentData subConsentData : data.getSubConsents()) {
            if (!consentType.equals(subConsentData.getConsentType())) {
                continue;
            }

            adapter.add(subConsentData.getKey(), subConsentData);
        }
        // One full refresh after every matching row has been added.
        adapter.notifyDataSetChanged();
    }

    public Map<String, Boolean> getSubConsentMap() {
        return adapter.getSubConsentMap();
    }

}
