/*
 * Launcher screen that shows the user's pictures in a grid or single-view fragment, with buttons
 * to take a photo, edit one picked picture or build a collage from several. The view mode is saved
 * in preferences, and the picture fragment is added only after read-storage permission is granted.
 * Activity results form chains: capture leads to edit, gallery pick leads to edit, edit leads to
 * the share page, and multi-pick leads to GridEditActivity. The detail and share pages are placed
 * over android.R.id.content and each is tied to an action mode; ending that mode removes the page
 * and clears mActionMode.
 */
package kx.photo.editor.effect.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.photoeditor.effecttools.R;
import com.umeng.analytics.MobclickAgent;

import vendor.sdk.hue.core.encoded.AppInitializer;

import java.io.File;
import java.util.ArrayList;

import kx.photo.editor.effect.config;
import kx.photo.editor.effect.grid.GridEditActivity;
import kx.photo.editor.effect.util.DateUtil;

import net.coocent.android.xmlparser.GiftEntity;
import net.coocent.android.xmlparser.LoadAppInfoListener;
import net.coocent.android.xmlparser.PromotionSDK;
import net.coocent.kximagefilter.filtershow.FilterShowActivity;

import picture.image.photo.gallery.folder.CCGallery;

public class NewLauncherActivity extends AppCompatActivity implements
        AdapterView.OnItemClickListener, ModeCallback,
        LauncherPicDetailFragment.OnPicDetailActionListener,
        SharePage.OnSharePageGoHomeListener, LoadAppInfoListener {

    /**
     * Request codes for startActivityForResult, matched in onActivityResult.
     */
    private static final int RESULT_CAPTURE_IMAGE = 1;
    private static final int RESULT_EDIT_PIC = 2;
    private static final int RESULT_OPEN_GALLERY = 3;
    private static final int RESULT_MULTI_PICKED_GALLERY = 4;
    private static final int RESULT_EDIT_GRID = 5;
    /**
     * The two values stored under KEY_VIEW_MODE; they pick the fragment in onCreate and which menu
     * switch is visible.
     */
    private static final int VIEW_MODE_GRID = 1;
    private static final int VIEW_MODE_SINGLE = 2;

    private static final String KEY_VIEW_MODE = "view_mode";
    /**
     * Saved-state key for the camera file name, which onActivityResult needs in order to rebuild
     * the photo's path.
     */
    private static final String KEY_PIC_NAME_FROM_CAMERA = "pic_name_from_camera";

    private FragmentManager mFragmentManager;
    private int mViewMode;
    private String mPicNameFromCamera;
    /**
     * The action mode of the open detail or share page, or null once its onDestroyActionMode has
     * run.
     */
    private ActionMode mActionMode;

    /**
     * Only the storage code is checked in onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION_STORAGE = 101;
    private static final int REQUEST_PERMISSION_CAMERA = 102;

    /**
     * Tags let the action mode callbacks find the page they must remove.
     */
    private static final String FRAGEMENT_TAG_PIC_DETAIL = "pic_detail";

    private static final String FRAGEMENT_TAG_SHARE = "share";

    /**
     * A preferences file private to this activity; it holds only the view mode.
     */
    private SharedPreferences mSharedPrefs;

    /**
     * Interstitial shown before gallery picking for edit; its listener opens the gallery once the
     * ad is closed.
     */
    private InterstitialAd mEditInterstitial;

    private MenuItem mMenuItemGrid;

    private MenuItem mMenuItemSingle;

    /**
     * Hint whose visibility onLoadEditedRes switches.
     */
    private TextView mHasResHint;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        // The camera may outlive this activity, so the photo's name is kept for its result.
        if (null != savedInstanceState) {
            mPicNameFromCamera = savedInstanceState.getString(KEY_PIC_NAME_FROM_CAMERA);
        }
        // 初始化广告推广sdk
        PromotionSDK.Init(this, this,
                "http://www.promo.example/promotion/photogift/");
        // Passing this as listener makes the loaded app list arrive in onAppInfoLoaded, which
        // refreshes the gift icon in the menu.
        PromotionSDK.starAppInfoLoadTask();

        // Sets the toolbar as action bar, which the later options menu and action modes depend on.
        initView();

        mSharedPrefs = getPreferences(Context.MODE_PRIVATE);
        // Grid mode is the default when nothing has been saved.
        mViewMode = mSharedPrefs.getInt(KEY_VIEW_MODE, VIEW_MODE_GRID);

        mFragmentManager = getSupportFragmentManager();
        // Without permission no picture fragment is added here. It comes from
        // onRequestPermissionsResult after the user grants access, and that path always uses grid
        // mode.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission
                .READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // 如果没有访问SDCARD的权限，需要在这里进行权限申请
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // Shown when the platform says a rationale is due; OK repeats the request and Exit
                // closes the activity.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.no_permission);
                builder.setMessage(R.string.no_permission_sum);
                builder.setPositiveButton(R.string.ok, new DialogInterface
                        .OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(
                                NewLauncherActivity.this,
                                new String[] {Manifest.permission
                                        .READ_EXTERNAL_STORAGE},
                                REQUEST_PERMISSION_STORAGE);
                    }
                });
                builder.setNegativeButton(R.string.exit, new DialogInterface
                        .OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                builder.create().show();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission
                                .READ_EXTERNAL_STORAGE},
                        REQUEST_PERMISSION_STORAGE);
            }

        } else {
            // When the saved value is neither 1 nor 2, f stays null and the container is left
            // empty.
            Fragment f = null;
            if (mViewMode == VIEW_MODE_GRID) {
                f = LauncherFragmentGridMode.getInstance();
            } else if (mViewMode == VIEW_MODE_SINGLE) {
                f = LauncherFragmentSingleViewMode.getInstance();
            }
            if (null != f) {
                FragmentTransaction ft = mFragmentManager.beginTransaction();
                ft.replace(R.id.picture_container, f);
                ft.commit();
            }
        }
        // 初始化插屏广告
        mEditInterstitial = new InterstitialAd(this);
        mEditInterstitial.setAdUnitId("YOUR_AD_UNIT_ID");
        AdRequest adRequest = new AdRequest.Builder().build();
        mEditInterstitial.loadAd(adRequest);
        // Closing the ad goes on to the gallery pick, so the edit button's flow continues after
        // the ad.
        mEditInterstitial.setAdListener(new AdListener(){
            public void onAdClosed(){
                CCGallery.pickImageFromGallery(NewLauncherActivity.this,
                        RESULT_OPEN_GALLERY);
                super.onAdClosed();
            }
        });

        AppInitializer.init(this);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
            @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (REQUEST_PERMISSION_STORAGE == requestCode) {
            // An empty result array means the request was interrupted, and that is treated like a
            // denial.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 如果用户允许了权限，创建图库显示
                LauncherFragmentGridMode f = LauncherFragmentGridMode.
                        getInstance();
                FragmentTransaction ft = mFragmentManager.beginTransaction();
                ft.replace(R.id.picture_container, f);
                // commitAllowingStateLoss lets the transaction go through even if the state has
                // already been saved, where commit would throw.
                ft.commitAllowingStateLoss();
            } else {
                // 没有用户没有允许，给出提示区获取SDCARD的权限
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);
                builder.setTitle(R.string.apply_permission);
                builder.setIcon(R.mipmap.logo);
                builder.setMessage(R.string.no_permission_sum);
                builder.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // OK requests again only while a rationale is still allowed. Otherwise the
                        // dialog just closes and nothing is shown.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(
                                NewLauncherActivity.this,
                                Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            ActivityCompat.requestPermissions(
                                    NewLauncherActivity.this,
                                    new String[] {Manifest.permission
                                            .READ_EXTERNAL_STORAGE},
                                    REQUEST_PERMISSION_STORAGE);
                        }
                    }
                });
                builder.setNegativeButton(R.string.exit,
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                builder.create().show();
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode,
            final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for every request code.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            // 从相机拍照返回回调
            case RESULT_CAPTURE_IMAGE:
                // Rebuilds the same path openCamera gave the camera, from config.getPath() and the
                // saved file name.
                String path = config.getPath() + "/"
                        + mPicNameFromCamera;
                startEditIntent(Uri.fromFile(new File(path)));
                //更新相册数据，否则无法获取数据库更新
                MediaScannerConnection.scanFile(this, new String[] {path},
                        new String[] {"image/*"},
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });
                break;
            // 编辑图片之后回调
            case RESULT_EDIT_PIC:
                // The edited image's URI is passed to the share page as a string.
                Uri resultData = data.getData();
                if (null != resultData) {
                    showSharePage(resultData.toString());
                }
                break;
            // 打开图库之后回调
            case RESULT_OPEN_GALLERY:
                if (data != null) {
                    startEditIntent(data.getData());
                }
                break;
             // 网格模型下图库多选之后回调
            case RESULT_MULTI_PICKED_GALLERY:
                if (data != null) {
                    // Reuses the picker's result intent with its extras, redirected to
                    // GridEditActivity.
                    data.setClass(this, GridEditActivity.class);
                    startActivityForResult(data, RESULT_EDIT_GRID);
                }
                break;
             // 网格模型下编辑完成之后回调
            case RESULT_EDIT_GRID:
                break;
            default:
                break;
            }
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gift = menu.findItem(R.id.ml_menu_gift);
        // Runs each time the menu is prepared, so invalidateOptionsMenu in onAppInfoLoaded brings
        // in the loaded gift icon.
        gift.setIcon(PromotionSDK.getGiftIconForActionBar());
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // 获取网格模式和单选模式按钮的句柄，便于状态切换时便捷操作
        mMenuItemGrid = menu.findItem(R.id.action_grid);
        mMenuItemSingle = menu.findItem(R.id.action_single);
        // 根据视图模式对这两个按钮进行显示/隐藏切换
        if (mViewMode == VIEW_MODE_GRID) {
            mMenuItemGrid.setVisible(false);
            mMenuItemSingle.setVisible(true);
        } else if (mViewMode == VIEW_MODE_SINGLE) {
            mMenuItemGrid.setVisible(true);
            mMenuItemSingle.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean ret = false;
        int id = item.getItemId();
        switch (id) {
        case R.id.ml_menu_gift:
          //显示礼物盒界面
          PromotionSDK.showInterstitialAd(4);
          ret = true;
          break;
        case R.id.action_single:
            // 切换网格模式至单选模式
            LauncherFragmentSingleViewMode f =
                    LauncherFragmentSingleViewMode.getInstance();
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            ft.replace(R.id.picture_container, f);
            ft.commit();
            mViewMode = VIEW_MODE_SINGLE;

            mMenuItemGrid.setVisible(true);
            mMenuItemSingle.setVisible(false);

            SharedPreferences.Editor editor = mSharedPrefs.edit();
            editor.putInt(KEY_VIEW_MODE, VIEW_MODE_SINGLE);
            editor.commit();
            ret = true;
            break;
        case R.id.action_grid:
            // 切换单选模式到网格模式
            LauncherFragmentGridMode f1 =
                    LauncherFragmentGridMode.getInstance();
            FragmentTransaction ft1 =
                    mFragmentManager.beginTransaction();
            ft1.replace(R.id.picture_container, f1);
            ft1.commit();
            mViewMode = VIEW_MODE_GRID;

            mMenuItemGrid.setVisible(false);
            mMenuItemSingle.setVisible(true);

            SharedPreferences.Editor editor1 = mSharedPrefs.edit();
            editor1.putInt(KEY_VIEW_MODE, VIEW_MODE_GRID);
            editor1.commit();
            ret = true;
            break;
        default:
            break;
        }

        return ret;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics session tracking is paired between onResume and onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so whether the activity closes is left to
        // PromotionSDK.exitWithRate.
        PromotionSDK.exitWithRate();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the camera file name in case the activity is re-created before the capture result
        // arrives.
        outState.putString(KEY_PIC_NAME_FROM_CAMERA, mPicNameFromCamera);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setLogo(R.drawable.logo);
        toolbar.setTitle(getTitle());
        setSupportActionBar(toolbar);
        // Looked up once, so onLoadEditedRes can switch it later.
        mHasResHint = (TextView) findViewById(R.id.no_res_hint);

    }

    /**
     * 打开相机拍照.
     */
    private void openCamera() {
        File file = new File(config.getPath());
        // The name is chosen before launch and kept in a field and in saved state for
        // onActivityResult.
        mPicNameFromCamera = DateUtil.getPhotoFileName();
        if (!file.exists()) {
            // mkdir creates only the last directory level, so the parent must already exist.
            file.mkdir();
        }
        Intent imageCaptureIntent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        Uri saveUri = Uri.fromFile(new File(file, mPicNameFromCamera));
        // EXTRA_OUTPUT makes the camera write the full image to this file instead of returning a
        // thumbnail.
        imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, saveUri);
        startActivityForResult(imageCaptureIntent,
                RESULT_CAPTURE_IMAGE);
    }

    /**
     * 启动编辑界面.
     * @param uri 需要编辑的图片Uri
     */
    private void startEditIntent(final Uri uri) {
        Intent editIntent = new Intent(this, FilterShowActivity.class);
        editIntent.setData(uri);
        // The result comes back as RESULT_EDIT_PIC, which opens the share page.
        startActivityForResult(editIntent, RESULT_EDIT_PIC);
    }

    private void showSharePage(final String imagePath) {
        Fragment sharePage = SharePage.getInstance(imagePath);
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        // Placed over the whole content area; the tag lets mSharePageModeCB remove it.
        ft.replace(android.R.id.content, sharePage, FRAGEMENT_TAG_SHARE);
        ft.commit();

        // Ending this action mode, by its home item or by the user, removes the share page.
        mActionMode = this.startSupportActionMode(mSharePageModeCB);
    }

    /**
     *
     * 处理拍照/编辑图片/选图按钮点击事件.
     * @param v 按钮 View
     */
    public void onMainBtnClicked(final View v) {
        int id = v.getId();
        switch (id) {
        case R.id.main_camera_btn:
            // 拍照按钮
            if (PackageManager.PERMISSION_GRANTED != ActivityCompat.
                    checkSelfPermission(this, Manifest.permission.CAMERA)) {
                // 如果没有相机权限，需要在这里进行权限申请
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.CAMERA},
                        REQUEST_PERMISSION_CAMERA);
            } else {
                openCamera();
            }
            break;
        case R.id.main_edit_btn:
            // 编辑按钮
            if(mEditInterstitial.isLoaded()) {
                mEditInterstitial.show();
            }
            else {
                CCGallery.pickImageFromGallery(NewLauncherActivity.this,
                        RESULT_OPEN_GALLERY);
            }
            break;
        case R.id.main_grid_btn:
            // 拼图按钮
            CCGallery.pickImageMultiFromGallery(this,
                    RESULT_MULTI_PICKED_GALLERY, 9);
            break;
        default:
            break;
        }
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // 网格模型显示图片详情页
        LauncherPicDetailFragment f =
                LauncherPicDetailFragment.getInstance(position);
        FragmentTransaction ft =
                mFragmentManager.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(android.R.id.content, f, FRAGEMENT_TAG_PIC_DETAIL);
        ft.commit();

        // Ending this mode, including through onPictureDetailPageNeedFinish, removes the detail
        // page.
        mActionMode = this.startSupportActionMode(mPicDetailActionModeCB);
    }

    private ActionMode.Callback mPicDetailActionModeCB =
            new ActionMode.Callback() {

        @Override
        public boolean onPrepareActionMode(final ActionMode mode,
                final Menu menu) {
            // Returning false means the menu was not changed.
            return false;
        }

        @Override
        public void onDestroyActionMode(final ActionMode mode) {
            // The tag lookup returns null when the page is already gone, and then the removal is
            // skipped.
            Fragment picDetail =
                    mFragmentManager.findFragmentByTag(FRAGEMENT_TAG_PIC_DETAIL);
            if (null != picDetail) {
                FragmentTransaction ft = mFragmentManager.beginTransaction();
                ft.remove(picDetail);
                ft.setTransition(
                        FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                ft.commit();
            }
            mActionMode = null;
        }

        @Override
        public boolean onCreateActionMode(final ActionMode mode,
                final Menu menu) {
            // Returning true lets the mode start; false would abort it.
            return true;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode,
                final MenuItem item) {
            return false;
        }
    };

    private ActionMode.Callback mSharePageModeCB = new ActionMode.Callback() {

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            Fragment sharePage = mFragmentManager.findFragmentByTag(
                    FRAGEMENT_TAG_SHARE);
            if (null != sharePage) {
                FragmentTransaction ft = mFragmentManager.beginTransaction();
                // Sets only an exit animation, which plays as the share page is removed.
                ft.setCustomAnimations(0, R.anim.image_slide_out_right);
                ft.remove(sharePage);
                ft.commit();
            }
            mActionMode = null;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // A custom view replaces the default action mode title area.
            View customView = getLayoutInflater().inflate(
                    R.layout.launcher_share_mode, null);
            mode.setCustomView(customView);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean ret = false;
            int id = item.getItemId();
            if (R.id.action_home == id) {
                // Finishing the mode runs onDestroyActionMode, which removes the share page.
                mActionMode.finish();
                ret = true;
            }
            return ret;
        }
    };


    @Override
    public void onLoadEditedRes(boolean hasRes) {
        if (hasRes) {
            // The hint is shown only when no edited picture was loaded.
            mHasResHint.setVisibility(View.GONE);
        } else {
            mHasResHint.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPictureEdit(Uri uri) {
        // Edits from the detail page follow the same edit-then-share chain as gallery picks.
        startEditIntent(uri);
    }

    @Override
    public void onPictureDeleted() {
    }

    @Override
    public void onPictureDetailPageNeedFinish() {
        // Ending the mode runs mPicDetailActionModeCB.onDestroyActionMode, which removes the
        // emptied detail page.
        mActionMode.finish();
    }

    @Override
    public void onSharePageReturn(boolean isShared) {
    }

    @Override
    public void onAppInfoLoaded(ArrayList<GiftEntity> result) {
        // Passes the loaded app list to the SDK and rebuilds the menu so the gift icon updates.
        PromotionSDK.InitAppInfoList(result);
        invalidateOptionsMenu();
    }
}
