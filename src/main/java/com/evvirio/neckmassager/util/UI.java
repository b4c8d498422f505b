/*
 * Static UI helpers for activities: progress and status HUDs, toasts, confirm dialogs, resource
 * and theme lookups, and settings redirects. The checkOrGoto methods combine Features checks with
 * alert dialogs that open a system settings screen. Results from those screens come back to the
 * activity under the given request code.
 */
package com.evvirio.neckmassager.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.util.TypedValue;
import android.widget.Toast;

import androidx.annotation.ColorRes;
import androidx.annotation.StringRes;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evvirio.neckmassager.R;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.IconicsSize;
import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.mikepenz.iconics.typeface.library.materialdesigniconic.MaterialDesignIconic;
import com.mikepenz.iconics.view.IconicsImageView;

import java.io.InputStream;

import kotlin.Unit;

public class UI {
  /**
   * show progress
   *
   * @return KProgressHUD
   */
  public static KProgressHUD showProgressHud(Context context, @StringRes int msgId) {
    Resources resources = context.getResources();
    // Not cancellable by the user, so the caller must keep the returned HUD and dismiss it.
    return KProgressHUD.create(context)
        .setCancellable(false)
        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
        .setBackgroundColor(resources.getColor(R.color.hudBgColor))
        .setLabel(resources.getString(msgId))
        .show();
  }

  /**
   * status
   *
   * @return KProgressHUD
   */
  public static KProgressHUD showStatusHud(Context context, IIcon iconic, @ColorRes int color, @StringRes int msgId) {
    Resources resources = context.getResources();
    // Builds a 50dp icon view tinted with the given colour resource and uses it in place of the
    // spinner.
    IconicsDrawable iconicsDrawable = new IconicsDrawable(context)
        .icon(iconic)
        .size(IconicsSize.dp(50));
    IconicsImageView imageView = new IconicsImageView(context);
    imageView.setIcon(iconicsDrawable);
    imageView.setColorFilter(resources.getColor(color));

    // Unlike the progress HUD, the user can dismiss this one.
    return KProgressHUD.create(context)
        .setCancellable(true)
        .setCustomView(imageView)
        .setBackgroundColor(resources.getColor(R.color.hudBgColor))
        .setLabel(resources.getString(msgId))
        .setCancellable(true)
        .show();
  }

  public static KProgressHUD showErrorHud(Context context, @StringRes int msgId) {
    return showStatusHud(context, MaterialDesignIconic.Icon.gmi_close_circle_o, R.color.hudErrorColor, msgId);
  }

  public static KProgressHUD showSuccessHud(Context context, @StringRes int msgId) {
    return showStatusHud(context, GoogleMaterial.Icon.gmd_check_circle, R.color.hudSuccessColor, msgId);
  }

  public static void toast(Context context, @StringRes int msgId) {
    // Resolves the string resource first, then shows it through the String overload as a short
    // toast.
    toast(context, context.getResources().getString(msgId));
  }

  public static void toast(Context context, String msg) {
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
  }

  public static void alert(Context context, @StringRes int titleId, @StringRes int contentId,
                           Function<MaterialDialog> positive, Function<MaterialDialog> negative) {
    // The confirm button is always added. A null positive callback means a tap runs no callback.
    MaterialDialog materialDialog = new MaterialDialog(context, MaterialDialog.getDEFAULT_BEHAVIOR())
        .title(titleId, null)
        .message(contentId, null, null)
        .positiveButton(R.string.confirm, null, materialDialog1 -> {
          if (positive != null) positive.run(materialDialog1);
          // The dialog library's click lambdas must return Kotlin's Unit, hence the explicit
          // Unit.INSTANCE.
          return Unit.INSTANCE;
        });
    // Without a negative callback, no cancel button is added, so both shorter overloads show a
    // confirm-only dialog.
    if (negative != null) {
      materialDialog.negativeButton(R.string.cancel, null, materialDialog1 -> {
        negative.run(materialDialog1);
        return Unit.INSTANCE;
      });
    }
    materialDialog.show();
  }

  public static void alert(Context context, @StringRes int titleId, @StringRes int contentId, Function<MaterialDialog> positive) {
    alert(context, titleId, contentId, positive, null);
  }

  public static void alert(Context context, @StringRes int titleId, @StringRes int contentId) {
    alert(context, titleId, contentId, null, null);
  }

  public static TypedArray getResArray(Context context, int id) {
    // The returned TypedArray should be recycled by the caller once read.
    return context.getResources().obtainTypedArray(id);
  }

  public static int getAttributeValue(Context context, int attr) {
    TypedValue typedValue = new TypedValue();
    // With resolveRefs set to false, an attribute that points to a resource yields that resource's
    // id in data, not the resolved value.
    context.getTheme().resolveAttribute(attr, typedValue, false);
    return typedValue.data;
  }

  public static Bitmap readBitmap(Context context, int resId) {
    BitmapFactory.Options opt = new BitmapFactory.Options();
    // RGB_565 uses 2 bytes per pixel and has no alpha. A 100×100 image therefore takes 20,000
    // bytes instead of 40,000 with ARGB_8888.
    opt.inPreferredConfig = Bitmap.Config.RGB_565;
    opt.inPurgeable = true;
    opt.inInputShareable = true;
    //Get the image resources
    InputStream is = context.getResources().openRawResource(resId);
    return BitmapFactory.decodeStream(is, null, opt);
  }


  public static void gotoSetting(Activity activity, String action, int requestCode) {
    Intent intent = new Intent(action);
    // The settings screen's result arrives in the activity's onActivityResult under requestCode.
    activity.startActivityForResult(intent, requestCode);
  }

  public static void gotoLocationSetting(Activity activity, int requestCode) {
    gotoSetting(activity, Settings.ACTION_LOCATION_SOURCE_SETTINGS, requestCode);
  }

  public static void gotoBluetoothSetting(Activity activity, int requestCode) {
    gotoSetting(activity, Settings.ACTION_BLUETOOTH_SETTINGS, requestCode);
  }

  /**
   * Checks isLocationEnabled directly, so the API-level shortcut in isLocationSatisfied does not
   * apply. The false result is returned while the dialog is still showing, before the user chooses
   * anything.
   */
  public static boolean checkOrGotoLocation(Activity activity, int requestCode) {
    if (!Features.isLocationEnabled(activity)) {
      alert(activity, R.string.need_location_title, R.string.need_location_msg, dialog -> gotoLocationSetting(activity, requestCode));
      return false;
    }

    return true;
  }

  public static boolean checkOrGotoBluetooth(Activity activity, int requestCode) {
    // Returns false while the dialog waits. Confirming opens the Bluetooth settings screen.
    if (!Features.isBluetoothEnabled(activity)) {
      alert(activity, R.string.need_open_bluetooth_title, R.string.need_open_bluetooth_msg, dialog -> {
        gotoBluetoothSetting(activity, requestCode);
      });
      return false;
    }

    return true;
  }

  /**
   * A one-method callback, so dialog button handlers can be passed as lambdas.
   */
  public interface Function<T> {
    void run(T t);
  }
}
