/*
 * Shows one decoded or created code: it reads the intent extras, classifies the raw text with
 * BarcodeUtils.parseBarcode and turns the result into a title, an icon and up to five action
 * buttons, then displays the code image. onCreate runs initContext, initViews, populateResult and
 * setupClickListeners in that order, because each step uses fields the earlier ones fill.
 * populateResult stores the action code for each button slot and the parsed result in fields, and
 * the click listeners read them when tapped and pass them to BarcodeUtils.handleAction. Picking a
 * new color re-renders the image and writes the color back to the scanned, created and favorites
 * history lists under the same id. Saving the image goes through a storage-permission request, and
 * it may also go through a document-picker result whose output stream waits in a field until the
 * save runs.
 */
package com.syderix.qrcode.scanner.reader.free.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.syderix.qrcode.scanner.reader.free.R;
import app.constants.BarcodeConstants;
import app.history.HistoryList;
import app.history.HistoryList.HistoryType;
import app.storage.HistoryStore;

import com.syderix.qrcode.scanner.reader.free.utility.AdManager;
import com.syderix.qrcode.scanner.reader.free.utility.BarcodeBitmapTask;
import com.syderix.qrcode.scanner.reader.free.utility.BarcodeUtils;
import com.syderix.qrcode.scanner.reader.free.utility.CodeLabel;
import com.syderix.qrcode.scanner.reader.free.utility.GradientColorPicker;
import com.syderix.qrcode.scanner.reader.free.utility.ResizingImageView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pes.androidmaterialcolorpickerdialog.ColorPicker;
import com.pes.androidmaterialcolorpickerdialog.ColorPickerCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Nothing is read back from savedInstanceState, so a recreated instance rebuilds the whole screen
 * from its intent extras again.
 */
public class ResultActivity extends AppCompatActivity {

  /**
   * Set to this activity in initContext. It is used where a window-bound context is needed:
   * dialogs, permission requests, the color pickers, sharing and action handling.
   */
  private Activity activity;
  /**
   * Application context, used for the dark-mode check, toasts, the clipboard and history storage,
   * none of which need a window.
   */
  private Context context;

  private TextView resultText;
  /**
   * Shows the code bitmap, which is either decoded from a stored file or rendered by
   * BarcodeBitmapTask in loadQrImage.
   */
  ResizingImageView qrCodeImage;
  private TextView typeLabel;
  private TextView titleText;

  private ImageView actionIcon;
  private ImageView resultIcon;
  private ImageView colorCodeIcon;
  private ImageView saveCodeIcon;
  private ImageView shareCodeIcon;
  private ImageView copyResultIcon;
  private ImageView shareResultIcon;
  private ImageView action1Icon;
  private ImageView action2Icon;
  private ImageView action3Icon;
  private ImageView action4Icon;
  private ImageView action5Icon;

  TextView action1Text;
  TextView action2Text;
  TextView action3Text;
  TextView action4Text;
  TextView action5Text;

  LinearLayout colorLayout;
  LinearLayout saveLayout;
  LinearLayout shareQrLayout;
  LinearLayout copyLayout;
  LinearLayout shareLayout;
  LinearLayout action1Layout;
  LinearLayout action2Layout;
  LinearLayout action3Layout;
  LinearLayout action4Layout;
  LinearLayout action5Layout;
  private LinearLayout imageResultLayout;

  /**
   * Bitmap last placed in qrCodeImage. Sharing and saving use it, so it stays null until a file
   * decode succeeds or a render listener fires.
   */
  private Bitmap qrBitmap;

  /**
   * History entry id from the extras. saveSolidColor and saveGradientColor write the new color
   * under this id.
   */
  String currentId;
  /**
   * Shown as-is in typeLabel and passed to BarcodeBitmapTask with the text to render.
   */
  String currentType;
  /**
   * Raw decoded content. It is parsed, searched with the field regexes below and handed to every
   * action handler alongside the shown label.
   */
  String resultString;
  /**
   * Stored image path from the extras. A null value or the literal "empty" means the image must be
   * rendered, and a real path also hides the recolor button.
   */
  String imageFile;
  /**
   * Action codes from BarcodeConstants, one per button slot. Each slot's layout is made visible
   * only in the branch that assigns its code, and a slot that is never assigned keeps 0 and stays
   * hidden.
   */
  private int primaryActionType;
  private int secondaryActionType;
  private int action3Type;
  private int action4Type;
  private int action5Type;
  /**
   * Solid-color dialog created once in initViews and reused every time the solid option is chosen.
   */
  ColorPicker colorPicker;
  Toolbar toolbar;
  /**
   * Defaults to true when extras exist, and only an isStoreImage_ extra can change it. It stays
   * null when the intent has no extras, but it is only read inside that same branch.
   */
  Boolean storeImage;
  int pendingCount = 0;
  int retryCount = 0;
  /**
   * Output stream opened on a Uri in onActivityResult. saveImage hands it to
   * BarcodeUtils.saveImage and then clears the field, so a later save does not pick up a stream
   * from an earlier request.
   */
  OutputStream outputStream = null;
  /**
   * Result of parsing resultString. Its code selects the branch in populateResult and is passed to
   * every action handler.
   */
  CodeLabel parsedResult;

