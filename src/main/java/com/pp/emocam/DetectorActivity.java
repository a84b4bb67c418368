/*
 * Runs face detection on camera preview frames, sends each detected face crop to up to two emotion
 * classifiers, and saves the rotated frame with watermarks to the gallery. onPreviewSizeChosen
 * must run before processFrame, because it allocates the frame bitmaps, crop transforms, tracker
 * and detector. processFrame copies each frame, mirrors it according to camera settings, draws it
 * into the detector-sized crop and queues detection on the background thread. That task maps boxes
 * back to frame coordinates, cuts each face from rotatedFrameBitmap for recognizeCrop, feeds the
 * tracker and clears isProcessingFrame so the next frame is accepted. takePicture checks
 * per-camera daily quotas before calling renderWatermarkedBitmap and writing to storage.
 */
package com.pp.emocam;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.Toast;

import com.pp.emocam.customview.OverlayView;
import com.pp.emocam.tracking.MultiBoxTracker;
import com.pp.emocam.util.BorderedText;
import com.pp.emocam.util.ImageConverter;
import com.pp.emocam.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class DetectorActivity extends CameraActivity implements ImageReader.OnImageAvailableListener {
    private static final Logger LOG = new Logger();

    private static final DetectorMode MODE = DetectorMode.TF_OD_API;

    // Minimum detection confidence to track a face.
    private static final float MINIMUM_CONFIDENCE_TF_OD_API = 0.5f;
/**
 * Set by the background detection task: false at the start of each pass, and true once any result
 * passes the confidence threshold. It is null until the first pass.
 */
Boolean hasDetection;
    private static final boolean MAINTAIN_ASPECT = false;

    private static final Size DESIRED_PREVIEW_SIZE = new Size(640, 480);
    private static final float TEXT_SIZE_DIP = 10;

    /**
     * Side length in pixels of the square croppedBitmap and the input size handed to the detector
     * factory.
     */
    private static final int TF_OD_API_INPUT_SIZE = 300;
    private static final boolean TF_OD_API_IS_QUANTIZED = true;
    private static final String TF_OD_API_MODEL_FILE = "face.tflite";
    private static final String TF_OD_API_LABELS_FILE = "file:///android_asset/labelface.txt";

    OverlayView trackingOverlay;
    private Integer sensorOrientation;

    private Detector detector;

    private long lastProcessingTimeMs;
    private Bitmap rgbFrameBitmap = null;
    private Bitmap croppedBitmap = null;
    /**
     * Copy of croppedBitmap taken after each detection pass.
     */
    private Bitmap lastDetectionFrame;

    /**
     * Set on the frame path before inference is queued and cleared at the end of the background
     * task. While it is set, incoming frames release their buffer and are dropped.
     */
    private boolean isProcessingFrame = false;
    /**
     * Increases for every incoming frame, dropped or not, and is passed to tracker.trackResults as
     * that frame's sequence.
     */
    private long sequenceNumber = 0;

    /**
     * frameToCropTransform maps preview-frame coordinates into the square crop;
     * cropToFrameTransform is its inverse and maps detection boxes back onto the frame.
     */
    private Matrix frameToCropTransform;
    private Matrix cropToFrameTransform;

    private MultiBoxTracker tracker;

    private BorderedText borderedText;

    /**
     * Either classifier stays null if its creation failed, and recognizeCrop then skips it.
     */
    private AnalysisResult classifier;

    private AnalysisResult secondClassifier;

    private static final AnalysisResult.EmotionModel DEFAULT_CLASSIFIER_MODEL = AnalysisResult.EmotionModel.EMO1;
    private static final AnalysisResult.EmotionModel DEFAULT_CLASSIFIER_MODEL_2 = AnalysisResult.EmotionModel.EMO2;
    private static final AnalysisResult.ClassifierDevice DEFAULT_CLASSIFIER_DEVICE = AnalysisResult.ClassifierDevice.CPU;
    private static final int DEFAULT_NUM_THREADS = -1;


    private AnalysisResult.EmotionModel classifierModel = DEFAULT_CLASSIFIER_MODEL;
    private AnalysisResult.EmotionModel secondClassifierModel = DEFAULT_CLASSIFIER_MODEL_2;
    private AnalysisResult.ClassifierDevice classifierDevice = DEFAULT_CLASSIFIER_DEVICE;
    private int numThreads = DEFAULT_NUM_THREADS;

    /**
     * Results below this confidence (0.5 by default) are neither tracked nor used for emotion
     * crops.
     */
    double minConfidence = MINIMUM_CONFIDENCE_TF_OD_API;

    Canvas cropCanvas;
    /**
     * When true, recognizeCrop records only a sample frame per face and runs no classifier.
     */
    Boolean skipInference = false;

    /**
     * Last CameraSettings.orientation applied to the tracker. It starts at 0, so while the
     * orientation stays 0 the configuration set in onPreviewSizeChosen is kept.
     */
    int lastOrientation = 0;
    @Override
    protected int getCameraLayoutId() {
        return R.layout.tfe_od_camera_connection_fragment_tracking;
    }

    @Override
    protected Size getDesiredPreviewSize() {
        // The size comes from CameraSettings at call time, not from DESIRED_PREVIEW_SIZE.
        return new Size(CameraSettings.resolutionWidth, CameraSettings.resolutionHeight);
    }

    /**
     * Called from the overlay draw callback on every draw, but reconfigures the tracker only when
     * CameraSettings.orientation differs from the value applied last.
     */
    void updateOrientation(){
        if(CameraSettings.orientation==this.lastOrientation)
            return;

        this.lastOrientation = CameraSettings.orientation;
        // For 90 and 270 the width and height are swapped. The fixed tracker rotations are 0→90,
        // 90→0, 180→270 and 270→180, and any other value takes the last branch.
        if(CameraSettings.orientation ==0){
            tracker.setFrameConfiguration(previewWidth, previewHeight, 90);
        }
        else if(CameraSettings.orientation ==90){//landscape
            tracker.setFrameConfiguration(previewHeight, previewWidth, 0);
        }
        else if(CameraSettings.orientation ==180){
            tracker.setFrameConfiguration(previewWidth, previewHeight, 270);
        }
        else{//270
            tracker.setFrameConfiguration(previewHeight, previewWidth, 180);
        }
    }

    void reloadClassifiers(){
        this.reloadClassifiersAsync();
    }

    /**
     * Reads the model, device and thread count on the calling thread, then rebuilds both
     * classifiers in a runOnBackground task.
     */
    void reloadClassifiersAsync() {
        if (rgbFrameBitmap == null) {
            // Defer creation until we're getting camera frames.
            return;
        }

        final AnalysisResult.ClassifierDevice device = getClassifierDevice();
        final AnalysisResult.EmotionModel model = getClassifierModel();
        final int numThreads = getNumThreads();
        runOnBackground(
                () -> {

                    recreateClassifiers(model, device, numThreads);

                });
    }

    @Override
    protected void setNnapiEnabled(boolean isChecked) {
        runOnBackground(
                () -> {
                    setUseNNAPI(isChecked);
                });
    }

    @Override
    public void onPreviewSizeChosen(final Size size, final int rotation) {
        // Converts the 10 dp label size to pixels for the current display density.
        final float textSizePx =
                TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE_DIP, getResources().getDisplayMetrics());
        borderedText = new BorderedText(textSizePx);
        borderedText.setTypeface(Typeface.MONOSPACE);

        tracker = new MultiBoxTracker(this);

        int cropSize = TF_OD_API_INPUT_SIZE;

        // If loading fails, a toast is shown and finish() is called, but execution still continues
        // through the rest of this method.
        try {
            detector =
                    ClassifierFactory.create(
                            getAssets(),
                            TF_OD_API_MODEL_FILE,
                            TF_OD_API_LABELS_FILE,
                            TF_OD_API_INPUT_SIZE,
                            TF_OD_API_IS_QUANTIZED
                    );

        } catch (final IOException e) {
            e.printStackTrace();
            LOG.error(e, "Exception initializing classifier!");
            Toast toast =
                    Toast.makeText(
                            getApplicationContext(), "Classifier could not be initialized", Toast.LENGTH_SHORT);
            toast.show();
            finish();
        }


        previewWidth = size.getWidth();
        previewHeight = size.getHeight();
        // Example: a camera rotation of 90 with a display rotation of 0 gives 90.
        sensorOrientation = rotation - getDisplayRotation();
        LOG.info("Camera orientation relative to screen canvas: %d", sensorOrientation);

        LOG.info("Initializing at size %dx%d", previewWidth, previewHeight);
        // The frame bitmap matches the preview size so processFrame can copy the RGB pixel array
        // straight in. The crop is 300x300.
        rgbFrameBitmap = Bitmap.createBitmap(previewWidth, previewHeight, Config.ARGB_8888);
        croppedBitmap = Bitmap.createBitmap(cropSize, cropSize, Config.ARGB_8888);

        frameToCropTransform =
                ImageConverter.getTransformationMatrix(
                        previewWidth, previewHeight,
                        cropSize, cropSize,
                        sensorOrientation, MAINTAIN_ASPECT);

        // Detection boxes come back in crop coordinates; this inverse maps them into preview-frame
        // coordinates in processFrame.
        cropToFrameTransform = new Matrix();
        frameToCropTransform.invert(cropToFrameTransform);

        trackingOverlay = findViewById(R.id.tracking_overlay);
        // Each overlay draw first syncs the tracker with orientation changes and then draws
        // tracked boxes. Debug drawing is added only when isReady() is true.
        trackingOverlay.addCallback(
                new OverlayView.DrawCallback() {
                    @Override
                    public void drawCallback(final Canvas canvas) {
                        updateOrientation();
                        tracker.draw(canvas);


                        if (isReady()) {
                            tracker.drawDebug(canvas);
                        }

                    }
                });

        // This initial configuration uses the raw sensor orientation; updateOrientation replaces
        // it once CameraSettings.orientation differs from 0.
        tracker.setFrameConfiguration(previewWidth, previewHeight, sensorOrientation);
        // rgbFrameBitmap is allocated above, so this call does not return early.
        reloadClassifiers();
        showDebugInfo();
    }

    private void recreateClassifiers(AnalysisResult.EmotionModel model, AnalysisResult.ClassifierDevice device, int numThreads) {
        createClassifiers(model, device, numThreads);
    }

    private void setUseNNAPI(boolean isChecked) {
        // No detector exists before the first frame; a toggle then changes only the label.
        if (detector != null) detector.setUseNNAPI(isChecked);

    }

    /**
     * Closes and rebuilds both classifiers in turn. The model argument applies only to the first;
     * the second uses secondClassifierModel, and both share device and thread count. The old
     * instance is closed and nulled first, so a failed create leaves that classifier null, and the
     * other one is still attempted.
     */
    private void createClassifiers(final AnalysisResult.EmotionModel model,
                                   final AnalysisResult.ClassifierDevice device,
                                   final int numThreads) {

        if (classifier != null) {
            LOG.debug("Closing classifier.");
            classifier.close();
            classifier = null;
        }
        try {
            LOG.debug(
                    "Creating classifier (model=%s, device=%s, numThreads=%d)", model, device, numThreads);
            classifier =AnalysisResult.create(this, model, device, numThreads);
        } catch (IOException e) {
            LOG.error(e, "Failed to create classifier.");
        }

        if (secondClassifier != null) {
            LOG.debug("Closing classifier.");
            secondClassifier.close();
            secondClassifier = null;
        }
        try {
            LOG.debug(
                    "Creating classifier (model=%s, device=%s, numThreads=%d)", model, device, numThreads);
            secondClassifier =AnalysisResult.create(this, secondClassifierModel, device, numThreads);
        } catch (IOException e) {
            LOG.error(e, "Failed to create classifier.");
        }
    }

    /**
     * The name is emo_ followed by yyyyMMdd_HHmmss of the current time, so names have one-second
     * resolution.
     */
    private void saveBitmapToGallery(final Bitmap bmp) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");

        String filename = "emo_"+format.format(new Date())+ ".png";

        // Usage is counted only after the write succeeds. Any exception during the write shows the
        // failure toast and leaves the counters unchanged.
        try {
            writeBitmapFile(bmp,filename);
            Toast savedToast =
                    Toast.makeText(
                            getApplicationContext(), "Saved", Toast.LENGTH_SHORT);
            savedToast.setGravity(Gravity.CENTER, 0,0);
            savedToast.show();
            this.recordUsage();
        } catch (final Exception e) {
            e.printStackTrace();
            Log.d("PHOTOFAILED", e.toString());
            Toast failedToast = Toast.makeText(getApplicationContext(), "02 Cannot access external storage", Toast.LENGTH_SHORT);
            failedToast.setGravity(Gravity.CENTER, 0,0);
            failedToast.show();
        }
    }

    /**
     * Subfolder of DCIM that receives saved photos on both storage paths.
     */
    String folderName = "EmoCam";

    /**
     * On API 29 (Q) and later, the image is inserted through MediaStore with a relative path under
     * DCIM. Older versions write directly into the public DCIM directory and create the subfolder
     * when it is absent. In both cases the stream is closed in finally, even if compression
     * throws.
     */
    private void writeBitmapFile(Bitmap bitmap,String filename) throws IOException {
        OutputStream fos = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM+"/"+folderName);
            Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            fos = resolver.openOutputStream(imageUri);
        } else {
            String imagesDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM).toString() +
                    File.separator +folderName;

            File dir = new File(imagesDir);
            if(!dir.exists()){
                dir.mkdir();
            }

            File imageFile = new File(imagesDir, filename);
            fos = new FileOutputStream(imageFile);
        }
        try {
            // PNG is lossless, so compress ignores the quality value of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
        } finally {
            fos.close();
        }
    }

    @Override
     protected void processFrame() {
        final long currentSequence = ++sequenceNumber;
        // The overlay is redrawn on every frame, including frames dropped below.
        trackingOverlay.postInvalidate();

        // Only one frame is in flight at a time. While the background task runs, new frames just
        // release their buffer.
        if (isProcessingFrame) {
            releaseBuffer();
            return;
        }
        isProcessingFrame = true;


        // Pixels are copied into rgbFrameBitmap before the buffer is released, so the frame stays
        // usable after release.
        rgbFrameBitmap.setPixels(getRgbPixels(), 0, previewWidth, 0, 0, previewWidth, previewHeight);
        releaseBuffer();


        cropCanvas = new Canvas(croppedBitmap);

        // Flip the frame according to the mirror settings of the active camera.
        float x = 1;
        float y = 1;
        // -1 on an axis mirrors that axis. For the front camera, the horizontal flip applies when
        // frontFlipH is false; for the rear camera, it applies when backFlipH is true.
        if ((CameraSettings.isFrontCamera && PrefKeys.frontFlipV) || (!CameraSettings.isFrontCamera && PrefKeys.backFlipV)) {
            y = -1;
        }
        if ((CameraSettings.isFrontCamera && !PrefKeys.frontFlipH) || (!CameraSettings.isFrontCamera && PrefKeys.backFlipH)) {
            x = -1;
        }



        // preScale(-1, 1) mirrors left-right. Example: a front camera with both front flip flags
        // false gives x=-1 and y=1, a plain horizontal mirror.
        Matrix matrix = new Matrix();
        matrix.preScale(x, y);
        Bitmap scaledBitmap = Bitmap.createBitmap(rgbFrameBitmap, 0, 0, rgbFrameBitmap.getWidth(), rgbFrameBitmap.getHeight(), matrix, true);

        // The mirrored frame, not the raw one, is drawn into croppedBitmap, so detection sees the
        // same mirroring as the saved photo.
        cropCanvas.drawBitmap(scaledBitmap, frameToCropTransform, null);


        // rotatedFrameBitmap is the mirrored frame turned by orientation + 90 degrees and is the
        // source for face crops and saved photos. With orientation 0, a 640x480 frame becomes
        // 480x640.
        final Matrix rotateMatrix = new Matrix();
        rotateMatrix.postRotate(CameraSettings.orientation + 90);
        rotatedFrameBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, rgbFrameBitmap.getWidth(), rgbFrameBitmap.getHeight(), rotateMatrix, true);


        // Runs off the UI thread and reads croppedBitmap and rotatedFrameBitmap, which the next
        // accepted frame overwrites. isProcessingFrame keeps a new frame from being accepted until
        // this task ends.
        runOnBackground(new Runnable() {
            @Override
            public void run() {
                final long startTime = SystemClock.uptimeMillis();

                // The detector input is croppedBitmap turned by CameraSettings.orientation; with
                // orientation 0 it is an unrotated copy.
                Matrix matrix = new Matrix();
                matrix.postRotate(CameraSettings.orientation) ;
                Bitmap rotatedCroppedBitmap =Bitmap.createBitmap( croppedBitmap, 0, 0, croppedBitmap.getWidth(), croppedBitmap.getHeight(), matrix, true);

                final List<Detector.Recognition> results = detector.recognizeImage(rotatedCroppedBitmap);

                // The timing covers only the rotation and the detector call.
                lastProcessingTimeMs = SystemClock.uptimeMillis() - startTime;

                lastDetectionFrame = Bitmap.createBitmap(croppedBitmap);


                Paint paint = new Paint();
                paint.setColor(Color.RED);
                paint.setStyle(Style.STROKE);
                paint.setStrokeWidth(2.0f);

                final List<Detector.Recognition> mappedRecognitions =
                        new LinkedList<Detector.Recognition>();

                // Emotion frames are cleared before this pass accumulates anything. faceIndex
                // counts only results that pass the threshold, so faces are numbered 0, 1, 2 and
                // so on in result order.
                EmotionRenderer.clearFrames();
                hasDetection = false;
                int faceIndex = 0;
                for (final Detector.Recognition result : results) {
                    final RectF location = result.getLocation();
                    // Results without a location or below minConfidence are neither tracked nor
                    // classified.
                    if (location != null && result.getConfidence() >= minConfidence) {
                        hasDetection = true;

                        // mapRect rewrites location in place, so the result now holds frame
                        // coordinates.
                        cropToFrameTransform.mapRect(location);

                        result.setLocation(location);
                        mappedRecognitions.add(result);
                        // Axes are swapped because the crop source is rotated. With width 480 and
                        // box left=100, right=200, top=150, bottom=250: l=230, t=330, r=100,
                        // b=200, so the face spans x from l to t and y from r to b: w=100*widthScale
                        // and h=100*heightScale.
                        int l = (int) (rotatedFrameBitmap.getWidth() - location.bottom);
                        int t =(int) (rotatedFrameBitmap.getWidth() - location.top);
                        int r = (int) location.left;
                        int b = (int) location.right;

                        // With widthScale and heightScale both 1, the crop is exactly the mapped
                        // box span; at 1.5, a 100-pixel span becomes 150.
                        int w = (int) ((t - l) * CameraSettings.widthScale);
                        int h = (int) ((b - r) * CameraSettings.heightScale);

                        float shiftL;
                        float shiftT;

                        Bitmap bm;
                        if(CameraSettings.useScaledCrop()){

                            float scale = CameraSettings.cropScale;
                            // Width is (t-l)*scale and height is (b-r)/scale. With a 100-pixel
                            // span on each axis and scale 1.2, the crop is 120x83.
                            float scaledL = l * scale;
                            float scaledR = r / scale;

                            bm = Bitmap.createBitmap((int) (t * scale - scaledL), (int) (b / scale - scaledR), Config.ARGB_8888);
                            shiftL = -scaledL;
                            shiftT = -scaledR;
                        }

                        else{
                            // Bitmap.createBitmap requires w and h to be above 0. The origin stays
                            // at (l, r) while the size comes from the scaled spans.
                            bm = Bitmap.createBitmap(w, h, Config.ARGB_8888);
                            shiftL = -l;
                            shiftT = -r;
                        }

                        Canvas faceCanvas = new Canvas(bm);



                        // The negative shift puts the frame point at the crop's left/top corner at
                        // bm's origin, and anything outside bm is clipped.
                        faceCanvas.drawBitmap(rotatedFrameBitmap, shiftL, shiftT, null);

                        recognizeCrop(faceIndex,bm);
                        faceIndex++;

                        }

                }

                // The tracker receives only accepted results, now in frame coordinates, together
                // with this frame's sequence number.
                tracker.trackResults(mappedRecognitions, currentSequence);
                trackingOverlay.postInvalidate();

                // Cleared before the UI post, so the next frame can be accepted while the image
                // view is still being updated.
                isProcessingFrame = false;

                runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                // Runs on the UI thread and updates the image view only when
                                // displayBitmap is non-null.
                                if(displayBitmap!=null){
                                    ImageView image = findViewById(R.id.imageView01);
                                    image.setImageBitmap(displayBitmap);
                                }
                            }
                        });
            }
        });

    }

    /**
     * Written on each accepted frame and read by the background task and renderWatermarkedBitmap.
     * It is null until the first frame.
     */
    Bitmap rotatedFrameBitmap = null;
    Bitmap displayBitmap = null;

    /**
     * With skipInference set, only a sample frame is recorded for the face. Otherwise each
     * available classifier adds its result to the face, the first with weight 0.5 and the second
     * with weight 1.0.
     */
    protected void recognizeCrop(int face, Bitmap crop) {
           if(skipInference) {
               EmotionRenderer.addSampleFrame();
               return;
           }

        if (classifier != null) {

            EmotionRenderer.accumulateFrame(face,classifier.recognizeEmotions(crop, sensorOrientation),0.5f);
        }

        if (secondClassifier != null) {

            EmotionRenderer.accumulateFrame(face,secondClassifier.recognizeEmotions(crop, sensorOrientation),1.0f);
        }


    }


    protected int getNumThreads() {
        return numThreads;
    }

    protected AnalysisResult.ClassifierDevice getClassifierDevice() {
        return classifierDevice;
    }

    protected AnalysisResult.EmotionModel getClassifierModel() {
        return classifierModel;
    }




    private enum DetectorMode {
        TF_OD_API;
    }

     /**
      * Called once from onPreviewSizeChosen after the overlay callback is set up.
      */
     void showDebugInfo(){
            EmotionRenderer.resetSlices();

        }

    /**
     * Adds one to the count for the camera in use, saves it under that camera's key, then
     * refreshes the counters through updateCounters.
     */
    void recordUsage(){
        if(CameraSettings.isFrontCamera){
            PrefKeys.selfieCount++;
            saveInt(PrefKeys.selfieCountKey, PrefKeys.selfieCount);

        }else{
            PrefKeys.rearCount++;
            saveInt(PrefKeys.rearCountKey, PrefKeys.rearCount);
        }

        this.updateCounters();
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount returns false.
     */
    public boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }



    @Override
    void takePicture(){

        // Each camera has a daily quota unless the user level lifts it.
        Boolean hasQuota = (!CameraSettings.isFrontCamera || PrefKeys.userLevel >= 1 || PrefKeys.selfieCount < PrefKeys.selfieLimit) &&
                (CameraSettings.isFrontCamera || PrefKeys.userLevel >= 2 || PrefKeys.rearCount < PrefKeys.rearLimit);

        // Example: front camera, userLevel 0 and selfieCount equal to selfieLimit make the first
        // clause false, so the dialog is shown. At userLevel 1 the front clause passes whatever
        // the count.
        if(!hasQuota){
            this.showNoQuotaDialog();
            return;
        }

        // Returns without saving when no frame has been processed yet.
        Bitmap bm = this.renderWatermarkedBitmap();
        if(bm==null)
            return;
        saveBitmap(bm);

    }

    /**
     * The storage state is checked first. A write can still fail inside saveBitmapToGallery, which
     * shows its own toast.
     */
    public void saveBitmap(Bitmap bmp){
        if (isExternalStorageMounted( )) {
            saveBitmapToGallery(bmp);
        }
        else {
            Toast toast = Toast.makeText(getApplicationContext(), "ERROR: Cannot access external storage", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

        }
    }

    /**
     * Upgrade opens the settings; Wait only dismisses the dialog.
     */
    private void showNoQuotaDialog() {
        new AlertDialog.Builder(this).setTitle("No Quota for Today").setMessage("Please come back tomorrow, or upgrade")
                .setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openSettings();
                    }
                }).setNegativeButton("Wait", null).show();
    }



    @Override
    void openGallery() {
        // If no installed app can view images, startActivity throws and the catch tells the user
        // where photos are stored.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setType("image/*");
            startActivity(intent);
        }
        catch (Exception e){
            Toast toast = Toast.makeText(getApplicationContext(), "Please find photos in 'DCIM/EmoCam' (You device doesn't allow EmoCam to open it)", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0,0);
            toast.show();
            this.showToast("Please find photos in 'DCIM/EmoCam' (You device doesn't allow EmoCam to open it)");
        }
    }

    /**
     * Copies the latest rotated frame and draws the watermark image on it, plus the watermark
     * texts the user's level allows. Returns null when no frame is available yet.
     */
    Bitmap renderWatermarkedBitmap(){
        if(rotatedFrameBitmap ==null)
            return null;


        // The output has the size of rotatedFrameBitmap, for example 480x640 for a 640x480 preview
        // at orientation 0.
        int cam_width = rotatedFrameBitmap.getWidth();
        int cam_height = rotatedFrameBitmap.getHeight();
        final Bitmap bmp = Bitmap.createBitmap(cam_width, cam_height, Config.ARGB_8888);

        final Canvas canvas = new Canvas(bmp);

        canvas.drawBitmap(rotatedFrameBitmap, 0,0, null);

        // Watermarks are drawn only when a watermark image exists and watermarkScale is positive.
        // The scale divides the image size, so this test also prevents division by zero.
        if(MultiBoxTracker.watermarkBitmap!=null&& MultiBoxTracker.watermarkScale> 0 ) {
            Matrix matrix = new Matrix();
            matrix.postRotate(CameraSettings.orientation);
            final Bitmap watermarkBitmap = MultiBoxTracker.watermarkBitmap;
            final Bitmap watermarkScaledBitmap = Bitmap.createBitmap(watermarkBitmap, 0, 0, watermarkBitmap.getWidth(), watermarkBitmap.getHeight(), matrix, true);


            // Example: a 400x200 watermark at orientation 0 with watermarkScale 2 is drawn at
            // 200x100.
            int w = (int) (watermarkScaledBitmap.getWidth() / MultiBoxTracker.watermarkScale);
            int h = (int) (watermarkScaledBitmap.getHeight() / MultiBoxTracker.watermarkScale);

            int x =0;
            int y = 0;
            // At orientation 90 the mark moves right, at 180 it moves down, and otherwise it stays
            // top-left. The offset is the smaller free space on either axis: a 480x640 frame with
            // a 200x100 mark gives min(540, 280) = 280.
            if(CameraSettings.orientation==90){
                int overlap = Math.min(cam_height-h, cam_width-w);
                x = overlap;
                y = 0;
            }
            else if(CameraSettings.orientation==180){
                int overlap = Math.min(cam_height-h, cam_width-w);
                x = 0;
                y = overlap;
            }


            // A null source rectangle draws the whole rotated watermark scaled into the w x h
            // rectangle at (x, y).
            canvas.drawBitmap(watermarkScaledBitmap, null, new RectF(x, y, w + x, h + y), null);

            Boolean waterLeft = PrefKeys.switch1Enabled;
            Boolean waterRight = PrefKeys.switch2Enabled;
            // A level that may remove the text watermarks for the current camera (front: level >= 1,
            // rear: level >= 2) follows the matching preference; below it both texts are always
            // drawn. The image watermark above is not affected.
            Boolean removePermission = CameraSettings.isFrontCamera && PrefKeys.userLevel >= 1;
            if(!removePermission && (!CameraSettings.isFrontCamera) && PrefKeys.userLevel >= 2){
                removePermission = true;
            }

            if(!removePermission){
                waterLeft = true;
                waterRight = true;
            }



            if(waterLeft || waterRight){
                // Text sizes scale with the watermark's longer side: 5% for the main left text,
                // half that for the sub text, 70% of it on the right, and a fifth of it for the
                // shadow, with floors of 30, 15, 15 and 3. With a 200-pixel side, the raw sizes
                // 10, 5, 7 and 2 all rise to their floors.
                int longerSide = Math.max(w, h);
                float r = 0.05f;
                float tsLeftMain = longerSide*r;
                float tsLeftSub = longerSide*r*0.5f;
                float tsRight = longerSide*r*0.7f;
                float textShadow = longerSide*r / 5;

                if(tsLeftMain<30)
                    tsLeftMain = 30;
                if(tsLeftSub<15)
                    tsLeftSub = 15;
                if(tsRight<15)
                    tsRight = 15;
                if(textShadow<3)
                    textShadow = 3;
                Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                textPaint.setColor(Color.rgb(255, 255, 255));
                textPaint.setTextSize(tsLeftMain);
                textPaint.setShadowLayer(textShadow, textShadow, textShadow, Color.BLACK);
                Rect bounds = new Rect();

                String rightText = WatermarkText.getText();
                String leftTextMain = "EmoCam";
                String leftTextSub = "by Sam Rivera";


                if(waterLeft) {
                    textPaint.getTextBounds(leftTextMain, 0, leftTextMain.length(), bounds);

                    // The main left text starts 20 px from the left edge, with its baseline
                    // tsLeftMain + tsLeftSub/2 above the bottom. The sub line is indented by
                    // tsLeftMain, with its baseline tsLeftSub above the bottom. With the floors,
                    // the baselines are 37.5 px and 15 px above the bottom.
                    canvas.drawText(leftTextMain, 20, cam_height - (tsLeftMain+tsLeftSub/2), textPaint);
                    textPaint.setTextSize(tsLeftSub);
                    textPaint.getTextBounds(leftTextSub, 0, leftTextSub.length(), bounds);
                    canvas.drawText(leftTextSub, tsLeftMain + 20, cam_height - tsLeftSub, textPaint);
                }

                if(waterRight) {
                    textPaint.setTextSize(tsRight);
                    // Right alignment anchors the end of the text 20 px from the right edge. The
                    // left texts are drawn before this alignment is set.
                    textPaint.setTextAlign(Paint.Align.RIGHT);
                    textPaint.getTextBounds(leftTextSub, 0, leftTextSub.length(), bounds);
                    canvas.drawText(rightText, cam_width - 20, cam_height - tsRight, textPaint);
                }

            }
        }

        return bmp;
    }


}
