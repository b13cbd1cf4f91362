/*
 * Brings stored history up to the nine-list layout HistoryList reads. For scanned and created
 * history, any missing image, store-image, title, favorite-flag or type list is built with one
 * default per stored result; favorites get only a type list. fillMissingIds then assigns ids,
 * reusing for each favorite the id of its matching scanned or created entry. Every step works
 * directly on HistoryStore under HistoryList's keys and skips lists already filled (favorite flags
 * must also have the right length), so a second run leaves migrated data unchanged.
 */
package app.history;

import android.content.Context;

import com.syderix.qrcode.scanner.reader.free.utility.BarcodeUtils;

import app.constants.BarcodeConstants;
import app.storage.HistoryStore;

import java.util.ArrayList;
import java.util.Collections;

public class HistoryMigration {
    // Fills lists missing from older stored history with defaults, one entry per stored result.
    public static void migrateHistory(Context context) {
        // The result lists set the target length for each default list built below.
        ArrayList<String> resultScanned = HistoryStore.getInstance(context).getList("result_list_of_scanned");
        ArrayList<String> resultCreated = HistoryStore.getInstance(context).getList("result_list_of_created");
        ArrayList<String> resultImageScanned = HistoryStore.getInstance(context).getList("image_data_of_scanned");
        // addAll followed by fill builds a list as long as the results, holding one constant; for
        // example, three results give [empty, empty, empty]. Nothing is written when there are no
        // results.
        if (resultImageScanned.isEmpty() && !resultScanned.isEmpty()) {
            resultImageScanned.addAll(resultScanned);
            Collections.fill(resultImageScanned, "empty");
            HistoryStore.getInstance(context).putList("image_data_of_scanned", resultImageScanned);
        }

        ArrayList<String> resultImageCreated = HistoryStore.getInstance(context).getList("image_data_of_created");
        if (resultImageCreated.isEmpty() && !resultCreated.isEmpty()) {
            resultImageCreated.addAll(resultCreated);
            Collections.fill(resultImageCreated, "empty");
            HistoryStore.getInstance(context).putList("image_data_of_created", resultImageCreated);
        }
        // Stored-image flags default to "true" for every entry, unlike the "empty" defaults used
        // for image data and titles.
        ArrayList<String> resultStoreImageScanned = HistoryStore.getInstance(context).getList("store_images_list_of_scanned");
        if (resultStoreImageScanned.isEmpty() && !resultScanned.isEmpty()) {
            resultStoreImageScanned.addAll(resultScanned);
            Collections.fill(resultStoreImageScanned, "true");
            HistoryStore.getInstance(context).putList("store_images_list_of_scanned", resultStoreImageScanned);
        }

        ArrayList<String> resultStoreImageCreated = HistoryStore.getInstance(context).getList("store_images_list_of_created");
        if (resultStoreImageCreated.isEmpty() && !resultCreated.isEmpty()) {
            resultStoreImageCreated.addAll(resultCreated);
            Collections.fill(resultStoreImageCreated, "true");
            HistoryStore.getInstance(context).putList("store_images_list_of_created", resultStoreImageCreated);
        }
        ArrayList<String> titleScanned = HistoryStore.getInstance(context).getList("title_list_of_scanned");
        if (titleScanned.isEmpty() && !resultScanned.isEmpty()) {
            titleScanned.addAll(resultScanned);
            Collections.fill(titleScanned, "empty");
            HistoryStore.getInstance(context).putList("title_list_of_scanned", titleScanned);
        }

        ArrayList<String> titleCreated = HistoryStore.getInstance(context).getList("title_list_of_created");
        if (titleCreated.isEmpty() && !resultCreated.isEmpty()) {
            titleCreated.addAll(resultCreated);
            Collections.fill(titleCreated, "empty");
            HistoryStore.getInstance(context).putList("title_list_of_created", titleCreated);
        }
        ArrayList<String> isFavoriteScanned = HistoryStore.getInstance(context).getList("is_favorite_of_scanned");
        // Favorite flags are also rebuilt when their count differs from the results, and then
        // every flag is reset. For example, five results with four flags become five "false"
        // values, dropping the four existing ones.
        if ((isFavoriteScanned.isEmpty() || isFavoriteScanned.size() != resultScanned.size()) && !resultScanned.isEmpty()) {
            isFavoriteScanned.clear();
            isFavoriteScanned.addAll(resultScanned);
            Collections.fill(isFavoriteScanned, "false");
            HistoryStore.getInstance(context).putList("is_favorite_of_scanned", isFavoriteScanned);
        }

        ArrayList<String> isFavoriteCreated = HistoryStore.getInstance(context).getList("is_favorite_of_created");
        if ((isFavoriteCreated.isEmpty() || isFavoriteCreated.size() != resultCreated.size()) && !resultCreated.isEmpty()) {
            isFavoriteCreated.clear();
            isFavoriteCreated.addAll(resultCreated);
            Collections.fill(isFavoriteCreated, "false");
            HistoryStore.getInstance(context).putList("is_favorite_of_created", isFavoriteCreated);
        }
        // The format is guessed from the stored text: "barcode:" wins over "isbn:" when both
        // appear, and "isbn:" wins over the QR default. The values stored are BarcodeConstants
        // format names.
        ArrayList<String> typeScanned = HistoryStore.getInstance(context).getList("type_of_code_scanned");
        if (typeScanned.isEmpty() && !resultScanned.isEmpty()) {
            for (String data : resultScanned) {
                typeScanned.add(data.contains("barcode:") ? BarcodeConstants.code128Format : data.contains("isbn:") ? BarcodeConstants.ean13Format : BarcodeConstants.qrCodeFormat);
            }
            HistoryStore.getInstance(context).putList("type_of_code_scanned", typeScanned);
        }

        ArrayList<String> typeCreated = HistoryStore.getInstance(context).getList("type_of_code_created");
        if (typeCreated.isEmpty() && !resultCreated.isEmpty()) {
            for (String data : resultCreated) {
                typeCreated.add(data.contains("barcode:") ? BarcodeConstants.code128Format : data.contains("isbn:") ? BarcodeConstants.ean13Format : BarcodeConstants.qrCodeFormat);
            }
            HistoryStore.getInstance(context).putList("type_of_code_created", typeCreated);
        }
        // Favorites get only derived types here; their other lists are not filled by this method.
        ArrayList<String> resultFavorites = HistoryStore.getInstance(context).getList("result_list_of_favorites");
        ArrayList<String> typeFavorites = HistoryStore.getInstance(context).getList("type_of_code_favorites");
        if (typeFavorites.isEmpty() && !resultFavorites.isEmpty()) {
            for (String data : resultFavorites) {
                typeFavorites.add(data.contains("barcode:") ? BarcodeConstants.code128Format : data.contains("isbn:") ? BarcodeConstants.ean13Format : BarcodeConstants.qrCodeFormat);
            }
            HistoryStore.getInstance(context).putList("type_of_code_favorites", typeFavorites);
        }

        // Ids are assigned last, after all the default lists above have been written.
        fillMissingIds(context);
    }

