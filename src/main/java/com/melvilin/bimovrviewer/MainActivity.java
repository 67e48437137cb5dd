/*
 * Lets the user pick an image, resolves it to a file path, reads its GPano XMP properties, and on
 * a worker thread rebuilds a downscaled full-size panorama with the cropped photo drawn at its
 * recorded offset. onOptionsItemSelected opens the picker. onActivityResult turns the returned
 * content URI into a path and starts LoadPanoTask. That task's onPostExecute stores the bitmap in
 * currentBitmap and hands a ShowPanoramaRunnable or a LoadErrorRunnable to the UI. Those runnables
 * run at once only while resumed is true; otherwise the latest one waits in pendingUiAction until
 * onPostResume. The toolbar is shown and the hide is rescheduled through the shared handler at
 * start-up and whenever CustomLayout intercepts a touch and calls hideControlsDelayed through its
 * listener.
 */
package com.melvilin.bimovrviewer;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import app.viewer.support.HideControlsRunnable;
import app.viewer.support.TouchInterceptListener;
import app.viewer.support.PermissionDialogListener;
import app.viewer.support.XmpReader;
import app.viewer.support.ShowPanoramaRunnable;
import app.viewer.support.LoadErrorRunnable;

import com.google.vr.sdk.widgets.pano.VrPanoramaView;

import java.io.File;

public class MainActivity extends AppCompatActivity {

    public VrPanoramaView panoView;
    public static final int DEFAULT_VALUE = 0;

    //Объект Handler используется для отложенного запуска и
    // остановки полноэкранного режима.
    public final Handler handler = new Handler();

    /**
     * Holds the newest panorama delivered by LoadPanoTask; it is recycled when a newer result
     * replaces it, so other code must not keep drawing from an old reference.
     */
    public Bitmap currentBitmap;

    // Обработчик для скрытия панели управления та панели задач UI
    public final Runnable hideControlsRunnable = new HideControlsRunnable(this);

    //Флаг, используемый для отслеживания восстановления представления активности.
    public Boolean resumed = false;

    //Набор действий пользовательского интерфейса, которые должны
     // происходить только после восстановления активности
    public Runnable pendingUiAction = null;


    // Загрузчик изображений для фоновой загрузки изображений.
    public LoadPanoTask loadTask = null;

    //Индикатор выполнения отображаемый во время загрузки и предобработки исходного изображения
    public ProgressBar progressBar;

    // Параметры панорамы из метаданных XMP
    public class PanoramaMetadata {
        /**
         * Every size starts at -1 and keeps that value when its property is missing or parsing
         * stops early, so only usePanoramaViewer tells whether the sizes can be used.
         */
        public int fullPanoWidth = -1;
        public int fullPanoHeight = -1;
        public int croppedWidth = -1;
        public int croppedHeight = -1;
        public int croppedLeft = -1;
        public int croppedTop = -1;
        /**
         * Ends up true only when UsePanoramaViewer is true, all six size properties exist, and no
         * read threw.
         */
        public boolean usePanoramaViewer = false;

