/*
 * Holds a presenter's view between attachView and detachView; isViewAttached tells whether one is
 * held.
 */
package com.transsion.xuanniao.account.comm.mvpbase;

public class BasePresenter<V> {
    public V view;

    public void attachView(V view) {
        this.view = view;
    }

    public void detachView() {
        view = null;
    }

    public boolean isViewAttached() {
        return view != null;
    }
}
