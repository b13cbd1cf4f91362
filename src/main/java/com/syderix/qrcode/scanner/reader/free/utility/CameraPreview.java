package com.syderix.qrcode.scanner.reader.free.utility;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Camera;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import app.storage.HistoryStore;
import me.dm7.barcodescanner.core.CameraWrapper;
import me.dm7.barcodescanner.core.DisplayUtils;
import me.dm7.barcodescanner.core.IViewFinder;

/**
 * The scanner view of the main screen: ZXingScannerView drawn with ScannerViewfinder, plus the open
 * camera and its last preview frame, which CameraCapture turns into the photo of a scan.
 */
public class CameraPreview extends ZXingScannerView {

    private Camera camera;
    private byte[] imageData;

    public CameraPreview(Context context) {
        super(context);
    }

    @Override
    protected IViewFinder createViewFinderView(Context context) {
        return new ScannerViewfinder(context);
    }

    /**
     * Called on the main thread once startCamera has opened the camera. The "autofocus" setting
     * is read here, so a change in settings applies from the next camera start.
     */
    @Override
    public void setupCameraPreview(CameraWrapper cameraWrapper) {
        camera = cameraWrapper == null ? null : cameraWrapper.mCamera;
        setAutoFocus(HistoryStore.getInstance(getContext()).getBoolean("autofocus", true));
        super.setupCameraPreview(cameraWrapper);
    }

    /**
     * The camera is released here, so it is no longer handed out.
     */
    @Override
    public void stopCamera() {
        camera = null;
        super.stopCamera();
    }

    /**
     * Keeps each frame before it is decoded, so after a result the kept frame is the one that
     * held the code.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        imageData = data;
        super.onPreviewFrame(data, camera);
    }

    /**
     * Zoom steps above the camera's maximum are capped; a camera without zoom is left as it is.
     */
    public void setCameraZoom(int zoom) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.isZoomSupported()) {
            parameters.setZoom(Math.min(zoom, parameters.getMaxZoom()));
            camera.setParameters(parameters);
        }
    }

    /**
     * Preview width in the orientation the frames are decoded in, the same as getFramingRect's.
     */
    public int getPreviewWidth() {
        Camera.Size size = camera.getParameters().getPreviewSize();
        return isPreviewRotated() ? size.height : size.width;
    }

    public int getPreviewHeight() {
        Camera.Size size = camera.getParameters().getPreviewSize();
        return isPreviewRotated() ? size.width : size.height;
    }

    /**
     * Like ZXingScannerView, which turns the frames upright in portrait when the camera is
     * mounted sideways.
     */
    private boolean isPreviewRotated() {
        return DisplayUtils.getScreenOrientation(getContext()) == Configuration.ORIENTATION_PORTRAIT
                && getRotationCount() % 2 == 1;
    }

    /**
     * A copy of the framing rectangle in preview coordinates, so the caller may change it without
     * moving the area that is scanned.
     */
    public Rect getFramingRect(int previewWidth, int previewHeight) {
        return new Rect(getFramingRectInPreview(previewWidth, previewHeight));
    }

    public byte[] getImageData() {
        return imageData;
    }

    public Camera getCamera() {
        return camera;
    }
}
