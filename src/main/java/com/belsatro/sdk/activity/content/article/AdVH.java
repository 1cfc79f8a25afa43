package com.belsatro.sdk.activity.content.article;

import android.view.View;

import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.util.view.ad.BelsatroAdView;

/**
 * View holder for an ad article field.
 */
class AdVH extends ArticleFieldVH {

    public final BelsatroAdView adView;

    public AdVH(View containerView) {
        super(containerView);
        // The cast requires the ad layout's root view to be a BelsatroAdView; any other root
        // throws ClassCastException here.
        this.adView = (BelsatroAdView)containerView;
    }

    @Override
    public View getCentralView() {
        return adView;
    }

    @Override
    public void update(ArticleFieldData fieldData) {
        // This is RecyclerView.NO_POSITION (-1) when the holder is not bound to an adapter
        // position.
        int pos = getBindingAdapterPosition();
        adView.update(fieldData.getAd(), pos);
    }

}
