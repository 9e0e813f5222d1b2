/*
 * Stand-in for the feedback SDK's listener interface, which no registry serves.
 */
package com.mobclick.android;

public interface UmengFeedbackListener {

    void onFeedbackReturned(int result);
}