        /**
         * Разбирает метаданные XMP Google Photosphere (пространство имён GPano).
         * Если какое-либо из нужных свойств отсутствует, usePanoramaViewer сбрасывается в false.
         *
         * @param metadata метаданные XMP изображения или null.
         */
        public PanoramaMetadata(XMPMeta metadata) {
            // With null metadata every field keeps its default, so doInBackground later rejects
            // the image.
            if(metadata == null)
            {
                return;
            }
            try {
                // All properties are read from the GPano namespace URI; an image without the flag
                // is not treated as a panorama at all.
                if(metadata.doesPropertyExist("http://ns.google.com/photos/1.0/panorama/", "UsePanoramaViewer"))
                {
                    usePanoramaViewer = metadata.getPropertyBoolean("http://ns.google.com/photos/1.0/panorama/"
                            , "UsePanoramaViewer");
                }
                else
                {
                    usePanoramaViewer = false;
                }

                // A missing property clears the flag, but the remaining ones are still read, so
                // sizes that were found keep their values even when the set as a whole is
                // rejected.
                if (usePanoramaViewer) {
                    if(metadata.doesPropertyExist("http://ns.google.com/photos/1.0/panorama/", "FullPanoWidthPixels"))
                    {
                        fullPanoWidth = metadata.getPropertyInteger("http://ns.google.com/photos/1.0/panorama/"
                                , "FullPanoWidthPixels");
                    }
                    else
                    {
                        usePanoramaViewer = false;
                    }

                    if(metadata.doesPropertyExist("http://ns.google.com/photos/1.0/panorama/", "FullPanoHeightPixels"))
                    {
                        fullPanoHeight = metadata.getPropertyInteger("http://ns.google.com/photos/1.0/panorama/"
                                , "FullPanoHeightPixels");
                    }
                    else
                    {
                        usePanoramaViewer = false;
                    }

                    if(metadata.doesPropertyExist("http://ns.google.com/photos/1.0/panorama/", "CroppedAreaImageWidthPixels"))
                    {
                        croppedWidth = metadata.getPropertyInteger("http://ns.google.com/photos/1.0/panorama/"
                                , "CroppedAreaImageWidthPixels");
                    }
                    else
                    {
                        usePanoramaViewer = false;
                    }

                    if(metadata.doesPropertyExist("http://ns.google.com/photos/1.0/panorama/", "CroppedAreaImageHeightPixels"))
                    {
                        croppedHeight = metadata.getPropertyInteger("http://ns.google.com/photos/1.0/panorama/"
                                , "CroppedAreaImageHeightPixels");
                    }
                    else
                    {
                        usePanoramaViewer = false;
                    }

                    if(metadata.doesPropertyExist("http://ns.google.com/photos/1.0/panorama/", "CroppedAreaLeftPixels"))
                    {
                        croppedLeft = metadata.getPropertyInteger("http://ns.google.com/photos/1.0/panorama/"
                                , "CroppedAreaLeftPixels");
                    }
                    else
                    {
                        usePanoramaViewer = false;
                    }

                    if(metadata.doesPropertyExist("http://ns.google.com/photos/1.0/panorama/", "CroppedAreaTopPixels"))
                    {
                        croppedTop = metadata.getPropertyInteger("http://ns.google.com/photos/1.0/panorama/"
                                , "CroppedAreaTopPixels");
                    }
                    else
                    {
                        usePanoramaViewer = false;
                    }
                }
            } catch (XMPException e) {
                // An XMPException from any read rejects the image instead of escaping the
                // constructor, which runs on the caller's thread.
                usePanoramaViewer = false;
            }
            catch(NullPointerException e)
            {
                usePanoramaViewer = false;
            }
        }
    }

    //Задание, асинхронной загрузки изображения из локального диска.
    //Также прочитывает метаданные из указанного файла
    public class LoadPanoTask extends AsyncTask<Void, Void, Bitmap> {

        /**
         * Parsed once in the constructor, before the task is executed, so doInBackground only
         * reads it.
         */
        public PanoramaMetadata metadata;
        public String filePath;
        // The activity, for the runnables that show the result.
        public final MainActivity activity = MainActivity.this;


        /**
         * The XmpReader call happens here, on the thread that builds the task, which is the UI
         * thread in onActivityResult, not in doInBackground.
         */
        public LoadPanoTask(String filePath) {
            // Получаем метаданные XMP, сгенерированные Google Photosphere.
            XMPMeta metadata = XmpReader.readMetadata(filePath);
            this.filePath = filePath;
            this.metadata = new PanoramaMetadata(metadata);
        }

