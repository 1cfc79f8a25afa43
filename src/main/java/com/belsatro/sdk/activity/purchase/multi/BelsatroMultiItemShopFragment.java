/*
 * Shows a shop of vote packages in a grid, with a header above it, and lets the user pick one
 * package and buy it. The shop key comes from the fragment arguments, or else from the loaded
 * contest. Shop data, its packages, and the contest with its participant arrive through separate
 * asynchronous callbacks in any order, and all of them write the shared fields read by the header.
 * Each header refresh is therefore gated by isHeaderCompatible. A package selection enables the
 * buy button, and a buy click locks the selection until the purchase listener either closes the
 * screen or restores it.
 */
package com.belsatro.sdk.activity.purchase.multi;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.BelsatroSdkHelper;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.purchase.AbstractBelsatroShopManagerFragment;
import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroMyVotes;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroPurchaseData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopPackage;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroSimpleButtonData;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.image.BelsatroImageService;
import com.belsatro.sdk.service.purchase.ShopPurchaseListener;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.ShopWildCardFormatter;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;
import com.belsatro.sdk.util.view.contest.BelsatroVoteCountStar;
import com.belsatro.sdk.util.view.contest.ContestDataLoader;
import com.belsatro.sdk.util.view.image.BelsatroParallaxImageView;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Shop screen that lists multiple vote packages for the user to choose from and buy.
 */
public class BelsatroMultiItemShopFragment extends AbstractBelsatroShopManagerFragment {

	/**
	 * Contract for the single header holder. The fragment checks the two needs methods through
	 * isHeaderCompatible before calling update. The select listener calls
	 * shouldBeUpdatedOnPackageSelection to decide whether a selection change redraws the header.
	 */
	protected abstract static class UpdateableViewHolder extends RecyclerView.ViewHolder {
		public UpdateableViewHolder(View itemView) {
			super(itemView);
		}

		public abstract void update();

		public abstract boolean shouldBeUpdatedOnPackageSelection();

		public abstract boolean needsParticipantData();

		public abstract boolean needsContestData();
	}

	/**
	 * Reads the fragment's shared fields selectedPackage, participantData, shopData and
	 * contestData directly, so update shows whatever they hold at the moment it is called.
	 */
	private class ParticipantHeaderVH extends UpdateableViewHolder {

		/**
		 * Width divided by height, used by updateHeader for the portrait participant header: a
		 * window width of 1080 px gives a height of 1080 / 1.44 = 750 px.
		 */
		final static float ASPECT_RATIO = 1.44f;

		final ViewGroup loadingSpinnerLayout;
		final BelsatroParallaxImageView participantImageView;
		final ImageView myChoiceIconImageView;
		final BelsatroVoteCountStar greenVoteCountStar;
		final BelsatroVoteCountStar goldVoteCountStar;
		final BelsatroVoteCountStar goldVoteGetCountStar;
		final TextView titleTextView;
		final TextView descriptionTextView;

		public ParticipantHeaderVH(View itemView) {
			super(itemView);

			// Init, fetch views
			loadingSpinnerLayout = itemView.findViewById(R.id.shop_header_participant_loading_spinner_layout);
			participantImageView = itemView.findViewById(R.id.shop_header_participant_image_parallax);
			myChoiceIconImageView = itemView.findViewById(R.id.shop_header_participant_my_choice_icon);
			greenVoteCountStar = itemView.findViewById(R.id.shop_header_participant_green_vote_count_star);
			goldVoteCountStar = itemView.findViewById(R.id.shop_header_participant_gold_vote_count_star);
			goldVoteGetCountStar = itemView.findViewById(R.id.shop_header_participant_gold_vote_get_count_star);
			titleTextView = itemView.findViewById(R.id.shop_header_participant_title);
			descriptionTextView = itemView.findViewById(R.id.shop_header_participant_description);
			// Offsets the parallax by the toolbar height in pixels.
			participantImageView.setParallaxTopOffset(itemView.getContext().getResources().getDimensionPixelSize(R.dimen.belsatro_toolbar_height));
			// The spinner stays visible until the first update, which hides it at the end of both
			// branches.
			setParticipantIsLoading(true);
		}

		private void setParticipantIsLoading(boolean isLoading) {
			loadingSpinnerLayout.setVisibility(isLoading ? View.VISIBLE : View.GONE);
		}

		@Override
		public boolean needsParticipantData() {
			return true;
		}

		@Override
		public boolean needsContestData() {
			return true;
		}

