/*
 * Turns scanned barcode text into a type code and an HTML label, and launches the intents that act
 * on that text. parseBarcode classifies raw content by testing markers in a fixed order (the first
 * match wins) and builds a multi-line label; parseBarcodeText repeats a shorter form of the same
 * tests and keeps only the first line of the result. handleAction takes the content together with
 * a type and a sub-action and dispatches to dialer, SMS, email, map, calendar, contact, Wi-Fi or
 * browser intents. The nested VCard parser serves both the label builder and the contact actions.
 * The other helpers share, copy and save content, rate the app and send feedback; the only state
 * kept between calls lives in HistoryStore preferences.
 */
package com.syderix.qrcode.scanner.reader.free.utility;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StrictMode;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.constants.BarcodeConstants;
import app.storage.HistoryStore;

import com.syderix.qrcode.scanner.reader.free.R;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import org.apache.commons.lang.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every method is static and takes the Activity or Context it acts on; the nested VCard parser is
 * the only type created here.
 */
public class BarcodeUtils {

    /**
     * ACTION_SEND with a text/plain type lets the system offer every app that accepts shared text.
     * Any failure, such as no app accepting the intent, is only printed, so the caller gets no
     * feedback.
     */
    public static void shareText(Activity activity, String text) {
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            sendIntent.setType("text/plain");
            activity.startActivity(sendIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void shareApp(Activity activity) {
        // The shared text is the localized share prompt, the app name and a store link built from
        // this app's own package name, so the link follows whatever package the build uses.
        String shareBody = activity.getResources().getString(R.string.share) + " " + activity.getResources().getString(R.string.app_name) + " https://play.google.com/store/apps/details?id=" + activity.getPackageName();

        shareText(activity, shareBody);
    }


    /**
     * Writes the bitmap to a PNG in the app cache, wraps it in a FileProvider content URI and
     * opens a share chooser. Any failure along the way, from the write to the launch, ends in the
     * error_unknown toast.
     */
    public static void shareImage(Activity activity, Bitmap bitmap) {
        Context mApplicationContext = activity.getApplicationContext();
        try {
            File file = new File(activity.getCacheDir(), "images");
            // The result of mkdirs is not checked; when the directory already exists it returns
            // false and the code goes on as normal.
            file.mkdirs();
            // A fixed file name means each share overwrites the previous image instead of adding
            // files to the cache.
            File mFile = new File(file, "shared_image.png");
            FileOutputStream fOut = new FileOutputStream(mFile);
            // PNG is lossless, so the quality argument of 90 has no effect on the written file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fOut);
            fOut.flush();
            fOut.close();
            // The authority must match a FileProvider declared as the package name plus
            // ".fileprovider"; if none matches, getUriForFile throws and the catch shows the error
            // toast.
            Uri uri = FileProvider.getUriForFile(mApplicationContext, activity.getPackageName() + ".fileprovider", mFile);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            // Installs a freshly built VM policy with no checks, replacing whatever StrictMode VM
            // policy the process had before, for the rest of the process.
            StrictMode.setVmPolicy(builder.build());
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            activity.startActivity(Intent.createChooser(intent, "Share via"));
            // The interstitial is requested right after the chooser is launched, so it competes
            // with the chooser for the screen.
            AdManager.getInstance().showInterstitial(activity);
        } catch (Exception e) {
            Toast.makeText(activity.getApplicationContext(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * ACTION_SHOPPING_SEARCH builds a Google Shopping query (tbm=shop) on the host that SearchUrls
     * returns. Every other search action uses the URL template from SearchUrls.buildSearchUrl.
     */
    private static void openSearch(Activity activity, String text, int searchAction) {
        if (searchAction == BarcodeConstants.ACTION_SHOPPING_SEARCH) {
            // The query is URL-encoded as UTF-8, so "blue pen" becomes "blue+pen" and symbols such
            // as '&' cannot break the query string.
            try {
                Uri uri = Uri.parse("https://" + SearchUrls.getGoogleHost(activity.getApplicationContext()) + "/search?q=" +
                        URLEncoder.encode(text, "UTF-8") + "&tbm=shop");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
                return;
            } catch (Exception ignored) {
            }

            // Reached only when the view intent above threw, for example when no browser handles
            // it; the system web-search action gets the raw, unencoded text.
            try {
                Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                intent.putExtra(SearchManager.QUERY, text);
                activity.startActivity(intent);
            } catch (Exception anfe) {
                Toast.makeText(activity.getApplicationContext(), R.string.error_no_browser, Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // The returned template is filled by String.format with the encoded text, so it is
        // expected to hold a format slot for the query; a null template throws inside the try and
        // shows the no-browser toast.
        String targetURL = SearchUrls.buildSearchUrl(activity, searchAction);

        try {
            Uri uri = Uri.parse(String.format(targetURL, URLEncoder.encode(text, "UTF-8")));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
        } catch (Exception anfe) {
            Toast.makeText(activity.getApplicationContext(), R.string.error_no_browser, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Returns the dialog even when showing it failed, so the caller always gets an object it can
     * dismiss later.
     */
    public static ProgressDialog showProgressDialog(Activity activity) {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        try {
            // show comes before setContentView because an AlertDialog-based dialog installs its
            // own content when first shown, which would replace a layout set earlier.
            progressDialog.show();
            progressDialog.setCancelable(false);
            // A transparent window background leaves only the custom progress layout visible,
            // without the default dialog frame.
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setContentView(R.layout.progress_dialog);
        } catch (Exception ignored) {
        }
        return progressDialog;
    }


    /**
     * Asks for a star rating; No records the rating flag and finishes the activity, Maybe finishes
     * without recording, and Yes routes by rating to the store, a feedback email, or a pulse that
     * asks for a choice.
     */
    public static void showRatingDialog(Activity activity) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

        final String title = activity.getResources().getString(R.string.rate_menu_title);
        final String message = activity.getResources().getString(R.string.rate_menu_message);


        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);

        LayoutInflater inflater = activity.getLayoutInflater();
        // The view is inflated with no parent because the dialog supplies its own; the annotation
        // silences the lint warning about that.
        @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.rating_dialog, null);
        dialogBuilder.setView(dialogView);

        final RatingBar ratingBar = dialogView.findViewById(R.id.ratingbar);


        // The builder needs a listener for the button to exist, but the real Yes handling is
        // attached after show, because a builder listener always dismisses the dialog and a zero
        // rating must keep it open.
        dialogBuilder.setPositiveButton(activity.getResources().getString(R.string.yes), (dialog, whichButton) -> {
        });
        dialogBuilder.setNegativeButton(activity.getResources().getString(R.string.no), (dialog, whichButton) -> {
            HistoryStore preferences = HistoryStore.getInstance(activity.getApplicationContext());
            // Storing 1 under rate_dialog_value marks that the user has answered; the neutral
            // Maybe button finishes the activity without writing it.
            preferences.putInt("rate_dialog_value", 1);
            activity.finish();
        });
        dialogBuilder.setNeutralButton(activity.getResources().getString(R.string.rate_menu_maybe_btn), (dialog, whichButton) -> activity.finish());
        final AlertDialog dialog = dialogBuilder.create();

        // Buttons exist only once the dialog is shown, so their text colour is set in the show
        // listener rather than on the builder.
        dialog.setOnShowListener(dialog1 -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(R.color.textColor));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(activity.getResources().getColor(R.color.textColor));
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(activity.getResources().getColor(R.color.textColor));
        });
        dialog.show();
        // getButton returns a button only after show, so this override has to follow
        // dialog.show(); it replaces the empty builder listener above.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            HistoryStore preferences = HistoryStore.getInstance(activity.getApplicationContext());
            // The answered flag is written on every press, including a zero rating that leaves the
            // dialog open.
            preferences.putInt("rate_dialog_value", 1);
            // With whole-star steps, 4 or 5 stars lead to the store listing, 0 pulses the bar once
            // and waits, and 1 to 3 stars open the feedback email.
            if (ratingBar.getRating() > 3.0) {
                dialog.dismiss();
                Toast.makeText(activity.getApplicationContext(), R.string.thank_you_for_feedback, Toast.LENGTH_SHORT).show();
                openAppStore(activity);
            } else if (ratingBar.getRating() == 0) {
                // A 250 ms pulse played twice (repeat 1) draws the eye to the empty rating bar
                // without closing anything.
                YoYo.with(Techniques.Pulse).duration(250).repeat(1).playOn(ratingBar);
            } else {
                dialog.dismiss();
                Toast.makeText(activity.getApplicationContext(), R.string.thank_you_for_feedback, Toast.LENGTH_SHORT).show();
                sendFeedbackEmail(activity);
            }
        });
    }


    /**
     * Short toast shown with whatever context is passed, including an application context.
     */
    public static void showToast(Context context, String mMessage) {
        Toast.makeText(
                context, mMessage,
                Toast.LENGTH_SHORT).show();
    }


    /**
     * Opens the calendar's edit screen prefilled with the event; the user still has to save it.
     */
    private static void addCalendarEvent(Activity activity, String title, String description, String location, String dtstart, String dtend) {

        // Both dates stay null unless their string has one of the two accepted forms; a null date
        // makes getTime throw below, which ends in the error_unexpected toast instead of an event
        // without times.
        Date startDT = null, endDT = null;

        try {
            // Accepts the 16-character form yyyyMMddTHHmmssZ, checked by the presence of T and Z
            // and the trimmed length; the 15-character form without Z is also read as GMT, not
            // local time.
            if (dtstart.contains("T") && dtstart.contains("Z") && dtstart.trim().length() == 16) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                startDT = dateFormat.parse(dtstart);

            } else if (dtstart.contains("T") && dtstart.trim().length() == 15) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                startDT = dateFormat.parse(dtstart);
            }
            // The end time goes through the same two forms; any other shape, including a date-only
            // value of 8 characters, leaves endDT null.
            if (dtend.contains("T") && dtend.contains("Z") && dtend.trim().length() == 16) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                endDT = dateFormat.parse(dtend);
            } else if (dtend.contains("T") && dtend.trim().length() == 15) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                endDT = dateFormat.parse(dtend);
            }

        } catch (Exception ignored) {
        }

        try {
            Intent calIntent = new Intent(Intent.ACTION_EDIT);
            // This item MIME type together with ACTION_EDIT asks the calendar app for its
            // new-event editor.
            calIntent.setType("vnd.android.cursor.item/event");
            calIntent.putExtra(CalendarContract.Events.TITLE, title);
            calIntent.putExtra(CalendarContract.Events.DESCRIPTION, description);
            calIntent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
            // The begin and end extras are epoch milliseconds, taken straight from the parsed
            // dates.
            calIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDT.getTime());
            calIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endDT.getTime());
            calIntent.putExtra(CalendarContract.Events.ALL_DAY, false);
            activity.startActivity(calIntent);
        } catch (Exception anfe) {
            Toast.makeText(activity.getApplicationContext(), R.string.error_unexpected, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Non-cancelable prompt offering to open location settings; the system screen reports back
     * through onActivityResult with request code 127.
     */
    public static void showLocationDialog(Activity activity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getResources().getString(R.string.gps_message_title))
                .setCancelable(false)
                .setPositiveButton(activity.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        try {
                            activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 127);

                        } catch (Exception anfe) {
                            Toast.makeText(activity.getApplicationContext(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(activity.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Declining shows a toast and closes the dialog; nothing is stored, so the
                        // prompt can appear again on the next call.
                        Toast.makeText(activity.getApplicationContext(), R.string.inform_gps, Toast.LENGTH_SHORT).show();
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Copies plain text to the system clipboard and confirms with a toast; only a
     * NullPointerException, such as a missing clipboard service, is caught here.
     */
    public static void copyToClipboard(Context context, String text) {
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // The label names the clip for the system and is not the text that gets pasted.
            ClipData clip = ClipData.newPlainText("label", text);
            clipboard.setPrimaryClip(clip);
            showToast(context, context.getResources().getString(R.string.copied));
        } catch (NullPointerException exception) {
            Toast.makeText(context, R.string.error_unknown, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Dispatches first on codeType, then on subType; any pair not handled below does nothing. URL,
     * phone, text, product and ISBN actions use mCodeContent, while SMS, email, geo, event, Wi-Fi
     * and contact actions parse mSafeCodeContent.
     */
    public static void handleAction(Activity activity, String mCodeContent, String mSafeCodeContent, int codeType, int subType) {

        if (codeType == BarcodeConstants.TYPE_URL || codeType == BarcodeConstants.TYPE_YOUTUBE) {
            // YouTube links open like any URL, so they go through the scheme filter in openUrl.
            openUrl(activity, mCodeContent);
        } else if (codeType == BarcodeConstants.TYPE_PHONE) {

            if (subType == BarcodeConstants.ACTION_CALL) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
                    return;

                try {
                    // ACTION_DIAL only fills in the dialer, which needs no call permission;
                    // fromParts encodes the number, so characters such as '#' survive as part of
                    // it.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts(
                            "tel", mCodeContent, null));
                    activity.startActivity(intent);
                } catch (Exception anfe) {
                    Toast.makeText(activity.getApplicationContext(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
                }
            } else if (subType == BarcodeConstants.ACTION_ADD_CONTACT) {
                try {
                    Intent addPhoneNoIntent = new Intent(Intent.ACTION_INSERT);
                    addPhoneNoIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                    // An empty name opens the contact editor with only the phone filled in; result
                    // code 100 comes back through onActivityResult.
                    addPhoneNoIntent.putExtra(ContactsContract.Intents.Insert.NAME, "");
                    addPhoneNoIntent.putExtra(ContactsContract.Intents.Insert.PHONE, mCodeContent);
                    activity.startActivityForResult(addPhoneNoIntent, 100);
                } catch (Exception anfe) {
                    Toast.makeText(activity.getApplicationContext(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
                }
            } else if (subType == BarcodeConstants.ACTION_SEND_SMS) {
                try {
                    // The number is appended to "sms:" as it stands, and an empty sms_body opens
                    // the composer with no text.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + mCodeContent));
                    intent.putExtra("sms_body", "");
                    activity.startActivity(intent);
                } catch (Exception anfe) {
                    Toast.makeText(activity.getApplicationContext(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
                }
            }
        } else if (codeType == BarcodeConstants.TYPE_SMS) {
            if (subType == BarcodeConstants.ACTION_ADD_CONTACT) {
                try {
                    // Only the exact forms SMSTO: and smsto: are stripped; the text before the
                    // first remaining colon becomes the contact's phone number, and the message
                    // part plays no role in this branch.
                    String number = mSafeCodeContent;
                    number = number.replace("SMSTO:", "");
                    number = number.replace("smsto:", "");

                    String message = "";
                    if (number.contains(":")) {
                        String[] parts = number.split(":");
                        number = parts[0];
                        if (parts.length > 1)
                            message = parts[1];
                    }
                    Intent addPhoneNoIntent = new Intent(Intent.ACTION_INSERT);
                    addPhoneNoIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                    addPhoneNoIntent.putExtra(ContactsContract.Intents.Insert.NAME, "");
                    addPhoneNoIntent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
                    activity.startActivityForResult(addPhoneNoIntent, 100);
                } catch (Exception anfe) {
                    Toast.makeText(activity.getApplicationContext(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
                }
            } else if (subType == BarcodeConstants.ACTION_SEND_SMS) {
                try {
                    // Parsing matches the SMS label code in parseBarcode: remove the prefix, then
                    // the first colon separates the number from the message.
                    String number = mSafeCodeContent;
                    number = number.replace("SMSTO:", "");
                    number = number.replace("smsto:", "");

                    String message = "";

                    if (number.contains(":")) {
                        String[] parts = number.split(":");
                        number = parts[0];

                        if (parts.length > 1) {
                            // The pieces after the first one are joined back with ':' so a message
                            // may hold colons. In SMSTO:123:See you at 10:30 the number is 123 and
                            // the message is "See you at 10:30". Trailing empty pieces are dropped
                            // by split, so SMSTO:123: gives an empty message.
                            for (int i = 1; i < parts.length; i++) {
                                if (message.equals("")) {
                                    message = parts[i];
                                } else {
                                    message = message + ":" + parts[i];
                                }
                            }
                        }
                    }

                    Intent intentSMS = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + number));
                    intentSMS.putExtra("sms_body", message);
                    activity.startActivity(intentSMS);
                } catch (Exception anfe) {
                    Toast.makeText(activity.getApplicationContext(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
                }
            }
        } else if (codeType == BarcodeConstants.TYPE_EMAIL) {
            if (subType == BarcodeConstants.ACTION_SEND_EMAIL) {
                // Only all-lower or all-upper mailto: is recognised. Everything after the prefix
                // is passed as the address; a bare address is passed as it is.
                if (mSafeCodeContent.contains("mailto:") || mSafeCodeContent.contains("MAILTO:")
                        || Patterns.EMAIL_ADDRESS.matcher(mSafeCodeContent).matches()) {
                    try {
                        String result = mSafeCodeContent;

                        result = result.replace("mailto:", "");
                        result = result.replace("MAILTO:", "");
                        sendEmail(activity, result, "", "");
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(activity.getApplicationContext(), R.string.error_no_email_app, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Toast.makeText(activity.getApplicationContext(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
                    }
                } else if (mSafeCodeContent.contains("matmsg:") || mSafeCodeContent.contains("MATMSG:")) {
                    try {
                        Pattern pattern = Pattern.compile("to:(.*)", Pattern.CASE_INSENSITIVE);
                        Matcher matcher = pattern.matcher(mSafeCodeContent);
                        String email = "";
                        // When a key appears more than once, the last match wins.
                        while (matcher.find()) {
                            email = matcher.group(1);
                            email = email.substring(0, email.indexOf(";"));
                            Log.d("EMAIL", email);
                        }

                        pattern = Pattern.compile("sub:(.*)", Pattern.CASE_INSENSITIVE);
                        matcher = pattern.matcher(mSafeCodeContent);
                        String subject = "";
                        while (matcher.find()) {
                            subject = matcher.group(1);
                            subject = subject.substring(0, subject.indexOf(";"));
                        }

                        // Newlines become spaces before the body is searched, because (.*) stops
                        // at a line end; a multi-line body is then captured whole up to its first
                        // ';'.
                        String content = mSafeCodeContent.replace("\n", " ");

                        pattern = Pattern.compile("body:(.*)", Pattern.CASE_INSENSITIVE);
                        matcher = pattern.matcher(content);
                        String body = "";
                        while (matcher.find()) {
                            body = matcher.group(1);
                            body = body.substring(0, body.indexOf(";"));
                        }
                        sendEmail(activity, email, subject, body);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(activity.getApplicationContext(), R.string.error_no_email_app, Toast.LENGTH_SHORT).show();
                    } catch (Exception anfe) {
                        Toast.makeText(activity.getApplicationContext(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else if (codeType == BarcodeConstants.TYPE_TEXT) {
            // Plain text has no single action, so all of it is searched on the web.
            webSearch(activity, mCodeContent);
        } else if (codeType == BarcodeConstants.TYPE_PRODUCT) {
            // For products, web search uses plain Google search. Any other subType goes to
            // openSearch as its search action.
            if (subType == BarcodeConstants.ACTION_WEB_SEARCH) {
                webSearch(activity, mCodeContent);
            } else {
                // The subType is passed on as the search action, so openSearch decides between a
                // shopping query and a SearchUrls template.
                openSearch(activity, mCodeContent, subType);
            }

        } else if (codeType == BarcodeConstants.TYPE_ISBN) {
            if (subType == BarcodeConstants.ACTION_BOOK_SEARCH) {
                // searchBook builds an ISBN lookup URL and falls back to a plain web search.
                searchBook(activity, mCodeContent);
            } else if (subType == BarcodeConstants.ACTION_WEB_SEARCH) {
                webSearch(activity, mCodeContent);
            }
        } else if (codeType == BarcodeConstants.TYPE_GEO) {
            if (subType == BarcodeConstants.ACTION_SHOW_MAP) {
                try {
                    // Lowercases, removes "geo:" and reads the first two comma-separated pieces as
                    // floats. "geo:1.5,2.25" gives 1.5 and 2.25; "geo:1.5,2.25?z=10" fails on the
                    // second piece and shows the no-map toast.
                    String result = mSafeCodeContent.toLowerCase();
                    if (mSafeCodeContent.toLowerCase().contains("geo:"))
                        result = mSafeCodeContent.toLowerCase().replace("geo:", "");
                    float lat = Float.parseFloat((result.split(",")[0]));
                    float lon = Float.parseFloat((result.split(",")[1]));
                    Intent intent = new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("geo:" + lat + "," + lon + "?q="
                                    + lat + "," + lon));
                    // Pinning the class name sends the intent only to that maps activity; when it
                    // is not installed, the start throws and the no-map toast appears.
                    intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                    activity.startActivity(intent);
                } catch (Exception anfe) {
                    Toast.makeText(activity.getApplicationContext(), R.string.error_no_map_app, Toast.LENGTH_SHORT).show();
                }
            } else if (subType == BarcodeConstants.ACTION_DIRECTIONS) {
                try {
                    String result = mSafeCodeContent.toLowerCase();
                    if (mSafeCodeContent.toLowerCase().contains("geo:"))
                        result = mSafeCodeContent.toLowerCase().replace("geo:", "");
                    float lat = Float.parseFloat((result.split(",")[0]));
                    float lon = Float.parseFloat((result.split(",")[1]));
                    Intent intent = new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://maps.google.com/maps?daddr=" + lat + ","
                                    + lon));
                    intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                    activity.startActivity(intent);
                } catch (Exception anfe) {
                    Toast.makeText(activity.getApplicationContext(), R.string.error_no_map_app, Toast.LENGTH_SHORT).show();
                }
            }
        } else if (codeType == BarcodeConstants.TYPE_EVENT) {

            // Each field is built by appending every match of its regex, with no separator, so two
            // SUMMARY lines run together into one string.
            String vsummary = "";
            String vlocation = "";
            String vdescription = "";
            String vdtstart = "", vdtend = "";

            try {
                // The greedy ".*" before the colon means the group is the text after the last
                // colon on the line. "SUMMARY;LANGUAGE=en:Team call" gives "Team call", and a
                // value that itself holds a colon keeps only its last part.
                Pattern pattern = Pattern.compile("SUMMARY.*:(.*)", Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(mSafeCodeContent);

                while (matcher.find()) {
                    vsummary = vsummary + matcher.group(1);
                }
            } catch (Exception e) {
            }

            try {
                Pattern pattern = Pattern.compile("LOCATION.*:(.*)", Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(mSafeCodeContent);

                while (matcher.find()) {
                    vlocation = vlocation + matcher.group(1);
                }
            } catch (Exception e) {
            }

            try {
                Pattern pattern = Pattern.compile("DESCRIPTION.*:(.*)", Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(mSafeCodeContent);

                while (matcher.find()) {
                    vdescription = vdescription + matcher.group(1);
                }
            } catch (Exception e) {
            }

            try {
                Pattern pattern = Pattern.compile("DTSTART.*:(.*)", Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(mSafeCodeContent);

                while (matcher.find()) {
                    vdtstart = vdtstart + matcher.group(1);
                }
            } catch (Exception e) {
            }

            try {
                Pattern pattern = Pattern.compile("DTEND.*:(.*)", Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(mSafeCodeContent);

                while (matcher.find()) {
                    vdtend = vdtend + matcher.group(1);
                }
            } catch (Exception e) {
            }


            if (subType == BarcodeConstants.ACTION_WEB_SEARCH) {
                try {
                    // An event without a summary gives nothing to search, so the action does
                    // nothing.
                    if (!vsummary.equals(""))
                        webSearch(activity, vsummary);
                } catch (Exception e) {
                    Toast.makeText(activity.getApplicationContext(), R.string.error_unexpected, Toast.LENGTH_SHORT).show();
                }
            } else if (subType == BarcodeConstants.ACTION_SHOW_MAP) {
                try {
                    // Without a location there is nothing to show, so the action returns without a
                    // toast.
                    if (vlocation.equals(""))
                        return;
                    // Line breaks inside the location become spaces; the location is appended to
                    // the q parameter without URL encoding.
                    Intent geoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.co.in/maps?q=" + vlocation.replace("\n", " ")));
                    geoIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                    activity.startActivity(geoIntent);
                } catch (Exception e) {
                    Toast.makeText(activity.getApplicationContext(), R.string.error_no_map_app, Toast.LENGTH_SHORT).show();
                }
            } else if (subType == BarcodeConstants.ACTION_DIRECTIONS) {
                try {
                    if (vlocation.equals(""))
                        return;
                    Intent geoIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://maps.google.com/maps?" + "daddr=" + vlocation.replace("\n", " ")));
                    geoIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                    activity.startActivity(geoIntent);
                } catch (Exception e) {
                    Toast.makeText(activity.getApplicationContext(), R.string.error_no_map_app, Toast.LENGTH_SHORT).show();
                }
            } else if (subType == BarcodeConstants.ACTION_ADD_EVENT) {
                try {
                    // addCalendarEvent handles its own failures with a toast; this catch covers
                    // anything it lets escape.
                    addCalendarEvent(activity, vsummary, vdescription, vlocation, vdtstart, vdtend);
                } catch (Exception e) {
                    Toast.makeText(activity.getApplicationContext(), R.string.error_unexpected, Toast.LENGTH_SHORT).show();
                }
            }
        } else if (codeType == BarcodeConstants.TYPE_WIFI_CONNECT) {
            try {
                // The three regexes are case-insensitive and unanchored, and each loop keeps its
                // last match cut at the first ';'. WIFI:S:Home;T:WPA;P:abc;; gives name Home, type
                // WPA and password abc; a field with no ';' after it throws and shows
                // error_unknown.
                Pattern pattern = Pattern.compile("s:(.*)", Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(mSafeCodeContent);
                String wifiName = "";
                while (matcher.find()) {
                    wifiName = matcher.group(1);
                    wifiName = wifiName.substring(0, wifiName.indexOf(";"));
                }
                pattern = Pattern.compile("t:(.*)", Pattern.CASE_INSENSITIVE);
                matcher = pattern.matcher(mSafeCodeContent);
                String wifiType = "";
                while (matcher.find()) {
                    wifiType = matcher.group(1);
                    wifiType = wifiType.substring(0, wifiType.indexOf(";"));
                }

                pattern = Pattern.compile("p:(.*)", Pattern.CASE_INSENSITIVE);
                matcher = pattern.matcher(mSafeCodeContent);
                String wifiPass = "";
                while (matcher.find()) {
                    wifiPass = matcher.group(1);
                    wifiPass = wifiPass.substring(0, wifiPass.indexOf(";"));
                }
                // A missing T field is read as an open network.
                if (wifiType.equals(""))
                    wifiType = "nopass";
                WifiConfiguration wifiConfig = new WifiConfiguration();
                wifiConfig.SSID = String.format("\"%s\"", wifiName);
                // Type names are compared case-sensitively, so "wpa" or "WPA2" land in the final
                // else and show the error_wifi toast without adding anything.
                if (wifiType.equals("WEP")) {
                    // Quoting the key marks it as an ASCII WEP key in slot 0, sent with a 40-bit
                    // WEP group cipher and no key management.
                    wifiConfig.wepKeys[0] = "\"" + wifiPass + "\"";
                    wifiConfig.wepTxKeyIndex = 0;
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                } else if (wifiType.equals("WPA")) {
                    // A quoted pre-shared key is taken as an ASCII passphrase.
                    wifiConfig.preSharedKey = "\"" + wifiPass + "\"";
                } else if (wifiType.equals("nopass")) {
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                } else {
                    Toast.makeText(activity.getApplicationContext(), R.string.error_wifi, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The config is added and Wi-Fi switched on, then the configured list is searched
                // for the quoted SSID to get a network id; the id returned by addNetwork is not
                // used.
                WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifiManager.addNetwork(wifiConfig);
                wifiManager.setWifiEnabled(true);
                // A null configured-network list makes the loop throw, which shows the
                // error_unknown toast.
                List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
                for (WifiConfiguration network : list) {
                    // The first saved entry with the same quoted SSID is enabled, which may be an
                    // earlier network of that name rather than the one just added.
                    if (network.SSID != null && network.SSID.equals("\"" + wifiName + "\"")) {
                        wifiManager.disconnect();
                        // Passing true disables every other configured network, and the
                        // disconnect/reconnect pair makes the device join the chosen one right
                        // away.
                        wifiManager.enableNetwork(network.networkId, true);
                        wifiManager.reconnect();

                        Toast.makeText(activity.getApplicationContext(), R.string.conecting, Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
            } catch (Exception e) {
                Toast.makeText(activity.getApplicationContext(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
            }
        } else if (codeType == BarcodeConstants.TYPE_CONTACT) {
            // VCard fills every field with at least an empty string, so the field reads below need
            // no null checks.
            VCard vc = new VCard(mSafeCodeContent);

            String name = vc.name;
            String company = vc.company;
            String title = vc.title;

            String tel = vc.phone;
            String tel_second;
            String cellNo = vc.cell;

            String url = vc.url;

            String email = vc.email;
            String address = vc.address;

            String note = vc.note;

            // In vCard mode phone holds one line per number, each ending in '\n'. "111\n222\n"
            // splits into 111 and 222, which become the first and second numbers; any third plain
            // number is dropped. A MECARD phone has no newline, so the second number stays empty.
            if (tel.contains("\n")) {
                String[] teltwo = tel.split("\n");
                tel = teltwo[0];
                if (teltwo.length > 1)
                    tel_second = teltwo[1];
                else
                    tel_second = "";
            } else
                tel_second = "";

            try {
                if (subType == BarcodeConstants.ACTION_CALL) {

                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
                        return;

                    // With a single number the dialer opens at once; otherwise a list offers the
                    // first number, then the second, then the cell number, skipping the empty
                    // ones.
                    if (tel_second.isEmpty() && cellNo.isEmpty()) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", tel, null));
                        activity.startActivity(intent);
                    } else {
                        ArrayList<String> telList = new ArrayList<>();
                        telList.add(tel);
                        if (!tel_second.isEmpty())
                            telList.add(tel_second);
                        if (!cellNo.isEmpty())
                            telList.add(cellNo);
                        String[] TEL = telList.toArray(new String[0]);

                        AlertDialog.Builder alert_box = new AlertDialog.Builder(activity, R.style.AlertDialogCustom);
                        alert_box.setItems(TEL, (dialog, whichButton) -> {
                            // whichButton is the index of the tapped row, which matches the order
                            // telList was built in.
                            activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", TEL[whichButton], null)));
                        });

                        alert_box.create().show();
                    }
                } else if (subType == BarcodeConstants.ACTION_ADD_CONTACT) {
                    // All parsed fields go to the contact editor, the cell number as the tertiary
                    // phone; the result returns through onActivityResult with request code 100.
                    Intent addContactIntent = new Intent(Intent.ACTION_INSERT);
                    addContactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                    addContactIntent.putExtra(ContactsContract.Intents.Insert.NAME, name);
                    addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, tel);
                    addContactIntent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, tel_second);
                    addContactIntent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE, cellNo);
                    addContactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
                    addContactIntent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, title);
                    addContactIntent.putExtra(ContactsContract.Intents.Insert.COMPANY, company);
                    addContactIntent.putExtra(ContactsContract.Intents.Insert.NOTES, note);
                    addContactIntent.putExtra(ContactsContract.Intents.Insert.POSTAL, address);

                    activity.startActivityForResult(addContactIntent, 100);
                } else if (subType == BarcodeConstants.ACTION_OPEN_URL) {
                    if (!url.toLowerCase().contains("http://") && !url.toLowerCase().contains("https://"))
                        openUrl(activity, "https://" + url);
                    else
                        openUrl(activity, url);
                } else if (subType == BarcodeConstants.ACTION_SEND_EMAIL) {
                    sendEmail(activity, email, "", "");
                } else if (subType == BarcodeConstants.ACTION_SHOW_MAP) {
                    try {
                        // Semicolons become commas and StringUtils.clean trims the ends, then line
                        // breaks become spaces before the address is used as the map query.
                        address = StringUtils.clean(address.replace(";", ","));
                        Intent geoIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://maps.google.co.in/maps?q=" + address.replace("\n", " ")));
                        geoIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                        activity.startActivity(geoIntent);
                    } catch (Exception anfe) {
                        Toast.makeText(activity.getApplicationContext(), R.string.error_no_map_app, Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                Toast.makeText(activity.getApplicationContext(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Pulls contact fields out of vCard (BEGIN:VCARD) or MECARD text using one regex per key.
     * Every field defaults to an empty string. In vCard mode, phone, cell, fax and email end with
     * a newline per entry. A MECARD field with no terminating ';' runs to the end of its line.
     */
    private static class VCard {
        /**
         * Raw scanned text; parse reads only this and never changes it.
         */
        private final String text;
        String name = "";
        String company = "";
        String title = "";
        String phone = "";
        String cell = "";
        String fax = "";
        String url = "";
        String email = "";
        String address = "";
        String birthday = "";
        String note = "";

        /**
         * Parsing runs in the constructor, so every field is final in content once the object
         * exists.
         */
        public VCard(String text) {
            this.text = text;
            parse();
        }

        /**
         * Steps run in a fixed order and later ones overwrite earlier ones: N sets the name, FN
         * replaces it, and in MECARD text the MECARD N rule replaces both.
         */
        void parse() {

            // "(?m)^" ties the key to the start of a line, so FN: lines do not match. N:Doe;John
            // splits into two parts and becomes "John Doe"; N:Doe;John;; also becomes "John Doe",
            // because split drops trailing empty pieces; N:Doe;John;Q becomes "Doe John Q".
            Pattern pattern = Pattern.compile("(?m)^N:(.*)", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(text);
            while (matcher.find()) {
                name = matcher.group(1);
                if (name != null && name.contains(";")) {
                    String[] arr = name.split(";");
                    if (arr.length == 2)
                        name = arr[1] + " " + arr[0];
                    else
                        name = name.replace(";", " ");
                }
            }

            // The formatted name, when present, replaces the assembled N name; the last FN line
            // wins.
            pattern = Pattern.compile("(?m)^FN:(.*)", Pattern.CASE_INSENSITIVE);
            matcher = pattern.matcher(text);
            while (matcher.find()) {
                name = matcher.group(1);
            }

            if (text.toLowerCase().contains("mecard")) {
                // MECARD fields share one line separated by ';', so each value runs from its key
                // to the first ';', or to the end of the line without one. In
                // MECARD:N:Doe,John;TEL:123;; the name is Doe,John.
                pattern = Pattern.compile("N:(.*)", Pattern.CASE_INSENSITIVE);
                matcher = pattern.matcher(text);
                while (matcher.find()) {
                    String mName = matcher.group(1);
                    this.name = mName != null ? mName.replaceAll(";.*", "") : "";
                }
            }

            // These keys are not anchored, so the match can start anywhere in a line; in vCard
            // text the value runs to the end of the line. The MECARD test here is case-sensitive
            // (MECARD or mecard only), while the name test above is not.
            pattern = Pattern.compile("ORG:(.*)", Pattern.CASE_INSENSITIVE);
            matcher = pattern.matcher(text);
            while (matcher.find()) {
                this.company = matcher.group(1);
                if (text.contains("MECARD") || text.contains("mecard")) {
                    this.company = this.company != null ? this.company.replaceAll(";.*", "") : "";
                }
            }

            pattern = Pattern.compile("TITLE:(.*)", Pattern.CASE_INSENSITIVE);
            matcher = pattern.matcher(text);
            while (matcher.find()) {
                this.title = matcher.group(1);
                if (text.contains("MECARD") || text.contains("mecard")) {
                    this.title = this.title != null ? this.title.replaceAll(";.*", "") : "";
                }
            }

            pattern = Pattern.compile("URL:(.*)", Pattern.CASE_INSENSITIVE);
            matcher = pattern.matcher(text);
            while (matcher.find()) {
                this.url = matcher.group(1);
                if (text.contains("MECARD") || text.contains("mecard")) {
                    this.url = this.url != null ? this.url.replaceAll(";.*", "") : "";
                }
            }

            if (text.contains("BEGIN:VCARD") || text.contains("begin:vcard")) {
                // "TEL[:;]" accepts both TEL:555 and TEL;TYPE=CELL:555. The text after the first
                // colon is the number, and indexOf returns -1 when there is none, so TEL:555 keeps
                // the whole "555". Tags decide the list: "cell" goes to cell, "fax" to fax,
                // anything else to phone, each entry ending in '\n'.
                pattern = Pattern.compile("TEL[:;](.*)", Pattern.CASE_INSENSITIVE);
                matcher = pattern.matcher(text);
                while (matcher.find()) {
                    String tel = matcher.group(1);
                    if (tel != null) {
                        if (!tel.toLowerCase().contains("fax") && !tel.toLowerCase().contains("cell")) {
                            this.phone += tel.substring(tel.indexOf(":") + 1) + "\n";
                        }
                        if (tel.toLowerCase().contains("cell")) {
                            this.cell += tel.substring(tel.indexOf(":") + 1) + "\n";
                        }
                        if (tel.toLowerCase().contains("fax")) {
                            this.fax += tel.substring(tel.indexOf(":") + 1) + "\n";
                        }
                    }
                }

                // The value is the text after the last colon on the line. Only the last EMAIL line
                // is kept, with a trailing '\n' added.
                pattern = Pattern.compile("EMAIL.*:(.*)", Pattern.CASE_INSENSITIVE);
                matcher = pattern.matcher(text);
                while (matcher.find()) {
                    this.email = matcher.group(1);
                    if (this.email != null)
                        this.email += "\n";
                    else
                        this.email = "";
                }

                // Only the last ADR line is kept, and the structured parts separated by ';' become
                // a comma list that the cleanup at the end tidies.
                pattern = Pattern.compile("ADR.*:(.*)", Pattern.CASE_INSENSITIVE);
                matcher = pattern.matcher(text);
                while (matcher.find()) {
                    String mAddress = matcher.group(1);
                    this.address = mAddress != null ? mAddress : "";
                }

                this.address = this.address.replace(";", ",");
            } else {
                // Without BEGIN:VCARD the text is read as MECARD, where each value ends at its
                // first ';', or at the end of the line without one.
                pattern = Pattern.compile("TEL:(.*)", Pattern.CASE_INSENSITIVE);
                matcher = pattern.matcher(text);
                while (matcher.find()) {
                    String mPhone = matcher.group(1);
                    this.phone = mPhone != null ? mPhone.replaceAll(";.*", "") : "";
                }

                pattern = Pattern.compile("EMAIL:(.*)", Pattern.CASE_INSENSITIVE);
                matcher = pattern.matcher(text);
                while (matcher.find()) {
                    String mEmail = matcher.group(1);
                    this.email = mEmail != null ? mEmail.replaceAll(";.*", "") : "";
                }

                pattern = Pattern.compile("ADR:(.*)", Pattern.CASE_INSENSITIVE);
                matcher = pattern.matcher(text);
                while (matcher.find()) {
                    String mAddress = matcher.group(1);
                    this.address = mAddress != null ? mAddress.replaceAll(";.*", "") : "";
                }
            }

            // BDAY and NOTE follow the same rule as ORG: the rest of the line, cut at the first
            // ';' in MECARD text.
            pattern = Pattern.compile("BDAY:(.*)", Pattern.CASE_INSENSITIVE);
            matcher = pattern.matcher(text);
            while (matcher.find()) {
                this.birthday = matcher.group(1);
                if (text.contains("MECARD") || text.contains("mecard")) {
                    this.birthday = this.birthday != null ? this.birthday.replaceAll(";.*", "") : "";
                }
            }

            pattern = Pattern.compile("NOTE:(.*)", Pattern.CASE_INSENSITIVE);
            matcher = pattern.matcher(text);
            while (matcher.find()) {
                this.note = matcher.group(1);
                if (text.contains("MECARD") || text.contains("mecard")) {
                    this.note = this.note != null ? this.note.replaceAll(";.*", "") : "";
                }
            }


            if (this.address != null) {
                // Runs of empty parts left by adjacent separators are collapsed, then the commas
                // get spaces. ;;Main St;City;;12345 became ,,Main St,City,,12345 above. Here it
                // becomes ,Main St,City,12345 and then , Main St, City, 12345 before StringUtils
                // runs.
                this.address = this.address.replaceAll("(,\\s?){2,}", ",");
                this.address = this.address.replace(",", ", ");
                // clean trims surrounding whitespace, then strip removes commas from both ends but
                // not the space after them, so ", Main St, City, 12345" ends as " Main St, City,
                // 12345".
                this.address = StringUtils.clean(this.address);
                this.address = StringUtils.strip(this.address, ",");
            }
        }
    }


    /**
     * Returns a random version 4 UUID as its 36-character text form.
     */
    public static String randomUuid() {
        return UUID.randomUUID().toString();
    }


    /**
     * Reverse-geocodes a coordinate pair and returns the first address line of the first result.
     * The call runs synchronously on the calling thread. A null result list returns null; an
     * unparsable number, an empty list or a geocoder failure returns an empty string.
     */
    private static String getAddressFromLocation(Context context, String mlat, String mlon) {

        Geocoder geocoder = new Geocoder(context);

        List<Address> addresses;
        String LocationAddress;
        try {
            final double lat = Double.parseDouble(mlat);
            final double lon = Double.parseDouble(mlon);

            // Up to 5 results are requested, but only the first one is read.
            addresses = geocoder.getFromLocation(lat, lon, 5);
            if (addresses == null)
                return null;

            LocationAddress = addresses.get(0).getAddressLine(0);

        } catch (Exception e) {
            e.printStackTrace();
            LocationAddress = "";
        }


        return LocationAddress;
    }

    /**
     * Resolves a theme attribute, following references, and returns the raw data word, which is
     * the colour value for a colour attribute; an attribute the theme lacks leaves TypedValue's
     * default data of 0.
     */
    public static int getThemeColor(Context context, int attr) {
        TypedValue typedValue = new TypedValue();

        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(attr, typedValue, true);
        return typedValue.data;
    }


    /**
     * Tests the content against each type in a fixed order and builds an HTML label with localized
     * bold-italic headings; because the first match wins, a YouTube link is never labelled as a
     * plain URL and an MECARD with TEL: is never labelled as a phone. The result is meant for
     * toSpanned.
     */
    public static CodeLabel parseBarcode(String mCodeContent, Activity activity) {
        String label = "";
        int codeType = BarcodeConstants.TYPE_TEXT;

        // YouTube is recognised by either link prefix anywhere in the text, case-insensitively,
        // and the label is the raw content.
        if (mCodeContent != null &&
                (mCodeContent.toLowerCase().contains("https://youtu.be")
                        || mCodeContent.toLowerCase().contains("https://www.youtube.com"))) {
            codeType = BarcodeConstants.TYPE_YOUTUBE;
            label = mCodeContent;
        } else if (mCodeContent != null && Patterns.WEB_URL.matcher(mCodeContent).matches()) {
            codeType = BarcodeConstants.TYPE_URL;
            if (!mCodeContent.toLowerCase().contains("https://") && !mCodeContent.toLowerCase().contains("http://"))
                label = "http://" + mCodeContent;
            else
                label = mCodeContent;
        } else if (mCodeContent != null && (mCodeContent.contains("BEGIN:VCARD")
                || mCodeContent.contains("begin:vcard")
                || mCodeContent.contains("MECARD")
                || mCodeContent.contains("mecard"))) {
            codeType = BarcodeConstants.TYPE_CONTACT;
            try {
                VCard vc = new VCard(mCodeContent);
                String name = vc.name;
                String company = vc.company;
                String title = vc.title;
                String phone = vc.phone;
                String cellNo = vc.cell;
                String faxNo = vc.fax;
                String url = vc.url;
                String email = vc.email;
                String address = vc.address;
                String birthday = vc.birthday;
                String note = vc.note;


                // Each non-empty field gets its localized heading; empty fields stay empty, so the
                // join below can drop them.
                if (!name.equals(""))
                    name = "<i><b>" + activity.getText(R.string.vcard_name) + " </i></b> " + name;

                if (!company.equals(""))
                    company = "<i><b>" + activity.getText(R.string.vcard_company) + " </i></b> " + company;

                if (!title.equals(""))
                    title = "<i><b>" + activity.getText(R.string.vcard_title) + " </i></b> " + title;

                if (!phone.equals(""))
                    phone = "<i><b>" + activity.getText(R.string.vcard_tel) + " </i></b> " + phone;


                if (!cellNo.equals(""))
                    cellNo = "<i><b>" + activity.getText(R.string.vcard_cell) + " </i></b> " + cellNo;

                if (!faxNo.equals(""))
                    faxNo = "<i><b>" + activity.getText(R.string.vcard_fax) + " </i></b> " + faxNo;

                if (!url.equals(""))
                    url = "<i><b>" + activity.getText(R.string.vcard_url) + " </i></b> " + url;

                if (!email.equals(""))
                    email = "<i><b>" + activity.getText(R.string.vcard_email) + " </i></b> " + email;

                if (!address.equals(""))
                    address = "<i><b>" + activity.getText(R.string.vcard_address) + " </i></b> " + address;

                if (!birthday.equals(""))
                    birthday = "<i><b>" + activity.getText(R.string.vcard_birthday) + " </i></b> " + birthday;

                if (!note.equals(""))
                    note = "<i><b>" + activity.getText(R.string.vcard_note) + " </i></b> " + note;

                // Joining with '\n' and then splitting keeps the per-number lines of vCard phone
                // fields separate, so "111\n222\n" shows as two label lines.
                name = name + "\n" + company + "\n" + title + "\n" + phone + "\n" + cellNo + "\n" + faxNo + "\n" + url
                        + "\n" + email + "\n" + address + "\n" + birthday + "\n" + note;

                try {
                    // Empty lines are dropped and the rest joined with <br>. A card with name John
                    // Doe, no company and title CTO gives the name line, <br>, then the title
                    // line, with no blank line between.
                    String[] lines = name.split("\n");
                    label = "";
                    for (String line : lines) {
                        if (label.equals("")) {
                            if (!line.equals(""))
                                label = line;
                        } else if (!line.equals("")) {
                            label = label + "<br>" + line;
                        }
                    }
                } catch (Exception anfe) {
                }
            } catch (Exception anfe) {
                // Any exception from VCard falls back to the raw text.
                label = mCodeContent;
            }
        } else if (mCodeContent != null &&
                (Patterns.PHONE.matcher(mCodeContent).matches()
                        || mCodeContent.contains("tel:")
                        || Patterns.PHONE.matcher(mCodeContent).matches()
                        || mCodeContent.contains("TEL:"))
                && !mCodeContent.contains("barcode:") && !mCodeContent.contains("isbn:")) {
            codeType = BarcodeConstants.TYPE_PHONE;
            try {
                // Only the exact prefixes tel: and TEL: are removed, so "tel:+123" gives "+123".
                label = mCodeContent.replace("tel:", "");
                label = label.replace("TEL:", "");
            } catch (Exception e) {
                label = mCodeContent;
            }
        } else if (mCodeContent != null &&
                (Patterns.EMAIL_ADDRESS.matcher(mCodeContent).matches()
                        || mCodeContent.contains("mailto:")
                        ||
                        mCodeContent.contains("MAILTO:")
                        ||
                        mCodeContent.contains("matmsg:")
                        ||
                        mCodeContent.contains("MATMSG:"))) {
            // A bare address or one with mailto keeps its text as the label; MATMSG builds a
            // three-line label of address, subject and body.
            codeType = BarcodeConstants.TYPE_EMAIL;
            if (mCodeContent.contains("mailto:") || mCodeContent.contains("MAILTO:")) {
                try {
                    label = mCodeContent.replace("mailto:", "");
                    label = label.replace("MAILTO:", "");
                } catch (Exception e) {
                    label = mCodeContent;
                }
            } else if (mCodeContent.contains("matmsg:") || mCodeContent.contains("MATMSG:")) {
                // The raw text is set first so a failure in the field cuts below still leaves a
                // usable label.
                label = mCodeContent;
                try {
                    Pattern pattern = Pattern.compile("to:(.*)", Pattern.CASE_INSENSITIVE);
                    Matcher matcher = pattern.matcher(mCodeContent);
                    String email = "";
                    while (matcher.find()) {
                        email = matcher.group(1);
                        email = email.substring(0, email.indexOf(";"));
                        Log.d("EMAIL", email);
                    }

                    pattern = Pattern.compile("sub:(.*)", Pattern.CASE_INSENSITIVE);
                    matcher = pattern.matcher(mCodeContent);
                    String subject = "";
                    while (matcher.find()) {
                        subject = matcher.group(1);
                        subject = subject.substring(0, subject.indexOf(";"));
                    }

                    label = mCodeContent.replace("\n", " ");

                    pattern = Pattern.compile("body:(.*)", Pattern.CASE_INSENSITIVE);
                    matcher = pattern.matcher(label);
                    String body = "";
                    while (matcher.find()) {
                        body = matcher.group(1);
                        body = body.substring(0, body.indexOf(";"));
                    }
                    body = body.replace("\n", "<br>");

                    email = "<i><b>" + activity.getText(R.string.vcard_email) + " </i></b> " + email;
                    subject = "<i><b>" + activity.getText(R.string.email_subject) + " </i></b> " + subject;
                    body = "<i><b>" + activity.getText(R.string.email_message) + " </i></b> " + body;

                    // The label has three <br>-separated lines, each headed even when its value is
                    // empty.
                    label = email + "<br>" + subject + "<br>" + body;
                } catch (Exception anfe) {
                    // keep the text as far as it was processed
                }
            } else {
                label = mCodeContent;
            }
        } else if (mCodeContent != null && mCodeContent.contains("barcode:")) {
            codeType = BarcodeConstants.TYPE_PRODUCT;
            // Only the exact lowercase markers barcode: and isbn: are recognised and stripped for
            // the label.
            label = mCodeContent.replace("barcode:", "");
        } else if (mCodeContent != null && mCodeContent.contains("isbn:")) {
            codeType = BarcodeConstants.TYPE_ISBN;
            label = mCodeContent.replace("isbn:", "");
        } else if (mCodeContent != null && (mCodeContent.contains("WIFI:") || mCodeContent.contains("wifi:"))) {
            codeType = BarcodeConstants.TYPE_WIFI;

            try {
                // Same field extraction as the Wi-Fi action in handleAction: last match, cut at
                // the first ';'; a missing ';' throws and the raw text becomes the label.
                Pattern pattern = Pattern.compile("s:(.*)", Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(mCodeContent);
                String wifiName = "";
                while (matcher.find()) {
                    wifiName = matcher.group(1);
                    wifiName = wifiName.substring(0, wifiName.indexOf(";"));
                }
                pattern = Pattern.compile("t:(.*)", Pattern.CASE_INSENSITIVE);
                matcher = pattern.matcher(mCodeContent);
                String wifiType = "";
                while (matcher.find()) {
                    wifiType = matcher.group(1);
                    wifiType = wifiType.substring(0, wifiType.indexOf(";"));
                }

                pattern = Pattern.compile("p:(.*)", Pattern.CASE_INSENSITIVE);
                matcher = pattern.matcher(mCodeContent);
                String wifiPass = "";
                while (matcher.find()) {
                    wifiPass = matcher.group(1);
                    wifiPass = wifiPass.substring(0, wifiPass.indexOf(";"));
                }

                if (wifiType.equals(""))
                    wifiType = "nopass";

                wifiName = "<i><b>" + activity.getText(R.string.wifi_name) + " </i></b> " + wifiName;
                wifiType = "<i><b>" + activity.getText(R.string.wifi_security) + " </i></b> " + wifiType;
                wifiPass = "<i><b>" + activity.getText(R.string.wifi_password) + " </i></b> " + wifiPass;

                // The label lists name, security type and password on separate lines.
                label = wifiName + "<br>" + wifiType + "<br>" + wifiPass;
            } catch (Exception e) {
                label = mCodeContent;
            }
        } else if (mCodeContent != null &&
                (mCodeContent.contains("SMSTO:") || mCodeContent.contains("smsto:"))) {
            codeType = BarcodeConstants.TYPE_SMS;
            try {
                String number = mCodeContent;
                number = number.replace("SMSTO:", "");
                number = number.replace("smsto:", "");

                String message = "";

                // Without a colon after the prefix the label is the number alone; otherwise the
                // message is rebuilt from the colon-separated pieces and its line breaks become
                // <br>.
                if (number.contains(":")) {
                    String[] parts = number.split(":");
                    number = parts[0];

                    if (parts.length > 1) {
                        for (int i = 1; i < parts.length; i++) {
                            if (message.equals("")) {
                                message = parts[i];
                            } else {
                                message = message + ":" + parts[i];
                            }
                        }
                    }

                    message = message.replace("\n", "<br>");

                    number = "<i><b>" + activity.getText(R.string.vcard_tel) + " </i></b> " + number;
                    message = "<i><b>" + activity.getText(R.string.email_message) + " </i></b> " + message;

                    label = number + "<br>" + message;

                } else {
                    label = number;
                }
            } catch (Exception e) {
                label = mCodeContent;
            }
        } else if (mCodeContent != null &&
                (mCodeContent.contains("GEO:") || mCodeContent.contains("geo:"))) {
            codeType = BarcodeConstants.TYPE_GEO;
            // The prefix-stripped text is kept so the catch can show it when the coordinates
            // cannot be read, for example when the comma is missing.
            String mLabel = mCodeContent;
            try {
                mLabel = mLabel.replace("GEO:", "");
                mLabel = mLabel.replace("geo:", "");
                String lat = "<i><b>" + activity.getText(R.string.latitude) + " </i></b> " + mLabel.split(",")[0];
                String lon = "<i><b>" + activity.getText(R.string.longitude) + " </i></b> " + mLabel.split(",")[1];

                // The reverse-geocode lookup runs during parsing; a null address makes equals
                // throw, so the label falls back to the stripped text.
                String addr = getAddressFromLocation(activity.getApplicationContext(), mLabel.split(",")[0], mLabel.split(",")[1]);
                if (!addr.equals(""))
                    addr = "<i><b>" + activity.getText(R.string.vcard_address) + " </i></b> " + addr + "<br>";

                // With an address the label has three lines, address first; with an empty address
                // just latitude and longitude, each as given in the text, for "geo:1.5,2.25" 1.5
                // and 2.25.
                label = addr + lat + "<br>" + lon;

            } catch (Exception e) {
                label = mLabel;
            }
        } else if (mCodeContent != null &&
                (mCodeContent.toUpperCase().contains("VCALENDAR") || mCodeContent.toUpperCase().contains("VEVENT"))) {
            codeType = BarcodeConstants.TYPE_EVENT;

            String vevent = "";
            String vsummary = "";
            String vlocation = "";
            String vdescription = "";
            String vdtstart = "", vdtend = "";

            try {
                // The same last-colon extraction as the event action in handleAction is used, so
                // labels and actions see the same values.
                Pattern pattern = Pattern.compile("SUMMARY.*:(.*)", Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(mCodeContent);

                while (matcher.find()) {
                    vsummary = vsummary + matcher.group(1);
                }
            } catch (Exception e) {
            }

            try {
                Pattern pattern = Pattern.compile("LOCATION.*:(.*)", Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(mCodeContent);

                while (matcher.find()) {
                    vlocation = vlocation + matcher.group(1);
                }
            } catch (Exception e) {
            }

            try {
                Pattern pattern = Pattern.compile("DESCRIPTION.*:(.*)", Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(mCodeContent);

                while (matcher.find()) {
                    vdescription = vdescription + matcher.group(1);
                }
            } catch (Exception e) {
            }

            try {
                Pattern pattern = Pattern.compile("DTSTART.*:(.*)", Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(mCodeContent);

                while (matcher.find()) {
                    vdtstart = vdtstart + matcher.group(1);
                }
            } catch (Exception e) {
            }

            try {
                Pattern pattern = Pattern.compile("DTEND.*:(.*)", Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(mCodeContent);

                while (matcher.find()) {
                    vdtend = vdtend + matcher.group(1);
                }
            } catch (Exception e) {
            }

            try {
                if (!vsummary.equals(""))
                    vevent += "<i><b>" + activity.getText(R.string.event_title) + " </i></b> " + vsummary + "<br>";

                if (!vlocation.equals(""))
                    vevent += "<i><b>" + activity.getText(R.string.event_location) + " </i></b> " + vlocation + "<br>";

                if (!vdescription.equals(""))
                    vevent += "<i><b>" + activity.getText(R.string.event_description) + " </i></b> " + vdescription + "<br>";

                if (!vdtstart.equals("")) {
                    try {
                        // Start and end are shown as day, month name, year and 24-hour time in the
                        // device's default zone; both accepted input forms are read as GMT, and
                        // any other shape is shown as scanned.
                        SimpleDateFormat simpleDateFormatTo = new SimpleDateFormat("dd MMM, yyyy HH:mm");
                        simpleDateFormatTo.setTimeZone(TimeZone.getDefault());
                        Date parsedDate;
                        if (vdtstart.contains("T") && vdtstart.contains("Z") && vdtstart.trim().length() == 16) {
                            SimpleDateFormat simpleDateFormatFrom = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
                            simpleDateFormatFrom.setTimeZone(TimeZone.getTimeZone("GMT"));
                            parsedDate = simpleDateFormatFrom.parse(vdtstart);
                            vdtstart = simpleDateFormatTo.format(parsedDate);
                        } else if (vdtstart.contains("T") && vdtstart.trim().length() == 15) {
                            SimpleDateFormat simpleDateFormatFrom = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
                            simpleDateFormatFrom.setTimeZone(TimeZone.getTimeZone("GMT"));
                            parsedDate = simpleDateFormatFrom.parse(vdtstart);
                            vdtstart = simpleDateFormatTo.format(parsedDate);
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                    vevent += "<i><b>" + activity.getText(R.string.event_start) + " </i></b> " + vdtstart + "<br>";
                }
                if (!vdtend.equals("")) {
                    try {
                        SimpleDateFormat simpleDateFormatTo = new SimpleDateFormat("dd MMM, yyyy HH:mm");
                        simpleDateFormatTo.setTimeZone(TimeZone.getDefault());
                        Date parsedDate;
                        if (vdtend.contains("T") && vdtend.contains("Z") && vdtend.trim().length() == 16) {
                            SimpleDateFormat simpleDateFormatFrom = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
                            simpleDateFormatFrom.setTimeZone(TimeZone.getTimeZone("GMT"));
                            parsedDate = simpleDateFormatFrom.parse(vdtend);
                            vdtend = simpleDateFormatTo.format(parsedDate);
                        } else if (vdtend.contains("T") && vdtend.trim().length() == 15) {
                            SimpleDateFormat simpleDateFormatFrom = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
                            simpleDateFormatFrom.setTimeZone(TimeZone.getTimeZone("GMT"));
                            parsedDate = simpleDateFormatFrom.parse(vdtend);
                            vdtend = simpleDateFormatTo.format(parsedDate);
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                    vevent += "<i><b>" + activity.getText(R.string.event_end) + " </i></b> " + vdtend;
                }

                label = vevent;

            } catch (Exception e) {
                label = mCodeContent;
            }
            try {
                // Raw line breaks are removed because the label separates lines with <br> only.
                label = label.replaceAll("\n", "");
            } catch (Exception e) {
                label = mCodeContent;
            }
        } else {
            // Unrecognised text keeps its content, with line breaks turned into <br>.
            label = mCodeContent.replace("\n", "<br>");
            codeType = BarcodeConstants.TYPE_TEXT;
        }
        return new CodeLabel(codeType, label);
    }


    /**
     * Builds a one-line preview: it repeats a shorter form of the type tests in parseBarcode, then
     * keeps only the first line of the label. Marker tests here are lowercase, so mixed-case
     * markers such as "MeCard" are recognised, unlike in parseBarcode.
     */
    public static CodeLabel parseBarcodeText(String mText, Activity activity) {
        String label;
        int type;
        label = mText;
        // The raw text and TYPE_TEXT are the defaults, so any branch that throws midway still
        // yields a label built from whatever was assigned last.
        type = BarcodeConstants.TYPE_TEXT;

        try {
            // A null input returns an empty label instead of reaching the string tests below.
            if (mText == null)
                return new CodeLabel(BarcodeConstants.TYPE_TEXT, "");

            try {

                if (mText.toLowerCase().contains("https://youtu.be") || mText.toLowerCase().contains("https://www.youtube.com")) {
                    type = BarcodeConstants.TYPE_YOUTUBE;
                    label = label.replaceAll("<br>", "\n");
                    label = label.split("\n")[0];
                } else if (Patterns.WEB_URL.matcher(mText).matches()) {
                    type = BarcodeConstants.TYPE_URL;
                    // A URL that already has a scheme keeps the raw text as its label; only the
                    // first line is kept at the end.
                    if (!mText.toLowerCase().contains("https://") && !mText.toLowerCase().contains("http://")) {
                        label = "http://" + mText;
                        label = label.replaceAll("<br>", "\n");
                        label = label.split("\n")[0];
                    }

                } else if (mText.toLowerCase().contains("begin:vcard") || mText.toLowerCase().contains("mecard")) {
                    type = BarcodeConstants.TYPE_CONTACT;
                    Pattern pattern = Pattern.compile("(?m)^N:(.*)", Pattern.CASE_INSENSITIVE);
                    Matcher matcher = pattern.matcher(mText);
                    String name = "";
                    while (matcher.find()) {
                        name = matcher.group(1);
                        if (name != null && name.contains(";")) {
                            String[] arr = name.split(";");
                            if (arr.length == 2)
                                name = arr[1] + " " + arr[0];
                            else
                                name = name.replace(";", " ");
                        }
                    }

                    pattern = Pattern.compile("(?m)^FN:(.*)", Pattern.CASE_INSENSITIVE);
                    matcher = pattern.matcher(mText);
                    while (matcher.find()) {
                        name = matcher.group(1);
                    }

                    if (mText.toLowerCase().contains("mecard")) {
                        pattern = Pattern.compile("N:(.*)", Pattern.CASE_INSENSITIVE);
                        matcher = pattern.matcher(mText);
                        while (matcher.find()) {
                            String mName = matcher.group(1);
                            // Unlike VCard, this cut throws when no ';' follows the name; the
                            // inner catch then leaves the label as the raw text, cut to its first
                            // line.
                            name = mName != null ? mName.substring(0, mName.indexOf(";")) : "";
                        }
                    }

                    pattern = Pattern.compile("ORG:(.*)", Pattern.CASE_INSENSITIVE);
                    matcher = pattern.matcher(mText);
                    String company = "";
                    while (matcher.find()) {
                        company = matcher.group(1);
                        if (mText.toLowerCase().contains("mecard")) {
                            company = company.substring(0, company.indexOf(";"));
                        }
                    }

                    pattern = Pattern.compile("TITLE:(.*)", Pattern.CASE_INSENSITIVE);
                    matcher = pattern.matcher(mText);
                    String title = "";
                    while (matcher.find()) {
                        title = matcher.group(1);
                        if (mText.toLowerCase().contains("mecard")) {
                            title = title.substring(0, title.indexOf(";"));
                        }
                    }

                    if (name == null)
                        name = "";

                    if (company == null)
                        company = "";

                    if (title == null)
                        title = "";

                    // When none of name, company or title is found, the full parseBarcode label is
                    // used instead, still cut to its first line below.
                    if (name.equals("") && company.equals("") && title.equals("")) {
                        label = parseBarcode(mText, activity).getLabel();
                    } else {

                        if (!name.equals(""))
                            name = "<i><b>" + activity.getText(R.string.vcard_name) + " </i></b> " + name;

                        if (!company.equals(""))
                            company = "<i><b>" + activity.getText(R.string.vcard_company) + " </i></b> " + company;

                        if (!title.equals(""))
                            title = "<i><b>" + activity.getText(R.string.vcard_title) + " </i></b> " + title;

                        // Although three headed fields are joined here, only the first non-empty
                        // one survives the first-line cut, so the preview shows the name, or else
                        // the company, or else the title.
                        label = name + "\n" + company + "\n" + title + "\n";

                        String[] lines = label.split("\n");
                        label = "";
                        for (String s : lines) {
                            if (label.equals("")) {
                                if (!s.equals("")) label = s;
                            } else if (!s.equals("")) {
                                label = label + "<br>" + s;
                            }
                        }
                    }
                } else if (((Patterns.PHONE.matcher(mText).matches()
                        || mText.toLowerCase().contains("tel:"))) && (!mText.contains("barcode:") && !mText.contains("isbn:"))) {
                    type = BarcodeConstants.TYPE_PHONE;
                    label = mText.replace("tel:", "");
                    label = label.replace("TEL:", "");
                } else if (Patterns.EMAIL_ADDRESS.matcher(mText).matches()
                        || mText.toLowerCase().contains("mailto:") || mText.toLowerCase().contains("matmsg:")) {
                    type = BarcodeConstants.TYPE_EMAIL;
                    if (mText.toLowerCase().contains("mailto:")) {
                        label = mText.replace("mailto:", "");
                        label = label.replace("MAILTO:", "");
                    } else if (mText.toLowerCase().contains("matmsg:")) {
                        Pattern pattern = Pattern.compile("to:(.*)", Pattern.CASE_INSENSITIVE);
                        Matcher matcher = pattern.matcher(mText);
                        String email = "";
                        while (matcher.find()) {
                            email = matcher.group(1);
                            email = email.substring(0, email.indexOf(";"));
                            Log.d("EMAIL", email);
                        }

                        pattern = Pattern.compile("sub:(.*)", Pattern.CASE_INSENSITIVE);
                        matcher = pattern.matcher(mText);
                        String subject = "";
                        while (matcher.find()) {
                            subject = matcher.group(1);
                            subject = subject.substring(0, subject.indexOf(";"));
                        }

                        label = mText.replace("\n", " ");
                        email = "<i><b>" + activity.getText(R.string.vcard_email) + " </i></b> " + email;
                        subject = "<i><b>" + activity.getText(R.string.email_subject) + " </i></b> " + subject;
                        // The preview of a MATMSG holds the address and subject only; the
                        // first-line cut leaves just the address line.
                        label = email + "<br>" + subject + "<br>";
                    }
                } else if (mText.contains("barcode:")) {
                    type = BarcodeConstants.TYPE_PRODUCT;
                    label = mText.replace("barcode:", "");
                } else if (mText.contains("isbn:")) {
                    type = BarcodeConstants.TYPE_ISBN;
                    label = mText.replace("isbn:", "");
                } else if (mText.toLowerCase().contains("wifi:")) {
                    type = BarcodeConstants.TYPE_WIFI;
                    Pattern pattern = Pattern.compile("s:(.*)", Pattern.CASE_INSENSITIVE);
                    Matcher matcher = pattern.matcher(mText);
                    String wifiName = "";
                    while (matcher.find()) {
                        wifiName = matcher.group(1);
                        wifiName = wifiName.substring(0, wifiName.indexOf(";"));
                    }
                    pattern = Pattern.compile("t:(.*)", Pattern.CASE_INSENSITIVE);
                    matcher = pattern.matcher(mText);
                    String wifiType = "";
                    while (matcher.find()) {
                        wifiType = matcher.group(1);
                        wifiType = wifiType.substring(0, wifiType.indexOf(";"));
                    }

                    if (wifiType.equals(""))
                        wifiType = "nopass";

                    wifiName = "<i><b>" + activity.getText(R.string.wifi_name) + " </i></b> " + wifiName;
                    wifiType = "<i><b>" + activity.getText(R.string.wifi_security) + " </i></b> " + wifiType;

                    // The preview leaves out the password and, after the first-line cut, shows
                    // only the network name line.
                    label = wifiName + "<br>" + wifiType;
                } else if ((mText.toLowerCase().contains("smsto:"))) {
                    type = BarcodeConstants.TYPE_SMS;
                    label = mText.replace("SMSTO:", "");
                    label = label.replace("smsto:", "");

                    String message = "";

                    // Without a colon after the prefix the label stays as the stripped number.
                    if (label.contains(":")) {
                        String[] parts = label.split(":");
                        String number = parts[0];

                        if (parts.length > 1) {
                            for (int i = 1; i < parts.length; i++) {
                                if (message.equals("")) {
                                    message = parts[i];
                                } else {
                                    message = message + ":" + parts[i];
                                }
                            }
                        }

                        number = "<i><b>" + activity.getText(R.string.vcard_tel) + " </i></b> " + number;
                        message = "<i><b>" + activity.getText(R.string.email_message) + " </i></b> " + message;

                        label = number + "<br>" + message;
                    }

                } else if ((mText.contains("GEO:") || mText.contains("geo:"))) {
                    type = BarcodeConstants.TYPE_GEO;
                    label = mText.replace("GEO:", "");
                    label = label.replace("geo:", "");
                    String lat = "<i><b>" + activity.getText(R.string.latitude) + " </i></b> " + label.split(",")[0];
                    String lon = "<i><b>" + activity.getText(R.string.longitude) + " </i></b> " + label.split(",")[1];

                    // As in parseBarcode, the preview also runs the synchronous reverse-geocode
                    // lookup.
                    String addr = getAddressFromLocation(activity.getApplicationContext(), label.split(",")[0], label.split(",")[1]);
                    if (!addr.equals(""))
                        addr = "<i><b>" + activity.getText(R.string.vcard_address) + " </i></b> " + addr + "<br>";

                    label = addr + lat + "<br>" + lon;

                } else if ((mText.toUpperCase().contains("VCALENDAR") || mText.toUpperCase().contains("VEVENT"))) {
                    type = BarcodeConstants.TYPE_EVENT;

                    String vevent = "";
                    String vsummary = "";
                    String vdescription = "";

                    Pattern pattern = Pattern.compile("SUMMARY.*:(.*)", Pattern.CASE_INSENSITIVE);
                    Matcher matcher = pattern.matcher(mText);

                    while (matcher.find()) {
                        vsummary = vsummary + matcher.group(1);
                    }

                    pattern = Pattern.compile("DESCRIPTION.*:(.*)", Pattern.CASE_INSENSITIVE);
                    matcher = pattern.matcher(mText);

                    while (matcher.find()) {
                        vdescription = vdescription + matcher.group(1);
                    }

                    if (!vsummary.equals(""))
                        vevent += "<i><b>" + activity.getText(R.string.event_title) + " </i></b> " + vsummary + "<br>";

                    if (!vdescription.equals(""))
                        vevent += "<i><b>" + activity.getText(R.string.event_description) + " </i></b> " + vdescription + "<br>";

                    // Event previews use only summary and description, and the first-line cut
                    // keeps the summary line when one exists.
                    label = vevent;
                    label = label.replaceAll("\n", "");
                }
            } catch (Exception ignored) {
            }
            // Converting <br> back to '\n' and taking the first piece gives the one-line preview
            // for every type.
            label = label.replaceAll("<br>", "\n");
            label = label.split("\n")[0];

        } catch (Exception e) {
            // ignore
        }
        return new CodeLabel(type, label);
    }

    public static Spanned toSpanned(String s) {
        // Only & is escaped before HTML parsing, so a literal ampersand in scanned text displays
        // as itself. Tags such as <b> and <br> are still interpreted. Existing entities such as
        // &lt; now display literally.
        s = s.replace("&", "&amp;");
        // The single-argument fromHtml is the legacy form and returns the styled text for display.
        return Html.fromHtml(s);
    }

    public static boolean isDarkMode(Context context) {
        HistoryStore mSettings = HistoryStore.getInstance(context);
        // Dark mode is a stored preference under "dark" and is off until something sets it.
        return mSettings.getBoolean("dark", false);
    }

    public static boolean hasValidCheckDigit(String code) {
        try {
            // Input must be plain decimal digits that fit in a long, so at most 19 digits. An
            // empty string, spaces, letters or a longer code all throw and return false. Leading
            // zeros drop out, but they would weigh nothing anyway. With a leading minus sign only
            // the last digit is summed, because the loop runs only while number is positive.
            long number = Long.parseLong(code);
            int sum = 0;

            int i = 0;
            long d;
            do {
                int digit = (int) (number % 10);

                // The rightmost digit, the check digit, has weight 1, the next weight 3,
                // alternating leftwards. For 12345670 the sum is 0+21+6+15+4+9+2+3 = 60, a
                // multiple of 10, so it is valid; 12345678 sums to 68 and is not. "0" sums to 0
                // and passes.
                d = i % 2 == 0 ? digit : 3 * digit;
                sum = (int) (sum + d);
                number /= 10;
                ++i;
            } while (number > 0);

            return sum % 10 == 0;
        } catch (Exception ex) {
            return false;
        }
    }

    public static void openPlayStore(Activity activity) {


        try {
            // Opens the store listing of this fixed package name rather than the running app's; a
            // failure is only printed.
            final String appPackageName = "com.syderix.qrcode.scanner.reader.pro";
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    private static void openUrl(Activity activity, String url) {
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if (scheme == null) {
                uri = Uri.parse("http://" + url);
            } else if (!scheme.equalsIgnoreCase("http")
                    && !scheme.equalsIgnoreCase("https")
                    && !scheme.equalsIgnoreCase("rtsp")) {
                Toast.makeText(activity.getApplicationContext(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
                return;
            }
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception anfe) {
            Toast.makeText(activity.getApplicationContext(), R.string.error_no_browser, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the store listing of the running app by its own package name; a failure is only
     * printed.
     */
    public static void openAppStore(Activity activity) {

        try {
            final String appPackageName = activity.getPackageName();
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void sendFeedbackEmail(Context context) {
        // The timestamp uses a 12-hour clock (hh) without an AM/PM marker and is part of the
        // subject line.
        final String timeStamp = DateFormat.format("dd_MM_yyyy_hh_mm", new Date()).toString();
        final String emailAddress = context.getString(R.string.feedback_menu_email);

        String versionName = "N/A";
        int versionCode = 0;
        try {
            // When the package lookup fails, the report says "N/A" and 0 for the version.
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The leading blank lines leave room for the user to write above the separator and the
        // device details.
        String feedback = "\n\n\n\n\n\n--------------\n" +
                "Version name: " + versionName + "\n" +
                "Version code: " + versionCode + "\n" +
                "Model: " + Build.MODEL + "\n" +
                "Manufacturer: " + Build.MANUFACTURER + "\n" +
                "Brand: " + Build.BRAND + "\n" +
                "Android version: " + Build.VERSION.SDK_INT + "\n";

        try {
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            // ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps; the address
            // goes in EXTRA_EMAIL.
            emailIntent.setData(Uri.parse("mailto:"));
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Report a problem (" + timeStamp + ")");
            emailIntent.putExtra(Intent.EXTRA_TEXT, feedback);
            context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.report_problem)));

        } catch (Exception e) {
            // When no chooser can be started, a dialog shows the address so the user can write by
            // hand.
            final String content = context.getString(R.string.please_email_us) + ":\n\n" + emailAddress;
            new androidx.appcompat.app.AlertDialog.Builder(context).setTitle(R.string.report_problem).setMessage(content).setNegativeButton(R.string.ok, null).show();
        }
    }

    /**
     * With no stream on KitKat or later, only the system save dialog opens. Its result goes to the
     * activity's onActivityResult under request code 123. A call with a non-null stream takes the
     * BitmapSaveTask branch, whose listener reports success or a failed write by toast.
     */
    public static void saveImage(Activity activity, final String title, final Bitmap bitmap, OutputStream mFileOutputStream) {
        final Context appContext = activity.getApplicationContext();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && mFileOutputStream == null) {
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/png");
                intent.putExtra(Intent.EXTRA_TITLE, title);
                activity.startActivityForResult(intent, 123);
            } else {
                // The task writes the bitmap into the given stream; its listener receives a null
                // path on failure.
                final BitmapSaveTask saveTask = new BitmapSaveTask(title, bitmap, mFileOutputStream);

                saveTask.setListener(path -> {
                    String message;
                    if (path == null) {
                        message = activity.getString(R.string.error_unexpected);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        message = activity.getString(R.string.saved_successfully);
                    } else {
                        try {
                            // The object is built only for its side effect; any exception is
                            // ignored so the success toast still appears.
                            MediaScanner scanner = new MediaScanner(activity.getApplicationContext(), path);
                        } catch (Exception e) {
                        }

                        message = activity.getString(R.string.saved_to) + "'" + activity.getString(R.string.save_to_path);
                    }
                    BarcodeUtils.showToast(appContext, message);
                });
                // The interstitial is requested before the save task starts.
                AdManager.getInstance().showInterstitial(activity);
                saveTask.execute();
            }
        } catch (Exception e) {
            Toast.makeText(appContext, appContext.getResources().getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show();
        }
    }


    private static void searchBook(Activity activity, String contents) {
        try {
            // The encoded code is appended straight after "isbn" in the vid parameter; the
            // web-search fallback runs only when launching this URL throws.
            Uri uri = Uri.parse("https://books.google.co.in/books?vid=isbn" + URLEncoder.encode(contents, "UTF-8"));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
        } catch (Exception anfe) {
            try {
                Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                intent.putExtra(SearchManager.QUERY, contents);
                activity.startActivity(intent);
            } catch (Exception anf) {
                Toast.makeText(activity.getApplicationContext(), R.string.error_no_browser, Toast.LENGTH_SHORT).show();
            }
        }
    }


    private static void webSearch(Activity activity, String contents) {
        try {
            // The query is UTF-8 URL-encoded; when no app handles the URL, the system web-search
            // action is tried with the raw text.
            Uri uri = Uri.parse("https://www.google" + "." + "com" + "/search?q=" + URLEncoder.encode(contents, "UTF-8"));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
        } catch (Exception anfe) {
            try {
                Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                intent.putExtra(SearchManager.QUERY, contents);
                activity.startActivity(intent);
            } catch (Exception anf) {
                Toast.makeText(activity.getApplicationContext(), R.string.error_no_browser, Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Opens an email composer through a chooser, with the recipient, subject and body prefilled;
     * empty subject and body are passed as empty extras, and any failure shows the no-email-app
     * toast.
     */
    private static void sendEmail(Activity activity, String email, String title, String mBody) {
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TEXT, mBody);
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.action_send_email)));
        } catch (Exception e) {
            Toast.makeText(activity.getApplicationContext(), R.string.error_no_email_app, Toast.LENGTH_SHORT).show();
        }
    }

}