        //Собираем полную панораму по размерам, указанным в метаданных
        @Override
        public Bitmap doInBackground(Void... params) {
            // Rejected metadata produces a null result, which onPostExecute reports as an error.
            if (!metadata.usePanoramaViewer) {
                return null;
            }
            try {
                // Example: a 10000x5000 full panorama gives scaleForSampling 10000 / 5000 = 2.0.
                // Any panorama whose larger side is at most 5000 gets 1.0 because of the Math.max
                // with 1.0f, so images are never scaled up. With a crop of 8000x3000 and scale
                // 2.0, the requested decode size is 4000x1500.
                int widthForSampling = 5000;
                // Коэффициент уменьшения, при котором большая сторона полной панорамы
                // не превышает widthForSampling пикселей.
                float scaleForSampling = Math.max(
                        ((float) Math.max(metadata.fullPanoWidth, metadata.fullPanoHeight)) /
                                widthForSampling, 1.0f);

                // Использовать этот масштаб для получения масштабированных эквивалентов полноразмерных
                // обрезанные и полные размеры изображений.
                int outWidth = (int) (metadata.croppedWidth / scaleForSampling);
                int outHeight = (int) (metadata.croppedHeight / scaleForSampling);

                // Требуем, чтобы каждое измерение изображения было не менее 150 пикселей
                if (outWidth < 150 || outHeight < 150) {
                    // A scaled crop side below 150 px makes the task return null, so the error
                    // path runs instead of showing a tiny image.
                    return null;
                }

                // Создать уменьшенную выборочную версию обрезанной фотографии.
                Bitmap sourceBitmap = BitmapHelper
                        .decodeSampledBitmap(filePath, outWidth, outHeight, Bitmap.Config.ARGB_8888);

                // Масштаб между исходной обрезанной областью и декодированным изображением.
                float scaleX = ((float) metadata.croppedWidth) / sourceBitmap.getWidth();

                // scaleX is taken from the width actually decoded, which can differ from the
                // requested outWidth. It is used for both axes so the rebuilt panorama keeps the
                // metadata's proportions. outWidth and outHeight are reused here as the x and y
                // offset of the crop. Example: a crop 8000 wide decoded to 4000 gives scaleX 2.0,
                // so croppedLeft 1000 and croppedTop 1000 place the crop at (500, 500).
                outWidth = (int) (metadata.croppedLeft / scaleX);
                outHeight = (int) (metadata.croppedTop / scaleX);

                // The canvas is the full panorama size divided by scaleX; for example, 10000x5000
                // with scaleX 2.0 gives 5000x2500. Pixels outside the drawn crop are left as
                // created.
                Bitmap resultBitmap = Bitmap.createBitmap(
                        (int) (metadata.fullPanoWidth / scaleX),
                        (int) (metadata.fullPanoHeight / scaleX),
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(resultBitmap);
                canvas.drawBitmap(sourceBitmap, outWidth, outHeight, null);
                // The decoded crop is recycled once it has been copied onto the canvas, so only
                // resultBitmap leaves this method.
                sourceBitmap.recycle();

                return resultBitmap;
            } catch (OutOfMemoryError e) {
                // Running out of memory on a large bitmap becomes a null result, and the UI then
                // shows the error message instead of the process failing.
                return null;
            } catch (NullPointerException e) {
                // A NullPointerException anywhere in the decode and draw steps is also turned into
                // the null error result.
                return null;
            }
        }

        /**
         * Runs on the UI thread after doInBackground and does nothing once the task has been
         * cancelled.
         */
        @Override
        public void onPostExecute(Bitmap result) {
            if(isCancelled())
                return;


            if(result == null) {
                Toast.makeText(MainActivity.this,getResources()
                        .getString(R.string.vr_viewer_error), Toast.LENGTH_LONG).show();
                // The Toast appears at once, while the LoadErrorRunnable either runs now or waits
                // in pendingUiAction until onPostResume. A later result overwrites an action that
                // is still waiting.
                LoadErrorRunnable errorAction = new LoadErrorRunnable(this);
                // Действие откладывается, пока активность не восстановлена
                if (resumed)
                    MainActivity.this.runOnUiThread(errorAction);
                else
                    pendingUiAction = errorAction;
            }
            else
            {
                // The previous bitmap is recycled before it is replaced, so currentBitmap only
                // ever keeps the newest result.
                if(currentBitmap != null)
                    currentBitmap.recycle();
                currentBitmap = result;
                // Обновляем пользователя в потоке пользовательского интерфейса.
                ShowPanoramaRunnable showAction = new ShowPanoramaRunnable(this);
                if (resumed)
                    MainActivity.this.runOnUiThread(showAction);
                else
                    pendingUiAction = showAction;
            }
        }

        @Override
        public void onPreExecute()
        {
            // onActivityResult checks this visible spinner to refuse a second load. It is set on
            // the UI thread before doInBackground starts.
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    //Возвращает подкаталог общей папки изображений, создавая его при необходимости
    public static File getPicturesSubdir(String subdirName) {
        File path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        // The returned File points at subdirName inside the public Pictures directory, whether or
        // not mkdirs had to create it; a directory that already exists is left as is.
        File output = new File(path,subdirName);
        output.mkdirs();
        return output;
    }

    //Обрабатываем результат выбора изображения и запускаем его загрузку
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one onOptionsItemSelected uses for the image picker; any other
        // code falls out of the switch untouched.
        switch (requestCode) {
            case 1:
                // A cancelled picker leaves everything unchanged.
                if(resultCode == RESULT_OK) {
                    Uri contentUri = data.getData();
                    String imagePath = null;
                    // Only two content providers are resolved to a file path, both through the
                    // _data column. A URI from any other authority leaves imagePath null, so
                    // nothing is loaded.
                    if ("com.android.providers.media.documents"
                            .equals(contentUri.getAuthority())) {
                        // A media document ID has the form type:number, for example image:42. The
                        // part after the colon is looked up as _id in the external images table.
                        String wholeID = DocumentsContract.getDocumentId(contentUri);
                        if (wholeID.length() >= 2) {
                            String id = wholeID.split(":")[1];
                            String column = "_data";
                            String[] projection = {column};
                            try {
                                Cursor cursor = getContentResolver().
                                        query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                projection, "_id=?", new String[]{id}, null);
                                int columnIndex = cursor.getColumnIndex(projection[0]);
                                String path = null;
                                // An empty cursor leaves path null, which later skips the load.
                                if (cursor.moveToFirst())
                                    path = cursor.getString(columnIndex);
                                cursor.close();
                                imagePath = path;
                            } catch (IllegalStateException ise) {
                                // путь остаётся null
                            }
                        }
                    } else if ("com.google.android.apps.photos.contentprovider"
                            .equals(contentUri.getAuthority())) {
                        Cursor cursor = null;
                        try {
                            // The Photos provider URI is queried directly, and the first row's
                            // _data column is taken as the file path.
                            cursor = getContentResolver().query(contentUri, null, null, null, null);
                            String path = null;
                            if (cursor.moveToFirst()) {
                                path = cursor.getString(cursor.getColumnIndex("_data"));
                            }
                            cursor.close();
                            imagePath = path;
                        } catch (IllegalStateException ise) {
                            // The result has no _data column: the path stays null, the cursor is
                            // closed and the error is shown.
                            if (cursor != null)
                                cursor.close();
                            Toast.makeText(this, getResources().getString(R.string.vr_viewer_error),
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                    // A null path, from an unknown provider or a failed lookup, loads nothing;
                    // only the Photos failure case shows a message.
                    if (imagePath != null) {
                        if (progressBar.getVisibility() != View.VISIBLE) {
                            // Кроме того, не следует запускать загрузку другого файла, если текущий
                            // загрузка еще не завершена.
                            loadTask = new LoadPanoTask(imagePath);
                            // The thread pool executor lets this load run alongside other
                            // AsyncTasks instead of waiting in the default serial queue. loadTask
                            // keeps the reference that onDestroy cancels.
                            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                    // The break sits inside the RESULT_OK branch; a cancelled result leaves the
                    // switch anyway, because case 1 is the last case.
                    break;
                }
        }
    }

    //настраиваем окно, панель инструментов и запрашиваем разрешения
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature and the fullscreen flag must be set before setContentView, because
        // requesting a window feature after the content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);   // Hide the window title.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_viewer);

        // инициализируем панель задач с помощью androidx
        Toolbar toolbar = (Toolbar) findViewById(R.id.viewer_toolbar);
        // The toolbar becomes the support action bar, which is what hideControlsDelayed finds
        // through getSupportActionBar.
        setSupportActionBar(toolbar);
        ActionBar topBar = getSupportActionBar();
        if (topBar != null) {
            topBar.setDisplayShowTitleEnabled(false);
            topBar.setDisplayHomeAsUpEnabled(false);
        }

        // Запрашиваем необходимые разрешения во время выполнения в Android M и выше
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Below M the permission comes with installation. From M on, when a rationale should
            // be shown, the dialog's OK button is handled by PermissionDialogListener; otherwise
            // the request goes out directly. onOptionsItemSelected checks again each time, so a
            // denial only keeps the picker from opening.
            if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                if(shouldShowRequestPermissionRationale(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(this);
                    adb.setTitle(R.string.perm_tile)
                            .setMessage(getString(R.string.perm_body))
                            .setPositiveButton(R.string.ok, new PermissionDialogListener(this));
                    AlertDialog alertDialog = adb.create();
                    alertDialog.show();
                }
                else {
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 19);
                }
            }
        }
        // Adjust visibility of viewing controls on viewer touch
        CustomLayout layout = (CustomLayout)findViewById(R.id.content_holder);
        // The views found here are used by onPause, onResume, onDestroy and LoadPanoTask, so they
        // must exist in activity_viewer. The listener set below must be a TouchInterceptListener,
        // because CustomLayout casts it to that type on every intercepted touch.
        panoView = (VrPanoramaView)findViewById(R.id.pano_view);
        progressBar = (ProgressBar)findViewById(R.id.viewer_circular_progressbar);

        //устанавливаем слушатель
        layout.setOnTouchIntercepted(new TouchInterceptListener(this));
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        //сразу же при запуске Делаем плавное исчезновение
        hideControlsDelayed(5000);
    }

    //показываем панель и планируем её скрытие через delayMillis
    public final void hideControlsDelayed(int delayMillis) {
        // Removing the pending runnable first means repeated touches keep pushing the hide time
        // back, and this method leaves at most one hide queued on the handler.
        handler.removeCallbacks(hideControlsRunnable);
        ActionBar topBar = getSupportActionBar();
        // The bar is shown only when it is hidden, so calling this on every touch does no
        // redundant work.
        if (topBar != null && !topBar.isShowing()) {
            topBar.show();
        }
        handler.postDelayed(hideControlsRunnable, delayMillis);
    }

    //освобождаем ресурсы
    @Override
    public void onDestroy() {
        // Cancelling a running task keeps its onPostExecute from running after the activity and
        // its views are gone.
        if(loadTask != null)
            loadTask.cancel(true);
        // panoView is shut down before super.onDestroy, while the activity is still intact.
        panoView.shutdown();
        super.onDestroy();
    }

    //загружаем содержимое для панели
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.viewer_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    //обработка нажатия на иконку галереи
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.open_gallery:
                // Below Android M the flag stays true, because runtime permission checks start
                // there.
                boolean permission_granted = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        permission_granted = false;
                    }
                }
                if(permission_granted) {
                    // Open the document picker for images
                    Intent galleryIntent = new Intent();
                    galleryIntent.setType("image/*");
                    galleryIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                    galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    galleryIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                    startActivityForResult(galleryIntent, 1);
                }

                // The item counts as handled even when the permission is missing, in which case
                // nothing visible happens.
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {
        // Rendering pauses first, and resumed is cleared after super.onPause. From then on, a load
        // result is stored in pendingUiAction instead of running.
        panoView.pauseRendering();
        super.onPause();
        resumed = false;
    }

    @Override
    public void onResume() {
        // resumed stays false through onResume and becomes true only in onPostResume.
        panoView.resumeRendering();
        super.onResume();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        // Setting the flag before running the waiting action means later results run directly. The
        // waiting action runs at once on the UI thread and is cleared so it cannot run twice.
        resumed = true;
        // Run any pending UI changes
        if(pendingUiAction != null) {
            runOnUiThread(pendingUiAction);
            pendingUiAction = null;
        }
    }
}
