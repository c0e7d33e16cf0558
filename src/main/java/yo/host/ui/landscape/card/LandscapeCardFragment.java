/*
 * Shows one landscape card in two stacked ImageViews: a thumbnail view filled early through the
 * shared CardViewModel's thumbnail callback, and a card view that receives the full bitmap through
 * the model's onCardLoaded event and is then revealed. onCreate reads the LandscapeItem from the
 * "item" argument and binds to a CardViewModel scoped to the activity. The first load is posted to
 * the thumbnail view so it runs after layout. Loads do not overlap: a reload requested while
 * loading sets reloadPending, and the load listener starts the next load when the current result
 * arrives. doDestroy detaches both hooks and drops any pending reload.
 */
package yo.host.ui.landscape.card;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProviders;

import java.util.HashMap;

import kotlin.Unit;

import app.core.ui.BaseFragment;
import app.view.anim.show.AlphaShowAnimator;

import app.core.AppLog;
import lib.android.DeviceInfo;
import core.android.platform.display.DisplayUtil;
import common.util.view.anim.AnimUtils;

import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.EventListeners;

import yo.host.ui.landscape.item.LandscapeItem;
import yo.lib.gl.stage.landscape.LandscapeInfo;

public final class LandscapeCardFragment extends BaseFragment {
    public static final CardFragmentCompanion COMPANION = new CardFragmentCompanion();
    private HashMap _$_findViewCache;
    private ImageView cardView;
    /**
     * The fragment owns this bitmap and recycles it once a newer card bitmap replaces it.
     */
    private Bitmap currentBitmap;
    private final EventListener<LoadedCard> loadListener;
    private LandscapeItem landscapeItem;
    private boolean reloadPending;
    private ImageView thumbnailView;
    private CardViewModel viewModel;