    // Favorites take the id of the scanned or created entry with the same result and date.
    private static void fillMissingIds(Context context) {
        ArrayList<String> resultScanned = HistoryStore.getInstance(context).getList("result_list_of_scanned");
        ArrayList<String> resultCreated = HistoryStore.getInstance(context).getList("result_list_of_created");
        ArrayList<String> resultFavorites = HistoryStore.getInstance(context).getList("result_list_of_favorites");

        ArrayList<String> idsListOfScanned = HistoryStore.getInstance(context).getList("ids_list_of_scanned");
        ArrayList<String> idsListOfCreated = HistoryStore.getInstance(context).getList("ids_list_of_created");
        ArrayList<String> idsListOfFavorites = HistoryStore.getInstance(context).getList("ids_list_of_favorites");

        // Scanned and created ids are generated first and added to the same list objects read
        // above, so the favorite matching further down sees the new ids. Ids are generated only
        // when a list is wholly empty; a partly filled list is left as it is.
        if (!resultScanned.isEmpty() && idsListOfScanned.isEmpty()) {
            for (int i = 0; i < resultScanned.size(); i++) {
                idsListOfScanned.add(BarcodeUtils.randomUuid());
            }
            HistoryStore.getInstance(context).putList("ids_list_of_scanned", idsListOfScanned);
        }

        if (!resultCreated.isEmpty() && idsListOfCreated.isEmpty()) {
            for (int i = 0; i < resultCreated.size(); i++) {
                idsListOfCreated.add(BarcodeUtils.randomUuid());
            }
            HistoryStore.getInstance(context).putList("ids_list_of_created", idsListOfCreated);
        }

        // Favorite ids start as all "empty", and each favorite is matched by equal result and
        // equal date. Scanned entries are checked first and created ones after, and a later match
        // overwrites an earlier one. So a created match wins over a scanned one, and within one
        // history the last match wins. A favorite with no match keeps the id "empty". Dates are
        // read at the same index as their results, so each date list must be at least as long as
        // its result list.
        if (!resultFavorites.isEmpty() && idsListOfFavorites.isEmpty()) {
            ArrayList<String> dateScanned = HistoryStore.getInstance(context).getList("date_list_of_scanned");
            ArrayList<String> dateCreated = HistoryStore.getInstance(context).getList("date_list_of_created");
            ArrayList<String> dateFavorites = HistoryStore.getInstance(context).getList("date_list_of_favorites");

            idsListOfFavorites.addAll(resultFavorites);
            Collections.fill(idsListOfFavorites, "empty");
            for (int i = 0; i < resultFavorites.size(); i++) {
                for (int j = 0; j < resultScanned.size(); j++) {
                    if (resultFavorites.get(i).equals(resultScanned.get(j)) && dateFavorites.get(i).equals(dateScanned.get(j))) {
                        idsListOfFavorites.set(i, idsListOfScanned.get(j));
                    }
                }
                for (int j = 0; j < resultCreated.size(); j++) {
                    if (resultFavorites.get(i).equals(resultCreated.get(j)) && dateFavorites.get(i).equals(dateCreated.get(j))) {
                        idsListOfFavorites.set(i, idsListOfCreated.get(j));
                    }
                }
            }
            HistoryStore.getInstance(context).putList("ids_list_of_favorites", idsListOfFavorites);
        }


    }
}