		@Override
		public boolean shouldBeUpdatedOnPackageSelection() {
			return true;
		}

		@Override
		public void update() {

			if (selectedPackage != null) {
				// Shows the vote count of the selected package, or blank text when nothing is
				// selected.
				goldVoteGetCountStar.setText(BelsatroUtil.text().formatNumber(selectedPackage.getVoteCount()));
			} else {
				goldVoteGetCountStar.setText("");
			}

			if (participantData != null) {

				ImageIdentifierInterface imageIdentifier = participantData.getImage();
				// A participant without an image falls back to the shop image; with neither image,
				// the current image is left as it is.
				if (imageIdentifier == null && shopData != null) {
					imageIdentifier = shopData.getImage();
				}
				if (imageIdentifier != null) {
					is.setImage(imageIdentifier.getImageChooser(), participantImageView);
				}

				String title = null;
				String description = null;
				if (shopData != null) {
					title = shopData.getTitleTemplate();
					description = shopData.getDescriptionTemplate();
				}
				// Missing shop templates fall back to the default localized title and description
				// strings.
				if (title == null) {
					title = BelsatroSettings.getString(R.string.belsatro_buy_more);
				}
				if (description == null) {
					description = BelsatroSettings.getString(R.string.belsatro_premium_votes);
				}

				BelsatroMyVotes myVotes = participantData.getVoteCountData().getMyVotes();
				// Each text gets a fresh formatter built from the current shop, package, contest
				// and participant, so the result follows the package selected at the time of this
				// call.
				titleTextView.setText(new ShopWildCardFormatter(shopData, selectedPackage).setContestData(contestData).setParticipant(participantData).format(title));
				descriptionTextView.setText(new ShopWildCardFormatter(shopData, selectedPackage).setContestData(contestData).setParticipant(participantData).format(description));

				if (myVotes.hasVoted()) {
					myChoiceIconImageView.setVisibility(View.VISIBLE);
				} else {
					myChoiceIconImageView.setVisibility(View.GONE);
				}

				final int freeVoteCount = myVotes.getFreeCount();
				// The star is hidden for a count of zero or below, but its text is still set, so
				// it is correct whenever it becomes visible again.
				if (freeVoteCount > 0) {
					greenVoteCountStar.setVisibility(View.VISIBLE);
				} else {
					greenVoteCountStar.setVisibility(View.GONE);
				}
				greenVoteCountStar.setText(BelsatroUtil.text().formatNumber(freeVoteCount));

				final int goldVoteCount = myVotes.getPaidCount();
				if (goldVoteCount > 0) {
					goldVoteCountStar.setVisibility(View.VISIBLE);
				} else {
					goldVoteCountStar.setVisibility(View.GONE);
				}
				goldVoteCountStar.setText(BelsatroUtil.text().formatNumber(goldVoteCount));

			} else {
				// With no participant, clears the image and its image-service tag and empties or
				// hides every field, so the holder shows no leftover data.
				participantImageView.setImageBitmap(null);
				BelsatroImageService.clearTag(participantImageView);
				goldVoteCountStar.setVisibility(View.GONE);
				titleTextView.setText("");
				descriptionTextView.setText("");
				myChoiceIconImageView.setVisibility(View.GONE);
				greenVoteCountStar.setText("");
				goldVoteCountStar.setText("");
				greenVoteCountStar.setVisibility(View.GONE);
				goldVoteCountStar.setVisibility(View.GONE);
			}

			setParticipantIsLoading(false);
		}
	}

	/**
	 * Depends only on shopData. Its needs methods return false, so isHeaderCompatible accepts it
	 * as soon as the shop is loaded, and it ignores package selection.
	 */
	private class ArticleHeaderVH extends UpdateableViewHolder {

		private final BelsatroArticleView articleView;

		public ArticleHeaderVH(View itemView) {
			super(itemView);

			// Init, fetch views
			articleView = itemView.findViewById(R.id.shop_header_article_view);
			articleView.setThumbnails(true);
		}

		@Override
		public boolean needsParticipantData() {
			return false;
		}

		@Override
		public boolean needsContestData() {
			return false;
		}

		@Override
		public boolean shouldBeUpdatedOnPackageSelection() {
			return false;
		}

		@Override
		public void update() {
			// Passes null when the shop is not loaded yet.
			articleView.update(shopData != null ? shopData.getArticle() : null);
		}
	}

	/**
	 * Contest of this shop, null until loaded or when loading failed.
	 */
	private BelsatroContestData contestData;

