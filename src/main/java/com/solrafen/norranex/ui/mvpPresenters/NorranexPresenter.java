/*
 * Lifecycle hooks a presenter receives when its view attaches or detaches.
 */
package com.solrafen.norranex.ui.mvpPresenters;

public interface NorranexPresenter {
    void onAttachedView();
    void onDetachedView();
}