    public LandscapeCardFragment() {
        setLogTag("CardFragment");
        // The listener runs on every result, including null or bitmap-less ones, and it still
        // checks reloadPending in those cases, so a queued reload is never lost.
        this.loadListener = EventListeners.create((LoadedCard loadedCard) -> {
            if (loadedCard != null) {
                Bitmap bitmap = loadedCard.getBitmap();
                if (bitmap != null) {
                    LandscapeCardFragment.revealCard(this, bitmap, loadedCard.isAnimated());
                }
            }
            AppLog.log("CardFragment", "onCardLoadingResult: isReloadPending=" + LandscapeCardFragment.isReloadPending(this));
            if (LandscapeCardFragment.isReloadPending(this)) {
                LandscapeCardFragment.loadCardIfNeeded(this);
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * These static forwarders give the lambdas and the posted Runnable access to private members.
     */
    public static final void applyThumbnail(LandscapeCardFragment fragment, Bitmap bitmap) {
        fragment.applyThumbnailImage(bitmap);
    }

    /**
     * This is a center-crop: scale is the larger of viewWidth/bitmapWidth and
     * viewHeight/bitmapHeight, so the bitmap covers the view and the excess is shifted out. For
     * example, a 1000x500 view and a 500x500 bitmap give scale max(2, 1) = 2, a scaled size of
     * 1000x1000 and overflowY 500; a native landscape moves up by 500 so its bottom shows, and any
     * other moves up by 250.
     */
    private final void applyThumbnailImage(Bitmap bitmap) {
        AppLog.log("CardFragment", "applyThumbnailBitmapWithTransformation");
        this.thumbnailView.setImageBitmap(bitmap);
        int width = this.thumbnailView.getWidth();
        int height = this.thumbnailView.getHeight();
        float viewWidth = width;
        float scale = viewWidth / bitmap.getWidth();
        float viewHeight = height;
        if (viewHeight / bitmap.getHeight() > scale) {
            scale = viewHeight / bitmap.getHeight();
        }
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        float scaledWidth = bitmap.getWidth() * scale;
        float scaledHeight = bitmap.getHeight() * scale;
        float overflowX = scaledWidth - viewWidth;
        float overflowY = scaledHeight - viewHeight;
        // Native landscapes are aligned to the bottom, others are centered
        if (LandscapeInfo.Companion.isNative(this.landscapeItem.landscapeId)) {
            matrix.postTranslate(overflowX / 2.0F * -1.0F, overflowY * -1.0F);
        } else {
            matrix.postTranslate(overflowX / 2.0F * -1.0F, overflowY / 2.0F * -1.0F);
        }
        this.thumbnailView.setScaleType(ImageView.ScaleType.MATRIX);
        this.thumbnailView.setImageMatrix(matrix);
    }

    public static final boolean isReloadPending(LandscapeCardFragment fragment) {
        return fragment.reloadPending;
    }

    public static final void loadCardIfNeeded(LandscapeCardFragment fragment) {
        fragment.loadCard();
    }

    public static final void revealCard(LandscapeCardFragment fragment, Bitmap bitmap, boolean animate) {
        fragment.revealCardWithBitmap(bitmap, animate);
    }

    public void _$_clearFindViewByIdCache() {
        HashMap _$_findViewCache = this._$_findViewCache;
        if (_$_findViewCache != null) {
            _$_findViewCache.clear();
        }
    }

    /**
     * The same crop as the thumbnail, and the matrix is computed from thumbnailView's size, so the
     * card lines up with the thumbnail when both views have the same size.
     */
    private final void applyCardImage(Bitmap bitmap) {
        AppLog.log("CardFragment", "applyCardImageWithTransformation");
        this.cardView.setImageBitmap(bitmap);
        int width = this.thumbnailView.getWidth();
        int height = this.thumbnailView.getHeight();
        float viewWidth = width;
        float scale = viewWidth / bitmap.getWidth();
        float viewHeight = height;
        if (viewHeight / bitmap.getHeight() > scale) {
            scale = viewHeight / bitmap.getHeight();
        }
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        float scaledWidth = bitmap.getWidth() * scale;
        float scaledHeight = bitmap.getHeight() * scale;
        float overflowX = scaledWidth - viewWidth;
        float overflowY = scaledHeight - viewHeight;
        // Native landscapes are aligned to the bottom, others are centered
        if (LandscapeInfo.Companion.isNative(this.landscapeItem.landscapeId)) {
            matrix.postTranslate(overflowX / 2.0F * -1.0F, overflowY * -1.0F);
        } else {
            matrix.postTranslate(overflowX / 2.0F * -1.0F, overflowY / 2.0F * -1.0F);
        }
        this.cardView.setScaleType(ImageView.ScaleType.MATRIX);
        this.cardView.setImageMatrix(matrix);
    }

    /**
     * Clears reloadPending only when a load actually starts; while the model is loading, the flag
     * stays as it is.
     */
    private final void loadCard() {
        boolean isLoading = (Boolean) this.viewModel.getLoadingState().getValue();
        AppLog.log("CardFragment", "loadCard: isLoading=" + isLoading);
        if (isLoading) {
            return;
        }
        this.reloadPending = false;
        this.viewModel.load();
    }

    /**
     * The new bitmap is applied before the old one is recycled, so the view is never left drawing
     * a recycled bitmap.
     */
    private final void revealCardWithBitmap(Bitmap newBitmap, boolean animate) {
        AppLog.log("CardFragment", "revealCardWithBitmap: " + newBitmap);
        Bitmap old = this.currentBitmap;
        this.currentBitmap = newBitmap;
        applyCardImage(newBitmap);
        if (old != null) {
            old.recycle();
        }
        // animate=true fades the card in with AnimUtils; otherwise an AlphaShowAnimator shows it.
        if (animate) {
            AnimUtils.fadeIn(this.cardView, true);
        } else {
            AlphaShowAnimator alphaShowAnimator = new AlphaShowAnimator(this.cardView);
            alphaShowAnimator.start();
        }
    }

    @Override
    public View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(yo.app.R.layout.card_fragment_layout, container, false);
        View findViewById = rootView.findViewById(yo.app.R.id.blurred_card);
        this.thumbnailView = (ImageView) findViewById;
        View findViewById2 = rootView.findViewById(yo.app.R.id.card);
        this.cardView = (ImageView) findViewById2;
        rootView.findViewById(yo.app.R.id.like).setOnClickListener(v -> this.viewModel.like());
        // On tablets both views are fixed to 420dp so the card and thumbnail stay the same height
        // and share one crop.
        if (DeviceInfo.isTablet) {
            int viewHeight = DisplayUtil.dpToPx(container != null ? container.getContext() : null, 420);
            ViewGroup.LayoutParams cardLayoutParams = this.cardView.getLayoutParams();
            cardLayoutParams.height = viewHeight;
            this.cardView.setLayoutParams(cardLayoutParams);
            ViewGroup.LayoutParams thumbnailLayoutParams = this.thumbnailView.getLayoutParams();
            thumbnailLayoutParams.height = viewHeight;
            this.thumbnailView.setLayoutParams(thumbnailLayoutParams);
        }
        // Posting defers the first load until the views have been laid out, so the crop math reads
        // real widths and heights.
        this.thumbnailView.post(new Runnable() {
            @Override
            public final void run() {
                LandscapeCardFragment.loadCardIfNeeded(LandscapeCardFragment.this);
            }
        });
        return rootView;
    }

    @Override
    public void doDestroy() {
        // The view model is scoped to the activity and outlives this fragment, so the callback and
        // listener are removed here; otherwise they would keep touching this fragment's views.
        this.viewModel.setThumbnailCallback(null);
        this.viewModel.getOnCardLoaded().remove(this.loadListener);
        this.reloadPending = false;
        super.doDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Arguments, the "item" parcelable and the activity are all required; if any is null, an
        // IllegalStateException is thrown.
        if (arguments == null) {
            throw new IllegalStateException("Required value was null.".toString());
        }
        Object item = arguments.getParcelable("item");
        if (item == null) {
            throw new IllegalStateException("Required value was null.".toString());
        }
        this.landscapeItem = (LandscapeItem) item;
        FragmentActivity activity = getActivity();
        if (activity == null) {
            throw new IllegalStateException("Required value was null.".toString());
        }
        // Every fragment in the same activity gets this same CardViewModel instance, and
        // setLandscapeItem replaces whatever item it held before.
        ViewModel model = ViewModelProviders.of(activity).get(CardViewModel.class);
        this.viewModel = (CardViewModel) model;
        this.viewModel.setLandscapeItem(this.landscapeItem);
        this.viewModel.getOnCardLoaded().add(this.loadListener);
        this.viewModel.setThumbnailCallback((Bitmap bitmap) -> {
            LandscapeCardFragment.applyThumbnail(this, bitmap);
            return Unit.INSTANCE;
        });
    }

    /**
     * While a load is running this only queues a reload. For example, a call during a load sets
     * reloadPending, and then the listener calls loadCard, which clears the flag and starts a new
     * load. When idle, the load starts directly and the flag is left unchanged.
     */
    public final void reloadCard() {
        StringBuilder builder = new StringBuilder().append("reload: isLoading=");
        AppLog.log("CardFragment", builder.append(((Boolean) this.viewModel.getLoadingState().getValue()).booleanValue()).toString());
        if ((Boolean) this.viewModel.getLoadingState().getValue()) {
            this.reloadPending = true;
            return;
        }
        this.viewModel.load();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        _$_clearFindViewByIdCache();
    }

    public static final class CardFragmentCompanion {
        private CardFragmentCompanion() {
        }

        /**
         * The item is stored as a parcelable under "item", the key onCreate requires.
         */
        public final LandscapeCardFragment newInstance(LandscapeItem landscapeItem) {
            LandscapeCardFragment fragment = new LandscapeCardFragment();
            Bundle arguments = new Bundle();
            arguments.putParcelable("item", landscapeItem);
            fragment.setArguments(arguments);
            return fragment;
        }
    }
}