	/**
	 * Participant of this shop, null until loaded or when loading failed.
	 */
	private BelsatroParticipantData participantData;

	/**
	 * Shop data, null until loaded.
	 */
	private BelsatroShopData shopData;

	/**
	 * Compared with the new orientation in onConfigurationChanged, so the header and columns are
	 * rebuilt only when the orientation really changes.
	 */
	private int lastOrientation = Configuration.ORIENTATION_UNDEFINED;
	/** @see GridLayoutManager#findFirstVisibleItemPosition() */
	private int firstVisiblePosition = -1;

	private SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Swipe refresh calls loadShop with an update interval of 0. The first load in updateContent
	 * passes -1, which keeps the helper's default interval.
	 */
	private final SwipeRefreshLayout.OnRefreshListener refreshListener = () -> loadShop(0);

	/**
	 * Registered with shopManager under the shop key in onLayoutCreated.
	 */
	private final ShopPurchaseListener purchaseListener = new ShopPurchaseListener() {
		@Override
		public void onPurchaseSuccess(BelsatroPurchaseData purchase) {
			// Hide the loading indicator
			buyButtonSpinner.setVisibility(View.GONE);
			// Close the ui
			finish();
		}

		@Override
		public void onPurchaseError(BelsatroPurchaseData purchase, int errorCode, String errorMessage) {
			// Restore the ui back to original state pre-purchase
			buyButtonSpinner.setVisibility(View.GONE);
			// Undoes the button disabling and the selection lock set by onBuyClicked, so the user
			// can pick again and retry.
			buyButton.setEnabled(true);
			packageAdapter.setSelectionLocked(false);
		}
	};

	private ContestDataLoader contestDataLoader;
	private ProgressBar packageLoadingSpinner;
	private ProgressBar buyButtonSpinner;
	private FrameLayout headerContainer;
	private ViewGroup landscapeHeaderContainer;
	private UpdateableViewHolder headerViewHolder;
	private ShopPackageAdapter packageAdapter;
	private RecyclerView recyclerView;
	/**
	 * Set directly by the select listener and re-read from the adapter selection by
	 * grabSelectedPackage before each header refresh.
	 */
	private BelsatroShopPackage selectedPackage;
	private Button buyButton;

	@Override
	public final int getLayout() {
		return R.layout.choicley_shop_fragment_multi_item;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Remember the scroll position
		RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
		// Saves the scroll position before the layout changes; -1 means there is nothing to
		// restore, which updateColumnCount checks.
		GridLayoutManager gridLayoutManager = layoutManager instanceof GridLayoutManager ? (GridLayoutManager) layoutManager : null;
		if (gridLayoutManager == null) {
			firstVisiblePosition = -1;
		} else {
			firstVisiblePosition = gridLayoutManager.findFirstVisibleItemPosition();
		}

		// On rotation, rebuilds the header so it moves between the portrait and landscape
		// containers, then recomputes the columns and redraws the list. Nothing happens before the
		// shop is loaded.
		if (lastOrientation != newConfig.orientation) {
			if (shopData != null) {
				updateHeader(shopData);
				if (isHeaderCompatible()) {
					selectedPackage = grabSelectedPackage();
					if (headerViewHolder != null) {
						headerViewHolder.update();
					}
				}
				updateColumnCount();
				// Update all list accordingly to orientation change
				packageAdapter.notifyDataSetChanged();
			}
		}

		lastOrientation = newConfig.orientation;
	}

	private void updateColumnCount() {
		Context context = getContext();
		if (context == null) {
			return;
		}
		Resources resources = context.getResources();
		// The multiplier is 0.5 in landscape and 1 otherwise, and it is passed with the row width
		// and minimum row width to getOptimalColumnCount.
		float columnCountMultiplier = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 0.5f : 1f;
		int columnCount = BelsatroSettings.config().getOptimalColumnCount(context,
				resources.getDimension(R.dimen.belsatro_purchase_product_row_width),
				resources.getDimension(R.dimen.belsatro_purchase_product_row_min_width),
				columnCountMultiplier
		);
		// The grid layout manager is created only on the first call; later calls only pass the new
		// column count to the adapter.
		if (!(recyclerView.getLayoutManager() instanceof GridLayoutManager)) {
			GridLayoutManager layoutManager = packageAdapter.getGridLayoutManager(context, columnCount);
			recyclerView.setLayoutManager(layoutManager);
		}
		packageAdapter.setColumnCount(columnCount);

		d("Column count = " + columnCount);

		// Preserve scroll position
		if (firstVisiblePosition >= 0 && firstVisiblePosition < packageAdapter.getRealItemCount()) {
			recyclerView.scrollToPosition(firstVisiblePosition);
		}
	}

