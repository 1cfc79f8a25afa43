/*
 * Turns a list of article fields into RecyclerView rows, with each field's type string choosing a
 * layout and view holder. updateContent filters the fields and maps each type to an integer id,
 * which is its index in viewTypes, and registers it with the base adapter. onCreateHolder maps the
 * id back to the name and builds the matching holder. onBindRowHolder then styles the holder's
 * central view from the field's style and navigation before letting the holder fill its content.
 * surveyId, parentStyle and thumbnails are shared adapter state that holders read at creation and,
 * for thumbnails, again at bind.
 */
package com.belsatro.sdk.activity.content.article;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.activity.content.article.viewholder.ImageContentVH;
import com.belsatro.sdk.activity.content.article.viewholder.SlidesStackVH;
import com.belsatro.sdk.activity.video.BelsatroVideoView;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.ViewUtilEngine;
import com.belsatro.sdk.util.view.contest.skin.BelsatroParticipantView;
import com.belsatro.sdk.util.view.survey.BelsatroArticleInputVH;

import java.util.ArrayList;
import java.util.List;

public class BelsatroArticleAdapter extends AdvancedAbstractAdapter {

    /** List of viewType identifiers. The index of an item is its view type id, so order matters. */
    public static final List<String> viewTypes = new ArrayList<String>() {{
        // Gets id 0; ids follow list position, so "ad" is 9 and "input" is 17, and inserting a
        // name shifts every id after it.
        add("image");
        add("video");
        add("button");
        add("text");
        add("follow");
        add("contest_inline");
        add("contest_inline_grid");
        add("contest_inline_poll");
        add("web");
        add("ad");
        add("participant");
        add("horizontal_stack");
        add("vertical_stack");
        add("relative_stack");
        add("slides_stack");
        // Neither of these two names needs to appear in the data, because getViewType produces
        // them for scrollable stacks so they get their own layouts.
        add("vertical_stack_scrollable");
        add("horizontal_stack_scrollable");
        add("input");
    }};

    /**
     * Read only when an input holder is created, so setupForSurvey must run before those rows are
     * created to reach them.
     */
    public String surveyId;
    /**
     * Stored by updateContent and pushed to each holder at creation and again at bind.
     */
    public boolean thumbnails;
    /**
     * Like surveyId, this is handed only to input holders, and only at the time they are created.
     */
    public BelsatroStyle parentStyle;

    /** Returns the field type, mapping scrollable stacks to their own view types. */
    public static String getViewType(ArticleFieldData fieldData) {
        // A null type returns null, which is not in viewTypes, so updateContent drops the field.
        // For example, "vertical_stack" with isScrollable true becomes
        // "vertical_stack_scrollable", which is id 15.
        String type = fieldData.getType();
        if (type == null) {
            return null;
        }

        if (type.equals("vertical_stack") && fieldData.isScrollable()) {
            return "vertical_stack_scrollable";
        } else if (type.equals("horizontal_stack") && fieldData.isScrollable()) {
            return "horizontal_stack_scrollable";
        } else {
            return type;
        }
    }

    @Override
    public final void onBindRowHolder(RecyclerView.ViewHolder holder, int position, Object data) {
        // The casts hold because onCreateHolder only returns ArticleFieldVH subclasses and
        // updateContent only adds ArticleFieldData items.
        bindViewHolder((ArticleFieldVH) holder, (ArticleFieldData) data);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        // Reverses the indexOf done in updateContent, so id 9 becomes "ad" and builds an AdVH.
        return createViewHolder(parent, viewTypes.get(viewType));
    }

    public void setParentStyle(BelsatroStyle style) {
        parentStyle = style;
    }

    public void setupForSurvey(String surveyKey) {
        this.surveyId = surveyKey;
    }

    public void updateContent(List<ArticleFieldData> rows) {
        // Defaults to full-size rows, not thumbnails.
        updateContent(rows, false);
    }

