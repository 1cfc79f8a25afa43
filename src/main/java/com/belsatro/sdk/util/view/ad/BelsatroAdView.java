package com.belsatro.sdk.util.view.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.activity.content.factory.BelsatroAdFactory;
import com.belsatro.sdk.activity.video.BelsatroVideoView;
import com.belsatro.sdk.activity.video.ad.VideoAdListener;
import com.belsatro.sdk.db.realm.model.ad.AdData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.image.BelsatroImageView;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;

import java.util.Date;

/**
 * Shows one ad (AdData).
 * <p>
 * The ad's view comes from the app's ad factory (BelsatroSettings.factory().getAdFactory()
 * .makeAdView) when it makes one, and is then bound by the factory's updateAdView; otherwise the
 * SDK makes it from the ad's type: "article" shows the ad's article as a thumbnail, "image" its
 * image (a tap opens the ad's navigation), "video" its video. Other types (admob, custom) show
 * nothing without a factory view. The view is made again only when the ad's type changes.
 * <p>
 * An ad shows only from its start date until its end date, when they are given; with no ad, an
 * ad outside its dates or nothing to show, this view is GONE.
 * <p>
 * Ads played with a video go through the {@link VideoAdDisplayer}: with its listener set, each
 * ad shown counts as played after {@link #VIDEO_AD_DURATION} ms (a video ad starts playing), and
 * an ad that cannot be shown counts as played at once; the listener then hears onAdCompleted.
 */
public class BelsatroAdView extends FrameLayout {

    /**
     * How long an ad played with a video is shown, in milliseconds.
     */
    private static final long VIDEO_AD_DURATION = 5000;

    @Nullable
    private AdData adData;
    @Nullable
    private View content;
    @Nullable
    private String contentType;
    private boolean factoryContent = false;
    private final VideoAdDisplayer videoAdDisplayer = new VideoAdDisplayer();

    public BelsatroAdView(Context context) {
        super(context);
    }

    public BelsatroAdView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BelsatroAdView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public VideoAdDisplayer getVideoAdDisplayer() {
        return videoAdDisplayer;
    }

    /**
     * Makes the view for the ad (see the class comment) in place of the one shown before, without
     * filling it; null only removes the old one.
     */
    public void create(@Nullable AdData adData) {
        removeAllViews();
        content = null;
        contentType = null;
        factoryContent = false;
        if (adData == null) return;
        contentType = adData.getType();

        BelsatroAdFactory factory = BelsatroSettings.factory().getAdFactory();
        View view = factory != null ? factory.makeAdView(adData, getContext()) : null;
        if (view != null) {
            factoryContent = true;
        } else if (AdData.AdType.ARTICLE.equals(adData.getType())) {
            BelsatroArticleView articleView = new BelsatroArticleView(getContext());
            articleView.setThumbnails(true);
            view = articleView;
        } else if (AdData.AdType.IMAGE.equals(adData.getType())) {
            BelsatroImageView imageView = new BelsatroImageView(getContext());
            imageView.setPassTouchTrough(false);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view = imageView;
        } else if (AdData.AdType.VIDEO.equals(adData.getType())) {
            view = new BelsatroVideoView(getContext());
        }
        if (view != null) {
            content = view;
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public void update(@Nullable AdData adData) {
        update(adData, -1);
    }

    /**
     * Shows the ad; viewType (a position or -1) is passed on to the factory's updateAdView.
     */
    public void update(@Nullable AdData adData, int viewType) {
        this.adData = adData;
        if (adData == null || !isActive(adData)) {
            create(null);
            setVisibility(GONE);
            videoAdDisplayer.onAdShown(false);
            return;
        }
        if (content == null || !TextUtils.equals(contentType, adData.getType())) create(adData);
        boolean shown = bind(adData, viewType);
        setVisibility(shown ? VISIBLE : GONE);
        BelsatroUtil.view(this).applyPadding(adData.getStyle() != null ? adData.getStyle().getPadding() : null);
        videoAdDisplayer.onAdShown(shown);
    }

    private boolean bind(AdData adData, int viewType) {
        if (content == null) return false;
        if (factoryContent) {
            BelsatroAdFactory factory = BelsatroSettings.factory().getAdFactory();
            if (factory != null) factory.updateAdView(content, adData, viewType);
            return true;
        }
        if (content instanceof BelsatroArticleView) {
            if (adData.getArticle() == null) return false;
            ((BelsatroArticleView) content).update(adData.getArticle());
            return true;
        }
        if (content instanceof BelsatroImageView) {
            BelsatroImageData image = adData.getImage();
            if (image == null) return false;
            BelsatroImageView imageView = (BelsatroImageView) content;
            imageView.setImageScale(image.getRatio());
            image.getImageChooser().to(imageView);
            imageView.setOnClickListener(adData.getNavigation() != null ? new OnBelsatroContentClick().setData(adData.getNavigation()) : null);
            return true;
        }
        if (content instanceof BelsatroVideoView) {
            if (adData.getVideo() == null) return false;
            ((BelsatroVideoView) content).setVideoData(adData.getVideo());
            return true;
        }
        return false;
    }

    /**
     * True from the start date (when given) until the end date (when given).
     */
    private static boolean isActive(AdData adData) {
        Date now = BelsatroUtil.time().getDateNow();
        Date start = adData.getStart();
        Date end = adData.getEnd();
        return (start == null || !now.before(start)) && (end == null || now.before(end));
    }

    /**
     * Plays the ads shown before or within a video and tells its listener when an ad is over.
     */
    public class VideoAdDisplayer {

        private final Handler handler = new Handler(Looper.getMainLooper());
        @Nullable
        private VideoAdListener videoAdListener;

        private final Runnable complete = () -> {
            VideoAdListener listener = videoAdListener;
            if (listener != null) listener.onAdCompleted();
        };

        /**
         * The listener for the ads shown from now on; null stops counting the ad shown now.
         */
        public void setVideoAdListener(@Nullable VideoAdListener videoAdListener) {
            this.videoAdListener = videoAdListener;
            if (videoAdListener == null) handler.removeCallbacks(complete);
        }

        void onAdShown(boolean shown) {
            handler.removeCallbacks(complete);
            if (videoAdListener == null || adData == null) return;
            if (!shown) {
                handler.post(complete);
                return;
            }
            if (content instanceof BelsatroVideoView) ((BelsatroVideoView) content).play();
            handler.postDelayed(complete, VIDEO_AD_DURATION);
        }
    }
}
