/*
 * Shows a non-cancelable progress dialog whose content is inflated from a layout with a message
 * and two progress views, a spinning circle and a horizontal bar, only one of them visible. A
 * newInstance factory stores the message and progress type in the fragment arguments, and
 * onViewCreated reads them back, finds the views and applies both. After that, callers change the
 * text, switch the type or push progress through the public methods. Until the views have been
 * found, those methods change nothing on screen.
 */
package com.garbemex.ina.dialog;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.garbemex.ina.R;

public class CustomProgressDialog extends DialogFragment {
    /**
     * Any value other than PROGRESS_CIRCLE, PROGRESS_MAX included, shows the bar instead of the
     * circle.
     */
    public enum ePROGRESS_TYPE{
        PROGRESS_CIRCLE,
        PROGRESS_BAR,
        PROGRESS_MAX,
    }
    private static String PARAM_KEY_MESSAGE = "message";
    private static String PARAM_KEY_PROGRESS_TYPE = "progress_type";
    private ePROGRESS_TYPE mCurrentType = ePROGRESS_TYPE.PROGRESS_CIRCLE;
    public CustomProgressDialog() {
        // Required empty public constructor
    }
    private TextView mMessageTextView = null;
    private ProgressBar mProgressCircle = null;
    private ProgressBar mProgressBar = null;
    /**
     * Message and type go into arguments rather than constructor parameters, so they survive the
     * framework recreating the fragment through the empty constructor.
     */
    public static CustomProgressDialog newInstance() {
        CustomProgressDialog fragment = new CustomProgressDialog();
        Bundle args = new Bundle();

        args.putString(PARAM_KEY_MESSAGE, "");
        args.putSerializable(PARAM_KEY_PROGRESS_TYPE, ePROGRESS_TYPE.PROGRESS_CIRCLE);
        fragment.setArguments(args);
        return fragment;
    }
    public static CustomProgressDialog newInstance(String message) {
        CustomProgressDialog fragment = new CustomProgressDialog();
        Bundle args = new Bundle();

        args.putString(PARAM_KEY_MESSAGE, message);
        args.putSerializable(PARAM_KEY_PROGRESS_TYPE, ePROGRESS_TYPE.PROGRESS_CIRCLE);
        fragment.setArguments(args);
        return fragment;
    }
    public static CustomProgressDialog newInstance(String message, ePROGRESS_TYPE progressType) {
        CustomProgressDialog fragment = new CustomProgressDialog();
        Bundle args = new Bundle();

        args.putString(PARAM_KEY_MESSAGE, message);
        args.putSerializable(PARAM_KEY_PROGRESS_TYPE, progressType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set here because it must be in place before onCreateDialog builds the
        // dialog that it themes.
        setStyle(STYLE_NORMAL, R.style.Theme_ProgressDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.dialog_progress, container, false);
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog progressDialog = super.onCreateDialog(savedInstanceState);

        progressDialog.setTitle("no title");


        return progressDialog;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 自分以外でダイアログが消えないようにする
        setCancelable(false);

        // 初期化
        String message = "";
        // The bar is the fallback when there are no arguments. Every factory sets arguments, so
        // this fallback is reached only for a fragment built with the bare constructor. A missing
        // type key reads as null, which updateCustomProgressType also treats as the bar.
        ePROGRESS_TYPE argProgressType = ePROGRESS_TYPE.PROGRESS_BAR;
        Bundle argument = getArguments();
        if(argument != null){
            // 各情報の更新
            message = argument.getString(PARAM_KEY_MESSAGE);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                // The typed getSerializable exists from API 33; older versions need the untyped
                // call and a cast.
                argProgressType = argument.getSerializable(PARAM_KEY_PROGRESS_TYPE, ePROGRESS_TYPE.class);
            }
            else{
                argProgressType = (ePROGRESS_TYPE) argument.getSerializable(PARAM_KEY_PROGRESS_TYPE);
            }
        }
        // UI要素の更新
        mMessageTextView = view.findViewById(R.id.progress_message);
        updateMessage(message);
        mProgressCircle = view.findViewById(R.id.progress_circle);
        mProgressBar = view.findViewById(R.id.progress_bar);
        // Calls to updateMessage or updateCustomProgressType made before this point found null
        // views and changed nothing on screen; the message and type from the arguments take effect
        // here.
        updateCustomProgressType(argProgressType);

        mCurrentType = argProgressType;
    }

    public void updateMessage(String message){
        if(mMessageTextView != null){
            mMessageTextView.setText(message);
        }
    }

    public void updateCustomProgressType(ePROGRESS_TYPE progressType){
        //プログレスタイプ更新
        if(mProgressCircle != null && mProgressBar != null){
            if(progressType == ePROGRESS_TYPE.PROGRESS_CIRCLE){
                mProgressCircle.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.INVISIBLE);
            }
            else{
                mProgressCircle.setVisibility(View.INVISIBLE);
                mProgressBar.setVisibility(View.VISIBLE);
            }
            // Every type change also resets the bar to the range 0 to 100 at 0, so a later value
            // of 40 fills 40 percent.
            mProgressBar.setMax(100);
            mProgressBar.setProgress(0);
        }
        mCurrentType = progressType;
    }

    public void updateProgress(int progress){
        // Progress reaches the bar only when the current type is exactly PROGRESS_BAR. With the
        // circle showing, or before the view exists, the value is dropped, not held for later.
        if(mCurrentType == ePROGRESS_TYPE.PROGRESS_BAR) {
            if (mProgressBar != null) {
                mProgressBar.setProgress(progress);
            }
        }
    }
}