  /**
   * Without write permission this only requests it under code 445, and onRequestPermissionsResult
   * calls back here once it is granted. With permission it passes resultString, qrBitmap and any
   * pending outputStream to BarcodeUtils.saveImage. A stream set by onActivityResult therefore
   * survives a permission round trip before being used.
   */
  private void saveImage() {
    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(activity,
          new String[] {
              Manifest.permission.WRITE_EXTERNAL_STORAGE
          }, 445);
    } else {
      BarcodeUtils.saveImage(activity, resultString, qrBitmap, outputStream);
      outputStream = null;
    }
  }

  /**
   * Fills the store slots 3 to 5 for product barcodes from the locale's country code; only the
   * barcode branch of populateResult calls it. Slot 3 is the same store for every listed country,
   * while slots 4 and 5 vary. For example "FR" shows slots 3 and 4, "GB" shows all three, and an
   * unlisted code such as "CH" leaves all three hidden.
   */
  private void setupActionsForCountry() {
    // The country comes from the resource configuration's locale, so it follows the device's
    // locale setting rather than where the device is.
    switch (context.getResources().getConfiguration().locale.getCountry()) {
      // Every country in this group gets slots 3 and 4 only, and slot 5 stays hidden.
      case "AE":
      case "BG":
      case "ES":
      case "FR":
      case "GR":
      case "ID":
      case "IT":
      case "KR":
      case "MX":
      case "NL":
      case "PL":
      case "PT":
      case "SG":
      case "TR":
        action3Layout.setVisibility(View.VISIBLE);
        action3Type = BarcodeConstants.ACTION_AMAZON;
        action3Icon.setVisibility(View.VISIBLE);
        action3Icon.setImageResource(R.drawable.ic_amazon);
        action3Text.setText(R.string.action_amazon);
        action4Layout.setVisibility(View.VISIBLE);
        action4Type = BarcodeConstants.ACTION_EBAY;
        action4Icon.setVisibility(View.VISIBLE);
        action4Icon.setImageResource(R.drawable.ic_ebay);
        action4Text.setText(R.string.action_ebay);
        break;
      // Same slots 3 and 4 as above, plus a country-specific store in slot 5. Most of the
      // single-country cases below repeat this pattern with a different slot-5 action.
      case "AU":
        action3Layout.setVisibility(View.VISIBLE);
        action3Type = BarcodeConstants.ACTION_AMAZON;
        action3Icon.setVisibility(View.VISIBLE);
        action3Icon.setImageResource(R.drawable.ic_amazon);
        action3Text.setText(R.string.action_amazon);
        action4Layout.setVisibility(View.VISIBLE);
        action4Type = BarcodeConstants.ACTION_EBAY;
        action4Icon.setVisibility(View.VISIBLE);
        action4Icon.setImageResource(R.drawable.ic_ebay);
        action4Text.setText(R.string.action_ebay);
        action5Layout.setVisibility(View.VISIBLE);
        action5Type = BarcodeConstants.ACTION_WOOLWORTHS;
        action5Icon.setVisibility(View.VISIBLE);
        action5Icon.setImageResource(R.drawable.ic_woolworths);
        action5Text.setText(R.string.action_woolworths);
        break;
      case "BR":
        action3Layout.setVisibility(View.VISIBLE);
        action3Type = BarcodeConstants.ACTION_AMAZON;
        action3Icon.setVisibility(View.VISIBLE);
        action3Icon.setImageResource(R.drawable.ic_amazon);
        action3Text.setText(R.string.action_amazon);
        action4Layout.setVisibility(View.VISIBLE);
        action4Type = BarcodeConstants.ACTION_EBAY;
        action4Icon.setVisibility(View.VISIBLE);
        action4Icon.setImageResource(R.drawable.ic_ebay);
        action4Text.setText(R.string.action_ebay);
        action5Layout.setVisibility(View.VISIBLE);
        action5Type = BarcodeConstants.ACTION_MERCADO_LIVRE;
        action5Icon.setVisibility(View.VISIBLE);
        action5Icon.setImageResource(R.drawable.ic_mercado_livre);
        action5Text.setText(R.string.action_mercado_livre);
        break;
      case "CA":
      case "US":
        action3Layout.setVisibility(View.VISIBLE);
        action3Type = BarcodeConstants.ACTION_AMAZON;
        action3Icon.setVisibility(View.VISIBLE);
        action3Icon.setImageResource(R.drawable.ic_amazon);
        action3Text.setText(R.string.action_amazon);
        action4Layout.setVisibility(View.VISIBLE);
        action4Type = BarcodeConstants.ACTION_EBAY;
        action4Icon.setVisibility(View.VISIBLE);
        action4Icon.setImageResource(R.drawable.ic_ebay);
        action4Text.setText(R.string.action_ebay);
        action5Layout.setVisibility(View.VISIBLE);
        action5Type = BarcodeConstants.ACTION_WALMART;
        action5Icon.setVisibility(View.VISIBLE);
        action5Icon.setImageResource(R.drawable.ic_walmart);
        action5Text.setText(R.string.action_walmart);
        break;
      case "CN":
        action3Layout.setVisibility(View.VISIBLE);
        action3Type = BarcodeConstants.ACTION_AMAZON;
        action3Icon.setVisibility(View.VISIBLE);
        action3Icon.setImageResource(R.drawable.ic_amazon);
        action3Text.setText(R.string.action_amazon);
        action4Layout.setVisibility(View.VISIBLE);
        action4Type = BarcodeConstants.ACTION_EBAY;
        action4Icon.setVisibility(View.VISIBLE);
        action4Icon.setImageResource(R.drawable.ic_ebay);
        action4Text.setText(R.string.action_ebay);
        action5Layout.setVisibility(View.VISIBLE);
        action5Type = BarcodeConstants.ACTION_TAOBAO;
        action5Icon.setVisibility(View.VISIBLE);
        action5Icon.setImageResource(R.drawable.ic_taobao);
        action5Text.setText(R.string.action_taobao);
        break;
      case "DE":
        action3Layout.setVisibility(View.VISIBLE);
        action3Type = BarcodeConstants.ACTION_AMAZON;
        action3Icon.setVisibility(View.VISIBLE);
        action3Icon.setImageResource(R.drawable.ic_amazon);
        action3Text.setText(R.string.action_amazon);
        action4Layout.setVisibility(View.VISIBLE);
        action4Type = BarcodeConstants.ACTION_EBAY;
        action4Icon.setVisibility(View.VISIBLE);
        action4Icon.setImageResource(R.drawable.ic_ebay);
        action4Text.setText(R.string.action_ebay);
        action5Layout.setVisibility(View.VISIBLE);
        action5Type = BarcodeConstants.ACTION_OTTO;
        action5Icon.setVisibility(View.VISIBLE);
        action5Icon.setImageResource(R.drawable.ic_otto);
        action5Text.setText(R.string.action_otto);
        break;
      case "GB":
        action3Layout.setVisibility(View.VISIBLE);
        action3Type = BarcodeConstants.ACTION_AMAZON;
        action3Icon.setVisibility(View.VISIBLE);
        action3Icon.setImageResource(R.drawable.ic_amazon);
        action3Text.setText(R.string.action_amazon);
        action4Layout.setVisibility(View.VISIBLE);
        action4Type = BarcodeConstants.ACTION_EBAY;
        action4Icon.setVisibility(View.VISIBLE);
        action4Icon.setImageResource(R.drawable.ic_ebay);
        action4Text.setText(R.string.action_ebay);
        action5Layout.setVisibility(View.VISIBLE);
        action5Type = BarcodeConstants.ACTION_TESCO;
        action5Icon.setVisibility(View.VISIBLE);
        action5Icon.setImageResource(R.drawable.ic_tesco);
        action5Text.setText(R.string.action_tesco);
        break;
      // Slot 4 holds a different store here than for other countries, and slot 5 stays hidden.
      case "IN":
        action3Layout.setVisibility(View.VISIBLE);
        action3Type = BarcodeConstants.ACTION_AMAZON;
        action3Icon.setVisibility(View.VISIBLE);
        action3Icon.setImageResource(R.drawable.ic_amazon);
        action3Text.setText(R.string.action_amazon);
        action4Layout.setVisibility(View.VISIBLE);
        action4Type = BarcodeConstants.ACTION_FLIPKART;
        action4Icon.setVisibility(View.VISIBLE);
        action4Icon.setImageResource(R.drawable.ic_flipkart);
        action4Text.setText(R.string.action_flipkart);
        break;
      case "JP":
        action3Layout.setVisibility(View.VISIBLE);
        action3Type = BarcodeConstants.ACTION_AMAZON;
        action3Icon.setVisibility(View.VISIBLE);
        action3Icon.setImageResource(R.drawable.ic_amazon);
        action3Text.setText(R.string.action_amazon);
        action4Layout.setVisibility(View.VISIBLE);
        action4Type = BarcodeConstants.ACTION_EBAY;
        action4Icon.setVisibility(View.VISIBLE);
        action4Icon.setImageResource(R.drawable.ic_ebay);
        action4Text.setText(R.string.action_ebay);
        action5Layout.setVisibility(View.VISIBLE);
        action5Type = BarcodeConstants.ACTION_RAKUTEN;
        action5Icon.setVisibility(View.VISIBLE);
        action5Icon.setImageResource(R.drawable.ic_rakuten);
        action5Text.setText(R.string.action_rakuten);
        break;
      // Slot 4 stays hidden and only slots 3 and 5 are shown.
      case "RU":
        action3Layout.setVisibility(View.VISIBLE);
        action3Type = BarcodeConstants.ACTION_AMAZON;
        action3Icon.setVisibility(View.VISIBLE);
        action3Icon.setImageResource(R.drawable.ic_amazon);
        action3Text.setText(R.string.action_amazon);
        action5Layout.setVisibility(View.VISIBLE);
        action5Type = BarcodeConstants.ACTION_OZON;
        action5Icon.setVisibility(View.VISIBLE);
        action5Icon.setImageResource(R.drawable.ic_ozon);
        action5Text.setText(R.string.action_ozon);
        break;
      // Only slot 3 is shown. Execution then reaches the empty default, which changes nothing.
      case "UA":
        action3Layout.setVisibility(View.VISIBLE);
        action3Type = BarcodeConstants.ACTION_AMAZON;
        action3Icon.setVisibility(View.VISIBLE);
        action3Icon.setImageResource(R.drawable.ic_amazon);
        action3Text.setText(R.string.action_amazon);
      // Any other country keeps slots 3 to 5 hidden as populateResult left them.
      default:
    }
  }

  /**
   * A path naming a file is decoded and shown directly. A null path or "empty" renders qrCodeText
   * through BarcodeBitmapTask together with currentType. A file that fails to decode falls back to
   * rendering, so a missing file still yields an image.
   */
  private void loadQrImage(String qrCodeText, String path) {
    if (path != null && !path.equals("empty")) {
      final Bitmap imageBitmap = decodeBitmap(path);
      if (imageBitmap != null) {
        qrCodeImage.setImageBitmap(imageBitmap);
        qrBitmap = imageBitmap;
      } else {
        // The recursion stops after one step, because "empty" always takes the render branch.
        loadQrImage(qrCodeText, "empty");
      }
    } else {
      // Each call builds a new task. The listener sets qrBitmap and the view together, so the
      // shared bitmap matches what is on screen.
      BarcodeBitmapTask task = new BarcodeBitmapTask();
      task.setData(qrCodeText, currentType);
      task.setListener(new BarcodeBitmapTask.BitmapReadyListener() {
        @Override
        public void onBitmapReady(Bitmap bitmap) {
          qrBitmap = bitmap;
          qrCodeImage.setImageBitmap(bitmap);
        }
      });
      // qrBitmap changes only inside the listener above, so until it fires the field keeps its
      // previous value.
      task.execute();
    }
  }

  /**
   * Reads the extras, applies the stored colors to BarcodeBitmapTask, classifies resultString and
   * sets the title, icon and action slots, then loads the image and the label. Every view field is
   * used, so initViews must have run first.
   */
  @SuppressLint("RestrictedApi")
  private void populateResult() {
    // The action bar is non-null because initViews installed the toolbar as the support action
    // bar. The up arrow it enables is handled in onOptionsItemSelected.
    getSupportActionBar().setTitle(getString(R.string.result));
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);

    Bundle bundle = getIntent().getExtras();
    // Defaults are solid black and 0 for both gradient ends. Zero doubles as "unset", because a
    // gradient is applied only when both ends are nonzero.
    int finalColorValue = Color.BLACK;
    int finalFirstCodeColorValue = 0;
    int finalSecondCodeColorValue = 0;

    if (bundle != null) {
      currentId = bundle.getString("currentID_");
      currentType = bundle.getString("currentType_");
      resultString = bundle.getString("resultStr_");
      imageFile = bundle.getString("imageFile_");
      // Storing the image is assumed unless the extra says otherwise. Boolean.parseBoolean returns
      // false for anything except a case-insensitive "true".
      storeImage = true;

      String store = bundle.getString("isStoreImage_");
      if (store != null) {
        storeImage = Boolean.parseBoolean(store);
      }

      // The value is either one integer for a solid color, such as "255", or two integers joined
      // by ';', such as "255;65280". These are the formats saveSolidColor and saveGradientColor
      // store.
      String currentResultColor = bundle.getString("currentColor_");
      if (currentResultColor != null) {
        if (currentResultColor.contains(";")) {
          // A malformed pair is ignored part by part. For example "12;" sets the first end to 12,
          // then fails on the missing second part, so the second end stays 0 and no gradient is
          // applied.
          try {
            String[] colorParts = currentResultColor.split(";");
            finalFirstCodeColorValue = Integer.parseInt(colorParts[0]);
            finalSecondCodeColorValue = Integer.parseInt(colorParts[1]);
          } catch (Exception e) {
            // could not parse
          }
        } else {
          // An unparseable single value keeps the black default.
          try {
            finalColorValue = Integer.parseInt(currentResultColor);
          } catch (Exception e) {
            // could not parse
          }
        }
      }

      // The solid color is applied even when a gradient follows. The gradient is applied only when
      // both ends parsed to nonzero values.
      BarcodeBitmapTask.setBarColor(finalColorValue);
      if (finalFirstCodeColorValue != 0 && finalSecondCodeColorValue != 0) {
        BarcodeBitmapTask.setGradient(finalFirstCodeColorValue, finalSecondCodeColorValue);
      }

      // Only the image area is hidden; loadQrImage below still runs.
      if (!storeImage) {
        imageResultLayout.setVisibility(View.GONE);
      }
    }

    // When a stored file is given, the picture shown comes from that file, so the recolor button
    // is hidden.
    if (imageFile != null && !imageFile.equals("empty")) {
      colorLayout.setVisibility(View.GONE);
    }

    String resultLabel;
    // parseBarcode supplies both the display label and the type code that chooses a branch below.
    parsedResult = BarcodeUtils.parseBarcode(resultString, activity);
    resultLabel = parsedResult.getLabel();
    // All five slots start hidden, and each branch shows only the slots whose action code it sets.
    action1Layout.setVisibility(View.GONE);
    action2Layout.setVisibility(View.GONE);
    action3Layout.setVisibility(View.GONE);
    action4Layout.setVisibility(View.GONE);
    action5Layout.setVisibility(View.GONE);
    if (parsedResult.getCode() == BarcodeConstants.TYPE_TEXT) { // plain text
      titleText.setText(R.string.result_text);
      primaryActionType = BarcodeConstants.ACTION_SEARCH;
      action1Layout.setVisibility(View.VISIBLE);
      action1Icon.setImageResource(R.drawable.ic_search_web);
      action1Text.setText(R.string.search);
    } else if (parsedResult.getCode() == BarcodeConstants.TYPE_URL) {
      titleText.setText(R.string.result_url);
      resultIcon.setImageResource(R.drawable.ic_web);
      primaryActionType = BarcodeConstants.ACTION_VISIT;
      action1Layout.setVisibility(View.VISIBLE);
      action1Icon.setImageResource(R.drawable.ic_web);
      action1Text.setText(R.string.action_visit);
    } else if (parsedResult.getCode() == BarcodeConstants.TYPE_YOUTUBE) {
      titleText.setText(R.string.result_youtube);
      resultIcon.setImageResource(R.drawable.ic_video);
      primaryActionType = BarcodeConstants.ACTION_VISIT;
      action1Layout.setVisibility(View.VISIBLE);
      action1Icon.setImageResource(R.drawable.ic_web);
      action1Text.setText(R.string.action_visit);
    } else if (parsedResult.getCode() == BarcodeConstants.TYPE_EMAIL) {
      titleText.setText(R.string.result_email);
      resultIcon.setImageResource(R.drawable.ic_email);
      primaryActionType = BarcodeConstants.ACTION_SEND_EMAIL;
      action1Layout.setVisibility(View.VISIBLE);
      action1Icon.setImageResource(R.drawable.ic_email);
      action1Text.setText(R.string.action_send_email);
    } else if (parsedResult.getCode() == BarcodeConstants.TYPE_PHONE) {
      titleText.setText(R.string.result_phone);
      resultIcon.setImageResource(R.drawable.ic_call);
      primaryActionType = BarcodeConstants.ACTION_CALL;
      secondaryActionType = BarcodeConstants.ACTION_ADD_CONTACT;
      action1Layout.setVisibility(View.VISIBLE);
      action2Layout.setVisibility(View.VISIBLE);
      action1Icon.setImageResource(R.drawable.ic_call);
      action1Text.setText(R.string.action_call);
      action2Icon.setImageResource(R.drawable.ic_contact);
      action2Text.setText(R.string.action_add_contact);

      // Phone results also fill slot 3 with an SMS action.
      action3Type = BarcodeConstants.ACTION_SEND_SMS;
      action3Layout.setVisibility(View.VISIBLE);
      action3Icon.setImageResource(R.drawable.ic_sms);
      action3Text.setText(R.string.action_send_sms);
    } else if (parsedResult.getCode() == BarcodeConstants.TYPE_BARCODE) {
      titleText.setText(R.string.result_barcode);
      resultIcon.setImageResource(R.drawable.ic_barcode);
      primaryActionType = BarcodeConstants.ACTION_SEARCH;
      secondaryActionType = BarcodeConstants.ACTION_SHOPPING;
      action1Layout.setVisibility(View.VISIBLE);
      action1Icon.setImageResource(R.drawable.ic_search_web);
      action1Text.setText(R.string.search);
      action2Layout.setVisibility(View.VISIBLE);
      action2Icon.setImageResource(R.drawable.ic_shopping);
      action2Text.setText(R.string.action_shopping);
      // Product barcodes get search and shopping first, then the country-dependent store slots.
      setupActionsForCountry();
    } else if (parsedResult.getCode() == BarcodeConstants.TYPE_ISBN) {
      titleText.setText(R.string.result_isbn);
      resultIcon.setImageResource(R.drawable.ic_barcode);
      primaryActionType = BarcodeConstants.ACTION_SEARCH;
      secondaryActionType = BarcodeConstants.ACTION_BOOK_SEARCH;
      action1Layout.setVisibility(View.VISIBLE);
      action1Icon.setImageResource(R.drawable.ic_search_web);
      action1Text.setText(R.string.search);

      action2Layout.setVisibility(View.VISIBLE);
      action2Icon.setImageResource(R.drawable.ic_book);
      action2Text.setText(R.string.action_book_search);
    } else if (parsedResult.getCode() == BarcodeConstants.TYPE_WIFI) {
      titleText.setText(R.string.result_wifi);
      resultIcon.setImageResource(R.drawable.ic_wifi);
      primaryActionType = BarcodeConstants.ACTION_WIFI;
      action1Layout.setVisibility(View.VISIBLE);
      action1Icon.setImageResource(R.drawable.ic_wifi);
      action1Text.setText(R.string.action_wifi);
    } else if (parsedResult.getCode() == BarcodeConstants.TYPE_SMS) {
      titleText.setText(R.string.result_sms);
      resultIcon.setImageResource(R.drawable.ic_sms);
      primaryActionType = BarcodeConstants.ACTION_ADD_CONTACT;
      secondaryActionType = BarcodeConstants.ACTION_SEND_SMS;
      action1Layout.setVisibility(View.VISIBLE);
      action2Layout.setVisibility(View.VISIBLE);
      action1Icon.setImageResource(R.drawable.ic_contact);
      action1Text.setText(R.string.action_add_contact);
      action2Icon.setImageResource(R.drawable.ic_sms);
      action2Text.setText(R.string.action_send_sms);
    } else if (parsedResult.getCode() == BarcodeConstants.TYPE_VCARD) {
      titleText.setText(R.string.result_vcard);
      resultIcon.setImageResource(R.drawable.ic_vcard);
      // Only an all-upper or all-lower "begin:vcard" marker selects the vCard syntax. Any other
      // text, including mixed case, goes to the MECARD branch.
      if (resultString.contains("BEGIN:VCARD") || resultString.contains("begin:vcard")) {
        // Matches TEL lines that have optional parameters before the colon. For example
        // "TEL;TYPE=CELL:555" captures "555", and the capture ends at the line end because '.'
        // does not match a newline.
        Pattern patternPhone = Pattern.compile("TEL.*:(.*)", Pattern.CASE_INSENSITIVE);
        Matcher phoneMatcher = patternPhone.matcher(resultString);
        String phoneNumber = "";

        // Slots 1 and 2 are set inside the loop, so they appear as soon as one TEL line is found.
        while (phoneMatcher.find()) {
          phoneNumber += "\n" + phoneMatcher.group(1);

          if (!phoneNumber.equals("")) {
            primaryActionType = BarcodeConstants.ACTION_CALL;
            secondaryActionType = BarcodeConstants.ACTION_ADD_CONTACT;
            action1Layout.setVisibility(View.VISIBLE);
            action2Layout.setVisibility(View.VISIBLE);
            action1Icon.setImageResource(R.drawable.ic_call);
            action1Text.setText(R.string.action_call);

            action2Icon.setImageResource(R.drawable.ic_contact);
            action2Text.setText(R.string.action_add_contact);
          }
        }

        Log.d("TEEEE", phoneNumber);
        Pattern patternMail = Pattern.compile("EMAIL.*:(.*)", Pattern.CASE_INSENSITIVE); // Asks for Email variable
        Matcher mailMatcher = patternMail.matcher(resultString);

        // Slot 4 is shown once any EMAIL line has a non-empty value. Later matches just set the
        // same values again.
        while (mailMatcher.find()) {
          if (!mailMatcher.group(1).equals("")) {
            action4Type = BarcodeConstants.ACTION_SEND_EMAIL;
            action4Layout.setVisibility(View.VISIBLE);
            action4Icon.setImageResource(R.drawable.ic_email);
            action4Text.setText(R.string.action_send_email);
          }
        }

        // Address values are joined only to test whether any exist; the text itself is not passed
        // to the action.
        Pattern patternGeo = Pattern.compile("ADR.*:(.*)", Pattern.CASE_INSENSITIVE);
        Matcher geoMatcher = patternGeo.matcher(resultString);
        String geoInfo = "";

        while (geoMatcher.find()) {
          geoInfo += geoMatcher.group(1) + "\n";
        }

        if (!geoInfo.equals("")) {
          action5Type = BarcodeConstants.ACTION_GEO;
          action5Layout.setVisibility(View.VISIBLE);
          action5Icon.setImageResource(R.drawable.ic_location);
          action5Text.setText(R.string.action_geo);
        }
      } else {
        // MECARD-style fields end with ';', or with the line when it is missing
        Pattern patternPhone = Pattern.compile("TEL:(.*)", Pattern.CASE_INSENSITIVE);
        // MECARD fields share one line, as in "MECARD:N:A;TEL:555;EMAIL:x;;". The capture runs to
        // the line end ("555;EMAIL:x;;"), and cutting at the first ';' leaves "555".
        Matcher phoneMatcher = patternPhone.matcher(resultString);

        while (phoneMatcher.find()) {
          String phoneNumber = phoneMatcher.group(1);
          phoneNumber = phoneNumber.replaceAll(";.*", "");
          if (!phoneNumber.equals("")) {
            primaryActionType = BarcodeConstants.ACTION_CALL;
            secondaryActionType = BarcodeConstants.ACTION_ADD_CONTACT;
            action1Layout.setVisibility(View.VISIBLE);
            action2Layout.setVisibility(View.VISIBLE);
            action1Icon.setImageResource(R.drawable.ic_call);
            action1Text.setText(R.string.action_call);
            action2Icon.setImageResource(R.drawable.ic_contact);
            action2Text.setText(R.string.action_add_contact);
          }
        }

        Pattern patternMail = Pattern.compile("EMAIL:(.*)", Pattern.CASE_INSENSITIVE); // Asks for Email variable
        Matcher mailMatcher = patternMail.matcher(resultString);

        while (mailMatcher.find()) {
          String email = mailMatcher.group(1);
          // Uses the same cut as for TEL, so "x;;" becomes "x".
          email = email.replaceAll(";.*", "");
          if (!email.equals("")) {
            action4Type = BarcodeConstants.ACTION_SEND_EMAIL;
            action4Layout.setVisibility(View.VISIBLE);
            action4Icon.setImageResource(R.drawable.ic_email);
            action4Text.setText(R.string.action_send_email);
          }
        }

        Pattern patternGeo = Pattern.compile("ADR:(.*)", Pattern.CASE_INSENSITIVE);
        Matcher geoMatcher = patternGeo.matcher(resultString);
        String geoInfo = "";

        // Each match overwrites geoInfo, so only the last ADR field decides whether slot 5 is
        // shown.
        while (geoMatcher.find()) {
          geoInfo = geoMatcher.group(1);
          geoInfo = geoInfo.replaceAll(";.*", "");
        }

        if (!geoInfo.equals("")) {
          action5Type = BarcodeConstants.ACTION_GEO;
          action5Layout.setVisibility(View.VISIBLE);
          action5Icon.setImageResource(R.drawable.ic_location);
          action5Text.setText(R.string.action_geo);
        }
      }

      // The URL field is checked for both syntaxes. The ';' cut applies only when the text
      // mentions MECARD, so "URL:a;b" keeps "a;b" in a vCard but becomes "a" in a MECARD. A vCard
      // URL line with parameters before the colon does not match this pattern.
      Pattern patternUrl = Pattern.compile("URL:(.*)", Pattern.CASE_INSENSITIVE);
      Matcher urlMatcher = patternUrl.matcher(resultString);

      while (urlMatcher.find()) {
        String urlInfo = urlMatcher.group(1);
        if (resultString.contains("MECARD") || resultString.contains("mecard")) {
          urlInfo = urlInfo.replaceAll(";.*", "");
        }

        if (!urlInfo.equals("")) {
          action3Type = BarcodeConstants.ACTION_VISIT;
          action3Layout.setVisibility(View.VISIBLE);
          action3Icon.setImageResource(R.drawable.ic_web);
          action3Text.setText(R.string.action_visit);
        }
      }
    } else if (parsedResult.getCode() == BarcodeConstants.TYPE_GEO) {
      titleText.setText(R.string.result_geo);
      resultIcon.setImageResource(R.drawable.ic_location);
      primaryActionType = BarcodeConstants.ACTION_GEO;
      action1Layout.setVisibility(View.VISIBLE);
      action1Icon.setImageResource(R.drawable.ic_location);
      action1Text.setText(R.string.action_geo);

      // Location results always show both the open-location slot and the directions slot.
      secondaryActionType = BarcodeConstants.ACTION_FIND_DIRECTION;
      action2Layout.setVisibility(View.VISIBLE);
      action2Icon.setImageResource(R.drawable.ic_direction);
      action2Text.setText(R.string.action_find_direction);
    } else if (parsedResult.getCode() == BarcodeConstants.TYPE_EVENT) {
      titleText.setText(R.string.result_event);
      resultIcon.setImageResource(R.drawable.ic_event);
      // SUMMARY and LOCATION accept parameters before the colon, as the vCard patterns do. Slot 1
      // appears only when a summary value is non-empty.
      Pattern patternSummary = Pattern.compile("SUMMARY.*:(.*)", Pattern.CASE_INSENSITIVE);
      Matcher summaryMatcher = patternSummary.matcher(resultString);

      while (summaryMatcher.find()) {
        if (!summaryMatcher.group(1).equals("")) {
          primaryActionType = BarcodeConstants.ACTION_SEARCH;
          action1Layout.setVisibility(View.VISIBLE);
          action1Icon.setImageResource(R.drawable.ic_search_web);
          action1Text.setText(R.string.search);
        }
      }

      Pattern patternLocation = Pattern.compile("LOCATION.*:(.*)", Pattern.CASE_INSENSITIVE);
      Matcher locationMatcher = patternLocation.matcher(resultString);

      // A non-empty LOCATION fills slot 2 with the GEO action and slot 3 with find-direction.
      while (locationMatcher.find()) {
        if (!locationMatcher.group(1).equals("")) {
          secondaryActionType = BarcodeConstants.ACTION_GEO;
          action2Layout.setVisibility(View.VISIBLE);
          action2Icon.setImageResource(R.drawable.ic_location);
          action2Text.setText(R.string.action_geo);

          action3Type = BarcodeConstants.ACTION_FIND_DIRECTION;
          action3Layout.setVisibility(View.VISIBLE);
          action3Icon.setImageResource(R.drawable.ic_direction);
          action3Text.setText(R.string.action_find_direction);
        }
      }

      // Slot 4 is added for every event, whatever fields matched. Its label reuses the
      // result_event string.
      action4Type = BarcodeConstants.ACTION_ADD_EVENT;
      action4Layout.setVisibility(View.VISIBLE);
      action4Icon.setImageResource(R.drawable.ic_event_add);
      action4Text.setText(R.string.result_event);
    }

    // The image is rendered from the raw resultString, whereas the recolor paths first strip a
    // leading "barcode:" or "isbn:".
    loadQrImage(resultString, imageFile);
    typeLabel.setText(currentType);
    // The label becomes spanned text with link movement so that links inside it can be tapped.
    // Copy and share later read this shown text, not resultString.
    resultText.setText(BarcodeUtils.toSpanned(resultLabel));
    resultText.setMovementMethod(LinkMovementMethod.getInstance());
  }

  /**
   * Every handler reads qrBitmap, parsedResult and the slot action codes when it is tapped, not
   * when it is attached. It therefore sees the values from populateResult and from any later
   * re-render.
   */
  private void setupClickListeners() {
    saveLayout.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        saveImage();
      }
    });

    shareQrLayout.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        // Shares whatever qrBitmap holds at that moment, which includes a recolored version once
        // its render has finished.
        BarcodeUtils.shareImage(activity, qrBitmap);
      }
    });

    colorLayout.setOnClickListener(new View.OnClickListener() {

      // Choice 0 is the first item of the list built in onClick (solid color), and any other index
      // is treated as the gradient item.
      private void handleChoice(DialogInterface dialog, int choice) {
        if (choice == 0) {
          // Any exception while showing the picker is logged and recorded with Crashlytics and
          // reported with a generic toast, so the screen stays open.
          try {
            colorPicker.show();
            colorPicker.setCallback(new ColorPickerCallback() {

              @Override
              public void onColorChosen(int color) {
                // After saving the color, the picker is dismissed and the interstitial loaded in
                // initViews is requested.
                saveSolidColor(colorPicker.getColor());
                colorPicker.dismiss();
                AdManager.getInstance().showInterstitial(activity);
              }
            });
          } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log(
                "Result onColorChosen exception: " + e.getMessage()
            );
            FirebaseCrashlytics.getInstance().recordException(e);
            BarcodeUtils.showToast(context,
                getResources().getString(R.string.error_unexpected));
          }
        } else {
          // A new gradient picker is built for each choice. Its two colors go to
          // saveGradientColor, and cancelling shows the generic error toast.
          new GradientColorPicker().pickGradientColors(activity, new GradientColorPicker.GradientCallback() {

            @Override
            public void onColorsSelected(int firstColor, int secondColor) {
              saveGradientColor(firstColor, secondColor);
            }

            @Override
            public void onCancelled() {
              BarcodeUtils.showToast(context,
                  getResources().getString(R.string.error_unexpected));
            }
          });
        }
      }

      @Override
      public void onClick(View view) {
        // The dialog is built on the activity rather than the application context, because a
        // dialog needs a window token.
        AlertDialog.Builder builder =
            new AlertDialog.Builder(activity,
                R.style.AlertDialogCustom);

        builder.setItems(
            new String[] {
                getString(R.string.action_color),
                getString(R.string.action_gradient),
            }, (dialog, choice) -> handleChoice(dialog, choice));

        builder.create().show();
      }
    });

    copyLayout.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        // Copies the label shown on screen, which can differ from the raw resultString.
        BarcodeUtils.copyToClipboard(context, resultText.getText().toString());
      }
    });

    shareLayout.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        BarcodeUtils.shareText(activity, resultText.getText().toString());
      }
    });

    action1Layout.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // All five slots pass the same shown text, raw string and type code; only the action code
        // differs from slot to slot.
        BarcodeUtils.handleAction(activity, resultText.getText().toString(), resultString,
            parsedResult.getCode(), primaryActionType);
      }
    });

    action2Layout.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        BarcodeUtils.handleAction(activity, resultText.getText().toString(), resultString,
            parsedResult.getCode(), secondaryActionType);
      }
    });

    action3Layout.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        BarcodeUtils.handleAction(activity, resultText.getText().toString(), resultString,
            parsedResult.getCode(), action3Type);
      }
    });

    action4Layout.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        BarcodeUtils.handleAction(activity, resultText.getText().toString(), resultString,
            parsedResult.getCode(), action4Type);
      }
    });

    action5Layout.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        BarcodeUtils.handleAction(activity, resultText.getText().toString(), resultString,
            parsedResult.getCode(), action5Type);
      }
    });
  }

  /**
   * Must run before initViews, which reads context for the dark-mode check and passes activity to
   * the color picker.
   */
  private void initContext() {
    activity = ResultActivity.this;
    context = getApplicationContext();
  }

  private void initViews(Bundle savedInstanceState) {
    // setTheme takes effect only before setContentView inflates the layout, hence this order.
    if (BarcodeUtils.isDarkMode(context)) {
      setTheme(R.style.DarkTheme);
    }

    setContentView(R.layout.activity_result);
    toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    resultText = findViewById(R.id.result);
    typeLabel = findViewById(R.id.scanned_result_type_of_code);
    titleText = findViewById(R.id.scanned_result_tile);
    actionIcon = findViewById(R.id.actionIcon);
    resultIcon = findViewById(R.id.resultIcon);
    colorCodeIcon = findViewById(R.id.color_code_icon);
    saveCodeIcon = findViewById(R.id.save_code_icon);
    shareCodeIcon = findViewById(R.id.share_code_icon);
    copyResultIcon = findViewById(R.id.copy_result_icon);
    shareResultIcon = findViewById(R.id.share_result_icon);
    action1Icon = findViewById(R.id.action1_result_btn);
    action2Icon = findViewById(R.id.action2_result_btn);
    action3Icon = findViewById(R.id.action3_result_btn);
    action4Icon = findViewById(R.id.action4_result_btn);
    action5Icon = findViewById(R.id.action5_result_btn);
    action1Text = findViewById(R.id.action_text1);
    action2Text = findViewById(R.id.action_text2);
    action3Text = findViewById(R.id.action_text3);
    action4Text = findViewById(R.id.action_text4);
    action5Text = findViewById(R.id.action_text5);
    colorLayout = findViewById(R.id.color_layout_btn);
    saveLayout = findViewById(R.id.save_layout_btn);
    shareQrLayout = findViewById(R.id.shareqr_layout_btn);
    copyLayout = findViewById(R.id.copy_layout_btn);
    shareLayout = findViewById(R.id.share_layout_btn);
    action1Layout = findViewById(R.id.action1_layout_btn);
    action2Layout = findViewById(R.id.action2_layout_btn);
    action3Layout = findViewById(R.id.action3_layout_btn);
    action4Layout = findViewById(R.id.action4_layout_btn);
    action5Layout = findViewById(R.id.action5_layout_btn);
    qrCodeImage = findViewById(R.id.result_qr_code_img);
    imageResultLayout = findViewById(R.id.image_result_layout);
    // The picker is built once here and reused for every solid-color choice.
    colorPicker = new ColorPicker(activity, 0, 0, 0);

    // Tinting needs the toolbar and icons bound, so it runs after all the lookups above.
    applyThemeColor();
    // The interstitial is loaded here and shown only after a solid color has been chosen.
    AdManager.getInstance().loadInterstitial(this);

    FrameLayout adViewContainer = findViewById(R.id.adViewResult);
    AdManager.getInstance().loadBanner(adViewContainer, this);
  }

  /**
   * Re-renders the code with a two-color gradient and stores the pair as "start;end", for example
   * "255;65280", under currentId in the scanned, created and favorites lists. This is the same
   * format populateResult parses the next time the result opens.
   */
  private void saveGradientColor(int startColor, int endColor) {
    // Strips at most one leading "barcode:" and then one leading "isbn:", so "barcode:123" renders
    // as "123". Both patterns are anchored, so text in the middle is kept.
    String codeText = resultString.replaceFirst("^barcode:", "").replaceFirst("^isbn:", "");
    BarcodeBitmapTask.setGradient(startColor, endColor);
    // Passing "empty" forces a render instead of reading the stored file.
    loadQrImage(codeText, "empty");
    String finalColor = startColor + ";" + endColor;
    HistoryList scannedHistory = new HistoryList(context, HistoryType.SCANNED_HISTORY);
    scannedHistory.setColor(currentId, finalColor);
    HistoryList createdHistory = new HistoryList(context, HistoryType.CREATED_HISTORY);
    createdHistory.setColor(currentId, finalColor);
    HistoryList favoritesHistory = new HistoryList(context, HistoryType.FAVORITES_HISTORY);
    favoritesHistory.setColor(currentId, finalColor);
  }

  /**
   * Tints the status bar, toolbar and icons with the saved theme color only in light mode, falling
   * back to colorAccent when none is stored. In dark mode the theme's own colors stay.
   */
  private void applyThemeColor() {
    if (!BarcodeUtils.isDarkMode(context)) {
      int themeColor = HistoryStore.getInstance(context)
          .getInt(
              "theme_color", getResources().getColor(R.color.colorAccent));

      // setStatusBarColor exists only from API 21 (Lollipop), hence the version check.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        getWindow().setStatusBarColor(themeColor);
      }

      toolbar.setBackgroundColor(themeColor);
      colorCodeIcon.setColorFilter(themeColor);
      saveCodeIcon.setColorFilter(themeColor);
      shareCodeIcon.setColorFilter(themeColor);
      copyResultIcon.setColorFilter(themeColor);
      shareResultIcon.setColorFilter(themeColor);
      shareResultIcon.setColorFilter(themeColor);
      action1Icon.setColorFilter(themeColor);
      action2Icon.setColorFilter(themeColor);
      action3Icon.setColorFilter(themeColor);
      action4Icon.setColorFilter(themeColor);
      action5Icon.setColorFilter(themeColor);
    }
  }

  /**
   * Same flow as saveGradientColor but for one color, stored as its decimal int text, for example
   * 255 becomes "255". populateResult reads that back as a solid color because it contains no ';'.
   */
  private void saveSolidColor(int colorInt) {
    String codeText = resultString.replaceFirst("^barcode:", "").replaceFirst("^isbn:", "");
    BarcodeBitmapTask.setBarColor(colorInt);
    loadQrImage(codeText, "empty");
    String colorTxt = Integer.toString(colorInt);
    HistoryList scannedHistory = new HistoryList(context, HistoryType.SCANNED_HISTORY);
    scannedHistory.setColor(currentId, colorTxt);
    HistoryList createdHistory = new HistoryList(context, HistoryType.CREATED_HISTORY);
    createdHistory.setColor(currentId, colorTxt);
    HistoryList favoritesHistory = new HistoryList(context, HistoryType.FAVORITES_HISTORY);
    favoritesHistory.setColor(currentId, colorTxt);
  }

  /**
   * On an OK result for code 123, opens an output stream on the returned Uri and runs saveImage.
   * If the storage permission is missing, the stream stays in the field until the permission
   * callback calls saveImage again. Any failure is printed and the save is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
    super.onActivityResult(requestCode, resultCode, resultData);
    if (requestCode == 123 && resultCode == Activity.RESULT_OK) {

      try {
        outputStream = getContentResolver().openOutputStream(resultData.getData());
        saveImage();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // initContext must come first, initViews before populateResult because views are needed, and
    // listeners last.
    super.onCreate(savedInstanceState);
    initContext();
    initViews(savedInstanceState);
    populateResult();
    setupClickListeners();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The toolbar's up arrow, enabled in populateResult, simply closes this screen.
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Handles only code 445 from saveImage. It walks the permission and result arrays in parallel
   * and retries the save when write storage was granted; otherwise it shows a toast. An empty
   * array, as returned for an interrupted request, does nothing.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
      String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    if (requestCode == 445) {
      for (int i = 0; i < permissions.length; i++) {
        String permission = permissions[i];
        int grantResult = grantResults[i];
        if (permission.equals(
            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
          if (grantResult == PackageManager.PERMISSION_GRANTED) {
            saveImage();
          } else {
            BarcodeUtils.showToast(context, getString(R.string.permission_not_granted));
          }
        }
      }
    }
  }

  /**
   * Returns null when the file cannot be opened or BitmapFactory cannot decode it, and loadQrImage
   * treats that as a cue to render the code instead.
   */
  public Bitmap decodeBitmap(String filePath) {
    Bitmap res = null;
    try {
      File file = new File(filePath);

      FileInputStream fis = new FileInputStream(file);
      res = BitmapFactory.decodeStream(fis);
      fis.close();
    } catch (IOException e) {
      e.printStackTrace();
    }

    return res;
  }
}
