/*
 * Builds and shows a non-cancelable alert dialog from public fields that a static showDialog call
 * fills in just before show. onCreateDialog reads the fields once, when the framework builds the
 * AlertDialog, so changing them later has no effect on a dialog already on screen. Each button
 * appears only if its listener is set, so one class covers both one-button and two-button prompts.
 */
package com.garbemex.ina.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public class CustomDialogFragment extends DialogFragment {

    public String message = "";
    public String title = "";
    public String positiveBtnString = "OK";
    public DialogInterface.OnClickListener positive = null;
    public String negativeBtnString = "Cancel";
    public DialogInterface.OnClickListener negative = null;

    public DialogCallback callback = null;
    public interface DialogCallback{
        void end();
    }

    public CustomDialogFragment(){
        super();
    }


    /**
     * タイトル・メッセージ・ボタンを設定したダイアログを作成します。
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //ビルダーを作成
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());


        //キャンセルできないダイアログに設定
        setCancelable(false);

        //それぞれのボタンとメッセージを設定
        builder.setTitle(title)
                .setMessage(message);
        // A button is added only when it has a listener: passing null for negative gives a
        // single-button dialog, and negabutton is then ignored.
        if(positive != null) {
            builder.setPositiveButton(positiveBtnString, positive);
        }
        if(negative != null) {
            builder.setNegativeButton(negativeBtnString, negative);
        }
        if(title != null && title.length() > 0) {
            builder.setTitle(title);
        }

        //ダイアログを作成
        return builder.create();
    }
    /**
     * Uses the fixed tag "dialog_fragment"; the tag overload below is the one to call when several
     * dialogs need to be found or told apart in the FragmentManager.
     */
    public static void showDialog(FragmentManager manager, String title, String message, String posibutton, String negabutton, DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
        CustomDialogFragment.showDialog(manager, title, message, posibutton, negabutton, positive, negative,"dialog_fragment");
    }
    public static void showDialog(FragmentManager manager, String title, String message, String posibutton, String negabutton, DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative, String tag){

        try {
            CustomDialogFragment dialogFragment = new CustomDialogFragment();
            dialogFragment.title = title;
            dialogFragment.message = message;
            dialogFragment.positiveBtnString = posibutton;
            dialogFragment.positive = positive;
            dialogFragment.negativeBtnString = negabutton;
            dialogFragment.negative = negative;
            // show commits through the given FragmentManager. Any exception from building or
            // showing is caught and dropped, so the caller gets no sign that the dialog did not
            // appear.
            dialogFragment.show(manager, tag);
        }
        catch(Exception e){

        }
    }
}
