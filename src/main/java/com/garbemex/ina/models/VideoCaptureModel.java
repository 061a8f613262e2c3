/*
 * Connects the device's back camera to a PreviewView. setup asks CameraX for the process camera
 * provider. When that future completes, a listener on the main thread unbinds all use cases, binds
 * a new Preview to the given lifecycle owner and routes its frames into the view's surface
 * provider. The preview runs only while that lifecycle is at least STARTED.
 */
package com.garbemex.ina.models;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;

public class VideoCaptureModel {
    private final String TAG = VideoCaptureModel.class.getSimpleName();
    private Camera _currentCamera = null;
    private Boolean _isInitialized = false;
    public VideoCaptureModel(){

    }

    public void setup(Context context, LifecycleOwner currentLifeCycle, PreviewView cameraPreviewView){
        // The flag is set only inside the listener, after a successful bind. A second setup call
        // made before the first listener runs therefore starts another bind, and a failed attempt
        // leaves the flag false so a later call tries again.
        if(_isInitialized) return;
        //PreviewView の初期化
        ListenableFuture<ProcessCameraProvider> providerFuture = ProcessCameraProvider.getInstance(context);
        providerFuture.addListener(new Runnable() {
            @Override
            public void run() {
                // カメラプロバイダ取得
                ProcessCameraProvider cameraProvider = null;
                try {
                    cameraProvider = providerFuture.get();
                } catch (ExecutionException | InterruptedException e) {
                    e.printStackTrace();
                }
                // カメラの初期設定
                if (cameraProvider != null) {
                    //プレビュー
                    Preview preview = new Preview.Builder().build();
                    CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;

                    // カメラ使用権を解除してから改めて取得・状態を変数にセットする
                    cameraProvider.unbindAll();
                    _currentCamera = cameraProvider.bindToLifecycle(
                            currentLifeCycle, cameraSelector,preview);

                    //カメラからのプレビューをView要素のデータサーバーとして置くことで表示を行う
                    preview.setSurfaceProvider(cameraPreviewView.getSurfaceProvider());
                    _isInitialized = true;
                }
            }
        }, ContextCompat.getMainExecutor(context));
    }
}
