package com.quanozo.saassdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class ReaderUtilsClosure extends AnimatorListenerAdapter {
    View target;

    public void onAnimationEnd(Animator animation) {
        this.target.setVisibility(8);
    }
}
