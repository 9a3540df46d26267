/*
 * Base support-library fragment whose lifecycle callbacks each pass the tag "Moga fragment" and
 * the callback plus runtime subclass name to ZaitunUtils.LogE, then defer to Fragment with the
 * same arguments. Reading the traces in order shows a fragment's sequence from onAttach through
 * onCreate, onCreateView, onViewCreated, onActivityCreated, onStart and onResume, back down to
 * onDetach.
 */
package com.syberen.moga.mogasdk.core;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syberen.moga.mogasdk.utils.ZaitunUtils;

public class MogaBaseFragment extends Fragment{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ZaitunUtils.LogE("Moga fragment", "onCreate : " +
                this.getClass().getSimpleName());
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ZaitunUtils.LogE("Moga fragment", "onCreateView : " +
                this.getClass().getSimpleName());
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        ZaitunUtils.LogE("Moga fragment", "onViewCreated : " +
                this.getClass().getSimpleName());
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        ZaitunUtils.LogE("Moga fragment", "onActivityCreated : " +
                this.getClass().getSimpleName());
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        ZaitunUtils.LogE("Moga fragment", "onAttach : " +
                this.getClass().getSimpleName());
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        ZaitunUtils.LogE("Moga fragment", "onDetach : " +
                this.getClass().getSimpleName());
        super.onDetach();
    }

    /**
     * Pairs with onCreateView: it can run several times in one fragment lifetime, while onDestroy
     * runs once.
     */
    @Override
    public void onDestroyView() {
        ZaitunUtils.LogE("Moga fragment", "onDestroyView : " +
                this.getClass().getSimpleName());
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        ZaitunUtils.LogE("Moga fragment", "onDestroy : " +
                this.getClass().getSimpleName());
        super.onDestroy();
    }

    @Override
    public void onPause() {
        ZaitunUtils.LogE("Moga fragment", "onPause : " +
                this.getClass().getSimpleName());
        super.onPause();
    }

    @Override
    public void onResume() {
        ZaitunUtils.LogE("Moga fragment", "onResume : " +
                this.getClass().getSimpleName());
        super.onResume();
    }

    @Override
    public void onStart() {
        ZaitunUtils.LogE("Moga fragment", "onStart : " +
                this.getClass().getSimpleName());
        super.onStart();
    }

    @Override
    public void onStop() {
        ZaitunUtils.LogE("Moga fragment", "onStop : " +
                this.getClass().getSimpleName());
        super.onStop();
    }
}