	@Override
	public final void onLayoutCreated(View view, Bundle savedInstanceState) {
		swipeRefreshLayout = view.findViewById(R.id.belsatro_shop_fragment_multi_item_swipe_refresh);

		// Without a shop manager nothing can be loaded or bought, so the screen closes right away.
		if (shopManager == null) {
			e("Unable to open shop, ShopManager is null");
			finish();
			return;
		}

		Context context = view.getContext();
		// The listener is keyed by the shop key from the arguments, or by null when there are no
		// arguments.
		shopManager.setShopPurchaseListener(getArguments() == null ? null : getArguments().getString("intent_belsatro_key", null), purchaseListener);

		recyclerView = view.findViewById(R.id.belsatro_purchase_recycler);
		packageLoadingSpinner = view.findViewById(R.id.belsatro_purchase_fragment_package_loading_spinner);
		buyButton = view.findViewById(R.id.belsatro_purchase_button);
		buyButtonSpinner = view.findViewById(R.id.belsatro_purchase_button_spinner);

		swipeRefreshLayout.setOnRefreshListener(refreshListener);
		recyclerView.setHasFixedSize(true);

		packageAdapter = new ShopPackageAdapter();
		recyclerView.setAdapter(packageAdapter);

		// The portrait header container is built in code and added as adapter header 0, so it
		// scrolls with the packages. The landscape container comes from the layout, and the
		// current orientation decides which of the two is visible.
		headerContainer = new FrameLayout(context);
		headerContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		landscapeHeaderContainer = view.findViewById(R.id.belsatro_shop_fragment_header_container_landscape);

		Configuration configuration = context.getResources().getConfiguration();
		if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			headerContainer.setVisibility(View.GONE);
			landscapeHeaderContainer.setVisibility(View.VISIBLE);
		} else {
			headerContainer.setVisibility(View.VISIBLE);
			landscapeHeaderContainer.setVisibility(View.GONE);
		}

		packageAdapter.addHeader(0, headerContainer);

		packageAdapter.setSelectListener((select, id) -> {
			// Ignores selection changes while a purchase is running.
			if (packageAdapter.isSelectionLocked()) {
				return false;
			}
			if (select) {
				selectedPackage = packageAdapter.getItemForID(id);
			} else {
				selectedPackage = null;
			}
			if (selectedPackage != null) {
				buyButton.setEnabled(true);
			} else {
				// Deselecting also hides the purchase spinner and disables buying.
				buyButtonSpinner.setVisibility(View.GONE);
				buyButton.setEnabled(false);
			}
			// Redraws the header only for holders that follow the selection and only once their
			// data is loaded.
			if (headerViewHolder != null) {
				if (isHeaderCompatible()) {
					if (headerViewHolder.shouldBeUpdatedOnPackageSelection()) {
						headerViewHolder.update();
					}
				}
			}

			return false;
		});
		buyButton.setOnClickListener(this::onBuyClicked);

		// The open/close analytics event is tied to this fragment's lifecycle and is sent only
		// when a shop key is present.
		if (getArguments() != null) {
			String shopKey = getArguments().getString("intent_belsatro_key", null);
			if (CTextUtils.isEmpty(shopKey)) {
				w("Unable to make analytics, ShopData is null");
			} else {
				String contestKey = getArguments().getString("intent_contest_key", null);
				String participantKey = getArguments().getString("intent_participant_key", null);
				BelsatroAnalytic.event("shop")
						.setAction("open", "close")
						.addData("contest", contestKey)
						.addData("participant", participantKey)
						.addData("key", shopKey)
						.startObservingLifecycle(this);
			}
		}