    /** Update content list. */
    public void updateContent(List<ArticleFieldData> rows, boolean thumbnails) {
        // Clearing first means a null rows list leaves the adapter empty rather than keeping the
        // old rows.
        clear();
        this.thumbnails = thumbnails;
        if (rows == null) {
            return;
        }
        for (ArticleFieldData field : rows) {
            String viewType = getViewType(field);
            // Unknown or null types are skipped silently, so such a field produces no row at all.
            if (!viewTypes.contains(viewType)) {
                continue;
            }
            int viewTypeId = viewTypes.indexOf(viewType);
            String id = field.getId();
            // The field id, the field and the view type id travel together, so the type id stored
            // here is what onCreateHolder receives later.
            add(id, field, viewTypeId);
        }
    }

    public ArticleFieldVH createViewHolder(ViewGroup parent, String viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        ArticleFieldVH holder;
        // A null or unmatched name falls back to a text row. Names coming through updateContent
        // are already filtered, but this public method can be called with any string.
        if (viewType != null) {
            switch (viewType) {
                case "text":
                    View textContentView = inflater.inflate(R.layout.belsatro_text_content, parent, false);
                    holder = new TextContentVH(textContentView);
                    break;
                case "follow":
                    View followView = inflater.inflate(R.layout.belsatro_follow_content, parent, false);
                    holder = new FollowContentVH(followView);
                    break;
                case "button":
                    View buttonView = inflater.inflate(R.layout.belsatro_button_content, parent, false);
                    holder = new ButtonContentVH(buttonView);
                    break;
                case "image":
                    View imageView = inflater.inflate(R.layout.belsatro_image_content, parent, false);
                    holder = new ImageContentVH(imageView);
                    break;
                case "video":
                    // The video view is built in code rather than inflated, with a fixed height of
                    // 200dp converted to pixels.
                    BelsatroVideoView videoFrame = new BelsatroVideoView(context);
                    videoFrame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, BelsatroUtil.view().dpToPx(200)));
                    holder = new VideoContentVH(videoFrame);
                    break;
                case "web":
                    View webView = inflater.inflate(R.layout.belsatro_web_content, parent, false);
                    holder = new WebVH(webView);
                    break;
                case "ad":
                    View adView = inflater.inflate(R.layout.belsatro_ad_content, parent, false);
                    holder = new AdVH(adView);
                    break;
                case "contest_inline":
                    View voteView = inflater.inflate(R.layout.belsatro_inline_voting_content, parent, false);
                    holder = new ContestInlineVH(voteView);
                    break;
                case "contest_inline_poll":
                    View pollView = inflater.inflate(R.layout.belsatro_inline_voting_poll_layout, parent, false);
                    holder = new ContestInlinePollVH(pollView);
                    break;
                case "contest_inline_grid":
                    View gridView = inflater.inflate(R.layout.belsatro_inline_voting_grid_content, parent, false);
                    holder = new ContestInlineGridVH(gridView);
                    break;
                case "participant":
                    BelsatroParticipantView participantView = new BelsatroParticipantView(context);
                    holder = new ParticipantVH(participantView);
                    // This view was made without a parent, so it gets wrap-content layout params
                    // here instead of params from inflation.
                    holder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    break;
                case "horizontal_stack":
                // Both plain stack types share one layout. Each StackVH receives this adapter.
                case "vertical_stack": {
                    View stackView = inflater.inflate(R.layout.belsatro_stack_content, parent, false);
                    holder = new StackVH(this, stackView);
                    break;
                }
                case "vertical_stack_scrollable": {
                    View stackView = inflater.inflate(R.layout.belsatro_vertical_stack_content_scrollable, parent, false);
                    holder = new StackVH(this, stackView);
                    break;
                }
                case "horizontal_stack_scrollable": {
                    View stackView = inflater.inflate(R.layout.belsatro_horizontal_stack_content_scrollable, parent, false);
                    holder = new StackVH(this, stackView);
                    break;
                }
                case "relative_stack": {
                    FrameLayout frameLayout = new FrameLayout(context);
                    holder = new RelativeStackVH(this, frameLayout);
                    holder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    break;
                }
                case "slides_stack": {
                    View slidesView = inflater.inflate(R.layout.slides_stack, parent, false);
                    // The slides holder gets the RecyclerView parent along with its inflated view.
                    holder = new SlidesStackVH(slidesView, parent);
                    break;
                }
                case "input": {
                    View inputView = inflater.inflate(R.layout.belsatro_article_input_field, parent, false);
                    // surveyId and parentStyle are captured now, so holders that already exist do
                    // not see later changes to them.
                    holder = new BelsatroArticleInputVH(inputView, surveyId, parentStyle);
                    break;
                }
                default: {
                    textContentView = inflater.inflate(R.layout.belsatro_text_content, parent, false);
                    holder = new TextContentVH(textContentView);
                }
            }
        } else {
            View textContentView = inflater.inflate(R.layout.belsatro_text_content, parent, false);
            holder = new TextContentVH(textContentView);
        }
        // Holders are recycled, so the flag is written again at bind in case updateContent changed
        // it since this holder was created.
        holder.setThumbnail(thumbnails);
        return holder;
    }

    public void bindViewHolder(ArticleFieldVH holder, ArticleFieldData fieldData) {
        holder.setThumbnail(thumbnails);
        BelsatroStyle style = fieldData.getStyle();
        // Size goes on the whole item view, while margin, padding, background, elevation, click
        // and gravity below go on the central view.
        holder.setSize(style);

        View itemView = holder.getCentralView();
        ViewUtilEngine viewUtilEngine = BelsatroUtil.view(itemView);

        // A null style passes null margin and padding through to the engine.
        ViewUtilEngine utilEngine = viewUtilEngine
                .applyMargin(style != null ? style.getMargin() : null)
                .applyPadding(style != null ? style.getPadding() : null);

        // Follow rows are the only type that skips the rounded background.
        if(!(holder instanceof FollowContentVH)) {
            utilEngine.applyRadiusBackground(style);
        }

        // Elevation is given in dp and converted to pixels. A null style gives 0.
        float elevation = (float) (style != null ? style.getElevation() : 0);
        ViewCompat.setElevation(itemView, BelsatroUtil.view().dpToPx(elevation));

        BelsatroNavigationData navi = fieldData.getNavigation();
        String viewType = fieldData.getType();

        OnBelsatroContentClick clSpan = null;
        // Only a navigation target with a non-empty internal URL produces a click handler, and its
        // text comes from the field.
        if (navi != null && !TextUtils.isEmpty(navi.getInternalUrl())) {
            itemView.setFocusable(true);
            itemView.setClickable(true);
            clSpan = new OnBelsatroContentClick()
                    .setText(fieldData.getText())
                    .setData(navi);
        } else if ("button".equals(viewType)) {
            // need to make button clickable for interactive style animation
            itemView.setFocusable(true);
            itemView.setClickable(true);
        } else {
            itemView.setFocusable(false);
            itemView.setClickable(false);
        }

        itemView.setOnClickListener(clSpan);
        // A non-null listener may already have set clickable, so this recomputes the flag: true
        // only for a navigation click or a button row.
        itemView.setClickable(clSpan != null || "button".equals(viewType));
        //Override design item ripple if click span is null
        if(clSpan != null) utilEngine.setupRippleForeground(style);
        else itemView.setForeground(null);

        // No gravity in the style means left alignment.
        Integer gravity = BelsatroUtil.view().getGravityFromStyle(style, null);
        if(gravity == null) gravity = Gravity.LEFT;
        utilEngine.setGravity(gravity);

        // The gradient is applied after the radius background, and only when the style defines
        // one.
        if (style != null && style.getBgGradient() != null) {
            utilEngine.setBackgroundGradient(style);
        }

        utilEngine.applyAccessibility(style != null ? style.getAccessibility() : null, fieldData.getType());
        holder.update(fieldData);
    }

}
