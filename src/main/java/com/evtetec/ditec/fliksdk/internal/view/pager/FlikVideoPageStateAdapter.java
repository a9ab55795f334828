/*
 * Keeps one fragment for each position the pager currently holds, in shownFragments keyed by
 * position, and collects the adds and removes of one pager update into a single
 * FragmentTransaction. instantiateItem and destroyItem open that transaction lazily through
 * beginTransaction. finishUpdate commits it and runs it at once, so the fragments have views
 * before the pager calls isViewFromObject. The package-private getters let FlikViewPager look
 * pages up by position or walk the shown ones.
 */
package com.evtetec.ditec.fliksdk.internal.view.pager;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pager adapter whose pages are fragments of the given manager. A page's fragment is added when
 * the pager shows its position and removed when the pager lets it go.
 */
public abstract class FlikVideoPageStateAdapter extends PagerAdapter {

    private final FragmentManager fragmentManager;
    /**
     * Keyed by pager position; a destroyed position loses its fragment, and getItem makes a new
     * one when the pager asks for it again.
     */
    private final SparseArray<Fragment> shownFragments = new SparseArray<>();
    /**
     * Non-null only between the first add or remove of an update and finishUpdate.
     */
    private FragmentTransaction currentTransaction;

    public FlikVideoPageStateAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * @return a new fragment for the page at the position
     */
    public abstract Fragment getItem(int position);

    Fragment getShownItem(int position) {
        return shownFragments.get(position);
    }

    int getShownCount() {
        return shownFragments.size();
    }

    int getShownPosition(int index) {
        return shownFragments.keyAt(index);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A position the pager asks for again reuses its held fragment and is not added a second
        // time.
        Fragment fragment = shownFragments.get(position);
        if (fragment == null) {
            fragment = getItem(position);
            shownFragments.put(position, fragment);
            // The fragment goes into the pager's container by id, so the container must have an id
            // for the add to find it.
            beginTransaction().add(container.getId(), fragment);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes by position; object is the fragment that instantiateItem returned for it.
        shownFragments.remove(position);
        beginTransaction().remove((Fragment) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (currentTransaction != null) {
            // commitAllowingStateLoss lets an update after the activity saved its state go through
            // instead of throwing, though such a change may be missing when the state is restored.
            currentTransaction.commitAllowingStateLoss();
            currentTransaction = null;
            // Runs the commit now instead of on a later main-thread pass, so isViewFromObject sees
            // the new fragments' views.
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page matches a view only once its fragment's view exists, which the immediate
        // execution in finishUpdate ensures.
        return ((Fragment) object).getView() == view;
    }

    private FragmentTransaction beginTransaction() {
        // The first add or remove of an update opens the transaction, and later calls join it.
        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }
        return currentTransaction;
    }
}