		// Sets the initial grid layout manager and column count.
		updateColumnCount();
	}

	@Override
	public final void updateContent(BelsatroScreenActivity activity, Bundle savedInstanceState) {
		loadShop(-1);
	}

	/**
	 * Stops the refresh indicator even when no data arrives; null data keeps any earlier shopData.
	 */
	private void onShopData(BelsatroShopData data) {
		swipeRefreshLayout.setRefreshing(false);

		if (data == null) {
			return;
		}

		shopData = data;

		BelsatroSimpleButtonData okButton = shopData.getOkButton();
		String okButtonText = okButton != null ? okButton.getText() : null;
		if (CTextUtils.isEmpty(okButtonText)) {
			okButtonText = BelsatroSettings.getString(R.string.belsatro_buy);
		}

		// The button text is formatted with the current selection, which may still be null on the
		// first load.
		ShopWildCardFormatter formatter = new ShopWildCardFormatter(shopData, selectedPackage).setContestData(contestData).setParticipant(participantData);
		buyButton.setText(formatter.format(okButtonText));

		// Order matters: the adapter gets the shop, then the header is built and filled, then
		// packages are requested and showPackages rebuilds the list.
		packageAdapter.setShop(data);
		updateHeader(shopData);
		if (isHeaderCompatible()) {
			selectedPackage = grabSelectedPackage();
			if (headerViewHolder != null) {
				headerViewHolder.update();
			}
		}

		if (shopManager != null) {
			shopManager.loadPackages(shopData, this::showPackages);
		}
	}

	/**
	 * Detaches the holder's view from both containers before adding it again, since an Android
	 * view can have only one parent. The holder type is chosen on the first call and reused after
	 * that.
	 */
	private void updateHeader(BelsatroShopData shopData) {
		Context context = getContext();
		if (context == null) {
			return;
		}

		if (headerViewHolder != null) {
			// Remove previous header view from container group
			headerContainer.removeView(headerViewHolder.itemView);
			landscapeHeaderContainer.removeView(headerViewHolder.itemView);
		}

		// An article with shop type "vote" selects the article header; any other shop selects the
		// participant header.
		boolean contestShop = shopData.getArticle() != null && "vote".equals(shopData.getShopType());

		int orientation = context.getResources().getConfiguration().orientation;
		if (headerViewHolder == null) {
			if (contestShop) {
				headerViewHolder = new ArticleHeaderVH(LayoutInflater.from(context).inflate(R.layout.shop_header_article, null, false));
			} else {
				headerViewHolder = new ParticipantHeaderVH(LayoutInflater.from(context).inflate(R.layout.shop_header_participant, null, false));
			}
		}

		// Article headers and landscape headers fill their container; a portrait participant
		// header takes a height derived from the window width and ASPECT_RATIO.
		if (contestShop || orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Article or Landscape
			headerViewHolder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		} else if (!contestShop) {
			// Participant
			float width = BelsatroUtil.view().getWindowWidth(context);
			int height = (int) (width / ParticipantHeaderVH.ASPECT_RATIO);
			headerViewHolder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		}

		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Index 0 keeps the header first inside its container.
			landscapeHeaderContainer.addView(headerViewHolder.itemView, 0);
			headerContainer.setVisibility(View.GONE);
			landscapeHeaderContainer.setVisibility(View.VISIBLE);
		} else {
			headerContainer.addView(headerViewHolder.itemView, 0);
			landscapeHeaderContainer.setVisibility(View.GONE);
			headerContainer.setVisibility(View.VISIBLE);
		}
	}

	private void onBuyClicked(View view) {
		// Reads the selection fresh from the adapter. Buying needs an activity, a shop, a package
		// and a participant; if any is missing the click does nothing.
		BelsatroShopPackage selectedPackage = grabSelectedPackage();
		BelsatroBaseActivity activity = (BelsatroBaseActivity) getActivity();
		if (activity != null && shopData != null && selectedPackage != null && participantData != null) {
			// Disables the button, shows the spinner and locks the selection until the purchase
			// listener closes the screen or restores the state.
			buyButton.setEnabled(false);
			buyButtonSpinner.setVisibility(View.VISIBLE);
			packageAdapter.setSelectionLocked(true);
			BelsatroParticipantData participant = participantData;
			if (participant != null && shopManager != null) {
				shopManager.buyVotes(activity, contestData, participant, shopData, selectedPackage);
			} else {
				w("Unknown purchase action, no participant given");
				Toast.makeText(getActivity(), "Unknown purchase action", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Returns the last non-null package in the set's iteration order, or null for a null or empty
	 * set. For example, a set holding {A, null} gives A.
	 */
	private BelsatroShopPackage grabSelectedPackage() {
		BelsatroShopPackage result = null;
		Set<BelsatroShopPackage> packages = packageAdapter.getSelected();
		if (packages != null) {
			for (BelsatroShopPackage pack : packages) {
				if (pack == null) {
					continue;
				}
				result = pack;
			}
		}
		return result;
	}

	/**
	 * True when all the data the header needs is loaded. A participant header needs both contest
	 * and participant to be non-null. An article header needs neither, so it is updated whether or
	 * not contest data has arrived.
	 */
	private boolean isHeaderCompatible() {
		return headerViewHolder != null
				&& shopData != null
				&& (participantData != null || !headerViewHolder.needsParticipantData())
				&& (contestData != null || !headerViewHolder.needsContestData());
	}

	/**
	 * Loads the shop data and the contest data of this screen.
	 *
	 * @param updateInterval negative to use the default update interval
	 */
	private void loadShop(long updateInterval) {
		// Returns early without an activity or arguments.
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}

		Bundle bundle = getArguments();
		if (bundle == null) {
			return;
		}

		String shopKey = getArguments() == null ? null : getArguments().getString("intent_belsatro_key", null);
		d("open Shop[%s]", shopKey);

		// Falls back to the contest's shop key, which is available only if a contest was loaded
		// earlier, for example on a swipe refresh.
		if (CTextUtils.isEmpty(shopKey)) {
			// Fall back to the shop of the contest
			if (contestData != null) {
				shopKey = contestData.getShopKey();
			}
		}

		if (CTextUtils.isEmpty(shopKey)) {
			swipeRefreshLayout.setRefreshing(false);
			return;
		}

		packageLoadingSpinner.setVisibility(View.VISIBLE);

		BelsatroSdkHelper<BelsatroShopData> helper = BelsatroSDK.shop().getShop(shopKey).onData(this::onShopData)
				.onError((errorCode, message) -> {
					swipeRefreshLayout.setRefreshing(false);
					packageLoadingSpinner.setVisibility(View.GONE);
					showError(errorCode);
				});
		// A negative interval leaves the helper's default update interval in place.
		if (updateInterval >= 0) {
			helper.setUpdateInterval(updateInterval);
		}
		helper.load();

		String contestKey = bundle.getString("intent_contest_key", null);
		String participantKey = bundle.getString("intent_participant_key", null);
		// The loader is built once with one participant key and reused by later refreshes. A load
		// error sets contest and participant back to null, which keeps participant headers from
		// updating.
		if (contestDataLoader == null) {
			contestDataLoader = ContestDataLoader.init(activity, contestKey)
					.setSingleParticipantKey(participantKey)
					.setNeedsActiveData(false)
					.setNeedsFirebaseConnection(false)
					.addOnDataListener(this::onContestLoaded)
					.addOnErrorListener((errorCode, errorMsg) -> {
						contestData = null;
						participantData = null;
					});
		}
		contestDataLoader.load();
	}

	/**
	 * packageAdapter.clear removes the header too, so it is added again at position 0 before the
	 * rows.
	 */
	private void showPackages(List<BelsatroShopPackage> packages) {
		// Re-add the header after the adapter has been cleared
		packageAdapter.clear();
		packageAdapter.addHeader(0, headerContainer);

		// The out-of-free-votes row is added here when the contest arrived first; onContestLoaded
		// adds it when the packages arrived first.
		if (contestData != null && contestData.isRenewEnabled()) {
			packageAdapter.addOutOfFreeVoteVH();
		}

		// Sorts the given list in place by ascending price: prices 499, 99 and 199 are listed as
		// 99, 199, 499.
		Collections.sort(packages, (o1, o2) -> Long.compare(o1.getPrice(), o2.getPrice()));
		for (int i = 0; i < packages.size(); i++) {
			packageAdapter.add(packages.get(i));
		}

		// Hide loading indicator
		packageLoadingSpinner.setVisibility(View.GONE);
		packageAdapter.notifyDataSetChanged();
	}

	/**
	 * Takes the first child as this shop's participant, so the loader must deliver at least one
	 * participant.
	 */
	private void onContestLoaded(BelsatroContestData contestData, List<BelsatroParticipantData> children) {
		this.contestData = contestData;
		this.participantData = children.get(0);
		this.packageAdapter.setContestData(contestData);
		this.packageAdapter.setParticipant(participantData);
		// Refreshes the header now that contest and participant may make it compatible; item 0 is
		// the header container in the adapter.
		if (headerViewHolder != null && isHeaderCompatible()) {
			selectedPackage = grabSelectedPackage();
			if (headerViewHolder != null) {
				headerViewHolder.update();
			}
			// Refresh the header item
			packageAdapter.notifyItemChanged(0);
		}
		if (contestData != null && contestData.isRenewEnabled()) {
			packageAdapter.addOutOfFreeVoteVH();
			packageAdapter.notifyDataSetChanged();
		}
	}
}
