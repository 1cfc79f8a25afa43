/*
 * Binds an article image field to the BelsatroImageView that is the item view. The field's style
 * is turned into margin, scale, crop, shape, background and icon tint before the image chooser
 * loads the picture into the view. Thumbnails get a bounded max height and no click handler. Full
 * images with image data get an OnBelsatroContentClick listener.
 */
package com.belsatro.sdk.activity.content.article.viewholder;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.activity.content.article.ArticleFieldVH;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.image.BelsatroImageView;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.ImageUtilEngine;
import com.belsatro.sdk.util.engine.StyleUtilEngine;

public class ImageContentVH extends ArticleFieldVH {

    public final BelsatroImageView imageView;



    public ImageContentVH(View view) {
        super(view);
        imageView = (BelsatroImageView) view;
        imageView.setPassTouchTrough(false);
    }



    @Override
    public View getCentralView() {
        return imageView;
    }



    @Override
    public void update(ArticleFieldData field)
    {
        ImageChooser imageChooser = field.getImageChooser();
        BelsatroStyle style = field.getStyle();
        StyleUtilEngine styleUtil = BelsatroUtil.style(style);
        ImageUtilEngine imageUtil = BelsatroUtil.image(imageView);

        imageUtil.applyMargin(styleUtil.getMargin());

        // A positive style scale overrides the chooser's image ratio and is also passed to the
        // view; zero or less resets the view's scale to 0.
        double scale = styleUtil.getScale();
        if(scale > 0)
        {
            imageChooser.setImageRatio(scale);
        }

        String modifier = styleUtil.getModifier();
        int bg = 0;
        // Crop falls back to CENTER_CROP and the background tint to transparent when the style
        // sets neither.
        ImageView.ScaleType scaleType = styleUtil.getImageCrop(ImageView.ScaleType.CENTER_CROP);
        int bgColor = styleUtil.getBackgroundColor(Color.TRANSPARENT);
        // Runs after the ratio override above, so an animated image's height follows the style
        // scale when one is set.
        if(imageChooser.isAnimation())
        {
            imageUtil.setupViewHeight(imageChooser.getImageRatio());
        }
        // Only "circle_modifier" sets modifier flag 1 and a circular background tinted with the
        // style color; any other value clears the flags to 0.
        if ("circle_modifier".equals(modifier))
        {
            //circle modifier
            imageView.setImageModifiers(1);
            bg = R.drawable.circle_white_solid;
        }
        else
        {
            imageView.setImageModifiers(0);
        }

        imageView.setScaleType(scaleType);
        if(scale > 0)
        {
            imageView.setImageScale(scale);
        }
        else
        {
            imageView.setImageScale(0);
        }

        // Background precedence: circle shape first, then a style gradient, otherwise
        // applyRadiusBackground, which is also the path taken when style is null.
        if(bg != 0)
        {
            imageView.setBackgroundResource(bg);
            ViewCompat.setBackgroundTintList(imageView, ColorStateList.valueOf(bgColor));
        }
        else if(style != null && style.getBgGradient() != null)
        {
            imageUtil.setBackgroundGradient(style);
        }
        else
        {
            imageUtil.applyRadiusBackground(style);
        }

        //check specific data
        BelsatroImageData image = field.getImage();
        Integer imgTint = styleUtil.getIconTint();
        // Tint is changed only for images that report alpha, treated here as icons.
        if(image != null && image.hasAlpha())
        {
            //alpha / icon. We need to change color too.
            imageUtil.changeIconTint(imgTint);
        }

        imageChooser.to(imageView);

        //check max
        if(isThumbnail()) {
            // Thumbnails are capped at twice the optimal max content width; full images get
            // Integer.MAX_VALUE, which also clears a cap left from an earlier bind.
            imageView.setMaxHeight(BelsatroSettings.config().getOptimalMaxContentWidth() * 2);
        }
        else {
            imageView.setMaxHeight(Integer.MAX_VALUE);
        }

        // A listener is attached only when the view has none yet, so repeated binds neither stack
        // nor replace it.
        if(!isThumbnail() && !imageView.hasOnClickListeners() && image != null) {
            imageView.setOnClickListener(new OnBelsatroContentClick().setData(field.getImage()));
        }
    }
}
