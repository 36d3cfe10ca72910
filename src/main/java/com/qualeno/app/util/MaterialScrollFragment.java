package com.qualeno.app.util;

import android.app.Fragment;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.Optional;

import com.qualeno.app.R;

/**
 * Provides a common layout for materially-themed scrolling views, built around either:
 * <ul>
 *     <li>A ScrollView with id scroll</li>
 *     <li>A ListView with id android.R.id.list</li>
 * </ul>
 * The class provides fields for the following views:
 * <ul>
 *     <li>headerImage: a View with id material_header_image</li>
 *     <li>headerTitle: a ViewGroup with id material_header_title</li>
 *     <li>headerText1: a TextView with id material_header_text_1</li>
 *     <li>headerText2: a TextView with id material_header_text_2</li>
 *     <li>bgActionBar: a View with id material_bg_action_bar</li>
 * </ul>
 */
public abstract class MaterialScrollFragment extends Fragment
        implements View.OnTouchListener,
        ViewTreeObserver.OnGlobalLayoutListener, ViewTreeObserver.OnScrollChangedListener,
        AbsListView.OnScrollListener {

    /**
     * When this is 0, the built-in list or scroll layout is used and the header views are filled
     * from the resource ids below.
     */
    private int layoutResId;
    private int headerImageResId;
    private int headerTextResId;
    private int headerText2ResId;
    private int headerBackgroundResId;
    private boolean useListLayout;
    private int headerOffset;
    private int scrollPosition;

    @InjectView(R.id.scroll)
    @Optional
    protected ScrollView scrollView;

    @InjectView(android.R.id.list)
    @Optional
    protected ListView listView;

    @InjectView(R.id.material_header_image)
    protected View headerImage;

    @InjectView(R.id.material_header_title)
    protected ViewGroup headerTitle;

    @InjectView(com.qualeno.lifx.R.id.material_header_text_1)
    protected TextView headerText1;

    @InjectView(com.qualeno.lifx.R.id.material_header_text_2)
    protected TextView headerText2;

    @InjectView(R.id.material_bg_action_bar)
    protected View bgActionBar;

    /**
     * A subclass with the built-in list (useListLayout) or scroll layout, its header showing the
     * image and the two texts on the background.
     */
    protected MaterialScrollFragment(boolean useListLayout, int headerImageResId, int headerBackgroundResId, int headerTextResId, int headerText2ResId) {
        this.useListLayout = useListLayout;
        this.headerImageResId = headerImageResId;
        this.headerBackgroundResId = headerBackgroundResId;
        this.headerTextResId = headerTextResId;
        this.headerText2ResId = headerText2ResId;
    }

    /** A subclass with a layout of its own, holding the views above. */
    protected MaterialScrollFragment(int layoutResId) {
        this.layoutResId = layoutResId;
    }

    /**
     * Final so that every subclass gets the same header, scroll wiring and view binding.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result;
        if (layoutResId == 0) {
            result = inflater.inflate(
                    useListLayout ? com.qualeno.lifx.R.layout.fragment_material_list : com.qualeno.lifx.R.layout.fragment_material_scroll,
                    container, false);
        } else {
            result = inflater.inflate(layoutResId, container, false);
        }

        ScrollView scroll = ButterKnife.findById(result, R.id.scroll);
        ListView list = ButterKnife.findById(result, android.R.id.list);

        if (list != null) {
            View listHeader = inflater.inflate(com.qualeno.lifx.R.layout.list_header_material_image, list, false);

            // Passing false makes the header row unselectable.
            list.addHeaderView(listHeader, null, false);
            list.setOnScrollListener(this);
        } else if (scroll != null) {
            ViewTreeObserver viewTreeObserver = scroll.getViewTreeObserver();
            viewTreeObserver.addOnScrollChangedListener(this);
            viewTreeObserver.addOnGlobalLayoutListener(this);
            scroll.setOnTouchListener(this);

            // In the scroll layout, content goes into the ScrollView's single child. It is only
            // added for the built-in layout; a custom layout supplies its own.
            ViewGroup container2 = (ViewGroup)scroll.getChildAt(0);
            if (layoutResId == 0) {
                container2.addView(createContentView(inflater, container2, savedInstanceState));
            }
        }

        // The injected fields are null until this call, so bgActionBar can only be used after it.
        bindViews(result);
        // The action bar background starts collapsed to zero height.
        bgActionBar.setScaleY(0);
        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Both are optional injections, so at least one of them must be checked for here.
        if (scrollView == null && listView == null) {
            throw new IllegalStateException("Must have a ScrollView with ID R.id.scroll or a ListView with ID android.R.id.list");
        }
    }

    /**
     * Binds all of the convenience fields to the given view.
     * @param view The view
     */
    protected final void bindViews(View view) {
        ButterKnife.inject(this, view);

        if (layoutResId == 0) {
            if (headerImage instanceof ImageView) {
                ((ImageView)headerImage).setImageResource(headerImageResId);
            }
            headerText1.setText(headerTextResId);
            if (headerText2ResId == 0) {
                headerText2.setVisibility(View.GONE);
            } else {
                headerText2.setText(headerText2ResId);
                headerText2.setMovementMethod(LinkMovementMethod.getInstance());
            }
            headerTitle.setBackgroundResource(headerBackgroundResId);
            bgActionBar.setBackgroundResource(headerBackgroundResId);
        }

        // Distance the header can scroll before reaching the action bar, taken from the layout
        // heights. For example, a 240px image with a 56px bar gives 184.
        int frameHeight = View.MeasureSpec.getSize(headerImage.getLayoutParams().height);
        int actionBarHeight = View.MeasureSpec.getSize(bgActionBar.getLayoutParams().height);
        headerOffset = frameHeight - actionBarHeight;
    }

    /**
     * Called from onCreateView when no layout resource was given and a ScrollView is used.
     * Returns the view to add to the scroll view's content.
     * @param inflater The inflater
     * @param root The view's parent
     * @param savedInstanceState The saved instance state
     * @return The view to inject in the content view
     */
    protected View createContentView(LayoutInflater inflater, ViewGroup root,
                                     Bundle savedInstanceState)
    {
        throw new RuntimeException("Non-custom layout subclass must override createContentView");
    }

    @Override
    public void onDestroyView() {
        scrollPosition = Integer.MIN_VALUE;
        // Nulls the injected views so the fragment does not hold them after the view is destroyed.
        ButterKnife.reset(this);
        super.onDestroyView();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    @Override
    public void onGlobalLayout() {
        onScrollChanged();
    }

    @Override
    public void onScrollChanged() {
        if (scrollView != null) {
            scrollPosition = scrollView.getScrollY();
            updateHeader();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        View first = view.getChildAt(0);
        // Past the header row the header is fully scrolled away.
        scrollPosition = firstVisibleItem == 0 && first != null ? -first.getTop() : headerOffset;
        updateHeader();
    }

    protected ListView getListView() {
        return listView;
    }

    protected ScrollView getScrollView() {
        return scrollView;
    }

    /** Adds a line of help text below the list. */
    protected TextView addHelpFooter(int textResId) {
        TextView footer = new TextView(listView.getContext());
        footer.setText(textResId);
        listView.addFooterView(footer, null, false);
        return footer;
    }

    protected void onScrollPositionChanged(int position) {
        scrollPosition = position;
        updateHeader();
    }

    /**
     * The header image follows the scroll at half speed; the action bar's background shows once the
     * header has scrolled up to the action bar.
     */
    private void updateHeader() {
        if (headerImage == null) return;
        headerImage.setTranslationY(Math.min(scrollPosition, headerOffset) / 2f);
        bgActionBar.setScaleY(scrollPosition >= headerOffset ? 1 : 0);
    }
}
