/*
 * Lets the user search for a city and save it to their profile. Picking a city in the search view
 * hides the error text. Pressing OK stores the selected city on the profile in a Realm
 * transaction, sends the profile to the server and goes back; with no selection it shows a generic
 * error instead.
 */
package com.belsatro.sdk.activity.content;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.location.BelsatroCityLocationData;
import com.belsatro.sdk.db.realm.model.user.BelsatroMyProfile;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.location.CitySearchView;

public class BelsatroCitySearchFragment extends BelsatroContentFragment {

    public CitySearchView citySearchView;
    public TextView errorText;

    @Override
    public final int getLayout() {
        return R.layout.belsatro_select_location_popup;
    }

    @Override
    public final void onLayoutCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        citySearchView = v.findViewById(R.id.select_location_location_select_view);
        citySearchView.setSelectCityListener(this::onCitySelected);

        final Button okButton = v.findViewById(R.id.popup_bottom_control_ok);
        okButton.setOnClickListener(onOkClick);
        errorText = v.findViewById(R.id.select_location_error_text);
    }

    @Override
    public void onOkClick() {
        super.onOkClick();

        final BelsatroCityLocationData selectedCity = citySearchView.getSelectedCity();

        if (selectedCity != null) {
            BelsatroRealmHelper.transaction(realm -> {
                        final BelsatroMyProfile myProfile = BelsatroSettings.user().getMyProfile(realm);
                        // The profile is written only when it exists and its city is missing or
                        // has a different uuid, so picking the same city again changes nothing.
                        if (myProfile != null &&
                                (myProfile.getCity() == null ||
                                        !myProfile.getCity().getUuid().equals(selectedCity.getUuid()))) {
                            // copyToRealmOrUpdate returns the managed city, which is the instance
                            // the managed profile is set to reference.
                            myProfile.setCity(realm.copyToRealmOrUpdate(selectedCity));
                            BelsatroSettings.user().updateMyProfile(myProfile);
                            realm.copyToRealmOrUpdate(myProfile);
                        }
                    })
                    .onSuccess(() -> {
                        // Runs after the transaction commits whether or not the profile changed,
                        // so OK uploads the profile and leaves the screen whenever a city is
                        // selected.
                        BelsatroSettings.user().updateProfileToServer();
                        pressBack();
                    })
                    .runTransactionAsync();
        } else {
            // The error line stays hidden when the error string is empty.
            final String error = BelsatroSettings.getString(R.string.belsatro_generic_error);
            BelsatroUtil.text(errorText).html(error).setVisibility(TextUtils.isEmpty(error) ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public final void updateContent(BelsatroScreenActivity activity, Bundle bundle) {

        // Posted on the search view, so the keyboard opens on the UI thread 200 ms after this
        // update.
        citySearchView.postDelayed(() -> BelsatroUtil.text().openKeyboard(activity), 200);
    }

    public final void onCitySelected(BelsatroCityLocationData city) {
        if (city != null) {
            // Clears and hides an error shown by an earlier OK press without a selection.
            BelsatroUtil.text(errorText).html(null).setVisibility("".isEmpty() ? View.GONE : View.VISIBLE);
        }
    }
}
